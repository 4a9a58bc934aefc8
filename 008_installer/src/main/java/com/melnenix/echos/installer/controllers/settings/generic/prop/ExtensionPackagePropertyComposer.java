/*
 * Backs an extension-package property with a hidden text field. build() asks the application's
 * template repository for the newest extension template matching the template name and allowed
 * versions, and writes that template's reference into the property, or null when nothing matches.
 * Each build overwrites the property's earlier value.
 */
package com.melnenix.echos.installer.controllers.settings.generic.prop;

import com.melnenix.echos.apptemplatesdk.api.template.data.application.ExtensionTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.ExtensionPackagePropertyTemplate;
import com.melnenix.echos.installer.InstallerApplication;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

import java.util.List;

public class ExtensionPackagePropertyComposer extends PropertyComposer {

    private TextField field;

   

	@Override
    public void build()
    {
        super.build();
        
        field = new TextField();
        // The field is never shown; it only carries the resolved value.
        field.setVisible(false);
        
        ExtensionPackagePropertyTemplate extensionPropertyTemplate = (ExtensionPackagePropertyTemplate)getPropertyTemplate();
        
        List<String> allowedVersions = extensionPropertyTemplate.getAllowedExtensionTemplateVersions();        
        
        ExtensionTemplate extensionTemplate = InstallerApplication.getInstance().getTemplateRepository()
                .getNewestExtensionTemplate(extensionPropertyTemplate.getName(), allowedVersions);
        // The value is set before buildCommon(field) runs.
        if(extensionTemplate!=null)
        {
            getProperty().setValue(extensionTemplate.getExtensionTemplateRef());
        }else
        {
            //no matching extension template is available - clear the value
            getProperty().setValue(null);
        }   
        
        buildCommon(field);
    }
    
    @Override
    public Field getView() {
        return field;
    }

}
