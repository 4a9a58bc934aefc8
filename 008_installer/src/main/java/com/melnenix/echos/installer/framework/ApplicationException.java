/*
 * Checked exception that carries only a message, used for controller build and lookup failures.
 */
package com.melnenix.echos.installer.framework;

public class ApplicationException extends Exception {

    public ApplicationException(String string) {
        super(string);
    }

}
