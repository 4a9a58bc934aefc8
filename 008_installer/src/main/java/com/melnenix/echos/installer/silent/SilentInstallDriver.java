/*
 * Runs an unattended appliance install or update behind HTTP handlers. A POST checks its
 * parameters, opens two sockets back to the installer client and runs service() on a single-thread
 * executor, a GET polls the job's log and result, a PUT supplies a property value, and a DELETE
 * ends the process. service() loads the new appliance and, for updates, the old one from archives,
 * applies override values, rejects missing required properties, exports an updated archive,
 * validates hosts, logs the planned steps, and then installs, rolls back and retries, and can
 * start modules. Each long-running step goes through submitAndTrack, which polls CommandService
 * and records steps in the shared SilentInstallResult. Job settings are instance fields shared by
 * all requests, so a one-permit semaphore lets only one job run at a time, and logging reaches the
 * job's JobState through a ThreadLocal set on the worker thread.
 */
package com.melnenix.echos.installer.silent;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.HostAssignment;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.PropertyGroup;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.PropertyScreen;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.ExtensionPackagePropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyValue;
import com.melnenix.echos.apptemplatesdk.archive.LicenseNotFoundException;
import com.melnenix.echos.apptemplatesdk.util.ComponentEnablementHelper;
import com.melnenix.echos.installer.ui.error.ErrorBean;
import com.melnenix.echos.installer.ui.progress.ProgressStepBean;
import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.core.service.task.TaskType;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleStateMap;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceStateRecoveryService;
import com.melnenix.echos.server.api.domain.service.appliance.InstallApplianceCmdGenerator;
import com.melnenix.echos.server.api.domain.service.appliance.ModuleService;
import com.melnenix.echos.server.api.domain.service.appliancearchive.ApplianceArchiveService;
import com.melnenix.echos.server.api.domain.service.command.Command;
import com.melnenix.echos.server.api.domain.service.command.CommandEvent;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandService;
import com.melnenix.echos.server.api.domain.service.command.CommandStepResult;
import com.melnenix.echos.server.api.domain.service.command.type.InstallApplianceCmd;
import com.melnenix.echos.server.api.domain.service.command.type.RollbackInstallCmd;
import com.melnenix.echos.server.api.domain.service.command.type.StartModulesCmd;
import com.melnenix.echos.server.api.domain.service.command.type.ValidateHostData;
import com.melnenix.echos.server.api.domain.service.command.type.ValidateHostsCmd;
import com.melnenix.echos.server.client.messages.SilentInstallResponse;
import com.melnenix.echos.server.client.messages.SilentInstallResult;

import java.beans.PropertyEditorSupport;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.ModelMap;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Exposes REST service for silent update/upgrade calls
 */
public class SilentInstallDriver {
   
   /**
    * Spring injects the collaborators below; required = true makes context start-up fail when no
    * matching bean exists. This one exports the updated archive and gives the root directory that
    * getNewArchiveName scans.
    */
   @Autowired(required = true)
   private ApplianceArchiveService applianceArchiveService;

   /**
    * Saves and re-fetches appliances, looks up persisted appliance nodes for runtime module state,
    * and marks a configuration validated and active before modules are started.
    */
   @Autowired(required = true)
   private ApplianceNodeService aNodeService;

   /**
    * Loads appliances from archive files, checks installation directories, transfers module state
    * from the old appliance to the new one, resets module state and copies required properties.
    */
   @Autowired(required = true)
   private ApplianceStateRecoveryService recoveryService;
   
   @Autowired(required = true)
   protected SessionService sessionService;
   
   /**
    * Submits commands and returns their CommandResult snapshots, which submitAndTrack polls until
    * the command reports complete.
    */
   @Autowired
   private CommandService commandService;
   
   /**
    * Supplies the tasks of a command, found by a group id equal to the command key id, so that
    * transformToInternal can attach a task type and properties to each step.
    */
   @Autowired(required = true)
   private TaskService taskService;

   /**
    * Builds the module-state check command used by getState and lists modules in given runtime
    * states for starting.
    */
   @Autowired(required = true)
   private ModuleService moduleService;
   
   /**
    * Produces the InstallApplianceCmd that getInstallCommand caches in installCommand.
    */
   @Autowired(required = true)
   private InstallApplianceCmdGenerator installApplianceCmdGenerator;
   
   // Task property names
   private static String IP_ADDRESS_PROPERTY = "ipAddress";
   private static String NAME_PROPERTY = "name";
   private static String VERSION_PROPERTY = "version";

   /**
    * Fallback host for the prompt socket when the POST carries no ipAddress.
    */
   private static String LOCALHOST = "localhost";
   /**
    * Model key under which runGet and runPost store their SilentInstallResponse for the view to
    * render.
    */
   private static String RESPONSE_MESSAGE_ATTRIBUTE_NAME = "responseMessage";
   /**
    * Every handler that returns a view returns this one; runPut returns it without putting a
    * response into the model.
    */
   private static String VIEW_NAME = "echosServerSilentInstallResponse";
   
   /**
    * Set only inside the Callable that runPost submits, so log(), applyPropertyOverrides() and
    * service() find the job's JobState only when they run on that worker thread.
    */
   private static ThreadLocal<JobState> currentState = new ThreadLocal<JobState>();
   
   /**
    * The job settings below are written by runPost before a job is submitted and read by service()
    * on the worker thread; because they are instance fields, each POST overwrites them, and
    * jobPermit keeps a second POST waiting until the running job ends.
    */
   private String archiveName;
   /**
    * Null when the POST passed an empty password; a null password turns off encryption when the
    * updated archive is exported.
    */
   private char[] archivePassword;
   private String clientIP;
   private Integer clientPort;
   private Integer responsePort;
   private Boolean isNewInstall = Boolean.TRUE;      
   private Boolean doStart = Boolean.FALSE;
   private Boolean isDryRun = Boolean.FALSE;
   private Boolean isSilent = Boolean.TRUE;
   /**
    * Built lazily by getInstallCommand and set back to null at the end of each install(), so a
    * retry after a rollback builds a new command.
    */
   private InstallApplianceCmd installCommand = null;
   /**
    * One result object for the whole instance: each job appends its phases to it, and runGet
    * attaches it once the job has stopped running; nothing in this class clears it between jobs.
    */
   private final SilentInstallResult result = new SilentInstallResult();
   /**
    * The configuration being deployed; it is replaced by the instance returned each time it is
    * saved and fetched.
    */
   private Appliance newAppliance;
   /**
    * Loaded only for updates; it stays null for new installs, which is why copyRequiredProperties
    * checks it.
    */
   private Appliance oldAppliance;
   /**
    * Opened by initializeResponseWriter during the POST and closed by service() in the finally
    * block that follows the property checks.
    */
   private BufferedWriter clientPromptWriter = null;
   /**
    * Monitor shared with runPut, which sets the prompted property's value and calls notify on this
    * lock to wake one waiting thread.
    */
   private final Object responseLock = new Object();
   /**
    * Single permit: runPost takes it, and the worker releases it after service() returns, or
    * runPost's finally block releases it when no job was handed off.
    */
   private final Semaphore jobPermit = new Semaphore(1);
   /**
    * Set only for updates; like archiveName it holds the name without a .zip or .enc ending.
    */
   private String oldArchiveName;
   private char[] oldArchivePassword;
   
   /**
    * Maps status for specified job
    * 
    * @param checkState jobId to check
    * @param modelMap model map
    * @return view name
    */
   @RequestMapping(method = RequestMethod.GET)
   public String runGet(@RequestParam String checkState,
                        ModelMap modelMap) {
      // Looks up the job by the id that runPost returned; the else branch below handles an unknown
      // id.
      JobState s = JobState.get(checkState);
      SilentInstallResponse response = new SilentInstallResponse();
      if (s != null) {
         response.setJobId(checkState);
         response.setRunning(s.running);
         response.setSuccess(s.success);
         response.setLog(s.getLog());
         // The shared result is attached only after the job stops, because submitAndTrack is still
         // appending phases to it while the job runs.
         if (!s.running) {
            response.setResult(result);
         }
      } else {
         // An unknown id is reported as a stopped, unsuccessful job with an explanatory message
         // rather than as an HTTP error.
         response.setLog(null);
         response.setJobId(checkState);
         response.setRunning(false);
         response.setSuccess(false);
         response.setMsg(StringConstants.NO_JOB_WITH_ID_FOUND_MSG.toString(checkState));
      }
      modelMap.addAttribute(RESPONSE_MESSAGE_ATTRIBUTE_NAME, response);
      return VIEW_NAME;
   }
   
   /**
    * Implements C/S protocol to set missing property values
    * 
    * @param checkState JobId
    * @param value Value to set property to
    * @param modelMap model
    * @return view name
    */
   @RequestMapping(method = RequestMethod.PUT)
   public String runPut(@RequestParam String checkState,
                        @RequestParam String value, 
                        ModelMap modelMap) {
      // The job whose property prompt is being answered; its prompted property receives the
      // client's value.
      JobState s = JobState.get(checkState);
      // notify() may only be called while holding the monitor; this wakes one thread waiting on
      // responseLock after the value has been stored.
      synchronized (responseLock) {
         Property prop = s.getPromptedProperty();
         prop.setValue(value);
         responseLock.notify();
      }
      return VIEW_NAME;
   }

   /**
    * Endpoints to install or update an appliance
    * 
    * @param newInstall true to install; false to update
    * @param archiveName Archive containing appliance to deploy
    * @param archivePassword Archive password
    * @param oldArchiveName Archive containing the currently deployed appliance
    * @param oldArchivePassword Password of the old archive
    * @param ipAddress Installer client address to prompt for missing property values
    * @param port Port for C/S protocol
    * @param isDryRun Whether to simply do a dry run
    * @param isDoStart true to start all modules
    * @param responsePort Port for C/S protocol
    * @param isSilent true to operate in silent mode
    * @param overrideProps Override values for properties
    * @param modelMap model map
    * @return view name
    */
   @RequestMapping(method = RequestMethod.POST)
   public String runPost(@RequestParam Boolean newInstall, 
                      @RequestParam String archiveName, 
                      @RequestParam String archivePassword,
                      @RequestParam String oldArchiveName, 
                      @RequestParam String oldArchivePassword,
                      @RequestParam String ipAddress, 
                      @RequestParam Integer port,
                      @RequestParam Boolean isDryRun,
                      @RequestParam Boolean isDoStart,
                      @RequestParam Integer responsePort,
                      @RequestParam Boolean isSilent,
                      @RequestParam(value = "overrideProps", required = false) ApplianceConfigurationOverrides overrideProps,
                      ModelMap modelMap) {
      // A response is built on every path: the job id and running flag are set only when a job is
      // submitted, and the error list is always attached.
      final SilentInstallResponse response = new SilentInstallResponse();
      // Blocks the request, without reacting to interruption, until any running job finishes,
      // because the fields set below are shared with that job.
      jobPermit.acquireUninterruptibly();
      // Becomes true once the permit has passed to the worker's Callable, so the outer finally
      // must not release it a second time.
      boolean jobSubmitted = false;
      try {
      // Each missing required parameter or failed connection adds a message here, and the job
      // starts only when the list stays empty.
      ArrayList<String> errors = new ArrayList<String>();
      if (newInstall != null) {
         setIsNewInstall(newInstall);
      } else {
         errors.add("Must specify parameter [newInstall] to indicate if this is a new installation or an update/upgrade.");
      }
      // A missing isSilent, isDryRun or isDoStart falls back to a default instead of producing an
      // error.
      if (isSilent != null) {
         setSilent(isSilent);
      } else {
         setSilent(Boolean.TRUE);
      }
      if (archiveName != null) {
         setArchiveName(archiveName);
      } else {
         errors.add("Must specify parameter [archiveName] to indicate the name of the archive containing the saved configuration to be deployed.");
      }
      if (archivePassword != null) {
         setArchivePassword(archivePassword);
      } else {
         errors.add("Must specify parameter [archivePassword] for the saved configuration archive.");
      }
      // Only updates need the archive of the currently deployed appliance, since only they load an
      // old appliance.
      if (!newInstall) {
         if (oldArchiveName != null) {
            setOldArchiveName(oldArchiveName);
         } else {
            errors.add("Must specify parameter [archiveName] to indicate the name of the archive containing the saved configuration to be deployed.");
         }
         if (oldArchivePassword != null) {
            setOldArchivePassword(oldArchivePassword);
         } else {
            errors.add("Must specify parameter [archivePassword] for the saved configuration archive.");
         }
      }
      // The prompt socket opened by initializeResponseWriter connects to clientIP, which falls
      // back to localhost when no address is given.
      if (ipAddress != null) {
         setClientIP(ipAddress);
      } else {
         setClientIP(LOCALHOST);
      }
      if (port != null) {
         setClientPort(port);
      } else {
         errors.add("Must specify client port.");
      }
      if (responsePort != null) {
         setResponsePort(responsePort);
      } else {
         errors.add("Must specify client response port.");
      }
      if (isDryRun != null) {
         setDryRun(isDryRun);
      } else {
         setDryRun(Boolean.FALSE);
      }
      if (isDoStart != null) {
         setDoStart(isDoStart);
      } else {
         setDoStart(Boolean.FALSE);
      }
      // Connects to the client port and starts a background thread that answers the client's
      // pings; a failed connection becomes an error entry instead of ending the request.
      try {
         startClientPingPong(ipAddress, getClientPort());
      } catch (Exception e) {
         errors.add(StringConstants.NO_CLIENT_CONNECTION_MSG.toString(ipAddress, getClientPort()));
      }
      // Opens the second connection, on responsePort, that is used for prompting; failure is
      // reported the same way but names the response port.
      try {
         initializeResponseWriter();
      } catch (Exception e) {
         errors.add(StringConstants.NO_CLIENT_CONNECTION_MSG.toString(ipAddress, getResponsePort()));
      }
      if (errors.size() <= 0) {
         // kick off thread
         ExecutorService executor = Executors.newSingleThreadExecutor();
         // The new JobState's uuid becomes the job id that clients pass as checkState to GET and
         // PUT.
         final JobState jState = new JobState();
         response.setJobId(jState.getUuid());
         jState.setOverrideProps(overrideProps);
         boolean didSubmit = false;
         try {
            // The Callable binds the JobState to the ThreadLocal before service() so that log()
            // can find it, and it releases the permit in a finally block even if service() throws.
            final Callable<Object> c = new Callable<Object>() {
               public Object call() throws Exception {
                  currentState.set(jState);
                  try {
                     service();
                  } finally {
                     jobPermit.release();
                  }
                  return null;
               }
            };
            executor.submit(c);
            didSubmit = true;
            jobSubmitted = true;
         } finally {
            if (!didSubmit) {
               jState.running = false;
               jState.success = false;
               jState.log("Error submitting job.");
            } else {
               jState.running = true;
               response.setRunning(true);
            }
         }
      }
      response.setErrors(errors);
      modelMap.addAttribute(RESPONSE_MESSAGE_ATTRIBUTE_NAME, response);
      return VIEW_NAME;
      } finally {
         if (!jobSubmitted) {
            jobPermit.release();
         }
      }
   }
   
   /**
    * Shuts down server on HTTP DELETE
    */
   @RequestMapping(method = RequestMethod.DELETE)
   public void runDelete() {
      // Ends the whole JVM with status 0, which stops any job that is still running.
      System.exit(0);
   }
   
   /**
    * Performs appliance install/update
    */
   private void service() {
      // Reads the JobState bound by the Callable; every outcome below ends with a logResult call
      // that sets the job's success flag and message.
      JobState state = currentState.get();
      try {
         // Loads the new appliance from archiveName; for updates it also loads the old one, which
         // getState needs next.
         loadAppliance();
         // Updates must first recover module state from the old appliance, and if that fails the
         // job stops; new installs skip this step.
         if (isNewInstall() || getState()) {
            try {
               // Overrides are applied before the missing-property check, so a required value
               // supplied as an override counts as present.
               applyPropertyOverrides();
               // fail on missing required property values
               checkForMissingProperties();
               
               // The saved and re-fetched instance replaces the field, and all later steps work on
               // it.
               newAppliance = aNodeService.saveAndFetchAppliance(newAppliance);
               
               //Generate appliance archive
               String newArchiveName = getNewArchiveName();
               String passwordMsg = "";
               // getArchivePassword is null when the POST sent an empty password, so the message
               // mentions the password only when the export will be encrypted.
               if (getArchivePassword() != null) {
                  passwordMsg = " using the same password as the original file.";
               }
               state.log(new StringBuilder("Saving updated configuration to [")
                  .append(newArchiveName).append("]").append(passwordMsg).toString());
               applianceArchiveService.exportApplianceArchive(newArchiveName, newAppliance, getArchiveComment(newAppliance), getArchivePassword() != null, getArchivePassword());
               
               // Updates only: hands both configurations to the recovery service so required
               // property values can be carried between them.
               if(!isNewInstall()) {
                  copyRequiredProperties();
               }
            } catch (MissingRequiredAttachmentPropertyException e) {
               state.logResult(StringConstants.MISSING_REQUIRED_ATTACHMENT_MSG.toString(e.getProperty().getLabel()), false);
               return;
            } catch (MissingRequiredPropertyException e) {
               state.logResult(StringConstants.MISSING_REQUIRED_PROPERTY_MSG.toString(e.getProperty().getLabel()), false);
               return;
            } finally {
               // Closes the prompt connection on every path, including when a missing property
               // ends the job.
               clientPromptWriter.close();
            }
            // Host validation runs after the export, so a failure here ends the job but leaves the
            // updated archive already written.
            if (!validateHosts(newAppliance)) {
               state.logResult("Error validating hosts", false);
               return;
            }
            // logInstallSteps returns false when no module is to be installed, updated or started;
            // the job then ends as successful, also in dry-run mode.
            if (!logInstallSteps(newAppliance)) {
               state.logResult("Appliance is up to date", true);
               return;
            }
            // A dry run stops here with success once the planned steps have been logged into the
            // Dry Run Tasks phase.
            if (!isDryRun()) {
               boolean installed = false;
               // After a failed install, only failed modules are rolled back; a new install then
               // ends in failure, while an update retries install() once with a newly built
               // command.
               if(!install()){
                  if (!rollback()) {
                     state.logResult("Error rolling back failed installation.", false);
                     return;
                  } else {
                     if(isNewInstall()) {
                        state.logResult("Error during installation.", false);
                        return;
                     } else {
                        log("");
                        log("Attempting to retry installation after cleanup.");
                        if (!install()) {
                           state.logResult("Error during installation.", false);
                           return;
                        } else {
                           installed = true;
                        }
                     }
                  }
               } else {
                  installed = true;
               }
               // Modules are started only after some install attempt succeeded and the POST asked
               // for a start.
               if (installed&&isDoStart()) {
                  if (!startAllStoppedModules(newAppliance)) {
                     state.logResult("Error starting applications.", false);
                     return;
                  }
               }
               state.logResult(isNewInstall() ? "Installation completed successfully." : "Update completed successfully.", true);
            } else {
               state.logResult("Exiting", true);
               return;
            }
         } else {
            state.logResult("Error recovering appliance state", false);
            return;
         }
      } catch (LicenseNotFoundException e) {
         state.logResult(StringConstants.MISSING_LICENSE_ERROR_MSG.toString(e.getMessage()), false);
      } catch (Throwable e) {
         state.logResult(StringConstants.INSTALLATION_ERROR_WITH_EXCEPTION_MSG.toString(e.getMessage()), false);
      }
   }

   /**
    * @param app
    * @return appliance configuration comment
    */
   private String getArchiveComment(Appliance app) {
      // Comment stored in the exported archive, for example "Updated configuration for appliance
      // Plant" for an appliance named Plant.
      return new StringBuilder("Updated configuration for appliance ").append(app.getName()).toString();
   }
   
   /**
    * Generate the name of the new archive
    *
    * @return archive name
    */
   private String getNewArchiveName() {
      // Keeps only the file name and strips a trailing .zip or .enc case-insensitively; for
      // example an archive name of /data/myapp gives myapp.
      final String currentArchiveName = new File(getArchiveName()).getName().replaceAll("(?i)(?:.zip|.enc)$", "");
      final File currentArchiveDirectory = applianceArchiveService.getRootDir();
      // Lists files in the archive root whose names start with that base and end in _Update_
      // followed by digits and a .zip or .enc ending.
      File[] closeUpdateMatches = currentArchiveDirectory.listFiles(new FileFilter() {

         public boolean accept(File pathname) {
            String fileName = pathname.getName();
            if (fileName.startsWith(currentArchiveName)&&fileName.matches("(?i).*_Update_\\d+(?:.zip|.enc)$"))
               return true;
            return false;
         }
      });
      Integer updateNum = 0;
      if (closeUpdateMatches.length > 0) {
         final Pattern p = Pattern.compile("(?i).*_Update_(\\d+)(?:.zip|.enc)$");
         // Sorts the matches by their numeric update number, highest first, so myapp_Update_10.zip
         // comes before myapp_Update_9.enc, which a text sort would not do.
         Arrays.sort(closeUpdateMatches, new Comparator<File>() {

            public int compare(File o1, File o2) {
               Integer o1NameId = 0;
               Integer o2NameId = 0;
               Matcher m = p.matcher(o1.getName());
               if (m.matches()) {
                  o1NameId = Integer.valueOf(m.group(1));
               }
               m = p.matcher(o2.getName());
               if (m.matches()) {
                  o2NameId = Integer.valueOf(m.group(1));
               }
               // A descending order results because the second file's number is subtracted from
               // the first file's number.
               return o2NameId - o1NameId;
            }
         });
         
         // The first entry after sorting has the highest number; with no matches updateNum stays
         // 0.
         Matcher m = p.matcher(closeUpdateMatches[0].getName());
         if (m.matches()) {
            updateNum = Integer.valueOf(m.group(1));
         }
      }
      String baseName = currentArchiveName.replaceAll("(?i)_Update_\\d+(?:.zip|.enc)$", "");
      // Appends the next number without a file ending: with myapp_Update_4.enc as the highest
      // match the result is myapp_Update_5, and with no matches it is myapp_Update_1.
      return new StringBuilder(baseName).append("_Update_").append(updateNum.intValue()+1).toString();
   }

   /**
    * If specified, apply property values to applianceConfig
    */
   private void applyPropertyOverrides() {
      // Overrides come from the POST's overrideProps parameter; when it is absent nothing is
      // changed and nothing is saved.
      JobState state = currentState.get();
      ApplianceConfigurationOverrides overrides = state.getOverrideProps();
      if (overrides != null) {
         boolean needsSave = false;
         // Appliance-level properties are matched by property name alone.
         for (Property p : newAppliance.getAllLocalProperties()) {
            String override = overrides.getApplianceOverride(p.getName());
            if (override != null) {
               p.setValue(override);
               needsSave=true;
            }
         }
         for (Application a : newAppliance.getAllActiveApplication()) {
            // Application lookups use the lower-cased short name, so an application key in the
            // override text matches only when written in lower case; module short names and
            // property names are compared exactly as written.
            String appShortName = a.getShortName().toLowerCase();
            for (Property p : a.getAllLocalProperties()) {
               String override = overrides.getApplicationOverride(appShortName, p.getName());
               if (override != null) {
                  p.setValue(override);
                  needsSave=true;
               }
            }
            for (Module m : a.getModules()) {
               String modShortName = m.getShortName();
               for (Property p: m.getAllLocalProperties()) {
                  String override = overrides.getModuleOverride(appShortName, modShortName, p.getName());
                  if (override != null) {
                     p.setValue(override);
                     needsSave=true;
                  }
               }
            }
         }
         // Saves and re-fetches only when at least one value changed, and the returned instance
         // replaces the field.
         if (needsSave)
            newAppliance = aNodeService.saveAndFetchAppliance(newAppliance);
      }
   }

   /**
    * Copies required properties between the new and the old appliance configuration
    */
   private void copyRequiredProperties() {
      // Does nothing for new installs, where no old appliance was loaded.
      if (oldAppliance != null)
         recoveryService.copyRequiredProperties(newAppliance, oldAppliance);
   }

   /**
    * Initialize connection used to prompt client for missing property values
    * 
    * @throws UnknownHostException
    * @throws IOException
    */
   private void initializeResponseWriter() throws UnknownHostException, IOException {
      // Opens a plain socket to the client's response port; an unreachable client throws, and
      // runPost turns that into an error entry.
      Socket sock = new Socket(getClientIP(), getResponsePort().intValue());
      clientPromptWriter = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));  
   }

   /**
    * Checks the appliance, its applications and modules for missing required property values
    * @throws MissingRequiredPropertyException 
    * @throws InterruptedException 
    * @throws IOException 
    */
   private boolean checkForMissingProperties() throws IOException, InterruptedException, MissingRequiredPropertyException {
      // Checks the appliance, then each active application and its modules; the non-short-circuit
      // | makes every group get checked even after needsSave is already true, which || would skip.
      boolean needsSave = promptForMissingProperties(newAppliance.getEnabledProperties());
      for (Application a : newAppliance.getAllActiveApplication()) {
         needsSave = promptForMissingProperties(a.getEnabledProperties()) | needsSave;
         for (Module m : a.getModules()) {
            needsSave = promptForMissingProperties(m.getEnabledProperties()) | needsSave;
         }
      }
      return needsSave;
   }

   /**
    * Checks a set of properties for missing required values
    * 
    * @param props
    * @throws MissingRequiredPropertyException 
    * @throws InterruptedException 
    * @throws IOException 
    */
   private boolean promptForMissingProperties(Collection<Property> props) throws IOException, InterruptedException, MissingRequiredPropertyException {
      boolean needsSave = false;
      // A property counts as missing when it, its group and its screen are enabled, it is not an
      // expression, not optional, not an extension-package template, and its value is null or
      // empty; the first such property that is not exempt ends the check with an exception.
      for (Property prop : props) {
         PropertyTemplate pTemplate = prop.getPropertyTemplate();
         boolean optional = prop.getPropertyTemplate().getOptional();
         String value = prop.getValue();
         // Assumes each property's parent is a PropertyGroup whose parent is a PropertyScreen; any
         // other parent makes these casts throw ClassCastException.
         PropertyGroup pg = (PropertyGroup)prop.getParent();
         PropertyScreen ps = (PropertyScreen)pg.getParent();
         boolean enabled = ComponentEnablementHelper.isEnabled(pg) && ComponentEnablementHelper.isEnabled(ps) && ComponentEnablementHelper.isEnabled(prop);
         if (enabled && !prop.isExpression() && !optional&&!(pTemplate instanceof ExtensionPackagePropertyTemplate) && (value==null||"".equals(value))) {
            needsSave=true;
            // An exempted property still sets needsSave even though no exception is thrown.
            if (!isMissingRequiredPropertyOkay(prop)) {
               throw new MissingRequiredPropertyException(prop);
            }
         }
      }
      return needsSave;
   }
   
   /**
    * One hidden property is not yet mandatory and may stay empty.
    * 
    * @param prop Property to check
    * @return true if property is gateway.host of the SLM module, hidden in the UI,
    * not configured in the appliance template and without a value.
    */
   private boolean isMissingRequiredPropertyOkay(Property prop) {
      // Only module-level properties can be exempted; appliance and application properties have no
      // module and return false.
      boolean allowed = false;
      Module module = prop.getModule();
      if (module != null) {
         String moduleName = module.getName();
         Appliance appliance = prop.getAppliance();
         ApplianceTemplate applianceT = appliance.getApplianceTemplate();
         PropertyTemplate propT = prop.getPropertyTemplate();
         // Callers pass only non-optional properties, and anything else is rejected here.
         if (propT.getOptional()) {
            throw new IllegalArgumentException("Property must be non-optional");
         }
         // Looks up whether the appliance template's configuration for this module sets a value
         // for the property.
         ModuleConfiguration modConfig = applianceT.findModuleConfiguration(moduleName);
         PropertyValue configuredPropertyValue = (PropertyValue) modConfig.getConfiguredPropertiesAsMap().get(prop.getName());
         String name = prop.getName();
         String value = prop.getRawValue();
         // All five conditions must hold: the name is gateway.host, the module is SLM, the
         // template hides it in the UI, the template configures no value, and the raw value is
         // empty or null.
         allowed = "gateway.host".equals(name) &&
            "SLM".equals(moduleName) && propT.getHideInUI() && 
            configuredPropertyValue == null && 
            ("".equals(value) || value == null);
      }
      return allowed;
   }
   
   /**
    * @param prop property to generate prompt for
    * @return client prompt
    */
   private String getClientPromptLine(Property prop) {
      // Builds a pipe-separated prompt of application, module, key, secure flag and label, with
      // the literal text null when there is no application or module; for example
      // Shop|web|port|false|HTTP port.
      Application app = prop.getApplication();
      String appName = app != null ? app.getName() : "null";
      Module mod = prop.getModule();
      String modName = mod != null ? mod.getName() : "null";
      String key = prop.getName();
      String secure = Boolean.toString(prop.isSecure());
      String label = prop.getLabel();
      return new StringBuilder(appName).append("|").append(modName)
            .append("|").append(key).append("|").append(secure).append("|")
            .append(label).toString();
   }
   
   /**
    * Checks the state of the old appliance's modules and transfers it
    * to the new appliance.
    * 
    * @return true if state tracking successful
    */
   private boolean getState() {
      //Ensure all installation directories exist
      recoveryService.checkInstallationDirs(oldAppliance);
      
      // Builds a state-check command over every module of the old appliance and tracks it only
      // when it has steps; otherwise state checking counts as successful.
      boolean result = false;
      CommandKey cmdKey = moduleService.updateModuleState(oldAppliance, true, true, oldAppliance.getAllModules().size());
      if (commandService.getState(cmdKey).getSteps().size() > 0) {
         result = submitAndTrack("Recovering appliance state", cmdKey);
      } else {
         log("No modules require state checking.");
         result = true;
      }

      // The state is transferred to the new appliance even after a failed check, and the returned
      // flag decides whether service() goes on.
      recoveryService.transferState(oldAppliance, newAppliance);
      return result;
   }
   
   /**
    * Host validation
    * 
    * @param appliance appliance configuration
    * @return true if validation successful
    */
   private boolean validateHosts(Appliance appliance) {
      // Hosts are validated only when they have modules assigned and a non-blank address.
      final ValidateHostsCmd cmd = new ValidateHostsCmd();
      for (HostAssignment bean : appliance.getHostAssignments()) {
         if (bean.getModulesForHost().size() > 0 && bean.getAssignedIpAddress() != null && StringUtils.isNotBlank(bean.getAssignedIpAddress())) {
            ValidateHostData v = new ValidateHostData();
            String[] ipSegs = bean.getAssignedIpAddress().split(":");
            if (ipSegs.length > 2)  ipSegs = bean.getAssignedIpAddress().split("]:");//it's IPv6 address for example [20::22]:9080.
            if (ipSegs.length > 1 && ipSegs[0].startsWith("[")) ipSegs[0] = ipSegs[0] + "]";
            v.setHostIpAddress(ipSegs[0]);
            if (ipSegs.length> 1) v.setPort(ipSegs[1]);
            if (bean.getHostCredentials() != null) {
               v.setAdministrativeUser(bean.getHostCredentials().getUser());
               v.setAdministrativeUserPassword(bean.getHostCredentials().getPassword());
            }
            // Every host assignment that passes the check above must have a host configuration,
            // because its OS family is read here.
            v.setOsFamily(bean.getHostConfiguration().getOsFamily());
            cmd.addHostToValidate(v);
         }
      }
      // Gives the command the persisted runtime state of each module, taken from the appliance
      // node.
      ApplianceNode applianceNode = aNodeService.findApplianceNodeById(appliance.getApplianceId().intValue());
      ModuleStateMap moduleNameToRuntimeStatusMap = applianceNode.getModuleNameToRuntimeStateMapping();

      cmd.setAppliance(appliance);
      cmd.setModuleNameToRuntimeStatusMap(moduleNameToRuntimeStatusMap);
      return submitAndTrack("Validating hosts", cmd);
   }

   /**
    * Starts all modules
    * 
    * @param appliance appliance configuration
    * @return true if successful
    */
   private boolean startAllStoppedModules(Appliance appliance) {
      // The configuration is marked VALIDATED and activated before any start command is submitted.
      aNodeService.updateApplianceConfigurationStatus(appliance.getApplianceId().intValue(), "VALIDATED", sessionService.getCurrentUserContext());
      aNodeService.activateApplianceConfiguration(appliance.getApplianceId().intValue(), sessionService.getCurrentUserContext());
      
      // Only modules that are INSTALLED or in ERROR_START are started; when there are none, the
      // method succeeds without submitting a command.
      Collection<Module> toStart = moduleService.getModulesInStates(appliance, new ModuleRuntimeState[]{ ModuleRuntimeState.INSTALLED, ModuleRuntimeState.ERROR_START});
      if (toStart.size() > 0) {
         final StartModulesCmd startCmd = new StartModulesCmd();
         startCmd.setAppliance(appliance);
         startCmd.setModulesToStart(toStart);
         return submitAndTrack("Starting modules", startCmd);
      } else {
         return true;
      }
   }

   /**
    * Load appliance configuration(s)
    */
   private void loadAppliance() {
      // The old appliance is loaded under the installer's old user context and the new one under
      // the current context.
      UserContext oldApplianceUserContext = sessionService.getInstallerOldUserContext();
      UserContext newApplianceUserContext = sessionService.getCurrentUserContext();
      newAppliance = recoveryService.loadAppliance(getArchiveName(), getArchivePassword(), null, newApplianceUserContext, true, false);
      if (isNewInstall()) {
         // For a new install, every module whose node reports it as installed is reset to
         // NOTINSTALLED before the install command is built.
         resetModuleState(newAppliance);
      } else {
         oldAppliance = recoveryService.loadAppliance(getOldArchiveName(), getOldArchivePassword(), null, oldApplianceUserContext, false, true);
      }
   }

   /**
    * Reset module state
    * 
    * @param appliance appliance configuration
    */
   public void resetModuleState(Appliance appliance) {
      // Each module's node is found by its application name and module name in the persisted
      // appliance node.
      ApplianceNode applianceNode = aNodeService.findApplianceNodeById(appliance.getApplianceId().intValue());
      for (Module m : appliance.getAllModules()) {
         ModuleNode moduleNode = applianceNode.findModuleNode(m.getApplication().getName(), m.getName());
         if (ModuleRuntimeState.isInstalled(moduleNode)){
            recoveryService.resetModuleState(m, ModuleRuntimeState.NOTINSTALLED);
         }
      }
   }

   /**
    * @return installation command
    * @throws LicenseNotFoundException 
    */
   private synchronized InstallApplianceCmd getInstallCommand() throws LicenseNotFoundException {
      // Built once and reused until install() clears it; a new install passes no old appliance,
      // while an update passes oldAppliance.
      if (installCommand == null) {
         if (isNewInstall()) {
            installCommand = installApplianceCmdGenerator.generateInstall(newAppliance, null, null);
         } else {
            installCommand = installApplianceCmdGenerator.generateInstall(newAppliance, oldAppliance, null);
         }
      }
      return installCommand;
   }
   
   /**
    * Perform the actual installation
    * 
    * @return true if installation successful
    * @throws LicenseNotFoundException 
    */
   private boolean install() throws LicenseNotFoundException {
      // getInstallCommand may return the command already built by logInstallSteps, and the finally
      // block clears the cache so a retry after a rollback gets a newly built command.
      try {
         InstallApplianceCmd cmd = getInstallCommand();
         // When nothing is to be installed or updated, a Nothing to do. step is recorded as
         // successful and no command is submitted.
         if (cmd.getToInstall().size() == 0 && cmd.getToUpdate().size() == 0) {
            SilentInstallResult.Phase phase = result.addPhase("Installing");
            phase.addStep("Nothing to do.", true);
            return true;
         }
         return submitAndTrack("Installing", cmd);
      } finally {
         installCommand = null;
      }
   }

   /**
    * Rollback an installation
    * 
    * @return true if successfully rolled back
    */
   private boolean rollback() {
      // Rolls back only the parts of the new appliance that failed.
      RollbackInstallCmd cmd = new RollbackInstallCmd();
      cmd.setAppliance(newAppliance);
      cmd.setRollbackOnlyFailed(true);
      return submitAndTrack("Rolling back", cmd);
   }
   
   /**
    * Submits and tracks a command
    * 
    * @param header Header for logging
    * @param cmd cmd to submit
    * @return true if successful
    */
   private boolean submitAndTrack(String header, Command cmd) {
      // Submits the command and tracks it by the returned key with the overload below.
      CommandKey cmdKey = commandService.submit(cmd);
      return submitAndTrack(header, cmdKey);
      
   }
   
   /**
    * Tracks a command
    * 
    * @param header Header for logging
    * @param cmdKey ID of command to track
    * @return true if successful
    */
   private boolean submitAndTrack(String header, CommandKey cmdKey) {
      // Prints a blank line and the header, then adds a result phase with the same header that
      // collects each step as it completes.
      log("");
      log(StringConstants.ELLIPSIED_MSG.toString(header));
      boolean success = false;
      SilentInstallResult.Phase phase = result.addPhase(header);
      try {
         // List of displayable steps
         CommandResult commandResult = commandService.getState(cmdKey);
         if (!CollectionUtils.isEmpty(commandResult.getSteps())){

            // List of command steps, for tracking completed commands
            Map<String, ProgressStepBean> stepByIdMap = new HashMap<String, ProgressStepBean>();
            Set<String> completeSteps = new HashSet<String>();  // Id of complete steps
            boolean hasErrors = false;

            boolean keepGoing = true;
            while (keepGoing) {
               // Reads the flag from the current snapshot before processing it, so the snapshot in
               // which the command reports complete is still processed once before the loop stops.
               keepGoing = !commandResult.isComplete();  // Do this prior to getting the steps
               List<ExtendedProgressStepBean> currentSteps = transformToInternal(commandResult);
               for (ExtendedProgressStepBean progress : currentSteps) {
                  // Ignore completed commandsteps
                  if (!completeSteps.contains(progress.getId())) {
                     ProgressStepBean previous = stepByIdMap.get(progress.getId());
                     ProgressStepBean.StepStatus previousStatus = previous != null ? previous.getStatus() : null;
                     ProgressStepBean.StepStatus currentStatus = progress.getStatus();
                     // Logs only when a step's status changes and never for WAITING, so a step
                     // that stays RUNNING across polls is logged once.
                     if (!currentStatus.equals(previousStatus)) {
                        if (!ProgressStepBean.StepStatus.WAITING.equals(currentStatus)) {
                           logStep(progress);
                        }
                     }
                     // A failed step marks the whole tracking as failed, but polling continues
                     // until the command completes.
                     if (progress.getStatus().equals(ProgressStepBean.StepStatus.FAILED)) {
                        hasErrors = true;
                        log("Waiting for other tasks to finish.");
                     }

                     // Each completed step is counted in the result and added to the phase in a
                     // form chosen by its task type id; unknown types are added as a plain
                     // labelled step.
                     if (progress.getStatus().isComplete()) {
                        String label = progress.getLabel();
                        boolean isSuccess = progress.getStatus() == ProgressStepBean.StepStatus.SUCCESS;
                        result.trackStepSuccess(isSuccess);
                        TaskType taskType = progress.getTaskType();
                        String taskTypeId = taskType.getId();
                        if ("VALIDATE-AGENT".equals(taskTypeId)) {
                           addValidateStepToPhase(phase, label, "agent", progress, isSuccess);
                        } else if ("VALIDATE-HOST".equals(taskTypeId)) {
                           addValidateStepToPhase(phase, label, "host", progress, isSuccess);
                        } else if ("VALIDATE-APPLIANCE-CONFIG".equals(taskTypeId)) {
                           addValidateStepToPhase(phase, label, "appliance", progress, isSuccess);
                        } else if ("DOWNLOAD-BUILD".equals(taskTypeId)) {
                           addTransmissionStepToPhase(phase, label, progress, isSuccess);
                        } else if ("INSTALL-MODULE".equals(taskTypeId)) {
                           addModuleStepToPhase(phase, label, "install", progress, isSuccess);
                        } else if ("UPDATE-MODULE".equals(taskTypeId)) {
                           addModuleStepToPhase(phase, label, "update", progress, isSuccess);
                        } else if ("START-MODULE".equals(taskTypeId)) {
                           addModuleStepToPhase(phase, label, "start", progress, isSuccess);
                        } else if ("STOP-MODULE".equals(taskTypeId)) {
                           addModuleStepToPhase(phase, label, "stop", progress, isSuccess);
                        } else if ("UNINSTALL-MODULE".equals(taskTypeId)) {
                           addModuleStepToPhase(phase, label, "uninstall", progress, isSuccess);
                        } else if ("CHECK-MODULE-STATE".equals(taskTypeId) ||
                                   "CHECK-MODULE-STATE-INTERACTIVE".equals(taskTypeId)) {
                           addModuleStepToPhase(phase, label, "check-state", progress, isSuccess);
                        } else {
                           phase.addStep(label, isSuccess);
                        }
                        completeSteps.add(progress.getId());
                     }

                     stepByIdMap.put(progress.getId(), progress);
                  }
               }
               // Polls every 500 ms; the sleep also runs once after the final snapshot.
               Thread.sleep(500);
               commandResult = commandService.getState(cmdKey);
            }

            // Success means no step was seen as FAILED; steps that ended CANCELLED do not count as
            // errors here.
            success = !hasErrors;
         } else {
            // List of steps should not be empty.
            success = false;
         }
      } catch (Exception e) {
         success = false;
      }
      // On failure, every event of every step is written to the job log.
      if (!success) {
         List<ErrorBean> errors = getErrorList(cmdKey);
         for (ErrorBean error : errors) {
            logError(error);
         }
      }
      return success;
   }

   private void addValidateStepToPhase(SilentInstallResult.Phase phase, String label, String validationTarget, ExtendedProgressStepBean progress, boolean isSuccess) {
      // Records a validation step with its target kind and the task's ipAddress property.
      phase.addValidationStep(label, isSuccess, validationTarget, progress.getProperty(IP_ADDRESS_PROPERTY));
   }
   
   private void addTransmissionStepToPhase(SilentInstallResult.Phase phase, String label, ExtendedProgressStepBean progress, boolean isSuccess) {
      // Records a transfer step with the task's name, version and ipAddress properties.
      phase.addTransmissionStep(label, isSuccess, progress.getProperty(NAME_PROPERTY), progress.getProperty(VERSION_PROPERTY), progress.getProperty(IP_ADDRESS_PROPERTY));
   }
   
   private void addModuleStepToPhase(SilentInstallResult.Phase phase, String label, String moduleAction, ExtendedProgressStepBean progress, boolean isSuccess) {
      String applicationName = progress.getApplicationName();
      String moduleName = progress.getModuleName();
      // Searches the active applications of the new appliance for the task's application and
      // module names; when neither matches, nothing is added to the phase.
      outer: for (Application application : newAppliance.getAllActiveApplication()) {
         if (applicationName.equals(application.getName())) {
            for (Module mod : application.getModules()) {
               if (moduleName.equals(mod.getName())) {
                  phase.addModuleStep(label, moduleAction, isSuccess, applicationName, moduleName, ((ApplicationTemplate)application.getTemplate()).getTemplateVersion(),
                        mod.getHostIpAddress());
                  break outer;
               }
            }
         }
      }
   }
   
   /**
    * Transform CommandResult into an internal representation.
    *
    * @param result CommandResult to transform
    */
   private List<ExtendedProgressStepBean> transformToInternal(CommandResult result) {
      // Step ids are their positions in the step list ("0", "1", ...); each step is paired with
      // the task at the same position, so the task list found by the command key id must be in
      // step order with at least as many entries as steps.
      List<ExtendedProgressStepBean> progressBeans = new ArrayList<ExtendedProgressStepBean>(result.getSteps().size());
      List<CommandStepResult> steps = result.getSteps();
      Integer groupId = Integer.valueOf(result.getCmdKey().getId());
      List<Task> tasks = taskService.findByGroupId(groupId);
      int idx = 0;
      for (CommandStepResult step : steps) {
         ExtendedProgressStepBean bean = new ExtendedProgressStepBean();
         bean.setId(Integer.toString(idx));
         bean.setLabel(step.getLabel());
         // Status is converted by enum constant name, so both status enums must use the same
         // names.
         bean.setStatus(ProgressStepBean.StepStatus.valueOf(step.getStatus().name()));
         bean.setTask(tasks.get(idx++));
         progressBeans.add(bean);
      }
      return progressBeans;
   }
   
   private List<ErrorBean> getErrorList(CommandKey cmdKey) {
      // Reads a fresh snapshot and builds one ErrorBean for every event of every step, not only
      // for failed steps.
      CommandResult result = commandService.getState(cmdKey);
      List<ErrorBean> errorDTO = new ArrayList<ErrorBean>();
      for (CommandStepResult step : result.getSteps()) {
         for (CommandEvent event : step.getEvents()) {
            ErrorBean dto = new ErrorBean();
            // The id joins the step id and the event sequence id as text, so step 3 with event 12
            // gives 312.
            dto.setId(new StringBuilder(String.valueOf(step.getId())).append(event.getSequenceId()).toString());
            dto.setFailedOperation(step.getLabel());
            dto.setHost(event.getIpAddress());
            dto.setMessage(event.getSummary());
            dto.setDetail(event.getDetail());
            if (event.getDetailType() != null) {
               // The error type is converted by enum name only when the event has a detail type.
               dto.setErrorType(ErrorBean.ErrorType.valueOf(event.getDetailType().name()));
            }
            errorDTO.add(dto);
         }
      }
      return errorDTO;
   }

   /**
    * Logs the operations the install command would perform
    * @param appliance appliance configuration
    * @return true if the command has steps
    */
   private boolean logInstallSteps(Appliance appliance) throws LicenseNotFoundException {
      // The Dry Run Tasks phase exists only in dry-run mode, so a real run only writes these lines
      // to the log.
      boolean hasSteps = false;
      SilentInstallResult.Phase phase = null;
      if (isDryRun()) {
         phase = result.addPhase("Dry Run Tasks");
      }
      log("");
      String msg = isDryRun() ? "Would perform the following steps:" : "About to perform the following operations:";
      log(msg);

      InstallApplianceCmd cmd = getInstallCommand();
      // Stops are logged but do not set hasSteps, so a plan that only stops modules returns false
      // and the job is reported as up to date.
      for (Module m : cmd.getToStop()) {
         msg = StringConstants.STOP_APP_MODULE_HOST_MSG.toString(m.getApplication().getName().trim(), m.getName(), m.getHostIpAddress());
         log(msg);
         if (phase != null) {
            phase.addModuleStep(msg, "stop", true, m.getApplication().getName(), m.getName(), ((ApplicationTemplate) m.getApplication().getTemplate()).getTemplateVersion(), m.getHostIpAddress());
         }
      }
      // Each ordered module sets hasSteps, whether or not it is in the install, update or start
      // set.
      for (Module m : cmd.getOrderedModules()) {
         hasSteps = true;
         String applicationName = m.getApplication().getName().trim();
         if (cmd.getToInstall().contains(m)) {
            msg = StringConstants.INSTALL_APP_MODULE_HOST_MSG.toString(m.getApplication().getName().trim(), m.getName(), m.getHostIpAddress());
            log(msg);
            if (phase != null) {
               phase.addModuleStep(msg, "install", true, applicationName, m.getName(), ((ApplicationTemplate) m.getApplication().getTemplate()).getTemplateVersion(), m.getHostIpAddress());
            }
         } else if (cmd.getToUpdate().contains(m)) {
            msg = StringConstants.UPDATE_APP_MODULE_HOST_MSG.toString(m.getApplication().getName().trim(), m.getName(), m.getHostIpAddress());
            log(msg);
            if (phase != null) {
               phase.addModuleStep(msg, "update", true, applicationName, m.getName(), ((ApplicationTemplate) m.getApplication().getTemplate()).getTemplateVersion(), m.getHostIpAddress());
            }
         }
         if (cmd.getToStart().contains(m)) {
            msg = StringConstants.START_APP_MODULE_HOST_MSG.toString(m.getApplication().getName().trim(), m.getName(), m.getHostIpAddress());
            log(msg);
            if (phase != null) {
               phase.addModuleStep(msg, "start", true, applicationName, m.getName(), ((ApplicationTemplate) m.getApplication().getTemplate()).getTemplateVersion(), m.getHostIpAddress());
            }
         }
      }
      // With doStart, modules being installed or updated and those INSTALLED or in ERROR_START are
      // listed as starts unless the command already starts them; the LinkedHashSet drops
      // duplicates and keeps insertion order.
      if (isDoStart()) {
         Set<Module> toModify = new LinkedHashSet<Module>();
         toModify.addAll(cmd.getToInstall());
         toModify.addAll(cmd.getToUpdate());
         toModify.addAll(moduleService.getModulesInStates(appliance, new ModuleRuntimeState[] { ModuleRuntimeState.ERROR_START, ModuleRuntimeState.INSTALLED }));

         for (Module m : toModify) {
            if (!cmd.getToStart().contains(m)) {
               hasSteps = true;
               msg = StringConstants.START_APP_MODULE_HOST_MSG.toString(m.getApplication().getName().trim(), m.getName(), m.getHostIpAddress());
               log(msg);
               if (phase != null) {
                  phase.addModuleStep(msg, "start", true, m.getApplication().getName(), m.getName(), ((ApplicationTemplate) m.getApplication().getTemplate()).getTemplateVersion(),
                        m.getHostIpAddress());
               }
            }
         }
      }
      // When there is nothing to do, the dry-run phase records msg, which here still holds the
      // header line or the last stop line.
      if (!hasSteps) {
         log("Nothing to do.");
         if (phase != null) {
            phase.addStep(msg, true);
         }
      }
      return hasSteps;
   }
   
   /**
    * Log the progress of a step.
    *
    * @param progress Progress status to log
    */
   private void logStep(ProgressStepBean progress) {
      // RUNNING and any status without its own case log the bare label; the other statuses wrap
      // the label in a matching message.
      String msg = "";
      switch (progress.getStatus()) {
         case RUNNING:
            msg = progress.getLabel();
            break;
         case FAILED:
            msg = StringConstants.PROGRESS_FAILED_MSG.toString(progress.getLabel());
            break;
         case SUCCESS:
            msg = StringConstants.PROGRESS_COMPLETE_MSG.toString(progress.getLabel());
            break;
         case CANCELLED:
            msg = StringConstants.PROGRESS_CANCELED_MSG.toString(progress.getLabel());
            break;
         default:
            msg = progress.getLabel();
      }
      log(msg);
   }

   /**
    * Log Error message
    *
    * @param error ErrorBean containing error info
    */
   private void logError(ErrorBean error) {
      // Falls back to the failed operation's label when the event has no summary; a host that is
      // null or the text null in any case is left out of the line.
      String msg = error.getMessage();
      msg = ((msg == null) ? error.getFailedOperation() : msg);
      if (error.getHost() == null || "null".equalsIgnoreCase(error.getHost())) {
         log(StringConstants.ERROR_MSG.toString(msg));
      } else {
         msg = StringConstants.ERROR_HOST_MSG.toString(error.getHost(), msg);
         log(msg);
      }
   }
   
   /**
    * Append log message for current job
    * 
    * @param label Message to append to the log
    */
   private void log(String label) {
      // Needs the ThreadLocal to be bound, so this works only on the job's worker thread.
      JobState state = currentState.get();
      state.log(label);
   }
   
   private void setClientIP(String string) {
      clientIP = string;
   }

   private String getClientIP() {
      return clientIP;
   }

   private void setSilent(Boolean isSilent) {
      this.isSilent = isSilent;
   }

   private Boolean isSilent() {
      return isSilent;
   }

   private void setClientPort(Integer port) {
      clientPort = port;
   }

   private Integer getClientPort() {
      return clientPort;
   }

   private void setResponsePort(Integer responsePort) {
      this.responsePort = responsePort;
   }

   private Integer getResponsePort() {
      return responsePort;
   }

   /**
    * Strips a trailing .enc or .zip case-insensitively, so Backup.ZIP is stored as Backup and
    * other endings are kept.
    */
   private void setOldArchiveName(String archiveName) {
      String archiveNameTest = archiveName.toLowerCase();
      if (archiveNameTest.endsWith(".enc")  ||  archiveNameTest.endsWith(".zip")) {
         archiveName  = archiveName.substring(0, archiveName.lastIndexOf('.'));
      }
      this.oldArchiveName = archiveName;
   }

   private String getOldArchiveName() {
      return oldArchiveName;
   }

   /**
    * An empty password is stored as null, which the loading and export steps treat as no password.
    */
   private void setOldArchivePassword(String archivePassword) {
      if (!"".equals(archivePassword)) {
         this.oldArchivePassword = archivePassword.toCharArray();
      } else {
         this.oldArchivePassword = null;
      }
   }

   private char[] getOldArchivePassword() {
      return oldArchivePassword;
   }

   /**
    * Same ending rule as for the old archive: plant.enc is stored as plant.
    */
   private void setArchiveName(String archiveName) {
      String archiveNameTest = archiveName.toLowerCase();
      if (archiveNameTest.endsWith(".enc")  ||  archiveNameTest.endsWith(".zip")) {
         archiveName  = archiveName.substring(0, archiveName.lastIndexOf('.'));
      }
      this.archiveName = archiveName;
   }

   private String getArchiveName() {
      return archiveName;
   }
   
   /**
    * An empty password is stored as null, so service() exports the updated archive without
    * encryption.
    */
   private void setArchivePassword(String archivePassword) {
      if (!"".equals(archivePassword)) {
         this.archivePassword = archivePassword.toCharArray();
      } else {
         this.archivePassword = null;
      }
   }

   private char[] getArchivePassword() {
      return archivePassword;
   }

   private void setIsNewInstall(Boolean newInstall) {
      this.isNewInstall = newInstall;
   }

   private boolean isNewInstall() {
      return isNewInstall;
   }

   private void setDoStart(boolean doStart) {
      this.doStart = doStart;
   }

   private boolean isDoStart() {
      return doStart;
   }

   private boolean isDryRun() {
      return isDryRun;
   }

   private void setDryRun(Boolean isDryRun) {
      this.isDryRun = isDryRun;
   }
   
   /**
    * Registers a converter for the overrideProps parameter; the text has the form {key=value,
    * app|key=value, app|module|key=value}, for example { timeout=30, shop|port=8080 } gives an
    * appliance override for timeout and an application override for port in shop.
    */
   @InitBinder
   public void initBinder(WebDataBinder binder) {
        binder.registerCustomEditor(ApplianceConfigurationOverrides.class, new PropertyEditorSupport() {
            @Override
            public void setAsText(String txt) {
               ApplianceConfigurationOverrides overrides = new ApplianceConfigurationOverrides();
               // Null or empty text gives an empty overrides object, whose lookups all return
               // null.
               if (txt != null && !"".equals(txt)) {
                  txt = txt.trim();
                  // After trimming, the text must be enclosed in braces; otherwise an
                  // IllegalArgumentException is thrown.
                  if (txt.startsWith("{") && txt.endsWith("}")) {
                     txt = txt.substring(1, txt.length()-1);
                     String[] parts = txt.split(",");
                     for (String part : parts) {
                        part = part.trim();
                        // Entries are split on commas and then on '=', so neither character can
                        // appear inside a value, and a=b=c yields the value b.
                        String[] kv = part.split("=");
                        String key = kv[0].trim();
                        String value = kv[1].trim();
                        String[] keyParts = key.split("\\|");
                        for (int i=0; i<keyParts.length; i++) {
                           keyParts[i] = keyParts[i].trim();
                        }
                        // The number of pipe-separated key parts decides the level: one part is an
                        // appliance property, two are application and key, three are application,
                        // module and key; more parts are rejected.
                        if (keyParts.length == 1) {
                           overrides.setApplianceOverride(key, value);
                        } else if (keyParts.length == 2) {
                           overrides.setApplicationOverride(keyParts[0], keyParts[1], value);
                        } else if (keyParts.length == 3) {
                           overrides.setModuleOverride(keyParts[0], keyParts[1], keyParts[2], value);
                        } else {
                           throw new IllegalArgumentException("Malformed parameter for appliance override.");
                        }
                     }
                  } else {
                     throw new IllegalArgumentException("Malformed parameter for appliance override.");
                  }
               }
                setValue(overrides);
            }
        });
   }

   /**
    * @param ipAddress Address of the client
    * @param port Port used for communication with client
    */
   private void startClientPingPong(String ipAddress, Integer port) throws UnknownHostException, IOException {
      // The constructor connects synchronously, so a connection failure throws on the request
      // thread; the reply loop then runs on a new thread.
      PingPongClient ppc = new PingPongClient(ipAddress, port);
      Thread t = new Thread(ppc, "PingPongClient");
      t.start();
   }
   
   /**
    * Nested maps keyed appliance property to value, application to property to value, and
    * application to module to property to value; a missing level yields null.
    */
   static class ApplianceConfigurationOverrides {
      Map<String,String> applianceOverrides = new HashMap<String,String>();
      Map<String,Map<String,String>> applicationOverrides = new HashMap<String,Map<String,String>>();
      Map<String,Map<String,Map<String,String>>> moduleOverrides = new HashMap<String,Map<String,Map<String,String>>>();
      
      public void setApplianceOverride(String key, String value) {
         applianceOverrides.put(key, value);
      }
      
      public String getApplianceOverride(String key) {
         return applianceOverrides.get(key);
      }
      
      /**
       * Creates the inner map the first time an application is seen; a repeated key overwrites the
       * earlier value, so the last one wins.
       */
      public void setApplicationOverride(String application, String key, String value) {
         Map<String,String> appProps = applicationOverrides.get(application);
         if (appProps == null) {
            appProps = new HashMap<String,String>();
            applicationOverrides.put(application, appProps);
         }
         appProps.put(key, value);
      }
      
      public String getApplicationOverride(String application, String key) {
         String result = null;
         Map<String,String> appProps = applicationOverrides.get(application);
         if (appProps != null) {
            result = appProps.get(key);
         }
         return result;
      }
      
      /**
       * Creates the application and module maps on first use, with the same rule that the last
       * value for a key wins.
       */
      public void setModuleOverride(String application, String module, String key, String value) {
         Map<String,Map<String,String>> modules = moduleOverrides.get(application);
         if (modules == null) {
            modules = new HashMap<String,Map<String,String>>();
            moduleOverrides.put(application, modules);
         }
         Map<String,String> moduleProps = modules.get(module);
         if (moduleProps == null) {
            moduleProps = new HashMap<String,String>();
            modules.put(module, moduleProps);
         }
         moduleProps.put(key, value);
      }
      
      /**
       * Returns null when the application, module or key is missing at any level.
       */
      public String getModuleOverride(String application, String module, String key) {
         String result = null;
         Map<String,Map<String,String>> modules = moduleOverrides.get(application);
         if (modules != null) {
            Map<String,String> moduleProps = modules.get(module);
            if (moduleProps != null) {
               result = moduleProps.get(key);
            }
         }
         return result;
      }
   }
   
   /**
    * Keeps a line to the installer client: once a second it reads up to four bytes, answers PING
    * with PONG, exits the JVM with status 0 on END, and exits with status 1 after more than ten IO
    * errors.
    */
   private static class PingPongClient implements Runnable {
      
      private static final String UTF8 = "UTF-8";
      private static final String PING = "PING";
      private static final String PONG = "PONG";
      private static final String END = "END";
      private final SocketChannel channel;
      
      public PingPongClient(String host, int port) throws UnknownHostException, IOException {
         channel = SocketChannel.open(new InetSocketAddress(host, port));
      }
      
      @Override
      public void run() {
         boolean keepRunning;
         int errorCount;
         ByteBuffer pingBuffer;
         ByteBuffer pongBuffer;

         try {
            // The buffer holds exactly the bytes of PING, so one read takes at most four bytes,
            // which is also enough for END.
            pingBuffer = ByteBuffer.allocate(PING.getBytes(UTF8).length);
         } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
            return;
         }
         try {
            // pongBuffer is wrapped once and rewound after each write so that the same bytes are
            // sent every time.
            pongBuffer = ByteBuffer.wrap(PONG.getBytes(UTF8));
            keepRunning = true;
            errorCount = 0;
         } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return;
         }
         while (keepRunning) {
            // The check comes before the read, so the eleventh IO error leads to the exit on the
            // next pass.
            if (errorCount > 10) {
               exit("Too many errors.  Exiting.", 1);
            }
            waitASecond();
            byte[] bytesRead = (byte[])null;
            try {
               pingBuffer.clear();
               // Copies only the bytes actually read and compares them exactly with PING and END;
               // a partial read such as PI matches neither and is ignored.
               int read = channel.read(pingBuffer);
               bytesRead = new byte[read];
               pingBuffer.rewind();
               pingBuffer.get(bytesRead);
               boolean isPing = Arrays.equals(PING.getBytes(UTF8), bytesRead);
               if (isPing) {
                  channel.write(pongBuffer);
                  pongBuffer.rewind();
               } else {
                  boolean isEnd = Arrays.equals(END.getBytes(UTF8), bytesRead);
                  if (isEnd) {
                     exit("Client requested EchOS server shutdown.  Exiting.", 0);
                  }
               }
            } catch (IOException e) {
               errorCount++;
            }
         }
      }
      /**
       * An interrupt only shortens the wait and does not stop the loop.
       */
      private void waitASecond() {
         try {
            Thread.sleep(1000L);
         } catch (InterruptedException e) {}
      }
      
      /**
       * Writes the message to stderr without a newline and ends the JVM, which also ends any
       * running job.
       */
      private void exit(String msg, int code) {
         System.err.print(msg);
         System.exit(code);
      }
   }
   
   /**
    * Adds the task paired with a step by transformToInternal, so that submitAndTrack can read its
    * type, properties and application and module names.
    */
   private static class ExtendedProgressStepBean extends ProgressStepBean {
      private Task task;
      
      public void setTask(Task t) {
         this.task = t;
      }

      public TaskType getTaskType() {
         return task.getTaskType();
      }

      /**
       * Task property values are cast to String; addValidateStepToPhase and
       * addTransmissionStepToPhase read ipAddress, name and version this way.
       */
      public String getProperty(String key) {
         return (String) task.getTaskPropertiesMap().get(key);
      }

      public String getApplicationName() {
         return task.getApplicationName();
      }

      public String getModuleName() {
         return task.getModuleName();
      }
   }
   
   /**
    * A subtype so that service() can report a missing attachment with its own message; it is
    * caught before its parent type.
    */
   private static class MissingRequiredAttachmentPropertyException extends MissingRequiredPropertyException {
      private static final long serialVersionUID = 1L;

      public MissingRequiredAttachmentPropertyException(Property prop) {
         super(prop);
      }
   }
   /**
    * Checked exception that carries the missing property, whose label service() puts into the
    * failure message.
    */
   private static class MissingRequiredPropertyException extends Exception {
      private static final long serialVersionUID = 1L;
      private final Property prop;

      public MissingRequiredPropertyException(Property prop) {
         this.prop = prop;
      }
      
      public Property getProperty() {
         return prop;
      }
   }
}
