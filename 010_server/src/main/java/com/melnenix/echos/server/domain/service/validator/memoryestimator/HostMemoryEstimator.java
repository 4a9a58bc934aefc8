package com.melnenix.echos.server.domain.service.validator.memoryestimator;

import java.util.List;

/**
 * Estimates how much memory a host will need given a certain set of JVM sizes.
 * <br>
 * Estimation function: 
 * <ul>
 * <li>
 * (For each JVM) Sum[j](HeapSize[j]);
 * </li>
 * <li>
 * + Memory needed for the JVMs
 * </li>
 * <li>
 * + Memory reserved for other applications;
 * </li>
 * <li>
 * + Memory reserved for Operating System
 * </li>
 * </ul>
 */
public interface HostMemoryEstimator {

    /**
     * Estimate the total memory of the host, given a set of JVM heap sizes.
     * 
     * @param jvmHeapSizesInMB
     *            collection of heap sizes for all jvm
     * @return total memory the host will need
     */
    Integer calculateTotalHostMemory(List<Integer> jvmHeapSizesInMB);
}
