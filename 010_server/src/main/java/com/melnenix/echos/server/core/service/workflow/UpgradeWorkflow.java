/*
 * Upgrades one named application on an appliance from an old appliance description to a new one,
 * run as a workflow through call(). doRun executes four steps in order, each in its own new
 * transaction. First it stops the application's running modules, then it removes the services of
 * its installed modules. Next it uninstalls the modules of same-type applications that fall beyond
 * the inactive-application limit. Last, the appliance service rewrites the configuration. The
 * third step fills applicationsEligibleForDelete and the fourth passes it on, so their order
 * matters. The outcome is saved as a notification, and the appliance lock is released either way.
 */
package com.melnenix.echos.server.core.service.workflow;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.core.service.workflow.Workflow;
import com.melnenix.echos.server.api.core.service.workflow.WorkflowResult;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.service.appliance.CreateTypeEnum;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class UpgradeWorkflow extends CommonModuleWorkflow implements Workflow {

	private static final Logger logger = Logger.getLogger(UpgradeWorkflow.class);

	private String key;

	private int applianceId;

	private UserContext uc;

	private Appliance oldAppliance;

	private Appliance newAppliance;

	private CreateTypeEnum upgradeType;

	private String applicationToBeUpgraded;

	/**
	 * Passed unchanged to upgradeApplianceConfiguration; it is set only through its setter and
	 * read nowhere else in this class.
	 */
	private Map<String, Host> moduleHostMapping;

	/* Application which will be eligible for deletion due to max inactive applications limit condition*/
	final Set<String> applicationsEligibleForDelete = new HashSet<String>();

	@Override
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getApplianceId() {
		return applianceId;
	}

	public void setApplianceId(int applianceId) {
		this.applianceId = applianceId;
	}

	public UserContext getUc() {
		return uc;
	}

	public void setUc(UserContext uc) {
		this.uc = uc;
	}

	public String getWorflowName() {
		return "UPGRADE";
	}

	@Override
	public WorkflowResult call() throws Exception {

		try {

			// doRun declares no checked exceptions, so any failure from a step arrives as a
			// runtime exception and lands in the catch below.
			doRun();

			notificationService.saveInfoNotification(this.getWorflowName(),
					"Upgrade of application is successful.", notification);

		} catch (Throwable t) {

			logger.error("Error in upgrade workflow for appliance id - "
					+ applianceId, t);
			notificationService.saveErrorNotification(this.getWorflowName(),
					"Upgrade of application has failed.", t, notification);

			// Rethrown wrapped so the caller sees the failure once the error notification is
			// stored.
			throw new RuntimeException(t);

		} finally {

			// Released on success and on failure alike.
			applianceNodeService.releaseApplianceLock(applianceId);

		}

		return new WorkflowResult();

	}

	private void doRun(){

		setNotificationObject(oldAppliance.getName(), applicationToBeUpgraded, null, uc);

		// Every step addresses the appliance by the old description's id. The applianceId field is
		// used only for logging and for releasing the lock.
		int oldApplianceId = oldAppliance.getApplianceId().intValue();

		// Step 1: Stop modules
		stopModules(oldApplianceId, uc);

		// Step 2: Remove Module serices
		removeModuleServices(oldApplianceId, uc);

		// Step 3: Uninstall old application modules
		uninstallOldApplicationModules(oldApplianceId, uc);

		// Step 4: Modify the configuration
		modifyConfiguration(oldAppliance, newAppliance, upgradeType, moduleHostMapping, uc);

	}

	private void modifyConfiguration(final Appliance oldAppliance,
									 final Appliance newAppliance, final CreateTypeEnum upgradeType, final Map<String, Host> moduleHostMapping,
									 final UserContext uc) {


		TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);

		transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);

		// Runs last, so the configuration changes only after modules are stopped, services removed
		// and old applications uninstalled. A failure here rolls back only this step.
		transactionTemplate.execute(new TransactionCallback<Object>() {

			@Override
			public Object doInTransaction(TransactionStatus status) {

				applianceNodeService.upgradeApplianceConfiguration(
						oldAppliance, newAppliance, applicationsEligibleForDelete,  moduleHostMapping, upgradeType,
						uc);

				return null;

			}

		});

	}

	private void removeModuleServices(final int applianceId, final UserContext uc) {

		TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);

		transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);

		transactionTemplate.execute(new TransactionCallback<Object>() {

			@Override
			public Object doInTransaction(TransactionStatus status) {
				ApplianceNode applianceNode = findApplianceNodeById(applianceId);

				// get hold on to old application that needs to be upgraded
				final ApplicationNode aNode = applianceNode.findApplicationNodeByName(applicationToBeUpgraded);

				Set<ModuleNode> modules = aNode.getModuleSet();

				for (ModuleNode mNode : modules) {

					// Only modules in INSTALLED state have their service removed; modules in any
					// other state are skipped.
					if(ModuleRuntimeState.INSTALLED.equals(mNode.getRuntimeStatus())) {

						removeModuleService(applianceId, aNode.getName(), mNode, uc);

					}

				}

				return null;

			}

		});

	}

	private void uninstallOldApplicationModules(final int applianceId, final UserContext uc) {

		TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);

		transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);

		transactionTemplate.execute(new TransactionCallback<Object>() {

			@Override
			public Object doInTransaction(TransactionStatus status) {
				ApplianceNode applianceNode = findApplianceNodeById(applianceId);

				// get hold on to old application that needs to be upgraded
				final ApplicationNode aNode = applianceNode.findApplicationNodeByName(applicationToBeUpgraded);

				String applicationType = aNode.getApplicationType();

				// get hold on to all the applications of the same type
				final Set<ApplicationNode> applicationNodes = applianceNode.findApplicationNodeByType(applicationType);

				// The TreeSet keeps ids in ascending order, so the descending iterator below
				// visits the highest ids first.
				TreeSet<Integer> oldApplicationIds = new TreeSet<Integer>();

				for(ApplicationNode applicationNode : applicationNodes) {
					oldApplicationIds.add(applicationNode.getId());
				}

				// A negative value skips the block below, so this run marks no application for
				// deletion.
				int maxInactiveApplicationVisible = applianceNodeService.getMaxInactiveApplicationVisible();

				// if a value exists for maxInactiveApplicationVisible
				if(maxInactiveApplicationVisible > -1) {

					// Drops the maxInactiveApplicationVisible highest ids from the set, and
					// whatever remains is marked for deletion. For ids {3, 5, 8, 12} and a limit
					// of 2, ids 12 and 8 are dropped, so applications 3 and 5 become eligible. A
					// limit of 0 drops nothing, so every application of this type becomes
					// eligible. A limit at or above the count empties the set.
					Iterator<Integer> iterator = oldApplicationIds.descendingIterator();

					// check for old applications which will no be visible as part of this upgrade
					for(int i = 0; iterator.hasNext() && i != maxInactiveApplicationVisible; i++) {

						iterator.next();
						iterator.remove();

					}

					for(Integer oldApplicationId : oldApplicationIds) {

						ApplicationNode applicationNode = applianceNode.findApplicationNodeById(oldApplicationId);
						applicationsEligibleForDelete.add(applicationNode.getName());

					}

				}

				// Every module of each eligible application is uninstalled, whatever its runtime
				// state. Nodes are looked up again by name because the set holds only names.
				for(String applicationName : applicationsEligibleForDelete) {
					ApplicationNode appNodeToBeDisabled = applianceNode.findApplicationNodeByName(applicationName);
					Set<ModuleNode> modules = appNodeToBeDisabled.getModuleSet();

					for(ModuleNode moduleNode : modules) {
						uninstallModule(applianceId, applicationName, moduleNode, true, uc);

					}
				}

				return null;

			}

		});

	}

	private ApplianceNode findApplianceNodeById(int applianceId) {

		return applianceNodeService.findApplianceNodeById(applianceId);

	}

	private void stopModules(final int applianceId, final UserContext uc) {

		TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);

		transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);

		transactionTemplate.execute(new TransactionCallback<Object>() {

			@Override
			public Object doInTransaction(TransactionStatus status) {
				ApplianceNode applianceNode = findApplianceNodeById(applianceId);

				final ApplicationNode aNode = applianceNode.findApplicationNodeByName(applicationToBeUpgraded);

				Set<ModuleNode> modules = aNode.getModuleSet();

				for (ModuleNode mNode : modules) {

					// Only RUNNING modules are stopped; modules in any other state are left alone.
					if(ModuleRuntimeState.RUNNING.equals(mNode.getRuntimeStatus())) {

						stopModule(applianceId, aNode.getName(), mNode, uc);

					}

				}

				return null;

			}

		});

	}

	public Appliance getOldAppliance() {
		return oldAppliance;
	}

	public void setOldAppliance(Appliance oldAppliance) {
		this.oldAppliance = oldAppliance;
	}

	public Appliance getNewAppliance() {
		return newAppliance;
	}

	public void setNewAppliance(Appliance newAppliance) {
		this.newAppliance = newAppliance;
	}

	public CreateTypeEnum getUpgradeType() {
		return upgradeType;
	}

	public void setUpgradeType(CreateTypeEnum upgradeType) {
		this.upgradeType = upgradeType;
	}

	public void setApplicationToBeUpgraded(String applicationToBeUpgraded) {
		this.applicationToBeUpgraded = applicationToBeUpgraded;
	}

	public String getApplicationToBeUpgraded() {
		return applicationToBeUpgraded;
	}

	public void setModuleHostMapping(Map<String, Host> moduleHostMapping) {
		this.moduleHostMapping = moduleHostMapping;
	}

}
