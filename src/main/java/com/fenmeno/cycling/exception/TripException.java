/*
 * Declares a checked exception with no members but its serialization ID, so callers must catch or
 * declare it.
 */
package com.fenmeno.cycling.exception;

public class TripException extends Exception {
    
   private static final long serialVersionUID = 8332687516181485746L;

}
