package app.trip;

/** A front and rear gear position; -1 when the position is not known. */
public final class GearPosition {
    public byte front;
    public byte rear;
}
