package com.melnenix.echos.server.core.service.workflow;

import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.core.service.workflow.Workflow;
import com.melnenix.echos.server.api.core.service.workflow.WorkflowResult;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The Class RemoveModuleWorkflow is a common workflow for deleting module endpoints.
 */
public class RemoveModuleWorkflow extends CommonModuleWorkflow implements Workflow {

    /**
     * The Constant logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(RemoveModuleWorkflow.class);

    /**
     * The key. This is needed to track the workflow.
     */
    private String key;

    /**
     * The appliance id needed by this workflow.
     */
    private Integer applianceId;

    /**
     * The application name of the module to remove.
     */
    private String applicationName;

    /**
     * The module name to remove.
     */
    private String moduleName;

    /**
     * The uc needed to trigger this workflow.
     */
    private UserContext uc;

    /**
     * Gets the key.
     * 
     * @return the key
     */
    @Override
    public String getKey() {
        return key;
    }

    /**
     * Gets the workflow name.
     *
     * @return the workflow name
     */
    public String getWorflowName() {
        return "REMOVE MODULE";
    }

    /**
     * Same reporting pattern as disabling an application: a notification on success or failure, a
     * wrapped rethrow, and the lock always released.
     */
    @Override
    public WorkflowResult call() throws Exception {
        try {
            doRun();
            notificationService.saveInfoNotification(getWorflowName(), "Remove module operation is successful.", notification);
        } catch (Throwable t) {
            String contextInfo = new StringBuilder("applianceId: ").append(applianceId).append(", application: ")
                    .append(applicationName).append(", module: ").append(moduleName).toString();
            logger.error(new StringBuilder("Error in remove module workflow for ").append(contextInfo).toString(), t);
            notificationService.saveErrorNotification(getWorflowName(), "Remove module operation has failed.", t, notification);
            throw new RuntimeException(t);
        } finally {
            // release lock
            applianceNodeService.releaseApplianceLock(applianceId);
        }
        return new WorkflowResult();
    }

    /**
     * Put the correct information in the notification object to report the status of the
     * workflow.
     */
    private void populateNotificationObject() {
        // Uses the default REQUIRED propagation, so this joins a caller's transaction if one is
        // active.
        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);

        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                ApplianceNode applianceNode = applianceNodeService.findApplianceNodeById(applianceId);
                setNotificationObject(applianceNode.getName(), applicationName, moduleName, uc);
                return null;
            }
        });
    }

    /**
     * Do the step to uninstall and remove one module endpoint.
     *
     * @throws Exception the exception
     */
    private void doRun() throws Exception {
        final String contextInfo = new StringBuilder("applianceId: ").append(applianceId).append(", application: ").append(applicationName)
                .append(", module: ").append(moduleName).toString();

        logger.info("Remove module workflow starts. ( {} )", contextInfo);
        // Order matters: the module is uninstalled before its endpoint is removed from the
        // configuration. A failed uninstall stops the workflow before the configuration is
        // touched.
        populateNotificationObject();
        uninstallModule(contextInfo);
        removeModuleFromConfiguration();
        logger.info("Remove module workflow complete. ( {} ) ", contextInfo);
    }

    /**
     * Uninstall the module found in the appliance configuration.
     *
     * @param contextInfo the context info string
     */
    private void uninstallModule(String contextInfo) {
        // The outer transaction stays open while the inherited uninstall runs. That uninstall uses
        // REQUIRES_NEW transactions, which commit independently of this one, and it waits for
        // NOTINSTALLED.
        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);

        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                ApplianceNode applianceNode = applianceNodeService.findApplianceNodeById(applianceId);
                // The node is not null-checked. An unknown application or module name fails with a
                // NullPointerException, which call reports.
                ModuleNode moduleNode = applianceNode.findModuleNode(applicationName, moduleName);

                // Unboxing here throws if applianceId is null. This is the inherited four-argument
                // overload, so keepHostAssigned is false.
                uninstallModule(applianceId.intValue(), applicationName, moduleNode, uc);
                return null;
            }
        });
    }

    /**
     * Removes the module endpoint from the appliance configuration. This should typically only be
     * done after the module is stopped and uninstalled, but this is not enforced by the method
     * directly.
     */
    private void removeModuleFromConfiguration() {
        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);

        // Runs only after uninstallModule has returned. The module state is not checked again
        // here.
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                moduleService.removeModuleFromConfiguration(applianceId, applicationName, moduleName, uc);
                return null;
            }
        });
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
    public Integer getApplianceId() {
        return applianceId;
    }

    /**
     * Sets the appliance id.
     *
     * @param applianceId the new appliance id
     */
    public void setApplianceId(Integer applianceId) {
        this.applianceId = applianceId;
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

    /**
     * Gets the module name.
     *
     * @return the module name
     */
    public String getModuleName() {
        return moduleName;
    }

    /**
     * Sets the module name.
     *
     * @param moduleName the new module name
     */
    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * Gets the uc.
     *
     * @return the uc
     */
    public UserContext getUc() {
        return uc;
    }

    /**
     * Sets the uc.
     *
     * @param uc the new uc
     */
    public void setUc(UserContext uc) {
        this.uc = uc;
    }

}
