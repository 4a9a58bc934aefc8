/*
 * Runs the installer step that checks the appliance state. It saves the current appliance and
 * resets modules whose installation directories are missing. It then asks the recovery service for
 * a state-update command and follows that command on a background thread, which polls its status
 * and feeds progress into the step view. Navigation is locked while a check runs. It is unlocked
 * by the view's success or failure callback, by the abort button, or when starting fails. Only one
 * check runs at a time: the first activation starts one, and later checks come from the start
 * button.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.installer.InstallerApplication;
import com.melnenix.echos.installer.framework.ApplicationException;
import com.melnenix.echos.installer.framework.MainApplicationController;
import com.melnenix.echos.installer.framework.StepController;
import com.melnenix.echos.installer.ui.GoToListener;
import com.melnenix.echos.installer.ui.progress.ProgressStepBean;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceStateRecoveryService;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandService;
import com.melnenix.echos.server.api.domain.service.command.CommandStatus;
import com.vaadin.ui.Button;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable(preConstruction=true)
public class ApplianceStateRecoveryController extends StepController implements GoToListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApplianceStateRecoveryController.class);
    
    @Autowired
    private ApplianceStateRecoveryService recoveryService;
    
    @Autowired
    private CommandService commandService;
     
    private MainApplicationController mainApplicationController;
    
    /**
     * Task of the current or last check, null until the first start; startStateCheck uses it to
     * refuse a second concurrent check, and the abort listener uses it to stop polling.
     */
    private ApplianceCheckStateTask validationThread;
    
    private boolean firstTime;
    
    private Button.ClickListener abortListener, startListener; 
    
    public ApplianceStateRecoveryController() {
        
        // Read through InstallerApplication's thread-local instance, so this constructor must run
        // on a thread where that instance is bound.
        mainApplicationController = InstallerApplication.getMainApplicationController();
        validationThread = null;
        firstTime = true;

        
        abortListener = new Button.ClickListener() {

            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Before any check has started, abort does nothing; otherwise it stops polling,
                // marks the progress aborted and unlocks navigation.
                if (validationThread!=null) {
                    validationThread.setAborted(true);
                    view.abortProgress();
                    mainApplicationController.enableNavigation(true);
                }
            }            
        };
        
        startListener = new Button.ClickListener() {

            @Override
            public void buttonClick(Button.ClickEvent event) {
                startStateCheck();
            }
            
        };
        
        setAbortListener(abortListener);
        setStartListener(startListener);
    }
    
    
    @Override
    public void activate() {
        super.activate();
        // Only the first visit to this step starts a check by itself; later visits wait for the
        // start button.
        if (firstTime) {
            startStateCheck();
        }
        firstTime = false;
    }
       
    private void saveAppliance() {
        
        Appliance currentAppliance = InstallerApplication.getMainApplicationController().getAppliance();
        // The appliance returned by the service replaces the controller's current one, so doStart
        // and later steps read the saved copy.
        Appliance newAppliance = recoveryService.saveAppliance(currentAppliance, false);

        InstallerApplication.getMainApplicationController().setAppliance(newAppliance, this);
    }
    
    private void startStateCheck() {
        // A click while a poll is still in progress is ignored.
        if (validationThread==null || !validationThread.isRunning()) {
            
            mainApplicationController.enableNavigation(false);
            
            try {
                doStart();
            } catch (RuntimeException e) {
                LOGGER.error("Server side error: " + e.getMessage(), e);
                mainApplicationController.enableNavigation(true);
                InstallerApplication.getInstance().getMainWindow().showNotification("Error: ",
                        String.valueOf(e.getMessage()), Window.Notification.TYPE_ERROR_MESSAGE);
            }
        }
    }
    
    private void doStart() {

        // Saving must come first because the appliance read on the next line is the one the
        // service returned.
        saveAppliance();
        
        Appliance appliance = mainApplicationController.getAppliance();
                        
        // Perform quick check to see if any of modules were installed to non-existing directories
        
        Map<Module,Boolean> foundInstallationMapping = recoveryService.checkInstallationDirs(appliance);
         
        for (Map.Entry<Module, Boolean> entry : foundInstallationMapping.entrySet()) {
            
            // A module with no installation directory found is reset to NOTINSTALLED; a found
            // module is marked uninstalled if a newer version exists.
            if (!entry.getValue()) {                
                recoveryService.resetModuleState(entry.getKey(), ModuleRuntimeState.NOTINSTALLED);
            } else {
                recoveryService.markUninstalledIfNewVersionExists(entry.getKey());
            }
        }
        
        validationThread = new ApplianceCheckStateTask(appliance);
              
        // Callbacks are set before the task starts because, when no command is needed, the task
        // completes the progress at once on this thread.
        view.setSuccessCallback(new StepView.Callback() {
            @Override
            public void callback() {
                mainApplicationController.enableNavigation(true);
                getNavigationController().setNextEnabled(true);
            }
        });
        
        view.setFailureCallback(new StepView.Callback() {
            @Override
            public void callback() {
                mainApplicationController.enableNavigation(true);
            }
        });
        
        validationThread.doStart();

        
    }
    
    private class ApplianceCheckStateTask extends Thread {
        
        private boolean running = false;
        private CommandResult result;
        private CommandKey cmdKey;
        private Appliance appliance;
        
        public ApplianceCheckStateTask(Appliance a) {
            this.appliance = a;
        }
        
        /**
         * Runs on the calling thread and starts the polling thread only after showing the
         * command's initial steps. A null key means nothing needs checking, so one successful step
         * is shown and completed without a thread. Any exception completes the progress with
         * errors.
         */
        public void doStart() {
            try {
                cmdKey = recoveryService.updateModuleState(appliance, true);

                if (cmdKey!=null) {
                    result = commandService.getState(cmdKey);
                    List<ProgressStepBean> progressSteps = (List<ProgressStepBean>) transformToInternal(result);
                    view.startProgress(progressSteps, true);
                    this.start();                    
                } else {
                    
                    // No module states needed to be updated.
                    
                    ProgressStepBean step = new ProgressStepBean();
                    step.setLabel("No modules require checking.");
                    step.setStatus(ProgressStepBean.StepStatus.SUCCESS);
                    List<ProgressStepBean> l = new ArrayList<ProgressStepBean>();
                    l.add(step);
                    view.startProgress(l, false);
                    view.completeProgress(false);                    
                }
            } catch (Exception e) {
                LOGGER.error("Server side error: " + e.getMessage(), e);
                view.completeProgress(true);
            }      

        }
        
        /**
         * Polls the command state every 500 ms and applies each result while holding the view's
         * monitor, until the result is complete or the task is aborted.
         */
        public void run() {
            running = true;
            
            try {
                
                while (this.isRunning()) {
                   result = commandService.getState(cmdKey);                  
                   synchronized (view) {
                       process(result);
                   }                   
                   
                   if (result.isComplete()) {
                       break;
                   }
                   
                   sleep(500);                                         
                }
                
                // A completed SUCCESS result finishes without errors. A completed non-success
                // result leaves running true and finishes with errors. After an abort with a
                // non-success result, nothing is reported here.
                if (CommandStatus.SUCCESS.equals(result.getStatus())) {
                    view.completeProgress(false);
                } else if (running) {
                    view.completeProgress(true);
                }
                
            } catch (Exception e) {
                LOGGER.error("Server side error: ", e);
                synchronized (view) {
                    view.completeProgress(true);
                }

            } finally {
                // Cleared in every case so startStateCheck can begin a new check afterwards.
                running = false;
            }
        }
        
        /**
         * The loop notices the cleared flag at its next test, after at most one more poll and
         * sleep.
         */
        public void setAborted(boolean b) {
            running = false;
        }
        
        public boolean isRunning() {
            return running;
        }
        
    }


    @Override
    public Logger getLogger() {
        return LOGGER;
    }


    @Override
    protected StepView buildView() {
        StepView theView = new StepView();

        theView.setProgressAreaName("Checking appliance state");
        theView.setAbortedMsg("Abort state check");
        theView.setFinishWithErrorMsg("Checking appliance state failed with errors");
        theView.setSuccessMsg("Successfully checked appliance state");
        theView.setStartButtonMsg("Checking appliance state", "Checking appliance state");
        theView.setAbortButtonMsg("Abort", "Abort state check");
        theView.setRetryButtonMsg("Retry", "Checking appliance state");
        return theView;
    }


    @Override
    public void gotoElement(Integer id, String msg) {
        try {
            mainApplicationController.gotoComponent(id , msg);                                             
          } catch (ApplicationException e) {
              showNotificationError(e.getMessage());
          }
    }

}
