/*
 * Checks that a host's total memory covers what its assigned modules would use. The need is
 * estimated from their configured JVM heap sizes by the supplied HostMemoryEstimator. Returns an
 * error message when the estimate exceeds the host total, and null otherwise.
 */
package com.melnenix.echos.server.domain.service.validator;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.server.domain.service.host.RemoteHostProxy;
import com.melnenix.echos.server.domain.service.validator.memoryestimator.HostMemoryEstimator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostMemoryValidator extends HostValidator
{

    private static final Logger logger = LoggerFactory.getLogger(HostMemoryValidator.class);

    private RemoteHostProxy hostProxy;

    private HostMemoryEstimator hostMemEstimator;

    private List<Module> modulesAssignedToHost;

    public HostMemoryValidator(RemoteHostProxy hostProxy, List<Module> modulesAssignedToHost,
            HostMemoryEstimator hostMemEstimator)
    {
        this.hostProxy = hostProxy;
        this.hostMemEstimator = hostMemEstimator;
        this.modulesAssignedToHost = modulesAssignedToHost;

    }

    private long calculateMemoryRequirements()
    {
        // HostRequirementUtils counts a module with no configured heap as 0 MB before the
        // estimator totals the list.
        return HostRequirementUtils.calculateMemoryRequirements(this.modulesAssignedToHost, this.hostMemEstimator);
    }

    @Override
    public ValidationMessage run()
    {
        ValidationMessage vMsg = null;
        long requiredMemoryMB = calculateMemoryRequirements();
        long memoryTotalMB = this.hostProxy.getMemoryTotalMB();
        // Compares against total memory, not free memory, so memory used by anything else on the
        // host is not considered; an estimate of 4096 MB on a 4096 MB host passes.
        if (requiredMemoryMB > memoryTotalMB)
        {
            vMsg = createNotEnoughMemoryValidationMessage(memoryTotalMB, requiredMemoryMB);

            logger.debug("generated Not Enough Memory validation message: " + vMsg.getMessage());
        }
        return vMsg;
    }

    private ValidationMessage createNotEnoughMemoryValidationMessage(long memoryTotalMB, long memoryRequiredMB)
    {

        String msg = createNotEnoughMemoryMessage(this.hostProxy.getHostname(), this.hostProxy.getIpAddress(),
                this.hostProxy.getPort(), memoryTotalMB, memoryRequiredMB);
        return createValidationMessage(msg);

    }

    private String createNotEnoughMemoryMessage(String hostname, String ipAddress, String port, long memoryTotalMB,
            long memoryRequiredMB)
    {
        return getHostSummaryForMessage(hostname, ipAddress, port) + "does not have enough memory. "
                + "Total Memory on Host: " + memoryTotalMB + "MB" + "; Memory Required: " + memoryRequiredMB + "MB";
    }

    @Override
    public String getName()
    {

        return HostMemoryValidator.class.getSimpleName();
    }

}
