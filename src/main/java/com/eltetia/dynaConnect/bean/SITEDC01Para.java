/*
 * Holder of the connection and login details the phone reports. Only IP and Port can be read back
 * through getters.
 */
package com.eltetia.dynaConnect.bean;

/**
 * SITEDC01's Para: where the PC reaches the phone's FTP server and how it logs in.
 */
public class SITEDC01Para {
    private String IP;
    /**
     * Defaults to 0 when it is never set.
     */
    private int Port;
    private String User;
    private String Pass;
    private String OSType;
    private String Name;
    private String Version;

    public String getIP() {
        return IP;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }

    public int getPort() {
        return Port;
    }

    public void setPort(int port) {
        Port = port;
    }

    public void setUser(String user) {
        User = user;
    }

    public void setPass(String pass) {
        Pass = pass;
    }

    public void setOSType(String OSType) {
        this.OSType = OSType;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setVersion(String version) {
        Version = version;
    }
}
