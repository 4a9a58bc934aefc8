/*
 * Hands the command-line arguments unchanged to the main method of the driver with the same name
 * in the validation package.
 */
package com.melnenix.echos.apptemplatesdk.api;

/**
 * Templates validation
 */
public class ModuleValidationDriver {
    public static void main(String[] args) {
        com.melnenix.echos.apptemplatesdk.api.validation.ModuleValidationDriver.main(args);
    }
}
