/*
 * Parses and builds keys of the form VM name, ":", vCenter task key, so a task can be addressed
 * through the VM it ran on.
 */
package com.melnenix.echos.virtualization.vmware;

import com.melnenix.echos.virtualization.api.VirtualizationApiException;

class TaskKey {

    TaskKey(String taskKey) {
        init(taskKey);
    }

    TaskKey() {
        super();
    }

    private void init(String taskKey) {
        // split drops trailing empty parts, so exactly one colon with text after it is required.
        // "web01:task-42" parses, "web01:" and "a:b:c" throw, and ":task-42" gives an empty VM
        // name. Null input throws NullPointerException.
        String[] taskKeyParts = taskKey.split(DELIMITER);
        if (taskKeyParts.length != 2) {
            throw new VirtualizationApiException("Invalid key format." + " <VirtualMachineName>::<vCenterTaskKey>");
        }
        this.vmName = taskKeyParts[0];
        this.viTaskKey = taskKeyParts[1];
    }

    String vmName = null;
    String viTaskKey = null;

    final String DELIMITER = ":";

    /**
     * Both parts must be set, either by parsing or by the two setters.
     */
    public String getTaskKey() {
        if (vmName == null || viTaskKey == null) {
            throw new VirtualizationApiException("Can't create key value " + "because one of the components " + "is not provided.");
        }
        return vmName + DELIMITER + viTaskKey;
    }

    public void setTaskKey(String value) {
        init(value);
    }

    public String getVmName() {
        return vmName;
    }

    public String getViTaskKey() {
        return viTaskKey;
    }

    public void setViTaskKey(String viTaskKey) {
        this.viTaskKey = viTaskKey;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }
}
