package com.selbero.azimov.pojo.otto;

/**
 * Posted when a database download starts: a waiting download prompt is no longer needed.
 */
public class ClearDBPrompt
{
}
