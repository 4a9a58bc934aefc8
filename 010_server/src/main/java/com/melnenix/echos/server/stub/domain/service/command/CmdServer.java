/*
 * Ties a list of command processors to the Spring context lifecycle: a refresh event marks the
 * server started and a close event runs a staged shutdown. Shutdown asks each processor that
 * allows background processing to stop, pauses, interrupts any live thread in the executors list,
 * pauses again, then only logs how many processors still report running. start and shutdown are
 * synchronized, so a shutdown holds the lock through both fixed pauses.
 */
package com.melnenix.echos.server.stub.domain.service.command;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

public class CmdServer implements ApplicationListener<ApplicationContextEvent> {

	private static final Logger logger = Logger.getLogger(CmdServer.class);

	private boolean starting = false;
	private boolean started = false;

	private List<CmdProcessor> processors;
	private List<Thread> executors = new ArrayList<Thread>();


	public synchronized void start() {
		if (started || starting) {
			logger.info("already running.");
			return;
		}
		
		// Starting only sets the flags; no processor or thread is launched here.
		starting = true;
		logger.info("starting command server");

		started=true;
		logger.info("command server started");
	}

	public synchronized void shutdown() {
		if (!started) {
			logger.info("already shutdown");
			return;
		}
		logger.info("shutting down all commands...");

		started=false;

		// With no processors injected, shutdown ends right after clearing started and skips both
		// pauses.
		if (this.processors==null) {
			return;
		}

		//Stop all background processing
		for (CmdProcessor bgP:processors) {
		    if (bgP.isBAckgroundProcessingAllowed()==true) {
		    	logger.info("invoking stop for "+bgP.getClass().getName());
		        // Each stop is guarded so that one failing processor does not keep the rest from
		        // being stopped.
		        try {
		            bgP.stop();
		        } catch(Throwable t) {
			        logger.error("error while invoking stop: ", t);
		        }
		    }
		}

		// Gives processors 3 seconds to finish on their own before their threads are interrupted.
		pause();

		//Interrupt all thread
		for(Thread th:executors) {
		    if (th.isAlive()==true) {
		        try {
		            th.interrupt();
		        } catch(Throwable t) {
			        logger.error("error while interrupting thread: "+th, t);
		        }
		    }
		}

		pause();

		//Check execution status
		int stillRunning = 0;
		for(CmdProcessor bgP:processors) {
		    if (bgP.isRunning()==true) {
		    	logger.info("command "+bgP.getClass().getName()+" is still running.");
		    	stillRunning++;
		    }
		}

		if (stillRunning==0) {
			logger.info("all command processors are stopped.");
		} else {
			logger.info(stillRunning+" command processors failed to stop.");
		}

	}

	/**
	 * Sleeps 3000 ms; an interrupt cuts the wait short and is not passed on to the caller.
	 */
	private void pause() {
		//Pause before proceeding
		long PAUSE = 3000;
		try {
		    Thread.sleep(PAUSE);
		} catch(InterruptedException ex) {
		    //Do nothing
		}
	}

	public List<CmdProcessor> getProcessors() {
		return processors;
	}

	public void setProcessors(List<CmdProcessor> processors) {
		this.processors = processors;
	}

	@Override
	public void onApplicationEvent(ApplicationContextEvent event) {
	    if (event instanceof ContextRefreshedEvent) {
	    	logger.info ("context refresh event received: "+event);
	        start();
	    } else if (event instanceof ContextClosedEvent) {
	    	logger.info ("context closed event received: "+event);
	        shutdown();
	    } else {
	    	//Ignore
	    }

	}



}
