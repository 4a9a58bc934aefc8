/*
 * Converts an ExtensionTemplate to XML text and back through ExtensionTemplateJDomMapping,
 * following the same steps as the application and license document mappings. Output builds the
 * element tree, puts only the root into the extension-template namespace with prefix "t", and
 * pretty-prints it as UTF-8 with "\n" line endings. Input validates the raw text against the
 * bundled extension XSD, then parses it again into a JDOM document and maps its root. The element
 * mapper can also reject templates that nest extension package properties, on both write and read.
 */
package com.melnenix.echos.apptemplatesdk.template.data.jdom.application;

import com.melnenix.echos.apptemplatesdk.api.template.data.application.ExtensionTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.xml.ExtensionTemplateXmlMapping;
import com.melnenix.echos.apptemplatesdk.utils.xml.XmlSchemaValidator;

import java.io.StringReader;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.SAXParseException;

public class ExtensionTemplateJDomDocMapping implements
		ExtensionTemplateXmlMapping {
	
	/**
	 * Classpath path of the XSD, resolved again on each fromXML call.
	 */
	private String templateSchemaResourceName = "/schemas/extension-template-1.0.xsd";
	private ExtensionTemplateJDomMapping m = new ExtensionTemplateJDomMapping();

	public String toXML(ExtensionTemplate o) {
		//Generate into a doc
		Document doc = new Document();
		Namespace ns = Namespace.getNamespace("t", "http://com.melnenix.echos.apptemplatesdk/schema/extension-template");
		Element root = m.toElement("extensionTemplate", o);
		root.setNamespace(ns);
		doc.setRootElement(root);
		//Generate out to a string
		Format outputFormat = Format.getPrettyFormat();
		outputFormat.setEncoding("UTF-8");
		outputFormat.setLineSeparator("\n");
		XMLOutputter outputter = new XMLOutputter(outputFormat);
		return outputter.outputString(doc);
	}
	
	public ExtensionTemplate fromXML(String text) {
		// Validate against the schema
		URL schemaURL = this.getClass().getResource(this.templateSchemaResourceName);
		try {
			// A missing schema resource makes getResource return null, and the exception thrown
			// here is reported by the generic branch below.
			String schema = IOUtils.toString(schemaURL.openStream(), "UTF-8");
			XmlSchemaValidator v = new XmlSchemaValidator();
			v.setClasspathResourceRoot("/schemas/");
			v.validateXmlDoc(text, schema);
		} catch (SAXParseException e) {
			// Position details are copied from the exception into the message; this catch must
			// stay ahead of the broader Exception catch.
			String errorDetails = "XML Parsing error:  Public ID: "
					+ e.getPublicId() + " System ID: " + e.getSystemId()
					+ " Line number: " + e.getLineNumber() + " Column number: "
					+ e.getColumnNumber() + " Message: " + e.getMessage();
			throw new RuntimeException(
					"Failed to validate extension template xml document: " + errorDetails, e);
		} catch (Exception e) {
			throw new RuntimeException(
					"Failed to validate extension template xml document", e);
		}
		// Read in to a doc
		Document doc = loadDocFromString(text);
		// Convert into classes
		Element root = doc.getRootElement();
		return (ExtensionTemplate) m.fromElement(root);
	}

	private Document loadDocFromString(String text) {
		// A parse failure of any kind is rethrown as a RuntimeException that carries the cause.
		SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		StringReader input = new StringReader(text);
		Document xmlDoc = null;
		try {
			xmlDoc = builder.build(input);
		} catch (Exception e) {
			throw new RuntimeException("Failed to load XML document from text",
					e);
		}
		return xmlDoc;
	}

}
