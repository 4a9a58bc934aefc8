package com.melnenix.echos.agent.utils;

import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * When using {@link Properties#store(java.io.OutputStream, String)} the resulting
 * output file is not sorted. This extension will sort all the property entries
 * returned in {@link Properties#entrySet()}. A {@link TreeSet} is used to 
 * guarantee natural sort order based on key names.
 * 
 * Note: keys that are not strings are ordered before string keys.
 */
public class SortedPropertyWriter extends Properties{
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	@Override
	public Set<Map.Entry<Object, Object>> entrySet(){
		
		Comparator<Map.Entry<Object, Object>> comparator = new Comparator<Map.Entry<Object, Object>>(){
			
			@Override
			public int compare(Map.Entry<Object, Object> object1, Map.Entry<Object, Object> object2) {
				Object key1 = object1.getKey();
				Object key2 = object2.getKey();
				
				String key1Str = null;
				String key2Str = null;
				
				if(key1 instanceof String){
					key1Str = (String) key1;
				}
				
				if(key2 instanceof String){
					key2Str = (String) key2;
				}
				
				if(key1Str != null && key2Str != null){
					return key1Str.compareTo(key2Str);	
				}
				else if(key1Str == null && key2Str == null){
					return 0;
				}
				else{
					return key1Str != null ? 1 : -1;
				}
			}
		};
		
		Set<Map.Entry<Object, Object>> sortedSet = new TreeSet<Map.Entry<Object,Object>>(comparator);
		Set<Map.Entry<Object, Object>> entries = (Set<Map.Entry<Object, Object>>) super.entrySet();
		
		sortedSet.addAll(entries);
		
		return sortedSet;
	}
}
