/*
 * Stores and queries audit records through an AuditDao built over the inherited Hibernate session
 * factory. Before persisting, the save path fills in the event class, timestamp, summary and XML
 * detail. If persisting throws, it writes every field of the record to the log and rethrows. The
 * query methods turn each QueryFilter into a Hibernate Criterion and pass the non-null ones to the
 * DAO, either as a plain list or together with a PageableResult. init must run before any other
 * method, because dao stays null until then.
 */
package com.melnenix.echos.server.core.service.audit;

import com.melnenix.echos.server.api.core.framework.query.PageableResult;
import com.melnenix.echos.server.api.core.framework.query.QueryFilter;
import com.melnenix.echos.server.api.core.service.audit.Audit;
import com.melnenix.echos.server.api.core.service.audit.AuditService;
import com.melnenix.echos.server.api.core.service.audit.EventCategoryEnum;
import com.melnenix.echos.server.api.core.service.audit.EventEnum;
import com.melnenix.echos.server.api.core.service.audit.EventSourceEnum;
import com.melnenix.echos.server.api.core.service.audit.EventXMLUtil;
import com.melnenix.echos.server.api.core.service.audit.IAuditEvent;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.core.persistence.dao.AuditDao;
import com.melnenix.echos.server.core.persistence.hibernate.AuditHibernateDAO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * REQUIRES_NEW makes each call through the Spring proxy run in its own transaction and suspends
 * any transaction the caller has open, so an audit record commits or rolls back apart from the
 * work it describes.
 */
@Service("auditService")
@Transactional(propagation = Propagation.REQUIRES_NEW)
public class AuditServiceImpl extends EntityService implements AuditService {

    private static final Logger logger = Logger.getLogger(AuditServiceImpl.class);

    private AuditDao dao;

    public void init() {
        this.dao = new AuditHibernateDAO(sessionFactory);        
    }

    public List<Audit> getAuditData() {
        return dao.findAll();
    }    
    
    public void saveAuditData(Audit audit, IAuditEvent auditEvent) {

        // audit.getEvent() must already be set, since both eventClass and summary are derived from
        // it. eventDate is always the time of saving and overwrites any earlier value.
        audit.setEventClass(audit.getEvent().getEventClass());
        audit.setEventDate(new Date());
        audit.setSummary(audit.getEvent().toString());

        EventXMLUtil xmlUtil = new EventXMLUtil();
        audit.setDetail(xmlUtil.toXML(auditEvent.getEventChangeDetail()));

        try {
            dao.makePersistent(audit);
        } catch (RuntimeException e) {
            logAuditData(audit);
            throw e;
        }
    }

    /**
     * Sets the event fields and then delegates. The internal call does not pass through the Spring
     * proxy, so it runs in the transaction already opened for this method.
     */
    @Override
    public void saveAuditData(Audit audit, IAuditEvent iAuditEvent, EventEnum eventType, EventCategoryEnum eventCategory, EventSourceEnum eventSource) {
        audit.setEvent(eventType);
        audit.setEventClass(eventType.getEventClass());
        audit.setEventCategory(eventCategory);
        audit.setEventSource(eventSource);

        saveAuditData(audit, iAuditEvent);
    }

    public List<Audit> getAuditData(List<QueryFilter> restrictions) {
        List<Criterion> r = new ArrayList<Criterion>();

        // Filters whose createCriteria returns null are dropped, so an empty or all-null filter
        // list gives findAll an empty criterion list. A null list throws NullPointerException
        // here.
        for (QueryFilter restriction : restrictions) {
            Criterion c = restriction.createCriteria();
            if (c != null) {
                r.add(c);
            }
        }

        return dao.findAll(r);
    }

    public PageableResult getAuditData(PageableResult result, List<QueryFilter> restrictions) {
        List<Criterion> r = new ArrayList<Criterion>();

        // Converts the filters the same way as the unpaged query. The PageableResult and the
        // criteria go to the DAO, and its return value is returned as is.
        for (QueryFilter restriction : restrictions) {
            Criterion c = restriction.createCriteria();
            if (c != null) {
                r.add(c);
            }
        }

        return dao.findAll(result, r);
    }

    private void logAuditData(Audit audit) {
        // Logs a warning and then one info line per field. Any null value is written as an empty
        // string, so a partly filled record can still be dumped.
        logger.warn("Failed to persist audit.");

        logger.info("id = " + (audit.getId() == null ? "" : audit.getId().toString()));
        logger.info("event = " + (audit.getEvent() == null ? "" : audit.getEvent().toString()));
        logger.info("eventClass = " + (audit.getEventClass() == null ? "" : audit.getEventClass()));
        logger.info("eventCategory = " + (audit.getEventCategory() == null ? "" :audit.getEventCategory().toString()));
        logger.info("eventDate = " + (audit.getEventDate() == null ? "" : audit.getEventDate().toString()));
        logger.info("eventSource = " + (audit.getEventSource() == null ? "" : audit.getEventSource().toString()));

        logger.info("host = " + (audit.getHost() == null ? "" : audit.getHost()));
        logger.info("hostId = " + (audit.getHostId() == null ? "" : audit.getHostId().toString()));
        logger.info("hostIpAddress = " + (audit.getHostIpAddress() == null ? "" :audit.getHostIpAddress()));

        logger.info("customer = " + (audit.getCustomer() == null ? "" : audit.getCustomer()));
        logger.info("customerId = " + (audit.getCustomerId() == null ? "" : audit.getCustomerId().toString()));

        logger.info("user = " + (audit.getUser() == null ? "" : audit.getUser()));
        logger.info("userId = " + (audit.getUserId() == null ? "" : audit.getUserId().toString()));

        logger.info("requesterIpAddress = " + (audit.getRequesterIpAddress() == null ? "" : audit.getRequesterIpAddress()));

        logger.info("appliance = " + (audit.getAppliance() == null ? "" : audit.getAppliance()));
        logger.info("applianceId = " + (audit.getApplianceId() == null ? "" : audit.getApplianceId().toString()));

        logger.info("application = " + (audit.getApplication() == null ? "" : audit.getApplication()));
        logger.info("applicationId = " + (audit.getApplicationId() == null ? "" : audit.getApplicationId().toString()));

        logger.info("module = " + (audit.getModule() == null ? "" : audit.getModule()));
        logger.info("moduleId = " + (audit.getModuleId() == null ? "" : audit.getModuleId().toString()));

        logger.info("task = " + (audit.getTask() == null ? "" : audit.getTask()));
        logger.info("taskId = " + (audit.getTaskId() == null ? "" : audit.getTaskId().toString()));

        logger.info("summary = " + (audit.getSummary() == null ? "" : audit.getSummary()));
        // detail holds the full XML of the change detail, so this line can be much longer than the
        // others.
        logger.info("detail = " + (audit.getDetail() == null ? "" : audit.getDetail()));
    }
}
