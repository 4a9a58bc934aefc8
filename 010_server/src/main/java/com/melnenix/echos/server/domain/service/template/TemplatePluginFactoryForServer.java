/*
 * Builds template plugin objects on the server. The class named in a PluginConfiguration is
 * loaded, then created and autowired through the bean factory of the Spring application context.
 * Each key/value pair in its property maps is then set as a bean property. Select-option providers
 * also get their Property context set after creation, while value providers are not supported and
 * throw.
 */
package com.melnenix.echos.server.domain.service.template;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.plugin.TemplatePluginFactory;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PluginConfiguration;
import com.melnenix.echos.apptemplatesdk.api.valueprovider.SelectOptionListProvider;
import com.melnenix.echos.apptemplatesdk.api.valueprovider.ValueProvider;
import com.melnenix.echos.server.core.framework.spring.AppContextHolder;

import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

/**
 * Creates plugins for server side use.
 * 
 */
class TemplatePluginFactoryForServer implements TemplatePluginFactory {

	public Object getTemplatePlugin(PluginConfiguration providerCfg) {
		// A null configuration yields null instead of a plugin.
		if (providerCfg == null) {
			return null;
		}
		return createInstance(providerCfg.getImplClass(),
				providerCfg.getProperties());
	}

	@SuppressWarnings("unchecked")
	private Object createInstance(String className,
			List<Map<String, String>> props) {
		ApplicationContext ctx = AppContextHolder.getContext();
		AutowireCapableBeanFactory beanFactory = ctx
				.getAutowireCapableBeanFactory();
		try {
			// Any failure is rethrown as RuntimeException, whether it comes from an unknown class
			// name, bean creation or a property that cannot be set.
			Class<?> c = Class.forName(className);
			Object o = beanFactory.createBean(c);
			setProperties(o, props);
			return o;
		} catch (Exception e) {
			throw new RuntimeException("Failed to load validator: ", e);
		}
	}

	private void setProperties(Object o, List<Map<String, String>> props) {
		if (props != null) {
			BeanWrapper bW = new BeanWrapperImpl(o);
			// Maps are applied in list order, so a key repeated in a later map overwrites the
			// earlier value.
			for (Map<String, String> x : props) {
				for (Map.Entry<String, String> p : x.entrySet()) {
					bW.setPropertyValue(p.getKey(), p.getValue());
				}
			}
		}
	}

	public SelectOptionListProvider getSelectOptionListProvider(
			PluginConfiguration providerCfg, Property context) {
		// The configured class must implement SelectOptionListProvider, otherwise this cast throws
		// ClassCastException.
		SelectOptionListProvider provider = (SelectOptionListProvider) getTemplatePlugin(providerCfg);
		provider.setContext(context);
		return provider;
	}

	public ValueProvider getValueProvider(PluginConfiguration providerCfg,
			Property context) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
