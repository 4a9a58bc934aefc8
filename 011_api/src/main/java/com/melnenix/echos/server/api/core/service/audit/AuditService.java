package com.melnenix.echos.server.api.core.service.audit;

import com.melnenix.echos.server.api.core.framework.query.PageableResult;
import com.melnenix.echos.server.api.core.framework.query.QueryFilter;

import java.util.List;

/**
 * Records audit entries for events and reads them back. The two-argument save takes no event type,
 * category or source, unlike the five-argument one. Every getAuditData overload reads the same
 * audit table; filters are optional, and the pageable form returns one page.
 */
public interface AuditService {

    /**
     * Saves the audit entry for the given event.
     *
     * @param audit The filled in audit parameters
     * @param assignedEvent The event whose change details are recorded
     */
    public void saveAuditData(Audit audit, IAuditEvent assignedEvent);
    /**
     * Saves the audit entry for the given event with its event type, category and source.
     *
     * @param audit The filled in audit parameters
     * @param assignedEvent The event whose change details are recorded
     * @param eventEntryLevel The event type
     * @param eventClass The event category (INFO, WARNING or ERROR)
     * @param eventSource USER, SERVER or AGENT
     */
    public void saveAuditData(Audit audit, IAuditEvent assignedEvent, EventEnum eventEntryLevel, EventCategoryEnum eventClass, EventSourceEnum eventSource);
    
    /**
     * Convenience method to retrieve whatever is in the audit database table
     *
     * @return A list of Audit objects
     */
    public List<Audit> getAuditData();
    
    /**
     * Convenience method to retrieve whatever is in the audit database table, with query support
     *
     * @param queryFilters An optional list of query filters
     * @return A list of Audit objects
     */
    public List<Audit> getAuditData(List<QueryFilter> queryFilters);

    /**
     * Convenience method to retrieve whatever is in the audit database table with page
     * results.
     * @param pageableResult Object containing page details.
     * @param queryFilters An optional list of query filters
     * @return The page of results
     */
    public PageableResult getAuditData(PageableResult pageableResult, List<QueryFilter> queryFilters);
}
