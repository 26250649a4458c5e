package com.fenmeno.cycling.type.fit;

/**
 * The part of a FIT file header that depends on the file: the size of the records after it.
 */
public class FitHeader {

    public int dataSize;
}
