package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.Template;

import java.util.ArrayList;
import java.util.List;

/**
 * The common state and tree behaviour of every {@link Node} of an appliance configuration.
 */
public abstract class BaseNode implements Node {

	protected Integer id;

	protected String name;

	private String label;

	private String description;

	protected Node parent;

	protected Template template;

	private boolean enabled = true;

	private List<Node> children = new ArrayList<Node>();

	private List<ValidationMessage> messages = new ArrayList<ValidationMessage>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Node getParent() {
		return parent;
	}

	public void setParent(Node parent) {
		if (parent != null) {
			checkParentNodeType(parent);
		}
		this.parent = parent;
	}

	public Appliance getAppliance() {
		return (Appliance) findParentNode(this, Appliance.class);
	}

	public Application getApplication() {
		return (Application) findParentNode(this, Application.class);
	}

	public Module getModule() {
		return (Module) findParentNode(this, Module.class);
	}

	/**
	 * @return the node itself or its nearest ancestor that is of the given class, or null
	 */
	public Node findParentNode(Node n, Class<? extends Node> nodeClass) {
		Node current = n;
		while (current != null && !nodeClass.isInstance(current)) {
			current = current.getParent();
		}
		return current;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public List<ValidationMessage> getMessages() {
		return messages;
	}

	public void addMessages(List<ValidationMessage> messages) {
		if (messages != null) {
			this.messages.addAll(messages);
		}
	}

	public void addMessage(ValidationMessage message) {
		messages.add(message);
	}

	public void clearMessages() {
		messages.clear();
	}

	public void addChild(Node child) {
		child.setParent(this);
		children.add(child);
	}

	public void removeChild(Node child) {
		if (children.remove(child)) {
			child.setParent(null);
		}
	}

	public List<Node> getChildren() {
		return children;
	}

	public boolean allowsChildren() {
		return true;
	}

	public Node findChildByName(String name) {
		if (name != null) {
			for (Node child : children) {
				if (name.equals(child.getName())) {
					return child;
				}
			}
		}
		return null;
	}

	public List<Node> selectChildren(Class<? extends Node> nodeClass) {
		List<Node> selected = new ArrayList<Node>();
		for (Node child : children) {
			if (nodeClass.isInstance(child)) {
				selected.add(child);
			}
		}
		return selected;
	}

	/**
	 * @return the first node of the subtree (this node included, depth first) with that name and class
	 */
	public Node findNode(String name, Class<? extends Node> nodeClass) {
		for (Node n : selectNodes(nodeClass)) {
			if (name != null && name.equals(n.getName())) {
				return n;
			}
		}
		return null;
	}

	/**
	 * @return the nodes of the subtree (this node included, depth first) of that class
	 */
	public List<Node> selectNodes(Class<? extends Node> nodeClass) {
		List<Node> selected = new ArrayList<Node>();
		if (nodeClass.isInstance(this)) {
			selected.add(this);
		}
		for (Node child : children) {
			selected.addAll(child.selectNodes(nodeClass));
		}
		return selected;
	}

	public Node findNodeById(Integer id) {
		if (id == null) {
			return null;
		}
		if (id.equals(getId())) {
			return this;
		}
		for (Node child : children) {
			Node found = child.findNodeById(id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}

	/**
	 * @return the ids from the root down to this node, joined by the separator
	 */
	public String getIdPath(String separator) {
		String path = String.valueOf(getId());
		if (parent != null) {
			path = parent.getIdPath(separator) + separator + path;
		}
		return path;
	}

	/**
	 * @return the names from the root down to this node, joined by the separator
	 */
	public String getNamePath(String separator) {
		String path = getName();
		if (parent instanceof BaseNode) {
			path = ((BaseNode) parent).getNamePath(separator) + separator + path;
		}
		return path;
	}

	public void visit(NodeVisitor visitor) {
		if (!visitor.skipNode(this)) {
			visitor.visit(this);
		}
		if (!visitor.skipChildren(this)) {
			for (Node child : new ArrayList<Node>(children)) {
				child.visit(visitor);
			}
		}
	}

	/**
	 * Gives the node and every node under it a new id from the generator, as when a subtree
	 * moves into another appliance.
	 */
	protected void updateNodeId(Node node, IdGenerator idGenerator) {
		node.setId(idGenerator.generateNodeId());
		for (Node child : node.getChildren()) {
			updateNodeId(child, idGenerator);
		}
	}
}
