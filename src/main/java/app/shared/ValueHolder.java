package app.shared;

/** Carries a result out of a call: the uploader puts the uploaded trip's number here. */
public final class ValueHolder {
    public final int kind;
    public String value;

    public ValueHolder(int kind) {
        this.kind = kind;
    }
}
