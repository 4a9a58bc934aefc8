package com.melnenix.echos.installer.ui.progress;

import com.melnenix.echos.installer.ui.error.ErrorBean;

import java.util.List;

/**
 * Listener notified when the progress followed in a {@link ProgressWindow} ends.
 */
public interface ProgressListener {

    /**
     * @param status how the progress ended
     * @param errors errors reported by the command's steps (empty when there were none)
     */
    void complete(ProgressStatus status, List<ErrorBean> errors);
}
