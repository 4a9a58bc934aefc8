/*
 * Collapsible panel in which a check box header toggles whether a content component sits in the
 * vertical layout beneath it. The opened flag is the shared state: the header listener, setOpened
 * and setContent update or read it and then call setContentDisplay. setContentDisplay adds or
 * removes the content and swaps its open and closed styles. setContent must be called before the
 * header is toggled or setOpened changes the state, because setContentDisplay uses the content.
 */
package com.melnenix.echos.installer.ui;

import com.vaadin.data.Property;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang.BooleanUtils;

public class DisclosurePanel extends CustomComponent {
	private VerticalLayout mainLayout = new VerticalLayout();
	private static final String STYLENAME = ".v-disclosure";
	private static final String STYLENAME_SUFFIX_OPEN = "open";
	private static final String STYLENAME_SUFFIX_CLOSED = "closed";
	private static final String STYLENAME_HEADER = ".v-disclosure-header";
	private static final String STYLENAME_CONTENT = ".v-disclosure-content";
	private CheckBox header;
	private Component content;
	private boolean opened;
	
	public DisclosurePanel(String headerText, Component content, boolean opened) {
		this(headerText, opened);
		setContent(content);
		setContentDisplay();
	}

	public DisclosurePanel(String headerText, boolean opened) {
		this.opened = opened;
		mainLayout.setWidth(100, UNITS_PERCENTAGE);
		mainLayout.setSpacing(true);
		// A height of -1 means an undefined size, so the layout grows to fit the header and the
		// content.
		mainLayout.setHeight(-1, UNITS_PERCENTAGE);
		mainLayout.addStyleName(STYLENAME);
		this.header = new CheckBox(headerText);
		this.header.setImmediate(true);
		this.header.addStyleName(STYLENAME_HEADER);
		this.header.setDescription("Press to show/hide additional panel");
		// The header value starts equal to opened, so the check box reflects the initial state.
		this.header.setValue(this.opened);
		this.header.addListener(new Property.ValueChangeListener() {
			
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				Boolean value = (Boolean) event.getProperty().getValue();
				DisclosurePanel.this.opened = BooleanUtils.toBoolean(value);
				setContentDisplay();
			}
		});
		mainLayout.addComponent(this.header);
		setCompositionRoot(mainLayout);
	}	
	
	public void setHeader(String headerText) {
		this.header.setCaption(headerText);
	}
	
	private void setContentDisplay() {
		if (opened) {
			content.removeStyleName(STYLENAME_SUFFIX_CLOSED);
			content.addStyleName(STYLENAME_SUFFIX_OPEN);
			mainLayout.addComponent(content);
		} else {
			content.removeStyleName(STYLENAME_SUFFIX_OPEN);
			content.addStyleName(STYLENAME_SUFFIX_CLOSED);
			mainLayout.removeComponent(content);
		}
	}

	public void setContent(Component content) {
		if (content == null) {
			throw new IllegalArgumentException("content must be no null"); 
		}
		// Replacing content first detaches the old component and removes its content style, so the
		// old component does not stay beside the new one.
		if (this.content != null) {
			this.content.removeStyleName(STYLENAME_CONTENT);
			mainLayout.removeComponent(this.content);
		}
		this.content = content;
		this.content.addStyleName(STYLENAME_CONTENT);
		setContentDisplay();
	}
	
	public void setOpened(boolean opened) {
		// Does nothing when the requested state is already the current one.
		if (this.opened != opened) {
			this.opened = opened;
			setContentDisplay();
		}
	}
	
	public CheckBox getHeader() {
		return header;
	}
	
	public Component getContent() {
		return content;
	}
	
	public boolean isOpened() {
		return opened;
	}
}
