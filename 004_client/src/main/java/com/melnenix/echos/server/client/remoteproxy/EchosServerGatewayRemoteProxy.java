package com.melnenix.echos.server.client.remoteproxy;

import com.melnenix.echos.agent.client.remoteproxy.MessageTransport;
import com.melnenix.echos.agent.client.remoteproxy.MessageTransportException;
import com.melnenix.echos.server.client.EchosServerGateway;
import com.melnenix.echos.server.client.messages.EchosServerGatewayRequest;
import com.melnenix.echos.server.client.messages.EchosServerGatewayResponse;
import com.melnenix.echos.server.client.messages.GetApplianceConfiguration;
import com.melnenix.echos.server.client.messages.GetApplianceConfigurationResponse;
import com.melnenix.echos.server.client.messages.GetAttachment;
import com.melnenix.echos.server.client.messages.GetAttachmentResponse;
import com.melnenix.echos.server.client.messages.MessageMapping;

import org.apache.log4j.Logger;

/**
 * Sends the gateway's requests to the EchOS server as XML over HTTP.
 */
public class EchosServerGatewayRemoteProxy implements EchosServerGateway {
	private static final Logger logger = Logger.getLogger(EchosServerGatewayRemoteProxy.class);

	private String sourceSystemId;
	private String serverUrl;
	private MessageTransport transport = new MessageTransport();

	public GetApplianceConfigurationResponse getApplianceConfiguration(GetApplianceConfiguration request) {
		return (GetApplianceConfigurationResponse) send(request);
	}

	public GetAttachmentResponse getAttachment(GetAttachment request) {
		return (GetAttachmentResponse) send(request);
	}

	private EchosServerGatewayResponse send(EchosServerGatewayRequest request) {
		if (request.getSourceSystemId() == null) {
			request.setSourceSystemId(sourceSystemId);
		}
		logger.info("sending request to echos server " + serverUrl + ": " + request);
		MessageMapping xmlMapping = new MessageMapping();
		EchosServerGatewayResponse r = null;
		try {
			String responseXml = transport.sendRequest(serverUrl, xmlMapping.toXML(request));
			r = (EchosServerGatewayResponse) xmlMapping.fromXML(responseXml);
		} catch (MessageTransportException e) {
			throw new RuntimeException(e);
		}
		if (r == null) {
			throw new RuntimeException("ERROR: response is null");
		} else if (!"SUCCESS".equals(r.getResponseStatus())) {
			throw new RuntimeException("ERROR RECEIVED FROM ECHOS SERVER " + serverUrl + ": " + "status code: "
					+ r.getResponseStatus() + ", status message: " + r.getResponseStatusMessage());
		}
		return r;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setSourceSystemId(String sourceSystemId) {
		this.sourceSystemId = sourceSystemId;
	}
}
