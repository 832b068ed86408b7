/*
 * A row of the indexes table, identified by its serial.
 */
package com.selbero.azimov.model;

public class Index extends DataObject
{
    public Index(long serial)
    {
        super(serial, "indexes");
    }
}
