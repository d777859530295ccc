// Stand-in for com.yydcdut.sdlv.MenuItem (SlideAndDragListView library): not served for the support
// library. One entry of a row menu: its text, its look, and its direction (1 unless set, -1 the other side).
package com.yydcdut.sdlv;

import android.graphics.drawable.Drawable;

public class MenuItem {
    final String text;
    final int width;
    final Drawable background;
    final int textColor;
    final int direction;

    private MenuItem(Builder builder) {
        text = builder.text;
        width = builder.width;
        background = builder.background;
        textColor = builder.textColor;
        direction = builder.direction;
    }

    public static class Builder {
        private String text = "";
        private int width;
        private Drawable background;
        private int textColor;
        private int direction = 1;

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setBackground(Drawable background) {
            this.background = background;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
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
