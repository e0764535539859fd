/*
 * Immutable pair of a group id and its display name.
 */
package app.ui;

public final class GroupOption {
    public final String first;
    public final String second;

    public GroupOption(String id, String name) {
        this.first = id;
        this.second = name;
    }
}
