package com.melnenix.echos.server.core.service.user;

import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.core.service.user.User;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.core.framework.spring.AppContextHolder;

/**
 * The user and customer of a user context; a missing context, or one without a user, stands for
 * the current user of the session.
 */
public class UserContextUtils
{
    private UserContextUtils()
    {
    }

    /**
     * @return the user of the current session (the system user in installer mode)
     */
    public static User getCurrentUser()
    {
        return AppContextHolder.getContext().getBean(SessionService.class).getCurrentUser();
    }

    private static User getUser(UserContext uc)
    {
        return uc != null && uc.getUser() != null ? uc.getUser() : getCurrentUser();
    }

    public static Integer getCurrentUserId(UserContext uc)
    {
        return getUser(uc).getId();
    }

    public static String getCurrentUserName(UserContext uc)
    {
        return getUser(uc).getUsername();
    }

    public static Integer getCustomerId(UserContext uc)
    {
        return uc != null && uc.getCustomer() != null ? uc.getCustomer().getId() : null;
    }

    public static String getCustomerName(UserContext uc)
    {
        return uc != null && uc.getCustomer() != null ? uc.getCustomer().getName() : null;
    }
}
