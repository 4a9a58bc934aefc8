package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.agent.client.AgentState;
import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.TaskProperties;
import com.melnenix.echos.server.core.service.agentproxy.AgentServiceProvider;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Location;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Network_Vlan;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Provisioning_Version1_Transaction;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Virtual_Disk_Image;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Virtual_Guest;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Virtual_Guest_Attribute;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Virtual_Guest_Block_Device;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Virtual_Guest_Block_Device_Template_Group;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Virtual_Guest_Network_Component;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Virtual_Guest_Power_State;
import com.ibm.emptoris.softlayer.provider.SoftLayerConnection;
import com.ibm.emptoris.softlayer.provider.SoftLayerConnectionFactory;
import com.ibm.emptoris.softlayer.provider.SoftLayerPreviewConnection;
import com.ibm.emptoris.softlayer.provider.exception.SoftLayerObjectCreateException;
import com.ibm.emptoris.softlayer.provider.exception.SoftLayerObjectReadException;
import com.ibm.emptoris.softlayer.services.AccountService;
import com.ibm.emptoris.softlayer.services.VirtualGuestService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class ProvisionHostTaskProcessor extends BaseTaskProcessor
{
    private final static Logger logger = LoggerFactory.getLogger(ProvisionHostTaskProcessor.class);
    /**
     * Both limits are in milliseconds and are measured from the start of monitoring: 3600000 is
     * one hour and 600000 is ten minutes.
     */
    private static final long MAX_PROVISIONING_WAIT_TIME = 3600000;
    private static final long MAX_TRANSACTION_START_TIME = 600000;

    @Autowired
    private AgentServiceProvider agentServiceProvider;

    @Override
    public void init()
    {
    }

    private SoftLayer_Virtual_Guest findGuestIdentifierByName(SoftLayerConnection connection, String fqdn) throws SoftLayerObjectReadException
    {
        Integer start = 0;
        Integer stop = 50;
        List<SoftLayer_Virtual_Guest> guests = new ArrayList<>();
        AccountService accountService = new AccountService(connection);
        // Only these fields are fetched. id and globalIdentifier are what the monitoring task
        // needs to address the guest.
        Set<String> objectMask = new HashSet<String>();
        objectMask.add("id");
        objectMask.add("globalIdentifier");
        objectMask.add("fullyQualifiedDomainName");

        SoftLayer_Virtual_Guest[] found = accountService.getVirtualGuests(objectMask, start, stop);
        while (found != null && found.length > 0)
        {
            for (SoftLayer_Virtual_Guest guest : found)
            {
                if (fqdn.equals(guest.getFullyQualifiedDomainName()))
                {
                    guests.add(guest);
                }
            }
            // Windows advance as (0,50), (51,100), (101,150) and so on. The scan ends when a call
            // returns null or an empty array.
            start = stop + 1;
            stop = stop + 50;
            found = accountService.getVirtualGuests(objectMask, start, stop);
        }

        // No match returns null, which callers read as "not created yet". More than one guest with
        // the same FQDN is an error.
        if (guests.size() == 1)
        {
            return guests.get(0);
        }
        else if (guests.size() == 0)
        {
            return null;
        }

        throw new IllegalStateException("Found multiple hosts with name [" + fqdn + "]");
    }

    private ExecutionResult runProvisioningTask()
    {
        ExecutionResult executionResult = null;
        List<SoftLayer_Virtual_Guest> provisioningTemplates = new ArrayList<>();

        logger.info("executing host provisioning task");
        TaskProperties allProps = this.task.getTaskProperties();
        SoftLayerConnection connection = this.getConnection(allProps.getString("apiUser"), allProps.getString("apiKey"));

        for (TaskProperties props : toHostProperties(allProps))
        {
            String fqdn = props.getString("hostname");
            try
            {
                // In preview mode no lookup is made and every host gets a template. When
                // provisioning for real, hosts that already exist are skipped.
                if (!this.isDoProvision() || this.findGuestIdentifierByName(connection, fqdn) == null)
                {
                    provisioningTemplates.add(this.buildGuestTemplate(props));
                }
            }
            catch (Throwable t)
            {
                logger.error("task failed: ipAddress=" + fqdn, t);
                executionResult = getErrorResult(t);
                onTaskFail();
            }
        }

        try
        {
            if (provisioningTemplates.size() > 0)
            {
                VirtualGuestService vGuestService = new VirtualGuestService(connection);
                // All templates go out in a single create call.
                vGuestService.createObjects(provisioningTemplates.toArray(new SoftLayer_Virtual_Guest[provisioningTemplates.size()]));
            }
        }
        catch (SoftLayerObjectCreateException e)
        {
            logger.error("task failed", e);
            executionResult = this.getErrorResult(e);
            this.onTaskFail();
        }

        if (executionResult == null)
        {
            executionResult = getSuccessResult("");
            if (!isDoProvision())
            {
                // This cast relies on getConnection having returned a preview connection, because
                // doProvision is false here.
                SoftLayerPreviewConnection pc = (SoftLayerPreviewConnection) connection;
                StringBuilder sb = new StringBuilder();
                // The result data is the method, URL and payload of the last call the preview
                // connection recorded, each on its own line.
                sb.append(pc.getLastMethod()).append('\n');
                sb.append(pc.getLastURL().toString()).append('\n');
                sb.append(pc.getLastData());
                executionResult.setResultData(sb.toString());
            }
        }
        return executionResult;
    }

    private ExecutionResult runMonitoringTask()
    {
        ExecutionResult executionResult = null;
        // Monitoring reads one host's properties without a numeric prefix, unlike the provisioning
        // path.
        TaskProperties props = this.task.getTaskProperties();
        String fqdn = props.getString("hostname");

        try
        {
            SoftLayerConnection connection = this.getConnection(props.getString("apiUser"), props.getString("apiKey"));

            SoftLayer_Virtual_Guest guestId = null;
            long startTime = System.currentTimeMillis();
            boolean timedOut = false;
            // All waits share one startTime, so the 10 minute limit covers finding the guest and
            // seeing a transaction start together. The one hour limit covers the whole monitoring
            // run, including the agent wait.
            while (!timedOut && (guestId = findGuestIdentifierByName(connection, fqdn)) == null)
            {
                Thread.sleep(500);
                timedOut = (System.currentTimeMillis() - startTime >= MAX_TRANSACTION_START_TIME);
            }

            VirtualGuestService newHostService =
                    new VirtualGuestService(connection, guestId.getId(), guestId.getGlobalIdentifier());

            // The order matters: before provisioning starts, getActiveTransaction is also null.
            // Without this wait and the provision date wait, the loop below could exit at once.
            while (!timedOut && newHostService.getActiveTransaction() == null)
            {
                Thread.sleep(500);
                timedOut = (System.currentTimeMillis() - startTime >= MAX_TRANSACTION_START_TIME);
            }

            while (!timedOut && newHostService.getProvisionDate() == null)
            {
                Thread.sleep(1000);
                timedOut = (System.currentTimeMillis() - startTime >= MAX_PROVISIONING_WAIT_TIME);
            }

            // Provisioning counts as finished only when a provision date is set and no transaction
            // is still active.
            while (newHostService.getActiveTransaction() != null && !timedOut)
            {
                Thread.sleep(1000);
                timedOut = (System.currentTimeMillis() - startTime >= MAX_PROVISIONING_WAIT_TIME);
            }

            // Wait for agent if it is expected
            if (!timedOut && props.getBoolean("STARTS_AGENT"))
            {
                String newHostIp = newHostService.getPrimaryBackendIpAddress();
                // The agent is reached on the guest's primary backend IP.
                AgentClient agentClient = agentServiceProvider.getAgentClient(newHostIp, null);

                getTaskController().updateTaskProgressMessage(task, "Waiting for agent on " + fqdn);

                // Waits until the agent reports any state other than UNAVAILABLE.
                while (AgentState.AGENT_STATE.UNAVAILABLE.equals(agentClient.getAgentState(false).getState()) && !timedOut)
                {
                    Thread.sleep(1000);
                    timedOut = (System.currentTimeMillis() - startTime >= MAX_PROVISIONING_WAIT_TIME);
                }
            }

            if (timedOut)
            {
                executionResult = getTimedOutResult(fqdn);
            }
            else
            {
                // The last transaction is preferred, and the active one is used only when there is
                // no last transaction.
                SoftLayer_Provisioning_Version1_Transaction transaction = newHostService.getLastTransaction();
                if (transaction == null)
                {
                    transaction = newHostService.getActiveTransaction();
                }
                else
                {
                    transaction = newHostService.getLastTransaction();
                }

                // When neither transaction exists, this status makes the result a not complete
                // error.
                String transactionStatus = "NO_TRANSACTION";
                if (transaction != null)
                {
                    transactionStatus = transaction.getTransactionStatus().getName();
                }
                if (!"COMPLETE".equals(transactionStatus))
                {
                    executionResult = getTransactionNotComplete(transactionStatus, fqdn);
                }
                else
                {
                    SoftLayer_Virtual_Guest_Power_State powerState = newHostService.getPowerState();
                    // A missing power state is treated as not running.
                    if (powerState == null || !"RUNNING".equals(powerState.getKeyName()))
                    {
                        executionResult = getProvisionedNotRunningResult(powerState, fqdn);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            logger.error("task failed: ipAddress=" + fqdn, t);
            executionResult = getErrorResult(t);
            onTaskFail();
        }
        // Success is returned only when no timeout, status or power state check produced a result.
        if (executionResult == null)
        {
            executionResult = getSuccessResult(fqdn);
        }
        return executionResult;
    }

    public ExecutionResult run()
    {
        ExecutionResult executionResult = null;
        // isProvisioningTask selects between submitting creation requests and monitoring one host.
        if (this.task.getTaskProperties().getBoolean("isProvisioningTask"))
        {
            executionResult = runProvisioningTask();
        }
        else
        {
            executionResult = runMonitoringTask();
        }

        return executionResult;
    }

    protected SoftLayerConnection getConnection(String apiUser, String apiKey)
    {
        SoftLayerConnectionFactory connectionFactory = new SoftLayerConnectionFactory(apiUser, apiKey);

        // When doProvision is false, a preview connection is used instead of the live connection.
        SoftLayerConnection connection = this.isDoProvision() ?
                connectionFactory.getConnection() : connectionFactory.getPreviewConnection();
        connection.setDebug(false);
        return connection;
    }

    private boolean isDoProvision()
    {
        return this.task.getTaskProperties().getBoolean("doProvision");
    }

    private SoftLayer_Virtual_Guest buildGuestTemplate(TaskProperties props)
    {
        String fqdn = props.getString("hostname");
        // The hostname must contain a '.'; otherwise indexOf returns -1 and substring throws. For
        // example, "web1.example.com" gives host "web1" and domain "example.com".
        String host = fqdn.substring(0, fqdn.indexOf('.'));
        String domain = fqdn.substring(fqdn.indexOf('.') + 1);

        SoftLayer_Virtual_Guest guestTemplate = new SoftLayer_Virtual_Guest();
        guestTemplate.setFullyQualifiedDomainName(fqdn);
        guestTemplate.setHostname(host);
        guestTemplate.setDomain(domain);
        guestTemplate.setStartCpus(props.getInteger("CPU_COUNT"));
        guestTemplate.setMaxMemory(props.getInteger("MEMORY_MB"));
        guestTemplate.setHourlyBillingFlag(props.getBoolean("HOURLY_BILLING"));
        guestTemplate.setLocalDiskFlag(props.getBoolean("LOCAL_DISK_FLAG"));
        guestTemplate.setPrivateNetworkOnlyFlag(props.getBoolean("PRIVATE_NETWORK_FLAG"));
        guestTemplate.setDedicatedAccountHostOnlyFlag(props.getBoolean("DEDICATED_ACCOUNT_HOST_ONLY"));
        guestTemplate.setPostInstallScriptUri(props.getString("PROVISIONING_SCRIPT_URI"));

        // The OS reference code is left unset when the property is absent.
        if (props.getString("OS_REFERENCE_CODE") != null)
        {
            guestTemplate.setOperatingSystemReferenceCode(props.getString("OS_REFERENCE_CODE"));
        }
        // This component carries only the network speed. The VLAN is set on the separate primary
        // backend component below.
        SoftLayer_Virtual_Guest_Network_Component[] nca = new SoftLayer_Virtual_Guest_Network_Component[1];
        nca[0] = new SoftLayer_Virtual_Guest_Network_Component();
        nca[0].setMaxSpeed(props.getInteger("NETWORK_SPEED_MBPS"));
        guestTemplate.setNetworkComponents(nca);

        SoftLayer_Location datacenter = new SoftLayer_Location();
        datacenter.setName(props.getString("DATA_CENTER_NAME"));

        guestTemplate.setDatacenter(datacenter);

        SoftLayer_Network_Vlan vlan = new SoftLayer_Network_Vlan();
        vlan.setId(props.getInteger("VLAN_ID"));
        SoftLayer_Virtual_Guest_Network_Component nc = new SoftLayer_Virtual_Guest_Network_Component();
        nc.setNetworkVlan(vlan);
        guestTemplate.setPrimaryBackendNetworkComponent(nc);

        // A template group id takes precedence, and any BLOCK_DEVICE_n entries are then not used.
        if (props.getString("BLOCK_DEVICE_TEMPLATE_GROUP_ID") == null)
        {
            List<SoftLayer_Virtual_Guest_Block_Device> bdList = new ArrayList<>();

            // each entry is "deviceId,capacity,parentId"
            String bd = null;
            int i = 0;
            // Entries are read from BLOCK_DEVICE_0 upward and stop at the first missing index, so
            // the numbering must be contiguous.
            while ( (bd = props.getString("BLOCK_DEVICE_" + i++)) != null)
            {
                // The -1 limit keeps a trailing empty field, so "2,100," yields an empty third
                // field and a null parentId. Each entry needs all three fields, and the first two
                // must parse as integers.
                String[] args = bd.split(",", -1);
                Integer id = Integer.valueOf(args[0]);
                Integer capacity = Integer.valueOf(args[1]);
                Integer parentId = "null".equalsIgnoreCase(args[2]) || "".equals(args[2]) ? null : Integer.valueOf(args[2]);
                SoftLayer_Virtual_Guest_Block_Device blockDevice = new SoftLayer_Virtual_Guest_Block_Device();
                SoftLayer_Virtual_Disk_Image diskImage = new SoftLayer_Virtual_Disk_Image();
                diskImage.setCapacity(capacity);
                diskImage.setParentId(parentId);
                blockDevice.setDevice(id.toString());
                blockDevice.setDiskImage(diskImage);
                bdList.add(blockDevice);
            }

            SoftLayer_Virtual_Guest_Block_Device[] blockDevices = bdList.toArray(new SoftLayer_Virtual_Guest_Block_Device[bdList.size()]);
            guestTemplate.setBlockDevices(blockDevices);
        }
        else
        {
            SoftLayer_Virtual_Guest_Block_Device_Template_Group bdTemplateGroup =
                    new SoftLayer_Virtual_Guest_Block_Device_Template_Group();
            bdTemplateGroup.setGlobalIdentifier(props.getString("BLOCK_DEVICE_TEMPLATE_GROUP_ID"));
            guestTemplate.setBlockDeviceTemplateGroup(bdTemplateGroup);
        }

        String instanceData = props.getString("INSTANCE_DATA");
        // INSTANCE_DATA, when present, is sent as the single user data attribute.
        if (instanceData != null)
        {
            SoftLayer_Virtual_Guest_Attribute[] userData = new SoftLayer_Virtual_Guest_Attribute[1];
            userData[0] = new SoftLayer_Virtual_Guest_Attribute();
            userData[0].setValue(instanceData);
            guestTemplate.setUserData(userData);
        }

        return guestTemplate;
    }

    /**
     * Transform a TaskProperties object of properties prefixed with a counter +
     * '.' into a collection of TaskProperties.  Each TaskProperties object in
     * the collection will not have any prefix.
     *
     * @param allProps
     *            {@link TaskProperties} Properties for all hosts to be
     *            provisioned
     *
     * @return A collection of {@link TaskProperties} representing hosts to be
     *         provisioned
     */
    private Collection<TaskProperties> toHostProperties(TaskProperties allProps)
    {
        Collection<TaskProperties> taskProps = new ArrayList<>();

        // Hosts are read from 0.hostname upward and stop at the first missing index. A gap such as
        // 0, 1, 3 drops host 3.
        for (int i = 0; allProps.getPropertiesMap().containsKey(String.valueOf(i) + "." + "hostname"); i++)
        {
            TaskProperties props = new TaskProperties();
            String p = String.valueOf(i) + ".";

            // Credentials are shared by all hosts and are copied from the unprefixed top level
            // properties.
            props.setString("apiUser", allProps.getString("apiUser"));
            props.setString("apiKey", allProps.getString("apiKey"));

            props.setString("hostname", allProps.getString(p + "hostname"));
            props.setString("osFamily", allProps.getString(p + "osFamily"));

            props.setString("adminUser", allProps.getString(p + "adminUser"));
            props.setString("adminPwd", allProps.getString(p + "adminPwd"));
            props.setString("userName", allProps.getString(p + "userName"));

            int j = 0;
            // Input index 1 is always skipped and higher indices shift down by one. For example,
            // 0.BLOCK_DEVICE_0, 0.BLOCK_DEVICE_2 and 0.BLOCK_DEVICE_3 become BLOCK_DEVICE_0,
            // BLOCK_DEVICE_1 and BLOCK_DEVICE_2. The loop goes past j == 1 even if that key is
            // absent, and it stops at the first missing key from 2 upward. If key 0 is absent,
            // nothing is copied.
            while (j == 1 || allProps.getPropertiesMap().containsKey(p + "BLOCK_DEVICE_" + j))
            {
                if (j != 1)
                {
                    props.setString("BLOCK_DEVICE_" + (j > 1 ? j - 1 : j), allProps.getString(p + "BLOCK_DEVICE_" + j));
                }
                j++;
            }
            props.setInteger("CPU_COUNT", allProps.getInteger(p + "CPU_COUNT"));

            props.setString("DATA_CENTER_NAME", allProps.getString(p + "DATA_CENTER_NAME"));
            props.setInteger("VLAN_ID", allProps.getInteger(p + "VLAN_ID"));
            props.setInteger("MEMORY_MB", allProps.getInteger(p + "MEMORY_MB"));
            props.setInteger("NETWORK_SPEED_MBPS", allProps.getInteger(p + "NETWORK_SPEED_MBPS"));
            props.setString("OS_REFERENCE_CODE", allProps.getString(p + "OS_REFERENCE_CODE"));
            props.setString("PROVISIONING_SCRIPT_URI", allProps.getString(p + "PROVISIONING_SCRIPT_URI"));
            props.setBoolean("LOCAL_DISK_FLAG", allProps.getBoolean(p + "LOCAL_DISK_FLAG"));
            props.setBoolean("PRIVATE_NETWORK_FLAG", allProps.getBoolean(p + "PRIVATE_NETWORK_FLAG"));
            props.setBoolean("DEDICATED_ACCOUNT_HOST_ONLY", allProps.getBoolean(p + "DEDICATED_ACCOUNT_HOST_ONLY"));
            props.setBoolean("HOURLY_BILLING", allProps.getBoolean(p + "HOURLY_BILLING"));
            props.setString("INSTANCE_DATA", allProps.getString(p + "INSTANCE_DATA"));

            props.setBoolean("STARTS_AGENT", allProps.getBoolean(p + "STARTS_AGENT"));

            // when BLOCK_DEVICE_TEMPLATE_GROUP_ID is set, the BLOCK_DEVICE_n
            // entries are ignored
            props.setString("BLOCK_DEVICE_TEMPLATE_GROUP_ID", allProps.getString(p +
                    "BLOCK_DEVICE_TEMPLATE_GROUP_ID"));

            taskProps.add(props);

        }
        return taskProps;
    }

    private ExecutionResult getTransactionNotComplete(String txStatus, String fqdn)
    {
        ExecutionResult executionResult = new ExecutionResult();
        executionResult.setNextRunAt(null);
        executionResult.setErrorMessage("Provisioning operation did not complete.  Status is [" + txStatus + "]");
        executionResult.setTaskProgressState("host provisioning did not complete, host=" + fqdn + " status=" + txStatus);
        executionResult.setResult(Result.ERROR);

        return executionResult;

    }

    private ExecutionResult getSuccessResult(String fqdn)
    {
        ExecutionResult executionResult = new ExecutionResult();
        executionResult.setNextRunAt(null);
        executionResult.setErrorMessage(null);
        executionResult.setTaskProgressState("host provisioned, host=" + fqdn);
        executionResult.setResult(Result.SUCCESS);
        return executionResult;
    }

    private ExecutionResult getTimedOutResult(String fqdn)
    {
        ExecutionResult executionResult = new ExecutionResult();
        executionResult.setNextRunAt(null);
        executionResult.setErrorMessage("Timed out while waiting for host to be provisioned.");
        executionResult.setTaskProgressState("host provisioning timed-out, host=" + fqdn);
        executionResult.setResult(Result.ERROR);
        return executionResult;
    }

    private ExecutionResult getProvisionedNotRunningResult(SoftLayer_Virtual_Guest_Power_State powerState, String fqdn)
    {
        String powerStateName = powerState != null ? powerState.getName() : null;
        String powerStateKeyName = powerState != null ? powerState.getKeyName() : null;
        ExecutionResult executionResult = new ExecutionResult();
        executionResult.setNextRunAt(null);
        executionResult.setErrorMessage("Expected provisioned machine to be in state running.  Instead it is in state [" + powerStateName + "]");
        executionResult.setTaskProgressState("host=" + fqdn + " wrong state [" + powerStateKeyName + "]");
        executionResult.setResult(Result.ERROR);
        return executionResult;
    }

    private ExecutionResult getErrorResult(Throwable t)
    {
        ExecutionResult executionResult = new ExecutionResult();
        executionResult.setNextRunAt(null);
        executionResult.setTaskProgressState(t.toString());
        executionResult.setErrorMessage(t.toString());
        executionResult.setResult(Result.ERROR);

        return executionResult;
    }

    @Override
    public void onTaskFail()
    {
        // Nothing to do
    }
}
