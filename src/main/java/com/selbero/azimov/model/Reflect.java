/*
 * Gives a file system's block size and its count of available blocks as longs; their product is
 * the free space, for example 4096 × 1000 = 4,096,000 bytes.
 */
package com.selbero.azimov.model;

import android.os.StatFs;

public class Reflect
{
    public static long getBlockSize(StatFs stats)
    {
        return stats.getBlockSizeLong();
    }

    public static long getAvailableBlocks(StatFs stats)
    {
        return stats.getAvailableBlocksLong();
    }
}
