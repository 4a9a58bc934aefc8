package com.melnenix.echos.installer.ui.progress;

/**
 * Final state of a progress followed in a {@link ProgressWindow}.
 */
public enum ProgressStatus {
    SUCCEDED, ABORTED, FAILED_WITH_ERRORS
}
