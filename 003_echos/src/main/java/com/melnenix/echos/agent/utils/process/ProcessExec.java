package com.melnenix.echos.agent.utils.process;

import com.melnenix.echos.common.ProcessStreamConsumer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * The class that represents execution of some (external) program as separate process with possibility of control.
 * This class should be used when some kind of control over launched process is required (like intermediate output,
 * ability to cancel or wait for completion). Otherwise consider using {@link ExecAndCollect}.
 *
 */
public class ProcessExec implements Runnable {
    
    private static final Logger logger = LoggerFactory.getLogger(ProcessExec.class);
    
    private String[] cmdarray;
    
    /** 
     * The file to which stdout will be redirected.
     */
    private File stdoutFile;
    /** 
     * The file to which stderr will be redirected.
     */
    private File stderrFile;

    private File cmdDirFile;
    
    /**
     * File where exit code will be saved.
     * Can be null, if no information about exit code should be saved.
     * 
     * This file contains value only if process is complete.
     *  
     */
    private File exitCodeFile;
    
    /**
     * File that signals that process must be cancelled.
     * Can be null, if no cancellation signal should be sent to process. 
     */
    private File cancelRequestFlagFile;
    
    /**
     * Run from the finally block on every path, including a cancel before start and a failed exec.
     */
    private List<Runnable> postExecutionTasks;

    /** 
     * How many milliseconds to wait before checking if process is complete or not.
     */
    private int pause;
    
    private Map<String, String> env;
   
    
    private boolean complete;
    
    private boolean cancelled;
    
    /**
     * Integer.MIN_VALUE until the process exits, so it is not confused with a real exit code.
     */
    private int exitCode = Integer.MIN_VALUE;
    
 
    
    /**
     * Constructor
     *
     * Not part of public API
     *
     * @param params the execution parameters (command, working dir, output files, cancel flag file,
     *               pause, environment and post-execution tasks)
     */
    ProcessExec(ProcessExecParams params) {
        // The list and map held here are the same objects as in params, so changes to their
        // contents still reach this instance.
        this.cancelRequestFlagFile = params.getCancelRequestFlagFile();
        this.cmdarray = params.getExecCmdArray();
        this.cmdDirFile = params.getCmdDirFile();
        this.exitCodeFile = params.getExitCodeFile();
        this.stderrFile = params.getStderrFile();
        this.stdoutFile = params.getStdoutFile();
        this.pause = params.getPause();
        this.env = params.getExecEnv();
        this.postExecutionTasks = params.getPostExecutionTasks();

        // Checked after copying. The exit code file and the cancel flag file may be null, and
        // pause must be positive because it is the sleep between polls.
        Assert.notNull(this.cmdarray, "cmdarray value can't be null");
        Assert.notNull(this.cmdDirFile, "cmd dir file can't be null");
        Assert.notNull(this.stderrFile, "stderr file can't be null");
        Assert.notNull(this.stdoutFile, "stdout file can't be null");
        Assert.isTrue(this.pause > 0, "Pause should be a positive value");
    }
    
    public void run() {
        logger.info("spawning new process");
        
        OutputStream stdout = null;
        OutputStream stderr = null;
        
        try {
            // Checked before the output files are opened, so a command cancelled in advance
            // creates no output files, leaves complete false and still runs the post-execution
            // tasks.
            if (isCancelRequested()) {
                logger.info("Command cancelled already - won't start execution.");
                return;
            }
            
            
            // Initialize output streams
            stdout = new BufferedOutputStream(new FileOutputStream(stdoutFile));
            stderr = new BufferedOutputStream(new FileOutputStream(stderrFile));

            // Starts from the parent environment and overlays env, so a variable in env replaces
            // the inherited one with the same name.
            Map<String, String> sysEnv = new HashMap<String, String>(System.getenv());
            if (env != null) {
                sysEnv.putAll(env);
            }
            String [] envp = ProcessExecParams.buildEnvp(sysEnv);

            // Prepare and execute process
            logger.info("Process cmd: " + cmdarray);
            logger.info("Process environment: " + envp);
            logger.info("Process working dir: " + cmdDirFile.getAbsolutePath());
            
            Process proc = Runtime.getRuntime().exec(cmdarray, envp, cmdDirFile);

            ProcessStreamConsumer stdoutReader = new ProcessStreamConsumer("STDOUT", proc.getInputStream(), stdout);
            ProcessStreamConsumer stderrReader = new ProcessStreamConsumer("STDERR", proc.getErrorStream(), stderr);
            Thread stdoutThread = new Thread(stdoutReader);
            Thread stderrThread = new Thread(stderrReader);
            stdoutThread.start();
            stderrThread.start();
            
            logger.info("Waiting for process to complete");
            
            while (true) {
                try {
                    // exitValue throws IllegalThreadStateException while the process runs; that
                    // exception is what this polling loop relies on.
                    int eCode = proc.exitValue();
                    setComplete(true);
                    setExitCode(eCode);
                    logger.info("Process completed with exitCode=" + eCode + ", isCancelled=" + isCancelled());
                } catch (IllegalThreadStateException e) {
                    logger.info("Process is still running");
                }
                
                if (isComplete()) {
                    // The exit code file is written only after both consumer threads have
                    // finished.
                    stdoutThread.join();
                    stderrThread.join();
                    saveExitCodeInFileIfSpecified();
                    return; //done
                } else { // still running
                    // destroy is sent once. After that the loop keeps polling until the process
                    // actually exits, so a cancelled process still ends with complete true and a
                    // recorded exit code.
                    if (isCancelRequested()) {
                        if (!isCancelled()) {
                            logger.info("Cancel request received - attempting to terminate the process");
                            proc.destroy();
                            setCancelled(true);
                        }
                    }
                    
                    try {
                        logger.info("Going to sleep for " + pause + " milliseconds");
                        Thread.sleep(pause);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } catch (Throwable t) {
            // Errors are logged and not rethrown; the finally block still closes the streams and
            // runs the tasks.
            logger.error("Caught unexpected exception: ", t);
        } finally {
            // Release output streams and run post-execution tasks
            IOUtils.closeQuietly(stdout);
            IOUtils.closeQuietly(stderr);
            if (postExecutionTasks != null) {
                logger.info("Running post-execution tasks");
                for (Runnable r : postExecutionTasks) {
                    // Each task has its own try, so one failing task does not skip the ones after
                    // it; tasks run in list order.
                    try {
                        r.run();
                    } catch (Throwable t) {
                        logger.error("Error while running post-execution task", t); 
                    }
                }
            }
            logger.info("Finished executing task");
        }
    }
    
    /**
     * Writes the exit code as decimal text, such as "0" or "137". Nothing is written while the
     * process is incomplete.
     */
    private void saveExitCodeInFileIfSpecified() throws IOException {
        if (this.exitCodeFile != null) {
            if (isComplete()) {
                FileUtils.writeStringToFile(this.exitCodeFile, String.valueOf(getExitCode()));
            }
        } else {
            logger.info("exitCodeFile is not specified. Process exit code won't be saved into file");
        }
    }

    
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized int getExitCode() {
        return exitCode;
    }
    
    /**
     * With no flag file configured the process can never be cancelled; otherwise the file's
     * existence is checked on each poll.
     */
    private synchronized boolean isCancelRequested() {
        logger.info("checking if cancellation is requested");
        if (cancelRequestFlagFile == null) {
            logger.info("cancel request file is not configured - cancel cannot be requested for this process");
            return false;  //cancel is not configured for this process
        }
        logger.info("checking if file " + cancelRequestFlagFile.getAbsolutePath() + " exists");
        return cancelRequestFlagFile.exists();
    }

    private synchronized void setComplete(boolean complete) {
        this.complete = complete;
    }

    private synchronized void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    private synchronized void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }
}
