package com.melnenix.echos.server.client.messages;

import com.thoughtworks.xstream.XStream;

/**
 * Maps the EchOS server gateway's request and response messages to and from XML. The agent and the
 * server use the same mapping, so the elements are named by the messages' class names.
 */
public class MessageMapping {

	private final XStream xstream;

	public MessageMapping() {
		xstream = new XStream();
		// XStream reads only the types it is allowed to: the messages and what they carry
		xstream.allowTypesByWildcard(new String[] { "com.melnenix.echos.**" });
	}

	public String toXML(Object message) {
		return xstream.toXML(message);
	}

	public Object fromXML(String xml) {
		return xstream.fromXML(xml);
	}
}
