/*
 * Builds a JDBC URL by replacing the #{host}, #{port} and #{database} markers in the template; a
 * null database becomes an empty string.
 */
package com.melnenix.echos.apptemplatesdk.api.validation.database;

public class JdbcDriverUrlTemplate {

	private String template;
	public JdbcDriverUrlTemplate(String template){
		this.template=template;
	}
	
	public String parse(String host, String port, String database){
		
		// Values are used as regex replacement strings, so a $ or backslash in them is treated
		// specially.
		String t = template.replaceAll("\\#\\{host\\}", host);
		t = t.replaceAll("\\#\\{port\\}", port);
		t = t.replaceAll("\\#\\{database\\}", isNull(database,""));
		return t;
	}
	
	private String isNull(String value,String defaultValue){
		return ((value!=null)?value:defaultValue);
	}
	
	
}
