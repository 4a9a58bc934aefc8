/*
 * Shared base for command processors: it stamps each instance with its creation time and routes
 * the untyped submit call to a typed doSubmit that each subclass implements, which builds the
 * result and returns the key under which the command service stores the processor.
 */
package com.melnenix.echos.server.domain.service.command;

import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.domain.service.command.Command;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandProcessor;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.domain.service.appliance.TaskRequestBuilder;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseCmdProcessor<T extends Command> implements CommandProcessor {
	
	/**
	 * Set once in the constructor; the command service compares it with the current time to evict
	 * processors older than its age limit.
	 */
	private Date created;
	
	@Autowired(required=true)
	protected SessionService sessionService;
	
	protected TaskRequestBuilder trBuilder = new TaskRequestBuilder();
	
	public BaseCmdProcessor() {
		created = new Date();
	}
	
	protected abstract CommandKey doSubmit(T cmd);
	
	@SuppressWarnings("unchecked")
	public CommandKey submit(Command cmd) {
		// The cast is unchecked, so a command of the wrong type is not caught here but fails with
		// ClassCastException once it reaches the subclass's doSubmit.
		return doSubmit((T)cmd);
	}

	/**
	 * Returns the date/time that the command processor was created.  Used by the command service
	 * to help determine how long to cache command processors.
	 */
	public Date getCreated() { return created; }

	public CommandResult waitFor(CommandKey cmdKey, long timeout){
		throw new UnsupportedOperationException("not implemented yet");
	}
	
	public void cancel(CommandKey cmdKey){
		throw new UnsupportedOperationException("not implemented yet");
	}
	
}
