package com.selbero.azimov.util;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class DateUtil
{
    /**
     * @return the date, or null when the text is not an ISO 8601 date and time with an offset
     */
    public static Date datetimeFromIso8601(String iso8601)
    {
        try
        {
            return Date.from(OffsetDateTime.parse(iso8601).toInstant());
        }
        catch (DateTimeParseException e)
        {
            Log.d("DateUtil", "Not an ISO 8601 date: " + iso8601);
            return null;
        }
    }

    public static String getDatetimeAsUtcIsoString(Date date)
    {
        return Instant.ofEpochMilli(date.getTime()).toString();
    }
}
