/*
 * Builds the URL for an agent's file search from a configured template. getUrl chooses the port,
 * form-encodes the location and pattern, and passes them to buildRemoteUrl, which fills the
 * template's host, location, pattern and echos.agent.port values. Both urlTemplate and
 * agentDefaultPort come in through the setters and must be set before use.
 */
package com.melnenix.echos.server.core.service.agentproxy;

import com.melnenix.echos.server.api.core.framework.configuration.BasicStringTemplate;
import com.melnenix.echos.server.api.core.service.agentproxy.EchosAgentFileSearchURLProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EchosAgentFileSearchURLProviderImpl implements
		EchosAgentFileSearchURLProvider {

	private String urlTemplate = null;

	private String agentDefaultPort = null;

	public void init() {

	}

	public String getUrl(String hostIPAddress, String port, String location,
			String pattern) {

		// A null host or null location gives null instead of a URL, while a null pattern is passed
		// through to the template as null.
		if (hostIPAddress == null || location == null) {
			return null;
		}

		String agentPort;
		if (port == null) {
			agentPort = getAgentDefaultPort();
		} else {
			agentPort = port;
		}

		// URLEncoder applies form encoding, so a location of C:\logs dir becomes C%3A%5Clogs+dir
		// before it goes into the template.
		String encoding = "ISO-8859-1";

		String encodedLocation = encodeUrl(location, encoding);
		String encodedPattern = encodeUrl(pattern, encoding);

		return buildRemoteUrl(hostIPAddress, agentPort, encodedLocation,
				encodedPattern);
	}

	private String encodeUrl(String value, String encoding) {

		if (value == null) {
			return null;
		}

		try {
			return URLEncoder.encode(value, encoding);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private String buildRemoteUrl(String ipAddress, String port,
			String location, String pattern) {

		BasicStringTemplate t = new BasicStringTemplate(urlTemplate);
		t.addValue("host", ipAddress);
		t.addValue("location", location);
		t.addValue("pattern", pattern);
		t.addValue("echos.agent.port", port);

		return t.parse();
	}

	public String getUrlTemplate() {
		return urlTemplate;
	}

	public void setUrlTemplate(String urlTemplate) {
		this.urlTemplate = urlTemplate;
	}

	public String getAgentDefaultPort() {
		return agentDefaultPort;
	}

	public void setAgentDefaultPort(String agentDefaultPort) {
		this.agentDefaultPort = agentDefaultPort;
	}

}
