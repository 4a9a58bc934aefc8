package com.melnenix.echos.server.client.messages;

/**
 * Asks the EchOS server for a revision of an appliance's configuration.
 */
public class GetApplianceConfiguration extends EchosServerGatewayRequest {

	private Integer applianceId;

	private Integer revisionNum;

	public Integer getApplianceId() {
		return applianceId;
	}

	public void setApplianceId(Integer applianceId) {
		this.applianceId = applianceId;
	}

	public Integer getRevisionNum() {
		return revisionNum;
	}

	public void setRevisionNum(Integer revisionNum) {
		this.revisionNum = revisionNum;
	}
}
