package com.melnenix.echos.apptemplatesdk.api.template.data.application;

/**
 * module - referencing resource in the same module file
 * external - referencing resource in another module file
 */
public enum ResourceReferenceType {
    /**
     * The names are lowercase. Enum.valueOf needs the exact case, for example "module" and not
     * "MODULE".
     */
    module,
    external,
}
