/*
 * Lets a template hold a component license id for LicenseEnforcer.isLicensed.
 */
package com.melnenix.echos.apptemplatesdk.api.template.data.common;

public interface Licenseable {
    public void setComponentLicenseId(String id);

    public String getComponentLicenseId();
}
