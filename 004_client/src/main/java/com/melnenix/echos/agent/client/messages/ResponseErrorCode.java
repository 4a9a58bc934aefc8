package com.melnenix.echos.agent.client.messages;

/**
 * Error codes for responses from the Agent
 *
 */
public enum ResponseErrorCode {
	// no error
	NONE, 
	// when the REST method used is not one in the supported list
	UNSUPPORTED_METHOD
}
