/*
 * Tells addAttachment how the content arrived: user upload or import.
 */
package com.melnenix.echos.server.api.domain.service.appliance;

public enum AttachmentSourceEnum {

  USER_UPLOAD,
  IMPORT

}
