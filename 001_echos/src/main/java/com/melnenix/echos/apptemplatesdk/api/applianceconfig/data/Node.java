package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.Template;

import java.util.List;

/**
 * This is the interface of the {@link Node} hierarchy, containing common properties for the different
 * {@link Node} extensions.
 * <p>
 * The common properties shared by these nodes are:
 * <ul>
 * <li>name - The logical name of the node.
 * <li>description - A natural-language description of the node for display in the user interface.
 * <li>id - A unique identifier for the node.
 * <li>parent - A reference to the parent ({@link Node}) in the object hierarchy.
 * <li>template - A reference to the data object ({@link Template}) that
 *     defines the appliance component's properties.
 * <li>children - A list of the node's children in the containment hierarchy.
 * </ul>
 */
public interface Node {
	
	// ==================================================
	// field manipulation
	// ==================================================
	
	public Integer getId();

	/**
	 * Ids are expected to be unique and come from an IdGenerator when nodes are built through
	 * factories such as Module.newInstance.
	 */
	public void setId(Integer id);
	
	public String getName();
	
	public void setName(String name);
	
	public String getLabel();

	public void setLabel(String label);
	
	public String getDescription();
	
	public void setDescription(String description);
	
	public Node getParent();
	
	public void setParent(Node parent);
	
	/**
	 * Implementations reject a parent of a type they do not accept. Module throws
	 * IllegalArgumentException for anything but an Application.
	 */
	public void checkParentNodeType(Node parent);

	public Appliance getAppliance();

	/**
	 * Module returns its parent cast to Application.
	 */
	public Application getApplication();

	public Node findParentNode(Node n, Class<? extends Node> nodeClass);

	public Module getModule();
	
	public boolean isEnabled();
	
	public void setEnabled(boolean enabled);

	public List<ValidationMessage> getMessages();
	
	public void addMessages(List<ValidationMessage> messages);

	public void addMessage(ValidationMessage message);

	public void clearMessages();

	// ==================================================
	// children
	// ==================================================
	
	public void addChild(Node child);
	
	public List<Node> getChildren();
	
	public boolean allowsChildren();

	public Node findChildByName(String name);

	public List<Node> selectChildren(Class<? extends Node> nodeClass); 

	// ==================================================
	// select methods
	// ==================================================

	public Node findNode(String name, Class<? extends Node> nodeClass);

	public List<Node> selectNodes(Class<? extends Node> nodeClass);

	public Node findNodeById(Integer id);
	
	public Template getTemplate();
	
	public void setTemplate(Template template);
	
	public String getIdPath(String separator);
	
	/**
	 * Traversal is driven by the given NodeVisitor.
	 */
	public void visit(NodeVisitor visitor);
	
}
