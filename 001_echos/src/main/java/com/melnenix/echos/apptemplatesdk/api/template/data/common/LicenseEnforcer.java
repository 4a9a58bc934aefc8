package com.melnenix.echos.apptemplatesdk.api.template.data.common;

/**
 * Registered under JNDI_NAME. Decides whether a Licenseable is licensed.
 */
public interface LicenseEnforcer {

    //the JNDI name of the implementing instance
    public static final String JNDI_NAME = "EchOSLicenseEnforcer";

    boolean isLicensed(Licenseable licenseable);

}
