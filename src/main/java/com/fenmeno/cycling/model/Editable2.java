package com.fenmeno.cycling.model;

/**
 * Marks a host whose pages may edit the data they show.
 */
public interface Editable2 {
}
