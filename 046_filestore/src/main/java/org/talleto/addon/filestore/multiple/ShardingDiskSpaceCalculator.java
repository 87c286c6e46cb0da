package org.talleto.addon.filestore.multiple;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Calculate available disk space for striped disks.
 */
public class ShardingDiskSpaceCalculator {
    private List<List<Long>> buckets;
    private List<Long> list;
    private int redundancy;

    /**
     * Creates one bucket per redundancy copy. Redundancy must be at least 1 once values are
     * pushed, or calculate throws on buckets.get(0).
     */
    public ShardingDiskSpaceCalculator(int redundancy) {
        this.redundancy = redundancy;
        this.list = Lists.newArrayList();
        this.buckets = Lists.newArrayList();
        for (int i = 0; i < redundancy; i++) {
            buckets.add(new ArrayList<>());
        }
    }

    /**
     * Push elements to the list
     */
    public void push(Long value) {
        // Null values make the sort in calculate throw.
        list.add(value);
    }

    /**
     * Calculate the sum of elements in the smallest bucket
     */
    public long calculate() {
        // Sorting ascending lets the loop take the largest remaining value from the end. calculate
        // empties the list, but buckets keep their contents across calls.
        Collections.sort(list);
        int dir = 1;
        int pos = 0;

        // distribute the largest elements first, snaking back and forth over the buckets
        while (!list.isEmpty()) {
            // Example with redundancy 2 and values 5,4,3,2,1: buckets become {5,2,1}=8 and
            // {4,3}=7, so the result is 7.
            buckets.get(pos).add(list.remove(list.size() - 1));

            pos += dir;

            // At either end the direction flips and the end bucket receives the next value too.
            if (pos == redundancy || pos < 0) {
                dir *= -1;
                pos += dir;
            }

        }

        // An empty bucket yields 0. With no values and at least one bucket the result is 0.
        long result = Long.MAX_VALUE;

        for (List<Long> bucket : buckets) {
            long tempElement = 0;
            for (Long elementSize : bucket) {
                tempElement += elementSize;
            }

            if (tempElement < result) {
                result = tempElement;
            }
        }

        return result;
    }
}
