package com.melnenix.echos.apptemplatesdk.api.applianceconfig.processor;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Node;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Collect all Validation Messages and return a List of them.
 * @see getCollectedMessages()
 */
public class ValidationMessageFinder
        extends ModuleNodesVisitor {
    private List<ValidationMessage> collectedMessages = new ArrayList<ValidationMessage>();

    @Override
    public void visit(final Node node) {
        // Messages are taken from every visited node, not only from properties. The list is never
        // cleared, so visiting the same tree twice adds each message twice.
        collectedMessages.addAll(node.getMessages());
    }

    /**
     * @return the collectedMessages
     */
    public List<ValidationMessage> getCollectedMessages() {
        return collectedMessages;
    }


}
