/*
 * An immutable holder for one opened document. The files map is stored by reference, not copied,
 * so its contents can still change.
 */
package unnamed;

import java.util.Map;

/**
 * One opened document kept in memory: its id, kind (board, guideline or pdf), title and files by
 * name.
 */
public final class BookEntry {
    public final String id;
    public final String kind;
    public final String title;
    public final Map files;

    public BookEntry(String id, String kind, String title, Map files) {
        this.id = id;
        this.kind = kind;
        this.title = title;
        this.files = files;
    }
}
