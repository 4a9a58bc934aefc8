package com.melnenix.echos.agent.processor;

import com.melnenix.echos.agent.client.messages.FileShareConfigRequest;
import com.melnenix.echos.common.ProcessStreamConsumer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;

import org.apache.commons.exec.OS;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileShareConfigProcessor extends BaseCommandProcessor 
{
    private static final Logger logger = LoggerFactory.getLogger(FileShareConfigProcessor.class);

    private FileShareConfigRequest request;

    private String workDir = System.getProperty("user.dir");

    private boolean isOSFamilyUnix = OS.isFamilyUnix();

    private String scriptResourcePath = "/scripts";

    private String scriptResourceBaseName_Customize   = "customizeHost";
    
    private String scriptResourceBaseName_Uncustomize = "uncustomizeHost";

    public FileShareConfigProcessor(FileShareConfigRequest request)
    {
        if (request == null)
        {
            throw new NullPointerException("Invalid parameter: request == null");
        }
        
        this.request = request;
        
        if (!isValidOS())
        {
            throw new RuntimeException("File share support for current OS is not available. Detected OS: os.name=" 
                    + System.getProperty("os.name") + "."
                    + " Supported OS families: UNIX and WINDOWS.");
        }
    }
    
    
    private boolean isValidOS()
    {
        return (OS.isFamilyUnix() || OS.isFamilyWindows());
    }

    public void run()
    {
        String scriptResource = getScriptResourcePath();
        File scriptFile   = getScriptFile();
        File stdoutFile  = deriveOutputFile(scriptFile, ".out");
        File stderrFile = deriveOutputFile(scriptFile, ".err");

        copyResourceIntoScriptFile(scriptResource, scriptFile);
        setScriptPermissions(scriptFile);
        String[] env = buildCmdEnv();

        int exitCode = executeAndSaveOutput(scriptFile, env, new File(workDir),
                stdoutFile, stderrFile);
        
        if (exitCode != 0) 
        {
            logger.info("Customization script failed. process exitCode=" + exitCode);

            throw new RuntimeException("script exit code=" + exitCode + "; script: " + scriptFile +
                    "; script stdout: " + stdoutFile.getAbsolutePath() +
                    ", script stderr: " + stderrFile.getAbsolutePath());
        }
    }
    
    private void setScriptPermissions(File file)
    {
        if (!OS.isFamilyUnix())
        {
            return;
        }
        
        String cmd = "chmod u+x " + file.getAbsolutePath();
        logger.info("executing commmand: " + cmd);
        try
        {
            Process proc = Runtime.getRuntime().exec(new String[] {"chmod", "u+x", file.getAbsolutePath()});
            int exitCode = proc.waitFor();
            if (exitCode != 0)
            {
                throw new RuntimeException("exitCode = " + exitCode +
                        " - command '" + cmd + "' failed");
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error while setting script permissions: "
                    + file.getAbsolutePath() + ", command: '" + cmd + "': ", e);
        }
    }

    private File deriveOutputFile(File scriptFile, String ext)
    {
        String absolutePath = scriptFile.getAbsolutePath();

        String basePath = FilenameUtils.getFullPath(absolutePath);
        String baseName = FilenameUtils.getBaseName(absolutePath);

        String filename = FilenameUtils.concat(basePath, baseName + ext);

        return new File(filename);
    }
    
    private boolean isOperationCustomize()
    {
        return "customize".equals(request.getOperation());
    }

    private boolean isOperationUncustomize()
    {
        return "uncustomize".equals(request.getOperation());
    }

    /**
     * Returns script filename. Has os-based file extension.
     */
    public String getScriptFilename()
    {
    	String scriptFilename = null;
    	
    	if(isOperationCustomize()==true){
    		scriptFilename = this.scriptResourceBaseName_Customize;
    	}
    	else if(isOperationUncustomize()){
    		scriptFilename = this.scriptResourceBaseName_Uncustomize;
    	}
    	else{
    		throw new RuntimeException("Unsupported operation: " + request.getOperation());
    	}
    	
        final String unixExt = ".sh";
        final String winExt  = ".bat";
        
    	return scriptFilename + ((isOSFamilyUnix) ? unixExt : winExt);
    }

    /**
     * Returns the script resource path, including the filename. Ex.: /scripts/customizeHost.sh
     */
    public String getScriptResourcePath()
    {
    	String path = this.scriptResourcePath;
    	if(!path.endsWith("/")){
    		path = path + "/";
    	}
    	
    	String resourceName = path + this.getScriptFilename();
    	return resourceName;
    }

    public File getScriptFile()
    {
    	File workDirFile = new File(this.workDir);
    	return new File(workDirFile, this.getScriptFilename());
    }

    /**
     * Copies a resource (defined by scriptResourceName param) into the file
     * defined by scriptFile param.
     *
     * @param scriptResourceName resource to copy
     * @param scriptFile file to write
     */
    public void copyResourceIntoScriptFile(String scriptResourceName, File scriptFile)
    {
        InputStream input = null;
        Writer outW = null;

        try
        {
            input = getClass().getResourceAsStream(scriptResourceName);
            if (input == null)
            {
                throw new RuntimeException("Failed to load script resource. " +
                        "scriptResourceName=" + scriptResourceName);
            }

            Reader inR = new InputStreamReader(input);
            outW = new FileWriter(scriptFile);

            copy(inR, outW);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Failed to write script file in file system. " +
                    "script file: " + scriptFile.getAbsolutePath() +
                    ", script resource name: " + scriptResourceName, e);
        }
        finally
        {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(outW);
        }
    }

    private void copy(Reader in, Writer out) throws IOException
    {
        BufferedReader br = new BufferedReader(in);
        BufferedWriter bw = new BufferedWriter(out);

        String line = null;
        while ((line = br.readLine()) != null)
        {
            bw.write(line);
            bw.newLine();
        }

        bw.flush();
    }

    private String[] buildCmdEnv()
    {
        String[] env = (String[])null;
        
        if (isOperationCustomize())
        {
            String username = "username=" + request.getUsername();
            String password = "password=" + request.getPassword();
            String fileShareName = "fileshare_name=" + request.getFileShare();
            String fileShareURL  = "remote_url=" + request.getFileShareURL();
            String mountPoint = "mount_point=" + request.getMountPoint();
            String writable = "writable=" + request.isWritable();

            // Create cmd environment: 
            env = new String[] {fileShareURL, mountPoint, fileShareName, username, password, writable};
        }
        else if (isOperationUncustomize())
        {
            String fileShareName = "fileshare_name=" + request.getFileShare();
            String mountPoint = "mount_point=" + request.getMountPoint();

            // Create cmd environment: 
            env = new String[] {fileShareName, mountPoint};
        }
        else
        {
            throw new RuntimeException("Unsupported operation: " + request.getOperation());
        }
		
		return env;
	}
    
    public String getWorkDir()
    {
        return workDir;
    }
    
    public void setWorkDir(String workDir)
    {
        this.workDir = workDir;
    }
    
    public boolean isOSFamilyUnix()
    {
        return isOSFamilyUnix;
    }
    
    public void setOSFamilyUnix(boolean isOSFamilyUnix)
    {
        this.isOSFamilyUnix = isOSFamilyUnix;
    }

    /**
     * Returns a copy of the environment with the password value hidden, for logging.
     */
    private String[] maskSecrets(String[] envp)
    {
        if (envp == null)
        {
            return null;
        }
        String[] masked = envp.clone();
        for (int i = 0; i < masked.length; i++)
        {
            if (masked[i] != null && masked[i].startsWith("password="))
            {
                masked[i] = "password=****";
            }
        }
        return masked;
    }

    public int executeAndSaveOutput(File scriptFile, String[] envp, File workDirFile, 
        File stdoutFile, File stderrFile)
	{
		int exitCode = 1;

		if (!workDirFile.exists())
		{
			throw new RuntimeException("Process work dir doesn't exist: " + workDirFile.getAbsolutePath());
		}

		if (!scriptFile.exists())
		{
			throw new RuntimeException("Script file doesn't exist: " + scriptFile.getAbsolutePath());
		}

		String cmd = scriptFile.getAbsolutePath();

		logger.info("creating new process to execute script: " + cmd +
				   ", env: " + Arrays.toString(maskSecrets(envp)));

		OutputStream stdout = null;
		OutputStream stderr  = null;

		try
		{
			stdout = new BufferedOutputStream(new FileOutputStream(stdoutFile));
			stderr = new BufferedOutputStream(new FileOutputStream(stderrFile));

			logger.info("process cmd: " + cmd);
			logger.info("process environment: " + Arrays.toString(maskSecrets(envp)));
			logger.info("process working dir: " + workDirFile.getAbsolutePath());
			logger.info("stdout file: " + stdoutFile.getAbsolutePath());
			logger.info("stderr file: " + stderrFile.getAbsolutePath());

			Process proc = null;
			proc = Runtime.getRuntime().exec(new String[] {cmd}, envp, workDirFile);

			ProcessStreamConsumer stdoutReader = new ProcessStreamConsumer("STDOUT",
					proc.getInputStream(), stdout);

			ProcessStreamConsumer stderrReader = new ProcessStreamConsumer("STDERR",
					proc.getErrorStream(), stderr);

			Thread stdoutThread = new Thread(stdoutReader);
			Thread stderrThread = new Thread(stderrReader);
			stdoutThread.start();
			stderrThread.start();

			logger.info("waiting for process to complete");
			exitCode = proc.waitFor();
			stdoutThread.join();
			stderrThread.join();

		}
		catch (Throwable t)
		{
			logger.error("Caught unexpected exception: ", t);
			throw new RuntimeException("Error while executing script: " + cmd + ".", t);
		}
		finally
		{
			IOUtils.closeQuietly(stdout);
			IOUtils.closeQuietly(stderr);

			logger.info("finished executing command");
		}

		return exitCode;
	}
}
