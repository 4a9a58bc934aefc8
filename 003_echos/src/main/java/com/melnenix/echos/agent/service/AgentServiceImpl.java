/*
 * Receives requests from the server and dispatches each one by its runtime type: execute tests
 * eleven message classes in turn and hands a match to a per-type method. Each of those methods
 * builds a new processor for that single call, so processors keep no state between requests. Most
 * handlers stamp the response with systemId, which init asserts is set. Several handlers catch
 * Throwable and turn a failure into an ERROR status carrying the throwable's message; the others
 * rely on execute's catch of Exception. The static runStatus is shared by every instance, and
 * checkUpdate lets only the first caller move it from RUNNING to UPDATING.
 */
package com.melnenix.echos.agent.service;

import com.melnenix.echos.agent.client.AgentService;
import com.melnenix.echos.agent.client.messages.CompactRepositoryRequest;
import com.melnenix.echos.agent.client.messages.CompactRepositoryResponse;
import com.melnenix.echos.agent.client.messages.EchosAgentRequest;
import com.melnenix.echos.agent.client.messages.EchosAgentResponse;
import com.melnenix.echos.agent.client.messages.FileInfo;
import com.melnenix.echos.agent.client.messages.FileSearch;
import com.melnenix.echos.agent.client.messages.FileSearchResponse;
import com.melnenix.echos.agent.client.messages.FileShareConfigRequest;
import com.melnenix.echos.agent.client.messages.GetAgentState;
import com.melnenix.echos.agent.client.messages.GetCommandStatus;
import com.melnenix.echos.agent.client.messages.GetCommandStatusResponse;
import com.melnenix.echos.agent.client.messages.GetFile;
import com.melnenix.echos.agent.client.messages.GetFileResponse;
import com.melnenix.echos.agent.client.messages.GetHostConfiguration;
import com.melnenix.echos.agent.client.messages.InstallTemplatePackage;
import com.melnenix.echos.agent.client.messages.InstallTemplatePackageResponse;
import com.melnenix.echos.agent.client.messages.ResponseErrorCode;
import com.melnenix.echos.agent.client.messages.RunValidator;
import com.melnenix.echos.agent.client.messages.RunValidatorResponse;
import com.melnenix.echos.agent.client.messages.SendCommand;
import com.melnenix.echos.agent.client.messages.SendCommandResponse;
import com.melnenix.echos.agent.client.messages.UpdateAgentRequest;
import com.melnenix.echos.agent.client.messages.UpdateAgentResponse;
import com.melnenix.echos.agent.processor.CompactRepositoryCommandProcessor;
import com.melnenix.echos.agent.processor.FileSearchProcessor;
import com.melnenix.echos.agent.processor.FileShareConfigProcessor;
import com.melnenix.echos.agent.processor.GetAgentStateCommandProcessor;
import com.melnenix.echos.agent.processor.GetCommandStatusProcessor;
import com.melnenix.echos.agent.processor.GetFileCommandProcessor;
import com.melnenix.echos.agent.processor.GetHostConfigurationCommandProcessor;
import com.melnenix.echos.agent.processor.InstallTemplatePackageCommandProcessor;
import com.melnenix.echos.agent.processor.RunValidatorCommandProcessor;
import com.melnenix.echos.agent.processor.SendCommandProcessor;
import com.melnenix.echos.agent.processor.UpdateAgentCommandProcessor;
import com.melnenix.echos.agent.utils.process.ProcessManager;
import com.melnenix.echos.apptemplatesdk.repository.FileBasedTemplateRepository;
import com.melnenix.echos.server.client.EchosServerGatewayClient;
import com.melnenix.echos.server.client.remoteproxy.EchosServerGatewayRemoteProxy;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class AgentServiceImpl implements AgentService {
    /**
     * Two states of the update gate; the agent starts in RUNNING, and the only shown change is
     * checkUpdate setting UPDATING.
     */
    public enum RunStatus {RUNNING, UPDATING}

    private static final Logger logger = LoggerFactory.getLogger(AgentServiceImpl.class);

    /**
     * Copied into responses and into gateway proxies as the source system id; set through
     * setSystemId and checked by init.
     */
    private String systemId;

    /**
     * Static and volatile so every instance and thread sees the same status; getRunStatusString
     * reads it without a lock, while the only write happens inside synchronized checkUpdate.
     */
    private static volatile RunStatus runStatus = RunStatus.RUNNING;

    /**
     * The singleton is handed to every SendCommandProcessor, so commands launched by separate
     * requests share one manager.
     */
    private final ProcessManager processManager = ProcessManager.getInstance();

    @Autowired
    private FileBasedTemplateRepository templateRepository;

    public static void main(String[] args) {
        AgentServiceImpl agentService = new AgentServiceImpl();
        agentService.init();
    }

    public AgentServiceImpl() {
        logger.info("Created instance {}", this);
    }

    /**
     * Must run after setSystemId; Spring's Assert.notNull throws IllegalArgumentException with
     * this message when systemId is null, so a misconfigured agent fails at startup instead of
     * sending null source ids.
     */
    public void init() {
        Assert.notNull(systemId, "Property is not initialized: systemId==null");
    }

    public SendCommandResponse sendCommand(SendCommand request) {
        // The request's identifying fields are copied before processing, so even an ERROR response
        // tells the server which command and command id it answers.
        SendCommandResponse response = new SendCommandResponse();
        response.setSourceSystemId(this.systemId);
        response.setCommand(request.getCommand());
        response.setApplicationName(request.getApplicationName());
        response.setModuleName(request.getModuleName());
        response.setCommandId(request.getCommandId());

        try {
            // Each command gets its own gateway client, built for the server URL carried in its
            // own request.
            SendCommandProcessor commandProcessor = new SendCommandProcessor();
            commandProcessor.setServerRemoteProxy(getServerRemoteProxy(request.getServerUrl()));
            commandProcessor.setCommand(request);
            commandProcessor.setProcessManager(processManager);
            // Runs synchronously within this call; only failure sets a status, so on success
            // responseStatus keeps whatever the response object starts with.
            commandProcessor.run();
        } catch (Throwable t) {
            logger.error("Error while execution command: ", t);
            response.setResponseStatus("ERROR");
            response.setResponseStatusMessage("Error while executing command: " + t.getMessage());
        }

        return response;
    }

    /**
     * Builds two layers: a remote proxy configured with the URL and this agent's systemId, wrapped
     * in an EchosServerGatewayClient. New objects are created on every call and nothing is cached.
     */
    private EchosServerGatewayClient getServerRemoteProxy(String echosServerURL) {
        logger.info("echos server url: " + echosServerURL);
        EchosServerGatewayRemoteProxy remoteProxy = new EchosServerGatewayRemoteProxy();
        remoteProxy.setServerUrl(echosServerURL);
        remoteProxy.setSourceSystemId(this.systemId);
        EchosServerGatewayClient client = new EchosServerGatewayClient();
        client.setGateway(remoteProxy);
        return client;
    }

    public GetCommandStatusResponse getCommandStatus(GetCommandStatus request) {
        GetCommandStatusResponse response = new GetCommandStatusResponse();

        try {
            GetCommandStatusProcessor commandProcessor = new GetCommandStatusProcessor();
            commandProcessor.setCommand(request);
            // The response fields are filled only after run returns, so an ERROR response from
            // this method carries no commandId or sourceSystemId.
            String requestStatus = commandProcessor.run();
            response.setCommandId(request.getCommandId());
            response.setCommandStatus(requestStatus);
            response.setSourceSystemId(this.systemId);
        } catch (Throwable t) {
            logger.error("Error while execution command: ", t);
            response.setResponseStatus("ERROR");
            response.setResponseStatusMessage("Error while executing command: " + t.getMessage());
        }

        return response;
    }


    public FileSearchResponse searchFiles(FileSearch request) {
        FileSearchResponse response = new FileSearchResponse();
        response.setSourceSystemId(this.systemId);
        try {
            // A null root directory makes the File constructor throw NullPointerException; the
            // catch below turns that into an ERROR response.
            File root = new File(request.getRootDir());
            FileSearchProcessor requestProcessor = new FileSearchProcessor(root, request.getPattern());
            requestProcessor.setIncludeDirs(request.getIncludeDirs());
            requestProcessor.setIncludeFiles(request.getIncludeFiles());
            // The depth and include flags pass through unchanged; how they restrict the walk is
            // decided inside FileSearchProcessor.
            requestProcessor.setMaxDepth(request.getMaxDepth());
            List<FileInfo> matches = requestProcessor.run();
            response.setMatches(matches);
        } catch (Throwable t) {
            logger.error("Error while executing command: ", t);
            response.setResponseStatus("ERROR");
            response.setResponseStatusMessage("Error while executing command: " + t.getMessage());
        }

        return response;
    }

    /**
     * Has no local catch: the processor builds the whole response, and an exception from it
     * reaches execute's catch block.
     */
    public GetFileResponse getFile(GetFile request) {
        GetFileCommandProcessor cmdProcessor = new GetFileCommandProcessor();
        GetFileResponse response = cmdProcessor.getFile(request);
        response.setSourceSystemId(this.systemId);
        return response;
    }

    /**
     * Like getFile, failures propagate to execute; only a returned response gets the systemId
     * stamp.
     */
    private EchosAgentResponse processRunValidatorRequest(RunValidator request) {
        RunValidatorCommandProcessor cmdProcessor = new RunValidatorCommandProcessor();
        RunValidatorResponse response = cmdProcessor.run(request);
        response.setSourceSystemId(this.systemId);
        return response;
    }

    private EchosAgentResponse processUpdateAgentRequest(UpdateAgentRequest request) {
        UpdateAgentCommandProcessor cmdProcessor = new UpdateAgentCommandProcessor();
        UpdateAgentResponse response = cmdProcessor.run(request);
        response.setSourceSystemId(this.systemId);
        return response;
    }

    private EchosAgentResponse processFileShareConfigRequest(FileShareConfigRequest request) {
        // Never stamped with systemId; on success this default response is returned as it stands.
        EchosAgentResponse response = new EchosAgentResponse();
        FileShareConfigProcessor processor = new FileShareConfigProcessor(request);
        try {
            processor.run();

        } catch (Throwable t) {
            logger.error("Error while executing command: " + request, t);
            response.setResponseStatus("ERROR");
            response.setResponseStatusMessage("Error while executing command: " + t.getMessage());
        }

        return response;
    }

    private EchosAgentResponse calculateAgentState(GetAgentState request) {
        EchosAgentResponse response = new EchosAgentResponse();
        GetAgentStateCommandProcessor processor = new GetAgentStateCommandProcessor();
        try{
            // On success the processor's response replaces the default one; if the call throws,
            // the assignment never happens and the pre-built object is marked ERROR.
            response = processor.calculateAgentState();
        }catch(Throwable t){
            logger.error("Error while executing command: " + request, t);
            response.setResponseStatus("ERROR");
            response.setResponseStatusMessage("Error while executing command: " + t.getMessage());
        }
        return response;
    }

    private EchosAgentResponse getHostConfiguration(GetHostConfiguration request) {
        // Pre-built so the catch block always has a non-null object to mark; success replaces it
        // with the processor's result.
        EchosAgentResponse response = new EchosAgentResponse();
        GetHostConfigurationCommandProcessor processor = new GetHostConfigurationCommandProcessor(request);
        try {
            response = processor.getHostConfiguration();
        } catch (Throwable t) {
            logger.error("Error while executing command: " + request, t);
            response.setResponseStatus("ERROR");
            response.setResponseStatusMessage("Error while executing command: " + t.getMessage());
        }

        return response;
    }

    private InstallTemplatePackageResponse processInstallTemplatePackageRequest(InstallTemplatePackage request) {
        // The same pattern as above: the processor's result replaces this object only when run
        // returns normally.
        InstallTemplatePackageResponse response = new InstallTemplatePackageResponse();
        InstallTemplatePackageCommandProcessor processor = new InstallTemplatePackageCommandProcessor(request);
        try {
            response = processor.run();

        } catch (Throwable t) {
            logger.error("Error while executing command: " + request, t);
            response.setResponseStatus("ERROR");
            response.setResponseStatusMessage("Error while executing command: " + t.getMessage());
        }

        return response;
    }

    /**
     * Has no local catch; exceptions from the processor reach execute, where they become an ERROR
     * without an error code.
     */
    private EchosAgentResponse processCompactRepositoryRequest(CompactRepositoryRequest request) {
        CompactRepositoryCommandProcessor cmdProcessor = new CompactRepositoryCommandProcessor();
        CompactRepositoryResponse response = cmdProcessor.run(request);
        response.setSourceSystemId(this.systemId);
        return response;
    }
    @Override
    public EchosAgentResponse execute(EchosAgentRequest request) {

        EchosAgentResponse response = new EchosAgentResponse();
        response.setResponseStatus("ERROR");
        response.setResponseStatusMessage("Missing 'return' after command processing; request=" + request.toString());
        try {
            // The checks run in order and the first instanceof match wins, so a subclass of any
            // listed message type is routed like its parent.
            if (request instanceof SendCommand) {
                return sendCommand((SendCommand) request);
            }

            if (request instanceof GetCommandStatus) {
                return getCommandStatus((GetCommandStatus) request);
            }

            if (request instanceof GetFile) {
                return getFile((GetFile) request);
            }

            if (request instanceof FileSearch) {
                return searchFiles((FileSearch) request);
            }

            if (request instanceof GetAgentState) {
                return calculateAgentState((GetAgentState) request);
            }
            if (request instanceof GetHostConfiguration) {
                return getHostConfiguration((GetHostConfiguration) request);
            }

            if (request instanceof FileShareConfigRequest) {

                return processFileShareConfigRequest((FileShareConfigRequest) request);
            }

            if (request instanceof InstallTemplatePackage) {

                return processInstallTemplatePackageRequest((InstallTemplatePackage) request);
            }

            if (request instanceof RunValidator) {

                return processRunValidatorRequest((RunValidator) request);
            }

            if (request instanceof UpdateAgentRequest) {
    
                return processUpdateAgentRequest((UpdateAgentRequest) request);
            }

            if (request instanceof CompactRepositoryRequest) {

                return processCompactRepositoryRequest((CompactRepositoryRequest) request);
            }

            // Reached when no type matched: for example, a request of an unlisted class Foo gets
            // UNSUPPORTED_METHOD and "Unsupported request: " plus Foo's canonical name.
            response = new EchosAgentResponse();
            response.setResponseStatus("ERROR");
            response.setErrorCode(ResponseErrorCode.UNSUPPORTED_METHOD);
            response.setResponseStatusMessage("Unsupported request: " + request.getClass().getCanonicalName());

        } catch (Exception e) {
            logger.error("error while processing request from server. Request: " + request, e);
            response = new EchosAgentResponse();
            response.setResponseStatus("ERROR");
            response.setResponseStatusMessage(e.getMessage());
        }

        return response;
    }

    public String getSystemId() {
        return systemId;
    }

    /**
     * Must be called before init, which rejects a null value.
     */
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /**
     * Returns "RUNNING" or "UPDATING"; the value may change right after it is read, because no
     * lock is taken.
     */
    public static String getRunStatusString() {
        return runStatus.name();
    }

    /**
     * Test-and-set under the class lock: of two concurrent callers, one gets true and switches to
     * UPDATING, and the other gets false. No shown code resets the status, so every later call
     * also returns false.
     */
    public static synchronized boolean checkUpdate() {
        if (RunStatus.UPDATING.equals(runStatus)) {
            return false;
        }
        runStatus = RunStatus.UPDATING;
        return true;
    }
}
