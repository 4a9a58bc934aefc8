/*
 * Answers two client requests: one for a stored appliance configuration revision, one for an
 * attachment's bytes. Each is looked up through the appliance or attachment service and wrapped in
 * a response object. An exception from lookup or conversion is logged at info level and becomes a
 * response with status ERROR carrying the exception's message, so such failures reach the caller
 * as data rather than as thrown exceptions. Both kinds of response echo the requested id and are
 * stamped with the current time on success and on failure. systemId is a configured property that
 * the request methods do not read.
 */
package com.melnenix.echos.server.core.service.gateway;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlUtils;
import com.melnenix.echos.server.api.domain.model.appliance.Attachment;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.AttachmentService;
import com.melnenix.echos.server.client.EchosServerGateway;
import com.melnenix.echos.server.client.messages.GetApplianceConfiguration;
import com.melnenix.echos.server.client.messages.GetApplianceConfigurationResponse;
import com.melnenix.echos.server.client.messages.GetAttachment;
import com.melnenix.echos.server.client.messages.GetAttachmentResponse;

import java.util.Date;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

public class EchosServerGatewayImpl implements EchosServerGateway {

    private static final Logger logger = Logger.getLogger(EchosServerGatewayImpl.class);

    private String systemId;

    @Autowired(required = true)
    private ApplianceNodeService applianceNodeService;

    @Autowired(required = true)
    private AttachmentService attachmentService;

    @Override
    public GetApplianceConfigurationResponse getApplianceConfiguration(
            GetApplianceConfiguration req) {

        GetApplianceConfigurationResponse resp = new GetApplianceConfigurationResponse();
        // The ids are copied into the response before the lookup so they are present even when it
        // fails.
        Integer applianceId = req.getApplianceId();
        Integer revisionNum = req.getRevisionNum();

        resp.setApplianceId(applianceId);
        resp.setRevisionNum(revisionNum);
        try {
            Appliance appliance = applianceNodeService.findApplianceRevision(applianceId,
                    revisionNum);
            ApplianceXmlUtils xmlUtils = new ApplianceXmlUtils();
            // The appliance revision is serialized to XML text, which is what the response carries
            // rather than the object itself.
            String configXml = xmlUtils.toXML(appliance);
            resp.setConfiguration(configXml);
        }
        catch (Exception e) {
            String msg = "Failed to load appliance configuration using applianceId="
                    + applianceId + ", revisionNum=" + revisionNum;
            logger.info(msg, e);
            resp.setResponseStatus("ERROR");
            // getMessage() can be null for exceptions created without a message, so the status
            // message may be empty while the status is ERROR.
            resp.setResponseStatusMessage(e.getMessage());
        }
        // Set after the try block so that both the success and the error path carry a timestamp
        // and the caller's request id.
        resp.setResponseTimestamp(new Date());
        resp.setRequestId(req.getRequestId());
        return resp;
    }

    @Override
    public GetAttachmentResponse getAttachment(GetAttachment req) {

        GetAttachmentResponse resp = new GetAttachmentResponse();
        String id = req.getAttachmentId();
        resp.setAttachmentId(id);
        try {
            Attachment attachment = attachmentService.findAttachmentById(id);
            // If findAttachmentById returns null, this call throws NullPointerException, which the
            // catch below turns into an ERROR response.
            byte[] binaryData = attachment.getData();
            resp.setData(binaryData);
        }
        catch (Exception e) {
            String msg = "Failed to load attachment using attachmentId=" + id;
            logger.info(msg, e);
            resp.setResponseStatus("ERROR");
            resp.setResponseStatusMessage(e.getMessage());
        }
        resp.setResponseTimestamp(new Date());
        return resp;
    }

    public void init() {
    }

    public String getSystemId() {
        return systemId;
    }

    @Required
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

}
