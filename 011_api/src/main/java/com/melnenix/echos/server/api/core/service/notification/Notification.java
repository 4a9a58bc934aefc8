package com.melnenix.echos.server.api.core.service.notification;

import com.melnenix.echos.server.api.core.framework.entity.BaseEntity;

import java.util.Date;

/**
 * A notification of the outcome of a server operation (a workflow, a module state change) for a customer.
 */
public class Notification extends BaseEntity {

	private static final long serialVersionUID = 1L;

	private String action;
	private String comment;
	private String type;
	private String error;
	private String source;
	private String applianceName;
	private String applicationName;
	private String moduleName;
	private Integer customerId;
	private Integer triggeredBy;
	private Integer relatedTo;
	private Date created;
	private Integer acknowledgedBy;
	private Date acknowledged;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getApplianceName() {
		return applianceName;
	}

	public void setApplianceName(String applianceName) {
		this.applianceName = applianceName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public Integer getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Integer customerId) {
		this.customerId = customerId;
	}

	public Integer getTriggeredBy() {
		return triggeredBy;
	}

	public void setTriggeredBy(Integer triggeredBy) {
		this.triggeredBy = triggeredBy;
	}

	public Integer getRelatedTo() {
		return relatedTo;
	}

	public void setRelatedTo(Integer relatedTo) {
		this.relatedTo = relatedTo;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Integer getAcknowledgedBy() {
		return acknowledgedBy;
	}

	public void setAcknowledgedBy(Integer acknowledgedBy) {
		this.acknowledgedBy = acknowledgedBy;
	}

	public Date getAcknowledged() {
		return acknowledged;
	}

	public void setAcknowledged(Date acknowledged) {
		this.acknowledged = acknowledged;
	}
}
