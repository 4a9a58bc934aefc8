package com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml;

import com.melnenix.echos.apptemplatesdk.applianceconfig.data.jdom.ApplicationJDomDocMapping;

/*
 * Factory to return a valid ApplicationXmlMapping.
 */
public class ApplicationXmlMappingFactory
{

   /* 
    * Returns the correct ApplicationXmlMapping to be used to marshall/unmarshall XML into Applications. 
    * 
    * @return ApplicationXmlMapping 
    */
   public ApplicationXmlMapping getApplicationXmlMapping()
   {

       // Each call builds a new JDOM-based mapping, so callers never share one instance.
       return new ApplicationJDomDocMapping();
   }


}
