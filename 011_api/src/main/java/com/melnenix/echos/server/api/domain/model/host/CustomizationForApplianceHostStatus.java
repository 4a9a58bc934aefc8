/*
 * States of preparing a host for an appliance and of undoing that preparation; Host.isClean
 * accepts only UNCUSTOMIZED.
 */
package com.melnenix.echos.server.api.domain.model.host;

public enum CustomizationForApplianceHostStatus {
    CUSTOMIZATION_REQUIRED,
    CUSTOMIZATION_RUNNING,
    CUSTOMIZED,
    CUSTOMIZATION_ERROR,
    UNCUSTOMIZATION_REQUIRED,
    UNCUSTOMIZATION_RUNNING,
    UNCUSTOMIZED,
    UNCUSTOMIZATION_ERROR
}
