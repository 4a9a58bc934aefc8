package com.melnenix.echos.agent.client.messages;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Request the system to install a template.
 * 
 */
public class InstallTemplatePackage extends EchosAgentRequest {

	/**
	 * Unique ID (filename) of the Template Package
	 */
	private String templatePackageName;

	/**
	 * TemplatePackage host.
	 */
	private String resourceHost;

	/**
	 * Port where the EchOS server is running.
	 */
	private int resourcePort;

	/**
	 * EP to access Template Package.
	 */
	private String resourcePath;

	/**
	 * URL Protocol for the Resource URL
	 */
	private String resourceProtocol;

	/**
	 * Query string to be used if the URL's resourcePath is identified as an HTTP(s) call.
	 */
	private String queryString;

	/**
	 * Indicates if the templatePackageName is an EchOS Patch or not.
	 */
	private boolean isEchOSPatch;

	public String getTemplatePackageName() {
		return templatePackageName;
	}

	public void setTemplatePackageName(String templatePackageName) {
		this.templatePackageName = templatePackageName;
	}

	/**
	 * Resource URL
	 * 
	 * @return
	 */
	public URL getResourceURL() {
		try {
			// The port field starts at 0 when never set; java.net.URL takes -1, not 0, as the
			// protocol default.
			URL url = new URL(this.resourceProtocol, getResourceHost(), this.resourcePort, this.resourcePath);
			// if querystring is not null then its an HTTP URL and we have
			// additional information we
			// need to use to get the resource.
			if (queryString != null) {
				url = new URL(url, resourcePath + getResourceQueryString());
			}
			return url;
		} catch (MalformedURLException e) {
			// The message rebuilds the URL from its raw parts, including the raw query, so the
			// failing combination can be read in the log.
			throw new RuntimeException("Invalid URL: [" + this.resourceProtocol + "://" + getResourceHost() + ":" + this.resourcePort + "/" + this.resourcePath + "/" + this.queryString + "]", e);
		}
	}

	/**
	 * Set the resource host.
	 * 
	 * @param host
	 */
	public void setResourceHost(String host) {
		this.resourceHost = host;
	}

	/**
	 * Get the resource host
	 * 
	 * @return
	 */
	public String getResourceHost() {
		// Falls back to the source system host of the parent request when no host was set.
		if (resourceHost == null) {
			return super.getSourceSystemHost();
		}
		return this.resourceHost;
	}

	/**
	 * Port where the EchOS server is running.
	 * 
	 * @param port
	 *            - Port number for the EchOS server.
	 */
	public void setResourcePort(int port) {
		this.resourcePort = port;
	}

	/**
	 * EP to acccess Template Package.
	 * 
	 * @param path
	 *            - URL Path for the Template Package
	 */
	public void setResourcePath(String path) {
		this.resourcePath = path;
	}

	/**
	 * Set Protocol to use for fetching the Resource URL.
	 * 
	 * @param protocol
	 *            - Represents protocol to be used in the resource URL
	 */
	public void setResourceProtocol(String protocol) {
		this.resourceProtocol = protocol;
	}

	@Override
	public String toString() {
		String resourceURL;
		// Falls back to plain concatenation if URL building throws, so printing the request never
		// fails on a malformed URL.
		try {
			resourceURL = String.valueOf(this.getResourceURL());
		} catch (RuntimeException e) {
			resourceURL = this.resourceProtocol + "://" + getResourceHost() + ":" + this.resourcePort + "/" + this.resourcePath + getResourceQueryString();
		}
		return "InstallTemplatePackage [templatePackageName=" + templatePackageName + ", resourceURL=" + resourceURL + ", toString()=" + super.toString() + "]";
	}

	/**
	 * Is this an EchOS patch.
	 * 
	 * @return true, if file is an EchOS patch, false if it is not.
	 */
	public boolean isEchOSPatch() {
		return isEchOSPatch;
	}

	/**
	 * Set this file as an EchOS patch.
	 * 
	 * @param patch
	 *            - true if this is an EchOS patch.
	 */
	public void setEchOSPatch(boolean patch) {
		this.isEchOSPatch = patch;
	}

	/**
	 * QueryString for the resource's URL (if fetched using HTTP).
	 * 
	 * @param query
	 *            QueryString to use for the resource URL.
	 */
	public void setResourceQueryString(String query) {
		this.queryString = query;
	}

	/**
	 * Returns a query string for the resource URL, if the URL was a call using HTTP.
	 * 
	 */
	public String getResourceQueryString() {
		// For example, query a=b gives ?a=b. A null query gives an empty string, so callers can
		// append the result unconditionally.
		return (queryString != null) ? ("?" + queryString) : "";
	}

}
