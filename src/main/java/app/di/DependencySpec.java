package app.di;

/**
 * One declared dependency of a component. type 2 asks for a set; injection 0 is direct, 2 is
 * deferred and any other value asks for a provider.
 */
public final class DependencySpec {
    public final QualifiedKey key;
    public final int type;
    public final int injection;

    public DependencySpec(QualifiedKey key, int type, int injection) {
        this.key = key;
        this.type = type;
        this.injection = injection;
    }
}
