/*
 * Runs as a task that checks the agent at a given IP address and port. init reads the address and
 * builds a remote host proxy, and must run before run. run checks that the agent is running and
 * that its version matches this server's version and build. If the version does not match, run
 * updates the agent when it supports updates and otherwise reports an error. Each outcome becomes
 * a one-off ExecutionResult with no next run time.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.TaskProperties;
import com.melnenix.echos.server.core.framework.utils.EchosServerAppBuildId;
import com.melnenix.echos.server.domain.service.host.RemoteHostProxy;
import com.melnenix.echos.server.domain.service.host.RemoteHostProxyProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidateAgentTaskProcessor extends BaseTaskProcessor
{

  public ValidateAgentTaskProcessor()
  {
  }

  @Override
public void init()
  {
    TaskProperties props = task.getTaskProperties();
    ipAddress = props.getString("ipAddress");
    port = props.getString("port");
    // The proxy is built with a null first argument, and only the address and port identify the
    // agent.
    RemoteHostProxyProvider hostProxyProvider = new RemoteHostProxyProvider(getAgentServiceProvider());
    remoteHostProxy = hostProxyProvider.getRemoteHostProxy(null, ipAddress, port);
  }

  @Override
public ExecutionResult run()
  {

    ExecutionResult eR = null;

    logger.info((new StringBuilder("executing agent validation task for IP: ")).append(ipAddress).toString());
    try
    {
      // The outcomes are: agent not running gives an error; running with a valid version gives
      // success; an invalid but updatable version triggers an update and then success; an invalid,
      // non-updatable version gives an error.
      if (remoteHostProxy.isAgentRunning())
      {
        boolean isAgentVersionValid = remoteHostProxy.isAgentVersionValid(EchosServerAppBuildId.getVersion(), EchosServerAppBuildId.getBuildNum());
        if (!isAgentVersionValid)
        {
          boolean canAgentBeUpdated = remoteHostProxy.isAgentUpdateSupported();
          if (canAgentBeUpdated)
          {
            String agentPackageDownloadUrl = eCfg.getAgentPackageDownloadUrl();
            // Nothing is assigned to eR on this path, so an update that returns normally leads to
            // a success result below.
            remoteHostProxy.updateAgent(agentPackageDownloadUrl);
          } else
          {
            String buildVersion = remoteHostProxy.getEchOSAgentBuildVersion();
            String buildNumber = remoteHostProxy.getEchOSAgentBuildNumber();
            // Example: version "2.1" with build "45" gives "(version 2.1_45) "; with build null it
            // gives "(version 2.1) "; with version null the string stays empty and the build is
            // ignored.
            String versionString = "";
            if (buildVersion != null)
            {
              versionString = (new StringBuilder("(version ")).append(buildVersion).toString();
              if (buildNumber != null)
                versionString = (new StringBuilder()).append(versionString).append("_").append(buildNumber).toString();
              versionString = (new StringBuilder()).append(versionString).append(") ").toString();
            }
            String errorString = (new StringBuilder("Incompatible Echos agent ")).append(versionString).append("at ").append(ipAddress).append(".  Please manually update the Echos agent to the current version.").toString();
            logger.error(errorString);
            eR = getErrorResult(errorString);
          }
        }
      } else
      {
        String errorString = (new StringBuilder("Agent at ")).append(ipAddress).append(" is not running.").toString();
        logger.error(errorString);
        eR = getErrorResult(errorString);
      }
    }
    catch (Throwable t)
    {
      logger.error((new StringBuilder("task failed: ipAddress=")).append(ipAddress).toString(), t);
      eR = getErrorResult(t);
      onTaskFail();
    }
    // A null eR means no error path was taken.
    if (eR == null)
      eR = getSuccessResult();
    return eR;
  }

  /**
   * No cleanup or state change is needed when validation fails.
   */
  @Override
public void onTaskFail()
  {
  }

  private ExecutionResult getSuccessResult()
  {
    ExecutionResult eR = new ExecutionResult();

    eR.setNextRunAt(null);
    eR.setErrorMessage(null);
    eR.setTaskProgressState((new StringBuilder("agent passed validation, host=")).append(ipAddress).toString());
    eR.setResult(Result.SUCCESS);
    return eR;
  }

  private ExecutionResult getErrorResult(Throwable t)
  {
    // The exception's message may be null, in which case the error text is null too.
    return getErrorResult(t.getMessage());
  }

  private ExecutionResult getErrorResult(String text)
  {
    ExecutionResult eR = new ExecutionResult();


    eR.setNextRunAt(null);
    // The progress text puts "<BR>" before the message, a line-break tag meant for pages that
    // render the progress state as HTML.
    eR.setTaskProgressState((new StringBuilder("<BR>")).append(text).toString());
    eR.setErrorMessage(text);
    eR.setResult(Result.ERROR);
    return eR;
  }

  private static final Logger logger = LoggerFactory.getLogger(ValidateAgentTaskProcessor.class);
  private String ipAddress;
  private String port;
  private RemoteHostProxy remoteHostProxy;


}
