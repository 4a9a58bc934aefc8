/*
 * Manages user accounts for Spring Security. It loads users by name from a UserRepository,
 * creates, updates and deletes them with audit fields taken from the current user, and changes the
 * current user's password. A password change is written in its own new transaction. The security
 * context's Authentication is then rebuilt from the user reloaded from the repository, so the
 * session carries the new credentials. An injectable UserCache, a no-op NullUserCache by default,
 * drops the affected username after each password change, update or delete.
 */
package com.melnenix.echos.server.core.service.user;

import com.melnenix.echos.server.api.core.service.user.User;
import com.melnenix.echos.server.api.core.service.user.UserRepository;
import com.melnenix.echos.server.core.framework.entity.EntityService;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserCache;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.core.userdetails.cache.NullUserCache;
import org.springframework.security.provisioning.UserDetailsManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class UserDetailsManagerImpl extends EntityService implements
        UserDetailsManager
{
    /**
     * The logger
     */
    private static Logger logger = LoggerFactory.getLogger(UserDetailsManagerImpl.class);

    /**
     * Our User Repository
     */
    private UserRepository userRepository;

    /**
     * Cache of loaded users; entries are evicted when a user is changed or deleted.
     */
    private UserCache userCache = new NullUserCache();
    /**
    * Transaction Manager
    */
    private PlatformTransactionManager transactionManager;

    public UserDetailsManagerImpl()
    {
    }

    public void init()
    {
    }

    /**
     * @see org.springframework.security.provisioning.UserDetailsManager#changePassword(java.lang.String, java.lang.String)
     */
    public void changePassword(final String oldPassword,
            final String newPassword)
    {
        // we should verify old password

        User currentUser = UserContextUtils.getCurrentUser();
        // The existing Authentication is read before the change so its details can be copied onto
        // the replacement token; it must be non-null, because createNewAuthentication reads its
        // name.
        Authentication currentAuth = SecurityContextHolder.getContext()
                .getAuthentication();

        if (currentUser == null)
        {
            throw new AccessDeniedException(
                    "Can't change password - no authentication information");
        }

        String username = currentUser.getUsername();
        // The write commits in its own transaction before the new Authentication is built from a
        // fresh load.
        updatePasswordInNewTx(currentUser.getId(),newPassword);

        Authentication updatedAuth = createNewAuthentication(currentAuth,
                newPassword);
        // Replacing the Authentication keeps the session's stored credentials consistent with the
        // new password.
        SecurityContextHolder.getContext().setAuthentication(updatedAuth);

        // Eviction comes last, so a later cached lookup cannot return the old password.
        userCache.removeUserFromCache(username);
    }

    private void updatePasswordInNewTx(final Integer userId, final String newPassword){
        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW suspends any caller transaction and commits on its own, so a later rollback
        // of the caller leaves the password change in place.
        transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        transactionTemplate.execute(new TransactionCallbackWithoutResult(){
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status)
            {
                User entity = userRepository.findUserById(userId);
                // No save call follows; the write relies on the repository returning an entity
                // whose changes are persisted when this transaction commits.
                entity.setPassword(newPassword);
            }
        });
    }
    /**
     * @param currentAuth
     *            current Spring Security Authentication object
     * @param newPassword
     *            new User password
     * @return a new Spring Security Authentication object
     */
    private Authentication createNewAuthentication(
            Authentication currentAuth, String newPassword)
    {
        UserDetails user = loadUserByUsername(currentAuth.getName());
        // The credentials come from the reloaded user's getPassword, not from the newPassword
        // argument, which this method does not read.
        UsernamePasswordAuthenticationToken newAuthentication = new UsernamePasswordAuthenticationToken(user,user.getPassword(),user.getAuthorities());
        newAuthentication.setDetails(currentAuth.getDetails());
        return newAuthentication;
    }

    /**
     * Persist to db
     * 
     * @param user
     *            UserDetails object
     */
    @Override
    public void createUser(UserDetails user)
    {
        // This cast has no validateUserType check, so a non-User argument fails with
        // ClassCastException rather than IllegalArgumentException.
        createUser((User) user);
    }

    public User createUser(User user){
    	// set created and updated fields
        User currentUser = UserContextUtils.getCurrentUser();
        // One Date instance is shared, so a new user's created and updated timestamps are
        // identical; a current user must be present, or getId fails.
        Date now= new Date();
        user.setCreated(now);
        user.setCreatedBy(currentUser.getId());
        user.setUpdated(now);
        user.setUpdatedBy(currentUser.getId());
        return userRepository.save(user);
    }
    
    /**
     * @see org.springframework.security.provisioning.UserDetailsManager#deleteUser(java.lang.String)
     */
    public void deleteUser(String username)
    {       
        User user = userRepository.findUserByName(username);
        // The entity is looked up by name first because the repository deletes by entity, not by
        // username.
        userRepository.delete(user);
        userCache.removeUserFromCache(username);
    }   

    /**
     * @see org.springframework.security.provisioning.UserDetailsManager#updateUser(org.springframework.security.core.userdetails.UserDetails)
     */
    public void updateUser(UserDetails user)
    {
        // Validating before the cast turns a wrong UserDetails type into a descriptive
        // IllegalArgumentException.
        validateUserType(user);
        User u = (User)user;
        // set updated fields
        User currentUser = UserContextUtils.getCurrentUser();
        u.setUpdated(new Date());
        // As in createUser, a current user must be present to record who made the change.
        u.setUpdatedBy(currentUser.getId());
        userRepository.save(u);
        // The cache is cleared only after the save, so a concurrent load cannot refill it with the
        // old state.
        userCache.removeUserFromCache(user.getUsername());
    }

    /**
     * @see org.springframework.security.provisioning.UserDetailsManager#userExists(java.lang.String)
     */
    public boolean userExists(String username)
    {
        User user = userRepository.findUserByName(username);
        // A null result from findUserByName is the only signal of absence; a repository exception
        // propagates unwrapped here.
        if(user != null)
        {
            return true;
        }
        return false;
    }

    /**
     * @see org.springframework.security.core.userdetails.UserDetailsService#loadUserByUsername(java.lang.String)
     */
    @Override
    public UserDetails loadUserByUsername(String username)
            throws UsernameNotFoundException, DataAccessException
    {
        User user = null;
        try
        {
            // Any repository failure is wrapped as DataRetrievalFailureException, so callers only
            // see Spring's DataAccessException hierarchy.
            user = userRepository.findUserByName(username);
        } catch (Exception e)
        {
            throw new DataRetrievalFailureException("Error while loading user",
                    e);
        }

        // Spring Security expects UsernameNotFoundException, not a null return, for an unknown
        // name.
        if (user == null)
        {
            throw new UsernameNotFoundException("User not found");
        }                
        // The User entity itself is returned as the UserDetails, which is why updateUser and
        // createUser can cast back to User.
        return user;
    }

    /**
     * @param user
     *            UserDetails object
     */
    private void validateUserType(UserDetails user)
    {
        if (!(user instanceof User))
        {
            throw new IllegalArgumentException("Unsupported class: "
                    + user.getClass().getName() 
                    + "is not supported.Expecting " + User.class.getName());
        }
    }

    // **********************************************
    // DI Methods
    // **********************************************
    public UserRepository getUserRepository()
    {
        return userRepository;
    }

    @Required
    public void setUserRepository(UserRepository userRepository)
    {
        this.userRepository = userRepository;
    }

    public UserCache getUserCache()
    {
        return userCache;
    }

    /**
     * Supplying a real cache here replaces the default NullUserCache; before that, the eviction
     * calls in this class do nothing.
     */
    public void setUserCache(UserCache userCache)
    {
        this.userCache = userCache;
    }

    
    public PlatformTransactionManager getTransactionManager()
    {
        return transactionManager;
    }
    /**
     * The transaction manager is needed only by updatePasswordInNewTx to build its
     * TransactionTemplate.
     */
    @Required
    public void setTransactionManager(
            PlatformTransactionManager transactionManager)
    {
        this.transactionManager = transactionManager;
    }
    

}
