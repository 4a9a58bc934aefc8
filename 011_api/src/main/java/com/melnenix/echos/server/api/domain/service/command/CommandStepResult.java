/*
 * Holds one step's id, order, label, status, timestamps and an append-ordered event list. Status
 * drives the derived values: isComplete asks it, and CommandResult reads each step's status and
 * dates to build its combined view.
 */
package com.melnenix.echos.server.api.domain.service.command;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Representation of the result for a step that is the execution of an 
 * ordered collection of code.
 * 
 * 
 */
public class CommandStepResult {

   private String id;
   private int order;
   private String label;
   private CommandStatus status;
   /**
    * Starts empty so that addEvent works without a prior setEvents.
    */
   private List<CommandEvent> events = new ArrayList<CommandEvent>();
   private Date submitted;
   private Date started;
   private Date completed;
   private Date cancelRequested;
   
   
	public String getLabel() {
		return label;
	}
	/**
	 * Delegates to the status enum; status must be set first or this throws NullPointerException.
	 */
	public boolean isComplete() {
		return status.isComplete();
	}
	public CommandStatus getStatus() {
		return status;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setStatus(CommandStatus status) {
		this.status = status;
	}
    public List<CommandEvent> getEvents() {
		return events;
	}
	/**
	 * Replacing the list also changes where addEvent numbering continues from, since the numbering
	 * counts this list.
	 */
	public void setEvents(List<CommandEvent> events) {
		this.events = events;
	}
	/**
	 * Numbers each event from the current list size: the first event added gets 1 and the third
	 * gets 3; any sequence id already on the event is overwritten.
	 */
	public void addEvent(CommandEvent event) {
		// Sequence ids start at 1 
		int sequence = events.size() + 1;
		event.setSequenceId(sequence);
		events.add(event);
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public Date getSubmitted() {
		return submitted;
	}
	public void setSubmitted(Date submitted) {
		this.submitted = submitted;
	}
	public Date getStarted() {
		return started;
	}
	public void setStarted(Date started) {
		this.started = started;
	}
	public Date getCompleted() {
		return completed;
	}
	public void setCompleted(Date completed) {
		this.completed = completed;
	}
	public Date getCancelRequested() {
		return cancelRequested;
	}
	public void setCancelRequested(Date cancelRequested) {
		this.cancelRequested = cancelRequested;
	}
	@Override
	public String toString() {
		return "CommandStepResult [id=" + id + ", order=" + order + ", label="
				+ label + ", status=" + status + ", events=" + events
				+ ", submitted=" + submitted + ", started=" + started
				+ ", completed=" + completed + ", cancelRequested="
				+ cancelRequested + "]";
	}
	
	
	
}
