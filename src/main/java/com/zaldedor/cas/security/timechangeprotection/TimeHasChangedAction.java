/*
 * Writes a time-change flag that was saved to internal storage back into the database through
 * setTimeHasBeenChanged; the key and data arguments are not read.
 */
package com.zaldedor.cas.security.timechangeprotection;

import android.content.Context;

import com.zaldedor.cas.utils.sdcard.InternalDataAction;

public class TimeHasChangedAction implements InternalDataAction
{

    @Override
    public void onInternalDataFound(Context context, String key, Object data)
    {
        DeviceTimestampChangeProtectionReceiver.setTimeHasBeenChanged(context);
    }

}
