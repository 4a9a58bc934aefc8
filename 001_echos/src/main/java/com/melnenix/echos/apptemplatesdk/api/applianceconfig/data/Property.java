package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.annotation.AnnotationType;
import com.melnenix.echos.apptemplatesdk.api.expression.ExpressionUtils;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplicationConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.util.StringUtils;

/**
 * User appliance configuration property
 */
public class Property extends BaseNode {
	
	// raw property value (may contain an expression). 
	//It contains string value when useInheritedValue flag is 'false'.
	// Otherwise it holds the value inherited from a parent property
	private String rawValue;
	
	private String valueLabel;
	
	private Object data;
	
	/**
	 * Indicates whether the value of a property is set by a reference to
	 * another property. If it is <code>false</code>, the value is not inherited
	 * from another property.
	 */
	private boolean useInheritedValue = false;
	

	/**
	 * Checks if the property has the given name
	 * 
	 * @param name a property name
	 * @return true if the names are equal
	 */
	public boolean containsName(String name) {
		return getName().equals(name);
	}

	/**
	 * Returns the property raw value. It may be an expression.
	 * @see #getValue()
	 * @return a property value
	 */
	public String getRawValue() {
		// While the inherited flag is set, each read replaces the stored raw value with a fresh
		// lookup. If no level supplies a value, the stored value becomes null, including one given
		// to newInstance.
		if (useInheritedValue) {
			rawValue = findInheritedRawValue();
		}
		return rawValue;
	}

	/**
	 * Tries to load the property raw value from different application levels
	 * (application, appliance, configured values).
	 * 
	 * @return a property raw value or null if it couldn't load the value from any of those levels
	 */
	private String findInheritedRawValue() {
		
		String value = null;
		// The lookup order is the owning application, then the appliance, then the configured
		// values. The first non-null result wins, so a parent property overrides any configured
		// value.
		value = findRawValueInheritedFrom(getApplication());
		
		if (value == null) {
			value = findRawValueInheritedFrom(getAppliance());
		}
		if (value == null) {
			List<PropertyValue> configuredProperties = findRelevantConfiguredProperties();
			value = findRawValueInheritedFrom(configuredProperties);
		}
		
		return value;
	}

	/**
	 * Identifies the most relevant collection of configured properties based on the current property level.
	 * 
	 * E.g., if the current property belongs to an application, then the configured properties from the application level
	 * are returned
	 * 
	 * @return running configuration properties
	 * @exception RuntimeException if can't identify the configuration level for the current property
	 */
	private List<PropertyValue> findRelevantConfiguredProperties() {
		
		List<PropertyValue> configuredProperties = null;
		
		// The module check comes first, so a property with both a module and an application
		// resolves against the module configuration.
		if (isLocalModuleProperty()) {
			Module m = getModule();
			String moduleName = m.getName();
			ModuleConfiguration mc = getAppliance().getApplianceTemplate().findModuleConfiguration(moduleName);
			configuredProperties = mc.getConfiguredProperties();
		} else if (isLocalApplicationProperty()) {
			Application app = getApplication();
			String applicationName = app.getName();
			ApplicationConfiguration ac = getAppliance().getApplianceTemplate().findApplicationConfiguration(applicationName);
			configuredProperties = ac.getConfiguredProperties();
		} else if (isLocalApplianceProperty()) {
			configuredProperties = getAppliance().getApplianceTemplate().getConfiguredProperties();
		} else {
			throw new RuntimeException("Failed to identify property level. propertyName:" + getName() + ", id:" + getId());
		}
		return configuredProperties;
	}
	
	/**
	 * Tests whether this property belongs to the Appliance group.
	 * You can use it to identify 'top-level' properties (vs. application- and module-specific props).
	 * 
	 * @return true if this property is from the Appliance-level
	 */
	private boolean isLocalApplianceProperty() {
		return (getModule() == null && getApplication() == null);
	}

	/**
	 * Tests whether this property belongs to the Application group.
	 * You can use it to identify an application-specific properties.
	 * 
	 * @return true if this property is from the Application level
	 */
	private boolean isLocalApplicationProperty() {
		return (getModule() == null && getApplication() != null);
	}

	/**
	 * Tests whether this property belongs to the Module group.
	 * You can use it to identify a module-specific properties.
	 * 
	 * @return true if this property is from the Module level
	 */
	private boolean isLocalModuleProperty() {
		return (getModule() != null);
	}

	/**
	 * Loads the property raw value from the provided collection. Iterates through the list of configured property values 
	 * until found a property with the same name, then returns its raw value. 
	 * 
	 * @param configuredProperties configured properties of either module, application, or appliance level
	 * @return a property value, or null if can't find property value in the provided collection
	 */
	private String findRawValueInheritedFrom(List<PropertyValue> configuredProperties) {
		
		if (configuredProperties != null) {
			
			for (PropertyValue pv : configuredProperties) {
				// The match is exact and case-sensitive, and only the first configured entry with
				// this name is used.
				if (pv.getName().equals(getName())) {
					return pv.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Loads a parent property raw value from the provided Component.
	 * 
	 * @see #findRawValueInheritedFrom(List)
	 * 
	 * @param parent a parent component to lookup a property to load the value from
	 * @return a property value, or null if there is no 'parent property' with the same name as this one in the provided parent component
	 */
	private String findRawValueInheritedFrom(Component parent) {
		
		if (parent != null) {
			List<Property> localProps = parent.getAllLocalProperties();
			for (Property p : localProps) {
				// The id check keeps this property from matching itself in its own parent.
				// Otherwise an inherited property would call its own getRawValue and recurse
				// without end.
				if (sameNameProperty(p)) {
					// This may resolve the parent's own inheritance in turn, so values can pass
					// down a chain of levels.
					return p.getRawValue();
				}
			}
		}
		return null;
	}

	/**
	 * Tests whether the provided property is a duplicate (by name) of this property, except the ID.
	 * 
	 * @param p a property which name is to check
	 * @return true if both properties have the same name but different IDs
	 */
	private boolean sameNameProperty(Property p) {
		return (p.getName().equals(getName()) && !p.getId().equals(getId()));
	}

	/**
	 * Sets the new property value. Fails to change the expression (use setRawValue for that).
	 * 
	 * @param value a new valid property value
	 * @exception RuntimeException if the property is an expression
	 */
	public void setValue(String value) {
		
		// This tests the stored raw value, not a fresh lookup, so for an inherited property it
		// reflects the last resolved value.
		if (isExpression()) {
			throw new RuntimeException("You shouldn't set values for expression properties. "
					+ "Use Property.setRawValue if you need to modify expression. "
					+ "Property name: "+name
					+ ", Current Property value: "+rawValue 
					+ ", New Property value: "+value);
		}
		
		String currentValue = getValue();
		// Nothing changes when the new value equals the current evaluated value. In that case an
		// inherited property keeps inheriting.
		if (currentValue == null || !currentValue.equals(value)) {
			setRawValue(value);
			setUseInheritedValue(false);
		}
	}

	/**
	 * Sets property raw value. 
	 * 
	 * @see #setValue(String)
	 * 
	 * @param value a property value, either static or expression
	 */
	public void setRawValue(String value) {
		// The inherited flag is left as it is. While it is true, the next getRawValue call
		// replaces the value stored here.
		this.rawValue = value;
	}

	public PropertyTemplate getPropertyTemplate() {
		return (PropertyTemplate) getTemplate();
	}
	
	private void setPropertyTemplate(PropertyTemplate propertyTemplate) {
		setTemplate(propertyTemplate);
	}

	void assignTemplatesAfterLoad(PropertyTemplate t) {
		setPropertyTemplate(t);		
	}	
	
	/**
	 * Returns this property contained within a Map object.
	 * 
	 * @return a map object with this property as a key-value pair
	 */
	public Map<String, String> saveToMap() {
		Map<String, String> props = new HashMap<String, String>();
		saveToMap(props);
		return props;
	}

	/**
	 * Puts this property into the provided Map object.
	 * <p>
	 * If a property value is null, the property won't be added to the Map object.
	 * 
	 * @param props map object where to put the property into
	 */
	public void saveToMap(Map<String, String> props) {
		String value = getValue();
		// Null values are skipped. An earlier entry under the same name is replaced.
		if (value != null) {
			String name = getName();
			props.put(name, value);
		}
	}

	/**
	 * Sets the property value after checking that the provided name matches the property name.
	 *
	 * @param name a property name
	 * @param value a new property value
	 * @exception IllegalArgumentException if the property name doesn't match the one provided
	 */
	public void setValue(String name, String value) {
		checkName(name);
		// Unlike setValue(String), there is no expression check and no comparison. The inheritance
		// flag is always cleared.
		rawValue = value;
		useInheritedValue = false;
	}

	/**
	 * Sets the property raw value after checking that the provided name matches the property name.
	 *
	 * @param name a property name
	 * @param value a property raw value
	 * @exception IllegalArgumentException if the property name doesn't match the one provided
	 */
	public void setRawValue(String name, String value) {
		checkName(name);
		// The inheritance flag is not touched, so an inherited property overwrites this value on
		// its next read.
		rawValue = value;
	}

	/**
	 * Tests whether the provided name matches the property name.
	 *
	 * @param name a property name
	 */
	private void checkName(String name) {
		if (!getName().equals(name)) {
			throw new IllegalArgumentException("Property name doesn't match. property name: "
					+ getName() + ", provided name: " + name);
		}
	}

	public static Property newInstance(PropertyTemplate t, IdGenerator idGenerator, String inheritedValue) {
		Property p = new Property();	
		p.setPropertyTemplate(t);
		p.setName(t.getName());
		p.setLabel(t.getLabel());
		p.setEnabled(t.getEnabled());
		
		// if an inherited value is given, store it as the raw value
		// and mark the value as inherited
		if (StringUtils.hasText(inheritedValue)) {
			p.setRawValue(inheritedValue);
			p.setUseInheritedValue(true);
		} else {
			p.setRawValue(t.getDefaultValue());
		}		
		
		p.setId(idGenerator.generateNodeId());
		return p;
	}

	@Override
	public void checkParentNodeType(Node node) {
		// getGroup casts the parent to PropertyGroup, so no other parent type is accepted.
		if (!(node instanceof PropertyGroup)) {
			throw new IllegalArgumentException("Only " + PropertyGroup.class.getSimpleName() + " allowed as parent node.");
		}
	}

	public void setGroup(PropertyGroup group) {
		this.setParent(group);
	}
	
	public PropertyGroup getGroup() {
		return (PropertyGroup) parent;
	}
	
	@Override
	public void addChild(Node node) {
		// Properties are leaves of the node tree.
		throw new UnsupportedOperationException("Operation is not supported for this node type.");
	}
		
	@Override
	public boolean allowsChildren() {
		return false;
	}
		
	public String getValueLabel() {
		return valueLabel;
	}

	public void setValueLabel(String valueLabel) {
		this.valueLabel = valueLabel;
	}
	
	/**
	 * A data payload could be used for conditional display of input elements, providing multi-path event handling, etc.
	 *
	 * @param data a data payload
	 */
	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * Returns a data payload set by the setData() method.
	 *
	 * @return a data payload set by the setData() method
	 */
	public Object getData() {
		return data;
	}

	/**
	 * Tests whether the property value is an expression.
	 *
	 * @return true if the property value is an expression
	 */
	public boolean isExpression() {
		return ExpressionUtils.isExpression(rawValue);
	}
	
	/**
	 * Returns the result of the expression property evaluation.
	 *
	 * @return a result of the expression property evaluation
	 */
	public String getExpressionValue() {
		return ExpressionUtils.evaluateExpression(rawValue, this, null);
	}

	/**
	 * Returns the property value.
	 *
	 * @return a property value
	 */
	public String getValue() {
		// getRawValue must run before isExpression, because isExpression reads the field this call
		// refreshes for inherited properties.
		String value = getRawValue();
		if (isExpression()) {
			value = getExpressionValue();
		}
		return value;
	}

	/**
	 * Tests whether the property value is secure or not.
	 *
	 * @return true if the property value is secure
	 */
	public boolean isSecure() {
		PropertyTemplate t = getPropertyTemplate();
		// When a template exists, its flag decides alone, and a null flag counts as false. The
		// "{secure}" prefix is checked only for properties without a template.
		if(t != null)
			return BooleanUtils.toBoolean(t.getSecure());
		String value = this.getRawValue();
        value = value != null ? value : getValue();
        if(value!=null)
        	return value.startsWith("{secure}");
		return false;		
	}
	
	/**
	 * Tests whether this property has the given annotation
	 *
	 * @param type an annotation type to check for its availability
	 * @return true if the property has the given annotation
	 */
	public boolean hasAnnotation(AnnotationType type) {		
		// The lookup uses the enum constant name, e.g. the exact spelling of type.name().
		if(getPropertyTemplate().findAnnotation(type.name())!=null)
			return true;
		return false;
	}
	
	/**
	 * Tests whether the property is read-only.
	 *
	 * @return true if the property is read-only.
	 */
	public boolean isReadOnly() {
		// An expression property is always read-only, whatever the template says.
		if(isExpression() || getPropertyTemplate().isReadonly())
			return true;
		return false;		
	}

	/**
	 * Returns the UI length of the property.
	 *
	 * @return a UI length of the property
	 */
	public UiControlLength getUiControlLength() {
		return getPropertyTemplate().getUiControlLength();
	}
	
	/**
	 * Returns the value of the <code>useInheritedValue</code> field.
	 *
	 * @return the value of the <code>useInheritedValue</code> field
	 */
	public boolean isUseInheritedValue() {
		return useInheritedValue;
	}

	/**
	 * Sets the value of the <code>useInheritedValue</code> field.
	 *
	 * @param inheritedValue a new value of the <code>useInheritedValue</code> field
	 */
	public void setUseInheritedValue(boolean inheritedValue) {
		this.useInheritedValue = inheritedValue;
	}
	
	@Override
	public String toString() {
		// Building this text evaluates expressions and, for inherited properties, refreshes the
		// stored raw value.
		return "Name=" + name + " Value=" + getValue() + " RawValue=" + getRawValue();
	}
}
