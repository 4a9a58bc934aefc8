package com.melnenix.echos.server.api.domain.service.appliance;

import com.melnenix.echos.server.api.domain.model.appliance.AttachmentMapping;

import java.util.List;

/**
 * Links an attachment guid to a customer, appliance, application and host node.
 */
public interface AttachmentMappingService {
  /**
   * Add an attachment mapping to the specified applianceNode+applicationNode+hostNode configuration.
   * 
   * @param customerId
   * @param applianceId
   * @param applicationId
   * @param hostNodeId
   * @param guid the guid of the attachment.
   */
  void addAttachmentMapping(final String customerId, final int applianceId, final int applicationId, final String hostNodeId,
          final String guid);

  /**
   * Return the list of AttachmentMapping found.
   * 
   * @return the list of all AttachmentMapping. Return an empty list otherwise.
   */
  List<AttachmentMapping> findAll();

  /**
   * Returns the mappings for one configuration. The parameter name says application ID.
   */
  List<AttachmentMapping> findAttachmentMappingByConfigId(int applicationId);

}
