package com.melnenix.echos.server.domain.service.command;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.Template;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplatePackagingType;
import com.melnenix.echos.server.api.core.framework.utils.ModulePathGenerator;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskProperties;
import com.melnenix.echos.server.api.core.service.task.TaskRequest;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.core.service.task.TaskStatus;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.ModuleService;
import com.melnenix.echos.server.api.domain.service.command.CommandEvent;
import com.melnenix.echos.server.api.domain.service.command.CommandEventDetailType;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandStatus;
import com.melnenix.echos.server.api.domain.service.command.CommandStepResult;
import com.melnenix.echos.server.api.domain.service.command.type.InstallApplianceCmd;
import com.melnenix.echos.server.domain.service.host.HostTasks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Processes one of the {@link InstallApplianceCmd} commands
 */
@Configurable
public class InstallApplianceCmdProcessor extends BaseCmdProcessor<InstallApplianceCmd> {
   /** Our log handle */
   private static final Logger logger = LoggerFactory.getLogger(InstallApplianceCmdProcessor.class);

   @Autowired(required = true)
   private ApplianceNodeService applianceNodeService;
   @Autowired(required = true)
   private TaskService taskService;
   @Autowired
   private HostTasks hostTasks;
   @Autowired(required = true)
   private ModuleService moduleService;
   @Autowired(required = true)
   private TemplateRepository tR;
   @Autowired(required = true)
   private ModulePathGenerator pathGenerator;
   
   /**
    * The following is a mapping which provides installation job ordering for several modules.
    * This class supports the installation order.  It maps application short names to module short names.
    *
    * The values are Integer triplets, comprising:
    *
    * 1.) partitionId - this is a relative partition id.
    * 2.) concurrent id - this is a relative concurrent index counter.
    * 3.) sequence number - this is a relative ordering within a group (partition + concurrent id).
    **/
   static final Map<String, Map<String, Integer[]>> installationOrderingMapping;

   static {
      // Filled once at class load and only read afterwards.
      installationOrderingMapping = new HashMap<String, Map<String, Integer[]>>();
      String defaultOrderingBaseLocation = "com/melnenix/echos/patches/install_ordering/ordering.dat";

      // The ordering file must be reachable through the context class loader; any failure in this
      // block aborts class initialization.
      BufferedReader input = new BufferedReader(new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream(defaultOrderingBaseLocation)));
      String line = null;
      try {
         int lineNum = 0;
         while((line = input.readLine()) != null) {
            lineNum++;
            line = line.trim();
            // Lines are trimmed, and blank lines and lines starting with '#' are skipped.
            if(!"".equals(line) && !line.startsWith("#")) {
               // Each line must hold exactly five comma-separated fields: application short name,
               // module short name, partition, concurrent id and sequence number, e.g.
               // "app,mod,0,1,2". Fields are not trimmed, so " 1" fails Integer.valueOf and aborts
               // class initialization.
               String[] parts = line.split(",");
               if(parts.length != 5) {
                  throw new IllegalArgumentException(new StringBuilder("Invalid ordering on line number [").append(lineNum).append("]: [").append(line).append("]").toString());
               }
               String application = parts[0];
               String module = parts[1];
               Integer partition = Integer.valueOf(parts[2]);
               Integer concurrentId = Integer.valueOf(parts[3]);
               Integer sequenceId = Integer.valueOf(parts[4]);

               Map<String, Integer[]> appPartitioning = installationOrderingMapping.get(application);
               if(appPartitioning == null) {
                  appPartitioning = new HashMap<String, Integer[]>();
                  installationOrderingMapping.put(application, appPartitioning);
               }
               // A repeated application and module pair replaces the earlier entry.
               appPartitioning.put(module, new Integer[]{partition, concurrentId, sequenceId});
            }
         }
       } catch (IOException e) {
         throw new RuntimeException("Could not load default installation ordering!", e);
       }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected CommandKey doSubmit(InstallApplianceCmd cmd) {
      UserContext uc = sessionService.getCurrentUserContext();
      int applianceId = cmd.getApppliance().getApplianceId().intValue();

      /*
       * Create an installation group that can be coordinated
       */
      pathGenerator.generateMissingInstallationDirs(cmd.getApppliance());
      
      // This first pass only counts distinct templates per host for the group size. The map is
      // rebuilt below with normalized host keys, which the compaction tasks use.
      Map<String, Set<TemplateKey>> hostToPackages = new HashMap<String, Set<TemplateKey>>();
      int nTemplatePackageDownloadTasks = 0;
      for(Iterator<Map.Entry<String, List<TemplateKey>>> itr = cmd.getBuilds().entrySet().iterator();itr.hasNext();) {
         Map.Entry<String, List<TemplateKey>> e = itr.next();
         String key = e.getKey();
         Set<TemplateKey> sentToHost = hostToPackages.get(key);
         if(sentToHost == null) {
            sentToHost = new HashSet<TemplateKey>();
            hostToPackages.put(key, sentToHost);
         }
         for(Iterator<TemplateKey> tItr = e.getValue().iterator(); tItr.hasNext();) {
            TemplateKey tKey = tItr.next();
            if(!sentToHost.contains(tKey)) {
               nTemplatePackageDownloadTasks++;
               sentToHost.add(tKey);
            }
         }
      }

      int nextGroupSeqNum = 1;
      int nValidationTasks=1;
      Integer groupId = taskService.generateUniqueGroupId();
      // Passed to every task of the group; each term counts one kind of task submitted below.
      Integer groupSize =
         nTemplatePackageDownloadTasks+                        // send templates (from all hosts)
         nValidationTasks+                                     // validate tasks (all in one)
         cmd.getToInstall().size()+                            // install tasks (one per module)
         cmd.getToUpdate().size()+                             // update tasks (one per module)
         cmd.getToStart().size()+                              // start tasks (one per module)
         cmd.getToStop().size()+                               // stop tasks (one per module)
         (cmd.mustUpgradeRepository()?1:0)+                    // upgrade repository (only necessary for patches)
         hostToPackages.size();                                // update repositories (each host will need it's repository updated too)
      hostToPackages.clear();
      hostToPackages = null;

      Integer partitionId = 0, concurrentId = 0;

      /**
       * If we are upgrading the repository, go ahead and submit the task
       */
      if(cmd.mustUpgradeRepository()) {
         // Post-increment: the upgrade takes sequence 1 and concurrent id 0, and the counters move
         // past them.
         Integer upgradeSeqNum = nextGroupSeqNum++;
         Integer upgradeConcurrentId = concurrentId++;
         upgradeRepository(uc, groupId, upgradeSeqNum, groupSize, partitionId, upgradeConcurrentId);
      }

      /*
       * Transmit the build to the target
       * This sends all templates for an individual host to that host (starting at partition groupId 0
       */
      concurrentId++;
      Integer baseGroupSeqNum = nextGroupSeqNum;
      hostToPackages = new HashMap<String, Set<TemplateKey>>();
      for(Iterator<Map.Entry<String, List<TemplateKey>>> itr = cmd.getBuilds().entrySet().iterator();itr.hasNext();) {
         Map.Entry<String, List<TemplateKey>> e = itr.next();
         /*
          * In splitting the host-key, we have to consider that part of the hostKey may be an ipv6 address,
          * and that the port number may be produced as "]:[port]" in place of ":[port]".
          */
         String key = e.getKey();
         String[] segs = key.split(":");
         if(segs.length > 2) {
            segs = key.split("]:");
            if(segs.length > 1) {
               segs[0] = segs[0] + "]";
            }
         }
         String ipAddress = segs[0];
         String port = null;
         if(segs.length > 1) {
            port = segs[1];
         }
         // Each host's downloads start from the same sequence number in their own partition, so
         // hosts are sequenced side by side. Example without a repository upgrade: host A with
         // three templates gets 1, 2, 3, host B with one gets 1, and the next free number becomes
         // 4.
         Integer seqNum = baseGroupSeqNum;
         for(Iterator<TemplateKey> tItr = e.getValue().iterator(); tItr.hasNext();) {
            TemplateKey tKey = tItr.next();
            // With a null port this key ends in ":null"; the compaction loop at the end parses
            // that back to a null port.
            String hostKey = new StringBuilder(String.valueOf(ipAddress)).append(":").append(port).toString();
            Set<TemplateKey> sentToHost = hostToPackages.get(hostKey);
            if(sentToHost == null) {
               sentToHost = new HashSet<TemplateKey>();
               hostToPackages.put(hostKey, sentToHost);
            }
            if(!sentToHost.contains(tKey)) {
               Integer taskSeqNum = seqNum;
               seqNum = taskSeqNum+1;
               submitDownloadBuildInGroupTask(ipAddress, port, tKey, uc, groupId, taskSeqNum, groupSize, partitionId, concurrentId);
               sentToHost.add(tKey);
            }
         }
         nextGroupSeqNum = Math.max(nextGroupSeqNum, seqNum);
         // each host will be sent to a different partition
         partitionId++;
      }

      concurrentId++;
      /*
       * For now, all stopped modules are lumped together, and if we do package transfers, the stops should
       * ALWAYS happen first -- thus, they're the first thing we handle.
       */
      if(cmd.getToStop().size() > 0) {
         for(Module m:cmd.getToStop()) {
            // All stops share one sequence number and one concurrent id but each gets its own
            // partition. The sequence number advances only once, after the loop.
            moduleService.stopModuleInGroup(m.getAppliance().getApplianceId().intValue(), m.getApplication().getName(), m.getModule().getName(), uc, groupId, partitionId++, concurrentId, nextGroupSeqNum, groupSize);
            /*
             * Compensating transaction: set to INSTALLED state
             * We do this, because the operation in progress will set the status to INSTALLED once it's done.  This is not a problem
             * since the final state will be known (stopped).
             */
            ApplianceNode applianceNode = applianceNodeService.findApplianceNodeById(applianceId);
            ModuleNode moduleNode = applianceNode.findModuleNode(m.getApplication().getName(), m.getName());
            // Only a module currently shown as running is reset to INSTALLED.
            if (moduleNode.getRuntimeStatus().isRunning()) {
            	moduleService.updateModuleRuntimeStatus(applianceId, m.getApplication().getName(), m.getModule().getName(), ModuleRuntimeState.INSTALLED);
            }
         }
         nextGroupSeqNum += 1;
      }
      /**
       * All operations in the future will be sharded by concurrent id -- this should help ensure that other stuff is installed with
       * the appropriate groupSequenceNumbering
       */
      concurrentId++;

      /*
       * Submit an appliance configuration validation -- we can do this per host, but for now, we'll do it for the appliance as
       * a whole.  This does it's work for all of the modules in each group.
       */
      List<Module> toValidate = new ArrayList<Module>();
      toValidate.addAll(cmd.getToInstall());
      toValidate.addAll(cmd.getToUpdate());

      applianceNodeService.updateApplianceConfigurationStatus(applianceId, "DRAFT", sessionService.getCurrentUserContext());
      // Validation takes its own sequence number, partition and concurrent id, and covers both
      // installed and updated modules.
      applianceNodeService.validateApplianceConfiguration(applianceId, uc, true, groupId, nextGroupSeqNum++, groupSize, partitionId++, concurrentId++,  toValidate);

      // The counters passed in are the next free values; module sequence numbers, partitions and
      // concurrent ids are then taken from the returned maps.
      Map<Module, Integer>[] orderingPartition = partitionInstallation(cmd.getOrderedModules(), cmd.getModuleConfigurations(), nextGroupSeqNum, partitionId, concurrentId, cmd.getToUpdate(), cmd.getToStart());
      Map<Module, Integer> ordering = orderingPartition[0];
      Map<Module, Integer> partition = orderingPartition[1];
      Map<Module, Integer> concurrentIds = orderingPartition[2];

      Integer maxConcurrentId = -1, maxPartitionId=-1;
      /***
       * Now -- deploy the list of modules that need to be installed
       * In addition to the special ordering, for modules that have unique ordering requirements, the general principle of ordering is that the
       * outer most dependencies of the module should be installed first.  So, for example, all modules that are not dependent on other modules
       * are installed first.  Next, any modules that depend entirely on modules that have previously been installed are installed, and so forth.
       */
      for(Iterator<Module> itr = cmd.getOrderedModules().iterator(); itr.hasNext();) {
         Module m = itr.next();
         String applicationName = m.getApplication().getName();
         String moduleName = m.getName();
         Integer seqNumber = ordering.get(m);
         partitionId = partition.get(m);
         concurrentId = concurrentIds.get(m);

         // partitionInstallation gives every ordered module a sequence, either from configuration
         // or by host, so a missing one means the maps and orderedModules do not match.
         if(seqNumber == null) {
            throw new NullPointerException(new StringBuilder("Unsequenced module: ").append(moduleName).toString());
         }

         // A module in both toInstall and toUpdate is only deployed.
         if(cmd.getToInstall().contains(m)) {
            moduleService.deployModuleInGroup(applianceId, applicationName, moduleName, uc, groupId, partitionId, concurrentId, seqNumber, groupSize);
         } else if(cmd.getToUpdate().contains(m)) {
            moduleService.updateModuleInGroup(applianceId, applicationName, moduleName, uc, groupId, partitionId, concurrentId, seqNumber, groupSize);
         }
         if(cmd.getToStart().contains(m)) {
            // partitionInstallation reserves two sequence numbers for every host-partitioned
            // module in toStart, so this following slot stays free for the start task.
            seqNumber = seqNumber+1; // we increment, because install/update must precede startModule
            this.moduleService.startModuleInGroup(applianceId, applicationName, moduleName, uc, groupId, partitionId, concurrentId, seqNumber, groupSize, true);
         }
         maxConcurrentId = Math.max(concurrentId, maxConcurrentId);
         maxPartitionId = Math.max(partitionId, maxPartitionId);
      }
      // Repository compaction runs past the highest module partition and concurrent id. With no
      // ordered modules both become 0.
      concurrentId = maxConcurrentId+1;
      partitionId =  maxPartitionId+1;
      
      /** Finally, submit repository updates for each host */
      for(Iterator<String> itr = hostToPackages.keySet().iterator(); itr.hasNext();) {
         String hostPort = itr.next();
         int portIdx = hostPort.lastIndexOf(':');
         String host = hostPort.substring(0, portIdx);
         Integer port;
         try {
            // A host key built without a port ends in ":null", so parsing fails here and the
            // compaction task gets a null port. lastIndexOf keeps the colons of an IPv6 address in
            // the host part, e.g. "[::1]:8080" gives host "[::1]" and port 8080.
            port = Integer.valueOf(hostPort.substring(portIdx+1));
         } catch (NumberFormatException e) {
            port=null;
         }
         // Every compaction task uses sequence number 1.
         hostTasks.submitCompactHostRepositoryTask(host, port, uc, groupId, 1, groupSize, concurrentId, partitionId);
      }
      return new CommandKey(String.valueOf(groupId));
   }
   
   /**
    * Function that partitions a process for installation.
    * 
    * Modules are partitioned into groups (one per machine, with precedence for relative ordering).
    * Relative ordering is consistently maintained within each group (ie modules to decompress appear first, etc...)
    * 
    * The modules are partially ordered in such a way that restarting dependent modules is done in a best effort.
    */
   private Map<Module, Integer>[] partitionInstallation(List<Module> orderedModules, Map<Module, ModuleConfiguration> moduleConfigurations, int startingNum, int basePartitionId, int baseConcurrentId, Collection<Module> toUpdate, Collection<Module> toStart) {
      /** This maps modules to integers that represent a relative ordering in a group */
      Map<Module, Integer> relativeOrdering = new HashMap<Module, Integer>();
      /** This maps modules to integers that represent a relative partition */
      Map<Module, Integer> partition = new HashMap<Module, Integer>();
      /** This maps modules to integers that represent a concurrent id within it's partition */
      Map<Module, Integer> concurrentIds = new HashMap<Module, Integer>();
      
      /** Those modules that did not have an explicitly defined ordering of how they should be partitioned */
      List<Module> toPartitionByHost = new ArrayList<Module>();
      
      /** These variables manage the current state across iterations in the first iteration */
      Integer currentPartition = basePartitionId;
      Integer concurrentId = baseConcurrentId;
      Integer nextStartingNum = startingNum;
      Integer nextPartition = currentPartition;
      Integer nextConcurrentId = concurrentId;
      
      for(int i=0;i<orderedModules.size();i++) {
         Module m = orderedModules.get(i);
         ModuleConfiguration mConfig = moduleConfigurations.get(m);
         Integer[] order = mConfig.getInstallationOrder();
         /*
          *  See if there's an override type for this one
          */
         if(order == null || order[0] == -1) {
            order = getLegacyOrderingOverride(m);
         }
         
         /** Overridden ordering */
         if(order != null && order[0] < Integer.MAX_VALUE) {
            Integer configuredPartition = order[0];
            Integer configuredConcurrency = order[1];
            Integer configuredSequenceNum = order[2];
            // Configured partition and concurrency are offsets from the current base values, while
            // the sequence number is used as given. Example: base partition 5, base concurrent id
            // 4 and order {1,0,7} give partition 6, concurrent id 4 and sequence 7.
            configuredPartition = configuredPartition+currentPartition;
            configuredConcurrency = configuredConcurrency+concurrentId;
            relativeOrdering.put(m, configuredSequenceNum);
            partition.put(m, configuredPartition);
            concurrentIds.put(m, configuredConcurrency);
            nextStartingNum = Math.max(configuredSequenceNum, nextStartingNum);
            nextPartition = Math.max(configuredPartition, nextPartition);
            nextConcurrentId = Math.max(configuredConcurrency, nextConcurrentId);
         } else {
            /* This one gets installed in a partition that we have to calculate */
            toPartitionByHost.add(m);
         }
      }
      // Host-based sequencing starts at the largest configured sequence number, or at the starting
      // number if that is larger. Partitions and concurrent ids continue from the largest
      // configured ones.
      startingNum = nextStartingNum; currentPartition = nextPartition; concurrentId = nextConcurrentId;
      int baseHostGroupNumber = startingNum;
      
      /** Here we map host keys to modules */
      Map<String, List<Module>> hostToModuleSet = new HashMap<String, List<Module>>();
      for(Iterator<Module> itr = toPartitionByHost.iterator();itr.hasNext();) {
         Module m = itr.next();
         String key = m.getHostBinding().getIpAddress();
         key = (key == null)?m.getHostBinding().getHostname():key;
         if(key == null) {
            throw new NullPointerException("Module must have a hostname or IP mapping.");
         }
         String port = m.getHostBinding().getPort();
         if(port != null) {
            key = new StringBuilder(String.valueOf(key)).append(":").append(port).toString();
         }
         List<Module> modulesForHost = hostToModuleSet.get(key);
         if(modulesForHost == null) {
            modulesForHost = new ArrayList<Module>();
            hostToModuleSet.put(key, modulesForHost);
         }
         modulesForHost.add(m);
      }
      
      /** For each group for install, map by host so modules install at the same time for each host */
      int maxInstallGroupNumber = baseHostGroupNumber;
      concurrentId++; // one new group to enable concurrency to seperate from the portion that got partitioned by configuration
      // Host order follows HashMap iteration, so which partition number a host gets is not fixed;
      // only that each host gets its own.
      for(Iterator<List<Module>> itr = hostToModuleSet.values().iterator(); itr.hasNext();) {
         List<Module> hostModules = itr.next();
         currentPartition++;
         // Every host starts at the same sequence number in its own partition, and modules keep
         // their order from orderedModules. Example: base 10 with host modules [a in toStart, b]
         // gives a=10 and b=12, ending at 13.
         int groupNumber = baseHostGroupNumber;
         for(Iterator<Module> mItr = hostModules.iterator(); mItr.hasNext();) {
            Module m = mItr.next();
            // Update modules are left in the list here and sequenced in the next pass.
            if(toUpdate.contains(m)) { continue; }
            relativeOrdering.put(m, groupNumber);
            groupNumber += toStart.contains(m) ? 2 : 1;
            partition.put(m, currentPartition);
            concurrentIds.put(m, concurrentId);
            // Removing assigned modules leaves only update modules in each host's list for the
            // pass below.
            mItr.remove();
         }
         maxInstallGroupNumber = Math.max(maxInstallGroupNumber, groupNumber);
      }
      
      /** For each group for update, map by host so modules install at the same time for each host */
      int baseUpdateGroupNumber = maxInstallGroupNumber; concurrentId++; // on new group to enable concurrency to separate from partition
      for(Iterator<List<Module>> itr = hostToModuleSet.values().iterator(); itr.hasNext();) {
         List<Module> hostModules = itr.next();
         currentPartition++;
         // Update sequences start after the highest install sequence of any host, so on every host
         // updates follow installs. Each host gets a further partition even if its list is now
         // empty.
         int groupNumber = baseUpdateGroupNumber;
         for(Iterator<Module> mItr = hostModules.iterator(); mItr.hasNext();) {
            Module m = mItr.next();
            relativeOrdering.put(m, groupNumber);
            groupNumber += toStart.contains(m) ? 2 : 1;
            partition.put(m, currentPartition);
            concurrentIds.put(m, concurrentId);
         }
      }
      // The caller reads index 0 as sequence numbers, 1 as partitions and 2 as concurrent ids, so
      // this order must be kept.
      return new Map[]{relativeOrdering, partition, concurrentIds};
   }
   
   /**
    * Obtains an ordering override for a module from the static legacy ordering mapping
    */
   private Integer[] getLegacyOrderingOverride(Module m) {
      // Lookup is by short names and returns null when the application or module has no file
      // entry.
      String appName = m.getApplication().getShortName();
      String modName = m.getShortName();
      Integer[] result = null;
      Map<String, Integer[]> appMapping = installationOrderingMapping.get(appName);
      if(appMapping != null) {
         result = appMapping.get(modName);
      }
      return result;
   }
   
   /**
    * Upgrades the local repository
    */
   private void upgradeRepository(UserContext uc, Integer groupId, Integer groupSeqNum, Integer groupSize, Integer partitionId, Integer concurrentId) {
      // This local request shadows the template repository field tR within this method.
      TaskRequest tR = new TaskRequest();
      tR.setName("Upgrading local repository");
      tR.setType("UPGRADE-REPOSITORY");
      tR.setHostId(null);
      tR.setOwnerId(new StringBuilder().append(uc.getUser().getId()).toString());
      tR.setHostName(null);
      tR.setTaskGroupId(groupId);
      tR.setTaskGroupIdSeq(groupSeqNum);
      tR.setTaskGroupSize(groupSize);
      tR.setTaskPartitionId(partitionId);
      tR.setTaskConcurrentId(concurrentId);
      
      TaskProperties props = new TaskProperties();
      tR.setProperties(props);
      taskService.submitTask(tR);
   }
   
   private void submitDownloadBuildInGroupTask(String ipAddress, String port, TemplateKey templateKey, UserContext uc, Integer groupId, Integer groupSeqNum, Integer groupSize, Integer partitionId, Integer concurrentId) {
      String name = null;
      // A template missing from the repository is labelled by its key name.
      Template template = tR.getTemplate(templateKey);
      if(template != null) {
         name = template.getLabel();
      } else {
         name = templateKey.getName();
      }
      String version = templateKey.getVersion();
      String build = null;
      // Only the task label uses this split. Example: "1.2_345" shows version "1.2" and build
      // "345"; "1.2_" or a version without an underscore stays whole with no build.
      int splitIdx = version.indexOf('_');
      if(splitIdx > -1 && splitIdx+1 < version.length()) {
         build = version.substring(splitIdx+1);
         version = version.substring(0, splitIdx);
      }
      
      // This local request shadows the template repository field tR, so the repository lookup
      // above must stay before this declaration.
      TaskRequest tR = new TaskRequest();
      String commandName = null;
      boolean isLicense = TemplatePackageType.License.equals(templateKey.getPackageType());
      boolean isEchOSPatch = TemplatePackagingType.ECHOS_PATCH.equals(templateKey.getTemplatePackagingType());
      
      if(isLicense) {
         commandName = new StringBuilder("Sending ").append(name).append(" version ").append(version).append((build!=null)?new StringBuilder(" build ").append(build).toString():"").append(" License to ").append(ipAddress).toString();
      } else if(isEchOSPatch) {
          commandName = new StringBuilder("Sending ").append(name).append(" version ").append(version).append((build!=null)?new StringBuilder(" build ").append(build).toString():"").append(" (script) to ").append(ipAddress).toString();        
      } else {
         commandName = new StringBuilder("Sending ").append(name).append(" version ").append(version).append((build!=null)?new StringBuilder(" build ").append(build).toString():"").append(" to ").append(ipAddress).toString();
      }
      if(port != null) {
         commandName = new StringBuilder(String.valueOf(commandName)).append(":").append(port).toString();
      }
      tR.setName(commandName);
      tR.setType("DOWNLOAD-BUILD");
      tR.setHostId(null);
      tR.setOwnerId(new StringBuilder().append(uc.getUser().getId()).toString());
      tR.setHostName(null);
      tR.setTaskGroupId(groupId);
      tR.setTaskGroupIdSeq(groupSeqNum);
      tR.setTaskGroupSize(groupSize);
      tR.setTaskPartitionId(partitionId);
      tR.setTaskConcurrentId(concurrentId);
      
      TaskProperties props = new TaskProperties();
      props.setString("ipAddress", ipAddress);
      props.setString("port", port);
      props.setString("name", templateKey.getName());
      // The task properties carry the full, unsplit version.
      props.setString("version", templateKey.getVersion());
      props.setString("packageType", templateKey.getPackageType().name());
      // Booleans are stored as "true" or "false".
      props.setString("isLicense", new StringBuilder().append(isLicense).toString());
      props.setString("isEchOSPatch", new StringBuilder().append(isEchOSPatch).toString());
      tR.setProperties(props);
      taskService.submitTask(tR);

   }

   private List<CommandStepResult> generateSteps(List<Task> tasks) {
      List<CommandStepResult> steps = new ArrayList<CommandStepResult>();

      for (Task t : tasks) {
         CommandStepResult s = getStepState(t);
         steps.add(s);
      }

      return steps;
   }


   private CommandStepResult getStepState(Task t) {
      CommandStepResult s = new CommandStepResult();

      // Several tasks can share a group sequence number (parallel hosts, stops), so steps can
      // share an id and an order.
      s.setId(String.valueOf(t.getTaskGroupSeqNum()));
      s.setLabel(t.getName());
      s.setOrder(t.getTaskGroupSeqNum());
      s.setSubmitted(t.getSubmittedDate());
      s.setStarted(t.getStartedDate());
      s.setCompleted(t.getCompletedDate());
      s.setStatus(getCommandStatus(t));

      // Events are only attached to tasks that ended in ERROR.
      if (Result.ERROR == t.getResult()) {
         TaskProperties props = t.getTaskProperties();
         /*
          * Gather up all the validation errors.  Validation events are returned as the result from the subtask, and show up in the command as "events"
          * while fatal errors are returned as the overall result set (result=ERROR)
          */
         if (t.getTaskType().getId().equals("VALIDATE-APPLIANCE-CONFIG")) {
            int applianceId = t.getApplianceId();
            int configRevision = props.getInteger("configRevisionNum");
            Appliance appliance = applianceNodeService.findApplianceRevision(applianceId,configRevision);
            List<ValidationMessage> allMsgs = appliance.findAllValidationMessages();

            if(allMsgs.size() > 0) {
               for(ValidationMessage m: allMsgs) {
                  CommandEvent event = new CommandEvent();
                  event.setIpAddress(t.getTaskProperties().getString("ipAddress"));
                  event.setSummary(m.getMessage());
                  Integer targetId = m.getTargetId();
                  // A message aimed at the appliance itself is shown as text. One aimed at any
                  // other node links to that configuration item by its target id.
                  if(appliance.equals(appliance.findNodeById(targetId))) {
                     event.setDetailType(CommandEventDetailType.TEXT);
                     String msg = m.getMessage();
                     // Falls back to the task's progress message when the validation message has
                     // no text.
                     msg = msg != null ? msg : t.getProgressMessage();
                     event.setDetail(msg);
                  } else {
                     event.setDetailType(CommandEventDetailType.LINK_TO_CONFIGURATION_ITEM);
                     event.setDetail(String.valueOf(m.getTargetId()));
                  }
                  s.addEvent(event);
               }
            } else {
               // With no validation messages, the error is reported like any other failed task.
               CommandEvent event = new CommandEvent();
               event.setIpAddress(t.getTaskProperties().getString("ipAddress"));
               event.setSummary(t.getProgressMessage());
               if (t.getRemoteLogUrl() != null) {
                  event.setDetail(t.getRemoteLogUrl());
                  event.setDetailType(CommandEventDetailType.URL);
               } else {
                  event.setDetail(t.getProgressMessage());
                  event.setDetailType(CommandEventDetailType.TEXT);
               }
               s.addEvent(event);
            }
         } else {
            CommandEvent event = new CommandEvent();
            event.setIpAddress(t.getTaskProperties().getString("ipAddress"));
            event.setSummary(t.getProgressMessage());
            if (t.getRemoteLogUrl() != null) {
               event.setDetail(t.getRemoteLogUrl());
               event.setDetailType(CommandEventDetailType.URL);
            } else {
               event.setDetail(t.getProgressMessage());
               event.setDetailType(CommandEventDetailType.TEXT);
            }
            s.addEvent(event);
         }
      }

      return s;
   }

   private CommandStatus getCommandStatus(Task t) {
      TaskStatus taskStatus = t.getTaskStatus();
      Result result = t.getResult();
      // A WAITING task maps to a RUNNING command and a SUBMITTED task to a WAITING command.
      // COMPLETE with a result other than ERROR, SUCCESS or CANCEL, or any other task status,
      // throws.
      if (TaskStatus.WAITING == taskStatus) {
         return CommandStatus.RUNNING;
      } else if (TaskStatus.COMPLETE == taskStatus) {
         if (Result.ERROR == result) {
            return CommandStatus.FAILED;
         } else if (Result.SUCCESS == result) {
            return CommandStatus.SUCCESS;
         } else if (Result.CANCEL == result) {
            return CommandStatus.CANCELLED;
         } else {
            throw new RuntimeException("Unexpected task state: status=" + taskStatus + ", result=" + result);
         }
      } else if (TaskStatus.RUNNING == taskStatus) {
         return CommandStatus.RUNNING;
      } else if (TaskStatus.SUBMITTED == taskStatus) {
         return CommandStatus.WAITING;
      } else {
         throw new RuntimeException("Unexpected task state: status=" + taskStatus);
      }
   }

   @Override
   public CommandResult getState(CommandKey cmdKey) {
      // The key id is the group id returned by doSubmit; a non-numeric id throws
      // NumberFormatException.
      Integer groupId = Integer.valueOf(cmdKey.getId());
      CommandResult result = new CommandResult();
      result.setCmdKey(cmdKey);
      result.setLabel("Install Appliance");
      
      List<Task> allTasks = taskService.findByGroupId(groupId);
      result.setSteps(generateSteps(allTasks));

      return result;
   }
}
