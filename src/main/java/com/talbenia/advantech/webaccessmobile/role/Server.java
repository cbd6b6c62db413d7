/*
 * Describes a server by IP, UUID and whether its Firebase token is enabled, filled by a
 * constructor or by setAttribute with string values, where column 1 is parsed into the boolean.
 */
package com.talbenia.advantech.webaccessmobile.role;

public class Server {

    private String ip;

    private String UUID;

    private boolean firebaseTokenEnable;

    public Server() {
        ip = "";
        firebaseTokenEnable = false;
        UUID = "";
    }

    public Server(String ip, boolean firebaseTokenEnable){
        this.ip = ip;
        this.firebaseTokenEnable = firebaseTokenEnable;
        // UUID defaults to an empty string, not null, in both shorter constructors.
        this.UUID = "";
    }

    public Server(String ip, boolean firebaseTokenEnable, String UUID){
        this.ip = ip;
        this.firebaseTokenEnable = firebaseTokenEnable;
        this.UUID = UUID;
    }

    public String getIP(){
        return ip;
    }

    public String getUUID(){
        return UUID;
    }

    public boolean getFirebaseTokenEnable(){
        return firebaseTokenEnable;
    }

    /**
     *
     * @param column 指定對應屬性值的欄位
     * @param value 屬性值
     */
    public void setAttribute(int column, String value){
        switch (column){
            case 0:
                ip = value;
                break;
            case 1:
                // Boolean.parseBoolean yields true only for "true" in any case; "1", "yes" or null
                // give false. Columns outside 0 to 2 change nothing.
                firebaseTokenEnable = Boolean.parseBoolean(value);
                break;
            case 2:
                UUID = value;
                break;
        }
    }
}
