/*
 * Unchecked, message-only exception that newAppliance declares when no appliance template is
 * found.
 */
package com.melnenix.echos.server.api.domain.service.appliance;

public class NoApplianceTemplateFoundException extends RuntimeException {
  public NoApplianceTemplateFoundException(String message) {
    super(message);
  }
}
