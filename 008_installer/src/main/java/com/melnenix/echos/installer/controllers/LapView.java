/*
 * Shows license components for the user to accept one at a time, with the selected license's text
 * beside the list and print, accept and decline actions below. buildView must be called with the
 * beans before anything else works, since it creates every component. The table selects its first
 * row, and refreshView then fills the license panel, the button captions and the decline-prompt
 * strings from that bean. Accepting removes the row and selects the next one; once the table is
 * empty the controls are disabled and the controller is told. Declining opens a modal yes/no
 * prompt: yes starts a background cleanup and closes the application, and no dismisses the prompt.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.installer.InstallerApplication;
import com.melnenix.echos.installer.controllers.LapController.LapBean;
import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.terminal.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Collection;
import java.util.List;

public class LapView extends VerticalLayout {

	private final LapController theController;

	private LicenseSelectionTable licenseTable;
	private Label licenseLabel;
	private Panel licensePanel;
	private Label headingLabel;
	private AcceptButton acceptButton;
	private DeclineButton declineButton;
	private PrintButton printButton;
	/**
	 * These defaults feed the decline prompt until refreshView replaces them with the selected
	 * bean's resources.
	 */
	private String windowTitle = "Window Title";
	private String promptA = "Prompt A";
	private String promptB = "Prompt A";
	private String yes = "Yes";
	private String no = "No";

	/**
	 * Only the controller is stored here, so the table, labels and buttons stay null until
	 * buildView runs.
	 */
	public LapView(final LapController controller) {
		super();

		setWidth("100%");
		setHeight("100%");
		setSpacing(true);
		setMargin(true);
		setImmediate(true);

		theController = controller;
	}

	public void buildView(List<LapBean> lapInstances) {
		// Clearing first lets buildView run again with a new list, replacing the whole layout and
		// every component field.
		removeAllComponents();

		// define main body panels:
		headingLabel = new Label();
		// Raw mode renders the heading resource as given, without escaping.
		headingLabel.setContentMode(Label.CONTENT_RAW);
		Panel headingArea = new Panel();
		headingArea.setWidth("100%");
		headingArea.addComponent(headingLabel);
		headingArea.addStyleName("light");

		licenseLabel = new Label();
		licenseLabel.setContentMode(Label.CONTENT_RAW);
		licenseLabel.setSizeFull();

		licensePanel = new Panel();
		licensePanel.setSizeFull();
		licensePanel.addComponent(licenseLabel);
		licensePanel.setScrollable(true);

		acceptButton = new AcceptButton();
		declineButton = new DeclineButton();
		// The print button keeps this label so it prints whatever license text is showing when it
		// is clicked.
		printButton = new PrintButton(licenseLabel);

		// define main body:
		licenseTable = new LicenseSelectionTable(lapInstances);

		HorizontalLayout licenseArea = new HorizontalLayout();
		licenseArea.setWidth("100%");
		licenseArea.setHeight("100%");
		licenseArea.addComponent(licenseTable);
		licenseArea.addComponent(licensePanel);

		// define action areas
		HorizontalLayout actionArea = new HorizontalLayout();
		actionArea.setWidth("100%");

		Label spacer = new Label();
		spacer.setWidth("100%");

		actionArea.addComponent(printButton);
		actionArea.addComponent(spacer);
		actionArea.addComponent(acceptButton);
		actionArea.addComponent(declineButton);
		// A spacer ratio of 100 against 1 for each button pushes Print to the left edge and
		// Accept/Decline to the right.
		actionArea.setExpandRatio(spacer, 100);
		actionArea.setExpandRatio(printButton, 1);
		actionArea.setExpandRatio(acceptButton, 1);
		actionArea.setExpandRatio(declineButton, 1);

		// assemble main form:
		addComponent(headingArea);
		addComponent(licenseArea);
		addComponent(actionArea);

		// The license text panel gets twice the width of the table (ratio 2 to 1).
		licenseArea.setExpandRatio(licenseTable, 1);
		licenseArea.setExpandRatio(licensePanel, 2);
		// The heading keeps its natural height; of the remaining height the license area gets 30
		// parts and the action row 5.
		setExpandRatio(headingArea, 0f);
		setExpandRatio(licenseArea, 30f);
		setExpandRatio(actionArea, 5f);
	}

	/**
	 * The container stores each bean in a hidden column next to its name and version, so a
	 * selected row leads straight to its bean. currentItemId keeps the last non-null selection so
	 * the listener can restore it.
	 */
	private class LicenseSelectionTable extends Table {
		private static final String BEAN_ATTRIBUTE = "bean";
		private static final String NAME_ATTRIBUTE = "name";
		private static final String VERSION_ATTRIBUTE = "version";
		private Container beanContainer;
		private Object currentItemId;

		@SuppressWarnings("unchecked")
		public LicenseSelectionTable(List<LapBean> lapBeans) {
			super();

			setContainerDataSource(buildLinkContainer(lapBeans));

			// Only name and version are shown; the bean column stays in the container for lookups.
			setVisibleColumns(new String[] { NAME_ATTRIBUTE, VERSION_ATTRIBUTE });
			setColumnHeaderMode(4);
			setColumnHeader(NAME_ATTRIBUTE, "Component");
			setColumnHeader(VERSION_ATTRIBUTE, "Version");
			setSizeFull();
			setSelectable(true);
			setImmediate(true);
			setMultiSelect(false);
			setChangeListener();
			selectNextElement(); // select the first element of the table.
		}

		/**
		 * For rows A, B, C with A selected, this accepts A's bean, drops row A and selects B; if
		 * no rows remain, refreshView(null) disables the view.
		 */
		public void acceptCurrentRow() {
			getCurrentBean().accept();
			beanContainer.removeItem(currentItemId);

			selectNextElement(); // select the first element of the remaining
									// table.
		}

		// select the first available element in the link table:
		private void selectNextElement() {
			Collection<?> ids = beanContainer.getItemIds();
			if (!ids.isEmpty()) {
				// IndexedContainer keeps insertion order, so this is the earliest remaining bean
				// from the original list.
				Object id = ids.iterator().next();
				select(id);
			} else {
				refreshView(null);
			}
		}

		private Container getLinkContainer() {
			return beanContainer;
		}

		private Container buildLinkContainer(List<LapBean> lapBeans) {
			// This also sets beanContainer, which selectNextElement and the listener read, so it
			// has to run before either of them.
			beanContainer = new IndexedContainer();
			beanContainer.addContainerProperty(BEAN_ATTRIBUTE, LapBean.class, "N/A");
			beanContainer.addContainerProperty(NAME_ATTRIBUTE, String.class, "N/A");
			beanContainer.addContainerProperty(VERSION_ATTRIBUTE, String.class, "N/A");
			for (LapBean bean : lapBeans) {
				// addItem() with no argument generates the item id.
				Object id = beanContainer.addItem();
				Item item = beanContainer.getItem(id);
				item.getItemProperty(BEAN_ATTRIBUTE).setValue(bean);
				item.getItemProperty(NAME_ATTRIBUTE).setValue(bean.getName());
				item.getItemProperty(VERSION_ATTRIBUTE).setValue(bean.getVersion());
			}
			return beanContainer;
		}

		// shows the selected license and keeps a row selected at all times:
		private void setChangeListener() {
			addListener(new LicenseSelectionValueChangeListener());
		}

		private class LicenseSelectionValueChangeListener implements Property.ValueChangeListener {
			public void valueChange(final Property.ValueChangeEvent event) {
				Object nextItemId = event.getProperty().getValue();
				// A null value means the selection was cleared; selecting currentItemId again
				// keeps a row selected at all times.
				if (nextItemId != null) {
					currentItemId = nextItemId;
					Item item = getLinkContainer().getItem(currentItemId);
					LapBean bean = (LapBean) item.getItemProperty(BEAN_ATTRIBUTE).getValue();
					refreshView(bean);

					// Re-enabled on every selection so the buttons work again after any earlier
					// disabling.
					acceptButton.setEnabled(true);
					declineButton.setEnabled(true);
				} else {
					select(currentItemId);
				}
			}
		}

		public LapBean getCurrentBean() {
			return (LapBean) getContainerDataSource().getItem(currentItemId).getItemProperty(BEAN_ATTRIBUTE).getValue();
		}
	}

	/**
	 * With a bean, the license text, caption and all localized strings come from the bean's
	 * resources, each with a fallback default, and the prompt strings are saved for a later
	 * decline. With null, the controls are disabled and a completion message is shown instead.
	 */
	private void refreshView(LapBean bean) {
		String licenseText = "";
		String licenseCaption = "";

		if (bean != null) {
			// The label is in raw mode, so newlines are turned into <BR/> to keep line breaks.
			licenseText = cleanLapText(bean.getLicense());
			licenseCaption = bean.getName();

			acceptButton.setCaption(bean.getLAPResource("accept", "Accept"));
			declineButton.setCaption(bean.getLAPResource("decline", "Decline"));
			printButton.setCaption(bean.getLAPResource("print", "Print"));
			headingLabel.setValue(bean.getLAPResource("heading", "Heading"));
			setWindowTitle(bean.getLAPResource("title", "Title"));
			setPromptA(bean.getLAPResource("declinedMsgA", "Prompt A"));
			setPromptB(bean.getLAPResource("declinedMsgB", "Prompt B"));
			setYes(bean.getLAPResource("yes", "Yes"));
			setNo(bean.getLAPResource("no", "No"));
		} else {
			// all licenses accepted: disable the controls.
			acceptButton.setEnabled(false);
			declineButton.setEnabled(false);
			printButton.setEnabled(false);
			licenseTable.setEnabled(false);
			headingLabel.setVisible(false);
			licenseText = "All licenses have been accepted.  Click 'Next' to continue.";
		}
		licenseLabel.setValue(licenseText);
		licensePanel.setScrollable(true);
		// Scroll back to the top so each newly selected license starts at its beginning.
		licensePanel.setScrollTop(0);
		licensePanel.setCaption(licenseCaption);
		licensePanel.setStyleName("license");
	}

	private class PrintButton extends Button {

		private final Label toPrint;

		public PrintButton(Label toPrint) {
			super("Print");
			this.toPrint = toPrint;
			this.addListener(new PrintListener());
		}

		private class PrintListener implements ClickListener {
			public void buttonClick(ClickEvent event) {
				// The print window copies the label's value at click time, so it prints the
				// currently selected license.
				final Window printWindow = new PrintView();

				// open output window and call JS to print the clean page.
				PrintButton.this.getApplication().addWindow(printWindow);

				ExternalResource resource = new ExternalResource(printWindow.getURL());
				PrintButton.this.getWindow().open(resource, "_blank", 1000, 300, Window.BORDER_NONE);
				// The script waits 2000 ms for the page to load, then prints and closes the popup.
				printWindow.executeJavaScript("setTimeout(function() {print(); self.close();}, 2000);");
			}

			private class PrintView extends Window {

				public PrintView() {
					super();
					Panel cleanPanel = new Panel();
					cleanPanel.setWidth(8.5f, Sizeable.UNITS_INCH);
					cleanPanel.addStyleName("light");
					Label cleanLabel = new Label((String) PrintButton.this.toPrint.getValue());
					// XHTML mode renders the <BR/> tags that cleanLapText put into the text.
					cleanLabel.setContentMode(Label.CONTENT_XHTML);
					cleanPanel.addComponent(cleanLabel);
					addComponent(cleanPanel);
				}
			}
		}
	}

	private class AcceptButton extends Button {
		public AcceptButton() {
			super("Accept");
			this.addListener(new AcceptListener());
		}

		private class AcceptListener implements ClickListener {
			public void buttonClick(ClickEvent event) {
				licenseTable.acceptCurrentRow();

				// Once all licenses have been accepted, notify the controller:
				if (licenseTable.getItemIds().size() == 0) {
					theController.allLicensesAccepted();
				}
			}
		}
	}

	private class DeclineButton extends Button {
		public DeclineButton() {
			super("Decline");
			addListener(new DeclineListener());
		}

		private class DeclineListener implements ClickListener {
			public void buttonClick(ClickEvent event) {
				// A new prompt is built on each click, so it uses the strings refreshView stored
				// for the current bean.
				final Window promptWindow = new PromptWindow();
				DeclineButton.this.getWindow().addWindow(promptWindow);
			}

			private class PromptWindow extends Window {

				/**
				 * Holds this window so the nested No listener can remove it from its parent.
				 */
				private final PromptWindow window;

				public PromptWindow() {
					super();

					setModal(true);
					setWidth("500px");
					setHeight("250");
					setClosable(false);
					setCaption(getWindowTitle());
					center();

					// The two parts are separated by blank lines, which become <BR/><BR/> in the
					// raw label.
					String text = cleanLapText(getPromptA() + "\n\n" + getPromptB() + "\n\n");
					Label prompt = new Label(text, Label.CONTENT_RAW);
					VerticalLayout promptArea = new VerticalLayout();
					promptArea.addComponent(prompt);
					addComponent(promptArea);

					HorizontalLayout yesNoArea = new HorizontalLayout();
					yesNoArea.setWidth("100%");
					yesNoArea.setSpacing(true);
					Label leftSpacer = new Label();
					Label rightSpacer = new Label();
					yesNoArea.addComponent(leftSpacer);
					yesNoArea.addComponent(new YesButton(getYes()));
					yesNoArea.addComponent(new NoButton(getNo()));
					yesNoArea.addComponent(rightSpacer);
					// Equal spacer ratios on both sides center the Yes and No buttons.
					yesNoArea.setExpandRatio(leftSpacer, 100f);
					yesNoArea.setExpandRatio(rightSpacer, 100f);
					promptArea.addComponent(yesNoArea);

					window = this;
				}

				private class YesButton extends Button {
					public YesButton(String yes) {
						super(yes);
						addListener(new YesListener());
					}

					private class YesListener implements ClickListener {
						public void buttonClick(ClickEvent event) {
							licenseTable.getCurrentBean().decline();
							// Cleanup runs on a daemon thread so closeApplication does not wait
							// for it, and the thread will not keep the JVM alive on its own.
							Thread cleanupThread = new Thread(new Runnable() {
								public void run() {
									theController.cleanup();
								}
							});
							cleanupThread.setDaemon(true);
							cleanupThread.start();
							InstallerApplication.getInstance().closeApplication();
						}
					}
				}

				private class NoButton extends Button {
					public NoButton(String no) {
						super(no);
						addListener(new NoListener());
					}

					private class NoListener implements ClickListener {
						public void buttonClick(ClickEvent event) {
							licenseTable.getCurrentBean().abortDecline();

							// Removing the modal window returns the user to the same license,
							// which stays selected.
							PromptWindow.this.window.getParent().removeWindow(PromptWindow.this.window);
						}
					}
				}
			}
		}
	}

	/**
	 * Null passes through unchanged; for example "a\nb" becomes "a<BR/>b".
	 */
	private String cleanLapText(String text) {
		if (text != null) {
			text = text.replace("\n", "<BR/>");
		}
		return text;
	}

	private void setWindowTitle(String windowTitle) {
		this.windowTitle = windowTitle;
	}

	private String getWindowTitle() {
		return windowTitle;
	}

	private void setPromptA(String promptA) {
		this.promptA = promptA;
	}

	private String getPromptB() {
		return promptB;
	}

	private void setPromptB(String promptB) {
		this.promptB = promptB;
	}

	private String getYes() {
		return yes;
	}

	private void setYes(String yes) {
		this.yes = yes;
	}

	private String getNo() {
		return no;
	}

	private void setNo(String no) {
		this.no = no;
	}

	private String getPromptA() {
		return promptA;
	}

}
