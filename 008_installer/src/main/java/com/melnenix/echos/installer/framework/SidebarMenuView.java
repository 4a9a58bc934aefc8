/*
 * Builds a vertical sidebar with one link-styled button per step of a StepSet, then a spacer and a
 * single abort button. buildMenu clears and rebuilds the whole layout on each call and returns the
 * step-to-button map, so the caller can attach click handlers. selectMenuItem moves the highlight
 * style from the previously stored button to a new one. getViewHeight reports the pixel height
 * worked out by the last buildMenu call.
 */
package com.melnenix.echos.installer.framework;

import com.melnenix.echos.installer.ui.SmallUI;
import com.vaadin.terminal.Resource;
import com.vaadin.terminal.Sizeable;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.BaseTheme;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

public class SidebarMenuView extends VerticalLayout {
	private static final Resource ABORT_ICON_RSC = new ThemeResource("../echos/echoscustomicons/abort-icon.png");
	private static final float ABORT_BUTTON_HEIGHT = 20;
	private static final float MENU_ITEM_HEIGHT = 30;
	
	/**
	 * Stays -1 until buildMenu has run once.
	 */
	private float viewHeight = -1;
	private Button selected;
	/**
	 * Created once in the constructor and re-added on every rebuild, so a listener attached
	 * through getAbortButton survives later buildMenu calls.
	 */
	private Button abortButton;

	public SidebarMenuView() {
		setWidth(250, Sizeable.UNITS_PIXELS);
		setMargin(false);
		setSpacing(false);
		setImmediate(true);
		abortButton = new Button("Abort Installation");
		abortButton.setHeight(ABORT_BUTTON_HEIGHT, Sizeable.UNITS_PIXELS);
		abortButton.setIcon(ABORT_ICON_RSC);
		abortButton.setDescription("Press button to abort Installation");
		abortButton.setStyleName(BaseTheme.BUTTON_LINK);
		abortButton.addStyleName("abort-installation-style");
	}

	public Map<Step, Button> buildMenu(StepSet stepSet, List<Step> enabledMenuItems) {
		removeAllComponents();
		Map<Step, Button> menuItems = new HashMap<Step, Button>(stepSet.getSteps().length + 3);
		for (Step info : stepSet.getSteps()) {
			Button item = new Button(info.getName());
			item.setStyleName(BaseTheme.BUTTON_LINK);
			item.addStyleName("menu-item-style");
			// A button is enabled only when its step is in enabledMenuItems and the step is both
			// enabled and visited. A listed step that fails either flag is removed from the
			// caller's list, so that list is pruned in place. A null or empty list disables every
			// button.
			if (CollectionUtils.isEmpty(enabledMenuItems) || !enabledMenuItems.contains(info)) {
				item.setEnabled(false);
			} else {
				if (!info.isEnabled() || !info.isVisited()) {
					enabledMenuItems.remove(info);
					item.setEnabled(false);
				} else {
					item.setEnabled(true);
				}
			}
			item.setWidth(100, Sizeable.UNITS_PERCENTAGE);
			item.setHeight(MENU_ITEM_HEIGHT, Sizeable.UNITS_PIXELS);
			menuItems.put(info, item);
			addComponent(item);
			setComponentAlignment(item, Alignment.MIDDLE_LEFT);
		}
		SmallUI.Space space = new SmallUI.Space();
		space.setWidth(100, Sizeable.UNITS_PERCENTAGE);
		space.setHeight(MENU_ITEM_HEIGHT, Sizeable.UNITS_PIXELS);
		addComponent(space);
		addComponent(abortButton);

		// Counts one row per step, plus the spacer row, plus the abort button. For example, 5
		// steps give 30*5 + 30 + 20 = 200 pixels.
		viewHeight = MENU_ITEM_HEIGHT * stepSet.getSteps().length + MENU_ITEM_HEIGHT + ABORT_BUTTON_HEIGHT; // add extra height for Abort button
		// Re-adds the highlight style to whichever button selectMenuItem last stored.
		if (selected != null) {
			selected.addStyleName("selected-menu-item-style");
		}
		return menuItems;
	}

	public float getViewHeight() {
		return viewHeight;
	}

	/**
	 * menuItem must be non-null, because addStyleName is called on it after it is stored.
	 */
	public void selectMenuItem(Button menuItem) {
		if (selected != null) {
			selected.removeStyleName("selected-menu-item-style");
		}
		selected = menuItem;
		selected.addStyleName("selected-menu-item-style");
	}

	public Button getAbortButton() {
		return abortButton;
	}
}
