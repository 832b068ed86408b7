/*
 * Receives the text result of a request along with a success flag; XomoAPI.dbChangeListAsync hands
 * it to EbApiRequest.
 */
package com.selbero.azimov.interfaces;

public interface OnStringListener
{
    void onStringReady(boolean success, String string, boolean onNewThread);
}
