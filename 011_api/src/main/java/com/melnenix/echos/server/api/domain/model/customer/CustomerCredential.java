package com.melnenix.echos.server.api.domain.model.customer;

import java.io.Serializable;

/**
 * The credentials a customer uses with the services EchOS calls for it.
 */
public class CustomerCredential implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
