package com.melnenix.echos.agent.client.messages;

/**
 * Get the status of the EchOS Core Agent
 */
public class GetAgentState extends EchosAgentRequest {

	@Override
	public String toString () {
		// Output is the class name only; the three location fields below never appear in it.
		return "GetAgentState []";
	}

	/**
	 * All three locations start null and stay null until their setters are called.
	 */
	private String agentTasksRootDir;
	private String installRootDir;
	private String templateRepositoryLocation;

	public String getAgentTasksRootDir() {
		return agentTasksRootDir;
	}

	public void setAgentTasksRootDir(String agentTasksRootDir) {
		this.agentTasksRootDir = agentTasksRootDir;
	}

	/**
	 * Get the value of installRootDir
	 *
	 * @return the value of installRootDir
	 */
	public String getInstallRootDir() {
		return installRootDir;
	}

	/**
	 * Set the value of installRootDir
	 *
	 * @param installRootDir new value of installRootDir
	 */
	public void setInstallRootDir(String installRootDir) {
		this.installRootDir = installRootDir;
	}
	
    /**
     * Location of the template repository.  this will be a directory on the local filesystem, or
     * a URI to the repository. 
     *
     * @return the templateRepositoryLocation
     */
    public String getTemplateRepositoryLocation() {
        return templateRepositoryLocation;
    }
    
    /**
     * Location of the template repository.  this will be a directory on the local filesystem, or
     * a URI to the repository. 
     *
     * @param templateRepositoryLocation the repository location
     */
    public void setTemplateRepositoryLocation(String templateRepositoryLocation) {
        this.templateRepositoryLocation = templateRepositoryLocation;
    }
}
