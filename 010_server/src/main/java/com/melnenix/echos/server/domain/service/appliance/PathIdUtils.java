/*
 * Gives path ids to application nodes that lack one, numbering on from the largest id already in
 * the collection. A path id is a decimal string, and it counts as missing when it is null or
 * parses to zero. For example, ids "3", null, "0" and "5" give a maximum of 5, so null becomes "6"
 * and "0" becomes "7". The nodes are changed in place.
 */
package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathIdUtils {
    
    
    private static final Logger logger = LoggerFactory.getLogger(PathIdUtils.class);
    private static final int NULL_ID = 0;
    private static final int SEQUENCE_START_ID = 1;
    
    
    
    
    private PathIdUtils() {}
    
    
    
    
    public static void assignPathIdIfMissing(Collection<ApplicationNode> applicationNodeSet) {
        // The maximum is taken over every node before any are assigned, so new ids never clash
        // with existing ones, whatever the iteration order.
        int maxId = findMaxPathId(applicationNodeSet);
        logger.debug("calculated maxId=" + maxId);
        for (ApplicationNode node : applicationNodeSet) {
            if (isPathIdMissing(node.getPathId())) {
                maxId++;
                node.setPathId(String.valueOf(maxId));
                logger.debug("assigned pathId=" + node.getPathId() + ", applicationNode.name=" + node.getName());
            }
        }
    }
    
    
    
    private static boolean isPathIdMissing(String pathId) {
        boolean ret;
        // A path id that is not numeric makes Integer.parseInt throw NumberFormatException, which
        // stops the whole assignment part-way.
        if (pathId == null || toInt(pathId) == NULL_ID) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }
    
    
    private static int findMaxPathId(Collection<ApplicationNode> applicationNodes) {
        // The maximum starts at zero, so for an empty collection, or one where every id is
        // missing, numbering begins at 1. A negative id is not treated as missing and never raises
        // the maximum.
        int maxPathId = NULL_ID;
        for (ApplicationNode node : applicationNodes) {
            String pathId = node.getPathId();
            maxPathId = Math.max(maxPathId, toInt(pathId));
        }
        return maxPathId;
    }
    
    
    
    private static int toInt(String string) {
        if (string == null) {
            return NULL_ID;
        }
        return Integer.parseInt(string);
    }
    
    
}
