/*
 * Stops the host, baked-flag and module-state monitors in that order; each is skipped when its
 * field is null, so doStop can run even if a monitor was never injected.
 */
package com.melnenix.echos.server.core.service.bgprocessor;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stops background processor services
 */
public class ServiceStopper {

    @Autowired
    private HostMonitor hostMonitor;

    @Autowired
    private BakedFlagMonitor bakedMonitor;

    @Autowired
    private ModuleStateMonitor moduleMonitor;

    public void doStop() {
        if (hostMonitor != null)
            hostMonitor.stop();
        if (bakedMonitor != null)
            bakedMonitor.stop();
        if (moduleMonitor != null)
            moduleMonitor.stop();
    }
}
