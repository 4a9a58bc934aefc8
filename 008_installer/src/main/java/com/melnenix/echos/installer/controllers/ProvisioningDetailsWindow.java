/*
 * Builds a modal Vaadin dialog that collects SoftLayer virtual-server settings for a list of hosts
 * and turns them into provisioning beans. It first tries credentials held by the parent controller
 * and asks for a user name and API key only if they are absent or a read with them fails. Once the
 * SoftLayer catalogue (server options, data centers, VLANs, post-provisioning hooks, image
 * templates) is loaded and sorted by populateOptions, initOptions shows one shared block of global
 * fields and one section per distinct host IP address. Each combo box keeps the catalogue object
 * behind its current selection in its data slot, and getHostsToProvision reads those slots into
 * SoftLayerProvisioningBean snapshots for the click listeners supplied by the caller.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.common.utils.OsFamily;
import com.melnenix.echos.installer.controllers.beans.HostBean;
import com.melnenix.echos.installer.ui.SmallUI;
import com.melnenix.echos.server.core.framework.spring.AppContextHolder;
import com.melnenix.echos.server.domain.service.validator.HostRequirementUtils;
import com.melnenix.echos.server.domain.service.validator.memoryestimator.HostMemoryEstimator;
import com.melnenix.echos.server.domain.service.validator.memoryestimator.HostMemoryEstimatorFactory;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Container_Virtual_Guest_Configuration;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Container_Virtual_Guest_Configuration_Option;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Location;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Network_Subnet;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Network_Vlan;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Provisioning_Hook;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Virtual_Disk_Image;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Virtual_Guest_Block_Device_Template_Group;
import com.ibm.emptoris.softlayer.datatype.SoftLayer_Virtual_Guest_Network_Component;
import com.ibm.emptoris.softlayer.provider.SoftLayerConnection;
import com.ibm.emptoris.softlayer.provider.SoftLayerConnectionFactory;
import com.ibm.emptoris.softlayer.provider.exception.SoftLayerObjectReadException;
import com.ibm.emptoris.softlayer.services.AccountService;
import com.ibm.emptoris.softlayer.services.LocationDatacenterService;
import com.ibm.emptoris.softlayer.services.NetworkVlanService;
import com.ibm.emptoris.softlayer.services.VirtualGuestService;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.event.FieldEvents;
import com.vaadin.terminal.UserError;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProvisioningDetailsWindow extends Window {

    /**
     * SoftLayer credentials, copied from the parent controller in initCredentials or read from the
     * credential form; both are reset to null when a read with the stored pair fails, so that the
     * form is shown instead.
     */
    private String apiUser = null;
    private String apiKey = null;
    
    /**
     * The caller's list of hosts, kept as given and regrouped by IP address each time initOptions
     * runs.
     */
    private final List<HostBean> hosts;
    /**
     * IP address to every host sharing it; each key becomes one section of the form and one
     * ProvisioningFieldHolder, so hosts with the same address are provisioned as a single server.
     */
    private final Map<String, List<HostBean>> hostsByAddress = new HashMap<String, List<HostBean>>();
    /**
     * Created lazily in populateOptions or replaced in the credential form's OK handler; the VLAN
     * combo builder opens a connection from it, so it must exist before initOptions runs.
     */
    private SoftLayerConnectionFactory slConnectionFactory;
    /**
     * Catalogue returned by the virtual guest service with its option arrays sorted; null means
     * not loaded yet, and populateOptions fetches only while it is null.
     */
    private SoftLayer_Container_Virtual_Guest_Configuration newServerConfigOptions = null;
    /**
     * Image templates, VLANs and post-provisioning hooks of the account, filled by populateOptions
     * in the same pass as the catalogue and read only by initOptions.
     */
    private SoftLayer_Virtual_Guest_Block_Device_Template_Group[] blockDeviceTemplateGroups = null;
    private SoftLayer_Network_Vlan[] accountVlans;
    private SoftLayer_Provisioning_Hook[] provisioningScripts;

    /**
     * Listeners supplied by the caller for the Provision Hosts and Show Provisioning Request
     * buttons; they are expected to call getHostsToProvision to read the current selections.
     */
    private final Button.ClickListener provisioningGenerationListener;
    private final Button.ClickListener doProvisionListener;
    /**
     * Shared by the Cancel buttons of both the credential view and the options view.
     */
    private final Button.ClickListener cancelListener;

    /**
     * One holder per IP group, added in initOptions; getHostsToProvision turns each into a bean.
     */
    private final Set<ProvisioningFieldHolder> provisioningBeans = new HashSet<ProvisioningFieldHolder>();
    /**
     * Source and sink of the stored API credentials, so a later window can reuse the ones typed
     * here.
     */
    private final IdentifyHostsController parentController;

    /**
     * Every field is assigned before initCredentials runs, because that call may build the options
     * view straight away and the layout attaches cancelListener and the caller's listeners to its
     * buttons.
     */
    public ProvisioningDetailsWindow(List<HostBean> hostBeans,
            Button.ClickListener doProvisionListener,
            Button.ClickListener provisioningGenerationListener,
            IdentifyHostsController parentController) {
        this.hosts = hostBeans;
        this.doProvisionListener = doProvisionListener;
        this.cancelListener = new CancelListener(this);
        this.parentController = parentController;
        this.provisioningGenerationListener = provisioningGenerationListener;
        initCredentials();
    }

    /**
     * Closes the dialog by hiding it, detaching it and removing it from the window of its parent
     * component.
     */
    private static class CancelListener implements Button.ClickListener {

        private final Window window;

        public CancelListener(Window window) {
            this.window = window;
        }

        @Override
        public void buttonClick(Button.ClickEvent event) {
            window.setVisible(false);
            window.detach();
            window.getParent().getWindow().removeWindow(window);
        }
    }

    /**
     * Picks which view the dialog shows. With stored credentials it resets the cached catalogue,
     * reloads it and, if that succeeds, builds the options view and returns. A
     * SoftLayerObjectReadException clears the credentials so the code falls through to the small
     * credential form; a missing pair goes straight to that form. The form's OK button repeats the
     * load with the typed values.
     */
    private void initCredentials() {
        apiKey = parentController.getApiKey();
        apiUser = parentController.getApiUser();

        if (apiKey != null && apiUser != null) {
            try {
                // Forces populateOptions to fetch again instead of reusing a catalogue loaded
                // earlier.
                newServerConfigOptions = null;
                populateOptions();
                if (newServerConfigOptions != null) {
                    initOptions();
                    return;
                }
            } catch (SoftLayerObjectReadException e) {
                apiKey = null;
                apiUser = null;
            }
        }

        center();
        setSizeUndefined();
        setResizable(false);
        setModal(true);

        setCaption("Please provide your SoftLayer API credentials.");

        // Build the layout
        GridLayout layout = new GridLayout(3, 3);
        // "-1px" is Vaadin's undefined size, so the grid shrinks to fit its fields.
        layout.setHeight("-1px");
        layout.setWidth("-1px");
        layout.setMargin(true);
        layout.setSpacing(true);

        // User Name field
        layout.addComponent(buildBoldLabel("User Name:"));
        final TextField userNameField = new TextField();
        layout.addComponent(userNameField);
        layout.newLine();

        // API Key field
        layout.addComponent(buildBoldLabel("API Key:"));

        final PasswordField passwordField = new PasswordField();
        passwordField.setWidth("32em");
        layout.addComponent(passwordField);
        layout.newLine();

        // OK button
        final Button okButton = new Button("OK");
        // Stores the typed pair both here and on the parent controller, and builds a fresh
        // connection factory from it before loading. A read failure is rethrown unchecked from the
        // click handler, so the form stays open with no options view; the view is replaced only
        // when the catalogue loaded.
        okButton.addListener(new Button.ClickListener() {

            @Override
            public void buttonClick(Button.ClickEvent event) {
                apiUser = (String) userNameField.getValue();
                apiKey = (String) passwordField.getValue();
               
                slConnectionFactory =
                        new SoftLayerConnectionFactory(apiUser, apiKey);
                parentController.setApiKey(apiKey);
                parentController.setApiUser(apiUser);
                try {
                    populateOptions();
                } catch (SoftLayerObjectReadException e) {
                    throw new RuntimeException(
                            "Error contacting the SoftLayer service.", e);
                }
                if (newServerConfigOptions != null) {
                    initOptions();
                }
            }
        });
        HorizontalLayout hzLayout = new HorizontalLayout();
        hzLayout.setSizeFull();

        // The Space components on both sides of the buttons, with expand ratios 100, 10 and 100,
        // keep the buttons centred with a small gap between them.
        Component c = new SmallUI.Space();
        hzLayout.addComponent(c);
        hzLayout.setExpandRatio(c, 100f);
        hzLayout.addComponent(okButton);
        hzLayout.setComponentAlignment(okButton, Alignment.MIDDLE_CENTER);

        c = new SmallUI.Space();
        hzLayout.addComponent(c);
        hzLayout.setExpandRatio(c, 10f);

        // Cancel button
        final Button cancelButton = new Button("Cancel");
        cancelButton.addListener(cancelListener);

        hzLayout.addComponent(cancelButton);
        hzLayout.setComponentAlignment(cancelButton, Alignment.MIDDLE_CENTER);

        c = new SmallUI.Space();
        hzLayout.addComponent(c);
        hzLayout.setExpandRatio(c, 100f);

        // The button bar spans all three columns of the bottom row.
        layout.addComponent(hzLayout, 0, 2, 2, 2);
        layout.setComponentAlignment(hzLayout, Alignment.BOTTOM_CENTER);
        setContent(layout);
    }

    /**
     * Builds the options view from the loaded catalogue; newServerConfigOptions, accountVlans,
     * provisioningScripts, blockDeviceTemplateGroups and slConnectionFactory must already be set.
     * Data center, VLAN, script URI and start-agent fields are built once and the same component
     * instances go into every holder, while OS, disk image, CPU, memory, disk and network boxes
     * are built per IP group with filters that look at that group's hosts.
     */
    private void initOptions() {
        // Organize hosts by IP address
        hostsByAddress.clear();
        for (HostBean host: hosts) {
            List<HostBean> existingHosts =
                    hostsByAddress.get(host.getIpAddress());
            if (existingHosts == null) {
                existingHosts = new ArrayList<HostBean>();
                existingHosts.add(host);
                hostsByAddress.put(host.getIpAddress(), existingHosts);
            } else {
                existingHosts.add(host);
            }
        }

        center();
        setWidth("50%");
        setHeight("50%");
        setResizable(true);
        setModal(true);
        setScrollable(true);

        setCaption("Please select options for the hosts to be provisioned.");

        // Setup the layout
        VerticalLayout layout = new VerticalLayout();
        layout.setWidth("100%");

        // Global attributes
        GridLayout globalAttributesLayout = new GridLayout(2, 3);
        globalAttributesLayout.setHeight("-1px");
        globalAttributesLayout.setWidth("100%");
        globalAttributesLayout.setMargin(true);
        globalAttributesLayout.setSpacing(true);
        globalAttributesLayout.addComponent(buildBoldLabel("Global Properties"));
        globalAttributesLayout.newLine();

        // Data Center - global
        globalAttributesLayout.addComponent(buildBoldLabel("Data Center"));

        ComboBox dataCenterOptions = buildComboBox(
                newServerConfigOptions.getDatacenters(),
                new ProvisioningDetailsWindow.DataCenterPropertyFilter());
        globalAttributesLayout.addComponent(dataCenterOptions);
        globalAttributesLayout.newLine();

        // VLAN - global
        globalAttributesLayout.addComponent(buildBoldLabel("VLAN"));

        ComboBox vlanOptions;
        try {
            // Building the VLAN box queries SoftLayer once per VLAN, so a read failure here
            // surfaces as an unchecked exception while the view is being built.
            vlanOptions = buildComboBox(accountVlans);
        } catch (SoftLayerObjectReadException e) {
            throw new RuntimeException("Error contacting the SoftLayer service.", e);
        }
        globalAttributesLayout.addComponent(vlanOptions);
        globalAttributesLayout.newLine();

        // Provisioning script URI - global
        globalAttributesLayout.addComponent(buildBoldLabel("Provisioning Script URI"));

        // The script URI may be chosen from the account's hooks or typed; typed values go through
        // NewProvisioningScriptHandler, which accepts only HTTPS URIs. It is not required, so the
        // bean gets a null URI when nothing is chosen.
        ComboBox provisioningScriptUriField = buildComboBox(provisioningScripts);
        provisioningScriptUriField.setNewItemsAllowed(true);
        provisioningScriptUriField.setCaption("Select an available script or enter your own URL...");
        provisioningScriptUriField.setRequired(false);
        globalAttributesLayout.addComponent(provisioningScriptUriField);
        globalAttributesLayout.newLine();

        // Does the agent start when the host is provisioned? - global
        globalAttributesLayout.addComponent(buildBoldLabel("Provisioning operation starts agent?"));

        // Checked by default, so the bean reports that the agent starts unless the user clears it.
        CheckBox startsAgentField = buildCheckBox(Boolean.TRUE);
        startsAgentField.setRequired(false);
        globalAttributesLayout.addComponent(startsAgentField);

        layout.addComponent(globalAttributesLayout);

        layout.addComponent(new SmallUI.Ruler());

        // Each host will have its own section
        for (Map.Entry<String, List<HostBean>> ipToHostBeanList :
            hostsByAddress.entrySet()) {
            List<HostBean> hostBeans = ipToHostBeanList.getValue();
            ProvisioningFieldHolder provisioningBean = new ProvisioningFieldHolder(hostBeans);
            // The same global components are shared by every holder, so each bean built later
            // carries the same data center, VLAN, script URI and start-agent values.
            provisioningBean.dataCenter = dataCenterOptions;
            provisioningBean.vlan = vlanOptions;
            provisioningBean.provisioningUri = provisioningScriptUriField;
            provisioningBean.startsAgent = startsAgentField;

            GridLayout hostOptionsLayout = new GridLayout(2, 5);
            hostOptionsLayout.setHeight("-1px");
            hostOptionsLayout.setWidth("100%");
            hostOptionsLayout.setMargin(true);
            hostOptionsLayout.setSpacing(true);

            // Host name
            StringBuilder sb = new StringBuilder();
            for (HostBean host: hostBeans) {
                sb.append(host.getHostName()).append('/');
            }
            sb.setLength(sb.length() - 1);
            Label hostNameLabel = buildBoldLabel(sb.toString());
            // The label spans both columns of the first row.
            hostOptionsLayout.addComponent(hostNameLabel, 0, 0, 1, 0);
            hostOptionsLayout.newLine();

            // Operating system
            Label osLabel = buildBoldLabel("Operating System");
            hostOptionsLayout.addComponent(osLabel);
            // OS, disk image and CPU filters look only at the group's first host, while memory and
            // disk filters add up the modules of all hosts in the group.
            ComboBox osOptions = buildComboBox(
                    newServerConfigOptions.getOperatingSystems(),
                    new ProvisioningDetailsWindow.OperatingSystemPropertyFilter(hostBeans.get(0)));
            hostOptionsLayout.addComponent(osOptions);
            provisioningBean.operatingSystem = osOptions;
            hostOptionsLayout.newLine();

            // Disk image
            Label diskImageLabel = buildBoldLabel("Disk Image");
            hostOptionsLayout.addComponent(diskImageLabel);
            ComboBox diskImages = buildComboBox(
                    blockDeviceTemplateGroups,
                    new ProvisioningDetailsWindow.BlockDeviceTemplateGroupFilter(hostBeans.get(0)));
            // Not required, and the filter never marks a default, so the box starts empty and the
            // holder reads null data for it until an image is picked.
            diskImages.setRequired(false);
            hostOptionsLayout.addComponent(diskImages);
            provisioningBean.diskImage = diskImages;

            // CPU
            Label cpuLabel = buildBoldLabel("CPUs");
            hostOptionsLayout.addComponent(cpuLabel);
            ComboBox cpuOptions = buildComboBox(
                    newServerConfigOptions.getProcessors(),
                    new ProvisioningDetailsWindow.CpuPropertyFilter(hostBeans.get(0)));
            hostOptionsLayout.addComponent(cpuOptions);
            provisioningBean.cpu = cpuOptions;
            hostOptionsLayout.newLine();

            // Memory
            Label memoryLabel = buildBoldLabel("Memory");
            hostOptionsLayout.addComponent(memoryLabel);
            ComboBox memoryOptions = buildComboBox(
                    newServerConfigOptions.getMemory(),
                    new ProvisioningDetailsWindow.MemoryPropertyFilter(hostBeans));
            hostOptionsLayout.addComponent(memoryOptions);
            provisioningBean.memory = memoryOptions;
            hostOptionsLayout.newLine();

            // Disk
            Label diskLabel = buildBoldLabel("Disk");
            hostOptionsLayout.addComponent(diskLabel);
            ComboBox diskOptions = buildComboBox(
                    newServerConfigOptions.getBlockDevices(),
                    new ProvisioningDetailsWindow.DiskPropertyFilter(hostBeans));
            hostOptionsLayout.addComponent(diskOptions);
            provisioningBean.disk = diskOptions;
            hostOptionsLayout.newLine();
            // Wired after both the OS and disk boxes exist, because picking an image clears and
            // disables them and picking an OS restores them.
            mutuallyExclusiveDiskOptions(diskImages, osOptions, diskOptions);

            // Network bandwidth
            Label networkLabel = buildBoldLabel("Network Speed");
            hostOptionsLayout.addComponent(networkLabel);
            ComboBox networkOptions = buildComboBox(
                    newServerConfigOptions.getNetworkComponents(),
                    new ProvisioningDetailsWindow.NetworkPropertyFilter());
            hostOptionsLayout.addComponent(networkOptions);
            provisioningBean.network = networkOptions;
            hostOptionsLayout.newLine();

            // Registered even before the section is placed in the layout; getHostsToProvision
            // iterates this set.
            provisioningBeans.add(provisioningBean);

            layout.addComponent(hostOptionsLayout);
            layout.addComponent(new SmallUI.Ruler());
        }

        // Button bar
        HorizontalLayout hzLayout = new HorizontalLayout();
        hzLayout.setSizeFull();

        Component c = new SmallUI.Space();
        hzLayout.addComponent(c);
        hzLayout.setExpandRatio(c, 100f);

        // Provision button
        Button okButton = new Button("Provision Hosts");
        // These listeners belong to the caller, which reads the selections through
        // getHostsToProvision when the button is clicked.
        okButton.addListener(doProvisionListener);
        hzLayout.addComponent(okButton);
        hzLayout.setComponentAlignment(okButton, Alignment.MIDDLE_CENTER);
        c = new SmallUI.Space();
        hzLayout.addComponent(c);
        hzLayout.setExpandRatio(c, 10f);

        // Generate provisioning request button
        Button provisioningGenerationButton =
                new Button("Show Provisioning Request");
        provisioningGenerationButton.addListener(provisioningGenerationListener);
        hzLayout.addComponent(provisioningGenerationButton);
        hzLayout.setComponentAlignment(provisioningGenerationButton, Alignment.MIDDLE_CENTER);
        c = new SmallUI.Space();
        hzLayout.addComponent(c);
        hzLayout.setExpandRatio(c, 10f);

        // Cancel button
        Button cancelButton = new Button("Cancel");
        cancelButton.addListener(cancelListener);
        hzLayout.addComponent(cancelButton);
        hzLayout.setComponentAlignment(cancelButton, Alignment.MIDDLE_CENTER);

        c = new SmallUI.Space();
        hzLayout.addComponent(c);
        hzLayout.setExpandRatio(c, 100f);

        layout.addComponent(hzLayout);
        layout.setComponentAlignment(hzLayout, Alignment.BOTTOM_CENTER);
        setContent(layout);
    }

    /**
     * Makes a disk image and an OS plus disk size two alternative choices. Picking an image makes
     * the image required, clears the OS and relaxes and disables the disk size; picking an OS
     * makes OS and disk required, enables disk and clears the image. The shared flag in a
     * one-element array (needed because the anonymous listeners can capture only final locals)
     * stops the cleared box's own listener from undoing the change: setting the OS to null fires
     * the OS listener, which sees the flag false and does nothing.
     */
    private void mutuallyExclusiveDiskOptions(final ComboBox diskImages,
            final ComboBox osOptions, final ComboBox diskOptions) {
        final boolean[] doClear = new boolean[] {true};
        diskImages.addListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(final Property.ValueChangeEvent event) {
                if (doClear[0]) {
                    diskImages.setRequired(true);
                    doClear[0] = false;
                    try {
                        osOptions.setValue(null);
                        osOptions.setRequired(false);
                        diskOptions.setRequired(false);
                        diskOptions.setEnabled(false);
                    } finally {
                        doClear[0] = true;
                    }
                }
            }
        });
        
        //Consumer of disk image clears out disk image settings if operating system changed
        osOptions.addListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(final Property.ValueChangeEvent event) {
                if (doClear[0]) {
                    osOptions.setRequired(true);
                    diskOptions.setRequired(true);
                    diskOptions.setEnabled(true);
                    doClear[0] = false;
                    try {
                        diskImages.setValue(null);
                        diskImages.setRequired(false);
                    } finally {
                        doClear[0] = true;
                    }
                }
            }
        });
    }

    /**
     * Builds a fresh bean from each holder on every call, so the result reflects the selections at
     * that moment; an empty set comes back if the options view was never built. Neither class
     * overrides equals, so the set holds one bean per holder.
     */
    public Set<SoftLayerProvisioningBean> getHostsToProvision() {
        Set<SoftLayerProvisioningBean> beans =
                new HashSet<SoftLayerProvisioningBean>();

        for (ProvisioningFieldHolder bean : provisioningBeans) {
            beans.add(bean.getSoftLayerProvisioningBean());
        }
        return beans;
    }

    /**
     * The label is rendered as XHTML, so the text is wrapped in a bold tag and not escaped.
     */
    private Label buildBoldLabel(String txt) {
        return new Label("<b>" + txt + "</b>", Label.CONTENT_XHTML);
    }

    /**
     * Settings every option box starts with: immediate, so each selection reaches the server at
     * once and updates the data slot; required and without an empty entry; and a fixed width of
     * 32em.
     */
    private ComboBox buildComboBoxCommon() {
        ComboBox box = new ComboBox();
        box.setImmediate(true);
        box.setRequired(true);
        box.setNullSelectionAllowed(false);
        box.setWidth("32em");
        return box;
    }

    /**
     * Adds each accepted image template under its global identifier with its name as caption. A
     * default would be selected and its object stored with setData directly, because the listener
     * that keeps data in step with the value is only added after the loop; later user choices go
     * through the id-to-object map.
     */
    private ComboBox buildComboBox(SoftLayer_Virtual_Guest_Block_Device_Template_Group[] options, ProvisioningDetailsWindow.BlockDeviceTemplateGroupFilter filter) {
        ComboBox selectList = buildComboBoxCommon();
        Map<String, SoftLayer_Virtual_Guest_Block_Device_Template_Group> optionMap = new HashMap<String, SoftLayer_Virtual_Guest_Block_Device_Template_Group>();
        for (SoftLayer_Virtual_Guest_Block_Device_Template_Group option : options) {
            if (filter.isAcceptable(option)) {
                String id = filter.getId(option);
                selectList.addItem(id);
                selectList.setItemCaption(id, filter.getLabelText(option));
                if (filter.isDefault(option)) {
                    selectList.setValue(id);
                    selectList.setData(option);
                }
                optionMap.put(id, option);
            }
        }
        ProvisioningOptionValueChangeListener listener = new ProvisioningOptionValueChangeListener(selectList, optionMap);
        selectList.addListener(listener);
        return selectList;
    }

    /**
     * Builds a catalogue option box in array order. The filter decides which options appear, their
     * item id, caption and default; when several options are default, each one calls setValue in
     * turn, so the last one wins. The default's object is put in the data slot by hand because the
     * value-change listener is only attached after the loop.
     */
    private ComboBox buildComboBox(
            SoftLayer_Container_Virtual_Guest_Configuration_Option[] options, ProvisioningDetailsWindow.PropertyFilter filter) {
        ComboBox selectList = buildComboBoxCommon();
        Map<String, SoftLayer_Container_Virtual_Guest_Configuration_Option> optionMap = new HashMap<String, SoftLayer_Container_Virtual_Guest_Configuration_Option>();
        for (SoftLayer_Container_Virtual_Guest_Configuration_Option option : options) {
            if (filter.isAcceptable(option)) {
                String id = filter.getId(option);
                selectList.addItem(id);
                selectList.setItemCaption(id, filter.getLabelText(option));
                if (filter.isDefault(option)) {
                    selectList.setValue(id);
                    selectList.setData(option);
                }
                // Ids come from the filter, so two accepted options with the same id share one
                // item and the map keeps the later object.
                optionMap.put(id, option);
            }
        }
        ProvisioningOptionValueChangeListener listener = new ProvisioningOptionValueChangeListener(selectList, optionMap);
        selectList.addListener(listener);
        return selectList;
    }

    /**
     * Lists only VLANs whose network space is not PUBLIC, keyed by the numeric VLAN id. Each VLAN
     * costs several service reads (network space, primary router, primary subnet). No item is
     * preselected, so the VLAN data slot stays null until the user picks one.
     */
    private ComboBox buildComboBox(SoftLayer_Network_Vlan[] accountVlans) throws SoftLayerObjectReadException {
        ComboBox selectList = buildComboBoxCommon();
        SoftLayerConnection slConnection = slConnectionFactory.getConnection();

        Map<Integer, SoftLayer_Network_Vlan> optionMap =
                new HashMap<Integer, SoftLayer_Network_Vlan>();
        for (SoftLayer_Network_Vlan vlan : accountVlans) {
            Integer id = vlan.getId();
            NetworkVlanService vlanService = new NetworkVlanService(slConnection, vlan.getId(), null);
            if (!"PUBLIC".equalsIgnoreCase(vlanService.getNetworkSpace())) {
                // Build the VLAN display string to look like <ReversedHostnameOfPrimaryRouter>.<VLANNumber> - <StartingIP>/<CIDR> 
                String[] vlanRouterNameComponents = vlanService.getPrimaryRouter().getHostname().split("\\.");
                StringBuilder sb = new StringBuilder();
                for (int x=vlanRouterNameComponents.length - 1; x >= 0; x--) {
                    sb.append(vlanRouterNameComponents[x]).append('.');
                }

                sb.append(vlan.getVlanNumber());
                SoftLayer_Network_Subnet subnet = vlanService.getPrimarySubnet();
                sb.append(" - ").append(subnet.getNetworkIdentifier()).append('/').append(subnet.getCidr());

                selectList.addItem(id);
                selectList.setItemCaption(id, sb.toString());
                optionMap.put(id, vlan);
            }
        }

        ProvisioningOptionValueChangeListener listener = new ProvisioningOptionValueChangeListener(selectList, optionMap);
        selectList.addListener(listener);
        return selectList;
    }

    /**
     * Lists the account's post-provisioning hooks with the URI as item id and "name [uri]" as
     * caption, and accepts typed entries through the URI handler. It has no id-to-object map, so
     * the holder reads the selected value itself instead of the data slot.
     */
    private ComboBox buildComboBox(
            SoftLayer_Provisioning_Hook[] provisioningScripts) {
        ComboBox selectList = buildComboBoxCommon();
        selectList.setNewItemsAllowed(true);
        selectList.setNewItemHandler(new NewProvisioningScriptHandler(selectList));
        for (SoftLayer_Provisioning_Hook script : provisioningScripts) {
            String uri = script.getUri();
            selectList.addItem(uri);
            selectList.setItemCaption(uri, script.getName() + " [" + uri + "]");
        }
        // Copies each value-change event's property value back onto the box.
        selectList.addListener(new ComboboxValueChangeListener(selectList));
        return selectList;
    }

    /**
     * Lazy text-change mode sends typed text after the user pauses for the 1000 ms timeout, and
     * the listener then copies that text into the field's value.
     */
    private TextField buildTextField() {
        TextField field = new TextField();
        field.setTextChangeEventMode(
                AbstractTextField.TextChangeEventMode.LAZY);
        field.setTextChangeTimeout(1000);
        field.addListener(new TextFieldValueChangeListener(field));
        return field;
    }

    /**
     * Immediate so a tick reaches the server as soon as it is made.
     */
    private CheckBox buildCheckBox(Boolean enabled) {
        CheckBox field = new CheckBox();
        field.setImmediate(true);
        field.setValue(enabled);
        return field;
    }

    /**
     * Handles a URI typed into the script box: it validates the text, and on success adds it as an
     * item and selects it.
     */
    private static final class NewProvisioningScriptHandler implements
            AbstractSelect.NewItemHandler {

        private final ComboBox selectList;
        private final ProvisioningScriptUriValidator validator =
                new ProvisioningScriptUriValidator();

        public NewProvisioningScriptHandler(ComboBox selectList) {
            this.selectList = selectList;
        }

        @Override
        public void addNewItem(String newItemCaption) {
            try {
                validator.validate(newItemCaption);
                selectList.addItem(newItemCaption);
                selectList.setValue(newItemCaption);
            } catch (Validator.InvalidValueException e) {
                // On a rejected value an item with the same caption is removed if the list already
                // has one, and the error is rethrown to Vaadin.
                if (selectList.getItem(newItemCaption) != null) {
                    selectList.removeItem(newItemCaption);
                }
                throw e;
            }
        }
    }

    private static final class ComboboxValueChangeListener implements
            Property.ValueChangeListener {

        private final ComboBox selectList;

        public ComboboxValueChangeListener(ComboBox selectList) {
            this.selectList = selectList;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            selectList.setValue(event.getProperty().getValue());
        }
    }

    /**
     * Keeps a text field's value in step with each text-change event, so the value holds the
     * latest typed text without waiting for a blur.
     */
    private static final class TextFieldValueChangeListener implements
            FieldEvents.TextChangeListener {

        private final TextField myField;

        public TextFieldValueChangeListener(TextField field) {
            myField = field;
        }

        @Override
        public void textChange(FieldEvents.TextChangeEvent event) {
            myField.setValue(event.getText());
        }
    }

    /**
     * Accepts null, the empty string and any URI whose scheme is https in any case; anything else
     * fails. When built with a field and a button it also shows the error on the field and
     * disables the button, or clears the error and enables the button on success; the no-argument
     * form only throws.
     */
    private static final class ProvisioningScriptUriValidator implements
            Validator {

        private final TextField myComponent;
        private final Button toDisable;

        public ProvisioningScriptUriValidator(Button toDisable, TextField c) {
            myComponent = c;
            this.toDisable = toDisable;
        }

        public ProvisioningScriptUriValidator() {
            this(null, null);
        }

        @Override
        public void validate(Object value) throws InvalidValueException {
            String errorMsg = null;
            try {
                // Empty or null input passes, so the script URI can be left unset.
                if (!"".equals(value) && value != null) {
                    URI myURI = new URI(value.toString());
                    if (!"https".equalsIgnoreCase(myURI.getScheme())) {
                        errorMsg = "URL must be HTTPS";
                    }
                }
            } catch (URISyntaxException e) {
                errorMsg = "Not a valid URI [" + value.toString() + "]";
            }

            if (errorMsg != null) {
                if (myComponent != null) {
                    myComponent.setComponentError(new UserError(errorMsg));
                }
                if (toDisable != null) {
                    toDisable.setEnabled(false);
                }
                throw new InvalidValueException(errorMsg);
            } else {
                if (myComponent != null) {
                    myComponent.setComponentError(null);
                }
                if (toDisable != null) {
                    toDisable.setEnabled(true);
                }
            }
        }

        @Override
        public boolean isValid(Object value) {
            try {
                validate(value);
                return true;
            } catch (InvalidValueException e) {
                return false;
            }
        }
    }

    /**
     * Keeps a combo box's data slot holding the catalogue object for its selected id, looked up in
     * the map the box was built from; an id not in the map, such as null, stores null.
     */
    private static final class ProvisioningOptionValueChangeListener implements
            Property.ValueChangeListener {

        final ComboBox comboBox;
        final Map<?, ?> optionMap;

        public ProvisioningOptionValueChangeListener(ComboBox cb, Map<?, ?> optionMap) {
            this.comboBox = cb;
            this.optionMap = optionMap;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            Object id = event.getProperty().getValue();
            Object value = optionMap.get(id);
            comboBox.setData(value);
        }
    }

    /**
     * Loads and orders the SoftLayer catalogue once per cache reset. It creates the connection
     * factory from the credentials if none exists yet, fetches the create-object options and the
     * full data-center records, and reads VLANs, hooks and image templates of the account. It then
     * sorts each option array in place, ascending, so the combo boxes list options in that order
     * and the first-acceptable defaults of the memory and disk filters pick the smallest size that
     * fits.
     */
    private void populateOptions() throws SoftLayerObjectReadException {
        if (slConnectionFactory == null && apiUser != null && apiKey != null) {
            slConnectionFactory = new SoftLayerConnectionFactory(apiUser, apiKey);
        }
        
        if (newServerConfigOptions == null) {
            SoftLayer_Container_Virtual_Guest_Configuration newServerConfigOptionsTmp = null;
            Map<String, SoftLayer_Location> dataCentersByName =
                    new HashMap<String, SoftLayer_Location>();
            final SoftLayerConnection softLayerConnection = 
                    slConnectionFactory.getConnection();
            VirtualGuestService vGuestService = new VirtualGuestService(softLayerConnection);
            LocationDatacenterService locationDataCenterService =
                    new LocationDatacenterService(softLayerConnection);
            AccountService accountService = new AccountService(softLayerConnection);
            // We can use the root virtual guest service to retrieve all of the possible
            // data centers, operating systems, and other attributes that can be
            // provisioned with an ECHOS host.
            newServerConfigOptionsTmp = vGuestService.getCreateObjectOptions();
            // Note that the data centers associated with the options served by the root 
            // virtual guest are not fully defined. Need to retrieve the data centers
            // separately and merge them into the config options
            for (SoftLayer_Location location : locationDataCenterService.getDatacenters()) {
                dataCentersByName.put(location.getName(), location);
            }
            // These three arrays are assigned before the catalogue, so they are filled even if a
            // later step throws.
            accountVlans = accountService.getNetworkVlans();
            provisioningScripts = accountService.getPostProvisioningHooks();
            blockDeviceTemplateGroups = accountService.getBlockDeviceTemplateGroups();

            // Order the attribute values of the getCreateObjectOptions() response here. 

            // Sort Operating Systems
            SoftLayer_Container_Virtual_Guest_Configuration_Option[] operatingSystems = newServerConfigOptionsTmp.getOperatingSystems();
            // Operating systems sort by item description in plain String order, which puts upper
            // case before lower case.
            Arrays.sort(operatingSystems, new Comparator<SoftLayer_Container_Virtual_Guest_Configuration_Option>() {
                    @Override
                    public int compare(SoftLayer_Container_Virtual_Guest_Configuration_Option o1,
                            SoftLayer_Container_Virtual_Guest_Configuration_Option o2) {
                        String o1Description = o1.getItemPrice().getItem().getDescription();
                        String o2Description = o2.getItemPrice().getItem().getDescription();
                        return o1Description.compareTo(o2Description);
                    }
                });

            // Sort Memory
            SoftLayer_Container_Virtual_Guest_Configuration_Option[] memory = newServerConfigOptionsTmp.getMemory();
            // Memory, CPU, disk and network arrays sort numerically on their first template value;
            // disk uses the first block device's capacity and network the first network
            // component's maximum speed.
            Arrays.sort(memory, new Comparator<SoftLayer_Container_Virtual_Guest_Configuration_Option>() {
                    @Override
                    public int compare(SoftLayer_Container_Virtual_Guest_Configuration_Option o1,
                            SoftLayer_Container_Virtual_Guest_Configuration_Option o2) {
                        Integer o1Mem = o1.getTemplate().getMaxMemory();
                        Integer o2Mem = o2.getTemplate().getMaxMemory();
                        return o1Mem.compareTo(o2Mem);
                    }
                });

            // Sort Processors
            SoftLayer_Container_Virtual_Guest_Configuration_Option[] processors = newServerConfigOptionsTmp.getProcessors();
            Arrays.sort(processors, new Comparator<SoftLayer_Container_Virtual_Guest_Configuration_Option>() {
                    @Override
                    public int compare(SoftLayer_Container_Virtual_Guest_Configuration_Option o1,
                            SoftLayer_Container_Virtual_Guest_Configuration_Option o2) {
                        Integer o1Cpu = o1.getTemplate().getStartCpus();
                        Integer o2Cpu = o2.getTemplate().getStartCpus();
                        return o1Cpu.compareTo(o2Cpu);
                    }
                });

            // Sort Block Devices
            SoftLayer_Container_Virtual_Guest_Configuration_Option[] blockDevices = newServerConfigOptionsTmp.getBlockDevices();
            Arrays.sort(blockDevices, new Comparator<SoftLayer_Container_Virtual_Guest_Configuration_Option>() {
                    @Override
                    public int compare(SoftLayer_Container_Virtual_Guest_Configuration_Option o1,
                            SoftLayer_Container_Virtual_Guest_Configuration_Option o2) {
                        Integer o1Capacity = o1.getTemplate().getBlockDevices()[0].getDiskImage().getCapacity();
                        Integer o2Capacity = o2.getTemplate().getBlockDevices()[0].getDiskImage().getCapacity();
                        return o1Capacity.compareTo(o2Capacity);
                    }
                });

            // Sort Network Components
            SoftLayer_Container_Virtual_Guest_Configuration_Option[] networkComponents = newServerConfigOptionsTmp.getNetworkComponents();
            Arrays.sort(networkComponents, new Comparator<SoftLayer_Container_Virtual_Guest_Configuration_Option>() {
                    @Override
                    public int compare(SoftLayer_Container_Virtual_Guest_Configuration_Option o1,
                            SoftLayer_Container_Virtual_Guest_Configuration_Option o2) {
                        Integer o1Speed = o1.getTemplate().getNetworkComponents()[0].getMaxSpeed();
                        Integer o2Speed = o2.getTemplate().getNetworkComponents()[0].getMaxSpeed();
                        return o1Speed.compareTo(o2Speed);
                    }
                });

            // Sort Data Centers
            SoftLayer_Container_Virtual_Guest_Configuration_Option[] dataCenterOptions = newServerConfigOptionsTmp.getDatacenters();
            // The catalogue's data centers carry only a name, so each is replaced with the full
            // record of the same name from the datacenter service; that record supplies the long
            // name used for sorting and captions.
            for (SoftLayer_Container_Virtual_Guest_Configuration_Option option : dataCenterOptions) {
                SoftLayer_Location dataCenterNameStub = option.getTemplate().getDatacenter();
                SoftLayer_Location dataCenter = dataCentersByName.get(dataCenterNameStub.getName());
                option.getTemplate().setDatacenter(dataCenter);
            }
            Arrays.sort(dataCenterOptions, new Comparator<SoftLayer_Container_Virtual_Guest_Configuration_Option>() {
                    @Override
                    public int compare(SoftLayer_Container_Virtual_Guest_Configuration_Option o1,
                            SoftLayer_Container_Virtual_Guest_Configuration_Option o2) {
                        String o1Name = o1.getTemplate().getDatacenter().getLongName();
                        String o2Name = o2.getTemplate().getDatacenter().getLongName();
                        return o1Name.compareTo(o2Name);
                    }
                });

            // Set last, so a read that throws partway leaves the cache null and the next call
            // fetches again.
            newServerConfigOptions = newServerConfigOptionsTmp;
        }
    }

    /**
     * Policy for one catalogue option box. For each option in array order, buildComboBox calls
     * isAcceptable, then getId and getLabelText, then isDefault, and calls isDefault only for
     * accepted options, so implementations may keep state across those calls.
     */
    private interface PropertyFilter {
        public boolean isAcceptable(SoftLayer_Container_Virtual_Guest_Configuration_Option option);
        public boolean isDefault(SoftLayer_Container_Virtual_Guest_Configuration_Option option);
        public String getId(SoftLayer_Container_Virtual_Guest_Configuration_Option option);
        public String getLabelText(SoftLayer_Container_Virtual_Guest_Configuration_Option option);
    }

    /**
     * Offers non-dedicated processor options with at least 4 CPUs and preselects the one with
     * exactly 4; a null dedicated flag counts as not dedicated. Options with 2 CPUs are hidden,
     * and among 4, 8 and 16 the 4 is chosen.
     */
    private static class CpuPropertyFilter implements PropertyFilter {

        private final HostBean host;

        public CpuPropertyFilter(HostBean hostBean) {
            host = hostBean;
        }

        @Override
        public boolean isDefault(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            Integer cpuCount = option.getTemplate().getStartCpus();
            Boolean dedicated = option.getTemplate().getDedicatedAccountHostOnlyFlag();
            dedicated = dedicated != null ? dedicated : Boolean.FALSE;
            if (cpuCount == 4 && !dedicated) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isAcceptable(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            Integer cpuCount = option.getTemplate().getStartCpus();
            Boolean dedicated = option.getTemplate().getDedicatedAccountHostOnlyFlag();
            dedicated = dedicated != null ? dedicated : Boolean.FALSE;
            if (cpuCount >= 4 && !dedicated) {
                return true;
            }
            return false;
        }

        @Override
        public String getId(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            return option.getItemPrice().getItem().getDescription();
        }

        @Override
        public String getLabelText(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            return option.getItemPrice().getItem().getDescription();
        }
    }

    /**
     * Offers memory options at least as large as the estimate for every module assigned to the
     * group's hosts. The memory estimator is taken from the Spring context and chosen by the first
     * host's OS family, and the estimate is recomputed on each call.
     */
    private static class MemoryPropertyFilter implements PropertyFilter {
        boolean defaultChosen = false;
        private final List<HostBean> hostBeans;

        public MemoryPropertyFilter(List<HostBean> hostBeans) {
            this.hostBeans = hostBeans;
        }

        /**
         * Marks the first acceptable option as default and none after it; with the array sorted
         * ascending that is the smallest memory that fits.
         */
        @Override
        public boolean isDefault(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            if (!defaultChosen) {
                defaultChosen = isAcceptable(option);
                return defaultChosen;
            }
            return false;
        }

        @Override
        public boolean isAcceptable(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            Long hostMemoryOption =
                    new Long(option.getTemplate().getMaxMemory());
            HostMemoryEstimatorFactory estimatorFactory = AppContextHolder.getContext().getBean(HostMemoryEstimatorFactory.class);
            HostMemoryEstimator memEstimator =
                    estimatorFactory.create(OsFamily.toOsFamily(hostBeans.get(0).getHostDescription().getOsFamily()));

            List<Module> hostModules = new ArrayList<Module>(hostBeans.size());
            for (HostBean host: hostBeans) {
                hostModules.addAll(host.getHostAssignment().getModulesForHost());
            }
            long memoryRequired = HostRequirementUtils.calculateMemoryRequirements(hostModules, memEstimator);

            // The option's maximum memory is compared directly with the estimate, so both are
            // taken to be in the same unit.
            if (hostMemoryOption >= memoryRequired) {
                return true;
            }
            return false;
        }

        @Override
        public String getId(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            return option.getItemPrice().getItem().getDescription();
        }

        @Override
        public String getLabelText(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            return option.getItemPrice().getItem().getDescription();
        }
    }

    /**
     * Offers disk sizes that hold the group's configured module space plus a fixed reserve, using
     * the first block device of each option.
     */
    private static class DiskPropertyFilter implements PropertyFilter {

        private boolean defaultChosen = false;
        private final List<HostBean> hostBeans;
        private static final int RESERVED_DISK_SPACE = 20; // Reserved space in GB

        public DiskPropertyFilter(List<HostBean> hostBeans) {
            this.hostBeans = hostBeans;
        }

        /**
         * Same first-acceptable rule as memory; with capacities sorted ascending the default is
         * the smallest disk that fits.
         */
        @Override
        public boolean isDefault(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            if (!defaultChosen) {
                defaultChosen = isAcceptable(option);
                return defaultChosen;
            }
            return false;
        }

        @Override
        public boolean isAcceptable(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            SoftLayer_Virtual_Disk_Image diskImage = option.getTemplate().getBlockDevices()[0].getDiskImage();
            Long diskCapacityOption =
                    new Long(diskImage.getCapacity());

            List<Module> hostModules = new ArrayList<Module>(hostBeans.size());
            for (HostBean host: hostBeans) {
                hostModules.addAll(host.getHostAssignment().getModulesForHost());
            }

            // The configured disk space in in MB but the options return the disk size in GB. Also, there is
            // some disk space that is recovered within the OS and the user never sees.
            long requiredDiskSpaceGB =
                    RESERVED_DISK_SPACE + HostRequirementUtils.calculateTotalConfiguredDiskSpaceMB(hostModules) / 1000L;

            if (diskCapacityOption >= requiredDiskSpaceGB) {
                return true;
            }
            return false;
        }

        @Override
        public String getId(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            return option.getItemPrice().getItem().getDescription();
        }

        @Override
        public String getLabelText(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            return option.getItemPrice().getItem().getDescription();
        }
    }

    /**
     * Offers network options whose first component's maximum speed is at least 100 and preselects
     * speed 100 exactly.
     */
    private static class NetworkPropertyFilter implements PropertyFilter {

        @Override
        public boolean isDefault(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            SoftLayer_Virtual_Guest_Network_Component network = option.getTemplate().getNetworkComponents()[0];
            Integer speed = network.getMaxSpeed();
            if (speed == 100) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isAcceptable(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            SoftLayer_Virtual_Guest_Network_Component network = option.getTemplate().getNetworkComponents()[0];
            Integer speed = network.getMaxSpeed();
            if (speed >= 100) {
                return true;
            }
            return false;
        }

        @Override
        public String getId(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            return option.getItemPrice().getItem().getDescription();
        }

        @Override
        public String getLabelText(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            return option.getItemPrice().getItem().getDescription();
        }
    }

    /**
     * Offers every data center, with the short name as item id and the long name as caption. The
     * first option checked is always marked default, and any later option named "wdc01" is marked
     * too; since buildComboBox selects each default in turn, "wdc01" ends up selected when present
     * and the first data center in sorted order otherwise.
     */
    private static class DataCenterPropertyFilter implements PropertyFilter {
        
        boolean isFirstCall = true;
        
        @Override
        public boolean isDefault(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            if (isFirstCall) {
                isFirstCall = false;
                return true;
            }
            return "wdc01".equals(option.getTemplate().getDatacenter().getName());
        }

        @Override
        public boolean isAcceptable(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            return true;
        }

        @Override
        public String getId(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            return option.getTemplate().getDatacenter().getName();
        }

        @Override
        public String getLabelText(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            return option.getTemplate().getDatacenter().getLongName();
        }
    }

    /**
     * Chooses operating systems by the first host's OS family. For linux it offers 64-bit REDHAT
     * reference codes and preselects REDHAT_6_64. Otherwise it reads codes shaped like
     * "WIN_2012-DC_64": split on '_' gives "WIN", "2012-DC", "64", and the middle part split on
     * '-' gives the year and edition.
     */
    private static class OperatingSystemPropertyFilter implements PropertyFilter {

        private final HostBean host;
        /**
         * Reference codes already offered, so each code is accepted at most once and later options
         * with the same code are hidden.
         */
        private final Set<String> observedRefCodes = new HashSet<String>();

        public OperatingSystemPropertyFilter(HostBean host) {
            this.host = host;
        }

        @Override
        public boolean isDefault(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            String osFamily = host.getHostDescription().getOsFamily();
            String osRefCode = option.getTemplate().getOperatingSystemReferenceCode();

            if ("linux".equalsIgnoreCase(osFamily)) {
                return osRefCode.equals("REDHAT_6_64");
            } else {
                String[] parts = osRefCode.split("_");
                if ("WIN".equalsIgnoreCase(parts[0]) &&
                        "64".equals(parts[2])) {
                    parts = parts[1].split("\\-");
                    int year = Integer.valueOf(parts[0]).intValue();
                    // "WIN_2012-DC_64" is the default; "WIN_2008-ENT_64" is offered but not
                    // preselected.
                    if (year == 2012 && "DC".equalsIgnoreCase(parts[1])) {
                        return true;
                    }
                    return false;

                }
            }
            return false;
        }

        @Override
        public boolean isAcceptable(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            String osFamily = host.getHostDescription().getOsFamily();

            // Verify the only one of each reference code is ever returned
            String osRefCode = option.getTemplate().getOperatingSystemReferenceCode();
            // The code is recorded before the family checks, so a rejected code also blocks later
            // options with the same code.
            if (observedRefCodes.contains(osRefCode)) {
                return false;
            }
            observedRefCodes.add(osRefCode);

            if ("linux".equalsIgnoreCase(osFamily)) {
                if (osRefCode.startsWith("REDHAT") && osRefCode.endsWith("64")) {
                    return true;
                }
            } else {
                String[] parts = osRefCode.split("_");
                if ("WIN".equalsIgnoreCase(parts[0]) &&
                        "64".equals(parts[2])) {
                    parts = parts[1].split("\\-");
                    int year = Integer.valueOf(parts[0]).intValue();
                    // Windows editions from 2008 on are offered when the edition is ENT or DC, in
                    // any case.
                    if (year >= 2008) {
                        if ("ENT".equalsIgnoreCase(parts[1]) ||
                                "DC".equalsIgnoreCase(parts[1])) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public String getId(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            return option.getItemPrice().getItem().getDescription();
        }

        @Override
        public String getLabelText(SoftLayer_Container_Virtual_Guest_Configuration_Option option) {
            String baseText = option.getItemPrice().getItem().getDescription();
            // Strips a core-range note shaped like "(2 - 4 Core)" from the caption; the item id
            // keeps the full description.
            return baseText.replaceAll("\\(\\d+\\s\\-\\s\\d+\\sCore\\)", "");
        }
    }

    /**
     * Same role as PropertyFilter for image templates: only templates with a global identifier are
     * offered, keyed by that identifier and captioned by name, and none is ever preselected.
     */
    private static class BlockDeviceTemplateGroupFilter {

        private final HostBean host;

        public BlockDeviceTemplateGroupFilter(HostBean hostBean) {
            host = hostBean;
        }

        public boolean isAcceptable(SoftLayer_Virtual_Guest_Block_Device_Template_Group option) {
            if (option.getGlobalIdentifier() == null) {
                return false;
            }
            return true;
        }

        public boolean isDefault(SoftLayer_Virtual_Guest_Block_Device_Template_Group option) {
            return false;
        }

        public String getId(SoftLayer_Virtual_Guest_Block_Device_Template_Group option) {
            return option.getGlobalIdentifier();
        }

        public String getLabelText(SoftLayer_Virtual_Guest_Block_Device_Template_Group option) {
            return option.getName();
        }
    }

    /**
     * The form components of one IP group. initOptions assigns every field, the four global ones
     * shared by all holders, and getSoftLayerProvisioningBean reads them when the caller asks for
     * the selections.
     */
    private static class ProvisioningFieldHolder {

        private final List<HostBean> hostBeans;
        private ComboBox dataCenter;
        private ComboBox vlan;
        private ComboBox operatingSystem;
        private ComboBox cpu;
        private ComboBox memory;
        private ComboBox disk;
        private ComboBox network;
        private ComboBox provisioningUri;
        private CheckBox startsAgent;
        private ComboBox diskImage;

        public ProvisioningFieldHolder(List<HostBean> list) {
            this.hostBeans = list;
        }

        /**
         * Copies the catalogue object from each option box's data slot, which holds the default or
         * the last pick and null when nothing is selected. The script URI comes from the selected
         * value (a hook URI or a typed URL), and the start-agent flag falls back to false when the
         * check box value is null.
         */
        public SoftLayerProvisioningBean getSoftLayerProvisioningBean() {
            SoftLayerProvisioningBean bean =
                    new SoftLayerProvisioningBean(hostBeans);
            bean.dataCenter =
                    (SoftLayer_Container_Virtual_Guest_Configuration_Option) dataCenter.getData();
            bean.vlan =
                    (SoftLayer_Network_Vlan) vlan.getData();
            bean.operatingSystem =
                    (SoftLayer_Container_Virtual_Guest_Configuration_Option) operatingSystem.getData();
            bean.cpu =
                    (SoftLayer_Container_Virtual_Guest_Configuration_Option) cpu.getData();
            bean.memory =
                    (SoftLayer_Container_Virtual_Guest_Configuration_Option) memory.getData();
            bean.disk =
                    (SoftLayer_Container_Virtual_Guest_Configuration_Option) disk.getData();
            bean.network =
                    (SoftLayer_Container_Virtual_Guest_Configuration_Option) network.getData();
            bean.provisioningUri =
                    provisioningUri.getValue() != null ? provisioningUri.getValue().toString() : null;
            bean.startsAgent =
                    startsAgent.getValue() != null ? (Boolean)startsAgent.getValue() : Boolean.FALSE;
            bean.diskImage =
                    (SoftLayer_Virtual_Guest_Block_Device_Template_Group) diskImage.getData();

            return bean;
        }
    }

    /**
     * Snapshot of one group's choices handed to the provisioning listeners; its fields are written
     * only by ProvisioningFieldHolder inside this class and exposed through getters.
     */
    public static class SoftLayerProvisioningBean {

        private final List<HostBean> hostBeans;
        private SoftLayer_Container_Virtual_Guest_Configuration_Option dataCenter;
        private SoftLayer_Network_Vlan vlan;
        private SoftLayer_Container_Virtual_Guest_Configuration_Option operatingSystem;
        private SoftLayer_Container_Virtual_Guest_Configuration_Option cpu;
        private SoftLayer_Container_Virtual_Guest_Configuration_Option memory;
        private SoftLayer_Container_Virtual_Guest_Configuration_Option disk;
        private SoftLayer_Container_Virtual_Guest_Configuration_Option network;
        private SoftLayer_Virtual_Guest_Block_Device_Template_Group diskImage;
        private String provisioningUri;
        private Boolean startsAgent;

        public SoftLayerProvisioningBean(List<HostBean> hostBeans) {
            this.hostBeans = hostBeans;
        }

        /**
         * Returns every host that shares the group's IP address, not a single host.
         */
        public List<HostBean> getHost() {
            return hostBeans;
        }

        public SoftLayer_Container_Virtual_Guest_Configuration_Option getOperatingSystem() {
            return operatingSystem;
        }

        public SoftLayer_Container_Virtual_Guest_Configuration_Option getCpu() {
            return cpu;
        }

        public SoftLayer_Container_Virtual_Guest_Configuration_Option getMemory() {
            return memory;
        }

        public SoftLayer_Container_Virtual_Guest_Configuration_Option getDisk() {
            return disk;
        }

        public SoftLayer_Container_Virtual_Guest_Configuration_Option getNetwork() {
            return network;
        }

        public SoftLayer_Container_Virtual_Guest_Configuration_Option getDataCenter() {
            return dataCenter;
        }

        public SoftLayer_Virtual_Guest_Block_Device_Template_Group getDiskImage() {
            return diskImage;
        }

        public String getProvisioningUri() {
            return provisioningUri;
        }

        public SoftLayer_Network_Vlan getVlan() {
            return vlan;
        }

        /**
         * Never null when built by ProvisioningFieldHolder, which replaces a null check box value
         * with false.
         */
        public Boolean startsAgent() {
            return startsAgent;
        }
    }
}
