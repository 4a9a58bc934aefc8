/*
 * Narrower archive error with only a message; catching InvalidApplianceArchiveException also
 * catches this one.
 */
package com.melnenix.echos.server.api.domain.service.appliancearchive;

public class ManifestFileNotFoundInArchiveException extends
		InvalidApplianceArchiveException {

	public ManifestFileNotFoundInArchiveException(String message) {
		super(message);
	}

}
