package com.melnenix.echos.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Spins to ensure the url eventually becomes available.
 */
public class UrlSpinner {
    /** Default timeout. */
    private static final long DEFAULT_TIMEOUT = 1000 * 60 * 10; // 10
                                                                // minutes

    /** The timeout in milliseconds. */
    private long timeout = DEFAULT_TIMEOUT;
    /** Flag telling both threads to stop. */
    private volatile boolean endTimer = false;
    /** The URL to check. */
    private URL url;
    /** The thread that polls the URL. */
    private Thread spinThread;
    /** The thread that shows the spinner and enforces the timeout. */
    private Thread timingThread;
    /** Flag specifying, if set, the success or failure of the spin. */
    private boolean success = false;

    /** Interface providing an external way of checking to continue. */
    private ExternalCheck ec = null;

    /**
     * Constructs a UrlSpinner for the specified URL. The default timeout is used.
     * 
     * @param url the URL to test
     */
    public UrlSpinner(URL url) {
        this(url, DEFAULT_TIMEOUT);
    }

    /**
     * Constructs a UrlSpinner for the specified URL.
     * 
     * @param url the URL to test
     * @param timeout the timeout in milliseconds
     */
    public UrlSpinner(URL url, long timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * Sets the external check as an alternative way of telling this thread to continue.
     * 
     * @param ec the external check
     */
    public void setExternalCheck(ExternalCheck ec) {
        this.ec = ec;
    }

    /**
     * Keeps spinning until connection is achieved or a timeout occurs.
     *
     * @return true if the system is up and false otherwise.
     */
    public boolean spin() {

        // starts the timer
        Timer waitingThread = new Timer();
        // The timer starts first. It waits 500 ms before it can touch spinThread.
        timingThread = new Thread(waitingThread);
        timingThread.start();

        // starts the spinner
        SpinWorker spinningThread = new SpinWorker();
        spinThread = new Thread(spinningThread);
        spinThread.start();

        // now wait for the two threads to stop
        try {
            // Interrupts of the caller are ignored, so spin returns only after both threads have
            // ended.
            spinThread.join();
        } catch (InterruptedException e) {
            //ignore
        }

        try {
            timingThread.join();
        } catch (InterruptedException e) {
            //ignore
        }

        // both threads are ended, so we're done
        return success;
    }

    /**
     * Thread that spins and sends a request to the desired url.
     */
    private class SpinWorker implements Runnable {
        public void run() {
            HttpURLConnection connection = null;
            boolean connected = false;

            while (!connected && !endTimer) {
                try {
                    connection = (HttpURLConnection)url.openConnection();
                    // Throws for a refused connection and for HTTP error statuses, so an error
                    // page does not count as up.
                    connection.getInputStream();
                    connected = true;
                } catch (IOException ioe) {
                    connected = false;

                    Object o = new Object();
                    synchronized (o) {
                        try {
                            // Waits 500 ms between attempts. The timer's interrupt cuts this
                            // short.
                            o.wait(500);
                        } catch (InterruptedException e) {
                            //ignore
                        }
                    }
                } finally {
                    if (connection != null) {
                        try {
                            // Runs after both outcomes. success becomes true only if the response
                            // body can be read.
                            cleanInputStream(connection.getInputStream());
                            success = true;
                        } catch (IOException e) {
                            connected = false;
                        }
                        
                        // getErrorStream may return null, which cleanInputStream ignores.
                        cleanInputStream(connection.getErrorStream());
                    }
                }
            }

            // Stops the timer once the URL answers or the deadline has passed.
            endTimer = true;
        }
    }
    
    /**
     * Drains the input stream.
     */
    private static void cleanInputStream(InputStream in){
        // Reads to end of stream. The stream is closed only after a read error.
        try{
            if(in != null){
                byte[] buff = new byte[1024];
                while(in.read(buff) > 0){}
            }
        }catch(IOException e){
            if(in != null){
                try{
                    in.close();
                }catch(IOException closeException){
                }
            }
        }
    }

    /**
     * Thread that just checks for a valid value for endTimer and writes a small indicator to standard out.
     */
    private class Timer implements Runnable {
        long start;

        public void run() {
            start = System.currentTimeMillis();

            // set up the wait stuff
            Object o = new Object();

            // some small char manipulation used for changing the character
            // that is written to console
            char backSpace = 8;
            char[] spinChars = {'/', '-', '\\', '|'};
            int idx = 0;
            boolean wroteChar = false;

            while (!endTimer) {
                // The backspace overwrites the previous spinner character in place.
                System.out.print(backSpace);
                System.out.print(spinChars[idx]);
                wroteChar = true;
                
                idx++;
                idx %= spinChars.length;
                System.out.flush();

                // do a wait, to allow threads to request locks
                synchronized (o) {
                    try {
                        o.wait(500);
                    } catch (InterruptedException e) {
                        //ignore
                    }
                }

                if (ec != null) {
                    if (!ec.doContinue()) {
                        System.err.println();
                        System.err.println(ec.getPrematureEndingMsg());
                        // With start = -1 the elapsed time exceeds any normal timeout, so the
                        // check below stops both threads in this same pass.
                        start = -1;
                    }
                }

                // On timeout, success stays false unless the worker already set it.
                if (System.currentTimeMillis() - start >= timeout) {
                    endTimer = true;

                    // we have a spin, so tell it to stop
                    synchronized (spinThread) {
                        spinThread.interrupt();
                    }
                }
            }

            // Covers the case where the worker set endTimer after the deadline passed.
            // Interrupting a finished thread has no effect.
            if (System.currentTimeMillis() - start >= timeout) {
                endTimer = true;

                // we have a spin, so tell it to stop
                synchronized (spinThread) {
                    spinThread.interrupt();
                }
            }

            // Erases the last spinner character.
            if (wroteChar) {
                // clean up everything
                System.out.print(backSpace);
                System.out.flush();
            }
            System.out.println();
        }
    }

    /** Interface for communicating with external code to figure out if this thread should continue. */
    public static interface ExternalCheck {
        /**
         * Method that tells the spinner whether it should continue.
         * 
         * @return true if the spinner should continue and false otherwise.
         */
        boolean doContinue();

        /**
         * The error message to print out when it is time to print an error indicating doContinue should
         * return false.
         * 
         * @return the error message to print out
         */
        String getPrematureEndingMsg();
    }
}
