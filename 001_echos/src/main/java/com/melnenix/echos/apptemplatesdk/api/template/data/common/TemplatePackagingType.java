package com.melnenix.echos.apptemplatesdk.api.template.data.common;

/**
 * How a template package is laid out: a full image, a fix pack or a hot patch merged into
 * a full image, or an EchOS patch that replaces templates.
 */
public enum TemplatePackagingType {
    FULL, FIXPACK_MERGE, HOTPATCH_MERGE, ECHOS_PATCH
}
