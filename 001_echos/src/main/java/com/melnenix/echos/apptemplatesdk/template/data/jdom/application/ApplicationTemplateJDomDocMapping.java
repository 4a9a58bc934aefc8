/*
 * Turns an ApplicationTemplate into pretty-printed XML text and back, using the element-level
 * ApplicationTemplateJDomMapping held in m. Writing builds a detached element tree, puts only the
 * root into the application-template namespace with prefix "t", and serializes it; no schema check
 * runs on output. Reading first validates the raw text against the bundled XSD, then parses the
 * text a second time with SAXBuilder and hands the root to the mapper. The header-only variant
 * runs the same validation but strips the bulky sections before mapping, so callers get just the
 * descriptive fields.
 */
package com.melnenix.echos.apptemplatesdk.template.data.jdom.application;

import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.xml.ApplicationTemplateXmlMapping;
import com.melnenix.echos.apptemplatesdk.utils.xml.XmlSchemaValidator;

import java.io.StringReader;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.SAXParseException;

public class ApplicationTemplateJDomDocMapping implements ApplicationTemplateXmlMapping {
		/**
		 * Classpath location of the XSD used by fromXML; it is looked up and read again on every
		 * call.
		 */
		private String templateSchemaResourceName = "/schemas/application-template-1.0.xsd";
		private ApplicationTemplateJDomMapping m = new ApplicationTemplateJDomMapping();
		
		public String toXML(ApplicationTemplate o) {
			//Generate into a doc
			Document doc = new Document();
			Namespace ns = Namespace.getNamespace("t", "http://com.melnenix.echos.apptemplatesdk/schema/application-template");
			Element root = m.toElement("applicationTemplate", o);
			// Only the root element is placed in this namespace; child elements built by the
			// mapper keep no namespace, so they print unqualified.
			root.setNamespace(ns);
			doc.setRootElement(root);
			//Generate out to a string
			Format outputFormat = Format.getPrettyFormat();
			// A fixed encoding declaration and "\n" line endings make the output text the same on
			// every platform.
			outputFormat.setEncoding("UTF-8");
			outputFormat.setLineSeparator("\n");
			XMLOutputter outputter = new XMLOutputter(outputFormat);
			return outputter.outputString(doc);
		}
		
		/**
		 * The whole document is still validated, including the sections that are discarded
		 * afterwards.
		 */
		public ApplicationTemplate fromXMLHeaderOnly (String text) {
			return fromXML(text, true);
		}
		
		public ApplicationTemplate fromXML (String text) {
			return fromXML(text, false);
		}

		private ApplicationTemplate fromXML(String text, boolean headerOnly) {
			//Validate against the schema
			URL schemaURL = this.getClass().getResource(this.templateSchemaResourceName);
			try {
				// If the schema resource is absent, getResource returns null and the failure
				// raised here goes to the generic validation-failure branch.
				String schema = IOUtils.toString(schemaURL.openStream(), "UTF-8");
				XmlSchemaValidator v = new XmlSchemaValidator();
				v.setClasspathResourceRoot("/schemas/");
				v.validateXmlDoc(text, schema);
			} catch (SAXParseException e) {
				// This catch must come before the broader Exception catch because
				// SAXParseException is a subclass; it copies the parser's position details into
				// the message.
				String errorDetails = "XML Parsing error:  Public ID: "+e.getPublicId()+" System ID: "+e.getSystemId()+" Line number: "+e.getLineNumber()+" Column number: "+e.getColumnNumber()+" Message: "+e.getMessage();
				throw new RuntimeException("Failed to validate application template xml document: "+errorDetails, e); 
			} catch (Exception e) {
				throw new RuntimeException("Failed to validate application template xml document", e); 
			}
			//Read in to a doc
			Document doc = loadDocFromString(text);
			//Convert into classes
			Element root = doc.getRootElement();
			// Sections are removed from the parsed tree only after validation, so the mapper finds
			// no such elements and property screens and module templates come back null.
			if (headerOnly) {
				//Remove elements we don't need
				root.removeContent(new ElementFilter("propertyScreens"));
				root.removeContent(new ElementFilter("moduleTemplates"));
				root.removeContent(new ElementFilter("validators"));
			}
			return (ApplicationTemplate)m.fromElement(root); 
		}

		private Document loadDocFromString(String text) {
			// Any parse failure, including malformed text, is rethrown as an unchecked
			// RuntimeException that carries the cause.
			SAXBuilder builder = new SAXBuilder();
			//Do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			StringReader input = new StringReader(text);
			Document xmlDoc = null;
			try {
				xmlDoc = builder.build(input);
			} catch (Exception e) {
				throw new RuntimeException("Failed to load XML document from text", e);
			}
			return xmlDoc;
		} 

}
