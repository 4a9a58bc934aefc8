package com.melnenix.echos.installer;

import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.installer.framework.MainApplicationController;
import com.melnenix.echos.server.api.core.service.echosapp.EchosAppService;
import com.melnenix.echos.server.api.domain.service.environment.ModulePropertiesBulletinBoardService;
import com.vaadin.Application;
import com.vaadin.terminal.Terminal;
import com.vaadin.terminal.gwt.server.HttpServletRequestListener;
import com.vaadin.terminal.gwt.server.WebApplicationContext;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Window;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.aspectj.ConfigurableObject;

/**
 * Main installer application
 *
 */
@Configurable(preConstruction = true)
public class InstallerApplication extends Application  implements HttpServletRequestListener, ConfigurableObject {

    private static final Logger LOGGER = Logger.getLogger(InstallerApplication.class);
    
	private static final String APP_INIT_BEGIN_MSG = "Application initialization started";
	private static final String APP_INIT_END_MSG   = "Application initialization finished";

	private static final String WINDOW_CLOSED_MSG = "Main window was closed, but application will be closed only when session timeout.";

    /**
     * Holds the application for the current request thread only. It is set in init and
     * onRequestStart and removed in onRequestEnd.
     */
    private static ThreadLocal<InstallerApplication> threadLocal = new ThreadLocal<InstallerApplication>();

    private MainApplicationController mainApplicationController;
    
    /** True if running in desktop mode, false otherwise */
    private static final boolean IS_DESKTOP_MODE = Boolean.valueOf(System.getenv("echos.desktop.mode"));
    /**
     * Static and volatile, so it is shared by every application instance in the JVM. The close
     * listener sets it; any request start clears it; the shutdown thread reads it after its delay.
     */
    private static volatile boolean doShutDown = false;

	/**
	 * Application init method.
	 */
	@Override
	public void init() {
		LOGGER.info(APP_INIT_BEGIN_MSG);
		final Window mainWindow = new Window("Example Suite Installer");
		mainWindow.setImmediate(true);
		setMainWindow(mainWindow);
		
		// In desktop mode, set a listener to shut down the server when the main window has been closed.
		if (IS_DESKTOP_MODE) {
            mainWindow.addListener(new Window.CloseListener() {

                @Override
                public void windowClose(Window.CloseEvent e) {
                    // Exit is delayed 5 seconds. A request arriving in that time resets the flag
                    // in onRequestStart and cancels the exit, e.g. on a page reload.
                    doShutDown = true;
                    
                    Runnable shutdownThread = new Runnable() {
                        
                        @Override
                        public void run() {
                                                       
                            try {
                                // If interrupted, it goes on to check the flag without waiting the
                                // full delay.
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                               e.printStackTrace();
                            }
                    
                            if (doShutDown) {
                                try {
                                    // A failure while closing is printed and does not prevent
                                    // System.exit.
                                    closeApplication();
                                } catch (Throwable t) {
                                   t.printStackTrace();
                                }
                                 
                                System.exit(0);
                            } else {
                                LOGGER.info("Shutdown canceled");
                            }
                        }
                    };
                    
                    Thread t = new Thread(shutdownThread);
                    
                    t.setName("EchOS-Shutdown-Thread");
                    
                    t.start();       
                }
                
            });
        } 
		
		
		
		// Set client locale taken from request headers
		Locale browserLocale = ((WebApplicationContext) getContext()).getBrowser().getLocale();
		setLocale(browserLocale);

		setTheme("echos");
		// Registered before the controller is created, so code run during its construction and
		// start can reach this application through getInstance.
		setInstance(this);
		mainApplicationController = new MainApplicationController();
		mainApplicationController.start();
		getMainWindow().setContent((ComponentContainer) mainApplicationController.getView());

		mainWindow.addListener(new Window.CloseListener() {
            public void windowClose(Window.CloseEvent e) {
				//TODO clean HttpSession when Main Window hard close occured.
				LOGGER.info(WINDOW_CLOSED_MSG);
			}
		});
		
		/** 
		 * Adjust height of main view when window is resized.
		 */
		mainWindow.addListener(new Window.ResizeListener() {

            /**
             * This method adjusts the height of the content window based on the
             * new height of the browser window.
             */			
			@Override
			public void windowResized(Window.ResizeEvent e) {				
				float screenHeight = e.getWindow().getHeight();
				mainApplicationController.adjustViewHeight(screenHeight);
			}
		});
		
		setupLogoutUrl();
		LOGGER.info(APP_INIT_END_MSG);
	}

	/**
	 * Set URL for request to server which will logout user from server.
	 */
	private void setupLogoutUrl() {		
		WebApplicationContext context = (WebApplicationContext) getContext();
		String contextPath = context.getHttpSession().getServletContext().getContextPath();
		setLogoutURL(contextPath);
	}

	/**
	 * Get current application instance from ThreadLocal.
	 *
	 * @return Current application instance
	 */
	public static InstallerApplication getInstance() {
		return threadLocal.get();
	}

	/**
	 * Sets the ThreadLocal instance for the current thread, if none is set yet.
	 *
	 * @param application Application instance to set.
	 */
	private static void setInstance(InstallerApplication application) {
		// Keeps an instance already bound to this thread rather than replacing it.
		if (getInstance() == null) {
			threadLocal.set(application);
		}
	}

	/**
	 * Returns the mainApplicationController instance
	 *
	 * @return mainApplicationController
	 */
	public static MainApplicationController getMainApplicationController() {
		// Only valid on a thread where an instance is bound; otherwise getInstance returns null.
		return getInstance().mainApplicationController;
	}

	@Override
	public void onRequestEnd(HttpServletRequest request, HttpServletResponse response) {
		// Cleared so a pooled servlet thread does not carry this application into a request from
		// another session.
		threadLocal.remove();
	}

	@Override
	public void onRequestStart(HttpServletRequest request, HttpServletResponse response) {
	    // Any request cancels a pending desktop-mode shutdown.
	    doShutDown = false;
	    
		setInstance(this);
	}

	/**
	 * Handle exception thrown during user session.
	 *
	 * @see com.vaadin.terminal.Terminal.ErrorListener#terminalError(com.vaadin.terminal.Terminal.ErrorEvent)
	 */
	@Override
	public void terminalError(Terminal.ErrorEvent event) {
		// Errors raised before a main window exists are neither shown nor logged here.
		if (getMainWindow() != null) {
			getMainWindow().showNotification("Unexpected exception occured!", "<BR>" + prettyErrorMessage(event.getThrowable()), Window.Notification.TYPE_ERROR_MESSAGE);
			LOGGER.error("Unexpected exception occured!", event.getThrowable());
		}
	}

	/**
	 * Get short message from exception stack trace.
	 *
	 * @param t Throwable object
	 * @return Short error message
	 */
	private String prettyErrorMessage(Throwable t) {
		// Walks to the root cause. Its message may be null, which then appears as the text "null".
		while (t.getCause() != null) {
			t = t.getCause();
		}
		return t.getLocalizedMessage();
	}

	@Autowired
	private EchosAppService echosAppService;
	
	@Autowired(required=false)
	private ModulePropertiesBulletinBoardService modulePropertiesBulletinBoard;
	
	/**
	 * Resets the service, then the controller, then the optional bulletin board, and closes the
	 * application last. The board is injected with required=false, so it may be null.
	 */
	public void closeApplication()
	{		
		echosAppService.reset();
		mainApplicationController.clear();
		
		if (modulePropertiesBulletinBoard!=null)
			 modulePropertiesBulletinBoard.clear();
		
		getMainWindow().getApplication().close();
	}    
	
	@Autowired(required=true)
	private TemplateRepository tR;
	
	public TemplateRepository getTemplateRepository()
	{
		return tR;
	}	
}
