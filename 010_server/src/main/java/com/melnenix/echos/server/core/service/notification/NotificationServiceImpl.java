package com.melnenix.echos.server.core.service.notification;

import com.melnenix.echos.server.api.core.framework.query.PageableResult;
import com.melnenix.echos.server.api.core.service.notification.Notification;
import com.melnenix.echos.server.api.core.service.notification.NotificationService;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.core.framework.entity.EntityService;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the notifications of the server's operations in the database.
 */
@Transactional
public class NotificationServiceImpl extends EntityService implements NotificationService {

	public static final String TYPE_INFO = "INFO";
	public static final String TYPE_ERROR = "ERROR";

	private int pageLength = 20;

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	private Criteria newestFirst() {
		return session().createCriteria(Notification.class).addOrder(Order.desc("created")).addOrder(Order.desc("id"));
	}

	@SuppressWarnings("unchecked")
	public List<Notification> findAll() {
		return newestFirst().list();
	}

	@SuppressWarnings("unchecked")
	public List<Notification> findAllForUIGrid(int pageNumber, UserContext inUserContext) {
		return newestFirst().add(Restrictions.eq("customerId", inUserContext.getCustomer().getId()))
				.setFirstResult((pageNumber - 1) * pageLength).setMaxResults(pageLength).list();
	}

	@SuppressWarnings("unchecked")
	public List<Notification> findAllByCustomer(int customerId) {
		return newestFirst().add(Restrictions.eq("customerId", customerId)).list();
	}

	/**
	 * The customer is the result's query parameter "customerId".
	 */
	public PageableResult findAllByCustomer(PageableResult inPageableResult) {
		Object customerId = inPageableResult.getQueryParam("customerId");
		Number count = (Number) session().createCriteria(Notification.class).add(Restrictions.eq("customerId", customerId))
				.setProjection(Projections.rowCount()).uniqueResult();
		inPageableResult.setTotalRecordCount(count.intValue());
		inPageableResult.setData(newestFirst().add(Restrictions.eq("customerId", customerId))
				.setFirstResult(inPageableResult.getFirstRecordNumber() - 1)
				.setMaxResults(inPageableResult.getPageLength()).list());
		return inPageableResult;
	}

	public void saveErrorNotification(String inAction, String inComment, Throwable inThrowable,
			Notification inRelatedToNotification) {
		Notification n = prepare(inAction, inComment, TYPE_ERROR, inRelatedToNotification);
		if (inThrowable != null) {
			n.setError(ExceptionUtils.getStackTrace(inThrowable));
		}
		session().save(n);
	}

	public void saveInfoNotification(String inAction, String inComment, Notification inRelatedToNotification) {
		session().save(prepare(inAction, inComment, TYPE_INFO, inRelatedToNotification));
	}

	/**
	 * A notification that is not saved yet (the subject the caller prepared) is completed and
	 * saved; one that is saved already is referred to by a new one about the same subject.
	 */
	private Notification prepare(String action, String comment, String type, Notification related) {
		Notification n = related;
		if (related == null || related.getId() != null) {
			n = new Notification();
			if (related != null) {
				n.setRelatedTo(related.getId());
				n.setApplianceName(related.getApplianceName());
				n.setApplicationName(related.getApplicationName());
				n.setModuleName(related.getModuleName());
				n.setCustomerId(related.getCustomerId());
				n.setTriggeredBy(related.getTriggeredBy());
				n.setSource(related.getSource());
			}
		}
		n.setAction(action);
		n.setComment(comment);
		n.setType(type);
		n.setCreated(new Date());
		return n;
	}

	public void acknowledgeNotification(int inNotificationId, int inUserId) {
		Notification n = (Notification) session().get(Notification.class, inNotificationId);
		n.setAcknowledgedBy(inUserId);
		n.setAcknowledged(new Date());
	}

	public void setPageLength(int pageLength) {
		this.pageLength = pageLength;
	}
}
