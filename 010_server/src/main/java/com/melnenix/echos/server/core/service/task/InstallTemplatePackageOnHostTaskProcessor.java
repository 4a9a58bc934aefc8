/*
 * Installs a template package or a patch on one host through that host's agent. init reads the
 * task properties, builds the TemplateKey, works out the package name and opens an agent client
 * for the host's address and port. run depends on all of these fields, so init must run first. run
 * resolves a download URL, checks that it can be opened, then asks the agent to install from that
 * URL, and reports SUCCESS or ERROR in one pass without rescheduling.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplatePackagingType;
import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.TaskProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class InstallTemplatePackageOnHostTaskProcessor extends BaseTaskProcessor {
    private static final Logger logger = LoggerFactory.getLogger(InstallTemplatePackageOnHostTaskProcessor.class);

    private String ipAddress;
    private String port;
    private AgentClient agent;
    private TemplateKey key;
    private String templatePackageName;
    /**
     * Picks between the patch path and the regular archive path in both init and run; it stays
     * false unless init sets it.
     */
    private boolean isEchOSPatch = false;

    @SuppressWarnings({ "unchecked" })
    @Override
    public void init() {
        TaskProperties props = task.getTaskProperties();
        ipAddress = props.getString("ipAddress");
        port = props.getString("port");
        isEchOSPatch = props.getBoolean("isEchOSPatch");
        String name = props.getString("name");
        String version = props.getString("version");
        TemplatePackageType packageType = TemplatePackageType.stringToType(props
                .getString("packageType"));
        // Only Application packages get FULL here; every other package type gets a null packaging
        // type unless the patch flag overrides it on the next line.
        TemplatePackagingType appTemplateType = TemplatePackageType.Application
                .equals(packageType) ? TemplatePackagingType.FULL : null;
        appTemplateType = (isEchOSPatch ? TemplatePackagingType.ECHOS_PATCH : appTemplateType);
        key = new TemplateKey(name, version, packageType, appTemplateType);
        if (!isEchOSPatch) {
            templatePackageName = tR.getTemplatePackageArchive(key).getTemplatePackageName();
        } else {
            // Patch names are built, not looked up: spaces are stripped from the name, so name
            // "Core Patch" with version "2.1" gives "epatch_CorePatch_2.1".
            templatePackageName = new StringBuilder("epatch_").append(key.getName().replace(" ", ""))
                    .append("_").append(key.getVersion()).toString();
        }
        agent = getAgentServiceProvider().getAgentClient(ipAddress, port);
    }

    @Override
    public ExecutionResult run() {
        ExecutionResult eR = null;
        // A patch gets its URL from the TemplateKey, and an ordinary package gets it from the
        // package name computed in init.
        URL downloadUrl = isEchOSPatch ? templatePackageService.getEchOSPatchDownloadURL(key)
                : templatePackageService.getPackageArchiveDownloadURL(templatePackageName);
        // Spring's Assert throws IllegalArgumentException on a null URL; because this is outside
        // the try blocks, run ends with that exception instead of an ERROR result.
        Assert.notNull(downloadUrl, new StringBuilder(
                "failed to generate download url for template package archive: ").append(
                templatePackageName).toString());
        InputStream in = null;
        // Opening and then closing the stream checks that the URL can be read before the agent is
        // asked to fetch it, and the agent is never called if this fails. closeQuietly accepts the
        // null left when openStream throws.
        try {
            in = downloadUrl.openStream();
        } catch (IOException e) {
            logger.error(new StringBuilder("downloadURL ").append(downloadUrl.toExternalForm())
                    .append(" is not valid. templatePackageName=").append(templatePackageName)
                    .append(", ipAddress=").append(ipAddress).toString(), e);
            eR = getErrorResult(e);
            onTaskFail();
        } finally {
            IOUtils.closeQuietly(in);
        }
        // eR is still null only when the URL check passed.
        if (eR == null) {
            logger.info("executing command to download file");
            try {
                agent.installTemplatePackage(templatePackageName, downloadUrl,isEchOSPatch);
                eR = getSuccessResult();
            } catch (Throwable t) {
                logger.error(new StringBuilder("task failed: templatePackageName=").append(
                        templatePackageName).append(", ipAddress=").append(ipAddress).append(
                        ", downloadURL=").append(downloadUrl).toString(), t);
                eR = getErrorResult(t);
                onTaskFail();
            }
        }
        return eR;
    }

    private ExecutionResult getSuccessResult() {
        ExecutionResult eR = new ExecutionResult();
        eR.setNextRunAt(null);
        eR.setErrorMessage(null);
        eR.setTaskProgressState(new StringBuilder("template package downloaded: ").append(
                "templatePackageName=").append(templatePackageName).append(", host=")
                .append(ipAddress).toString());
        eR.setResult(Result.SUCCESS);
        return eR;
    }

    /**
     * The throwable's toString, its class name plus message, is used as both the progress state
     * and the error message.
     */
    private ExecutionResult getErrorResult(Throwable t) {
        ExecutionResult eR = new ExecutionResult();
        eR.setNextRunAt(null);
        eR.setTaskProgressState(t.toString());
        eR.setErrorMessage(t.toString());
        eR.setResult(Result.ERROR);
        return eR;
    }

    @Override
    public void onTaskFail() {
    }
}
