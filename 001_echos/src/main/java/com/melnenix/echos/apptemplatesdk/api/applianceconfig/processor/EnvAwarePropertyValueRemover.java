/*
 * Blanks the values of environment-aware properties passed to visit. Expression properties are
 * cleared through their raw value only when removeExpressions is set. Otherwise they are left
 * unchanged and logged at debug level.
 */
package com.melnenix.echos.apptemplatesdk.api.applianceconfig.processor;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Node;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;

import org.apache.log4j.Logger;

public class EnvAwarePropertyValueRemover
        extends ModuleNodesVisitor {

   
    static final private Logger logger = Logger.getLogger(EnvAwarePropertyValueRemover.class); //NOPMD
    /**
     * Off by default, so expressions are kept unless the caller enables this before the visit.
     */
    private boolean removeExpressions = false;

    
    @Override
    public void visit(Node node) {
        if (node instanceof Property) {
            Property p = (Property) node;
            // A null environmentAware flag counts as false. The null check must come before the
            // Boolean is unboxed, or unboxing null would throw.
            if (p.getPropertyTemplate().getEnvironmentAware() != null && p.getPropertyTemplate().getEnvironmentAware()) {
                
                // The expression test comes first, so an expression property never reaches
                // setValue.
                if (p.isExpression()) {
                    if (removeExpressions) {
                        p.setRawValue("");
                    } else {
                       logger.debug("will not remove expression from environment aware property. propertyName=" + p.getName() + ", rawValue=" + p.getRawValue());
                    }
                } else {
                    p.setValue("");
                }
                
                
            } 
            
        }
    }
    
    
    
    /**
     * @return the removeExpressions
     */
    public boolean isRemoveExpressions() {
        return removeExpressions;
    }



    /**
     * @param removeExpressions the removeExpressions to set
     */
    public void setRemoveExpressions(boolean removeExpressions) {
        this.removeExpressions = removeExpressions;
    }

}
