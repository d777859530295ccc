// Stand-in for com.yydcdut.sdlv.SlideAndDragListView (SlideAndDragListView library): not served for the
// support library. A ListView whose rows offer the menu's items: a long press on a row lists their texts,
// and a choice calls the OnMenuItemClickListener with the row position, the item index and its direction.
package com.yydcdut.sdlv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class SlideAndDragListView extends ListView {
    private static final String TAG = "SlideAndDragListView";

    private Menu menu;
    private OnMenuItemClickListener onMenuItemClickListener;

    public SlideAndDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (menu == null || menu.items.isEmpty() || onMenuItemClickListener == null) return false;
                showMenu(view, position);
                return true;
            }
        });
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    private void showMenu(final View row, final int position) {
        String[] texts = new String[menu.items.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = menu.items.get(i).text;
        }
        new AlertDialog.Builder(getContext())
                .setItems(texts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int direction = menu.items.get(which).direction;
                        int result = onMenuItemClickListener.onMenuItemClick(row, position, which, direction);
                        Log.d(TAG, "row " + position + ", item " + which + " (direction " + direction + ") -> " + result);
                    }
                })
                .show();
    }

    public interface OnMenuItemClickListener {
        int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction);
    }
}
