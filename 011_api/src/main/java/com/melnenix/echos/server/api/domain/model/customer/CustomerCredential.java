package com.melnenix.echos.server.api.domain.model.customer;

import java.io.Serializable;

/**
 * The credentials a customer uses with the services EchOS calls for it.
 */
public class CustomerCredential implements Serializable {

    private static final long serialVersionUID = 1L;
}
