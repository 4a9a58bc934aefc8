/*
 * Tree node contract that pairs a named help text with nested child help items.
 */
package com.melnenix.echos.installer.framework.help;

import java.util.List;

public interface HelpItem {
	
	String getItemName();
	String getItemHelp();
	List<HelpItem> getChildItems();
	boolean isEmpty();

}
