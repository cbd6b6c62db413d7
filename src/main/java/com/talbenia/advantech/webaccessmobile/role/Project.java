/*
 * Value object pairing a server IP with a project name, filled either by the two-argument
 * constructor or one field at a time through setAttribute column indices.
 */
package com.talbenia.advantech.webaccessmobile.role;

public class Project {

    private String ip;

    private String projectName;

    public Project(){
    }

    public Project(String ip, String projectName){
        this.ip = ip;
        this.projectName = projectName;
    }

    public String getIP(){
        return ip;
    }

    public String getProjectName(){
        return projectName;
    }

    /**
     * 
     * @param column 指定對應屬性值的欄位
     * @param value 屬性值
     */
    public void setAttribute(int column, String value){
        // Column 0 sets ip and column 1 sets projectName; any other column is silently ignored.
        switch (column){
            case 0:
                ip = value;
                break;
            case 1:
                projectName = value;
                break;
        }
    }
}
