/*
 * Holds one database file across threads; every accessor locks the same instance, and a file
 * counts as waiting only while it is set and still exists on disk.
 */
package com.selbero.azimov.pojo;

import java.io.File;

/**
 * The database file waiting to be opened.
 */
public class SyncFile
{
    private File mFile;

    public synchronized File getFile()
    {
        return mFile;
    }

    public synchronized void setFile(File file)
    {
        mFile = file;
    }

    public synchronized boolean hasWaiting()
    {
        return mFile != null && mFile.exists();
    }
}
