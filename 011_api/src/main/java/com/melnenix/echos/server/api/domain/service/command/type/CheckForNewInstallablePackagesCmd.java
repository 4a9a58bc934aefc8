package com.melnenix.echos.server.api.domain.service.command.type;

import com.melnenix.echos.server.api.domain.service.command.Command;

/**
 * Command to check for new installable packages.
 * 
 * 
 */
public class CheckForNewInstallablePackagesCmd extends Command {

    /**
     * Both flags start false, so a default command allows neither several packages per appliance
     * nor a forced reinstall.
     */
    private boolean allowMultipleAppliancePackages = false;

    /**
     * Does the command allow multiple Appliance packages for the same appliance?
     * 
     * @return true or false
     */
    public boolean isAllowMultipleAppliancePackages() {
        return allowMultipleAppliancePackages;
    }

    /**
     * Sets whether the command allows multiple Appliance packages for the same appliance.
     * 
     * @param isAllowUpdatesOnly true to allow multiple packages
     */
    public void setAllowMultipleAppliancePackages(boolean isAllowUpdatesOnly) {
        // The argument sets allowMultipleAppliancePackages, whatever its parameter name says.
        this.allowMultipleAppliancePackages = isAllowUpdatesOnly;
    }
    
    private boolean forceReinstallIfPackageExists = false;

    /**
     * If true, allow force reinstall. 
     * 
     * @return true or false
     */
    public boolean isForceReinstallIfPackageExists() {
        return forceReinstallIfPackageExists;
    }
    
    /**
     * Allow reinstall if package exists already.
     * @param forceReinstallIfPackageExists true to force the reinstall
     */
    public void setForceReinstallIfPackageExists(boolean forceReinstallIfPackageExists) {
        this.forceReinstallIfPackageExists = forceReinstallIfPackageExists;
    }

    @Override
    public String toString() {
        // Prints both flags, so a logged command shows which options it ran with.
        return "CheckForNewInstallablePackagesCmd [allowMultipleAppliancePackages=" + allowMultipleAppliancePackages
                + ", forceReinstallIfPackageExists=" + forceReinstallIfPackageExists + "]";
    }

}
