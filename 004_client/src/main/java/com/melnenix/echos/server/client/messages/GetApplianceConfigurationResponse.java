package com.melnenix.echos.server.client.messages;

/**
 * Response to GetApplianceConfiguration: the appliance's configuration XML.
 */
public class GetApplianceConfigurationResponse extends EchosServerGatewayResponse {

	private Integer applianceId;

	private Integer revisionNum;

	private String configuration;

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

	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}
}
