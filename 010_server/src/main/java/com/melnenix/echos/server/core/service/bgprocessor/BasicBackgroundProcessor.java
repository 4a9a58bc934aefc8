package com.melnenix.echos.server.core.service.bgprocessor;

import com.melnenix.echos.server.core.framework.bgprocessserver.BackgroundProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides basic implementation of BackgroundProcessor interface
 */
public  class BasicBackgroundProcessor  implements BackgroundProcessor {
	private static final Logger logger = LoggerFactory.getLogger( BasicBackgroundProcessor.class );
	
	private boolean running;
	/**
	 * Subclasses may override isBAckgroundProcessingAllowed and ignore this flag.
	 */
	private boolean isBackgroundProcessingAllowed = true;
	

	/**
	 * protected constructor to discourage instantiation 
	 */
	protected BasicBackgroundProcessor(){
	}

	
	/*
	 * implements BackgroundProcessor interface 
	 * (non-Javadoc)
	 * @see com.melnenix.echos.server.core.framework.bgprocessserver.BackgroundProcessor#run()
	 */
	@Override
	public void run(){
		// running is true only while doRun executes. The finally clears it even when doRun throws.
		setRunning( true );	
		try {
			doRun();
		}
		finally {
			setRunning( false );
		} 
	}
	
	/**
	 * You can override/overload this method to implement some functionality in derived classes 
	 */
	protected void doRun(){
		// Subclasses must override this. Calling run() on a class that does not fails here, and
		// running is still reset.
		throw new RuntimeException( "You need to override this method");
	}

	
	/* (non-Javadoc)
	 * @see com.melnenix.echos.server.core.framework.bgprocessserver.BackgroundProcessor#isRunning()
	 */
	public  synchronized boolean isRunning(){
		return running;
	}	
	
	
	private synchronized void setRunning( boolean v ){
		running = v;
	}
		
	/* (non-Javadoc)
	 * @see com.melnenix.echos.server.core.framework.bgprocessserver.BackgroundProcessor#stop()
	 */
	public void stop(){
		
	}
	
	
	/* (non-Javadoc)
	 * @see com.melnenix.echos.server.core.framework.bgprocessserver.BackgroundProcessor#isBAckgroundProcessingAllowed()
	 */
	public   synchronized boolean isBAckgroundProcessingAllowed() {
		// This method is synchronized, like the setter, so a value set on one thread is seen by
		// others.
		return isBackgroundProcessingAllowed;
	}
	
	public synchronized void setBackgroundProcessingAllowed(boolean isBackgroundProcessingAllowed){
		this.isBackgroundProcessingAllowed = isBackgroundProcessingAllowed;
	}
	
}
