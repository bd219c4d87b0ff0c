package com.telvetro.hotgo;

/**
 * "CheckHashItem" is a data structure that contains the pathname, md5, and size of a file
 */
public class CheckHashItem {
    /**
     * This is the name of the file that we want to check the MD5 hash for.
     */
    public String pathname;
    /**
     * md5 hash of the file
     */
    public String md5;
    /**
     * The size of the file in bytes
     */
    public int size;
}
