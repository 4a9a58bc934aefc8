/*
 * Collects each Property passed to visit whose template is an AttachmentPropertyTemplate, and
 * returns them through getCollectedProperties. The application and module name filters and the
 * active-application filter come from ModuleNodesVisitor.
 */
package com.melnenix.echos.apptemplatesdk.api.applianceconfig.processor;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Node;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.AttachmentPropertyTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * Collect all Attachment Properties and return as a List
 * @see getCollectedProperties()
 */
public class AttachmentPropertyFinder
        extends ModuleNodesVisitor {
    /**
     * This class never clears the list, so reusing one finder for a second walk keeps the earlier
     * results.
     */
    private List<Property> collectedProperties = new ArrayList<Property>();

    @Override
    public void visit(final Node node) {
        if (node instanceof Property) {
            Property p = (Property) node;
            if (p.getTemplate() instanceof AttachmentPropertyTemplate) {
                this.collectedProperties.add(p);
            }
        }
    }

    /**
     * @return the collectedProperties
     */
    public List<Property> getCollectedProperties() {
        return collectedProperties;
    }


}
