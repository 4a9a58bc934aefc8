/*
 * Full-width bar, 60 pixels high, with Previous at the left edge and Next at the right;
 * NavigationController wires their clicks. showState switches among three layouts: INIT hides
 * Previous, NORMAL shows both buttons, and FINAL hides Previous and relabels Next as Done.
 */
package com.melnenix.echos.installer.framework;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;

public class NavigationView extends HorizontalLayout {

    /**
     * Null until the constructor's setInitState, so the same-state check never skips that first
     * call.
     */
    private State currentState;

    private Button previous;
    private Button next;

	/**
	 * Tracks the Next button's label, true for Next and false for Done; the button itself stays
	 * visible in every state.
	 */
	private boolean isNextVisible = true;

	/**
	 * Create the navigation bar in its initial state.
	 */
	public NavigationView(){
		buildLayout();
        setInitState();
	}

	private void buildLayout(){
		setWidth(100, UNITS_PERCENTAGE);
		setHeight(60, UNITS_PIXELS);

        previous = new Button("Previous");
        previous.setDescription("Jump to the previouse step");
        previous.setImmediate(true);
        previous.setWidth("150px");
        previous.addStyleName("navigationa-prev-style");
        addComponent(previous);
        setComponentAlignment(previous, Alignment.MIDDLE_LEFT);
        // Both buttons get equal expand ratios, so each takes half the bar and the alignments push
        // them to opposite edges.
        setExpandRatio(previous, 1);

        next = new Button("Next");
        next.setDescription("Jump to the next step");
        next.setImmediate(true);
        next.setWidth("150px");
        next.addStyleName("navigationa-next-style");
        addComponent(next);
        setComponentAlignment(next, Alignment.MIDDLE_RIGHT);
        setExpandRatio(next, 1);
	}

	public Button getPreviouse() {
		return previous;
	}
	
	public Button getNext() {
		return next;
	}
	
	public void setNextEnabled(boolean enabled) {
		getNext().setEnabled(enabled);
	}

	public void setPreviousEnabled(boolean enabled) {
		getPreviouse().setEnabled(enabled);
	}

	/**
	 * Changes only the caption, and only when the value actually switches.
	 */
	public void setNextButtonVisible(boolean visible) {
		if(visible == isNextVisible){
			return;
		}
		isNextVisible = visible;
		
		if(visible) {
			next.setCaption("Next");
		} else {
			next.setCaption("Done");
		}
	}

    public void setInitState() {
        showState(State.INIT);
    }
    
    public void setNormalState() { 
        showState(State.NORMAL);
    }

    public void setFinalState() {
        showState(State.FINAL);
    }
    
    private enum State {
        INIT,
        NORMAL,
        FINAL
    }
    

    private void showState(final State state) {
        if (state == null) {
            throw new IllegalArgumentException("State is null");
        }
        // Repeating the current state does nothing.
        if (state.equals(this.currentState)) {
            return;
        }
        
        this.currentState = state;
        switch (state) {
        case INIT:
        	setNextButtonVisible(true);
        	getPreviouse().setVisible(false);
            getNext().setVisible(true);
            break;
        case NORMAL:
        	setNextButtonVisible(true);
        	getPreviouse().setVisible(true);
            getNext().setVisible(true);
            break;
        case FINAL:
        	setNextButtonVisible(false);
        	getPreviouse().setVisible(false);
            getNext().setVisible(true);
            break;
        }
    }
    
}
