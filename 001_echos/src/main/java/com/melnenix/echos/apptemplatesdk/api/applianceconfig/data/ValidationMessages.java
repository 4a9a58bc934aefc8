package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of validation messages.
 */
public class ValidationMessages {

	private List<ValidationMessage> messages = new ArrayList<ValidationMessage>();

	/**
	 * Adds error message to the collection.
	 * It sets {@link ValidationMessageType#error} severity type to the message object.
	 *
	 * @param message a message object
	 */
	public void addError(ValidationMessage message) {
		add(message, ValidationMessageType.error);
	}

	/**
	 * Adds warning message to the collection.
	 * It sets {@link ValidationMessageType#warning} severity type to the message object.
	 *
	 * @param message a message object
	 */
	public void addWarning(ValidationMessage message) {
		add(message, ValidationMessageType.warning);
	}

	/**
	 * Adds info message to the collection.
	 * It sets {@link ValidationMessageType#info} severity type to the message object.
	 *
	 * @param message a message object
	 */
	public void addInfo(ValidationMessage message) {
		add(message, ValidationMessageType.info);
	}

	/**
	 * Adds message to the collection and sets the message severity level to the provided one.
	 *
	 * @param message message to add
	 * @param type message severity level
	 */
	private void add(ValidationMessage message, ValidationMessageType type) {
		// The severity is set on the caller's object. Adding the same message twice with different
		// types leaves both entries with the last type.
		message.setSeverity(type);
		messages.add(message);
	}

	/**
	 * Adds collection of messages to this collection.
	 *
	 * @param msgs collection of messages to add
	 */
	public void addAll(ValidationMessages msgs) {
		if (msgs != null) {
			// A collection added to itself is skipped, so its messages are not doubled.
			if (this != msgs) {
				// Message objects are shared, not copied, and keep their existing severity.
				messages.addAll(msgs.getMessages());
			}
		}
	}

	/**
	 * Returns a copy of all messages in the collection.
	 *
	 * @return a new list object with a copy of all messages in the collection
	 */
	public List<ValidationMessage> getMessages() {
		// Only the list is copied; changing a returned message changes the one held here.
		return new ArrayList<ValidationMessage>(messages);
	}

	/**
	 * Removes all messages from the collection.
	 */
	public void clear() {
		messages.clear();
	}

	/**
	 * Returns number of messages in the collection. Regardless of message severity type.
	 *
	 * @return a number of messages in the collection
	 */
	public int getMessageCount() {
		return messages.size();
	}

	/**
	 * Returns number of errors in the collection.
	 *
	 * @return a number of errors in the collection
	 */
	public int getErrorCount() {
		// The error count builds a filtered list on every call.
		return getErrors().size();
	}

	/**
	 * Returns a collection of errors where severity type == {@link ValidationMessageType#error}
	 *
	 * @return a collection of errors in the collection of messages
	 */
	public List<ValidationMessage> getErrors() {
		return getMessages(ValidationMessageType.error);
	}

	/**
	 * Returns a list of messages with the given severity type.
	 *
	 * @param type messages severity type to extract from the collection
	 * @return a collection of messages of the given severity type
	 */
	public List<ValidationMessage> getMessages(ValidationMessageType type) {
		List<ValidationMessage> msgsOfType = new ArrayList<ValidationMessage>();
		for (ValidationMessage m : messages) {
			if (m.getSeverity() == type) {
				msgsOfType.add(m);
			}
		}
		return msgsOfType;
	}
}
