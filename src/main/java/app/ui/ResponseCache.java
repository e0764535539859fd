/*
 * Bounded in-memory map from namespaced keys to timestamps, where put moves an updated key to the
 * newest position and drops the oldest entries once the size exceeds capacity.
 */
package app.ui;

import java.io.Serializable;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class ResponseCache
{
	public final Serializable entries;
	public final int capacity;
	public final long ttlMillis;

	/**
	 * Defaults to a 15000 ms time-to-live and a capacity of 1000.
	 */
	public ResponseCache()
	{
		this.entries = new LinkedHashMap();
		this.ttlMillis = Math.max(0L, 15000L);
		this.capacity = Math.max(1, 1000);
	}

	/**
	 * Joins namespace, id and value with colons; makeKey(7, "feed", "x") gives "feed:7:x".
	 */
	public static String makeKey(long namespaceId, String namespace, String value)
	{
		return namespace + ":" + namespaceId + ":" + value;
	}

	/**
	 * Matches the namespace followed by ":", so removing "feed" keeps keys that begin with
	 * "feedback:".
	 */
	public void removeByPrefix(String namespace)
	{
		Iterator iterator = ((LinkedHashMap)entries).keySet().iterator();
		while (iterator.hasNext()) {
			if (((String)iterator.next()).startsWith(namespace.concat(":"))) {
				iterator.remove();
			}
		}
	}

	public void put(String namespace, long namespaceId, String value, long stamp)
	{
		String key = makeKey(namespaceId, namespace, value);
		LinkedHashMap<String, Long> map = (LinkedHashMap<String, Long>)entries;
		// Re-insert so access order matches update order
		map.remove(key);
		map.put(key, stamp);
		// Evict oldest entries while over capacity
		while (map.size() > capacity) {
			Iterator<String> it = map.keySet().iterator();
			// In a LinkedHashMap the first key is the one least recently inserted or re-inserted.
			it.next();
			it.remove();
		}
	}

	public ResponseCache(int capacity, URL url, long ttlMillis)
	{
		this.capacity = capacity;
		this.entries = url;
		this.ttlMillis = ttlMillis;
	}
}
