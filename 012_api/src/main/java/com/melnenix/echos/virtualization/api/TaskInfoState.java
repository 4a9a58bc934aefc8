/*
 * States of an infrastructure task; constants are lower-case, unlike Java convention.
 */
package com.melnenix.echos.virtualization.api;

public enum TaskInfoState {
    error, queued, running, success
}
