/*
 * Declares a two-value enum of archive user kinds, with no behaviour.
 */
package com.melnenix.echos.server.domain.service.appliancearchive;

public enum ArchiveUserEnum 
{
	MELNENIX,
	CUSTOMER;
	
}
