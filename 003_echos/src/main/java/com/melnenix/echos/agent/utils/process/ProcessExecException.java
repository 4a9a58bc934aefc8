/*
 * Unchecked exception, with a message and optional cause, thrown by spawnProcess for a null or
 * duplicate command key.
 */
package com.melnenix.echos.agent.utils.process;

public class ProcessExecException extends RuntimeException {

    public ProcessExecException(String msg) {
        super(msg);
    }
    
    public ProcessExecException(String msg, Throwable t) {
        super(msg, t);
    }
}
