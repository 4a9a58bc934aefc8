package com.melnenix.echos.agent.utils;

import com.melnenix.echos.common.EchosSecureFieldEncryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SecureFieldDecryptor {


	public static void main(String[] args) {
		int returnCode = 1;
		
		if(args.length != 2)
		{
			System.err.println(SecureFieldDecryptor.class.getSimpleName() + " takes two arguments.");
			returnCode = 1;
		}
		else
		{
			String propertyFile = args[0];
			propertyFile = propertyFile.replace("\"", "");
			String key = args[1];
			Properties properties = new Properties();
			InputStream in = null;
			try {
				in = new FileInputStream(new File(propertyFile));
				properties.load(in);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				returnCode = 2;
			} finally {
				
				if(in != null){
					try {
						in.close();
					} catch (IOException e) {
						//ignore
					}
				}
			}
		
			EchosSecureFieldEncryptor encryptor = new EchosSecureFieldEncryptor();
			String encrypted = properties.getProperty(key);
			if (encrypted != null) {
				System.out.println(encryptor.decrypt(encrypted));
				returnCode = 0;
			} else {
				System.err.println("No property found with name [" + key + "]");
				returnCode = 3;
			}
		}
		
		System.exit(returnCode);
	}

}
