package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplicationConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.MaintenanceInfoTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplatePackagingType;
import com.melnenix.echos.apptemplatesdk.repository.FileBasedTemplateRepository;
import com.melnenix.echos.apptemplatesdk.repository.MergeEngine;
import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Result;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Task Processor to Upgrade the Repository
 */
@Configurable
public class RepositoryUpgradeProcessor extends BaseTaskProcessor {

	/** The logger. */
	private static final Logger logger = LoggerFactory.getLogger(RepositoryUpgradeProcessor.class);
	
	/** The Template Repository. */
	@Autowired(required=true)
	private FileBasedTemplateRepository templateRepository;
	
	/* (non-Javadoc)
	 * @see com.melnenix.echos.server.core.service.task.BaseTaskProcessor#init()
	 */
	@Override
	public void init() {
	}
	
	/* (non-Javadoc)
	 * @see com.melnenix.echos.server.core.service.task.BaseTaskProcessor#run()
	 */
	@Override
	public ExecutionResult run() {
		// Stays null unless the merge throws, so reaching the end with null means success. Any
		// Throwable, including Errors, becomes an ERROR result rather than escaping the task.
		ExecutionResult executionResult = null;
		logger.info("Upgrading repository");

		try {
			// Throws if any selected application fails to merge. It also throws if a package type
			// name is unknown or a template package lookup fails.
			runMerge();
		} catch (Throwable t) {
			logger.error("Repository upgrade failed", t);
			// The error result is built before onTaskFail runs, so the hook cannot change what is
			// returned.
			executionResult = getErrorResult(t);
			onTaskFail();
		}
		
		if (executionResult == null) {
			executionResult = getSuccessResult();
		}

		return executionResult;
		
	}

	/**
	 * Run merge
	 * 
	 * @throws IOException
	 */
	private void runMerge() throws IOException {
		String errorMessage = "";
		// this is the complete list of applianceTemplates in the repository
		List<ApplianceTemplate> applianceTemplatesList = templateRepository.getApplianceTemplates();
		
		// Map keyed by Application Template Name and value is the corresponding ApplicationConfiguration
		Map<String, ApplicationConfiguration> appConfigMap  = new HashMap<String, ApplicationConfiguration>();
		
		//empty list means there are no appliances templates on the repository so we cannot do anything
		if (applianceTemplatesList != null && applianceTemplatesList.size() == 0) {
		    errorMessage = errorMessage + "No appliance templates found in the repository.\n" +
		    		"Check log for possible cause.\n";
		} else {
			// there may be multiple appliance templates on the repository; the configured applications of the last one are used
			for (ApplianceTemplate applianceTemplate : applianceTemplatesList) {
				logger.info("ApplianceTemplate name [" + applianceTemplate.getName() + "]" + " templateVersion [" + applianceTemplate.getTemplateVersion() + "]");
			    // list of configured applications
				List<ApplicationConfiguration> appConfigs = applianceTemplate.getConfiguredApplications();
			    // Within one appliance, a repeated application template name keeps only its last
			    // configuration.
			    appConfigMap = new HashMap<String, ApplicationConfiguration>();
			    for (ApplicationConfiguration ac : appConfigs) {
			    	appConfigMap.put(ac.getApplicationTemplateName(), ac);
			    }
			}		
			
			// Hashtable of all of the application templates found for the set application template names
			// Key = package file, value = packageType
		    Hashtable<String, TemplatePackagingType> applicationPkgTypeHashtable = new Hashtable<String, TemplatePackagingType>();
			// remember for future reference so it is not duplicated in logic below
    		List<Object[]> isMergingNeededObjects = new ArrayList<Object[]>();
		    // HashMap order is unspecified. Both loops below walk this same entry set, so every
		    // name looked up later has an entry in isMergingNeedHashtable.
		    Set<Entry<String, ApplicationConfiguration>> applicationConfigs = appConfigMap.entrySet();
	    	for (Iterator iterator = applicationConfigs.iterator(); iterator.hasNext();) {
		    	Entry<String, ApplicationConfiguration> applConfig = (Entry<String, ApplicationConfiguration>) iterator.next();
				String applicationTemplateName = applConfig.getKey();
				logger.info("Processing applicationTemplateName [" + applicationTemplateName + "]");
				List<ApplicationTemplate> applicationTemplatesList = templateRepository.getApplicationTemplates(applicationTemplateName);
				if (applicationTemplatesList.size() > 0) {
					// go through every application template to find the template packageType used to generate it.
					for (ApplicationTemplate applicationTemplate : applicationTemplatesList) {
						// Templates without maintenance info are treated as FULL packages. valueOf
						// throws IllegalArgumentException for an unknown package type name, which
						// aborts the whole upgrade.
						TemplatePackagingType packageType = TemplatePackagingType.FULL;
    					if (applicationTemplate.getMaintenanceInfoTemplates() != null) {
    						packageType = TemplatePackagingType.valueOf(applicationTemplate.getMaintenanceInfoTemplates().getPackageType());
    					}

    					logger.info("ApplicationTemplate name [" + applicationTemplate.getName() + "]" + " templateVersion [" + applicationTemplate.getTemplateVersion() + "]" + " packageType [" + packageType + "]");
	    				TemplateKey tKey = new TemplateKey(applicationTemplate.getName(), applicationTemplate.getTemplateVersion(), TemplatePackageType.Application, packageType);
	    				File packageFile = templateRepository.getTemplatePackage(tKey).getTemplatePackageFile();
	    				logger.info(tKey + " packageFile [" + packageFile.getAbsolutePath() + "]");
	    				// Keyed by absolute path, so two templates sharing a package file keep
	    				// only the later packaging type.
	    				applicationPkgTypeHashtable.put(packageFile.getAbsolutePath(), packageType);
				    }
				}

    			// determine whether this application template needs merging
    			Object[] isMergingNeededObject = isMergingNeeded(applicationTemplateName, applConfig.getValue().getAllowedApplicationTemplateVersions());
    			// One entry is added per configured application, even when no matching template
    			// was found. That entry carries false and null template and file.
    			isMergingNeededObjects.add(isMergingNeededObject);
		    }
	    	
	    	// Re-keyed by template name with the name dropped, so the indices shift. Here [0] is
	    	// the Boolean flag, [1] the ApplicationTemplate and [2] the package File, unlike
	    	// isMergingNeeded's four-element array.
	    	Hashtable<String,Object[]> isMergingNeedHashtable = new Hashtable<String, Object[]>();
	    	for (Iterator iterator = isMergingNeededObjects.iterator(); iterator.hasNext();) {
	    		Object[] isMergingNeededObject = (Object[])iterator.next();
	    		String atName = (String)isMergingNeededObject[0];
	    		boolean isMergingNeeded = (Boolean)isMergingNeededObject[1];
				ApplicationTemplate at = (ApplicationTemplate)isMergingNeededObject[2];
				isMergingNeedHashtable.put(atName, new Object[] {isMergingNeededObject[1],isMergingNeededObject[2],isMergingNeededObject[3]});
			}
	    	ExecutorService executor = null;
	    	try {
	    		List<Callable<String[]>> mergeList = new ArrayList<Callable<String[]>>();
	    		for (Iterator iterator = applicationConfigs.iterator(); iterator.hasNext();) {
			    	Entry<String, ApplicationConfiguration> applConfig = (Entry<String, ApplicationConfiguration>) iterator.next();
					String applicationTemplateName = applConfig.getKey();
					Object[] isMergingNeededObject = isMergingNeedHashtable.get(applicationTemplateName);
					// The flag is never null, because isMergingNeeded always returns a boxed
					// boolean in element 1.
					boolean isMergingNeeded = (Boolean)isMergingNeededObject[0];
					if (isMergingNeeded) {
						ApplicationTemplate selectedAT = (ApplicationTemplate)isMergingNeededObject[1];
						File selectedImageFile = (File)isMergingNeededObject[2];
						// Only reached when merging is needed, and then the template and file are
						// non-null. Each MergeEngine is a Callable returning String[].
						MergeEngine mergeEngine = new MergeEngine(applicationTemplateName, selectedAT, selectedImageFile, applConfig.getValue().getAllowedApplicationTemplateVersions(), templateRepository);
						mergeList.add(mergeEngine);						
					}
	    		}
	    		// A cached pool starts threads as needed, so all merges may run concurrently.
	    		// invokeAll blocks until every task completes and returns futures in mergeList
	    		// order.
	    		executor = Executors.newCachedThreadPool () ;
	    		List<Future<String[]>> results = executor.invokeAll(mergeList);
	    		int passCount = 0;
	    		int failCount = 0;
	    		for (Future<String[]> result : results) {
	    			String [] resultStrings = null;
	    			try {
	    				// A task exception arrives wrapped in ExecutionException. Only its message
	    				// is kept, and the failure is counted without stopping the remaining
	    				// results.
	    				resultStrings = result.get();
	    			} catch(Throwable t) {
	    				failCount++;
	    				errorMessage = errorMessage + t.getMessage() + "\n";
	    				continue;
	    			}
	    			// Expected result layout is [template name, return code as a decimal string,
	    			// error message]. A non-numeric code throws NumberFormatException, which the
	    			// outer catch turns into a failure.
	    			String atName = resultStrings[0];
	    			int mergeEngineRetCode = Integer.valueOf(resultStrings[1]);
	    			String mergeEngineErrorMessage = resultStrings[2];
    				// A negative return code means failure. Zero and positive codes count as a
    				// pass.
    				if (mergeEngineRetCode < 0) {
    					failCount++;
    					String mergeErrorMessage = "Return code of the merge process for [" + atName + "] is ["  + mergeEngineRetCode
    							+ "] with error message [" + mergeEngineErrorMessage + "]";
    					logger.info(mergeErrorMessage);
    					errorMessage = errorMessage + mergeEngineErrorMessage + "\n";
    				} else {
    					String mergeMessage = "Return code of the merge process for [" + atName + "] is ["  + mergeEngineRetCode + "]";
    					logger.info(mergeMessage);
    					passCount++;
    				}
	    		}
    			logger.info("Merge Results: Pass ["  + passCount + "], "
    					+ "Failed [" + failCount + "]");
	    		// All merges have already finished at this point. A single failure fails the whole
	    		// upgrade, for example Pass [3], Failed [1] still throws.
	    		if (failCount > 0) {
	    			throw new RuntimeException("Merging failed: " + errorMessage);
	    		}
	    	} catch (Throwable t) {
	    		// Every Throwable is rewrapped here, including the one thrown just above. The
	    		// top-level message is therefore always "Merging failed", with the details in the
	    		// cause.
	    		throw new RuntimeException("Merging failed", t);
	    	} finally {
	    		if (executor != null) {
	    			// invokeAll has already waited for all tasks, so shutdown here only releases
	    			// the pool threads.
	    			executor.shutdown();
		    		try {
		    			// give it 20 minutes to finish
						executor.awaitTermination(20, TimeUnit.MINUTES);
						if (!executor.isShutdown()) {
							executor.shutdownNow();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    		}
	    	}
		    
		}
	}

	
	/**
	 * Is the application template zip file eligible for being merged.
	 * Assumes that a corresponding application template for it already exists.
	 * 
	 * @param inApplicationTemplateName name of application template
	 * @param allowedApplicationTemplateVersions allowed application template builds to be included
	 * @return new array with 
	 * first element is the name of the application template name, 
	 * second element is false if no merging needed or true otherwise, 
	 * third element array will contain the ApplicationTemplate corresponding to the newest version,
	 * fourth element is the package file of the newest version
	 */
	private Object[] isMergingNeeded(String inApplicationTemplateName, List<String> allowedApplicationTemplateVersions) {
		boolean isMergingNeeded = false;
		
		ApplicationTemplate newestSelected = null;
		File newestSelectedImageFile = null;
		// this will get the latest application zip file and the corresponding template based on the allowedApplicationTemplateVersions
		newestSelected = templateRepository.getNewestApplicationTemplate(inApplicationTemplateName, allowedApplicationTemplateVersions);
		if (newestSelected != null) {
			// Splits a version of the form version_build, e.g. "2.1_45" gives ["2.1", "45"]. Only
			// element 0 is used, and only in the log message.
			String [] newestTemplateVersion_build = newestSelected.getTemplateVersion().split("_");
			
			MaintenanceInfoTemplate mit = newestSelected.getMaintenanceInfoTemplates();
			
			logger.info("For [" + newestSelected.getName() + "] latest template version found in repository [" + newestSelected.getTemplateVersion() + "]");
			// if MaintenanceInfoTemplate is null then its the latest application template zip file (which is used for the import process)
			//  which is the Full type 
			// for all other packageType, check to see if a corresponding application template with the packageType of 
			// Full also exists. The Full application template zip is the imported image that will be used in the build
			if (mit != null) {
				// get the corresponding FULL application template
				TemplateKey fullKey = new TemplateKey(inApplicationTemplateName, newestSelected.getTemplateVersion(), TemplatePackageType.Application, TemplatePackagingType.FULL);
				// A null result means no FULL package exists yet for this exact version. That is
				// the case that needs merging.
				ApplicationTemplate fullImageAT = (ApplicationTemplate) templateRepository.getTemplate(fullKey);
			    TemplateKey tKey = new TemplateKey(inApplicationTemplateName, newestSelected.getTemplateVersion(), TemplatePackageType.Application, TemplatePackagingType.valueOf(mit.getPackageType()));
    			// The image handed to the merge is the package of the newest template's own
    			// packaging type, not the FULL one.
    			newestSelectedImageFile = templateRepository.getTemplatePackage(tKey).getTemplatePackageFile();
				if (fullImageAT != null) {
					// FULL image based on template version already exists on the repository
					// no merging
					String errorMessage = "For [" + inApplicationTemplateName + "] " + "the zip file [" + newestSelectedImageFile. getAbsolutePath() + "] "
							+ "is already at version [" + newestTemplateVersion_build[0] + "].";
					logger.info(errorMessage);
					isMergingNeeded = false;
				} else {
					isMergingNeeded = true;
				}
			} else {
				// if this is Full there is no need to do merging, just need to add it to the list.
				TemplateKey tKey = new TemplateKey(inApplicationTemplateName, newestSelected.getTemplateVersion(), TemplatePackageType.Application, TemplatePackagingType.FULL);
    			// When the newest template has no maintenance info it is already the FULL package,
    			// so its file is recorded and no merge is scheduled.
    			newestSelectedImageFile = templateRepository.getTemplatePackage(tKey).getTemplatePackageFile();
				isMergingNeeded = false;
			}
		} else {
			logger.debug("No application templates were found based on the allowedApplicationTemplateVersions [" + Arrays.toString(allowedApplicationTemplateVersions.toArray()) + "]");
		}
		logger.debug("For [" + inApplicationTemplateName + "] " + "isMergingNeeded [" + isMergingNeeded + "]");

		
		// When nothing matches the allowed versions, this returns [name, false, null, null]. The
		// caller then skips the merge, so the nulls never reach MergeEngine.
		return new Object[] {inApplicationTemplateName, isMergingNeeded, newestSelected, newestSelectedImageFile};
		
	}

	/**
	 * No cleanup or state change is performed when the upgrade fails.
	 */
	@Override
	public void onTaskFail() {
    }

    /**
     * Get error result.
     * 
     * @param t the throwable
     * @return the error result
     */
    private ExecutionResult getErrorResult(Throwable t) {
        ExecutionResult executionResult = new ExecutionResult();
        // The task does not reschedule itself after either outcome.
        executionResult.setNextRunAt(null);
        executionResult.setTaskProgressState(t.toString());
        
        String error = t.toString();
        // Appends the cause only when it is a distinct object. For a merge failure this gives
        // "java.lang.RuntimeException: Merging failed Caused by java.lang.RuntimeException:
        // Merging failed: <messages>".
        if ((t.getCause() != null) && (!t.getCause().equals(t))) {
            error = error + " Caused by " + t.getCause().toString();
        }
        
        executionResult.setErrorMessage(error);
        executionResult.setResult(Result.ERROR);
        return executionResult;
    }

    
    /**
     * Get success result
     * 
     * @return the success result
     */
    private ExecutionResult getSuccessResult() {
        ExecutionResult executionResult = new ExecutionResult();
        executionResult.setNextRunAt(null);
        executionResult.setErrorMessage(null);
        executionResult.setTaskProgressState("Repository Upgraded");
        
        
        executionResult.setResult(Result.SUCCESS);
        return executionResult;
    }
	
}
