/*
 * AudioCacheMap.setStatus calls it only on a real change, passing the URI key as fileName.
 */
package com.de.abril.mantap;

public interface CacheStatusListener {

	void onStatusChanged(String fileName, CacheItem.CacheItemStatus status);
}
