package net.mideren.filemanagerlib.menu;

/**
 * One menu entry. MenuAdapter reads type 4 as a separator, 3 as a checkmark, 2 as a dot and 1 as
 * neither.
 */
public class PopupMenuItem {
    // Default constructor (for use with separators)
    public PopupMenuItem() {
        type = 4;
    }

    // Normal menu item
    public PopupMenuItem(int itemId, String label) {
        // type stays 0 here, so MenuAdapter's switch takes the default branch.
        this.itemId = itemId;
        this.label = label;
    }

    // Constructor for use with menu items which require a dot or checkmark
    public PopupMenuItem(int itemId, String label, int type, boolean checked) {
        this.itemId = itemId;
        this.label = label;
        this.type = type;
        this.checked = checked;
    }

    public String label;
    public int itemId;
    public int type;
    public boolean checked;
    /**
     * A non-null submenu makes the item open the sub panel instead of reporting a click.
     */
    public MenuAdapter submenu;
    public boolean selected;
}
