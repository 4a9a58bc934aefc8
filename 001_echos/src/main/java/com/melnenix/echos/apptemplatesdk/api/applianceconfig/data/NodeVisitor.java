/*
 * Callbacks that decide whether to skip a node or its children, and act on each visited node.
 */
package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

public interface NodeVisitor {
	
	public boolean skipNode(Node node);
	
	public boolean skipChildren(Node node);
	
	public void visit(Node node);
	
}
