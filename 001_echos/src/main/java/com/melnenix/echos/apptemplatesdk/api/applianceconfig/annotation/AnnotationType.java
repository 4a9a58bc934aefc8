/*
 * Two constants that name kinds of annotated value: a Java heap size and a file-system path.
 */
package com.melnenix.echos.apptemplatesdk.api.applianceconfig.annotation;

public enum AnnotationType {
    JAVA_HEAP_SIZE,
    FILE_SYSTEM_PATH;
}
