/*
 * Marker interface with no methods, used as the value type passed to ZitoCallBack.done.
 */
package com.SDK.inter;

public interface ZitoResult {
}
