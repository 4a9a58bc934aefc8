/*
 * Assigns each module a bucket number so that modules on one host are spread round-robin over that
 * host's own block of concurrentPerHost buckets.
 */
package com.melnenix.echos.server.domain.service.command;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConcurrentModuleTaskPartitionUtil {

    public static Map<Module, Integer> doPartitionByHost(Collection<Module> modules, int concurrentPerHost) {

        final Map<Module, Integer> partition = new HashMap<Module, Integer>();

        // Collect the distinct hosts; each host gets its own range of
        // concurrentPerHost buckets, so modules of one host never share a bucket with another host.
        final Set<String> uniqueHosts = new HashSet<String>();
        for (Module m : modules) {
            uniqueHosts.add(m.getHostIpAddress());
        }

        // With concurrentPerHost 2 and hosts A and B, one host gets buckets 0-1 and the other 2-3;
        // which gets which follows HashSet iteration order and is not fixed.
        int baseBucket = 0;
        final Map<String, PartitionSeries> buckets = new HashMap<String, PartitionSeries>();
        for (String host : uniqueHosts) {
            buckets.put(host, new PartitionSeries(concurrentPerHost, baseBucket));
            baseBucket += concurrentPerHost;
        }

        for (Module m : modules) {
            final int nextPartition = buckets.get(m.getHostIpAddress()).nextBucket();
            partition.put(m, nextPartition);
        }

        return partition;
    }

    private static class PartitionSeries {

        int currentBucket = 0;
        final int baseBucket;
        final int bucketCount;

        public PartitionSeries(int numBuckets, int baseBucket) {
            this.bucketCount = numBuckets;
            this.baseBucket = baseBucket;
        }

        public int nextBucket() {
            final int next = baseBucket + currentBucket;
            // Wraps back to 0 after bucketCount uses: three modules on one host with base 2 and
            // count 2 get 2, 3, 2. A count of 0 makes the modulo throw ArithmeticException.
            currentBucket = (currentBucket + 1) % bucketCount;
            return next;
        }
    }

}
