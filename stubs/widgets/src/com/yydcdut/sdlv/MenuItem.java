// Stand-in for com.yydcdut.sdlv.MenuItem (SlideAndDragListView library): not served for the support
// library. One entry of a row menu: its text and its direction (1 unless set, -1 the other side).
package com.yydcdut.sdlv;

import android.graphics.drawable.Drawable;

public class MenuItem {
    final String text;
    final int direction;

    private MenuItem(Builder builder) {
        text = builder.text;
        direction = builder.direction;
    }

    public static class Builder {
        private String text = "";
        private int direction = 1;

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        // The callers' width, background and text colour go unused: the items show as a plain list of
        // texts, which needs none of them.
        public Builder setWidth(int width) {
            return this;
        }

        public Builder setBackground(Drawable background) {
            return this;
        }

        public Builder setTextColor(int textColor) {
            return this;
        }

        public Builder setDirection(int direction) {
            this.direction = direction;
            return this;
        }

        public MenuItem build() {
            return new MenuItem(this);
        }
    }
}
