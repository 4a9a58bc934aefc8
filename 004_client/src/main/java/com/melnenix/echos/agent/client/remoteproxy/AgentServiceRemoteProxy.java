/*
 * Remote implementation of the agent service. execute fills in a default source system id,
 * serializes the request to XML, posts it over HTTP through the transport, and parses the XML
 * reply. Transport failures, null replies and any non-"SUCCESS" status all surface as
 * RuntimeException.
 */
package com.melnenix.echos.agent.client.remoteproxy;

import com.melnenix.echos.agent.client.AgentService;
import com.melnenix.echos.agent.client.messages.EchosAgentRequest;
import com.melnenix.echos.agent.client.messages.EchosAgentResponse;
import com.melnenix.echos.agent.client.messages.MessageMapping;

import org.apache.log4j.Logger;

public class AgentServiceRemoteProxy implements AgentService {
	private static final Logger logger = Logger.getLogger(AgentServiceRemoteProxy.class);
	
	private String systemId;
	private String serviceUrl;
	private MessageTransport transport = new MessageTransport();

	public AgentServiceRemoteProxy(String systemId, String serviceUrl) {
		this.serviceUrl = serviceUrl;
		this.systemId = systemId;
		logger.info("created agent service proxy for agent: " + serviceUrl);
	}
	
	/**
	 * Wraps the checked transport exception as unchecked, so callers of execute only ever see
	 * RuntimeException.
	 */
	private EchosAgentResponse send(EchosAgentRequest cmd) {
		EchosAgentResponse r = null;
		try {
			r = send(serviceUrl, cmd);
		} catch (MessageTransportException e) {
			throw new RuntimeException(e);
		}
		// The host named in the error text comes from the request, not from the service URL.
		checkError(r, cmd.getSourceSystemHost());
		return r;
	}
	
	private void checkError(EchosAgentResponse r, String hostname) {
		if (r == null) {
			throw new RuntimeException("ERROR: response is null");
		} else if (!"SUCCESS".equals(r.getResponseStatus())) {
			throw new RuntimeException("ERROR RECEIVED FROM AGENT " + hostname + ": " + "status code: " + r.getResponseStatus() + ", status message: " + r.getResponseStatusMessage());
		}
	}

	private EchosAgentResponse send(String url, EchosAgentRequest request) throws MessageTransportException {
		MessageMapping xmlMapping = new MessageMapping();
		String requestXml = xmlMapping.toXML(request);
		String responseXml = transport.sendRequest(url, requestXml);
		// Throws ClassCastException if the reply deserializes to some other message type.
		return (EchosAgentResponse) xmlMapping.fromXML(responseXml);
	}

	public EchosAgentResponse execute(EchosAgentRequest request) {
		// The proxy's own id is used only as a fallback and never overwrites one the caller set.
		if (request.getSourceSystemId() == null) {
			request.setSourceSystemId(systemId);
		}
		return send(request);
	}
}
