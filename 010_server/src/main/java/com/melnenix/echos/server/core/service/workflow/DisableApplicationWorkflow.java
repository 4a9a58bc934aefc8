package com.melnenix.echos.server.core.service.workflow;

import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.core.service.workflow.Workflow;
import com.melnenix.echos.server.api.core.service.workflow.WorkflowResult;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The Class DisableApplicationWorkflow has the steps to disable an application. This includes
 * stopping the modules, uninstalling them, then disabling the application in the appliance
 * configuration.
 */
public class DisableApplicationWorkflow extends CommonModuleWorkflow implements Workflow {

    /**
     * The Constant logger.
     */
    private static final Logger logger = Logger.getLogger(DisableApplicationWorkflow.class);

    /**
     * The key. This is needed to track the workflow.
     */
    private String key;

    /**
     * The appliance id for trying to disable the application.
     */
    private int applianceId;

    /**
     * The uc is information about the user that triggered the disabling the application. This would
     * be useful when notifying people about an successful or failed operation.
     */
    private UserContext uc;

    /**
     * Name of the application that is disabled.
     */
    private String applicationName;

    /**
     * Gets the key needed to track the workflow.
     * 
     * @return the key
     */
    @Override
    public String getKey() {
        return key;
    }

    /**
     * Sets the key needed to track the workflow.
     * 
     * @param key the new key
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Gets the appliance id.
     *
     * @return the appliance id
     */
    public int getApplianceId() {
        return applianceId;
    }

    /**
     * Sets the appliance id.
     *
     * @param applianceId the new appliance id
     */
    public void setApplianceId(int applianceId) {
        this.applianceId = applianceId;
    }

    /**
     * Gets the uc needed to trigger this workflow.
     * 
     * @return the uc
     */
    public UserContext getUc() {
        return uc;
    }

    /**
     * Sets the uc for which user is trying to run this workflow. This value is needed for low level
     * module services.
     * 
     * @param uc the new uc
     */
    public void setUc(UserContext uc) {
        this.uc = uc;
    }

    /**
     * Gets the workflow name.
     *
     * @return the workflow name
     */
    public String getWorflowName() {
        return "DISABLE APPLICATION";
    }

    /**
     * Every outcome is reported through notificationService. Any Throwable is rethrown wrapped in
     * a RuntimeException, and the appliance lock is released on success and on failure alike.
     */
    @Override
    public WorkflowResult call() throws Exception {
        try {
            doRun();
            notificationService.saveInfoNotification(getWorflowName(), "Disable application operation is successful.", notification);
        } catch (Throwable t) {
            logger.error("Error in Disable application workflow for appliance id - " + applianceId + ", applicationName -" +
                    applicationName, t);
            // If the failure happened before the notification object was set, the notification
            // passed here is null or left over from an earlier run of this instance.
            notificationService.saveErrorNotification(getWorflowName(), "Disable application operation has failed.", t, notification);
            throw new RuntimeException(t);
        } finally {
            // release lock
            applianceNodeService.releaseApplianceLock(applianceId);
        }

        return new WorkflowResult();
    }

    /**
     * Do the step needed to disable the application.
     */
    private void doRun() {
        // The order is: notification data, appliance load, stop every module, uninstall every
        // module, then change the configuration. The configuration is only changed once all
        // modules are uninstalled.
        pupulateNotificationObject();

        // Each step runs in its own committed transaction, so a later failure does not undo
        // modules that were already stopped or uninstalled.
        ApplianceNode applianceNode = validateApplicationForDisable();

        // get the applicationNode
        ApplicationNode appcnNode = applianceNode.findApplicationNodeByName(applicationName);

        // Every module is stopped before any module is uninstalled.
        for (ModuleNode moduleNode : appcnNode.getModuleSet()) {
            stopModule(applianceId, applicationName, moduleNode, uc);
        }

        for (final ModuleNode m : appcnNode.getModuleSet()) {
            // Uses the overload that releases each module's host.
            uninstallModule(applianceId, applicationName, m, uc);
        }

        modifyConfiguration(applianceId, applicationName, uc);
    }

    /**
     * Put the correct information in the notification object to report the status of the
     * workflow.
     */
    private void pupulateNotificationObject() {
        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
        transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                ApplianceNode applianceNode = applianceNodeService.findApplianceNodeById(applianceId);
                setNotificationObject(applianceNode.getName(), applicationName, null, uc);
                return null;
            }
        });
    }

    /**
     * Modify the appliance configuration to disable an application.
     *
     * @param applianceId the appliance id
     * @param applicationName the application name
     * @param uc the user context
     */
    private void modifyConfiguration(final int applianceId, final String applicationName, final UserContext uc) {
        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
        transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {

                applianceNodeService.disableApplicationInConfiguration(applianceId, applicationName, uc);
                return null;
            }
        });
    }

    /**
     * Loads the appliance node holding the application to disable.
     *
     * @return the appliance node
     */
    private ApplianceNode validateApplicationForDisable() {
        // Only loads the appliance node; no check is made here. The node is returned after its
        // transaction has committed and is used outside it.
        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
        transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        return transactionTemplate.execute(new TransactionCallback<ApplianceNode>() {
            @Override
            public ApplianceNode doInTransaction(TransactionStatus status) {
                ApplianceNode applianceNode = applianceNodeService.findApplianceNodeById(applianceId);
                return applianceNode;
            }
        });
    }

    /**
     * Gets the application name.
     *
     * @return the application name
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Sets the application name.
     *
     * @param applicationName the new application name
     */
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

}
