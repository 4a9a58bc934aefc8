/*
 * Host type entity that pairs a type name and an OS family with a VM template.
 */
package com.melnenix.echos.server.api.domain.model.host;

import com.melnenix.echos.server.api.core.framework.entity.BaseEntity;

public class HostType extends BaseEntity {

    private static final long serialVersionUID = -855035995513000588L;
    
    private String hostTypeName;
    private VMTemplate vmTemplate;
    private String osFamily;
    
    public VMTemplate getVmTemplate() {
        return vmTemplate;
    }
    public void setVmTemplate(VMTemplate vmTemplate) {
        this.vmTemplate = vmTemplate;
    }
    public String getHostTypeName() {
        return hostTypeName;
    }
    public void setHostTypeName(String hostTypeName) {
        this.hostTypeName = hostTypeName;
    }
    public String getOsFamily() {
		return osFamily;
	}
	public void setOsFamily(String osFamily) {
		this.osFamily = osFamily;
	}
    
    @Override
    public String toString() {
        // The VM template is included through its own toString, and a null template prints as
        // "null".
        return "HostType [hostTypeName=" + hostTypeName + ", vmTemplate=" + vmTemplate + ", osFamily=" + osFamily + "]";
    }
    
}
