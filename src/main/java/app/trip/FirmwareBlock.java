package app.trip;

/**
 * One block of a firmware image: the address it is written to, its size, and where its data
 * starts in the image bytes.
 */
public final class FirmwareBlock {
    public int address;
    public int size;
    public int offset;
}
