/*
 * Shows help in a Vaadin window as up to two XHTML labels: optional static markup, then a table
 * built from a HelpItem tree. The constructor sets the fields first, then calls build once, and
 * only then sets the layout as content. composeDynamicHelp writes a caption from the root item and
 * opens the table. composeSubelementsHelp then walks the children depth first and appends one row
 * per item.
 */
package com.melnenix.echos.installer.ui;

import com.melnenix.echos.installer.framework.help.HelpItem;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class HelpWindow extends Window {

	private VerticalLayout layout = new VerticalLayout();
	
	private String staticHelp;
	
	private HelpItem compositeHelp;
	
	/**
	 * compositeHelp must not be null, because build calls isEmpty on it. A null or blank
	 * staticHelp just leaves out the static label.
	 */
	public HelpWindow(String staticHelp, HelpItem compositeHelp) {
		super("Melnenix Suite Installer -> Help");
		this.staticHelp = staticHelp;
		this.compositeHelp = compositeHelp;
		layout.setMargin(true);
		layout.setSpacing(true);
		layout.addStyleName("help-view-style");
		build();
		setContent(layout);
	}
	
	private void build() {
		if (StringUtils.isNotBlank(staticHelp)) {
			Label staticLable = new Label(staticHelp, Label.CONTENT_XHTML);
			staticLable.addStyleName("static-help-style");
			layout.addComponent(staticLable);
		}
		// An empty tree adds no dynamic label, so the window can show only the static text, or
		// nothing at all.
		if (!compositeHelp.isEmpty()) {
			Label dynamicLabel = new Label(composeDynamicHelp(), Label.CONTENT_XHTML);
			dynamicLabel.addStyleName("dynamic-help-style");
			layout.addComponent(dynamicLabel);
		}
	}
	
	private String composeDynamicHelp() {
		StringBuilder builder = new StringBuilder();
		builder.append("<div class='help-caption-style'>")
			.append(compositeHelp.getItemName())
			.append(" - ")
			.append(compositeHelp.getItemHelp()).append("</div>")
			.append("<table width='100%' border='1' cellspacing='0' cellpadding='4'>");
		composeSubelementsHelp(builder, compositeHelp, true);
		builder.append("</table>");
		return builder.toString();
	}
	
	/**
	 * topLevel is true only for the root's direct children, and every deeper call passes false. So
	 * grandchildren and deeper items all render the same way, each right after its parent.
	 * Example: if root has child A and A has child B, you get a two-column-spanning row "A - help"
	 * and then a row with a name cell B and a 70% help cell.
	 */
	private void composeSubelementsHelp(StringBuilder builder, HelpItem composite, boolean topLevel) {
		for (HelpItem helpItem : composite.getChildItems()) {
			builder.append("<tr>");
			if (topLevel) {
				builder.append("<td class=help-top-level-item-style colspan ='2'>");
				// A blank name or help is written as a non-breaking space, so the cell always has
				// content.
				String itemName = StringUtils.isNotBlank(helpItem.getItemName()) ? helpItem.getItemName() : "&nbsp;";
				builder.append(itemName).append(" - ");
				String itemHelp = StringUtils.isNotBlank(helpItem.getItemHelp()) ? helpItem.getItemHelp() : "&nbsp;";
				builder.append(itemHelp).append("</td>");
			} else {
				builder.append("<td class=help-for-item-name-style >");
				String itemName = StringUtils.isNotBlank(helpItem.getItemName()) ? helpItem.getItemName() : "&nbsp;";
				builder.append(itemName).append("</td>");
				builder.append("<td class=help-item-content-style width='70%'>");
				String itemHelp = StringUtils.isNotBlank(helpItem.getItemHelp()) ? helpItem.getItemHelp() : "&nbsp;";
				builder.append(itemHelp).append("</ td>");
			}
			builder.append("</ tr>");
			if (!CollectionUtils.isEmpty(helpItem.getChildItems())) {
				composeSubelementsHelp(builder, helpItem, false);
			}
		}
	}
	
}
