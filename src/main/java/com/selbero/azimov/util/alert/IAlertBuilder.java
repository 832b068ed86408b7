/*
 * Builds an alert fluently: chained text and duration setters, then show().
 */
package com.selbero.azimov.util.alert;

public interface IAlertBuilder
{
    enum Duration
    {
        SHORT, LONG
    }

    IAlertBuilder text(String text);

    IAlertBuilder text(int resId);

    IAlertBuilder duration(Duration duration);

    void show();
}
