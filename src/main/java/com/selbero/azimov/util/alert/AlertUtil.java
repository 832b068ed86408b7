/*
 * Builds popup alerts that show as toasts.
 */
package com.selbero.azimov.util.alert;

import android.widget.Toast;

import com.selbero.azimov.Controller;
import com.selbero.azimov.util.Util;

public class AlertUtil
{
    /**
     * A popup the user sees: a toast, shown on the main thread.
     */
    public static IAlertBuilder getPopupAlert()
    {
        // Each call returns a new builder holding its own text and duration. Chained calls fill it
        // in, and show reads them when the toast is made on the main thread.
        return new IAlertBuilder()
        {
            private String mText;
            // SHORT is the default, so a popup that never sets a duration shows briefly.
            private Duration mDuration = Duration.SHORT;

            @Override
            public IAlertBuilder text(String text)
            {
                mText = text;
                return this;
            }

            @Override
            public IAlertBuilder text(int resId)
            {
                // Resolves the string resource through the application context and stores it like
                // plain text.
                return text(Controller.getContext().getString(resId));
            }

            @Override
            public IAlertBuilder duration(Duration duration)
            {
                mDuration = duration;
                return this;
            }

            @Override
            public void show()
            {
                // Toasts must be made on the main thread, so a call from a pool thread is queued
                // to it.
                Util.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Only Duration.LONG maps to a long toast; every other value shows as
                        // short.
                        Toast.makeText(Controller.getContext(), mText,
                                mDuration == Duration.LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
    }
}
