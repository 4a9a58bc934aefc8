/*
 * Maps one RemoteFileShareMapping to and from a JDOM element with four text children: description,
 * displayName, fileServerShareName and localMountPoint. Null input gives null in both directions.
 */
package com.melnenix.echos.apptemplatesdk.template.data.jdom.appliance;

import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.RemoteFileShareMapping;
import com.melnenix.echos.apptemplatesdk.template.data.jdom.common.CommonJDomMapping;

import org.jdom.Element;

public class RemoteFileShareMappingJDomMapping extends CommonJDomMapping {

	@Override
	public Object fromElement(Element e) {
		// A missing element yields null rather than an empty mapping.
		if (e == null) {
            return null;
        }
        RemoteFileShareMapping mapping = new RemoteFileShareMapping();
        mapping.setDescription(getString(e, "description"));
        mapping.setDisplayName(getString(e, "displayName"));
        mapping.setFileServerShareName(getString(e, "fileServerShareName"));
        mapping.setLocalMountPoint(getString(e, "localMountPoint"));
        return mapping;
	}

	@Override
	public Element toElement(String elementName, Object o) {
		return toElement(null, elementName, o);
	}

	@Override
	public Element toElement(Element parent, String elementName, Object o) {
		// Returning before attaching means a null mapping adds nothing to the parent.
		if(o == null){
			return null;
		}
		Element e = new Element(elementName);
		// Any type other than RemoteFileShareMapping fails here with a ClassCastException.
		RemoteFileShareMapping mapping = (RemoteFileShareMapping)o;
		addContent(e, "description", mapping.getDescription());
		addContent(e, "displayName", mapping.getDisplayName());
		addContent(e, "fileServerShareName", mapping.getFileServerShareName());
		addContent(e, "localMountPoint", mapping.getLocalMountPoint());
		
		// Attaching is optional, so the same method also serves the one-argument toElement, which
		// passes a null parent.
		if (parent != null) {
            parent.addContent(e);
        }
		return e;
	}

}
