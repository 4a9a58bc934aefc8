/*
 * Builds a printable summary of the appliance configuration and shows it inside a modal browser
 * frame. showWindow collects one PrintBlock for each module of each application and tags it with
 * the host that module is assigned to. It hands the blocks to a fresh SummaryPrintWindowView,
 * builds that view under the appliance label and registers it as its own application window. A
 * sub-window on the main window then embeds the view by its URL, so the printable page appears
 * inside the installer; the view stays registered until it is closed.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.HostAssignment;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.installer.InstallerApplication;
import com.melnenix.echos.installer.controllers.beans.PrintBlock;
import com.melnenix.echos.installer.framework.AbstractController;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Component;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class SummaryPrintWindowController extends AbstractController {

    private final static Logger LOGGER = LoggerFactory.getLogger(SummaryPrintWindowController.class);

    /**
     * Replaced on each showWindow call, so getView returns the most recently opened print view, or
     * null before the first call.
     */
    private SummaryPrintWindowView view;

    @Override
    public Component getView() {
        return view;
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    /**
     * Order matters: the blocks must be set before build, which throws if they are missing, and
     * the view must be added to the application before its URL is read for the embedded frame.
     */
    public void showWindow() {
        view = new SummaryPrintWindowView();
        List<PrintBlock> blocks = composePrintBlocks();
        view.setPrintBlocks(blocks);
        view.build(InstallerApplication.getMainApplicationController().getAppliance().getLabel());
        // Registering the view as an application-level window gives it its own URL that the
        // browser frame can load.
        InstallerApplication.getInstance().addWindow(view);
        Window mainWindow = InstallerApplication.getInstance().getMainWindow();
        Window subWindow = new Window("Properties");
        Embedded e = new Embedded();
        e.setSource(new ExternalResource(view.getURL()));
        e.setVisible(true);
        e.setSizeFull();
        // The browser type makes the component render as an inline frame showing the view's page.
        e.setType(Embedded.TYPE_BROWSER);
        subWindow.getContent().setSizeFull();
        subWindow.setWidth("75%");
        subWindow.setHeight("75%");
        subWindow.center();
        // Modal, so the rest of the main window is blocked while the summary is open.
        subWindow.setModal(true);
        subWindow.setClosable(true);
        subWindow.setResizable(true);
        subWindow.addComponent(e);
        mainWindow.addWindow(subWindow);
        // When the printed page closes itself, the view is removed from the application, so
        // repeated prints do not leave old windows registered.
        view.addListener(new Window.CloseListener() {
            @Override
            public void windowClose(Window.CloseEvent e) {
                InstallerApplication.getInstance().removeWindow(view);
            }
        });
    }

    /**
     * Walks applications in list order and their modules in list order, producing one block per
     * module; each module's host is resolved by a fresh scan of all host assignments.
     */
    private List<PrintBlock> composePrintBlocks() {

        List<PrintBlock> blocks = new ArrayList<PrintBlock>();
        Appliance appliance = InstallerApplication.getMainApplicationController().getAppliance();
        List<Application> applications = appliance.getApplications();

        for (Application application : applications) {
            String applicationName = application.getName();
            List<Module> modules = application.getModules();

            for (Module module : modules) {
                String moduleName = module.getName();
                Map<String, String> pairs = module.getEnabledPropertiesMapWithModifiedAttachmentValues();

                PrintBlock block = new PrintBlock();
                block.setApplicationName(applicationName);
                block.setModuleName(moduleName);
                block.setHost(findHostForModule(module));
                block.setPairs(pairs);
                blocks.add(block);
            }
        }

        return blocks;

    }

    /**
     * Returns "hostConfigurationName:assignedIpAddress" for the first host assignment, in list
     * order, that has at least one application and lists a module with the same module, appliance
     * and application names. Modules are matched by these names, not by identity. Returns an empty
     * string when no host matches, and the view then sorts that block ahead of any named host.
     */
    private String findHostForModule(Module mod) {

        Appliance appliance = InstallerApplication.getMainApplicationController().getAppliance();
        List<HostAssignment> hosts = appliance.getHostAssignments();

        for (HostAssignment ha : hosts) {

            List<Application> apps = ha.getApplicationsForHost();
            // Hosts with no applications are skipped before their modules are read.
            if (apps.size() == 0) {
                continue;
            }

            String uiHostDescription = ha.getHostConfiguration().getHostConfigurationName();
            String uiCurrentIpAddress = ha.getAssignedIpAddress();

            List<Module> modules = ha.getModulesForHost();

            for (Module m : modules) {
                boolean areEqual = mod.getName().equals(m.getName())
                        && mod.getAppliance().getName().equals(m.getAppliance().getName())
                        && mod.getApplication().getName().equals(m.getApplication().getName());

                if (areEqual) {
                    return uiHostDescription + ":" + uiCurrentIpAddress;
                }
            }

        }

        return "";
    }

}
