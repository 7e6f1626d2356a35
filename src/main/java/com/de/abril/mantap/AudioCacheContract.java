/*
 * Declares no members, so implementing it adds no methods.
 */
package com.de.abril.mantap;

public interface AudioCacheContract {
}
