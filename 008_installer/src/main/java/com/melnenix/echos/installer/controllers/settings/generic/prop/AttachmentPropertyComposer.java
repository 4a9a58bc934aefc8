/*
 * Backs an attachment property with an AttachmentField set up from the template's filename, MIME
 * type, size limit in KB and empty-state text; the field exists only after build().
 */
package com.melnenix.echos.installer.controllers.settings.generic.prop;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.AttachmentPropertyTemplate;
import com.melnenix.echos.installer.ui.attachment.AttachmentField;
import com.vaadin.ui.Field;

import org.apache.commons.lang.StringUtils;

public class AttachmentPropertyComposer extends PropertyComposer{

	private AttachmentField field;
	
	@Override
	public Field getView() {
		return field;
	}
	
	@Override
	public void build()
	{
		super.build();
		AttachmentPropertyTemplate template = (AttachmentPropertyTemplate)getProperty().getPropertyTemplate();
		field = new AttachmentField();
		field.setFilename(template.getFilename());
		field.setMimeType(template.getMimeType());
		field.setMaxAttachmentSizeInKB(template.getMaxAttachmentSizeInKB());
		// trimToEmpty turns a null template message into an empty string and strips surrounding
		// whitespace.
		field.setNoAttachmentText(StringUtils.trimToEmpty(template.getNoAttachmentMessage()));
		buildCommon(field);
	}
	

}
