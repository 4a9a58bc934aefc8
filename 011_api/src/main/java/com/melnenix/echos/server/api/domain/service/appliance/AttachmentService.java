package com.melnenix.echos.server.api.domain.service.appliance;

import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.Attachment;

/**
 * Stores attachment bytes and returns the identifier used to find them later.
 */
public interface AttachmentService {

  /**
   * Store an attachment on server and create Attachment entry
   * 
   * @param content bytes of attachment
   * @param source of attachment (UI/Import)
   * @param userContext user, customer
   * 
   * @return identifier of the uploaded Attachment
   */
  String addAttachment(byte[] content, AttachmentSourceEnum source, UserContext userContext);

  /**
   * Instantiate an Attachment that can be attached to a configuration property.
   * 
   * @param guid the attachment guid to load.
   * @return the Attachment having this guid found in the repository; otherwise return null if none was found.
   */
  Attachment findAttachmentById(String guid);

  /**
   * Overload without a source or user context.
   */
  String addAttachment(byte[] content);

  /**
   * Overload that stores the content under a guid the caller supplies.
   */
  String addAttachment(String guid, byte[] content);

}
