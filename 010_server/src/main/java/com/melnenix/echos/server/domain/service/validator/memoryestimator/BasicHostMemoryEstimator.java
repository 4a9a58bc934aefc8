package com.melnenix.echos.server.domain.service.validator.memoryestimator;

import java.util.List;

/**
 * See definition {@link HostMemoryEstimator}.
 */
public class BasicHostMemoryEstimator implements HostMemoryEstimator {

    BasicHostMemoryEstimatorParameters params;

    /**
	 * Constructor.
     * 
	 * @param params
	 *            holds basic estimation parameters
	 */
    public BasicHostMemoryEstimator(BasicHostMemoryEstimatorParameters params) {
        super();
        this.params = params;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public Integer calculateTotalHostMemory(List<Integer> jvmHeapSizesInMB) {
        //Initialize return value's host memory total with memory for OS and other apps
        Integer totalMemoryMB = params.getMemoryReservedForOsInMB() + params.getMemoryReservedForOtherAppsInMB();

        //Add each positive heap size plus the memory reserved per JVM
        for (Integer heap : jvmHeapSizesInMB) {
            // A heap of zero or less adds nothing, not even the per-JVM reserve. With the factory
            // values, heaps [512, 0, 1024] give 1000 + 0 + (512 + 300) + (1024 + 300) = 3136. A
            // null entry throws on unboxing.
            if (heap > 0) {
                Double dHeap = new Double(heap);
                totalMemoryMB += dHeap.intValue()+params.getMemoryReservedForJvmInMB();
            }
        }

        return totalMemoryMB;
    }

}
