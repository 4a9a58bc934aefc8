package com.melnenix.echos.server.core.service.task;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the controller's module states (remote states) to our runtime module
 * states, and runtime states back to remote states.
 *
 * @see com.melnenix.echos.server.core.service.task.RemoteModuleStates
 */
public class RemoteToRuntimeModuleStateMapping
{
    private Map<String,String> remoteToRuntimeMap;
    private Map<String,String> runtimeToRemoteMap;

    public RemoteToRuntimeModuleStateMapping()
    {
        // when a Runtime module asks the remote, the states are different -- there's a mapping

        this.remoteToRuntimeMap = new HashMap<String, String>();

        // Remote RUNNING corresponds to runtime STARTED; the other states keep the same name.
        this.remoteToRuntimeMap.put(RemoteModuleStates.RUNNING,      "STARTED");
        this.remoteToRuntimeMap.put(RemoteModuleStates.INSTALLED,    "INSTALLED");
        this.remoteToRuntimeMap.put(RemoteModuleStates.NOTINSTALLED, "NOTINSTALLED");
        this.remoteToRuntimeMap.put(RemoteModuleStates.DISABLED,     "DISABLED");

        // when we ask if the Runtime and Remote states are the same, use this mapping
        // note: we can lose states with this mapping (STOPPED and INSTALLED are treated as
        // equivalent).

        this.runtimeToRemoteMap = new HashMap<String, String>();

        this.runtimeToRemoteMap.put("STARTED",        RemoteModuleStates.RUNNING);
        this.runtimeToRemoteMap.put("INSTALLED",      RemoteModuleStates.INSTALLED);
        // Because of this entry, getValueForRuntimeState("INSTALLED") returns "INSTALLED" and
        // never "STOPPED".
        this.runtimeToRemoteMap.put("STOPPED",        RemoteModuleStates.INSTALLED);
        this.runtimeToRemoteMap.put("NOTINSTALLED",   RemoteModuleStates.NOTINSTALLED);
        this.runtimeToRemoteMap.put("DISABLED",       RemoteModuleStates.DISABLED);
    }

    /**
     * Returns the runtime state which corresponds to the given remote state, if
     * any.
     *
     * @param remoteState a remote state
     *
     * @return the runtime state, or null if the state does not correspond to any
     * runtime state
     */
    public String getValueForRuntimeState(String remoteState)
    {
        // The argument is a remote state. Unknown or null input returns null.
        return this.remoteToRuntimeMap.get(remoteState);
    }

    /**
     * Returns true if the given string is the name of a runtime state for which
     * there is a known remote state.
     * <p>
     * Note: this does not mean that the remote supports that particular state, it
     * just means we know of a corresponding representation if that state should exist
     * on the remote.
     *
     * @param runtimeState a runtime state
     * @return true if a corresponding remote state is known, false otherwise
     */
    public boolean supportsRuntimeState(String runtimeState)
    {
        // Null or unknown input returns false, since no such key is ever stored.
        return this.runtimeToRemoteMap.containsKey(runtimeState);
    }

    /**
     * Returns true if the given runtime state maps to the given remote state.
     * <p>
     * Note that STOPPED and INSTALLED runtime states both map to the INSTALLED
     * remote state.
     *
     * @param runtimeState a runtime state
     * @param remoteState a remote state
     *
     * @return true if the states correspond
     */
    public boolean statesEquivalent(String runtimeState, String remoteState)
    {
        // Null on either side never matches, not even when both are null.
        if ((runtimeState == null) || (remoteState == null))
        {
            return false;
        }

        String mappedRemoteState = this.runtimeToRemoteMap.get(runtimeState);

        if (mappedRemoteState == null)
        {
            return false;
        }

        // The comparison is exact and case-sensitive. For example, ("STOPPED","INSTALLED") is
        // true, but ("STOPPED","installed") is false.
        return (mappedRemoteState.equals(remoteState));
    }
}
