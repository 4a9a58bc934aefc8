package com.melnenix.echos.installer;

/**
 * Flow of the installer wizard: a new installation of an appliance or an upgrade of a saved one.
 */
public enum InstallerMode {
    INSTALL, UPGRADE
}
