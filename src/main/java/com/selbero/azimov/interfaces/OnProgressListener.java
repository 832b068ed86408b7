/*
 * Receives progress as bytes done out of max; XomoAPI's download reports it after each buffer.
 */
package com.selbero.azimov.interfaces;

public interface OnProgressListener
{
    void onProgressChange(long progress, long max);
}
