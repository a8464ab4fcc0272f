/*
 * Callback that reports progress as an amount done out of a total.
 */
package com.zaldedor.cas.utils.interfaces;

public interface ProgressListener {

    void onProgressChanged(long done, long total);

}
