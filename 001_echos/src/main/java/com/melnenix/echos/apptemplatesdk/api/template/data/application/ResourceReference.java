package com.melnenix.echos.apptemplatesdk.api.template.data.application;

/**
 * Points at a resource by its unique name, in the same module or another one, and marks whether
 * the resource may be absent.
 */
public class ResourceReference {
    // reference type: module is within the same module, external is a reference to another module
    private ResourceReferenceType referenceType;
    // source resource unique name to trace back
    private String resourceName;
    // whether the referenced resource is optional
    private boolean optional;
    public ResourceReferenceType getReferenceType() {
        return referenceType;
    }
    public void setReferenceType(ResourceReferenceType referenceType) {
        this.referenceType = referenceType;
    }
    public String getResourceName() {
        return resourceName;
    }
    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }
    /**
     * False unless setOptional(true) is called.
     */
    public boolean isOptional() {
        return optional;
    }
    public void setOptional(boolean optional) {
        this.optional = optional;
    }

}
