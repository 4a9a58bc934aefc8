/*
 * Converts an appliance template object to and from XML text. Writing has
 * ApplianceTemplateJDomMapping build the element tree, moves the root into a prefixed namespace
 * and pretty-prints the document. Reading first validates the text against an XSD loaded from the
 * classpath, then parses it with SAXBuilder with external entities switched off. The root element
 * is then handed to the same mapping. Any failure in validation or parsing is rethrown as an
 * unchecked RuntimeException, so fromXML never returns a template from text that failed the
 * schema.
 */
package com.melnenix.echos.apptemplatesdk.template.data.jdom.appliance;

import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.xml.ApplianceTemplateXmlMapping;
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

public class ApplianceTemplateJDomDocMapping implements
        ApplianceTemplateXmlMapping {

    /**
     * Absolute classpath path of the XSD that fromXML validates against; the leading slash makes
     * getResource resolve it from the classpath root rather than from this class's package.
     */
    private String templateSchemaResourceName;

    /**
     * Element mapper used in both directions, so the element names written by toXML are the ones
     * fromXML reads.
     */
    private ApplianceTemplateJDomMapping m;

    public ApplianceTemplateJDomDocMapping() {
        this.templateSchemaResourceName = "/schemas/appliance-template-1.0.xsd";
        this.m = new ApplianceTemplateJDomMapping();
    }

    @Override
    public String toXML(final ApplianceTemplate o) {
        Document doc = new Document();
        Namespace ns = Namespace
                .getNamespace("t",
                        "http://com.melnenix.echos.apptemplatesdk/schema/appliance-template");
        // Only the root element is given the namespace; the children built by the mapping stay in
        // no namespace, which is what the mapping's name lookups expect on the way back in.
        Element root = this.m.toElement("applianceTemplate", o);
        root.setNamespace(ns);
        doc.setRootElement(root);

        Format outputFormat = Format.getPrettyFormat();
        // Pretty format indents the elements, while PRESERVE keeps text values such as help text
        // exactly as stored instead of trimming or collapsing their whitespace.
        outputFormat.setTextMode(Format.TextMode.PRESERVE);
        // outputString returns a Java String, so the encoding only sets what the XML declaration
        // says, not how characters are encoded.
        outputFormat.setEncoding("UTF-8");
        // A fixed line separator keeps the output the same on every platform.
        outputFormat.setLineSeparator("\n");
        XMLOutputter outputter = new XMLOutputter(outputFormat);
        return outputter.outputString(doc);
    }

    @Override
    public ApplianceTemplate fromXML(final String text) {

        // Always overwritten below; an exception leaves the method before it is read.
        ApplianceTemplate template = null;

        // getResource returns null when the XSD is missing from the classpath; the resulting
        // NullPointerException on openStream is caught by the generic handler and reported as a
        // validation failure.
        URL schemaURL = getClass().getResource(this.templateSchemaResourceName);
        try {
            String schema = IOUtils
                    .toString(schemaURL.openStream(), "UTF-8");
            XmlSchemaValidator v = new XmlSchemaValidator();
            v.setClasspathResourceRoot("/schemas/");
            // Both the document and the schema are passed as strings; any exception here stops the
            // method before the text is parsed into objects.
            v.validateXmlDoc(text, schema);
        } catch (SAXParseException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("XML Parsing error:  ")
                .append("Public ID: ").append(e.getPublicId())
                .append(" System ID: ").append(e.getSystemId())
                .append(" Line number: ").append(e.getLineNumber())
                .append(" Column number: ").append(e.getColumnNumber())
                .append(" Message: ").append(e.getMessage());
            throw new RuntimeException(
                    "Failed to validate appliance template xml document: "
                            + sb.toString(), e);
        } catch (Exception e) {
            throw new RuntimeException(
                    "Failed to validate appliance template xml document", e);
        }

        // xml validated by schema now come load the doc.
        Document doc = loadDocFromString(text);
        Element root = doc.getRootElement();
        // The mapping returns Object, so the cast relies on fromElement returning an
        // ApplianceTemplate.
        template = (ApplianceTemplate) this.m.fromElement(root);
        return template;
    }

    /**
     * Parses the already validated text into a JDOM document and wraps any JDOM or I/O failure in
     * a RuntimeException.
     */
    private Document loadDocFromString(final String text) {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities from the template text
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
