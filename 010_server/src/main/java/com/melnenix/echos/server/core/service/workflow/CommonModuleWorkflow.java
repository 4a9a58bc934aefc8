package com.melnenix.echos.server.core.service.workflow;

import com.melnenix.echos.server.api.core.service.notification.Notification;
import com.melnenix.echos.server.api.core.service.notification.NotificationService;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.ModuleService;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The Class CommonModuleWorkflow has common code for usage between all of the module operation
 * workflows.
 */

public class CommonModuleWorkflow {

    /**
     * The appliance node service. The other services and the transaction manager are derived from it.
     */
    protected ApplianceNodeService applianceNodeService;

    /**
     * The module service. 
     */
    protected ModuleService moduleService;

    /**
     * The notification service. This is the basic service for reporting results back to the user of some workflow.
     */
    protected NotificationService notificationService;

    /**
     * The transaction manager. This is the main point to get a TransactionTemplate for doing work transactionally.
     */
    protected PlatformTransactionManager transactionManager;

    /**
     * The notification object filled in by the workflow to report its result.
     */
    protected Notification notification;

    /**
     * Gets the appliance node service. 
     *
     * @return the appliance node service
     */
    public ApplianceNodeService getApplianceNodeService() {
        return applianceNodeService;
    }

    /**
     * Sets the appliance node service and initialize all of the other fields which can be derived from the appliance node service.
     *
     * @param applianceNodeService the new appliance node service
     */
    public void setApplianceNodeService(ApplianceNodeService applianceNodeService) {
        // A null argument clears only this field. The transaction manager and the other derived
        // services keep whatever values they had before.
        this.applianceNodeService = applianceNodeService;

        if (applianceNodeService != null) {
            this.transactionManager = applianceNodeService.getTransactionManager();
            this.moduleService = applianceNodeService.getModuleService();
            this.notificationService = applianceNodeService.getNotificationService();
        }
    }

    /**
     * Sets the notification object. This blanks out an initializes a new notification object.
     *
     * @param applianceName the appliance name
     * @param applicationName the application name
     * @param moduleName the module name
     * @param uc the user context
     */
    protected void setNotificationObject(String applianceName, String applicationName, String moduleName, final UserContext uc) {
        // Replaces any earlier notification object. uc, its user and its customer must all be
        // non-null, or this throws a NullPointerException.
        notification = new Notification();
        notification.setApplianceName(applianceName);
        notification.setApplicationName(applicationName);
        notification.setModuleName(moduleName);
        notification.setTriggeredBy(uc.getUser().getId());
        notification.setCustomerId(uc.getCustomer().getId());
        notification.setSource("WORKFLOW");
    }

    /**
     * Common code to stop a module. The stop is requested in a new transaction if the module is
     * running, then this waits on the module so the call is synchronous.
     *
     * @param applianceId the appliance id
     * @param applicationName the application name
     * @param m the module
     * @param uc the user context
     * @return the transaction template, or null if the module was not running
     */
    public TransactionTemplate stopModule(final int applianceId, final String applicationName, final ModuleNode m,
            final UserContext uc) {
        TransactionTemplate transactionTemplate = null;

        // equals is called on the status itself, so a null runtime status throws here. Only a
        // RUNNING module is stopped; any other state returns null without waiting.
        if (m.getRuntimeStatus().equals(ModuleRuntimeState.RUNNING)) {
            transactionTemplate = new TransactionTemplate(transactionManager);
            // REQUIRES_NEW suspends any caller transaction, so the stop request commits on its own
            // before waitFor starts blocking.
            transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);

            transactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction(TransactionStatus status) {
                    moduleService.stopModule(applianceId, applicationName, m.getName(), uc);

                    return null;
                }
            });

            // the following makes stopModule synchronous
            try {
                // Blocks until the module reports INSTALLED. An interrupt while waiting is
                // rethrown as a RuntimeException.
                moduleService.waitFor(m.getId(), ModuleRuntimeState.INSTALLED);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return transactionTemplate;
    }

    /**
     * Disables a module of the application and waits for the disabled state.
     *
     * @param applianceId the appliance id
     * @param applicationName the application name
     * @param m the module
     * @param uc the user context
     * @return the transaction template
     */
    public TransactionTemplate removeModuleService(final int applianceId, final String applicationName, final ModuleNode m,
            final UserContext uc) {
        // Unlike the other operations, this one does not look at the module's current state. It
        // always requests the disable and then waits for DISABLED.
        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);

        transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);

        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                moduleService.disableModule(applianceId, applicationName, m.getName(), uc);

                return null;
            }
        });

        try {
            moduleService.waitFor(m.getId(), ModuleRuntimeState.DISABLED);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        return transactionTemplate;
    }

    /**
     * Common code to uninstall a module without keeping its host assigned.
     *
     * @param applianceId the appliance id
     * @param applicationName the application name
     * @param moduleNode the module node
     * @param uc the user context
     * @return the transaction template
     */
    public TransactionTemplate uninstallModule(int applianceId, String applicationName, ModuleNode moduleNode, final UserContext uc) {
        // Releases the host, because keepHostAssigned is passed as false.
        return uninstallModule(applianceId, applicationName, moduleNode, false, uc);
    }

    /**
     * Common code to uninstall a module.
     *
     * @param applianceId the appliance id
     * @param applicationName the application name
     * @param moduleNode the module node
     * @param keepHostAssigned the keep host assigned
     * @param uc the user context
     * @return the transaction template
     */
    public TransactionTemplate uninstallModule(final int applianceId, final String applicationName, final ModuleNode moduleNode,
            final boolean keepHostAssigned, final UserContext uc) {
        // The same template is used for both steps below, and each execute runs in its own new
        // transaction.
        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);

        ModuleRuntimeState runtimeState = moduleNode.getRuntimeStatus();
        final String moduleName = moduleNode.getName();

        // if this module is running, disabled or installed, uninstall it first
        if (ModuleRuntimeState.RUNNING.equals(runtimeState) || ModuleRuntimeState.DISABLED.equals(runtimeState)
                || ModuleRuntimeState.INSTALLED.equals(runtimeState)) {

            transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            transactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction(TransactionStatus status) {
                    moduleService.uninstallModule(applianceId, applicationName, moduleName, uc);
                    return null;
                }
            });

            // wait for the module to go to the Not Installed state
            try {
                // Blocks until NOTINSTALLED, so the node update only starts once the module has
                // reached that state.
                moduleService.waitFor(moduleNode.getId(), ModuleRuntimeState.NOTINSTALLED);

            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        // now update the module node for the uninstall
        transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                // Runs after the wait, in a separate transaction. If the uninstall transaction
                // fails, this update is never reached.
                moduleService.updateModuleNodeForUninstall(applianceId, applicationName, moduleName, uc, keepHostAssigned);
                return null;
            }
        });

        return transactionTemplate;
    }

    /**
     * Common code to start a module. Calling this method waits on the module, so the start is
     * synchronous.
     *
     * @param applianceId the appliance id
     * @param applicationName the application name
     * @param moduleNode the module node
     * @param uc the user context
     * @return the transaction template, or null if the module was not started
     */
    public TransactionTemplate startModule(final int applianceId, final String applicationName, final ModuleNode moduleNode,
            final UserContext uc) {
        final String moduleName = moduleNode.getName();
        ModuleRuntimeState runtimeState = moduleNode.getRuntimeStatus();
        TransactionTemplate transactionTemplate = null;

        // A module that is already RUNNING is asked to start again, then waited on for RUNNING.
        // Any other state returns null.
        if (ModuleRuntimeState.INSTALLED.equals(runtimeState) || ModuleRuntimeState.RUNNING.equals(runtimeState)) {

            // This template keeps the default REQUIRED propagation, so it joins a caller's
            // transaction if one is active instead of committing on its own.
            transactionTemplate = new TransactionTemplate(transactionManager);
            transactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction(TransactionStatus status) {
                    moduleService.startModule(applianceId, applicationName, moduleName, uc);
                    return null;
                }
            });

            try {
                moduleService.waitFor(moduleNode.getId(), ModuleRuntimeState.RUNNING);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return transactionTemplate;
    }

    /**
     * Common code to enable a module. Calling this method waits on the module, so the enable is
     * synchronous.
     *
     * @param applianceId the appliance id
     * @param applicationName the application name
     * @param m the module
     * @param uc the user context
     * @return the transaction template, or null if the module was not disabled
     */
    public TransactionTemplate enableModule(final int applianceId, final String applicationName, final ModuleNode m,
            final UserContext uc) {
        final String moduleName = m.getName();
        ModuleRuntimeState runtimeState = m.getRuntimeStatus();
        TransactionTemplate transactionTemplate = null;

        // Only a DISABLED module is enabled. Enabling returns it to INSTALLED, not RUNNING, so a
        // separate start is still needed to run it.
        if (ModuleRuntimeState.DISABLED.equals(runtimeState)) {

            transactionTemplate = new TransactionTemplate(transactionManager);
            transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            transactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction(TransactionStatus status) {
                    moduleService.enableModule(applianceId, applicationName, moduleName, uc);
                    return null;
                }
            });

            try {
                moduleService.waitFor(m.getId(), ModuleRuntimeState.INSTALLED);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return transactionTemplate;
    }
}
