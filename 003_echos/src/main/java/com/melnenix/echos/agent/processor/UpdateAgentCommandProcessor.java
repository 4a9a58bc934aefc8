/*
 * Updates the agent by launching its installer jar. When updates are allowed, an optional download
 * first replaces the installer in the host's installer directory. The jar is then started with the
 * arguments silent start updater, using this JVM's java binary. The process is started and not
 * waited on, and the same newly built response, with no field set here, is returned on every path.
 */
package com.melnenix.echos.agent.processor;

import com.melnenix.echos.agent.client.messages.UpdateAgentRequest;
import com.melnenix.echos.agent.client.messages.UpdateAgentResponse;
import com.melnenix.echos.agent.service.AgentServiceImpl;
import com.melnenix.echos.agent.utils.config.HostConfig;
import com.melnenix.echos.agent.utils.config.HostConfigurationUtils;
import com.melnenix.echos.apptemplatesdk.repository.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UpdateAgentCommandProcessor extends BaseCommandProcessor {

    private static final String INSTALLER_NAME = "echos-agent-installer.jar";

    private static final Logger logger = Logger.getLogger(UpdateAgentCommandProcessor.class);

    public UpdateAgentResponse run(UpdateAgentRequest request) {
        HostConfig hostConfig = HostConfigurationUtils.loadHostConfiguration();
        String agentInstallerDir = hostConfig.getAgentInstallerDir();
        UpdateAgentResponse response = new UpdateAgentResponse();

        // When AgentServiceImpl.checkUpdate returns false, nothing is downloaded or launched.
        if (!AgentServiceImpl.checkUpdate()) {
            return response;
        }

        // download if needed
        if (request.getPath() != null && request.getPath().length()!=0) {
            File installer = new File(agentInstallerDir, INSTALLER_NAME);
            if (installer.exists()) {
                // The old installer must be removed before downloading; if it cannot be deleted,
                // the update stops without launching.
                if (!installer.delete()) {
                    logger.error("Could not update " + INSTALLER_NAME + ", Agent update was aborted.");
                    return response;

                }
            }
            FileDownloader downloader = new FileDownloader();
            try {
                // The request path is parsed as a URL. MalformedURLException is caught without
                // logging, and execution continues to the launch step.
                URL installerUrl = new URL(request.getPath());
                downloader.downloadFile(installerUrl, installer);
            } catch (MalformedURLException e) {
            }
        }

        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-jar");
        cmd.add(agentInstallerDir+"/"+INSTALLER_NAME);
        cmd.add("silent");
        cmd.add("start");
        cmd.add("updater");
        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(new File(agentInstallerDir));
        pb.command(cmd);
        // The child's stderr is merged into its stdout stream.
        pb.redirectErrorStream(true);
        StringBuilder msg = new StringBuilder("Exec:");
        for (String seg : cmd) {
            msg.append(" ");
            msg.append(seg);
        }
        logger.info(msg);
        // Start failures are only logged, and the caller gets the same response as on success.
        try {
            pb.start();
        } catch (IOException e) {
            logger.error("Failed to update Agent. "+e.getMessage());
        } catch(SecurityException e){
            logger.error("Failed to update Agent due to security problem. "+e.getMessage());
        }
        return response;
    }
}
