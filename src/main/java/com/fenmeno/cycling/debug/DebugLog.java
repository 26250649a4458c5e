package com.fenmeno.cycling.debug;

/**
 * The debug log that a computer handler may carry; the handler only holds a reference to it.
 */
public class DebugLog {
}
