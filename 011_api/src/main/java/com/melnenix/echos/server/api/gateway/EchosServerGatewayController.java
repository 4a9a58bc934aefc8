/*
 * Handles XML gateway requests that arrive as a GET parameter or a POST body, and sends both
 * through service. service logs the caller's connection details and parses the XML into a request
 * object with MessageMapping. It then hands that object to process, which dispatches on the
 * request type to the injected gateway and turns unknown types and thrown exceptions into ERROR
 * responses. The result is stored in the model under "responseMessage", and the view name
 * "echosServerGatewayResponse" is returned for rendering.
 */
package com.melnenix.echos.server.api.gateway;

import com.melnenix.echos.server.client.EchosServerGateway;
import com.melnenix.echos.server.client.messages.EchosServerGatewayRequest;
import com.melnenix.echos.server.client.messages.EchosServerGatewayResponse;
import com.melnenix.echos.server.client.messages.GetApplianceConfiguration;
import com.melnenix.echos.server.client.messages.GetAttachment;
import com.melnenix.echos.server.client.messages.MessageMapping;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.ModelMap;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Echos Server gateway controller.<br>
 * Basic flow is:
 * <ol>
 * <li>Get incoming request</li>
 * <li>parse request into appropriate object</li>
 * <li>pass this object to EchosServerGateway</li>
 * <li>put the response into the model</li>
 * <li>send response back to the caller</li>
 * </ol>
 */
public class EchosServerGatewayController {
    private static final Logger logger = Logger.getLogger(EchosServerGatewayController.class);

    @RequestMapping(method = RequestMethod.GET)
    public String runGet(@RequestParam String requestMessage, ModelMap modelMap) {
        return service(requestMessage, modelMap);
    }
    
    @RequestMapping(method = RequestMethod.POST)
    public String runPost(@RequestBody String requestMessage, ModelMap modelMap) {
        return service(requestMessage, modelMap);
    }

    private String service(String requestMessage, ModelMap modelMap){
        logger.info(requestMessage);
        // Both injected fields must be set before any parsing starts; Spring's Assert.notNull
        // throws IllegalArgumentException when either is null.
        Assert.notNull(request, "http request is" + "not initialized");
        Assert.notNull(echosServerGateway,"server gateway is" + " not initialized");

        logger.debug("addr: " + request.getRemoteAddr() + ", remoteHost: "
                + request.getRemoteHost() + ", remotePort: "
                + request.getRemotePort() + ", protocol: "
                + request.getProtocol());

        MessageMapping messageMapping = new MessageMapping();
        // The cast expects the XML to map to an EchosServerGatewayRequest subtype; any other type
        // throws ClassCastException here, outside process's try block.
        EchosServerGatewayRequest echosServerGatewayRequest = (EchosServerGatewayRequest) messageMapping.fromXML(requestMessage);
        EchosServerGatewayResponse response = process(echosServerGatewayRequest);

        // ResponseMessageView reads this same key, so the two names must stay in step.
        modelMap.addAttribute("responseMessage", response);

        return "echosServerGatewayResponse";

    }

    /**
     * Only GetApplianceConfiguration and GetAttachment reach the gateway; any other subtype gets
     * an ERROR response naming its class.
     */
    protected EchosServerGatewayResponse process(EchosServerGatewayRequest echosServerGatewayRequest) {
        EchosServerGatewayResponse response = null;
        try {
            if (echosServerGatewayRequest instanceof GetApplianceConfiguration) {
                response = echosServerGateway.getApplianceConfiguration((GetApplianceConfiguration) echosServerGatewayRequest);
            } else if (echosServerGatewayRequest instanceof GetAttachment) {
                response = echosServerGateway.getAttachment((GetAttachment) echosServerGatewayRequest);
            } else {
                response = new EchosServerGatewayResponse();
                response.setResponseStatus("ERROR");
                response.setResponseStatusMessage("Unknown request: "
                        + echosServerGatewayRequest.getClass().getCanonicalName());
            }
        } catch (Exception e) {
            // Every exception, including the NullPointerException from a null request reaching
            // getClass, is caught and returned as an ERROR response carrying the exception
            // message.
            response = new EchosServerGatewayResponse();
            response.setResponseStatus("ERROR");
            response.setResponseStatusMessage(e.getMessage());
        }
        return response;
    }

    @Autowired
    private EchosServerGateway echosServerGateway;
    @Autowired(required = true)
    private HttpServletRequest request;


}
