package com.melnenix.echos.installer.ui.progress;

import com.melnenix.echos.installer.InstallerApplication;
import com.melnenix.echos.installer.ui.error.ErrorArea;
import com.melnenix.echos.installer.ui.error.ErrorBean;
import com.melnenix.echos.server.api.domain.service.command.Command;
import com.melnenix.echos.server.api.domain.service.command.CommandEvent;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandService;
import com.melnenix.echos.server.api.domain.service.command.CommandStatus;
import com.melnenix.echos.server.api.domain.service.command.CommandStepResult;
import com.vaadin.Application;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal window that submits a command to the server and follows it in a {@link ProgressArea}
 * until it completes, then tells its {@link ProgressListener}s how it ended. Closing the window
 * (or pressing Abort) before the command completes stops following it.
 */
public class ProgressWindow extends Window {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(ProgressWindow.class);

    protected VerticalLayout mainLayout;
    protected ProgressArea progressArea;
    protected CommandKey cmdKey;

    private final String subject;
    private Button closeButton;
    private List<ProgressListener> listeners = new ArrayList<ProgressListener>();
    private volatile boolean finished;

    /**
     * @param caption the window caption
     * @param subject what the command processes, used in the status texts
     */
    public ProgressWindow(String caption, String subject) {
        super(caption);
        this.subject = subject;

        setModal(true);
        setClosable(true);
        setResizable(false);
        setWidth("500px");

        mainLayout = new VerticalLayout();
        mainLayout.setMargin(true);
        mainLayout.setSpacing(true);
        setContent(mainLayout);

        closeButton = new Button("Abort");
        closeButton.setDescription("Stop following the processing of " + subject);
        closeButton.addListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                close();
            }
        });
        mainLayout.addComponent(closeButton);
        mainLayout.setComponentAlignment(closeButton, Alignment.BOTTOM_RIGHT);

        addListener(new Window.CloseListener() {
            @Override
            public void windowClose(Window.CloseEvent e) {
                if (!finished) {
                    abort();
                }
            }
        });
        center();
    }

    public void addProgressListener(ProgressListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Submits the command and starts following it in the background.
     * 
     * @param commandService the service that runs the command
     * @param cmd the command
     */
    public void open(CommandService commandService, Command cmd) {
        Application application = InstallerApplication.getInstance();
        cmdKey = commandService.submit(cmd);
        CommandResult result = commandService.getState(cmdKey);
        progressArea = new ProgressArea("Processing " + subject, transformToInternal(result));
        mainLayout.addComponent(progressArea, 0);
        new ProgressThread(commandService, application).start();
    }

    /**
     * Called when the command completed without errors, before the listeners.
     */
    protected void onSuccess() {
    }

    private void complete(CommandResult result) {
        List<ErrorBean> errors = getErrorList(result);
        finished = true;
        closeButton.setCaption("Close");
        closeButton.setDescription("Close this window");
        if (errors.isEmpty() && CommandStatus.SUCCESS.equals(result.getStatus())) {
            progressArea.stopProgressWithStatus("Processing of " + subject + " finished successfully");
            onSuccess();
            fireComplete(ProgressStatus.SUCCEDED, errors);
        } else {
            progressArea.stopProgressWithStatus("Processing of " + subject + " finished with errors");
            if (!errors.isEmpty()) {
                mainLayout.addComponent(new ErrorArea(errors), mainLayout.getComponentIndex(closeButton));
            }
            fireComplete(ProgressStatus.FAILED_WITH_ERRORS, errors);
        }
    }

    private void fail(Exception e) {
        LOGGER.error("Server side error: " + e.getMessage(), e);
        finished = true;
        closeButton.setCaption("Close");
        progressArea.stopProgressWithStatus("Processing of " + subject + " failed: " + e.getMessage());
        fireComplete(ProgressStatus.FAILED_WITH_ERRORS, new ArrayList<ErrorBean>());
    }

    private void abort() {
        finished = true;
        if (progressArea != null) {
            progressArea.abortProgress();
            progressArea.stopProgressWithStatus("Processing of " + subject + " aborted");
        }
        fireComplete(ProgressStatus.ABORTED, new ArrayList<ErrorBean>());
    }

    private void fireComplete(ProgressStatus status, List<ErrorBean> errors) {
        for (ProgressListener listener : new ArrayList<ProgressListener>(listeners)) {
            listener.complete(status, errors);
        }
    }

    private List<ProgressStepBean> transformToInternal(CommandResult result) {
        List<ProgressStepBean> progressBeans = new ArrayList<ProgressStepBean>(result.getSteps().size());
        for (CommandStepResult step : result.getSteps()) {
            ProgressStepBean bean = new ProgressStepBean();
            bean.setId(step.getId());
            bean.setLabel(step.getLabel());
            bean.setStatus(ProgressStepBean.StepStatus.valueOf(step.getStatus().name()));
            progressBeans.add(bean);
        }
        return progressBeans;
    }

    private List<ErrorBean> getErrorList(CommandResult result) {
        List<ErrorBean> errorDTO = new ArrayList<ErrorBean>();
        for (CommandStepResult step : result.getSteps()) {
            for (CommandEvent event : step.getEvents()) {
                ErrorBean dto = new ErrorBean();
                dto.setId(new StringBuilder(String.valueOf(step.getId())).append(event.getSequenceId()).toString());
                dto.setFailedOperation(step.getLabel());
                dto.setHost(event.getIpAddress());
                dto.setMessage(event.getSummary());
                dto.setDetail(event.getDetail());
                if (event.getDetailType() != null) {
                    dto.setErrorType(ErrorBean.ErrorType.valueOf(event.getDetailType().name()));
                }
                errorDTO.add(dto);
            }
        }
        return errorDTO;
    }

    /**
     * Polls the state of the command and shows it, under the application's lock, until the
     * command completes or the window is closed.
     */
    private class ProgressThread extends Thread {
        private final CommandService commandService;
        private final Application application;

        public ProgressThread(CommandService commandService, Application application) {
            this.commandService = commandService;
            this.application = application;
        }

        @Override
        public void run() {
            try {
                while (!finished) {
                    CommandResult result = commandService.getState(cmdKey);
                    synchronized (application) {
                        if (finished) {
                            break;
                        }
                        progressArea.updateProgress(transformToInternal(result));
                        if (result.isComplete()) {
                            complete(result);
                            break;
                        }
                    }
                    sleep(500);
                }
            } catch (Exception e) {
                synchronized (application) {
                    if (!finished) {
                        fail(e);
                    }
                }
            }
        }
    }
}
