/*
 * Stand-in for the licence acceptance process of IBM's licence acceptance tool (com.ibm.lex.lapapp),
 * which is not available: it holds the texts that the LAP stand-in shows.
 */
package com.ibm.lex.lapapp;

import com.ibm.lex.lapapp.resource.LAPResources;

public class LicenseAcceptanceProcess {

    private final LAPResources resources;

    public LicenseAcceptanceProcess(LAPResources resources) {
        this.resources = resources;
    }

    public LAPResources getLAPResources() {
        return resources;
    }
}
