package com.melnenix.echos.server.api.domain.service.command;

import java.util.Date;

/**
 * Something that happened while a command step ran.
 */
public class CommandEvent {

	private int sequenceId;
	private String summary;
	private String detail;
	private CommandEventDetailType detailType;
	private String ipAddress;
	private String errorCode;
	private Date timestamp;

	public int getSequenceId() {
		return sequenceId;
	}
	public void setSequenceId(int sequenceId) {
		this.sequenceId = sequenceId;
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
	public CommandEventDetailType getDetailType() {
		return detailType;
	}
	public void setDetailType(CommandEventDetailType detailType) {
		this.detailType = detailType;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return "CommandEvent [sequenceId=" + sequenceId + ", summary=" + summary + ", detail=" + detail + "]";
	}
}
