/*
 * Callback contract: done receives a ZitoResult when an operation finishes.
 */
package com.SDK.inter;

public interface ZitoCallBack {
	void done(ZitoResult result);
}
