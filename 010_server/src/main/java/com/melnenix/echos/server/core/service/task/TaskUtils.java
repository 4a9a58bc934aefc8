/*
 * Builds agent attachment summaries for one module of an appliance from that module's attachment
 * properties.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.agent.client.messages.AttachmentSummary;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.AttachmentPropertyTemplate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TaskUtils {

public TaskUtils() {}

/**
 * Returns a new list with one summary per enabled attachment property whose value is non-empty.
 * The result is empty when the module has no such properties.
 */
public static List<AttachmentSummary> getModuleAttachments(Appliance appliance, String fullApplicationName, String moduleName)
{
  List<AttachmentSummary> list = new ArrayList<>();


  List<Property> attachments = appliance.findAttachmentsForModule(fullApplicationName, moduleName);
  for (Property property : attachments)
  {
    // Disabled properties are skipped, so their attachments are never sent.
    if (property.isEnabled())
    {
      String attachmentId = property.getValue();
      // The property value is the attachment id; a null or empty value means no attachment and is
      // skipped.
      if (!StringUtils.isEmpty(attachmentId))
      {
        AttachmentSummary attachment = new AttachmentSummary();
        attachment.setAttachmentId(attachmentId);
        // The cast assumes every attachment property uses an AttachmentPropertyTemplate; another
        // template type throws ClassCastException.
        AttachmentPropertyTemplate template = (AttachmentPropertyTemplate)property.getTemplate();
        attachment.setAttachmentFilename(template.getFilename());
        // No digest or size is computed here: every summary gets an empty digest string and a size
        // of 0.
        attachment.setAttachmentDigest("");
        attachment.setAttachmentSizeInBytes(0L);
        list.add(attachment);
      }
    }
  }

  return list;
}
}
