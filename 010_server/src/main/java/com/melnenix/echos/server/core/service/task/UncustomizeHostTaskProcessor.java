/*
 * Runs as a task that removes file-share customizations from a host. init reads the host id from
 * the task properties and must run before run. run loads the host and, for each file share, asks
 * the host's agent to unmount and unconfigure it. It then clears the shares, marks the host
 * UNCUSTOMIZED and saves it. On any failure, onTaskFail reloads the host, marks it
 * UNCUSTOMIZATION_ERROR and saves that state.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.agent.client.messages.FileShareConfigRequest;
import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.TaskProperties;
import com.melnenix.echos.server.api.domain.model.host.CustomizationForApplianceHostStatus;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.model.host.HostFileShare;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.melnenix.echos.server.core.service.agentproxy.AgentServiceProvider;

import java.util.Set;

import org.apache.log4j.Logger;

public class UncustomizeHostTaskProcessor extends BaseTaskProcessor
{

  public UncustomizeHostTaskProcessor()
  {
    // The agent service provider is fetched once, at construction, and reused for every agent call
    // in run.
    agentServiceProvider = getAgentServiceProvider();
  }

  public void init()
  {
    TaskProperties props = task.getTaskProperties();
    // The "hostId" property identifies the host to process; run and onTaskFail both reload the
    // host by this id.
    hostId = props.getInteger("hostId");
    hostService = getHostService();
  }

  public ExecutionResult run()
  {
    logger.info((new StringBuilder()).append(getClass().getSimpleName()).append(" started.").toString());
    Result result = Result.SUCCESS;
    Host host = null;
    try
    {
      // If no host is found, the dereferences below throw, and the catch turns that into an ERROR
      // result.
      host = hostService.findHostById(hostId);

      Set<HostFileShare> hostFileShares = host.getHostFileShares();
      if (hostFileShares != null && hostFileShares.size() > 0)
      {
        // One agent client, addressed by the host's primary IP and port, serves all of the shares.
        AgentClient agentClient = agentServiceProvider.getAgentClient(host.getPrimaryIPAddressString(), host.getPort());
        for (HostFileShare fileShare : hostFileShares)
        {
          FileShareConfigRequest request = new FileShareConfigRequest();
          request.setFileShare(fileShare.getFileServerShare().getName());
          request.setMountPoint(fileShare.getLocalMountPoint());
          // Each share is sent as its file-server share name plus local mount point.
          agentClient.uncustomizeHost(request);
        }

        // Shares are dropped from the host only after every agent call has returned; if any call
        // throws, none are removed and the host keeps all of them.
        host.getHostFileShares().removeAll(hostFileShares);
      } else
      {
        logger.info((new StringBuilder("Nothing to do - Host has not File Shares defined. hostId = ")).append(hostId).append(", hostname=").append(host.getName()).toString());
      }

      // Runs whether or not the host had shares, so a host without shares is still marked
      // UNCUSTOMIZED and saved.
      host.setCustomizationForApplianceStatus(CustomizationForApplianceHostStatus.UNCUSTOMIZED);
      hostService.updateHost(host, null);
    }
    catch (Throwable t)
    {
      logger.error("Unexpected error: ", t);
      result = Result.ERROR;
      onTaskFail();
    }
    ExecutionResult eR = new ExecutionResult();

    eR.setNextRunAt(null);
    eR.setTaskProgressState(null);
    eR.setResult(result);
    // The host is attached even on error; it is null if the lookup itself failed.
    eR.setHost(host);
    return eR;
  }

  /**
   * Reloads the host instead of reusing the one from run, so the error state is saved onto a fresh
   * copy. Its own failures are logged and swallowed.
   */
  public void onTaskFail()
  {
    try
    {
      Host host = hostService.findHostById(hostId);
      host.setCustomizationForApplianceStatus(CustomizationForApplianceHostStatus.UNCUSTOMIZATION_ERROR);
      hostService.updateHost(host, null);
    }
    catch (Throwable t)
    {
      logger.error((new StringBuilder("Failed to remove appliance customizations from host  ( hostId=")).append(hostId).append(") ").toString(), t);
    }
  }

  private static final Logger logger = Logger.getLogger(UncustomizeHostTaskProcessor.class);
  private HostService hostService;
  private AgentServiceProvider agentServiceProvider;
  private Integer hostId;

}
