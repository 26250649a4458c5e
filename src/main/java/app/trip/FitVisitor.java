/*
 * Callbacks: decodeField reads a field from a stream and returns an int; onMesgDefinition receives
 * a definition.
 */
package app.trip;

import java.io.BufferedInputStream;
import java.io.IOException;

public interface FitVisitor
{
	int decodeField(int position, FitDefinition fieldDef, BufferedInputStream inputStream) throws IOException;

	void onMesgDefinition(FitDefinition fitDefinition);
}
