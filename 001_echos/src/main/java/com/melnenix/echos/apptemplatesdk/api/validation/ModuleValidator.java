package com.melnenix.echos.apptemplatesdk.api.validation;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Node;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessages;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.processor.ModuleNodesVisitor;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.Template;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.ValidatorConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Visits an application's module nodes and runs each node's template validators. Messages are
 * attached to the node and also gathered into one list.
 */
public class ModuleValidator extends ModuleNodesVisitor
{
    private ValidatorFactory validatorFactory = new ValidatorFactory();
    private List<ValidationMessage> allMessages = new ArrayList<ValidationMessage>();
    private Application application;
    private TemplateRepository templateRepository;
    private AttachmentProvider attachmentProvider;
    private static final Logger LOG = Logger.getLogger(ModuleValidator.class);

    /** 
     * @return list of validation errors
     */
    public List<ValidationMessage> validate()
    {
        // Cleared on every call. The returned list is this validator's own list, so the next
        // validate() empties it. Messages already added to nodes stay there.
        this.allMessages.clear();
        this.application.visit(this);
        return allMessages;
    }
    
    
    
    /**
     * @param node to test if need to skip
     * @return true if node needs to be skipped and false otherwise
     */
    public boolean skipNode(Node node)
	{
    	// Disabled nodes are skipped, in addition to whatever the base visitor skips.
    	if ( super.skipNode(node) )
    	{
    		return true;
    	}
		if (node.isEnabled())
		{
			return false;							// Enabled Don't skip
		}
		return true; 
	}

    /**
     * @param node to validate (throws exception in case node has no assigned template)
     */
    public void visit(Node node)
    {
        Template template = node.getTemplate();
        // Every visited node needs a template; a missing one aborts the whole validation.
        if (template == null)
        {
            throw new RuntimeException("Configuration element " + node.getName() +
                    " doesn't have template element assigned to it.");
        }
        for (ValidatorConfiguration vc : template.getValidators())
        {
            String validatorClassName = vc.getImplClass();
            List<Map<String, String>> props = vc.getProperties();
            Validator v = null;
            try
            {
                // A validator class that can't be found is logged and skipped. It is not turned
                // into a validation message, so it does not fail the run.
                v = this.validatorFactory.getValidator(validatorClassName, props);
            }
            catch(ClassNotFoundException e)
            {
                LOG.warn("Could not find validator class [" + validatorClassName + "].  " +
                         "Skipping.");
            }
            if ( v != null )
            {
                // HostOnlyValidator instances are never run by this visitor.
                if (! (v instanceof HostOnlyValidator) )
                {
                    //set attachment provider
                    v.setAttachmentProvider(this.attachmentProvider);
                    //invoke validate
                    ValidationMessages errors = new ValidationMessages();
                    v.validate(node, errors);
                    List<ValidationMessage> messages = errors.getMessages();
                    node.addMessages(messages);
                    this.allMessages.addAll(messages);
                }
            }
        }
    }
    
    public List<ValidationMessage> getAllMessages()
    {
        return this.allMessages;
    }

    public Application getApplication()
    {
        return application;
    }

    public void setApplication(Application application)
    {
        this.application = application;
    }
    
    public TemplateRepository getTemplateRepository()
    {
        return templateRepository;
    }

    public void setTemplateRepository(TemplateRepository templateRepository)
    {
        this.templateRepository = templateRepository;
    }

	public void setAttachmentProvider(AttachmentProvider provider) {
		this.attachmentProvider = provider;
	}
    
    

    

}
