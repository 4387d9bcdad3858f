/*
 * With capacity 2, putting a present key replaces its value without taking a second queue place.
 * After a, a, b the order is [a, b] and a maps to 2. Adding c then evicts a, the oldest, leaving
 * [b, c] and size 2.
 */
package com.welvitro.ready.testserver;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EvictingHashMapTest {

    @Test
    public void putOfAPresentKeyKeepsOneQueuePlaceAndEvictsTheOldest() {
        EvictingHashMap<String, Integer> map = new EvictingHashMap<>(2);
        map.put("a", 1);
        map.put("a", 2);
        map.put("b", 3);
        assertEquals(Integer.valueOf(2), map.get("a"));
        assertEquals(Arrays.asList("a", "b"), map.getOrderedExecutions());
        map.put("c", 4);
        assertEquals(Arrays.asList("b", "c"), map.getOrderedExecutions());
        assertEquals(2, map.size());
    }
}
