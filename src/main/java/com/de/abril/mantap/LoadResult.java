/*
 * Carries fetched bytes to PlaylistInfo.read, which looks in them for a tag.
 */
package com.de.abril.mantap;

/**
 * What a Fetcher read: the content type the source gave (null when it gave none) and the bytes.
 */
final class LoadResult {
	final String contentType;
	final byte[] bytes;

	LoadResult(String contentType, byte[] bytes) {
		this.contentType = contentType;
		this.bytes = bytes;
	}
}
