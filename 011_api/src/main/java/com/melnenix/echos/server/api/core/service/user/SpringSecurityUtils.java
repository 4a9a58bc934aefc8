/*
 * Converts between a comma-separated authority string and a sorted set of Spring Security
 * GrantedAuthority objects.
 */
package com.melnenix.echos.server.api.core.service.user;

import java.io.Serializable;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.util.StringUtils;

class SpringSecurityUtils implements Serializable
{
    private static final long serialVersionUID = -345636988983023065L;

    public static SortedSet<GrantedAuthority> toGrantedAuthoritySet( String authorities )
    {
        // Ordering and duplicate removal follow AuthorityComparator; when two tokens compare
        // equal, only the first is kept.
        SortedSet<GrantedAuthority> all = new TreeSet<GrantedAuthority>( new AuthorityComparator() );

        String[] tokens = authorities.split( "," );
        for ( String t : tokens )
        {
            // Blank tokens are skipped, but tokens are not trimmed: "ROLE_A,,ROLE_B" gives two
            // authorities, while "ROLE_A, ROLE_B" keeps the leading space.
            if ( StringUtils.hasText( t ) )
            {
                all.add( new GrantedAuthorityImpl( t ) );
            }
        }

        return all;
    }

    public static String toCommaDelimitedString( Set<GrantedAuthority> authorities )
    {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for ( GrantedAuthority ga : authorities )
        {
            sb.append( ga.getAuthority() );
            // A comma follows every element but the last, so {A, B} gives "A,B" and an empty set
            // gives an empty string.
            if ( i < authorities.size() - 1 )
            {
                sb.append( ',' );
            }
            i++;
        }
        return sb.toString();
    }
}
