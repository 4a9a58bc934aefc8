/*
 * Supplies the settings that property screens and groups share. These are an optional enable
 * expression or rule class, the enabled, visible-when-disabled and collapsible flags, and the
 * component license id that satisfies Licenseable.
 */
package com.melnenix.echos.apptemplatesdk.api.template.data.common;

/**
 * Base for templates that hold properties, with their enablement,
 * visibility and license settings.
 */
public abstract class PropertyContainer extends BaseTemplate implements Licenseable{

    private String enableIfExpression = null;
    /**
     * Enabled defaults to true, while visibleWhenDisabled and collapsible default to false; as
     * Boolean wrappers, all three also accept null through their setters.
     */
    private Boolean enabled = Boolean.TRUE; //The default value is true.
    private String enableRuleImplClass;
    private Boolean visibleWhenDisabled = Boolean.FALSE;
    private Boolean collapsible = Boolean.FALSE;
    /**
     * Read back through the Licenseable interface, which LicenseEnforcer.isLicensed accepts.
     */
    private String componentLicenseId;
    
    public String getComponentLicenseId() {
        return componentLicenseId;
    }

    public void setComponentLicenseId(String id) {
        this.componentLicenseId = id;
    }
    
    public String getEnableIfExpression() {
        return enableIfExpression;
    }

    public void setEnableIfExpression(String enableIfExpression) {
        this.enableIfExpression = enableIfExpression;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getEnableRuleImplClass() {
        return enableRuleImplClass;
    }

    public void setEnableRuleImplClass(String enableRuleImplClass) {
        this.enableRuleImplClass = enableRuleImplClass;
    }

    public Boolean getVisibleWhenDisabled() {
		return visibleWhenDisabled;
	}

	public void setVisibleWhenDisabled(Boolean visibleWhenDisabled) {
		this.visibleWhenDisabled = visibleWhenDisabled;
	}

	public Boolean getCollapsible() {
		return collapsible;
	}

	public void setCollapsible(Boolean collapsible) {
		this.collapsible = collapsible;
	}

}
