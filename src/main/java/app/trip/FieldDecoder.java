package app.trip;

/**
 * Decodes one field of a FIT data record; TripUtil keys the decoders by field number.
 */
public interface FieldDecoder
{
	void decode(FitDefinition message, byte field, byte[] state, int offset, int length);
}
