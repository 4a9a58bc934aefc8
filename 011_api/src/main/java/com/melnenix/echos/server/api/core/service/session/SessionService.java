/*
 * Gives callers the current user, customer and user context, plus a system user with its context
 * and an installer user context.
 */
package com.melnenix.echos.server.api.core.service.session;

import com.melnenix.echos.server.api.core.service.user.User;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.customer.Customer;

public interface SessionService
{
    public User getCurrentUser();

    public Customer getCurrentCustomer();

    public UserContext getCurrentUserContext();

    public User getSystemUser();
    
    public UserContext getSystemUserContext();

    public UserContext getInstallerOldUserContext();
}
