/*
 * reset wipes stored server data in a fixed sequence: all tasks, then appliance configurations,
 * hosts, IP addresses and host types, with a logged count for each. The system user context is
 * fetched once from SessionService and passed to every deletion that takes one. Each helper except
 * the task one lists its items first and deletes them one by one. An exception from any deletion
 * propagates out of reset, leaving the categories after it untouched.
 */
package com.melnenix.echos.server.core.service.echosapp;

import com.melnenix.echos.server.api.core.service.echosapp.EchosAppService;
import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.host.HostType;
import com.melnenix.echos.server.api.domain.model.host.IPAddress;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.melnenix.echos.server.api.domain.service.host.HostTypeService;
import com.melnenix.echos.server.api.domain.service.host.IPAddressService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class EchosAppServiceImpl implements EchosAppService {

    private static final Logger logger = LoggerFactory.getLogger(EchosAppServiceImpl.class);

    @Autowired
    private HostService hostService;

    @Autowired
    private IPAddressService ipAddressService;

    @Autowired
    private ApplianceNodeService applianceNodeService;

    @Autowired
    private HostTypeService hostTypeService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private SessionService sessionService;

    @Override
    public void reset() {
        final UserContext userContext = getSystemUserContext();

        // Each removal runs inside its log statement, so the order of these lines is the order of
        // deletion.
        logger.info("removed " + removeAllTasks() + " tasks.");
        logger.info("removed " + removeAllAppliances(userContext) + " appliance configurations");
        logger.info("removed " + removeAllHosts(userContext) + " hosts");
        logger.info("removed " + removeAllIPAddresses(userContext) + " IP addresses");
        logger.info("removed " + removeAllHostTypes() + " host types");
    }

    private UserContext getSystemUserContext() {
        return sessionService.getSystemUserContext();
    }

    private int removeAllTasks() {
        // Unlike the other helpers, this count is whatever deleteAllTasks returns rather than a
        // tally kept here.
        int count = taskService.deleteAllTasks();
        return count;
    }

    private int removeAllAppliances(UserContext userContext) {
        int count = 0;
        List<ApplianceNode> allAppliances = applianceNodeService.findAllApplianceNodes();
        for (ApplianceNode applianceNode : allAppliances) {
            applianceNodeService.deleteAppliance(applianceNode.getId(),
                    applianceNode.getName(), userContext);
            // The count is the number of listed appliances whose deleteAppliance call returned
            // without throwing, not a figure reported by the service.
            count++;
        }
        return count;
    }

    private int removeAllHosts(UserContext userContext) {
        int count = 0;
        // Hosts are deleted by id only, so just the ids are fetched rather than full host objects.
        List<Integer> allHostIds = hostService.findAllHostIds();
        for (Integer hostId : allHostIds) {
            hostService.deleteHost(hostId, userContext);
            count++;
        }
        return count;
    }

    private int removeAllIPAddresses(UserContext userContext) {
        int count = 0;
        // The false argument is passed through as given; each address is then deleted by its
        // address string rather than by an id.
        List<IPAddress> allIPAddresses = ipAddressService.findAllIPAddress(false);
        for (IPAddress address : allIPAddresses) {
            ipAddressService.deleteAddress(address.getAddress(), userContext);
            count++;
        }
        return count;
    }

    private int removeAllHostTypes() {
        int count = 0;
        List<HostType> hostTypes = hostTypeService.findHostTypes();
        for (HostType hostType : hostTypes) {
            // Host types are deleted by id and, unlike the other categories, without a user
            // context.
            hostTypeService.deleteHostType(hostType.getId());
            count++;
        }
        return count;
    }

}
