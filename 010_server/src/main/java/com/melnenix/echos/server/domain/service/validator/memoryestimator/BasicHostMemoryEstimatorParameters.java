package com.melnenix.echos.server.domain.service.validator.memoryestimator;

/**
 * See definition {@link BasicHostMemoryEstimator}.
 */
public class BasicHostMemoryEstimatorParameters {

    /**
     * Memory the host Operating System requires to run in MB
     */
    private Integer memoryReservedForOsInMB;
    
    /**
     * Memory reserved for any JVM, in MB
     */
    private Integer memoryReservedForJvmInMB;
    
    /**
     * Memory reserved for other applications, in MB
     */
    private Integer memoryReservedForOtherAppsInMB;

    /**
     * Memory the host Operating System requires to run in MB
     * @return memory reserved for os
     */
    public Integer getMemoryReservedForOsInMB() {
        // All three values start as null. BasicHostMemoryEstimator unboxes each of them, so every
        // one must be set before an estimator built from this object runs.
        return memoryReservedForOsInMB;
    }

    /**
     * Memory the host Operating System requires to run in MB
     * @param memoryReservedForOsInMB
     */
    public void setMemoryReservedForOsInMB(Integer memoryReservedForOsInMB) {
        this.memoryReservedForOsInMB = memoryReservedForOsInMB;
    }

    /**
     * Memory reserved for any JVM, in MB
     * @return memory reserved for jvm
     */
    public Integer getMemoryReservedForJvmInMB() {
        // This value is added once for each JVM with a positive heap, on top of that heap.
        return memoryReservedForJvmInMB;
    }

    /**
     * Memory reserved for any JVM, in MB
     * @param memoryReservedForJvmInMB
     */
    public void setMemoryReservedForJvmInMB(Integer memoryReservedForJvmInMB) {
        this.memoryReservedForJvmInMB = memoryReservedForJvmInMB;
    }

    /**
     * Memory reserved for other applications, in MB
     * @return memory reserved for other applications
     */
    public Integer getMemoryReservedForOtherAppsInMB() {
        // This value is added once per host, together with the OS reserve, whatever the number of
        // JVMs.
        return memoryReservedForOtherAppsInMB;
    }


    /**
     * Memory reserved for other applications, in MB
     * @param memoryReservedForOtherAppsInMB
     */
    public void setMemoryReservedForOtherAppsInMB(Integer memoryReservedForOtherAppsInMB) {
        this.memoryReservedForOtherAppsInMB = memoryReservedForOtherAppsInMB;
    }

}
