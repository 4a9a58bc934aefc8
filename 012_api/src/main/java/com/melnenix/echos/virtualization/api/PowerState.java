/*
 * Power states a virtual machine can report, held in VirtualMachineInfo.powerState.
 */
package com.melnenix.echos.virtualization.api;

public enum PowerState {
    poweredOff, poweredOn, suspended
}
