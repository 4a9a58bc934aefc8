package com.melnenix.echos.apptemplatesdk.api.validation;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessageType;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks an OS user name and password. A null or empty user name means nothing is checked and
 * validate() returns null, not an empty message set.
 */
public class OsCredentialsValidator implements BeanValidator
{
    private String userName;
    private String password;
    
    @Override
    public ValidationMessages validate()
    {
        ValidationMessage msg = null;
                
        // Don't perform check if not configured.
        if ( (userName != null) && (!"".equals(userName)) )
        {
            // The platform comes from os.name. Any name containing "win", in any case, counts as
            // Windows; every other name is treated as Linux.
            switch(SystemType.getSystemType())
            {
                case WINDOWS:
                    msg = windowsCredentialsValidation();
                    break;
                    
                case LINUX:
                    msg = linuxCredentialsValidation();
                    break;
                    
                default:
                    msg = new ValidationMessage();
                    msg.setSeverity(ValidationMessageType.error);
                    msg.setMessage("Unknown platform.");
                    break;
            }
        }
        // At most one error is returned; null means success or not configured.
        if (msg != null)
        {
            ValidationMessages messages = new ValidationMessages();
            messages.addError(msg);
            return messages;
        }
        return null;
    }
    
    private ValidationMessage windowsCredentialsValidation()
    {
        //TODO: Figure out how to validate on windows.
        return createErrorMessage("Credentials validation not supported on Windows");
    }
    
    private ValidationMessage createErrorMessage(String msgTxt)
    {
        ValidationMessage msg = new ValidationMessage();
        msg.setSeverity(ValidationMessageType.error);
        msg.setMessage(msgTxt);
        return msg;
    }
    
    private ValidationMessage linuxCredentialsValidation()
    {
    	// Check if user exists.
    	File passwdFile = new File("/etc/passwd");
    	BufferedReader passwdFileReader = null;
    	// The Linux check has two stages: the user must appear in /etc/passwd, then sudo must
    	// accept the password.
    	boolean foundUser = false;
    	try
    	{
    		passwdFileReader = new BufferedReader(new FileReader(passwdFile));
    		String line = null;
    		while ( ( line = passwdFileReader.readLine()) != null )
    		{
    			if (foundUser)
    			{
    				break;
    			}
    			// The login name is the first colon-separated field, so
    			// "svc:x:1001:1001::/home/svc:/bin/sh" gives "svc". A line with no ':' yields null
    			// and never matches.
    			String[] fields = line.split(":");
    			String userName = ((fields.length>1)?fields[0]:null);
    			foundUser = this.userName.equals(userName);
    		}
    	}
    	catch (FileNotFoundException e)
    	{
    		return createErrorMessage("Could not list users on this host.");
    	}
    	catch (IOException e)
    	{
    		return createErrorMessage("Error while reading users on this host. [" +
    				e.getMessage() + "]");
    	}
    	finally
    	{
    		if ( passwdFileReader != null )
    		{
    			try
    			{
    				passwdFileReader.close();
    			}
    			catch(IOException e)
    			{
    				e.printStackTrace();
    			}
    		}
    	}
    	if (foundUser == false)
    	{
    		ValidationMessage msg = createErrorMessage("Could not find user [" +
    				this.userName + "] on this host.");
    		// The error code tells callers a missing user ("USER") from a rejected password
    		// ("PASSWORD").
    		msg.setErrorCode("USER");
    		return msg;
    	}
    	// Try to sudo as the specified user.
    	ProcessBuilder pb = new ProcessBuilder();
    	List<String> cmd = new ArrayList<String>();
    	cmd.add("sudo");
    	cmd.add("-u"); cmd.add(this.userName);
    	// -k keeps a cached sudo timestamp from passing the check without the password.
    	cmd.add("-k");							// Ignore cached credentials.
    	cmd.add("-S");							// Read password from stdin.
    	cmd.add("echo");						// Program
    	pb.command(cmd);
    	pb.redirectErrorStream(true);			// Combine stderr and stdout streams.
    	String baseErrorMsg = "Unable to execute 'sudo' with specified credentials.";
    	PrintWriter out = null;
    	try
    	{
    		Process p = pb.start();
    		out = new PrintWriter(p.getOutputStream());
    		// The password is sent as one line, then stdin is closed, so a second prompt sees end
    		// of input.
    		out.println(this.password);
    		out.flush();
    		out.close();
    		// An exit code of 0 means sudo accepted the password and ran echo as that user.
    		if ( p.waitFor() == 0 )
    		{
    			return null;
    		}
    		// On failure, the account the agent runs as is added to the message. That helps when
    		// sudo asks for the caller's password instead of the target's.
    		String whoami = getWhoIAm();
    		if ( whoami != null )
    		{
    			baseErrorMsg += "  Agent is running as ["+whoami+"].  You may need this user's password or " + 
    							"edit your sudoers configuration to enable the targetpw option.";
    		}
    		ValidationMessage msg = createErrorMessage(baseErrorMsg);
    		msg.setErrorCode("PASSWORD");
    		return msg;
    	}
    	catch (IOException e)
    	{
    		ValidationMessage msg = createErrorMessage(baseErrorMsg + " [" +
    				e.getMessage() + "]");
    		msg.setErrorCode("PASSWORD");
    		return msg;
    	}
    	catch (InterruptedException e)
    	{
    		ValidationMessage msg = createErrorMessage(baseErrorMsg + " [" +
    				e.getMessage() + "]");
    		msg.setErrorCode("PASSWORD");
    		return msg;
    	}
    }
    
    /**
     * Runs whoami and returns the last line it prints. Returns null on any exception or a non-zero
     * exit.
     */
    private static String getWhoIAm()
    {
    	String whoIAm = null;
    	try
    	{
    		ProcessBuilder pb = new ProcessBuilder();
    		pb.command("whoami");
    		Process p = pb.start();
    		BufferedReader reader = null;
    		try
    		{
    			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
    			String line = null;
    			while ( (line=reader.readLine())!= null)
    			{
    				whoIAm = line;
    			}
    		}
    		catch(IOException ioe)
    		{
    			ioe.printStackTrace();
    			whoIAm = null;
    		}
    		finally
    		{
    			reader.close();
    		}
    		if (p.waitFor()!=0)
    		{
    			whoIAm = null;
    		}
    	}
    	catch (Exception ioe)
    	{
    		ioe.printStackTrace();
    	}
    	return whoIAm;
    }

    private enum SystemType
    {
        WINDOWS,
        LINUX;
        
        public static SystemType getSystemType()
        {
            String osName = System.getProperty("os.name");
            return ((osName.toLowerCase().contains("win"))?SystemType.WINDOWS:SystemType.LINUX);
        }
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

}
