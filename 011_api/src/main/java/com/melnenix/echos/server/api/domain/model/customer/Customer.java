/*
 * Customer entity holding a name, the last update time and the updating user id, its appliance
 * nodes and a credential. Customers sort by name through compareTo.
 */
package com.melnenix.echos.server.api.domain.model.customer;

import com.melnenix.echos.server.api.core.framework.entity.BaseEntity;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;

import java.util.Date;
import java.util.Set;

public class Customer extends BaseEntity implements Comparable<Customer> {
    
    private static final long serialVersionUID = -87511949836988611L;
    
    public final static String INSTALLER_MODE_CUSTOMER_NAME = "Default";
    private String name;
    private Date updated;
    private int updatedby;
    /**
     * The setter stores the caller's set by reference, and the getter returns that same set.
     */
    private Set<ApplianceNode> applianceNodes;
    
    private CustomerCredential credential;  

    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
        
    public Date getUpdated() {
        return updated;
    }
    
    public void setUpdated(Date updated) {
        this.updated = updated;
    }
    
    public int getUpdatedBy() {
        return updatedby;
    }
    
    public void setUpdatedBy(int updatedby) {
        this.updatedby = updatedby;
    }

    public void setApplianceNodes(Set<ApplianceNode> applianceNodes) {
        this.applianceNodes = applianceNodes;
    }

    public Set<ApplianceNode> getApplianceNodes() {
        return applianceNodes;
    }

    public CustomerCredential getCredential() {
        return credential;
    }

    public void setCredential(CustomerCredential credential) {
        this.credential = credential;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Customer o) {
        // A null argument sorts before this customer, so compareTo returns a positive value
        // instead of throwing.
        if (o == null) {
            return 1;
        }
        // Ordering follows the natural String order of the names, which is case-sensitive, so "B"
        // sorts before "a".
        return name.compareTo(o.getName());
    }
  
}
