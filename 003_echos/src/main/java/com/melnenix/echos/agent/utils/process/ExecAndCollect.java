package com.melnenix.echos.agent.utils.process;

import com.melnenix.echos.common.ProcessStreamConsumer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class takes a OS command (like a shell script) to execute. And
 * the caller can easily gets the standard out and standard error of
 * the process as List<String> of lines via {@link #getOutLines()} and
 * {@link #getErrLines()} methods.
 * </p>
 * 
 * <p>If you only care about a special line in the output, you can use
 * the {@link #findUniqueOutLineWithPrefix(String)} method to retrieve
 * the result (as shown in the usage example)
 * </p>
 *
 * <p>Usage Example:
 * <pre>
 * ExecAndCollect prog = new ExecAndCollect("/usr/bin/ue -w -noheader -tw foo foo/bar baz -currentview");
 * prog.run();
 * final String prefix = "current vobsdir = ";
 * final String vobdir = prog.findUniqueOutLineWithPrefix(prefix).substring(prefix.length());
 * </pre>
 *
 */
public class ExecAndCollect {

    private static final Logger logger = LoggerFactory.getLogger(ExecAndCollect.class);
    
    /**
     * Stays -1 until run() reads an exit value from the process, so -1 also means run() has not
     * finished or failed before the process exited.
     */
    private int exitCode = -1;
    
    private String[] cmdarray;
    
    /**
     * Caps stdout and stderr separately; the shorter constructors pass Integer.MAX_VALUE, which in
     * effect means no cap.
     */
    private int maxLines = 0;
    
    /** 
     * How many milliseconds to wait before checking if a process is complete or not.
     */
    private int pause;
    
    private boolean complete;



    /**
     * Constructor
     *
     *@param  cmd     the command. This will be exploded by space to a command array internally
     */
    public ExecAndCollect(String cmd){
        // Splits on each single space, so quoted arguments are not kept together and double spaces
        // give empty tokens: "ls  -l" becomes ["ls", "", "-l"].
        this(cmd.split(" "));
    }
    
    /**
     * Constructor
     *
     * @param  cmdarray  the array of command tokens
     */
    public ExecAndCollect(String[] cmdarray) {
        this(cmdarray, Integer.MAX_VALUE);
    }
    
    /**
     * Constructor

     * @param  cmdarray  the array of command tokens
     * @param  maxLines  maximum number of lines to return for stdout or stderr 
     */
    public ExecAndCollect(String[] cmdarray, int maxLines) {
        this.cmdarray = cmdarray;
        this.maxLines = maxLines;
    }


    /**
     *  Returns the first stdout line that starts with the given prefix.
     * @param prefix the prefix to look for
     * @return the first matching line, or null if no line has this prefix
     */
    public String findUniqueOutLineWithPrefix(String prefix) {
        // Returns the first match and does not check that it is the only one; gives null when
        // nothing matches or when run() has not filled the lines yet.
        String match = null;
        for (String line : this.getOutLines()) {
            if (line.startsWith(prefix)) {
                match = line;
                break;
            }
        }
        return match;
    }
    
    /**
     * Raw bytes gathered by the consumer threads; they are turned into lines only after the
     * process exits.
     */
    private ByteArrayOutputStream stdoutBuf = new ByteArrayOutputStream();
    private ByteArrayOutputStream stderrBuf = new ByteArrayOutputStream();
    private List<String> stdoutLines = new ArrayList<String>();
    private List<String> stderrLines = new ArrayList<String>();

    /**
     * Empty until run() completes, then replaced by a new list, so a reference taken before run()
     * keeps showing the old, empty list.
     */
    public List<String> getOutLines(){
        return this.stdoutLines;
    }
    
    public List<String> getErrLines(){
        return this.stderrLines;
    }
  
    /** 
     * Start execution of new process.
     */
    public void run() {
        logger.info("spawning new process");
        
        OutputStream stdout = null;
        OutputStream stderr = null;
        Process proc = null;
        Thread stdoutThread = null;
        Thread stderrThread = null;
        ProcessStreamConsumer stdoutReader = null;
        ProcessStreamConsumer stderrReader = null;

        try {      
            // Initialize output streams
            stdout = new BufferedOutputStream(stdoutBuf);
            stderr = new BufferedOutputStream(stderrBuf);

            // Prepare and execute process
            Runtime rt = Runtime.getRuntime();
            proc = rt.exec(cmdarray);

            // Both pipes are drained at the same time on their own threads, so a child that fills
            // one pipe does not block while the other is being read.
            stdoutReader = new ProcessStreamConsumer("STDOUT", proc.getInputStream(), stdout);
            stderrReader = new ProcessStreamConsumer("STDERR", proc.getErrorStream(), stderr);
            stdoutThread = new Thread(stdoutReader);
            stdoutThread.start();
            stderrThread = new Thread(stderrReader);
            stderrThread.start();
            
            logger.info("waiting for process to complete");
            while (true) {
                try {
                    // "complete" status check mechanism here may be improved. 
                    exitCode = proc.exitValue();
                    complete = true;
                    logger.debug("process completed with exitCode=" + exitCode);
                } catch (IllegalThreadStateException e) {
                    logger.debug("process is still running");
                }
                
                if (complete) {
                    stdout.flush();
                    stderr.flush();
                    // Waits for the consumers to copy everything left in the pipes before the
                    // buffers are read.
                    stdoutThread.join();
                    stderrThread.join();

                    stdoutLines = readLines(stdoutBuf.toByteArray(), maxLines);
                    stderrLines = readLines(stderrBuf.toByteArray(), maxLines);
                    break;
                } else { // still running
                    try {
                        logger.debug("sleep for " + pause + " milliseconds");
                        Thread.sleep(pause);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure, such as exec being unable to start the command, is only logged.
            // exitCode then keeps its last value and the line lists stay empty.
            logger.error("caught unexpected exception: ", t);
        } finally {
            // Making sure non-Daemon process completes and releases system resources
            interruptQuietly(stdoutThread);
            interruptQuietly(stderrThread);
            // Closing the wrappers also flushes any bytes still buffered into the byte buffers.
            IOUtils.closeQuietly(stdout);
            IOUtils.closeQuietly(stderr);
            
            logger.info("finished executing task");
        }
    }

    /**
     * Decodes with the platform default charset and stops after max lines; with max=2, "a\nb\nc"
     * gives [a, b]. On IOException it returns the lines read so far.
     */
    private List<String> readLines(byte[] data, int max){
        List<String> lines = new ArrayList<String>();
        InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(data));
        BufferedReader br  = new BufferedReader(isr);
        try {
            String line = br.readLine();
            while(line!=null && (lines.size() < max)) {
                lines.add(line);
                line = br.readLine();
            }
        } catch (IOException e){
            logger.error("Failed to convert byte[] into List<String>",e);
        }
        return lines;
    }
    
    
    /**
     * Threads can be null when run() fails before they are created.
     */
    private void interruptQuietly(Thread thread){
        if (thread == null) {
            return;
        }
        
        try {
            if (thread.isAlive()){
                thread.interrupt();
            }
        } catch (SecurityException e){
            // don't throw exception
            // most likely you are not allowed to interrupt
        }
    }
    
    
    /**
     * Becomes true once an exit value has been read, which happens before the output lines are
     * collected.
     */
    public synchronized  boolean isComplete() {
        return complete;
    }
    
    public synchronized int getExitCode() {
        return exitCode;
    }
}
