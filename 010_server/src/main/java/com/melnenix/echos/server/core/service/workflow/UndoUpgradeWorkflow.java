/*
 * Reverts an upgrade for a list of applications on one appliance, run as a workflow through
 * call(). The run is a fixed sequence of steps, each in its own new transaction: set the
 * notification target, stop and then uninstall every module of the listed applications, let the
 * appliance service undo the configuration, then enable the modules of every application that is
 * active afterwards. applianceId, applicationsToUndo and uc must be set before call(). The outcome
 * is saved as a notification, and the appliance lock is released on both paths.
 */
package com.melnenix.echos.server.core.service.workflow;

import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.core.service.workflow.Workflow;
import com.melnenix.echos.server.api.core.service.workflow.WorkflowResult;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class UndoUpgradeWorkflow extends CommonModuleWorkflow implements
		Workflow {
    
	private static final Logger logger = Logger
			.getLogger(UndoUpgradeWorkflow.class);

	private String key;

	private int applianceId;
	
	private List<Integer> applicationsToUndo;
	
	private boolean startModulesAfterUndo = false;

	private UserContext uc;

	/**
	 * Ids of all applications that are active once the configuration undo has run.
	 * modifyConfiguration fills it and installModuleServices reads it, so it stays null until that
	 * step has run.
	 */
	private Set<Integer> restoredApplications;

	/**
	 * Reloads the appliance through the service on every call instead of caching it, so each step
	 * sees the state that the previous committed transaction left.
	 */
	private ApplicationNode getApplicationNode(int applicationId) {
		ApplianceNode applianceNode = applianceNodeService
				.findApplianceNodeById(applianceId);
		return applianceNode.findApplicationNodeById(applicationId);
    }
	
	/**
	 * Stops every module of each listed application, whatever its current runtime state.
	 */
	private void stopModules() throws InterruptedException {
		for (Integer applicationId : applicationsToUndo) {
			ApplicationNode a = getApplicationNode(applicationId);
			String applicationName = a.getName();
			for(ModuleNode m : a.getModuleSet()) {
				stopModule(applianceId, applicationName, m, uc);
			}						
		}
	}
	
	private void uninstallModules() throws InterruptedException {
		for (Integer applicationId : applicationsToUndo) {
			ApplicationNode a = getApplicationNode(applicationId);
			String applicationName = a.getName();
			for(ModuleNode m : a.getModuleSet()) {
				uninstallModule(applianceId, applicationName, m, getUc());
			}						
		}		
	}
	
	private void modifyConfiguration() {
		// The service receives the same flag that later decides whether startModules runs.
		applianceNodeService.performUndoConfiguration(applianceId, applicationsToUndo, startModulesAfterUndo, uc);		
		
		ApplianceNode applianceNode = applianceNodeService
		.findApplianceNodeById(applianceId);
		// A fresh set on each run, holding every active application on the appliance and not just
		// those listed in applicationsToUndo.
		restoredApplications = new HashSet<Integer>();
		for (ApplicationNode app : applianceNode.getAllActiveApplicationNode()) {
			restoredApplications.add(app.getId());
		}		
	}
	
	private void installModuleServices() throws InterruptedException {
		for (Integer applicationId : restoredApplications) {
			ApplicationNode a = getApplicationNode(applicationId);
			String applicationName = a.getName();
			for(ModuleNode m : a.getModuleSet()) {
				enableModule(applianceId, applicationName, m, uc);				
			}						
		}		
	}
	
	private void startModules() throws InterruptedException {
		// Reached only when startModulesAfterUndo is true. The exception makes call() report
		// failure, although the earlier steps have already committed.
		throw new UnsupportedOperationException("Automatic START for modules after upgrad is not supported for now.");
	}
	
	@Override
	public String getKey() {
		return key;
	}

	public String getWorflowName() {
		return "UNDO UPGRADE";
	}

	
	@Override
	public WorkflowResult call() throws Exception {
		WorkflowResult r = null;
		try {
			// Each execute below uses REQUIRES_NEW, so each step commits on its own. If a later
			// step fails, the earlier ones stay committed and are not rolled back.
			TransactionTemplate transactionTemplate = new TransactionTemplate(
					transactionManager);
			
			transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			transactionTemplate.execute(new TransactionCallback<Object>() {
				@Override
				public Object doInTransaction(TransactionStatus status) {
					// The first listed application supplies the appliance and application names
					// for the notification. An empty list makes get(0) throw, and the workflow
					// fails before any module is touched.
					ApplicationNode applicationNode = getApplicationNode(applicationsToUndo.get(0));
					setNotificationObject(
							applicationNode.getApplianceNode().getName(), applicationNode.getName(),
							null, uc);
					return null;
				}
			});			
			
			transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			transactionTemplate.execute(new TransactionCallback<Object>() {
				@Override
				public Object doInTransaction(TransactionStatus status) {
					try {
						stopModules();
						return null;
					} catch (InterruptedException e) {
						// TransactionCallback cannot throw checked exceptions, so the interruption
						// is wrapped. The unchecked exception rolls back this step's transaction
						// and reaches the outer catch.
						throw new RuntimeException(e);
					}
				}
			});

			transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			transactionTemplate.execute(new TransactionCallback<Object>() {
				@Override
				public Object doInTransaction(TransactionStatus status) {
					try {
						uninstallModules();
						return null;
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			});

			// Must run after the uninstall step and before installModuleServices, which iterates
			// the set this step builds.
			transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			transactionTemplate.execute(new TransactionCallback<Object>() {
				@Override
				public Object doInTransaction(TransactionStatus status) {
					modifyConfiguration();
					return null;
				}
			});

			transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			transactionTemplate.execute(new TransactionCallback<Object>() {
				@Override
				public Object doInTransaction(TransactionStatus status) {
					try {
						installModuleServices();
						return null;
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			});
			
			if(startModulesAfterUndo) {
				transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
				transactionTemplate.execute(new TransactionCallback<Object>() {
					@Override
					public Object doInTransaction(TransactionStatus status) {
						try {
							startModules();
							return null;
						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						}
					}
				});				
			}
			
			r = new WorkflowResult();
			notificationService.saveInfoNotification(this.getWorflowName(),
					"Undo upgrade operation is successful.", notification);
		} catch (Throwable t) {
			// Any Throwable, wrapped interruptions included, is logged, stored as an error
			// notification and rethrown wrapped, so the caller sees the failure.
			logger.error("Error during undo upgrade workflow processing for appliance id -"
					+ applianceId, t);
			notificationService.saveErrorNotification(this.getWorflowName(),
					"Undo upgrade operation has failed.", t, notification);
			throw new RuntimeException(
					"Workflow failed with unexpected error.", t);
		} finally {
			// Runs on success and on failure alike, so the appliance lock is freed even when a
			// step throws.
			applianceNodeService.releaseApplianceLock(this.getApplianceId());
		}
		return r;
	}
	

	public List<Integer> getApplicationsToUndo() {
		return applicationsToUndo;
	}

	public void setApplicationsToUndo(List<Integer> applicationsToUndo) {
		this.applicationsToUndo = applicationsToUndo;
	}

	public boolean isStartModulesAfterUndo() {
		return startModulesAfterUndo;
	}

	public void setStartModulesAfterUndo(boolean startModulesAfterUndo) {
		this.startModulesAfterUndo = startModulesAfterUndo;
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

}
