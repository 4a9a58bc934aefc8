package com.melnenix.echos.server.api.gateway;

import com.melnenix.echos.server.client.messages.EchosServerGatewayResponse;
import com.melnenix.echos.server.client.messages.MessageMapping;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.view.AbstractView;

/**
 * This view will write the XML of the response out to the given {@link HttpServletResponse}.
 * 
 * <p>
 * Probably more of a marshaller than a view, but this implements the {@link View} interface.
 * </p>
 * 
 */
public class ResponseMessageView extends AbstractView {
    private static Logger log = Logger.getLogger(ResponseMessageView.class);

    @Override
    protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Reads the attribute stored under this name by EchosServerGatewayController.
        Object responseData = model.get("responseMessage");
        log.info("response data: " + responseData);
        // A value of any other non-null type writes nothing and keeps the default status.
        if (responseData instanceof EchosServerGatewayResponse) {
            renderResponseMessage((EchosServerGatewayResponse) responseData, response);
        } else if (responseData == null) {
            // No response object yields 204 with an empty body.
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    /**
     * Renders the {@link EchosServerGatewayResponse} to xml and writes to the {@link OutputStream}
     * of the {@link HttpServletResponse}
     */
    private void renderResponseMessage(EchosServerGatewayResponse responseMessage, HttpServletResponse response) throws IOException {
        MessageMapping messageMapping = new MessageMapping();
        String xmlResult = messageMapping.toXML(responseMessage);
        OutputStream out = response.getOutputStream();
        // Matches the charset used for getBytes below, so declared and written encodings agree.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/xml");
        try {
            out.write(xmlResult.getBytes("UTF-8"));
        } finally {
            // Closing commits the response, so nothing can be written after the XML.
            out.close();
        }
    }
}
