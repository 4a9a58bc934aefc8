package com.melnenix.echos.server.api.core.service.notification;

import com.melnenix.echos.server.api.core.framework.query.PageableResult;
import com.melnenix.echos.server.api.core.service.user.UserContext;

import java.util.List;

/**
 * Customer-scoped reads come as a plain list by customer id or as a PageableResult overload. Both
 * save methods take an optional related Notification.
 */
public interface NotificationService {
    /**
     * Returns every Notification with no customer or paging filter.
     */
    List<Notification> findAll();

    /**
     * Finds all the Notifications for a specified Customer for the UI Grid.
     */
    List<Notification> findAllForUIGrid( int pageNumber, UserContext inUserContext );

    /**
     * Finds all the Notifications for a specified Customer.
     */
    public List<Notification> findAllByCustomer( int customerId );

    /**
     * Finds all the Notifications for a specified Customer. Used with the Results table.
     */
    public PageableResult findAllByCustomer( PageableResult inPageableResult );

    /**
     * Saves an error Notification, optionally related to another Notification.
     */
    void saveErrorNotification( String inAction, String inComment, Throwable inThrowable, Notification inRelatedToNotification );

    /**
     * Saves an info Notification, optionally related to another Notification.
     */
    void saveInfoNotification( String inAction, String inComment, Notification inRelatedToNotification );

    /**
     * Records that a Notification was acknowledged by a User.
     */
    public void acknowledgeNotification( int inNotificationId, int inUserId );

}
