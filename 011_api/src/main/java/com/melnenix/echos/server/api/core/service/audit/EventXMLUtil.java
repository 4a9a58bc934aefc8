/*
 * Turns an EventChangeDetail into an XML string under an eventChangeDetail root and parses such
 * strings back, with EventJDomMapping doing the element mapping both ways.
 */
package com.melnenix.echos.server.api.core.service.audit;

import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class EventXMLUtil {
    private EventJDomMapping jDomMapping = new EventJDomMapping();
    
    
    
    public String toXML(EventChangeDetail o) {
        Document doc = new Document();
        Element root = jDomMapping.toElement("eventChangeDetail", o);
        doc.setRootElement(root);
        // Pretty printing with a fixed "\n" separator keeps line endings independent of the
        // platform; the encoding is written into the XML declaration.
        Format outputFormat = Format.getPrettyFormat();
        outputFormat.setEncoding("UTF-8");
        outputFormat.setLineSeparator("\n");
        XMLOutputter outputter = new XMLOutputter(outputFormat);
        return outputter.outputString( doc );
    }

    public EventChangeDetail fromXML(String text) {
        Document doc = loadDocFromString(text);
        // The root's name is not checked; any root is searched for eventChange children.
        Element root = doc.getRootElement();
        return (EventChangeDetail)jDomMapping.fromElement(root);
    }
    
  
    
    private Document loadDocFromString( String text ) {
        SAXBuilder builder = new SAXBuilder();
        // the documents written by toXML carry no DOCTYPE, so none is accepted (no external entities)
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        StringReader input = new StringReader( text );
        Document xmlDoc = null;
        try {
            xmlDoc = builder.build( input );
        } catch (Exception e) {
            throw new RuntimeException("Failed to load XML document from text", e);
        }
        return xmlDoc;
    }

    

}
