package com.melnenix.echos.apptemplatesdk.template.data.jdom.common;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.AttachmentPropertyTemplate;

import org.jdom.Element;

/**
 * Maps an AttachmentPropertyTemplate. The shared property fields come from the superclass helpers,
 * then the attachment fields follow.
 */
public class AttachmentPropertyTemplateJDomMapping extends PropertyTemplateJDomMapping {

	public Object fromElement(Element e) {
		return loadAttachmentProperty(e);
	}

	public Element toElement(String name, Object o) {
		return toElement(null, name, o);
	}

	/**
	 * Adds an AttachmentPropertyTemplate to the JDOM Element indicated.
	 * 
	 * @param parent
	 *            The JDOM Element to add the resulting data to. May be null if
	 *            only the return value is needed.
	 * @param name
	 *            The name to give the parent element for the resulting data.
	 * @param o
	 *            The AttachmentPropertyTemplate to convert. May be null, in
	 *            which case no content will be added.
	 * @return An Element which contains the contents of the original
	 *         AttachmentPropertyTemplate in JDOM form. The Element will have
	 *         the name specified in the name parameter. Will return null if
	 *         <code>o</code> is null.
	 */
	public Element toElement(Element parent, String name, Object o) {
		return addAttachmentPropertyContent(parent, name, (AttachmentPropertyTemplate) o);
	}

	AttachmentPropertyTemplate loadAttachmentProperty(Element e) {
		if (e == null)
			return null;

		AttachmentPropertyTemplate t = new AttachmentPropertyTemplate();

		// Shared fields are filled into the same instance before the attachment-specific ones.
		loadProperty(t, e);

		// A missing child gives null. Non-numeric text throws NumberFormatException.
		t.setMaxAttachmentSizeInKB(getLong(e, "maxAttachmentSizeInKB"));
		t.setFilename(getString(e, "filename"));
		t.setMimeType(getString(e, "mimeType"));
		// Defaults to an empty string when absent, so unlike the other strings it is never null
		// after loading.
		t.setNoAttachmentMessage(getString(e, "noAttachmentMessage", ""));

		return t;
	}

	private Element addAttachmentPropertyContent(Element parent, String name, AttachmentPropertyTemplate t) {
		if (t == null)
			return null;

		Element e = new Element(name);

		addPropertyContent(e, t);

		addContent(e, "maxAttachmentSizeInKB", t.getMaxAttachmentSizeInKB());
		addContent(e, "filename", t.getFilename());
		addContent(e, "mimeType", t.getMimeType());
		// An empty message is still written as an empty element, because only null values are
		// skipped.
		addContent(e, "noAttachmentMessage", t.getNoAttachmentMessage());

		if (parent != null)
			parent.addContent(e);

		return e;
	}

}
