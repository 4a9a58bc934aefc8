/*
 * Mutable help tree node: setters fill the name and text, and addHelpItem appends children while
 * skipping nulls. isEmpty walks the tree and returns true only when no node in it has non-blank
 * help text. Equality and hashing cover the name, the text and the whole child list, so two trees
 * match only if every nested child matches in the same order.
 */
package com.melnenix.echos.installer.framework.help;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class HelpItemImpl implements HelpItem {
	private String itemName;
	private String itemHelp;
	private List<HelpItem> childItems = new ArrayList<HelpItem>();

	@Override
	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	@Override
	public String getItemHelp() {
		return itemHelp;
	}

	public void setItemHelp(String itemHelp) {
		this.itemHelp = itemHelp;
	}

	public void addHelpItem(HelpItem item) {
		if (item != null) {
			childItems.add(item);
		}
	}

	@Override
	public List<HelpItem> getChildItems() {
		return childItems;
	}
	
	@Override
	public boolean isEmpty() {
		return isEmpty( this);
	}

	/**
	 * Recursive check where the node's own text decides first. Otherwise each child is checked for
	 * text, and children that have their own children are searched deeper. Example: a blank root
	 * with a blank child A whose grandchild B holds "x" returns false at B.
	 */
	private boolean isEmpty(HelpItem composit) {
		boolean isEmpty = true;
		if (StringUtils.isNotBlank(composit.getItemHelp())) {
			isEmpty = false;
		} else {
			for(HelpItem item : composit.getChildItems()) {
				if (StringUtils.isNotBlank(item.getItemHelp())) {
					isEmpty = false;
					break;
				} else {
					if (!CollectionUtils.isEmpty(item.getChildItems())) {
						if (!isEmpty(item)) {
							isEmpty = false;
							break;
						}
					}
				}
			}
		}
		return isEmpty;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The child list is part of the hash, so a node's hash changes once children are added; do
		// not mutate nodes while they sit in hash-based collections.
		result = prime * result + ((childItems == null) ? 0 : childItems.hashCode());
		result = prime * result + ((itemHelp == null) ? 0 : itemHelp.hashCode());
		result = prime * result + ((itemName == null) ? 0 : itemName.hashCode());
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
		HelpItemImpl other = (HelpItemImpl) obj;
		if (childItems == null) {
			if (other.childItems != null)
				return false;
		} else if (!childItems.equals(other.childItems))
			return false;
		if (itemHelp == null) {
			if (other.itemHelp != null)
				return false;
		} else if (!itemHelp.equals(other.itemHelp))
			return false;
		if (itemName == null) {
			if (other.itemName != null)
				return false;
		} else if (!itemName.equals(other.itemName))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return new StringBuilder("HelpItemImpl [itemName=")
			.append(itemName)
			.append(", itemHelp=")
			.append(itemHelp)
			.append(", childItems=")
			.append(childItems)
			.append("]")
			.toString();
	}


}
