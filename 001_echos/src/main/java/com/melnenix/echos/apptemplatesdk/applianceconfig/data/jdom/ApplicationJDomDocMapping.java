/*
 * Turns an Application into a pretty-printed XML string with an application root and parses such
 * text back, with ApplicationJDomMapping handling the element tree. Parsing turns off external
 * entities and DTD loading and wraps any build failure in a RuntimeException that carries the
 * cause.
 */
package com.melnenix.echos.apptemplatesdk.applianceconfig.data.jdom;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplicationXmlMapping;

import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ApplicationJDomDocMapping implements ApplicationXmlMapping {
	
	private ApplicationJDomMapping m = new ApplicationJDomMapping();
	
	public ApplicationJDomDocMapping() {
	}

	@Override
	public String toXML(Application o) {
		Document doc = new Document();
		Element root = m.toElement("application", o);
		doc.setRootElement(root);
		Format outputFormat = Format.getPrettyFormat();
		// PRESERVE stops the pretty format from trimming whitespace inside text values, so they
		// read back unchanged.
		outputFormat.setTextMode(Format.TextMode.PRESERVE);
		outputFormat.setEncoding("UTF-8");
		// Newlines are written as \n whatever the platform.
		outputFormat.setLineSeparator("\n");
		XMLOutputter outputter = new XMLOutputter(outputFormat);
		String text = outputter.outputString(doc);
		return text;
	}

	@Override
	public Application fromXML(String text) {
		Document doc = loadDocFromString(text);
		Element root = doc.getRootElement();
		// Unlike the appliance mapping, nothing marks this result as imported, and the root
		// element's name is not checked.
		Application a = (Application)m.fromElement(root);
		return a;
	}
	
	private Document loadDocFromString(String text) {
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities or DTDs from imported documents
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		StringReader input = new StringReader(text);
		Document xmlDoc = null;
		try {
			xmlDoc = builder.build(input);
		} catch (Exception e) {
			throw new RuntimeException( "Failed to load XML document from text", e);
		}
		return xmlDoc;
	}
}
