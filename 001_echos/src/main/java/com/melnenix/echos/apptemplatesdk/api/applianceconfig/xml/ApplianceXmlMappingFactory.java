package com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml;

import com.melnenix.echos.apptemplatesdk.applianceconfig.data.jdom.ApplianceJDomDocMapping;

/*
 * Factory to return a valid ApplianceXmlMapping. 
 */
public class ApplianceXmlMappingFactory {

	   /* 
	    * Returns the correct ApplianceXmlMapping to be used to marshall/unmarshall XML into Appliances. 
	    * 
	    * @return ApplianceXmlMapping 
	    */	
	public ApplianceXmlMapping getApplianceXmlMapping(){

		// Each call builds a new JDOM-based mapping, so callers never share one instance.
		return new ApplianceJDomDocMapping();
	}
	
	
	
	
}
