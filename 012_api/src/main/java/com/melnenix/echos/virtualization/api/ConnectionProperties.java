package com.melnenix.echos.virtualization.api;

/**
 * Where and as whom to connect to the virtualization infrastructure (a vCenter URL, user and password).
 */
public class ConnectionProperties {

    private String url;

    private String user;

    private String password;

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(final String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public ConnectionProperties copy() {
        ConnectionProperties c = new ConnectionProperties();
        c.setUrl(url);
        c.setUser(user);
        c.setPassword(password);
        return c;
    }

    /** the password stays out of logs */
    @Override
    public String toString() {
        return "ConnectionProperties[url=" + url + ", user=" + user + "]";
    }
}
