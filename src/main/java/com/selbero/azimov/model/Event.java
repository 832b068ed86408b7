/*
 * A row of the events table, identified by its serial.
 */
package com.selbero.azimov.model;

public class Event extends DataObject
{
    public Event(long serial)
    {
        super(serial, "events");
    }
}
