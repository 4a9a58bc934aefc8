package com.melnenix.echos.installer.controllers.settings.generic.prop;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.Annotation;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PluginConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.SelectListPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.SelectOption;
import com.melnenix.echos.installer.ui.AnnotatedComboBox;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class SelectListPropertyComposer extends PropertyComposer {

	/**
	 * Property UI signature, property value and property label are set by
	 * property processor base class.
	 */
	private Field field;

	@Override
	public Field getView() {
		return field;
	}

	@Override
	public void build() {

		super.build();

		SelectListPropertyTemplate template = (SelectListPropertyTemplate) getProperty()
				.getPropertyTemplate();

		ComboBox cbField = new ComboBox();
		cbField.setImmediate(true);

		// define if empty selection is allowed for this component - usually
		// compulsory fields don't allow this
		cbField.setNullSelectionAllowed(BooleanUtils.toBoolean(template.getOptional()));

		// Define if fields allows custom (user-entered) items - by default the
		// following are defined for all property types: nullSelectionAllowed =
		// false, newItemsAllowed = false
		cbField.setNewItemsAllowed(BooleanUtils.toBoolean(template
				.getAllowCustomValues()));

		// define they way custom items are handled by the component
		cbField.setNewItemHandler(new AbstractSelect.NewItemHandler() {
			@Override
			public void addNewItem(String newItemCaption) {

				// check if custom component is already there, if it is
				// ignore the request
				if (!cbField.containsId(newItemCaption)) {
					cbField.addItem(newItemCaption);
					cbField.setItemCaption(newItemCaption, newItemCaption);

					// set custom item just entered as selected item
					cbField.setValue(newItemCaption);
				}
			}
		});

		// add optional validators as the value of the field is changed
		if (StringUtils.isNotBlank(template.getPattern())) {
			cbField.addValidator(new RegexpValidator(template.getPattern(),
					template.getLabel() + " contains an invalid value."));
		}

		// enforce usage of caption to distinguish item values from
		// human-readable item names
		cbField.setItemCaptionMode(4);

		PluginConfiguration optionsProviderConfig = template
				.getOptionsProviderConfig();
		List<SelectOption> options = new ArrayList<SelectOption>();

		// When an options provider is configured, options stays empty here and no items are added
		// below. Without a provider, null options is fatal.
		if (optionsProviderConfig == null) {
			options = template.getOptions();
			if (options == null) {
				throw new RuntimeException(
						"Failed to load select options from template for property: "
								+ template.getName());
			}
		}

		// extract any default value if specified
		String selectedItem = template.getDefaultValue();
		String defaultItem = null;

		// push all options to the combo
		for (SelectOption so : options) {
			cbField.addItem(so.getValue());
			cbField.setItemCaption(so.getValue(), so.getValueLabel());

			// The first option flagged as default wins.
			if (so.isDefaultValue() && defaultItem == null) {
				defaultItem = so.getValue();
			}
		}

		// select default item
		if (StringUtils.isNotBlank(selectedItem)) {

			// push custom value into component values collection when no
			// options were loaded
			if (CollectionUtils.isEmpty(options)) {
				cbField.addItem(selectedItem);
				cbField.setItemCaption(selectedItem, selectedItem);
			}
		} else if(defaultItem != null){
			cbField.setValue(defaultItem);
		}

		// The annotated wrapper is used only when showSelectedValue is set and annotations exist.
		if (BooleanUtils.toBoolean(template.getShowSelectedValue())) {

			if (!CollectionUtils.isEmpty(template.getAnnotations())) {

				// create hash map from annotations list
				Map<String, String> map = createMap(template.getAnnotations());

				// create annotated combo box
				AnnotatedComboBox annotatedComboBox = new AnnotatedComboBox(
						cbField, map);

				// set as a composer view field
				field = annotatedComboBox;
			} else {

				// set as a main composer view field
				field = cbField;
			}
		} else {

			// set as a main composer view field
			field = cbField;
		}

		// Must run after field is assigned, because buildCommon ends by reading getView().
		buildCommon(field);

	}

	private Map<String, String> createMap(List<Annotation> annotations) {

		Map<String, String> map = new HashMap<String, String>();
		for (Annotation annotation : annotations) {
			// On duplicate annotation names, the later value replaces the earlier one.
			map.put(annotation.getName(), annotation.getValue());
		}

		return map;
	}
}
