/*
 * Validates an XML document string against an XSD schema string and signals failure by throwing
 * SAXException from validate. validateXmlDoc builds a W3C XML Schema factory whose resource
 * resolver is the inner ClasspathResourceResolver, so any schemas the main schema imports or
 * includes are loaded from the classpath. Relative system ids are prefixed with
 * classpathResourceRoot, which the resolver reads at resolution time, so the root must be set
 * before validation starts.
 */
package com.melnenix.echos.apptemplatesdk.utils.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.SAXException;

public class XmlSchemaValidator {

	/**
	 * With the default empty root, a relative system id is looked up relative to this class's
	 * package by getResourceAsStream.
	 */
	private String classpathResourceRoot = "";

	/**
	 * @return the classpathResourceRoot
	 */
	public String getClasspathResourceRoot() {
		return classpathResourceRoot;
	}

	/**
	 * @param classpathResourceRoot the classpathResourceRoot to set
	 */
	public void setClasspathResourceRoot(String classpathResourceRoot) {
		this.classpathResourceRoot = classpathResourceRoot;
	}

	public void validateXmlDoc(String doc, String docSchema) throws SAXException, IOException { 

		// Prepare the user document
		StringReader docReader = new StringReader(doc);
		Source docSource = new StreamSource(docReader);

		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		try {
			factory.setResourceResolver(new ClasspathResourceResolver());
		} catch (Exception e) {
			// The resolver constructor throws checked reflection exceptions, so they are rethrown
			// unchecked.
			throw new RuntimeException(e);
		}

		// Prepare the schema source
		StringReader schemaReader = new StringReader(docSchema);
		Source schemaSource = new StreamSource(schemaReader);
		Schema schema = factory.newSchema(schemaSource);

		Validator validator = schema.newValidator();
		// The user document must not pull in external DTDs or entities
		validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		validator.validate(docSource);
		
	}


	private class ClasspathResourceResolver implements LSResourceResolver {

		private DOMImplementationLS domImplementationLS;
		
		private ClasspathResourceResolver() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		    DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
		    // The "LS" feature asks the registry for a DOM Load and Save implementation, which is
		    // needed to create LSInput objects.
		    domImplementationLS = (DOMImplementationLS) registry.getDOMImplementation("LS");			
		}
		
		@Override
		public LSInput resolveResource(String type, String namespaceURI,
				String publicId, String systemId, String baseURI) {
			
			LSInput lsInput = domImplementationLS.createLSInput();
			InputStream is;
			String resourcePath = systemId;
			if(!systemId.startsWith("/")) {
				// For example, root "/schemas/" and system id "types.xsd" give
				// "/schemas/types.xsd"; an id starting with "/" is used unchanged as an absolute
				// classpath path.
				resourcePath = new StringBuilder(String.valueOf(classpathResourceRoot)).append(systemId).toString();
			}
			is = getClass().getResourceAsStream(resourcePath);
			lsInput.setByteStream(is);
			lsInput.setSystemId(systemId);

			return lsInput;
		}

	}

}
