package com.melnenix.echos.server.api.core.service.user;

import java.io.Serializable;
import java.util.Comparator;

import org.springframework.security.core.GrantedAuthority;

/**
 * Orders granted authorities by name.
 */
class AuthorityComparator implements Comparator<GrantedAuthority>, Serializable
{
    private static final long serialVersionUID = 1L;

    public int compare( GrantedAuthority a1, GrantedAuthority a2 )
    {
        return a1.getAuthority().compareTo( a2.getAuthority() );
    }
}
