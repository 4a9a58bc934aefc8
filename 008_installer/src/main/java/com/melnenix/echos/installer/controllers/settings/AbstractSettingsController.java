/*
 * Drives a settings step that shows each property screen of a configuration component as one tab
 * of an accordion, with one screen composer per tab. Composers are cached by title, which is also
 * the tab caption, are built lazily when their tab is selected or made visible, and have their
 * validity recorded by title so that tab icons and the navigation Next button can follow it.
 * Subclasses supply the configuration component, and build() must run before tabs are selected.
 * Validation errors passed in are routed along a queue of ids to a built screen and shown in an
 * error area above the accordion until a change under that path clears them.
 */
package com.melnenix.echos.installer.controllers.settings;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.PropertyScreen;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyScreenTemplate;
import com.melnenix.echos.installer.InstallerApplication;
import com.melnenix.echos.installer.controllers.settings.generic.AbstractComposer;
import com.melnenix.echos.installer.controllers.settings.generic.Composer;
import com.melnenix.echos.installer.controllers.settings.generic.ContainerComposer;
import com.melnenix.echos.installer.controllers.settings.generic.ParentContainer;
import com.melnenix.echos.installer.controllers.settings.generic.PropertyChangeEvent;
import com.melnenix.echos.installer.controllers.settings.generic.ScreenComposer;
import com.melnenix.echos.installer.framework.AbstractController;
import com.melnenix.echos.installer.framework.ApplicationException;
import com.melnenix.echos.installer.framework.help.HelpItemImpl;
import com.vaadin.terminal.Resource;
import com.vaadin.terminal.Sizeable;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet.SelectedTabChangeEvent;
import com.vaadin.ui.TabSheet.SelectedTabChangeListener;
import com.vaadin.ui.TabSheet.Tab;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;

public abstract class AbstractSettingsController extends
		AbstractController implements SelectedTabChangeListener,
		ParentContainer {
	private static final Resource ERROR_ICON_RSC= new ThemeResource("../echos/icons/16/error.png");
	/**
	 * Used for any title without a recorded result (absent or null), and for every tab that is
	 * hidden.
	 */
	private static final Resource NOT_VISITED_ICON_RSC = new ThemeResource("../echos/echoscustomicons/alert-icon.png");
	private static final Resource OK_ICON_RSC = new ThemeResource("../echos/icons/16/ok.png");

	protected ContainerComposer currentContainerComposer;
	/**
	 * Title to validity: true or false once validated, null when not yet validated or hidden;
	 * validate() counts null as invalid for a visible composer.
	 */
	protected Map<String, Boolean> composersValidation = new HashMap<String, Boolean>();
	protected Appliance appliance;
	/**
	 * Keyed by composer title, which is also used as the tab caption, so selectedTabChange can
	 * find a composer from the selected tab's caption; titles must therefore be unique.
	 */
	private Map<String, AbstractComposer> screensCache = new HashMap<String, AbstractComposer>();
	private Map<String, Tab> nameToTabs = new HashMap<String, Tab>();
	private Accordion accordion;
	private VerticalLayout view;
	/**
	 * Copy of the id queue as it stood when an error was routed to a screen; its last id is
	 * matched against change paths in childValueChanged.
	 */
	private List<Integer> validationErrorIdPath = null;
	private boolean globalValidationErrorPresent = false;
	private VerticalLayout errorArea = new VerticalLayout();
	/**
	 * Set to true here and not changed in this class, so composers are built and validated as soon
	 * as they are made visible.
	 */
	private boolean validateWhenBuild= true;

	public AbstractSettingsController() {
		view = new VerticalLayout();
		view.setSpacing(true);
		view.setMargin(true);
		accordion = new Accordion();
		accordion.setWidth(100.0f, Sizeable.UNITS_PERCENTAGE);
		accordion.setImmediate(true);
		view.addComponent(accordion);
		
		errorArea.setWidth(100.0f, Sizeable.UNITS_PERCENTAGE);
		errorArea.addStyleName("validation-error-style");
		errorArea.setSpacing(true);
		errorArea.setMargin(true);

		appliance = InstallerApplication.getMainApplicationController().getAppliance();
		
		validateWhenBuild= true;
		
		// activate() adds the listener again after deactivate() removes it.
		accordion.addListener(this);
	}

	@Override
	public void build() throws ApplicationException {
		super.build();
		// A subclass that returns no configuration component makes the build fail with an
		// ApplicationException; otherwise each screen becomes one tab.
		if (getConfigurationComponent() != null) {
			List<PropertyScreen> screens = getConfigurationComponent()
					.getScreens();
			buildCommonScreens(screens);
		} else {
			String message = "Configuration component is null";
			getLogger().error(message);
			throw new ApplicationException(message);
		}
	}

	@Override
	public void activate() {
		super.activate();
		// Refresh the current composer first, then re-validate so the Next button matches the
		// state on re-entry.
		refresh();
		accordion.addListener(this);
		validate();
	}

	@Override
	public void deactivate() {
		accordion.removeListener(this);
	}
	
	public Component getView() {
		return view;
	}

	public abstract com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Component getConfigurationComponent();

	private void buildCommonScreens(List<PropertyScreen> screens) {
		for (PropertyScreen screen : screens) {
			PropertyScreenTemplate propertyScreenTemplate = screen
					.getPropertyScreenTemplate();
			String name = propertyScreenTemplate.getLabel();
			ScreenComposer composer = instantiateScreenComposer(name,
					propertyScreenTemplate.getDescription());
			composer.setBaseNode(screen);
			// The license flag sets the initial visibility, so the tab of an unlicensed screen
			// starts hidden.
			addComposerToAccordion(composer, screen.isLicensed());

		}
	}

	protected ScreenComposer instantiateScreenComposer(String name,
			String description) {
		ScreenComposer composer = new ScreenComposer();
		composer.initialize(name, description);
		composer.setParentContainer(this);
		return composer;
	}

	protected void addViewToAccordion(String name, Component view) {
		Tab tab = accordion.addTab(view);
		tab.setCaption(name);
	}

	protected Tab addComposerToAccordion(AbstractComposer composer,
			boolean visibleByDefault) {
		screensCache.put(composer.getTitle(), composer);
		// Must run before addTab: for a visible composer it builds and validates, so
		// getIconForComposerName below finds a result and shows the OK or error icon instead of
		// the not-visited one.
		updateComposerVisibility(visibleByDefault, composer);
		Tab composerTab = accordion.addTab(composer.getView(),
				composer.getTitle(), getIconForComposerName(composer.getTitle()));
		// The tab is shown only when requested and when the composer still reports itself visible
		// after setVisible.
		boolean setTabVisible = visibleByDefault && composer.isVisible();
		composerTab.setVisible(setTabVisible);
		nameToTabs.put(composer.getTitle(), composerTab);
		// Without build-time validation the title is entered with null, so validate() treats the
		// screen as not yet valid.
		if (!validateWhenBuild) {
			//Populate composerValidation to indicate state of the screen
			composersValidation.put(composer.getTitle(), null);
		} 
		return composerTab;
	}

	/**
	 * Showing a tab builds and validates its composer before the icon is picked; hiding resets its
	 * result to null. Unknown names are only logged, and every known name ends in a full
	 * validate().
	 */
	protected void setTabVisible(String name, boolean visible) {
		Tab tab = nameToTabs.get(name);
		if (tab != null) {
			tab.setVisible(visible);
			AbstractComposer composer = extracteCachedComposer(name);
			updateComposerVisibility(visible, composer);
			if (visible) {
				tab.setIcon(getIconForComposerName(name));
			} else {
				tab.setIcon(NOT_VISITED_ICON_RSC);
				composersValidation.put(name, null);
			}
			validate();
		} else {
			getLogger().info(
					"Trying to make visible not existing composer:" + name);
		}
	}

	private void updateComposerVisibility(boolean visible,
			AbstractComposer composer) {
		composer.setVisible(visible);
		if (validateWhenBuild && visible ) {
			if (!composer.isBuilt()) {
				composer.build();
			}
			validateComposer(composer);
		} 	
	}

	private Boolean validateComposer(Composer composer) {
		boolean valid;
		valid = composer.isValid();
		composersValidation.put(composer.getTitle(), valid);
		return valid;
	}

	/**
	 * Example: a result of true gives the OK icon, false the error icon, and null or no entry the
	 * not-visited icon.
	 */
	private Resource getIconForComposerName(String name) {
		Resource icon = NOT_VISITED_ICON_RSC;
		Boolean valid = composersValidation.get(name);
		if (valid != null) {
			if (valid) {
				icon = OK_ICON_RSC;
			} else {
				icon = ERROR_ICON_RSC;
			}
		}
		return icon;
	}

	@Override
	public void selectedTabChange(SelectedTabChangeEvent event) {
		// The caption is looked up in the screen cache; a tab added through addViewToAccordion has
		// no composer, so selecting it sets currentContainerComposer to null.
		Component selectedTab = accordion.getSelectedTab();
		if (selectedTab != null) {
			String selectedName = selectedTab.getCaption();
			activateComposer(selectedName);
			validate();
		}
	}

	private void activateComposer(String name) {
		Composer screenComposer = extracteCachedComposer(name);
		if (screenComposer != null) {
			getLogger().info("Activate composer with a name=" + name);
			// lazy composer build
			if (!screenComposer.isBuilt()) {
				screenComposer.build();
			}
			// The cast requires every cached composer to be a ContainerComposer.
			currentContainerComposer = (ContainerComposer) screenComposer;
		} else {
			getLogger().info(
					"Activate NOT a composer with a name=" + name);
			currentContainerComposer = null;
		}
	}

	protected AbstractComposer extracteCachedComposer(String name) {
		return screensCache.get(name);
	}

	public void introduceGlobalValidationError(Queue<Integer> idQueue,
			String msg) throws ApplicationException {
		// A null or empty queue makes the error global: it has no screen path and is cleared by
		// the next non-empty change path in childValueChanged.
		if (CollectionUtils.isEmpty(idQueue)) {
			setGlobalValidationErrorPresent(true);
			showError(msg);
		} else {
			Integer screenId = idQueue.peek();
			// The head id must be the id of a built screen's base node; otherwise the routing
			// fails with an ApplicationException.
			Composer screenComposer = findBuiltScreenById(screenId);
			if (screenComposer == null) {
				String errorMsg = "Screen composer was not found for id="
						+ screenId;
				getLogger().debug(errorMsg);
				throw new ApplicationException(errorMsg);
			}
			// Copied before poll so the saved path still holds the screen id. Example: queue [7,
			// 12] saves [7, 12], hands [12] to screen 7, shows the message and selects that
			// screen's tab.
			List<Integer> savedIdQueue = new ArrayList<Integer>(idQueue);
			idQueue.poll();
			screenComposer
					.introduceGlobalValidationError(idQueue, msg);
			validationErrorIdPath = savedIdQueue;
			showError(msg);
			accordion.setSelectedTab(screenComposer.getView());
		}
	}

	private void showError(String msg) {
		errorArea.addComponent(new Label(msg));
		// Puts the error area above the accordion; each call adds one more label until
		// clearErrorArea empties it.
		view.addComponentAsFirst(errorArea);
	}

	private void clearErrorArea() {
		errorArea.removeAllComponents();
		view.removeComponent(errorArea);
	}

	private void setGlobalValidationErrorPresent(boolean b) {
		globalValidationErrorPresent = b;
	}

	public boolean isGlobalValidationErrorPresent() {
		return globalValidationErrorPresent;
	}

	private Composer findBuiltScreenById(Integer screenId) {
		Composer screenComposer =null;
		for (Composer composer: screensCache.values()) {
			// isBuilt is checked first, so composers that are not built are skipped before their
			// base node is read.
			if (composer.isBuilt() && 
					composer.getBaseNode().getId().equals(screenId)) {
				screenComposer = composer;
				break;
			}
		}
		return screenComposer;
	}

	/**
	 * Next is enabled only when the current composer is valid, no global error is present and
	 * every visible composer has a recorded result of true. Example: {A:true, B:null} with B
	 * hidden enables Next; with B visible it disables it, since BooleanUtils.toBoolean(null) is
	 * false.
	 */
	private void validate() {
		boolean valid = true;
		if (currentContainerComposer != null) {
			valid = validateComposer(currentContainerComposer);
			Tab currentTab = accordion.getTab(currentContainerComposer
					.getView());
			currentTab.setIcon(getIconForComposerName(currentContainerComposer
					.getTitle()));
		}
		valid = valid && !isGlobalValidationErrorPresent();
		if (valid) {
			Iterator<Entry<String, Boolean>> i = composersValidation.entrySet().iterator();
			while (i.hasNext()) {
				Entry<String, Boolean> e = i.next();
				String name = e.getKey();
				Boolean value = e.getValue();
				// Every title here must also be in the screen cache, since both maps are filled
				// under the same composer titles.
				if (extracteCachedComposer(name).isVisible()) {
					valid = valid && BooleanUtils.toBoolean(value);
					if (!valid) {
						break;
					}
				}

			}
		}
		getNavigationController().setNextEnabled(valid);
	}

	@Override
	public void refresh() {
		if (currentContainerComposer != null) {
			currentContainerComposer.refresh();
		}
	} 

	@Override
	public void collectHelp(HelpItemImpl help) {
		if (currentContainerComposer != null) {
			currentContainerComposer.collectHelp(help);
		}
	}

	@Override
	public void registerDependentProperty(String dependentOnPropertyName, String enabledIfValue,
			Composer dependentComposer) {
		// do nothing here
	}

	/**
	 * Clears a routed error when the change path contains the last id of the saved path, or clears
	 * a global error on any non-empty change path, then always re-validates.
	 */
	@Override
	public void childValueChanged(PropertyChangeEvent event,
			List<Integer> idPath, boolean parentValid) {
		// clean validation error
		if ((CollectionUtils.isNotEmpty(validationErrorIdPath))
				&& CollectionUtils.isNotEmpty(idPath)) {
			// Example: a saved path [7, 12] is cleared by a change whose idPath contains 12.
			Integer id = validationErrorIdPath
					.get(validationErrorIdPath.size() - 1);
			if (idPath.contains(id)) {
				clearErrorArea();
				validationErrorIdPath = null;
			}
		} else if (CollectionUtils.isNotEmpty(idPath)
				&& isGlobalValidationErrorPresent()) {
			clearErrorArea();
			validationErrorIdPath = null;
			setGlobalValidationErrorPresent(false);
		}
		validate();
	}




}
