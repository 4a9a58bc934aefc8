/*
 * Runs a validator named in the request by loading its class by name, checking that it implements
 * BeanValidator, creating it with its no-argument constructor, and passing each request argument
 * to a one-String setter derived from the argument name. The result of validate() becomes the
 * response's validation messages, and any exception along the way becomes an ERROR status carrying
 * the exception message instead of propagating.
 */
package com.melnenix.echos.agent.processor;

import com.melnenix.echos.agent.client.messages.RunValidator;
import com.melnenix.echos.agent.client.messages.RunValidatorResponse;
import com.melnenix.echos.apptemplatesdk.api.validation.BeanValidator;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.log4j.Logger;

public class RunValidatorCommandProcessor extends BaseCommandProcessor {
	
	private static final Logger logger = Logger.getLogger(RunValidatorCommandProcessor.class);
	
	
	public RunValidatorResponse run(RunValidator request){
	 
		String validatorClassName = request.getValidatorClassName();
		Map<String, String> args = request.getValidatorArguments();
		
		RunValidatorResponse response = new RunValidatorResponse();
		try{			
			
			// load the class implementing the validator
			Class<?> validatorClass = Class.forName(validatorClassName);
			
			// look if it implements BeanValidator
			if(BeanValidator.class.isAssignableFrom(validatorClass)){
				BeanValidator v;
				
				// instantiate it
				v = (BeanValidator) validatorClass.newInstance();
				
				// parse the arguments, one by one
				for(Map.Entry<String,String> e : args.entrySet()) {
		            String arg = e.getKey();
		            String value = e.getValue();
		            
		            // find the setter method corresponding to the argument
		            String setterName = "set" + arg.substring(0, 1).toUpperCase() + arg.substring(1);
		            
		            Method setter = null;
		            
		            // set it up
		            try {	      
		            	// For example, argument "maxSize" gives setMaxSize(String);
		            	// getDeclaredMethod sees only methods declared on the class itself, so
		            	// getMethod then searches public inherited ones, and a miss there falls to
		            	// the outer catch.
		            	setter = (validatorClass.getDeclaredMethod(setterName, new Class[] { String.class }));
		            } catch (NoSuchMethodException e1) {
						// if not found try to find in parent's classes
						setter = (validatorClass.getMethod(setterName, new Class[] { String.class }));
					} 
		            
		            setter.invoke(v, new Object[] { value });
						
		        }
				
				// run the validator
				Object msgs = v.validate();
				
				response.setValidationMessages(msgs);
				
				
				
				
			}
			else {
				// A class that is not a BeanValidator is reported through the same ERROR path as
				// reflection failures.
				throw new Exception("[" + validatorClassName + "] is not a valid BeanValidator");
			}
			
			
	
		}
		catch (Exception e) {
			
			
			response.setResponseStatus("ERROR");
			response.setResponseStatusMessage("Error invoking [" + validatorClassName + "]: " + e.getMessage());
			
		}
			
		return response;
		
	}
}
