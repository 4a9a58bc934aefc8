package com.melnenix.echos.agent.utils.process;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Mutable holder. ProcessExec reads its fields once when it is constructed, so later setter calls
 * do not change an instance that already exists.
 */
public class ProcessExecParams {
    /**
     * The command type
     */
    private String commandType;
    /** 
     * The key identifying this process
     */
    private String commandKey;
    
    /** 
     * The command array which is passed to Runtime.exec directly 
     */
    private String[] execCmdArray;
    

    /**
     * Working directory of the command; ProcessExec rejects null.
     */
    private File cmdDirFile;
    
    /** 
     * The file to which stdout will be redirected.
     */
    private File stdoutFile;
    /** 
     * The file to which stderr will be redirected.
     */
    private File stderrFile;
    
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
     * How many milliseconds to wait before checking if process is complete or not.
     */
    private int pause;
    
    /**
     * Environment variables set specifically for this execution
     */
    private Map<String, String> execEnv;

    /**
     * Tasks that will be executed after command completion
     */
    private List<Runnable> postExecutionTasks;
    
    /**
     * 1 * 1000 = 1000 ms, so by default the process is polled once a second.
     */
    private int DEFAULT_PAUSE = 1 * 1000;
    
    public ProcessExecParams () {
        this.pause = DEFAULT_PAUSE;
    }
    
    /**
     * @return the commandType
     */
    public String getCommandType() {
        return commandType;
    }

    /**
     * @param command the commandType to set
     */
    public void setCommandType(String command) {
        this.commandType = command;
    }
    
    /**
     * @return the commandKey
     */
    public String getCommandKey() {
        return commandKey;
    }

    /**
     * @param key the commandKey to set
     */
    public void setCommandKey(String key) {
        // ProcessManager uses this as the map key; it must be non-null and not already registered.
        this.commandKey = key;
    }
    /**
     * @return the execCmdArray
     */
    public String[] getExecCmdArray() {
        return execCmdArray;
    }

    /**
     * @param cmd the execCmdArray to set
     */
    public void setExecCmdArray(String[] cmd) {
        this.execCmdArray = cmd;
    }
    
    /**
     * @return the cmdDirFile
     */
    public File getCmdDirFile() {
        return cmdDirFile;
    }

    /**
     * @param cmdDirFile the cmdDirFile to set
     */
    public void setCmdDirFile(File cmdDirFile) {
        this.cmdDirFile = cmdDirFile;
    }

    /**
     * @return the stdoutFile
     */
    public File getStdoutFile() {
        return stdoutFile;
    }

    /**
     * @param stdoutFile the stdoutFile to set
     */
    public void setStdoutFile(File stdoutFile) {
        this.stdoutFile = stdoutFile;
    }

    /**
     * @return the stderrFile
     */
    public File getStderrFile() {
        return stderrFile;
    }

    /**
     * @param stderrFile the stderrFile to set
     */
    public void setStderrFile(File stderrFile) {
        this.stderrFile = stderrFile;
    }

    /**
     * @return the exitCodeFile
     */
    public File getExitCodeFile() {
        return exitCodeFile;
    }

    /**
     * @param exitCodeFile the exitCodeFile to set
     */
    public void setExitCodeFile(File exitCodeFile) {
        this.exitCodeFile = exitCodeFile;
    }

    /**
     * @return the cancelRequestFlagFile
     */
    public File getCancelRequestFlagFile() {
        return cancelRequestFlagFile;
    }

    /**
     * @param cancelRequestFlagFile the cancelRequestFlagFile to set
     */
    public void setCancelRequestFlagFile(File cancelRequestFlagFile) {
        this.cancelRequestFlagFile = cancelRequestFlagFile;
    }

    /**
     * @return the pause
     */
    public int getPause() {
        return pause;
    }

    /**
     * @param pause the pause to set
     */
    public void setPause(int pause) {
        // Zero or negative values are accepted here but rejected when ProcessExec is constructed.
        this.pause = pause;
    }
    /**
     * @return the execEnv
     */
    public Map<String, String> getExecEnv() {
        return execEnv;
    }

    /**
     * @param env the execEnv to set
     */
    public void setExecEnv(Map<String, String> env) {
        this.execEnv = env;
    }
    
    /**
     * Each entry becomes "NAME=value" in the map's iteration order; {"LANG": "C"} gives
     * ["LANG=C"]. A null map gives null, which Runtime.exec treats as inheriting the parent
     * environment.
     */
    public static String[] buildEnvp(Map<String, String> env) {
        if (env == null) {
            return null;
        }
        String[] envp = new String[env.size()];
        int i = 0;
        for (Map.Entry<String, String> e : env.entrySet()) {
            envp[i] = e.getKey() + "=" + e.getValue();
            i++;
        }
        return envp;
    }
    
    public void setPostExecutionTasks(List<Runnable> postExecutionTasks) {
        this.postExecutionTasks = postExecutionTasks;
    }

    public List<Runnable> getPostExecutionTasks() {
        return this.postExecutionTasks;
    }
}
