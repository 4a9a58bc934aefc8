package com.melnenix.echos.server.api.core.service.audit;

import com.melnenix.echos.server.api.core.framework.entity.BaseEntity;

import java.util.Date;

/**
 * An entry of the audit trail: what happened, when, from where, to what and by whom.
 */
public class Audit extends BaseEntity {

	private static final long serialVersionUID = 1L;

	private EventEnum event;
	private String eventClass;
	private EventCategoryEnum eventCategory;
	private Date eventDate;
	private EventSourceEnum eventSource;
	private String host;
	private Integer hostId;
	private String hostIpAddress;
	private String customer;
	private Integer customerId;
	private String user;
	private Integer userId;
	private String requesterIpAddress;
	private String appliance;
	private Integer applianceId;
	private String application;
	private Integer applicationId;
	private String module;
	private Integer moduleId;
	private String task;
	private Integer taskId;
	private String summary;
	private String detail;

	public EventEnum getEvent() {
		return event;
	}

	public void setEvent(EventEnum event) {
		this.event = event;
	}

	public String getEventClass() {
		return eventClass;
	}

	public void setEventClass(String eventClass) {
		this.eventClass = eventClass;
	}

	public EventCategoryEnum getEventCategory() {
		return eventCategory;
	}

	public void setEventCategory(EventCategoryEnum eventCategory) {
		this.eventCategory = eventCategory;
	}

	public Date getEventDate() {
		return eventDate;
	}

	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}

	public EventSourceEnum getEventSource() {
		return eventSource;
	}

	public void setEventSource(EventSourceEnum eventSource) {
		this.eventSource = eventSource;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getHostId() {
		return hostId;
	}

	public void setHostId(Integer hostId) {
		this.hostId = hostId;
	}

	public String getHostIpAddress() {
		return hostIpAddress;
	}

	public void setHostIpAddress(String hostIpAddress) {
		this.hostIpAddress = hostIpAddress;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public Integer getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Integer customerId) {
		this.customerId = customerId;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getRequesterIpAddress() {
		return requesterIpAddress;
	}

	public void setRequesterIpAddress(String requesterIpAddress) {
		this.requesterIpAddress = requesterIpAddress;
	}

	public String getAppliance() {
		return appliance;
	}

	public void setAppliance(String appliance) {
		this.appliance = appliance;
	}

	public Integer getApplianceId() {
		return applianceId;
	}

	public void setApplianceId(Integer applianceId) {
		this.applianceId = applianceId;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public Integer getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(Integer applicationId) {
		this.applicationId = applicationId;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public Integer getModuleId() {
		return moduleId;
	}

	public void setModuleId(Integer moduleId) {
		this.moduleId = moduleId;
	}

	public String getTask() {
		return task;
	}

	public void setTask(String task) {
		this.task = task;
	}

	public Integer getTaskId() {
		return taskId;
	}

	public void setTaskId(Integer taskId) {
		this.taskId = taskId;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
