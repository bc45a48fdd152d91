/*
 * Holds the game menu's buttons in the order they were added, each one visible until setVisibility
 * hides it. getItems hands out the live list, so changes made to an item show on the next menu
 * rebuild.
 */
package com.syvavex.base.game;

import java.util.ArrayList;
import java.util.List;

/** The buttons of the game's menu, in the order added; the activity shows the visible ones in its options menu. */
public class GameMenu {

    public static class Item {
        public final int id;
        public final int titleRes;
        private int imageRes;
        private boolean visible = true;

        Item(int id, int titleRes, int imageRes) {
            this.id = id;
            this.titleRes = titleRes;
            this.imageRes = imageRes;
        }

        public int getImageRes() {
            return imageRes;
        }

        public void setImageRes(int imageRes) {
            this.imageRes = imageRes;
        }

        public boolean isVisible() {
            return visible;
        }
    }

    private final List<Item> items = new ArrayList<>();

    public void addButton(int id, int titleRes, int imageRes) {
        items.add(new Item(id, titleRes, imageRes));
    }

    public void setVisibility(int id, boolean visible) {
        Item item = getItemById(id);
        // An id with no button is ignored.
        if (item != null) item.visible = visible;
    }

    public Item getItemById(int id) {
        // Linear search; when two buttons share an id, the one added first wins.
        for (Item item : items) if (item.id == id) return item;
        return null;
    }

    public List<Item> getItems() {
        return items;
    }
}
