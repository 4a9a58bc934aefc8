/*
 * Handles a send-command request on the agent: it resolves the template package the command names,
 * sets up a per-command task directory, writes the files a bootstrap Ant run needs and hands the
 * run to the process manager. run drives the sequence. It stores the package directory and the
 * task file provider in fields that the later private steps read, so those steps must not be
 * called on their own. A getstate request whose install path is missing is answered by writing
 * result files directly, and no process is started. Install and update requests also copy license
 * and notices files into the application's shared area.
 */
package com.melnenix.echos.agent.processor;

import com.melnenix.echos.agent.client.messages.SendCommand;
import com.melnenix.echos.agent.filedownload.DownloadService;
import com.melnenix.echos.agent.utils.BootstrapScriptExecParamsBuilder;
import com.melnenix.echos.agent.utils.ModuleProperties;
import com.melnenix.echos.agent.utils.TaskDirCleaner;
import com.melnenix.echos.agent.utils.TaskFilesProvider;
import com.melnenix.echos.agent.utils.TaskInfo;
import com.melnenix.echos.agent.utils.config.AgentConfigurationUtils;
import com.melnenix.echos.agent.utils.config.HostConfig;
import com.melnenix.echos.agent.utils.config.HostConfigurationUtils;
import com.melnenix.echos.agent.utils.process.ProcessExecParams;
import com.melnenix.echos.agent.utils.process.ProcessManager;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageDirectory;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ExtensionTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.LicenseTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplatePackagingType;
import com.melnenix.echos.common.IOUtil;
import com.melnenix.echos.server.client.EchosServerGatewayClient;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class SendCommandProcessor extends BaseCommandProcessor {

    private static final Logger logger = Logger.getLogger(SendCommandProcessor.class);

    private SendCommand cmd;

    private EchosServerGatewayClient serverRemoteProxy;

    private TaskFilesProvider taskFilesProvider;

    private DownloadService downloadService;

    private ProcessManager processManager;

    private HostConfig hostConfig;

    private Configuration agentConfig;

    /**
     * Package directory found in run. saveModulePropertiesFile and startBootstrap read its paths,
     * so both need run to have set it first.
     */
    private TemplatePackageDirectory tpd;

    private static final String NOTICES_TXT_FILE_NAME = "notices.txt";
    private static final String NOTICES_FILE_NAME = "notices";
    /**
     * Result values that checkForInstallDir writes for a missing install directory, so that
     * getstate looks like a finished run with exit code 0.
     */
    private static final String NOT_INSTALLED_MSG = "NOTINSTALLED";
    private static final String SUCCESS = "0";
    private static final String SUCCESS_MSG = "BUILD SUCCESSFUL";

    @Autowired
    private TemplateRepository tR;

    public SendCommandProcessor() {
        super();
    }

    public void setCommand(SendCommand cmd) {
        this.cmd = cmd;
    }

    /**
     * Loads host and agent configuration into fields that later steps use. The steps below must
     * keep their order, because prepare creates the download service that saveModulePropertiesFile
     * uses.
     */
    public void run() throws Exception {
        hostConfig = HostConfigurationUtils.loadHostConfiguration();

        agentConfig = AgentConfigurationUtils.findConfiguration();

        TemplatePackageType templatePackageType = TemplatePackageType.stringToType(cmd.getTemplatePackageType());
        TemplatePackagingType applicationTemplateType = null;
        // Only Application packages are looked up with FULL packaging; every other type passes
        // null for it.
        if (TemplatePackageType.Application.equals(templatePackageType)) {
            applicationTemplateType = TemplatePackagingType.FULL;
        }
        TemplateKey tKey = new TemplateKey(cmd.getTemplatePackageName(), cmd.getTemplatePackageVersion(),
                templatePackageType, applicationTemplateType);
        tpd = tR.getTemplatePackageDirectory(tKey);
        if (tpd == null) {
            String tKeyToString = tKey.toString();
            // Keeps only the text between the first '[' and the last ']' of the key's string form
            // for the error message.
            tKeyToString = tKeyToString.substring(tKeyToString.indexOf('[') + 1, tKeyToString.lastIndexOf(']'));
            throw new RuntimeException("Could not find package [" + tKeyToString + "]");
        }

        String workDirectory = getTaskDirPath(cmd.getCommandId());

        taskFilesProvider = new TaskFilesProvider(workDirectory);

        // The task info file is written before the getstate shortcut, so even a request that stops
        // early leaves its command recorded.
        generateTaskInfoFile(taskFilesProvider.getTaskInfoFile());

        String command = cmd.getCommand();
        // A getstate request for a module with no install directory ends here, with result files
        // already written and no process started.
        if ("getstate".equals(command) && !checkForInstallDir()) {
            return;
        }
        prepare(taskFilesProvider);

        ModuleProperties props = saveModulePropertiesFile();

        if ("install".equals(command) || "update".equals(command)) {
            installLicenses();
        }

        startBootstrap(props, tKey);
    }

    /**
     * Returns false after writing NOTINSTALLED, BUILD SUCCESSFUL on stdout, an empty stderr, exit
     * code 0 and an empty download log into the task directory. Returns true, writing nothing,
     * when the path exists.
     */
    private boolean checkForInstallDir() throws IOException {
        String installDir = cmd.getModuleInstallPath();
        logger.info("Install Path = " + installDir);
        File installDirFile = new File(installDir);
        if (!installDirFile.exists()) {
            createFile(taskFilesProvider.getGetstateFile(), NOT_INSTALLED_MSG);
            createFile(taskFilesProvider.getStdoutFile(), SUCCESS_MSG);
            createFile(taskFilesProvider.getStderrFile(), "");
            createFile(taskFilesProvider.getExitCodeFile(), SUCCESS);
            createFile(taskFilesProvider.getDownloadLogFile(), "");
            return false;
        }
        return true;

    }

    /**
     * Overwrites the file with the content in the platform default charset. A write failure is
     * logged and rethrown, while any error from closing is ignored.
     */
    private void createFile(File file, String content) throws IOException {
        Writer writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            writer.write(content);
        } catch (IOException ex) {
            logger.error("could not write to " + file.getName(), ex);
            throw ex;
        } finally {
            try {
                writer.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Copies the license folders for the application and for each extension referenced by a module
     * property into <shared lib path>/license/<key name>. It then copies the full package's
     * notices file into the parent of the shared lib path.
     */
    private void installLicenses() throws IOException {
        List<TemplateKey> licenseKeys = new ArrayList<TemplateKey>();
        TemplateKey applicationlicenseKey = new TemplateKey(cmd.getTemplatePackageName(),
                cmd.getTemplatePackageVersion(), TemplatePackageType.License);
        licenseKeys.add(applicationlicenseKey);

        addExtensionLicenseKeys(licenseKeys);

        for (TemplateKey licenseKey : licenseKeys) {
            TemplatePackageDirectory licenseDir = tR.getTemplatePackageDirectory(licenseKey);
            // An extension license key with no package directory falls back to the application's
            // own license key, so the application license can be copied again under the
            // application name.
            if (licenseDir == null) {
                licenseKey = new TemplateKey(cmd.getTemplatePackageName(), cmd.getTemplatePackageVersion(),
                        TemplatePackageType.License);
                licenseDir = tR.getTemplatePackageDirectory(licenseKey);
            }
            if (licenseDir != null) {
                File licenseInstallDir = new File(cmd.getApplicationSharedLibPath(), "license");
                File productLicenseDir = new File(licenseInstallDir.getAbsolutePath(), licenseKey.getName());
                logger.info("Installing license package for [" + cmd.getTemplatePackageName() + "] from ["
                        + licenseDir.getTemplatePackageDirFile().getAbsolutePath() + "] to "
                        + productLicenseDir.getAbsolutePath());
                // Only the license subfolder of the package directory is copied.
                IOUtil.copyAll(new File(licenseDir.getTemplatePackageDirFile(), "license"), productLicenseDir);
            }
            else {
                logger.info("No license package found for " + cmd.getTemplatePackageName());
            }
        }

        TemplateKey packageKey = new TemplateKey(cmd.getTemplatePackageName(), cmd.getTemplatePackageVersion(),
                TemplatePackageType.stringToType(cmd.getTemplatePackageType()), TemplatePackagingType.FULL);
        TemplatePackageDirectory packageDir = tR.getTemplatePackageDirectory(packageKey);
        File packageDirFile = packageDir.getTemplatePackageDirFile();
        // notices.txt is preferred over a plain notices file, and either is installed under the
        // name notices. A package with neither only logs a warning.
        File noticesInstallDir = new File(cmd.getApplicationSharedLibPath()).getParentFile();
        File noticesFile = new File(packageDirFile, NOTICES_TXT_FILE_NAME);
        if (noticesFile.exists()) {
            IOUtil.copyFile(noticesFile, new File(noticesInstallDir, NOTICES_FILE_NAME));
        }
        else {
            noticesFile = new File(packageDirFile, NOTICES_FILE_NAME);
            if (noticesFile.exists()) {
                IOUtil.copyFile(noticesFile, new File(noticesInstallDir, NOTICES_FILE_NAME));
            }
            else {
                logger.warn("No notices file found for " + cmd.getTemplatePackageName());
            }
        }
    }

    /**
     * Scans module property values, not keys. Each value that is an extension template reference
     * is turned into a key, and its license template's key is added when the repository has one
     * for that name and version.
     */
    private void addExtensionLicenseKeys(List<TemplateKey> licenseKeys) {
        Map<String, String> propertiesMap = cmd.getModuleProperties();
        for (Map.Entry<String, String> entry : propertiesMap.entrySet()) {
            if (ExtensionTemplate.isExtensionTemplateRef(entry.getValue())) {
                TemplateKey key = ExtensionTemplate.extensionTemplateRefToTemplateKey(entry.getValue());
                LicenseTemplate extensionlicense = tR.getLicenseTemplate(key.getName(), key.getVersion());
                if (extensionlicense != null) {
                    TemplateKey licenseKey = extensionlicense.getTemplateKey();
                    licenseKeys.add(licenseKey);
                }
            }
        }
    }

    /**
     * A failed write is only logged, so run goes on without the task info file.
     */
    private void generateTaskInfoFile(File file) {
        TaskInfo taskInfo = new TaskInfo(file);
        taskInfo.setCommand(cmd.getCommand());
        try {
            taskInfo.persist();
        } catch (IOException e) {
            logger.error("Failed to create taskinfo file: " + file.getAbsolutePath());
        }
    }

    private void prepare(TaskFilesProvider taskFiles) {
        // occasionally prune old task directories
        Random rnd = new Random();
        // nextInt(100) yields 0 to 99 and only 91 to 99 pass. So about 9 requests in 100 trim the
        // task directories under the parent of this task's directory, with TaskDirCleaner given a
        // limit of 100 per task type.
        if (rnd.nextInt(100) > 90) {
            String workDirectory = getTaskDirPath(cmd.getCommandId());
            int maxNumPerTaskType = 100;
            File taskDirFile = new File(workDirectory);
            File rootDir = taskDirFile.getParentFile();
            TaskDirCleaner dirCleaner = new TaskDirCleaner(rootDir, maxNumPerTaskType);
            dirCleaner.run();
        }
        // The download service must exist before saveModulePropertiesFile, which uses it to fetch
        // attachments; its progress goes to the task's download log.
        downloadService = new DownloadService(serverRemoteProxy, taskFiles.getDownloadLogFile());

        if (!StringUtils.isEmpty(cmd.getModuleInstallPath())) {
            File installDirFile = new File(cmd.getModuleInstallPath());
            // Only the install command creates a missing install directory; other commands leave
            // it absent. A failed mkdirs aborts the run.
            if (!installDirFile.exists() && "install".equals(cmd.getCommand()) && !installDirFile.mkdirs()) {
                throw new RuntimeException("Failed to create module install directory: "
                        + installDirFile.getAbsolutePath() + "command: " + cmd.getCommand() + "command id: "
                        + cmd.getCommandId());
            }
        }

        // The application XML is written in UTF-8 only when the command carries one. The
        // echos.config.xml.file property points at this file either way.
        String applicationConfigurationXml = cmd.getApplicationXml();
        if (applicationConfigurationXml != null) {
            try {
                FileUtils.writeStringToFile(taskFiles.getApplicationConfigXmlFile(), applicationConfigurationXml,
                        "UTF-8");
            } catch (IOException e) {
                throw new RuntimeException("Failed to save application.xml", e);
            }
        }
    }

    public EchosServerGatewayClient getServerRemoteProxy() {
        return serverRemoteProxy;
    }

    public void setServerRemoteProxy(EchosServerGatewayClient serverRemoteProxy) {
        this.serverRemoteProxy = serverRemoteProxy;
    }

    /**
     * Downloads attachments into the task's attachments folder, then adds path, name and location
     * entries to the command's own property map. Entries already in the map under the same names
     * are replaced. Finally it saves props to the file named by the command's install properties
     * filename.
     */
    private ModuleProperties saveModulePropertiesFile() {

        downloadService.downloadAttachments(taskFilesProvider.getAttachmentsDirFile(), cmd.getModuleAttachments());

        Map<String, String> propertiesMap = cmd.getModuleProperties();

        ModuleProperties props = new ModuleProperties(propertiesMap);

        setPathProperty(propertiesMap, "echos.application.shared.code.install.dir",
                cmd.getApplicationSharedLibPath());

        setPathProperty(propertiesMap, "echos.application.permanent.shared.code.install.dir",
                cmd.getPermanentSharedPath());

        setPathProperty(propertiesMap, "echos.module.pid.file", cmd.getModulePidFilePath());

        setPathProperty(propertiesMap, "install.destination.dir", cmd.getModuleInstallPath());
        setPathProperty(propertiesMap, "application.template.dir", tpd.getTemplatePackageFile()
                .getAbsolutePath());

        setPathProperty(propertiesMap, "install.resource.dir", tpd.getInstallResourcesDirFile()
                .getAbsolutePath());

        setPathProperty(propertiesMap, "application.template.echos-plugins.dir", tpd.getPluginsDir()
                .getAbsolutePath());

        String workDirectory = getTaskDirPath(cmd.getCommandId());
        setPathProperty(propertiesMap, "echos.agent.task.dir", workDirectory);

        setPathProperty(propertiesMap, "attachments.dir", taskFilesProvider
                .getAttachmentsDirFile().getAbsolutePath());
        // The askpass path is set only when an encrypted root password is supplied. startBootstrap
        // checks the same key to create the script and remove it afterwards.
        if (propertiesMap.containsKey("echos.installation.root.user.encrypted.password")) {
            setPathProperty(propertiesMap, "echos.installation.sudo.askpass",
                    new File(workDirectory, "askpass.sh").getAbsolutePath());
        }

        // These three names are stored as given, without path normalization.
        propertiesMap.put("echos.application.name", cmd.getApplicationName());
        propertiesMap.put("echos.application.version", cmd.getApplicationVersion());
        propertiesMap.put("echos.module.name", cmd.getModuleName());
        setPathProperty(propertiesMap, "echos.templates.home", hostConfig.getEchosRepositoryLocation());

        setPathProperty(propertiesMap, "echos.config.xml.file", taskFilesProvider
                .getApplicationConfigXmlFile().getAbsolutePath());

        // The validated XML path lies inside the task directory, under the results filename from
        // the command.
        File validatedConfigXmlFile = taskFilesProvider.getTaskFile(cmd.getResultsFilename());
        setPathProperty(propertiesMap, "echos.validated.config.xml.file", validatedConfigXmlFile.getAbsolutePath());

        setPathProperty(propertiesMap, "echos.templatesdk.home", hostConfig.getEchosTemplateSDKLocation());

        File modulePropertiesFile = taskFilesProvider.getTaskFile(cmd.getInstallPropertiesFilename());
        props.saveToFile(modulePropertiesFile);
        return props;
    }

    /**
     * Normalizes the value before putting it, so Windows paths reach the properties file with
     * forward slashes. A null value is stored as null.
     */
    private void setPathProperty(Map<String, String> map, String propertyName, String value) {
        String normalizedValue = normalizePath(value);
        map.put(propertyName, normalizedValue);
    }

    private String normalizePath(String path) {
        if (path == null)
            return null;
        // The regex matches one backslash, so C:\work\task becomes C:/work/task.
        return path.replaceAll("\\\\", "/");
    }

    /**
     * Assembles the Ant bootstrap launch from the task files, the configuration and the package
     * directory, then passes it to the process manager, which must have been set through
     * setProcessManager.
     */
    private void startBootstrap(ModuleProperties props, TemplateKey tKey) {

        BootstrapScriptExecParamsBuilder builder = new BootstrapScriptExecParamsBuilder();
        builder.setCommandKey(cmd.getCommandId());
        builder.setCommandType(cmd.getCommand());
        builder.setWorkDirFile(taskFilesProvider.getTaskDirFile());
        builder.setStderrFile(taskFilesProvider.getStderrFile());
        builder.setStdoutFile(taskFilesProvider.getStdoutFile());
        builder.setCancelRequestFile(taskFilesProvider.getCancelRequestFile());
        builder.setExitCodeFile(taskFilesProvider.getExitCodeFile());
        // Debug command files are generated unless the agent configuration sets this key to false.
        builder.setCreateDebugCmdFile(agentConfig.getBoolean("echos.agent.generate.debug.scripts",
                true));
        builder.setDebug(cmd.isBsAntDebug());
        // The template SDK location for the agent lib dir comes from a freshly loaded host
        // configuration rather than from the hostConfig field.
        HostConfig config = HostConfigurationUtils.loadHostConfiguration();
        builder.setAgentLibDir(config.getEchosTemplateSDKLocation());
        builder.setInstallationPropertyFile(cmd.getInstallPropertiesFilename());
        Map<String, String> propertiesMap = cmd.getModuleProperties();

        // JVM options and Ant home come from the module property whose name the command supplies.
        // They fall back to the command's default options and to the host's default Ant home.
        builder.setJvmOpts(getConfiguredValue(propertiesMap, cmd.getBsAntJvmOptsPropertyName(),
                cmd.getBsDefaultAntJvmOpts()));
        String antHome = getConfiguredValue(propertiesMap, cmd.getBsAntHomePropertyName(),
                hostConfig.getBootstrapDefaultAntHome());
        builder.setAntHome(antHome);
        // Ant runs on the same Java installation as this agent.
        String antJavaHome = System.getProperty("java.home");
        builder.setJavaHome(antJavaHome);
        builder.setAntScriptFile(tpd.getBootstrapScript());
        File extraBootstrapClasspath = new File(tpd.getPluginsDir(), "bootstrap");
        // Every file in the package's plugins/bootstrap folder is added to the bootstrap classpath
        // when that folder exists.
        if (extraBootstrapClasspath.exists())
            builder.setExtraBootstrapClasspath(extraBootstrapClasspath.listFiles());

        // Mirrors the check in saveModulePropertiesFile: the askpass script is created for the
        // run, and a cleanup task that deletes askpass.sh is added as a post-execution task.
        if (props.containsKey("echos.installation.root.user.encrypted.password")) {
            builder.setDoCreateAskpassScript();
            builder
                    .addPostExecutionTask(new BootstrapCleanupTask(new File(taskFilesProvider.getTaskDirFile(),
                            "askpass.sh")));
        }
        if (props.containsKey("echos.installation.root.user")) {
            builder.setAdministrativeUser(props.getValue("echos.installation.root.user"));
        }

        ProcessExecParams pExecParams = builder.build();
        logger.info("cmdKey=" + pExecParams.getCommandKey() + ", execCmd: " + pExecParams.getExecCmdArray());
        processManager.spawnProcess(pExecParams);

    }

    private String getConfiguredValue(Map<String, String> props, String name, String defaultValue) {
        return getConfiguredValue(props, name, defaultValue, null);
    }

    /**
     * Returns the value of the first listed name present in props, else the default; a present key
     * mapped to null yields null. With a delimiter such as ",", the name a,b checks a and then b.
     * The three-argument overload passes null, so only the exact name is checked.
     */
    private String getConfiguredValue(Map<String, String> props, String name, String defaultValue, String delimiter) {
        String value = defaultValue;
        String[] nameAlternatives = new String[] { name };
        boolean useAlternatives = delimiter != null;
        if (useAlternatives) {
            nameAlternatives = name.split(delimiter);
        }
        for (String aName : nameAlternatives) {
            if (props.containsKey(aName)) {
                value = props.get(aName);
                break;
            }
        }
        return value;
    }

    public ProcessManager getProcessManager() {
        return processManager;
    }

    public void setProcessManager(ProcessManager processManager) {
        this.processManager = processManager;
    }

    /**
     * Deletes the askpass script after the bootstrap run, logging through the outer class's
     * logger.
     */
    private static class BootstrapCleanupTask implements Runnable {
        private final File fileToDelete;

        public BootstrapCleanupTask(File pathToScript) {
            this.fileToDelete = pathToScript;
        }

        public void run() {
            if (fileToDelete.exists()) {
                // A first delete that succeeds returns quietly, without the debug log.
                if (!fileToDelete.delete()) {
                    int maxTries = 10;
                    // Each pass retries the delete at once with no pause. Counting down from 10
                    // allows at most 11 retries after the first failed attempt, 12 attempts in
                    // all.
                    while (!fileToDelete.delete() && maxTries-- > 0) {
                        // keep trying
                    }
                    if (fileToDelete.exists()) {
                        // we tried a few times, schedule it for deletion later
                        fileToDelete.deleteOnExit();
                        logger.error("Could not delete file [" + fileToDelete.getAbsolutePath() + "]");
                    }
                    else {
                        logger.debug("Removed file [" + fileToDelete.getAbsolutePath() + "]");
                    }
                }
            }
        }
    }
}
