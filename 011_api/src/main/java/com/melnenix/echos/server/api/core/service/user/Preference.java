package com.melnenix.echos.server.api.core.service.user;

import java.io.Serializable;

/**
 * A preference of the server's users.
 */
public class Preference implements Serializable
{
    private static final long serialVersionUID = 1L;
}
