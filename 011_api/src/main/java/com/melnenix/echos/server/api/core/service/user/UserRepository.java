/*
 * Persistence operations for User records: lookups by name, by id or for the system user, save and
 * delete, plus the authentication type and session timeout settings.
 */
package com.melnenix.echos.server.api.core.service.user;

import java.util.List;

public interface UserRepository
{
    List<User> findAll();

    User findUserByName( String name );

    User findUserById( Integer id );

    User findSystemUser();

    User save( User user );

    void delete( User user );

    void delete( Integer userId );

    String getUserAuthenticationtype();

    int getUserSessiontimeout();

    void setUserSessiontimeout( int userSessiontimeout );

}
