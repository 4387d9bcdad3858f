/*
 * A concurrent map that keeps at most numberOfResultsToStore keys. QUEUE records insertion order,
 * and put and remove are synchronized so that the map and the queue change together.
 */
package com.welvitro.ready.testserver;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EvictingHashMap<K, V> extends ConcurrentHashMap<K, V> {

	protected int numberOfResultsToStore;

	public EvictingHashMap(int numberOfResultsToStore) {
		this.numberOfResultsToStore = numberOfResultsToStore;
	}

	protected final ConcurrentLinkedQueue<K> QUEUE = new ConcurrentLinkedQueue<K>();

	@Override
	public synchronized V remove(Object key) {
		QUEUE.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized V put(K key, V value) {
		if (containsKey(key)) {
			return super.put(key, value);
		}
		// With a limit of 2 and keys a and b stored, put(c) evicts a first. With a limit of 0 or
		// less, nothing is stored and the value is simply returned.
		if (QUEUE.size() >= numberOfResultsToStore && !QUEUE.isEmpty()) {
			super.remove(QUEUE.poll());
		}

		if (numberOfResultsToStore > 0) {
			QUEUE.add(key);
			return super.put(key, value);
		} else {
			return value;
		}
	}

	public List<K> getOrderedExecutions() {
		return Arrays.asList((K[]) QUEUE.toArray());
	}
}
