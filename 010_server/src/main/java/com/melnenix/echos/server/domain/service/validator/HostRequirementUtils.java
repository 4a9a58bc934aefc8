/*
 * Static helpers used by the memory and disk host validators to total per-module requirements; the
 * class cannot be instantiated.
 */
package com.melnenix.echos.server.domain.service.validator;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.server.domain.service.validator.memoryestimator.HostMemoryEstimator;

import java.util.ArrayList;
import java.util.List;

public class HostRequirementUtils
{

    private HostRequirementUtils()
    {
        // private constructor
    }

    public static long calculateMemoryRequirements(List<Module> modulesAssignedToHost,
            HostMemoryEstimator hostMemEstimator)
    {
        List<Integer> jvmHeapSizesInMB = new ArrayList<Integer>();

        for (Module m : modulesAssignedToHost)
        {
            Integer heapSizeMB = m.findConfiguredHeapSize();
            // A module without a configured heap still adds a 0 entry, so the estimator gets one
            // entry per module, in module order.
            if (heapSizeMB == null)
            {
                heapSizeMB = 0;
            }
            jvmHeapSizesInMB.add(heapSizeMB);
        }

        Integer totalConfiguredMemoryMB = hostMemEstimator.calculateTotalHostMemory(jvmHeapSizesInMB);
        return totalConfiguredMemoryMB.longValue();
    }

    public static long calculateTotalConfiguredDiskSpaceMB(List<Module> modulesAssignedToHost)
    {
        long totalConfiguredMB = 0L;
        for (Module m : modulesAssignedToHost)
        {
            // Summed as a long; a module whose disk size is null throws NullPointerException on
            // unboxing.
            totalConfiguredMB += m.getDiskSpaceMB();
        }
        return totalConfiguredMB;
    }

}
