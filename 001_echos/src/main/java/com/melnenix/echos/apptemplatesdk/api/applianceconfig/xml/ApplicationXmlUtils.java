package com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * This class expose common methods used to marshall
 * / unmarshall a Cloud Application structure to XML.
 *
 */
public class ApplicationXmlUtils
{

   /**
    * Field initializers run in order; the factory must be declared before xmlMapping, which is
    * created from it.
    */
   private ApplicationXmlMappingFactory factory = new ApplicationXmlMappingFactory();
   private ApplicationXmlMapping xmlMapping = factory.getApplicationXmlMapping();


   public ApplicationXmlUtils()
   {
   }


   /**
    * Loads an Application structure from a given XML file and returns.
    *
    * When an Application is loaded from XML, the associated Application
    * Templates are also loaded from the Template Repository.  Application XML files do not
    * imbed full Templates, they only have references to them
    *
    * @param File ApplicationFile file with XML representation of an Application.
    * @param TemplateRepository tR 
    * @throws RuntimeException for all nested exceptions            
    * @throws RuntimeException When a needed Template could not be found
    * @return Application initialized from xml file and associated templates
    */
   public Application load( final File ApplicationFile, final TemplateRepository tR )
   {
      String text = null;
      // Any read failure is rethrown wrapped in a RuntimeException; the file is decoded as UTF-8.
      try
      {
         text = FileUtils.readFileToString( ApplicationFile, "UTF-8" );
      }
      catch ( Exception e )
      {
         throw new RuntimeException( e );
      }

      return load( text, tR );
   }


   /**
    * Loads an Application structure from a given XML stream and returns.
    *
    * When an Application is loaded from XML, the associated Application
    * Templates are also loaded from the Template Repository.  Application XML streams do not
    * imbed full Templates, they only have references to them
    *
    * @param String ApplicationXml an XML stream representing a Cloud Application
    * @param TemplateRepository tR repository the template is looked up in
    * @throws RuntimeException When a needed Template could not be found
    * @return Application loaded from given XML 
    */
   public Application load( final String ApplicationXml, final TemplateRepository tR )
   {
      Application loadedApplication = this.xmlMapping.fromXML( ApplicationXml );

      // locate the Application template
      ApplicationTemplate applicationTemplate = tR.getApplicationTemplate( loadedApplication.getTemplateKey() );
      // Only an exact key match is accepted here; unlike the appliance loader, there is no
      // fallback to the newest template version.
      if ( null == applicationTemplate )
      {
         throwMissingTemplateException( loadedApplication.getTemplateKey(), loadedApplication.getName(), "Application" );
      }
      else
      {
         // Templates are assigned only when a match was found, because the other branch always
         // throws.
         loadedApplication.assignTemplatesAfterLoad( applicationTemplate );
      }

      return loadedApplication;
   }


   /**
    * Always throws; when the key is null, the name and version part is left out of the message.
    */
   private void throwMissingTemplateException( final TemplateKey key, final String name, final String templateType )
   {
      String keyInfo = null;
      if ( null != key )
      {
         keyInfo = "Name: [" + key.getName() + "] Version: [" + key.getVersion() + "]";
      }
      String msg = "Could not find template for " + templateType + " \"" + name + "\"" + ((null != keyInfo) ? " " + keyInfo : "") + "\n" + "Please make sure this exists in your local package repository and then try again.";
      throw new RuntimeException( msg );
   }


   /**
    * Maps the given cloud Application to an XML string.
    *
    * @param Application Application
    * @return String formated XML string
    */
   public String toXML( final Application application )
   {
      return this.xmlMapping.toXML( application );
   }


   /**
    * Stores the cloud Application in the given XML file.  No clean up of the
    * file ahead of time is done, and the XML data wiil overwrite any previous content
    * of the file.
    *
    * @param File file             
    * @param Application application 
    * @throws RuntimeException wrapper for all exceptions
    */
   public void save( final File file, final Application application )
   {
      String data = toXML( application );
      try
      {
         // Replaces any existing file content, written as UTF-8; an IOException is wrapped in a
         // RuntimeException.
         FileUtils.writeStringToFile( file, data, "UTF-8" );
      }
      catch ( IOException e )
      {
         throw new RuntimeException( e );
      }
   }


}
