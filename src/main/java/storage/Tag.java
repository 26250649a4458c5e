package storage;

/**
 * A stored key with one flag byte; ActionDispatcher.parseTags and writeTags read and write lists
 * of them (the read notices' keys in files/etc/power).
 */
public final class Tag {
    public String name;
    public byte flag;
}
