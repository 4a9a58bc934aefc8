/*
 * Tracks one job's messages and outcome. Each instance registers itself in a static, thread-safe
 * map under a random UUID, so other requests can find it with get. Workers append messages with
 * log and finish with one logResult call, and readers drain the collected messages with getLog.
 */
package com.melnenix.echos.installer.silent;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The JobState for a running job.
 */
public class JobState {

    /**
     * Entries are added by the constructor and removed only in finalize.
     */
    private static final Map<String, JobState> states = new ConcurrentHashMap<String, JobState>();
    /**
     * Volatile so the flags can be read without the lock; logResult writes success before running,
     * so a reader that sees running false also sees the final success value.
     */
    volatile boolean running = true;
    volatile boolean success = false; // if running == false
    private final String uuid;
    private ArrayList<String> log = new ArrayList<String>();
    private Property promptedProperty;
    private SilentInstallDriver.ApplianceConfigurationOverrides overrideProps;

    /**
     * Returns null for an id that was never registered or has been removed.
     */
    public static JobState get(final String uuid) {
        return states.get(uuid);
    }

    public JobState() {
        this.uuid = UUID.randomUUID().toString();
        states.put(uuid, this);
    }

    @Override
    public void finalize() {
        states.remove(uuid);
    }

    public synchronized void log(final String msg) {
        log.add(msg);
    }

    public synchronized void logResult(final String msg, final boolean success) {
        if (!running) {
            // A second logResult call throws, so a job can report its result only once.
            throw new IllegalStateException("Cannot call logResult() when a job is not running!");
        }
        this.success = success;
        this.running = false;
        log(msg);
    }

    public synchronized List<String> getLog() {
        // Hands over the current list and starts a new one, so each message is returned by exactly
        // one call, and a call with nothing new returns an empty list.
        final List<String> toSend = log;
        log = new ArrayList<String>();
        return toSend;
    }

    public String getUuid() {
        return uuid;
    }

    public Property getPromptedProperty() {
        return promptedProperty;
    }

    public void setPromptedProperty(final Property prop) {
        this.promptedProperty = prop;
    }

    public SilentInstallDriver.ApplianceConfigurationOverrides getOverrideProps() {
        return overrideProps;
    }

    public void setOverrideProps(final SilentInstallDriver.ApplianceConfigurationOverrides props) {
        this.overrideProps = props;
    }
}
