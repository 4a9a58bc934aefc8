/*
 * Unchecked, message-only exception that newAppliance declares when more than one appliance
 * template is found.
 */
package com.melnenix.echos.server.api.domain.service.appliance;

public class MultipleApplianceTemplatesFoundException extends RuntimeException {
  public MultipleApplianceTemplatesFoundException(String message) {
    super(message);
  }
}
