/*
 * Drives step-by-step movement through the installer. Previous and Next clicks on its
 * NavigationView first poll every registered NavigationListener, and the move happens only if all
 * of them approve; disabled steps are skipped in the container's order. The current step lives in
 * an ObjectProperty whose change listener runs setNewStep, which syncs the URI fragment, button
 * layout, listeners and window caption. Fragment edits from the browser come back through the same
 * path when the target step is reachable. Going back clears visited flags and asks the main
 * controller to refresh the step set.
 */
package com.melnenix.echos.installer.framework;

import com.melnenix.echos.installer.InstallerApplication;
import com.vaadin.data.Property;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.data.util.ObjectProperty;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.UriFragmentUtility;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigationController extends AbstractController{

    private static final Logger logger = LoggerFactory.getLogger(NavigationController.class);

    // View
    private NavigationView view = new NavigationView();

    // Model 
    private List<NavigationListener> navigationListeners = new ArrayList<NavigationListener>();
    private StepSet stepsSet;
    /**
     * Container order is the step order used for first, last, next and previous.
     */
    private IndexedContainer stepsContainer;
    /**
     * Setting this property fires valueChangedListener, which is how setCurrentStep ends up in
     * setNewStep.
     */
    private final ObjectProperty<Step> currentStep = new ObjectProperty<Step>(null, Step.class);

    // Components
    private UriFragmentUtility uriFragmentUtility = new UriFragmentUtility();

    /**
     * Create a new navigation controller for the given steps.
     * 
     * @param stepsSet
     *            the set of steps which will be shown in this application
     */
    public NavigationController(final StepSet stepsSet) {
        // Create steps presenter view
        view.getPreviouse().addListener(new Button.ClickListener() {
            
            @Override
            public void buttonClick(Button.ClickEvent event) {
                previousStepPressed();
            }
        });
        
        view.getNext().addListener(new Button.ClickListener() {
            
            @Override
            public void buttonClick(Button.ClickEvent event) {
                nextStepPressed();
            }
        });
        this.stepsSet = stepsSet;
        
        stepsContainer = stepsSet.getContainer();

        // Listen URI fragment changes and selection changes
        uriFragmentUtility.setWidth("1px");
        uriFragmentUtility.setHeight("1px");
        view.addComponent(uriFragmentUtility);
        uriFragmentUtility.addListener(fragmentChangedlistener);

        // Listen current step changes
        currentStep.addListener(valueChangedListener);
    }
    
    @Override
    public void activate() {
		logger.debug("Activate controller. Start from the first step.");
		Step firstItem = (Step) stepsContainer.firstItemId();
    	setNewStep(firstItem);
    }
    
    @Override
    public Component getView() {
    	return view;
    }
    
    @Override
    public org.slf4j.Logger getLogger() {
    	return logger;
    }
    
    /**
     * Direct jump, for example from the menu. It is ignored unless the step is reachable, and a
     * backward jump first clears the visited flags of the steps it passes over.
     */
    public void setActiveStep(final Step activeStep) {
    	if(isNavigationPossible(activeStep)) {
    		adjustVisitedPages(activeStep);
    		setCurrentStep(activeStep);
    	}
	}
	
    /**
     * A step is reachable only when the license is accepted and the step is both visited and
     * enabled, so a step never reached through Next cannot be jumped to.
     */
    private boolean isNavigationPossible(final Step step) {
    	boolean possible = InstallerApplication.getMainApplicationController().isLicenseAccepted() 
    						&& step.isVisited() && step.isEnabled();
		return possible;
	}
	
	/**
	 * Walks back from the current step, clearing visited on each step until it reaches the target,
	 * which stays visited, and then refreshes the step set. With steps A, B, C and D, current step
	 * D and target B, both D and C become unvisited. A forward jump changes nothing.
	 */
	private void adjustVisitedPages(final Step activeStep) {
    	Step curStep = currentStep.getValue();
    	
    	if(isReverseDirection(activeStep, curStep)) {
			Step curr = curStep;
			Step prev = null;
			
			while(true) {
				prev = (Step) stepsContainer.prevItemId(curr);
				if(activeStep.equals(curr)) {
					updateMainStepSet();
					return;
				}
				curr.setVisited(false);
				curr = prev;
			}
		}
    }

	private boolean isReverseDirection(final Step activeStep, final Step curStep) {
		int currStepIndex = stepsContainer.indexOfId(curStep);
    	int activeStepIndex = stepsContainer.indexOfId(activeStep);

    	// Equal positions count as forward, so jumping to the current step clears nothing.
    	boolean goBack = currStepIndex > activeStepIndex;
		return goBack;
	}
	
	private void updateMainStepSet() {
		InstallerApplication.getMainApplicationController().refreshStepSet();
	}
	
    /**
     * Moves the controller to the given step.
     */
    private void setNewStep(final Step step) {
    	logger.debug("Set step: " + step);
        
        // A null step gives an empty fragment. Passing false keeps the utility from firing
        // fragmentChangedlistener for this programmatic change.
        String fragment = step != null ? step.getFragmentName() : "";
        uriFragmentUtility.setFragment(fragment, false);
    	
    	// Update the current step if this is needed
    	// as result of fragment changes.
    	if (!step.equals(currentStep.getValue())) {
    		// This fires valueChangedListener, which re-enters setNewStep for the same step. That
    		// nested run finds the step already current, updates the view, listeners and caption,
    		// and returns; this call then repeats those updates.
    		setCurrentStep(step);
        }

    	// Update view according the new sate of current step.
        if (isFirstStep(step)) {
            view.setInitState();
        } else if (isFinalStep(step)) {
            view.setFinalState();
        } else {
            view.setNormalState();
        }

        setActiveController(step);

        Window mainWindow = InstallerApplication.getInstance().getMainWindow();
        // The caption is the step name, then " -> ", then the fixed installer title.
        mainWindow.setCaption((step != null ? step.getName() + " -> " : "") + "Melnenix Suite Installer");
    }
    
    private void setActiveController(final Step step) {
    	logger.debug("Set active controller: " + step.getController());
    	
		for (NavigationListener listener : navigationListeners) {
			listener.setActiveStep(step);
		}
		
	}

    private boolean isFinalStep(final Step step) {
		return stepsContainer.isLastId(step);
	}

	// The first two steps both show the initial navigation state
	private boolean isFirstStep(final Step step) {
		return stepsContainer.isFirstId(step) 
				|| step.equals(stepsContainer.getIdByIndex(1));
	}

	private void previousStepPressed() {
    	logger.debug("Previous button pressed");
    	
    	boolean processing = true;
    	// The &= keeps asking every listener even after one refuses. The move happens only if all
    	// return true, and with no listeners it always happens.
    	for (NavigationListener listener : navigationListeners) {
			processing &= listener.previousePressed();
		}
    	
    	if (processing) {
    		previousStep();
    	}
    }

	public void nextStepPressed() {
		logger.debug("Next button pressed");
		
		boolean processing = true;
		for (NavigationListener listener : navigationListeners) {
			processing &= listener.nextPressed();
		}
		
		if (processing) {
			nextStep();
		}
	}

	/**
	 * Moves on to the next step as the Next button does.
	 */
	public void doNext() {
		nextStepPressed();
	}
    
    /**
     * Advances to the next enabled step: from A, with B disabled and C enabled, it lands on C.
     * With no current step it starts at the first step. Running off the end, as Next on the final
     * step does, closes the application.
     */
    private void nextStep() {
    	Step curr = currentStep.getValue();
    	Step next = null;

    	if(curr != null) {
    		while (true) {
        		
        		next = (Step) stepsContainer.nextItemId(curr);
        		
        		if (next != null) {
        			if (next.isEnabled()) {
        				break;
        			} else {
        				curr = next;
        			}
        		} else {
        			break;          
        		}
        	}
    	} else {
    		next = (Step) stepsContainer.firstItemId();
    	}
    	
    	if (next != null) {
    		// Marked visited before it becomes current, so later direct jumps back to it pass
    		// isNavigationPossible.
    		next.setVisited(true);
        	setCurrentStep(next);
    	} else {
    		InstallerApplication.getInstance().closeApplication();
    	}
    	
    }

	private void previousStep() {
    	Step curr = currentStep.getValue();
    	Step prev = null;

    	// Only the step being left is unvisited; disabled steps skipped on the way keep their
    	// flags.
    	curr.setVisited(false);
    	
		while (true) {
    		
    		prev = (Step) stepsContainer.prevItemId(curr);
    		
			if (prev != null) {
    			if (prev.isEnabled()) {
    				break;
    			} else {
    				curr = prev;
    			}
    		} else {
    			break;          
    		}
    	}
		
		updateMainStepSet();
		
		setCurrentStep(prev);
	}

	
    private void setCurrentStep(final Step step) {
        // Previous is enabled from the new step's canGoBack on every step change.
        currentStep.setValue(step);
        
        // Update navigation buttons enable state
        setPreviousEnabled(step.canGoBack());
    }
    
    public void setNextEnabled(final boolean enabled) {
    	logger.debug("Enable next step button");
    	view.setNextEnabled(enabled);
    }
    
    public void setPreviousEnabled(final boolean enabled) {
    	logger.debug("Previous enabled = " + enabled);
    	view.setPreviousEnabled(enabled);
    }

    /**
     * Listen steps fragment name changes and switches to the step pointed by
     * the new fragment
     */
    private UriFragmentUtility.FragmentChangedListener fragmentChangedlistener = new UriFragmentUtility.FragmentChangedListener() {
        // Only the last path segment of the fragment names the step, so "setup/network" looks up
        // the fragment "network". An unknown or unreachable step restores the current step's
        // fragment without firing another event.
        @Override
        public void fragmentChanged(UriFragmentUtility.FragmentChangedEvent source) {
            final String fragment = source.getUriFragmentUtility().getFragment();
            logger.debug("Fragment is going to be changed to " + fragment);
            
            String stepName = fragment;
            if ((stepName != null) && (stepName.contains("/"))) {
            	String[] list = stepName.split("/");
            	stepName = list[list.length - 1];
            }
            
            final Step newStep = stepsSet.getStepByFragmentName(stepName);
            if (newStep != null && isNavigationPossible(newStep)) {
            	setNewStep(newStep);
            } else {
            	logger.debug("Fragment can not be changed. Stay at the same view");
            	 // Honor step edit and returns back to current panel
            	uriFragmentUtility.setFragment(currentStep.getValue().getFragmentName(), false);
            	
            }
        }
    };

    /**
     * Listen steps changes (example: caused by selection in tree) 
     * and switches to the new step
     */
    private Property.ValueChangeListener valueChangedListener = new Property.ValueChangeListener() {
    	
    	// Remembers the last step handled, so a repeated value of the same instance is ignored.
    	Step prev = null;
    	
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            Step newStep = (Step) event.getProperty().getValue();
            if (newStep != null && newStep != prev) {
            	setNewStep(newStep);
            	prev = newStep;
            }
        }
    };
    
    /**
     * Listeners are polled in registration order; null is ignored.
     */
    void addListener(NavigationListener listener) {
    	if (listener != null) {
    		navigationListeners.add(listener);
    	}
    }
    
    void removeListener(NavigationListener listener) {
    	if (listener != null) {
    		navigationListeners.remove(listener);
    	}
    }
    
    /**
     * Fetches the container again so navigation follows the step set's current contents.
     */
    @Override
    public void refresh() {
    	super.refresh();
    	
    	stepsContainer = stepsSet.getContainer();
    }
    

	/**
	 * Removes the utility from the main window when an application instance exists. It then
	 * detaches the fragment and step-change listeners and empties the view.
	 */
	@Override
	public void clear() {
		logger.debug("Start cleaning");
		
		// Unregister the listeners
        InstallerApplication app = InstallerApplication.getInstance();

        if (app != null) {
            // Retrieve the main window.
	        Window mainWindow = app.getMainWindow();

	        mainWindow.removeComponent(uriFragmentUtility);
        }
		uriFragmentUtility.removeListener(fragmentChangedlistener);

		// Stop listening current step changes
		currentStep.removeListener(valueChangedListener);
		
		view.removeAllComponents();
		
		logger.debug("Stop cleaning");
	}

}
