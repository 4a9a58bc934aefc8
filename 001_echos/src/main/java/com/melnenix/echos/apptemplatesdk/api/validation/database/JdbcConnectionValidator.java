package com.melnenix.echos.apptemplatesdk.api.validation.database;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.PropertyGroup;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessageType;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessages;
import com.melnenix.echos.apptemplatesdk.api.validation.AttachmentProvider;
import com.melnenix.echos.apptemplatesdk.api.validation.Validator;

import java.sql.Connection;

/**
 * Checks a property group by opening and closing a JDBC connection built from its host, port,
 * database, user and password properties. The names of those properties can be changed with the
 * setters below.
 */
public class JdbcConnectionValidator implements Validator {

	private   String jdbcDriver;
	/**
	 * Placeholders #{host}, #{port} and #{database} in this template are replaced with the
	 * property values.
	 */
	private   String jdbcDriverUrlTemplate;
	private   String hostPropertyName = "host";
	private   String portPropertyName = "port";
	private   String databasePropertyName = "database";
	private   String userPropertyName = "user"; 
	private   String passwordPropertyName = "password"; 
	
	
	/**
	 * Returns fully qualified class name of JDBC driver.  ie com.mysql.jdbc.Driver
	 */
	public String getJdbcDriver() {
		return jdbcDriver;
	}
	/**
	 *  Set the fully qualified class name of JDBC driver.  ie com.mysql.jdbc.Driver
	 */
	public void setJdbcDriver(String jdbcDriver) {
		this.jdbcDriver = jdbcDriver;
	}
	/**
	 * Returns the property name of the database server's port property.
	 */
	public String getPortPropertyName() {
		return portPropertyName;
	}
	/**
	 * 	Sets the property name of the database server's port property.
	 */
	public void setPortPropertyName(String serverPortPropertyName) {
		this.portPropertyName = serverPortPropertyName;
	}
	/**
	 * Gets the jdbc driver url template.
	 */
	public String getJdbcDriverUrlTemplate() {
		return jdbcDriverUrlTemplate;
	}
	/**
	 * Template used to generate the JDBC driver URl.  ex jdbc:mysql://#{host}/#{database}
	 */
	public void setJdbcDriverUrlTemplate(String jdbcDriverUrlTemplate) {
		this.jdbcDriverUrlTemplate = jdbcDriverUrlTemplate;
	}
	
	/**
	 * Gets the Host Property name.
	 */
	public String getHostPropertyName() {
		return hostPropertyName;
	}
	/**
	 * Sets the Host Property name.
	 */
	public void setHostPropertyName(String hostPropertyName) {
		this.hostPropertyName = hostPropertyName;
	}
	/**
	 * Gets the property name for the database name.
	 */
	public String getDatabasePropertyName() {
		return databasePropertyName;
	}
	/**
	 * Sets the property name for the database name.
	 */
	public void setDatabasePropertyName(String databasePropertyName) {
		this.databasePropertyName = databasePropertyName;
	}
	/**
	 * Gets the user property name.
	 */
	public String getUserPropertyName() {
		return userPropertyName;
	}
	/**
	 * Sets the user property name.
	 */
	public void setUserPropertyName(String userPropertyName) {
		this.userPropertyName = userPropertyName;
	}
	/**
	 * Gets the password property name.
	 */
	public String getPasswordPropertyName() {
		return passwordPropertyName;
	}
	/**
	 * Sets the password property name.
	 */
	public void setPasswordPropertyName(String passwordPropertyName) {
		this.passwordPropertyName = passwordPropertyName;
	}
	/*
	 * (non-Javadoc)
	 * @see com.melnenix.echos.apptemplatesdk.api.validation.Validator#getName()
	 */
	public String getName() {
		return JdbcConnectionValidator.class.getName();
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean supports(Class<?> clazz) {

		// validate casts its target to PropertyGroup, so callers must check this first.
		return (PropertyGroup.class.isAssignableFrom(clazz));
	}
	public void validate(Object target, ValidationMessages errors) {
		
		// This cast is outside the try, so a wrong target type throws instead of becoming a
		// validation message.
		PropertyGroup group = (PropertyGroup)target;
		
		// Any of these is null when the group has no property of that name.
		String host = getPropertyValue(group,hostPropertyName);
		String port = getPropertyValue(group,portPropertyName);
		String database = getPropertyValue(group,databasePropertyName);
		String user = getPropertyValue(group,userPropertyName);
		String password = getPropertyValue(group,passwordPropertyName);
		
		// Any exception from building the URL, connecting or closing ends up as a single error on
		// the group. The raw exception text goes only into the internal message.
		try {
			String jdbcDriverUrl=null;
			try{
				JdbcDriverUrlTemplate t = new  JdbcDriverUrlTemplate(jdbcDriverUrlTemplate);
				jdbcDriverUrl = t.parse(host, port, database);
			}catch (Exception e){
				// The rethrown message lists the template and URL inputs but not the user or
				// password.
				String msg = new StringBuilder("Failed to build jdbcDriverUrl (")
								.append("jdbcDriverUrlTemplate=").append(jdbcDriverUrlTemplate)
								.append(", host=").append(host)
								.append(", port=").append(port)
								.append(", database=").append(database).toString();
				throw new RuntimeException(msg,e);
			}
			Connection c = JdbcUtils.getConnection(jdbcDriver, jdbcDriverUrl, user, password);
			c.close(); //don't care only care if connection was made.
		}catch (Exception e) {
			
			ValidationMessage error = new ValidationMessage();
			error.setMessage("Connection validation failed.");
			error.setInternalMessage(e.getMessage());
			error.setSeverity(ValidationMessageType.error);
			error.setTargetId(group.getId());
			errors.addError(error);
			
		}
	}
	
	/**
	 * Returns null when the property is absent, not an empty string.
	 */
	private String getPropertyValue(PropertyGroup g , String name){
		
		String value = null;
		
		Property p = g.findPropertyByName(name);
		if (p!=null){
			value = p.getValue();
		}
		return value;
	}
	/** {@inheritDoc} */
	@Override
	public boolean isUiValidator() {
		return false;
	}
	
	/** {@inheritDoc} */
	@Override
	public void setAttachmentProvider(AttachmentProvider provider) {
	}
}
