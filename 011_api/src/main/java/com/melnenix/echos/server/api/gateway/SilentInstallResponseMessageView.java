/*
 * Spring view that serializes the SilentInstallResponse found under the "responseMessage" model
 * key to XML and writes it as the body; a missing value gives 204 No Content.
 */
package com.melnenix.echos.server.api.gateway;

import com.melnenix.echos.server.client.messages.MessageMapping;
import com.melnenix.echos.server.client.messages.SilentInstallResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.view.AbstractView;

/**
 * The view used for silent install upload operations, we simply return the response data object.
 * 
 *
 */
public class SilentInstallResponseMessageView extends AbstractView {

	private static Logger log = Logger.getLogger (SilentInstallResponseMessageView.class);

	@Override
	protected void renderMergedOutputModel(Map<String, Object> map, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		Object responseData = map.get("responseMessage");
		log.info("response data: " +responseData);
		
		if (responseData instanceof SilentInstallResponse) {
			renderResponseMessage ((SilentInstallResponse) responseData, response);
		}
		else if (responseData == null) {
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		}
	}

	private void renderResponseMessage (SilentInstallResponse message, HttpServletResponse response)
		throws IOException {

		MessageMapping mapping = new MessageMapping ();
		String output = mapping.toXML(message);
		
		OutputStream outputStream = response.getOutputStream();
		// The XML is encoded to UTF-8 bytes explicitly below, so the declared charset matches the
		// bytes sent.
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/xml");

	    try {
	    	outputStream.write(output.getBytes("UTF-8"));
        }
        finally {
            // Closed in finally so the stream is released even if the write fails.
            outputStream.close();
        }
	}
}
