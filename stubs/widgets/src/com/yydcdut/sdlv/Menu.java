// Stand-in for com.yydcdut.sdlv.Menu (SlideAndDragListView library): not served for the support library.
// The items a SlideAndDragListView row offers, in the order they were added.
package com.yydcdut.sdlv;

import java.util.ArrayList;
import java.util.List;

public class Menu {
    final List<MenuItem> items = new ArrayList<>();

    // The callers' two settings go unused: rows here offer their items through a long press, which needs
    // neither.
    public Menu(boolean overRow, int viewType) {
    }

    public void addItem(MenuItem item) {
        items.add(item);
    }
}
