package com.melnenix.echos.agent.processor;

import com.melnenix.echos.agent.client.messages.CompactRepositoryRequest;
import com.melnenix.echos.agent.client.messages.CompactRepositoryResponse;
import com.melnenix.echos.apptemplatesdk.repository.FileBasedTemplateRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * 
 * This command call compacts the internal echos appliance repository.
 * 
 */
@Configurable
public class CompactRepositoryCommandProcessor extends BaseCommandProcessor 
{
    
	@Autowired
	private FileBasedTemplateRepository templateRepository;

    
	public CompactRepositoryCommandProcessor(){
		super();
	}
	
    
    public CompactRepositoryResponse run(CompactRepositoryRequest request)
    {
    	// Run the compact operation on the repo synchronously.
    	templateRepository.compact();
    	CompactRepositoryResponse response = new CompactRepositoryResponse();
		return response;
    }
}
