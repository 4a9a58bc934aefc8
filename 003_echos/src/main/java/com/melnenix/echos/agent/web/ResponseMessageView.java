/*
 * Renders an EchosAgentResponse, found in the model under responseMessage, as an XML document in
 * the HTTP response body, using MessageMapping to serialize it. When that key is absent or null,
 * the reply is 204 No Content. Any other kind of value leaves the body empty with the default
 * status.
 */
package com.melnenix.echos.agent.web;

import com.melnenix.echos.agent.client.messages.EchosAgentResponse;
import com.melnenix.echos.agent.client.messages.MessageMapping;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.view.AbstractView;

public class ResponseMessageView extends AbstractView {
  private static Logger log = Logger.getLogger(ResponseMessageView.class);

  @Override
  protected void renderMergedOutputModel(Map<String, Object> map, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    Object responseData = map.get("responseMessage");
    log.info("response data: " + responseData);
    // instanceof is false for null, so a null value falls through to the next branch. A non-null
    // value of another type matches neither branch, and nothing is written.
    if (responseData instanceof EchosAgentResponse) {
      renderResponseMessage((EchosAgentResponse)responseData, response);
    } else if (responseData == null) {
      response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

  }

  private void renderResponseMessage(EchosAgentResponse message, HttpServletResponse response) throws IOException {
    MessageMapping mapping = new MessageMapping();
    // The whole XML string is built in memory before anything is written to the response.
    String output = mapping.toXML(message);
    OutputStream outputStream = response.getOutputStream();
    // TODO: remove encoding from here, place in configuration
    response.setCharacterEncoding("UTF-8");
    response.setContentType("application/xml");
    try {
      // The body is encoded to UTF-8 bytes explicitly, matching the charset declared on the
      // response just above.
      outputStream.write(output.getBytes(StandardCharsets.UTF_8));
    } finally {
      // Closing the stream in finally ends the body even when the write fails, so nothing can be
      // added after the XML.
      outputStream.close();
    }
  }

}
