/*
 * Declares writing a source object into a FitDefinition, which may throw IOException or
 * TripController.
 */
package app.handler2;

import java.io.IOException;

import app.broadcast.FitDefinition;

public interface ObjectWriter {

    void writeTo(Object source, FitDefinition target)
            throws IOException, TripController;
}
