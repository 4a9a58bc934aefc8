package com.melnenix.echos.launcher;

/**
 * Thrown when the container EchOS is launched in is not configured as the launcher needs it.
 */
public class ConfigException extends Exception {
    private static final long serialVersionUID = 1L;
}
