package com.melnenix.echos.server.api.core.service.user;

import com.melnenix.echos.server.api.core.framework.entity.BaseEntity;

import java.util.Collection;
import java.util.Date;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A user of the EchOS server, as Spring Security authenticates it; its roles are kept as a
 * comma separated list of authorities.
 */
public class User extends BaseEntity implements UserDetails
{
    private static final long serialVersionUID = 1L;

    private String username;
    private String password;
    private String authorities = "";
    private boolean enabled = true;
    private Date created;
    private Integer createdBy;
    private Date updated;
    private Integer updatedBy;

    public String getUsername()
    {
        return username;
    }

    public void setUsername( String username )
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword( String password )
    {
        this.password = password;
    }

    public Collection<GrantedAuthority> getAuthorities()
    {
        return SpringSecurityUtils.toGrantedAuthoritySet( authorities );
    }

    /** the authorities as the database keeps them: comma separated */
    public String getAuthoritiesText()
    {
        return authorities;
    }

    public void setAuthoritiesText( String authorities )
    {
        this.authorities = authorities;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    public boolean isAccountNonExpired()
    {
        return true;
    }

    public boolean isAccountNonLocked()
    {
        return true;
    }

    public boolean isCredentialsNonExpired()
    {
        return true;
    }

    public Date getCreated()
    {
        return created;
    }

    public void setCreated( Date created )
    {
        this.created = created;
    }

    public Integer getCreatedBy()
    {
        return createdBy;
    }

    public void setCreatedBy( Integer createdBy )
    {
        this.createdBy = createdBy;
    }

    public Date getUpdated()
    {
        return updated;
    }

    public void setUpdated( Date updated )
    {
        this.updated = updated;
    }

    public Integer getUpdatedBy()
    {
        return updatedBy;
    }

    public void setUpdatedBy( Integer updatedBy )
    {
        this.updatedBy = updatedBy;
    }
}
