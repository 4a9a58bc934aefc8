/*
 * Holds role names as string constants whose values equal their names.
 */
package com.melnenix.echos.server.api.core.service.user;

public class Role
{
    /**
     * The SYS, CONFIG and HOST groups each come in ADMIN, USER and GUEST levels; every value
     * carries the ROLE_ prefix that Spring Security's role voter expects by default.
     */
    public static final String ROLE_SYS_ADMIN = "ROLE_SYS_ADMIN";
    public static final String ROLE_SYS_USER = "ROLE_SYS_USER";
    public static final String ROLE_SYS_GUEST = "ROLE_SYS_GUEST";
    public static final String ROLE_CONFIG_ADMIN = "ROLE_CONFIG_ADMIN";
    public static final String ROLE_CONFIG_USER = "ROLE_CONFIG_USER";
    public static final String ROLE_CONFIG_GUEST = "ROLE_CONFIG_GUEST";
    public static final String ROLE_HOST_ADMIN = "ROLE_HOST_ADMIN";
    public static final String ROLE_HOST_USER = "ROLE_HOST_USER";
    public static final String ROLE_HOST_GUEST = "ROLE_HOST_GUEST";
    public static final String ROLE_USER = "ROLE_USER";
    public static final String ROLE_ANONYMOUS = "ROLE_ANONYMOUS";
}
