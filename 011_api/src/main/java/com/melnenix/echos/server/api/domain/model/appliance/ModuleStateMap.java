/*
 * Maps module names to runtime states and converts the whole map to and from one string of
 * name=state pairs joined by commas, so the output of getMapString can be read back with
 * loadMapString.
 */
package com.melnenix.echos.server.api.domain.model.appliance;

import java.util.HashMap;

/**
 * When saved and loaded, comma-separated list of modulename=state pairs
 *  
 *
 */
public class ModuleStateMap extends HashMap<String, ModuleRuntimeState> {

    public String getMapString () {
        StringBuilder mapStringBuilder = new StringBuilder();
        for ( String moduleName : keySet() ) {
            if ( mapStringBuilder.length() > 0 )
                mapStringBuilder.append(",");
            // Pairs come out in HashMap iteration order, not insertion order, and the state text
            // is its toString.
            mapStringBuilder.append(moduleName+"="+ get(moduleName));
        }
        return mapStringBuilder.toString();
    }

    public void loadMapString ( String mapString ) {
        String[] mapData = mapString.split(",");
        for( String data : mapData ) {
            // an empty map is saved as an empty string
            if ( data.isEmpty() )
                continue;
            String[] moduledata = data.split("=");
            ModuleRuntimeState state = ModuleRuntimeState.valueOf( moduledata[1] );
            // Adds to the current contents and overwrites entries with the same name, without
            // clearing the map first.
            put( moduledata[0], state );
        }
    }
    

}
