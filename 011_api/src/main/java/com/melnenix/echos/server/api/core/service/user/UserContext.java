package com.melnenix.echos.server.api.core.service.user;

import com.melnenix.echos.server.api.domain.model.customer.Customer;

import java.io.Serializable;

/**
 * The user a server call is made for, and the customer it is made in.
 */
public class UserContext implements Serializable
{
    private static final long serialVersionUID = 1L;

    private User user;
    private Customer customer;

    public User getUser()
    {
        return user;
    }

    public void setUser( User user )
    {
        this.user = user;
    }

    public Customer getCustomer()
    {
        return customer;
    }

    public void setCustomer( Customer customer )
    {
        this.customer = customer;
    }
}
