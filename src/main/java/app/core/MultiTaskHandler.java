package app.core;

public class MultiTaskHandler {
    public final int kind;

    public MultiTaskHandler(int kind) {
        this.kind = kind;
    }

    public MultiTaskHandler(Object primary, Object secondary, Object tertiary) {
        this.kind = 0;
    }

    public MultiTaskHandler(Object primary, Object secondary, Object tertiary, int kind) {
        this.kind = kind;
    }

    public MultiTaskHandler(Object primary, Object secondary, Object tertiary, Object quaternary) {
        this.kind = 0;
    }

    public MultiTaskHandler(Object primary, Object secondary, Object tertiary, int kind, boolean unused) {
        this.kind = kind;
    }
}
