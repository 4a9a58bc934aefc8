/*
 * Shows a full-width window with the license text, read from WEB-INF/LICENSE.txt under the
 * application's base directory and rendered as XHTML in a label. Line breaks become <br /> tags,
 * and the <CURRENT_YEAR>, <VERSION> and <BUILD> placeholders are filled from the current calendar
 * year and the build-id values before the text is set. If reading fails with an IOException, the
 * label shows a fixed not-found message and the error is logged.
 */
package com.melnenix.echos.installer.ui;

import com.melnenix.echos.installer.EchosInstallerAppBuildId;
import com.melnenix.echos.installer.InstallerApplication;
import com.melnenix.echos.installer.framework.help.HelpItem;
import com.vaadin.ui.Label;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutWindow extends Window{
    private static final Logger LOGGER = LoggerFactory.getLogger(AboutWindow.class);
    private Label licenseLabel;

    public AboutWindow(String staticHelp, HelpItem compositeHelp){
        super("About Melnenix Suite Installer");
        this.setWidth(100, UNITS_PERCENTAGE);
        this.addStyleName("welcome-page-style");

        licenseLabel = new Label();
        licenseLabel.setContentMode(Label.CONTENT_XHTML);
        licenseLabel.setWidth(90, UNITS_PERCENTAGE);

        this.addComponent(licenseLabel);

        try {
            File baseDirectory = InstallerApplication.getInstance().getContext().getBaseDirectory();
            String absolutePath = baseDirectory.getAbsolutePath();
            File file = new File(absolutePath + "/WEB-INF/LICENSE.txt");
            FileInputStream fis = new FileInputStream(file);
            String license = IOUtils.toString(fis);
            // Newlines must become tags because the label renders XHTML, where plain line breaks
            // would collapse into spaces.
            license = license.replace("\n", "<br />");
            Calendar gc = GregorianCalendar.getInstance();
            // replaceAll reads its first argument as a regular expression; these angle-bracket
            // placeholders hold no special characters, so they match literally.
            license = license.replaceAll("<CURRENT_YEAR>", String.valueOf(gc.get(Calendar.YEAR)));
            license = license.replaceAll("<VERSION>", EchosInstallerAppBuildId.getVersion());
            license = license.replaceAll("<BUILD>", EchosInstallerAppBuildId.getBuildNum());
            licenseLabel.setValue(license);

        }
        catch (IOException e) {
            licenseLabel.setValue("License file was not found.");
            String message = e.getMessage();
            LOGGER.error("License file can't be found: " + message, e);
        }
    }
}
