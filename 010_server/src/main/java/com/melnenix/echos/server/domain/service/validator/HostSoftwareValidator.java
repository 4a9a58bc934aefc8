/*
 * Checks that every file system path configured by a host's assigned modules exists on that host,
 * asking the remote proxy about each one. It returns an error message naming the first missing
 * path, or null when all exist or none are configured.
 */
package com.melnenix.echos.server.domain.service.validator;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.server.domain.service.host.RemoteHostProxy;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostSoftwareValidator extends HostValidator
{
    private static final Logger logger = LoggerFactory.getLogger(HostSoftwareValidator.class);

    private RemoteHostProxy hostProxy;

    private List<Module> modulesAssignedToHost;

    public HostSoftwareValidator(RemoteHostProxy hostProxy, List<Module> modulesAssignedToHost)
    {
        this.hostProxy = hostProxy;
        this.modulesAssignedToHost = modulesAssignedToHost;

    }

    @Override
    public ValidationMessage run()
    {
        ValidationMessage vMsg = null;

        // A set, so a path configured by several modules is queried only once; HashSet order means
        // that when several are missing, which one is reported is not fixed.
        Set<String> pathsOnRemoteHost = getAllPathsConfiguredForHost(); 
        for (String path : pathsOnRemoteHost)
        {
            
            if (!this.hostProxy.fileExists(path))
            {
                vMsg = createPathDoesNotExistOnHostValidationMessage(path);
                // Stops at the first missing path; the remaining paths are not queried.
                break;
            }
        }

        return vMsg;
    }

    private Set<String> getAllPathsConfiguredForHost()
    {
        Set<String> allPaths = new HashSet<String>();

        for (Module m : this.modulesAssignedToHost)
        {
            allPaths.addAll(m.findConfiguredFileSystemPaths());
        }

        return allPaths;
    }

    private ValidationMessage createPathDoesNotExistOnHostValidationMessage(String path)
    {
        String msg = createPathDoesNotExistOnHostMessage(this.hostProxy.getHostname(), this.hostProxy.getIpAddress(),
                this.hostProxy.getPort(), path);
        return createValidationMessage(msg);
    }

    private String createPathDoesNotExistOnHostMessage(String hostname, String ipAddress, String port, String path)
    {
        return getHostSummaryForMessage(hostname, ipAddress, port) + "- file system path doesn't exist: " + path;
    }

    @Override
    public String getName()
    {
        return HostSoftwareValidator.class.getSimpleName();
    }

}
