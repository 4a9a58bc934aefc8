/*
 * Posts an XML request body to a URL over HTTP and returns the response body as a UTF-8 string. A
 * fresh client and POST method are used per call, and the connection is released whether or not
 * the call succeeds.
 */
package com.melnenix.echos.agent.client.remoteproxy;

import java.io.IOException;

import org.apache.commons.httpclient.DefaultMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class MessageTransport {
	private static final Logger logger = Logger.getLogger(MessageTransport.class);

	public String sendRequest(String url, String request) throws MessageTransportException {
		PostMethod method = new PostMethod(url);
		method.setRequestContentLength(-2L);
		method.setRequestHeader("Content-type", "application/xml; charset=UTF-8");
		method.setRequestBody(request);
		DefaultMethodRetryHandler retryhandler = new DefaultMethodRetryHandler();
		retryhandler.setRequestSentRetryEnabled(true);
		// Zero retries means a failed request is not resent.
		retryhandler.setRetryCount(0);
		String response = null;
		method.setMethodRetryHandler(retryhandler);
		HttpClient httpclient = new HttpClient();
		try {
			int statusCode = httpclient.executeMethod(method);
			// The body is read before the status check so that a non-200 error message can include
			// it.
			response = IOUtils.toString(method.getResponseBodyAsStream(), "UTF-8");
			logger.info("statusCode: " + statusCode + ", response: [" + response + "]");
			if (statusCode != HttpStatus.SC_OK) {
				throw new IOException("Problem while sending request to url '" + url + "', statusCode=" + statusCode + ", response body: " + response);
			}
		} catch (IOException e) {
			throw new MessageTransportException("Error while sending request to the echos agent at " + url + ".", e);
		} finally {
			method.releaseConnection();
		}
		return response;
	}
}
