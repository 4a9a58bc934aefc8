/*
 * Clears the validation messages held by each node passed to visit.
 */
package com.melnenix.echos.apptemplatesdk.api.applianceconfig.processor;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Node;

public class ValidationMessageRemover
    extends ModuleNodesVisitor {
    @Override
    public void visit(Node n) {
        n.clearMessages();
        
    }

}
