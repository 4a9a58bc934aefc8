package com.melnenix.echos.apptemplatesdk.api.validation.files;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessageType;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessages;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.AttachmentPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.validation.AttachmentProvider;
import com.melnenix.echos.apptemplatesdk.api.validation.Validator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Validates an attachment property as a properties file in XML or plain format. It checks keys
 * first, then required keys. errorCount is instance state that is reset on each validate call, so
 * one instance validates one property at a time.
 */
public class PropertyFileValidator implements Validator { 
    
	/**
	 * The maximum number of validation errors the validator will report 
	 */
	private static final int MAX_ERRORS = 10;
   
	/*
	 * If true, only ASCII keys are supported
	 */
	protected boolean asciiKeysOnly = true;

	/*
	 * If true, the property file is required
	 */
	protected boolean isRequired = true; 
	
    /*
     * Used to retrieve a reference to the attachment
     */
    protected AttachmentProvider attachmentProvider;

    /*
     * List of keys that must be declared in the property file
     */
    protected List<String> requiredProps = new ArrayList<String>();
    
    /*
     * Number of validation errors encountered
     */
    private int errorCount = 0; 
    
    /*
     * Regular expression to match against each property key
     */
    private Pattern keyMatchPattern = Pattern.compile("[^\\.][\\w\\.\\-]+[\\w]$");

    /*
     * Whether a key validation pattern was set; without the ASCII check only a set pattern applies
     */
    private boolean keyPatternSet = false;
   
    /**
     * Sets whether or not to validate that the property file keys are ASCII only
     * @param onlyAsciiKeys Validate that the property file keys are ASCII only when true
     */
    public void setAsciiKeysOnly(boolean onlyAsciiKeys){
    	this.asciiKeysOnly = onlyAsciiKeys;
    }
    
    /**
     * Sets the regular expression used to validate property keys
     * @param regex The regular expression to use when validating the property keys
     */
    public void setKeyValidationPattern(String regex){
    	// A null or empty regex becomes ".*", which accepts every key but still counts as a set
    	// pattern.
    	if("".equals(regex) || regex == null){
    		regex = ".*";
    	}
    	this.keyMatchPattern = Pattern.compile(regex);
    	this.keyPatternSet = true;
    }
    
    /**
     * Sets whether or not the property file is required
     * @param required Property file is required when set to true
     */
    public void setIsRequired(boolean required){
    	this.isRequired = required;
    }
    
    /**
     * Sets the required property keys
     * @param props A comma-delimited string of property keys
     */
    public void setRequiredProps(String props){
    	// Entries are trimmed and appended, so "a, b" adds a and b. Repeated calls add to the list
    	// rather than replace it.
    	String[] propArray = props.split(",");
    	for(String prop : propArray){
    		setRequiredProp(prop);
    	}
    }
    
    /**
     * Adds a property key to the list of required property keys
     * @param prop The required property key
     */
    public void setRequiredProp(String prop){
    	requiredProps.add(prop.trim());
    }
    
    /**
     * Returns the name of the validator
     */
    public String getName() {
        return PropertyFileValidator.class.getName();
    }
    
    /** 
     * {@inheritDoc} 
     */
    @Override
    public boolean supports(Class<?> clazz) {
        return (Property.class.isAssignableFrom(clazz));
    }
    
    /** 
     * {@inheritDoc} 
     */
	public void validate(Object target, ValidationMessages errors){
    	//Reset the error count
    	this.errorCount = 0; 
        Property prop = (Property)target;
        // A property without an attachment template is reported once below, and nothing is loaded.
        if ((prop.getTemplate() instanceof AttachmentPropertyTemplate)){
            Properties propertiesFile = new Properties();
            InputStream in = null;
            try {
            	// A missing attachment is an error only when isRequired is true; otherwise
            	// validation ends silently.
            	IOException originalIOException = null; 
        		in = attachmentProvider.getAttachment(prop); 
        		
        		//The property file was not attached in the installer.  This error is appropriate to return when the property file is required.
        		if(in == null){
        			//The attachment was not defined
        			if(this.isRequired){
        				String msg = "Required attachment not found.";
            			errors.addError(createError(prop, msg, msg));
        				return; //Stop validation
        			}
        			//else if the property file is neither defined nor required return without an error
        			return;
        		}
        		//Buffer the file so that it can be read more than once
        		byte[] data = IOUtils.toByteArray(in);
        		//First try to load as an XML properties file
        		try{
        			// XML format is tried first, on a copy of the buffered bytes, so the same
        			// bytes can be parsed again below.
        			propertiesFile.loadFromXML(new ByteArrayInputStream(data));
        		}catch (IOException e) {
            		originalIOException = e;
        		}
        		
        		//Then try to load as a standard properties file
        		if (originalIOException != null){
        			// Clears anything the failed XML attempt may have added, so the plain load
        			// starts empty.
        			propertiesFile.clear();
        			try{
        			    propertiesFile.load(new ByteArrayInputStream(data));
        			}catch (IOException e) {
        				// A plain-format failure reaches the outer catch and is reported as a load
        				// failure. The XML exception is dropped.
        				throw e;
        			}
        		}
       		} catch (IOException e) {
       			String msg = "Property file validation failed.  Could not load file.";
       			errors.addError(createError(prop, msg, e.getMessage()));
       			return;
       		}finally{
       			// Close failures are ignored, because the content is already buffered or the load
       			// has already failed.
       			if (in!=null){
       				try{
       					in.close();
       				}catch (IOException e) {
       				}
       			}
       		}

       		//Used to exit the property key iteration after the first invalid key
       		boolean hasErrors = false;
       		
           		// Properties keys come in hash order, so which bad key gets reported is not fixed.
           		// The loop stops after the first invalid key.
           		for(Object o : propertiesFile.keySet()){
       				if(hasErrors){
       					break;
       				}
           			boolean badKey = false; 
           			String key = (String)o;
           			for(char c : key.toCharArray()){
           				if(this.errorCount >= MAX_ERRORS){
           					return;
           				}
	            		// Any char above 127 counts as non-ASCII, including each half of a
	            		// surrogate pair.
	            		if(asciiKeysOnly && c > 127){
	          	        	String msg = "Property file validation failed.  Property key contains non-ASCII character.";
	          	        	errors.addError(createError(prop, msg, msg));
	          	        	badKey = true;
	          	        	hasErrors = true;
	          	        	break; //Exit the character iteration
	           			}
           			}
           			// With asciiKeysOnly off and no pattern set, keys are not checked at all. The
           			// default pattern needs at least three characters: "a.b" passes, while "ab"
           			// and ".ab" fail.
           			if(!badKey && (asciiKeysOnly || keyPatternSet)){
                 		if(!this.keyMatchPattern.matcher(key).matches()){
                 			String msg = "Property file validation failed.  Property key is invalid [" + key + "]";
                 			// The internal message names the pattern; the user-facing message
                 			// shows only the key.
                 			errors.addError(createError(prop, "Key [" + key + "] does not match [" + this.keyMatchPattern.pattern() + "]", msg));
                 			hasErrors = true;
                 		}
           			}
          	    } 
        	//Return here if we had key errors, there's no point in continuing
            if(hasErrors){
            	// Required keys are checked only when every key passed.
            	return;
            }
            //Report the first required property that is not defined
            Set<Object> keys = propertiesFile.keySet();
            // Only the first missing key is reported, in the order the keys were added, and it
            // must match exactly.
            for(String requiredKey : this.requiredProps){
                if(this.errorCount >= MAX_ERRORS){
                	return;
                }
            	if(!keys.contains(requiredKey)){
         			String msg = "Missing required property [" + requiredKey + "]";
         			errors.addError(createError(prop, msg, msg));
         			return;
            	}
            }
        }else{
  			String msg = "Property is not an attachment. [" + prop.getName() + "]";
  			errors.addError(createError(prop, msg, msg));
        }
    }

    /** 
     * {@inheritDoc} 
     */
    public boolean isUiValidator() {
        return false;
    }

    /** 
     * {@inheritDoc}
     */
    public void setAttachmentProvider(AttachmentProvider provider) {
        this.attachmentProvider = provider;
    }

    /*
     * Creates a ValidationMessage with a severity of type error
     * @param prop The property being validated
     * @param internalMsg A detailed error message
     * @param externalMsg A less detailed error message
     * @return A validation error 
     */
    protected ValidationMessage createError(Property prop, String internalMsg, String externalMsg){
        ValidationMessage error = new ValidationMessage();
        error.setMessage(externalMsg);
        error.setInternalMessage(internalMsg);
        error.setSeverity(ValidationMessageType.error);
        error.setTargetId(prop.getId());
        // Counting happens here, so every error built counts toward MAX_ERRORS.
        this.errorCount++;
        return error;
    }
}
