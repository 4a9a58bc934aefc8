/*
 * Finishes in two passes without doing any work. The first run schedules another run about 30
 * seconds later under the progress state "waiting_for_vmware", and any later run with a non-null
 * state reports SUCCESS. init and onTaskFail only log.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.Task;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoopTaskProcessor extends BaseTaskProcessor {
    private static final Logger logger = LoggerFactory.getLogger(NoopTaskProcessor.class);

    public NoopTaskProcessor() {
    }

    @Override
    public ExecutionResult run() {
        ExecutionResult eR = new ExecutionResult();
        if (task.getTaskProgressState() == null) {
            Calendar c = GregorianCalendar.getInstance();
            c.add(Calendar.SECOND, 30);
            eR.setNextRunAt(c.getTime());
            eR.setTaskProgressState("waiting_for_vmware");
            // A null result leaves the first pass with neither SUCCESS nor ERROR.
            eR.setResult(null);
        } else {
            eR.setResult(Result.SUCCESS);
        }
        return eR;
    }

    @Override
    public void setTask(Task task) {
        this.task = task;
    }

    @Override
    public void init() {
        logger.info("init invoked");
    }

    @Override
    public void onTaskFail() {
        logger.info("error handler invoked.");
    }

}
