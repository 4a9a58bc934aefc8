/*
 * Holds the outcome shared between the client thread and its caller. setFailure records a message,
 * cause and exit code, and each later call replaces all three. An exit code of zero means no
 * failure.
 */
package com.melnenix.echos.launcher.silent;

public class SilentInstallResults {
    private volatile Throwable failureCause = null;
    private volatile String errorMsg = null;
    private volatile int exitCode = 0;

    public void setFailure(String error, Throwable t, int exitCode) {
        this.failureCause = t;
        this.errorMsg = error;
        this.exitCode = exitCode;
    }

    public void printFailure() {
        if (null != errorMsg) {
            System.err.println(errorMsg);
        }
        if (null != failureCause) {
            failureCause.printStackTrace();
        }
    }

    public boolean isError() {
        return exitCode != 0;
    }

    public int getExitCode() {
        return exitCode;
    }
}
