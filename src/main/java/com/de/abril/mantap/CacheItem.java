/*
 * Mutable state of one cached URI; a new item has an empty path, downloaded false, status READY
 * and progress 0.
 */
package com.de.abril.mantap;

public class CacheItem {

	public enum CacheItemStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String path = "";
	boolean downloaded;
	CacheItemStatus status = CacheItemStatus.READY;
	int progress;

	static CacheItem empty() {
		return new CacheItem();
	}
}
