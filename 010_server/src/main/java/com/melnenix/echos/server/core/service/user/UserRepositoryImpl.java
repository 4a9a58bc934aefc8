package com.melnenix.echos.server.core.service.user;

import com.melnenix.echos.server.api.core.service.user.User;
import com.melnenix.echos.server.api.core.service.user.UserRepository;
import com.melnenix.echos.server.core.framework.entity.EntityService;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.annotation.Transactional;

/**
 * The users of the server database; the system user is the one the server acts as by itself.
 */
@Transactional
public class UserRepositoryImpl extends EntityService implements UserRepository
{
    public static final String SYSTEM_USER_NAME = "system";

    private String userAuthenticationtype = "database";
    private int userSessiontimeout = 30;

    private Session session()
    {
        return sessionFactory.getCurrentSession();
    }

    @SuppressWarnings("unchecked")
    public List<User> findAll()
    {
        return session().createCriteria(User.class).list();
    }

    public User findUserByName(String name)
    {
        return (User) session().createCriteria(User.class).add(Restrictions.eq("username", name)).uniqueResult();
    }

    public User findUserById(Integer id)
    {
        return (User) session().get(User.class, id);
    }

    public User findSystemUser()
    {
        return findUserByName(SYSTEM_USER_NAME);
    }

    public User save(User user)
    {
        session().saveOrUpdate(user);
        session().flush();
        return user;
    }

    public void delete(User user)
    {
        session().delete(user);
    }

    public void delete(Integer userId)
    {
        delete(findUserById(userId));
    }

    public String getUserAuthenticationtype()
    {
        return userAuthenticationtype;
    }

    public void setUserAuthenticationtype(String userAuthenticationtype)
    {
        this.userAuthenticationtype = userAuthenticationtype;
    }

    public int getUserSessiontimeout()
    {
        return userSessiontimeout;
    }

    public void setUserSessiontimeout(int userSessiontimeout)
    {
        this.userSessiontimeout = userSessiontimeout;
    }
}
