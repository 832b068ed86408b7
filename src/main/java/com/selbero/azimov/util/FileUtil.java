package com.selbero.azimov.util;

import java.io.File;

public class FileUtil
{
    /**
     * Deletes a file, or a folder with its content.
     */
    public static boolean delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                delete(child);
            }
        }
        return file.delete();
    }
}
