package app.ui;

import java.util.ArrayList;

/** Section with an id, a label and its items; title and expanded state are mutable. */
public final class ListSection {
    public final int sectionId;
    public final String label;
    public final ArrayList items;
    public String title = "";
    public boolean expanded;

    /**
     * items is stored as given. title starts empty and expanded starts false.
     */
    public ListSection(int sectionId, String label, ArrayList items) {
        this.sectionId = sectionId;
        this.label = label;
        this.items = items;
    }
}
