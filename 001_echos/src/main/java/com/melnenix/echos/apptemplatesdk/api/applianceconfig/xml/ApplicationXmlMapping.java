package com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;

/*
 * Defines methods used to map an Application java tree structure to / from XML. 
 */
public interface ApplicationXmlMapping
{

   /* 
    * Maps a Cloud Application object into XML format. 
    * 
    * @param Application application 
    * 
    * @return XML representation of the passed in Cloud Application
    */
   String toXML( Application application );


   /* 
    * Maps a given XML representation of an Application to 
    * while Application object.
    * 
    * @param xml XML representation of an Application.
    * 
    * @return Application version of 'xml' parameter. 
    */
   Application fromXML( String xml );

}
