package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.installer.EchosInstallerAppBuildId;
import com.melnenix.echos.installer.framework.AbstractController;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Controller that adds the copyright and version of the Installer to the UI
 * 
 */
public class FooterController extends AbstractController
{

    /** Logging instance */
    private final static Logger logger = LoggerFactory.getLogger(FooterController.class);

    private FooterView view = new FooterView();
    

    /** Class constructor Sets the copyright and version messages in the view.
     */
    public FooterController() {
    	Label copyright = view.getCopyright();
        //Content Mode to display HTML copyright
        copyright.setContentMode(Label.CONTENT_XHTML);
        copyright.setValue(getCopyrightLine());
        
        view.getVersion().setValue(getVersionLine());
    }

    /** Generates the copyright line
     * @return Copyright message
     */
    private String getCopyrightLine() {
        StringBuilder builder = new StringBuilder();
        builder.append("Copyright IBM Corp. 2012, ");

        // The year comes from the server's default calendar when the controller is constructed, so
        // the line only changes when a new controller is created.
        Calendar calendar = GregorianCalendar.getInstance();
        builder.append(calendar.get(Calendar.YEAR));
        builder.append(" All Rights Reserved.");

        return builder.toString();
    }

    /** Generates version information
     * @return Version and build message
     */
    private String getVersionLine() {
    	// Produces "Version: <version> Build: <build number>", with a single space between the two
    	// parts.
    	StringBuilder builder = new StringBuilder();
    	builder.append( "Version" );
    	builder.append( ": " );
    	builder.append( EchosInstallerAppBuildId.getVersion() );
    	builder.append( " " );
    	builder.append( "Build" );
    	builder.append( ": " );
    	builder.append( EchosInstallerAppBuildId.getBuildNum() );
    	return builder.toString();
    }
    
    
    /**
     * The same footer view is created once per controller and returned on every call.
     */
    @Override
    public Component getView() {
        return view;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
