/*
 * Unchecked exception, through VirtualizationApiException, for a virtual machine that could not be
 * found; takes a message only.
 */
package com.melnenix.echos.virtualization.api;

public class VirtualMachineNotFound extends VirtualizationApiException {
    
    private static final long serialVersionUID = 1L;

    public VirtualMachineNotFound(final String message) {
        super(message);
    }
}
