/*
 * Callback that receives a stored key, its value and a Context.
 */
package com.zaldedor.cas.utils.sdcard;

import android.content.Context;

public interface InternalDataAction {

	public void onInternalDataFound(Context c, String key, Object data);
}
