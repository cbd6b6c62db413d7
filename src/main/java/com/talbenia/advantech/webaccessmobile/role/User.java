/*
 * Holds one saved account: the login name, password, project, server token and server address,
 * filled either all at once or column by column from a table row.
 */
package com.talbenia.advantech.webaccessmobile.role;

public class User {

    private String username;

    private String password;

    private String projectName;

    private String serverToken;

    private String ip;

    /**
     * Every field starts as "", so the getters of an empty user never return null.
     */
    public User() {
        username = "";
        password = "";
        projectName = "";
        serverToken = "";
        ip = "";
    }

    /**
     * Stores the values exactly as given, nulls included.
     */
    public User(String username, String password, String projectName, String serverToken, String ip) {
        this.username = username;
        this.password = password;
        this.projectName = projectName;
        this.serverToken = serverToken;
        this.ip = ip;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getServerToken() {
        return serverToken;
    }

    /**
     * Returns the ip field; the getter's name differs from the field's.
     */
    public String getServerIP() {
        return ip;
    }

    /**
     * Columns in the order of the User table: 0 username, 1 password, 2 projectName,
     * 3 serverToken, 4 ip.
     *
     * @param column 指定對應屬性值的欄位
     * @param value 屬性值
     */
    public void setAttribute(int column, String value) {
        // Any column outside 0 to 4 is ignored and leaves the user unchanged. For example,
        // setAttribute(3, t) replaces only serverToken.
        switch (column) {
            case 0:
                username = value;
                break;
            case 1:
                password = value;
                break;
            case 2:
                projectName = value;
                break;
            case 3:
                serverToken = value;
                break;
            case 4:
                ip = value;
                break;
        }
    }
}
