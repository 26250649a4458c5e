package com.fenmeno.cycling.model;

/**
 * Marks a host that supplies the trips the trip pages show.
 */
public interface TripSource {
}
