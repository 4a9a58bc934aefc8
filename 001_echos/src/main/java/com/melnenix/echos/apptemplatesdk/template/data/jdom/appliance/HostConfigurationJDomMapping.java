/*
 * Maps one HostConfiguration to and from a JDOM element. Each remote file share mapping is handed
 * to the RemoteFileShareMappingJDomMapping held in a field. Shares sit under a
 * remoteFileShareMappings wrapper. A null list leaves the wrapper out, and a missing wrapper
 * leaves the field unset when reading.
 */
package com.melnenix.echos.apptemplatesdk.template.data.jdom.appliance;

import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.HostConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.RemoteFileShareMapping;
import com.melnenix.echos.apptemplatesdk.template.data.jdom.common.CommonJDomMapping;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class HostConfigurationJDomMapping extends CommonJDomMapping {
	
	/**
	 * One instance, created with this mapper, is reused for every share on every call.
	 */
	RemoteFileShareMappingJDomMapping jDomMapping = new RemoteFileShareMappingJDomMapping();

    @Override
    public Object fromElement(final Element e) {
        return loadHostConfiguration(e);
    }

    @Override
    public Element toElement(final String elementName, final Object o) {
        return toElement(null, elementName, o);
    }

    @Override
    public Element toElement(final Element parent, final String elementName,
            final Object o) {
        return addHostConfigurationContent(parent, elementName,
                (HostConfiguration) o);
    }

    private Element addHostConfigurationContent(final Element parent,
            final String name, final HostConfiguration o) {
        if (o == null) {
            return null;
        }
        Element e = new Element(name);
        addContent(e, "hostConfigurationName", o.getHostConfigurationName());
        // Written as an element and read back through getInteger under the same name.
        addContent(e, "numOfHostIPAddresses", o.getNumOfHostIPAddresses());
        addContent(e, "hostType", o.getHostType());
        addContent(e, "label", o.getLabel());
        addContent(e, "description", o.getDescription());
        addContent(e, "helpText", o.getHelpText());
        addContent(e, "osFamily", o.getOsFamily());
        // An empty list still writes an empty wrapper, which reads back as an empty list.
        if(o.getRemoteFileShareMappings() != null){
        	Element element = new Element("remoteFileShareMappings");
        	for(RemoteFileShareMapping mapping : o.getRemoteFileShareMappings()){
        		// The share mapper attaches each element to the wrapper; a null entry gets no
        		// element, because that mapper returns before attaching.
        		jDomMapping.toElement(element, "remoteFileShareMapping", mapping);
        	}
        	e.addContent(element);
        }
        if (parent != null) {
            parent.addContent(e);
        }
        return e;
    }

    private HostConfiguration loadHostConfiguration(final Element e) {
    	if (e == null) { return null; }
        HostConfiguration t = new HostConfiguration();
        t.setHostConfigurationName(getString(e, "hostConfigurationName"));
        t.setHostType(getString(e, "hostType"));
        // Lookups go by element name, so reading in a different order from writing is harmless.
        t.setNumOfHostIPAddresses(getInteger(e, "numOfHostIPAddresses"));
        t.setLabel(getString(e, "label"));
        t.setDescription(getString(e, "description"));
        t.setHelpText(getString(e, "helpText"));
        t.setOsFamily(getString(e, "osFamily"));
        Element element = e.getChild("remoteFileShareMappings");
        // Without the wrapper the setter is not called, so the field keeps its initial value.
        if(element != null){
        	List<RemoteFileShareMapping> list = new ArrayList<RemoteFileShareMapping>();
        	for(Object o : element.getChildren("remoteFileShareMapping")){
        		RemoteFileShareMapping fileShareMapping = (RemoteFileShareMapping)jDomMapping.fromElement((Element) o);
        		list.add(fileShareMapping);
        	}
        	t.setRemoteFileShareMappings(list);
        	return t;
        }
        return t;
    }

}
