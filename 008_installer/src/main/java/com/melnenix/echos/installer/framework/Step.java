/*
 * Describes one wizard step: its display name, the controller class that handles it, and flags for
 * sidebar visibility, enabled, visited, permanent disabling and going back. equals and hashCode
 * use only the controller class, the name and sidebar visibility. Changing the enabled, visited or
 * canGoBack flags therefore leaves a step findable in lists and maps. The fragment name is the
 * display name with its spaces removed.
 */
package com.melnenix.echos.installer.framework;

import org.apache.commons.lang.StringUtils;

public class Step {
	/**
	 * Property id under which StepSet.getContainer stores each step's name.
	 */
	public static final Object PROPERTY_NAME = "Name";

	private String name;
	private Class<? extends AbstractController> ctrl;
	private boolean enabled;
	private boolean visited;
	private boolean sidebarVisible;
	private boolean alwaysDisable;
	/**
	 * The only flag that defaults to true; visited always starts false.
	 */
	private boolean canGoBack = true;

	/**
	 * Shorthand for a step that is shown in the sidebar, enabled and not always disabled.
	 */
	public Step(String name, Class<? extends AbstractController> ctrl) {
		this(name, ctrl, true, true, false);
	}
	
	/**
	 * Still sidebar-visible; note that the full constructor takes sidebarVisible before enabled.
	 */
	public Step(String name, Class<? extends AbstractController> ctrl, boolean enabled) {
		this(name, ctrl, true, enabled, false);
	}

	public Step(String name, Class<? extends AbstractController> ctrl, boolean sidebarVisible, boolean enabled, boolean alwaysDisable) {
		this.name = name;
		this.ctrl = ctrl;
		this.sidebarVisible = sidebarVisible;
		this.enabled = enabled;
		this.alwaysDisable = alwaysDisable;
	}

	public String getName() {
		return name;
	}

	public Class<? extends AbstractController> getController() {
		return ctrl;
	}

	public boolean isVisited() {
		return visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	public boolean isSidebarVisible() {
		return sidebarVisible;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isAlwaysDisable() {
		return alwaysDisable;
	}

	public void setCanGoBack(boolean canGoBack) {
		this.canGoBack = canGoBack;
	}

	public boolean canGoBack() {
		return canGoBack;
	}

	/**
	 * For example, "Select Hosts" becomes "SelectHosts". Null or blank names are returned
	 * unchanged.
	 */
	public String getFragmentName() {
		String fragmentName = getName();
		if (StringUtils.isNotBlank(fragmentName)) {
			fragmentName = StringUtils.replace(fragmentName, " ", "");
		}
		return fragmentName;
	}

	/**
	 * Combines the same three fields that equals compares, so equal steps hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ctrl == null) ? 0 : ctrl.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (sidebarVisible ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Step other = (Step) obj;
		if (ctrl == null) {
			if (other.ctrl != null)
				return false;
		} else if (!ctrl.equals(other.ctrl))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (sidebarVisible != other.sidebarVisible)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return  new StringBuilder("Step [name=").append(name).append(", ctrl=").append(ctrl).append(", enabled=").append(enabled)
				.append(", visited=").append(visited).append(", sidebarVisible=").append(sidebarVisible).append("]").toString();
	}

}
