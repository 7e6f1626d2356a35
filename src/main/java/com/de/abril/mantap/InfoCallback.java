/*
 * Passes a track's tag fields, as one PlaylistInfo, to a listener.
 */
package com.de.abril.mantap;

interface InfoCallback {
	void onResult(PlaylistInfo info);
}
