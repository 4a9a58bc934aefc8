/*
 * Builds a BasicHostMemoryEstimator whose reserves depend on the OS family, using a fresh
 * parameter object per call. Unix and Windows get the same figures: 300 MB per JVM, 1000 MB for
 * the OS and none for other applications, so heaps of 512 and 1024 MB give 1000 + 812 + 1324 =
 * 3136 MB. Any other family, null included, throws.
 */
package com.melnenix.echos.server.domain.service.validator.memoryestimator;

import com.melnenix.echos.common.utils.OsFamily;

/**
 * See definition {@link HostMemoryEstimatorFactory}.
 */
public class BasicHostMemoryEstimatorFactory implements HostMemoryEstimatorFactory {

    /**
     *{@inheritDoc}
     */
    @Override
    public HostMemoryEstimator create(OsFamily osFamily) {
        
        BasicHostMemoryEstimatorParameters params = new BasicHostMemoryEstimatorParameters();
        
        if (OsFamily.UNIX == osFamily) {
            //TODO set Unix-specific parameters

            params.setMemoryReservedForJvmInMB(300);
            params.setMemoryReservedForOsInMB(1000);
            params.setMemoryReservedForOtherAppsInMB(0);
        } else if (OsFamily.WINDOWS == osFamily) {
            //TODO set Windows-specific parameters
            params.setMemoryReservedForJvmInMB(300);
            params.setMemoryReservedForOsInMB(1000);
            params.setMemoryReservedForOtherAppsInMB(0);

        } else {
            //Anything else is not supported for now...
            throw new RuntimeException("Unsupported OS Family: "+osFamily);
        }
        
        return new BasicHostMemoryEstimator(params);
    }

}
