/*
 * Binds a list of MainOptionsItem entries to buttons in a RecyclerView, one button per entry,
 * showing its name with its drawable above the text. Tapping a button runs the item's event
 * callback if it has one, otherwise starts the item's activity class with an Intent built from the
 * adapter's context; failures are logged and reported with a toast. The list is held by reference,
 * so the size and positions the RecyclerView sees come straight from the caller's ArrayList.
 */
package com.caltenix.solopin.android.adp;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.caltenix.solopin.android.R;
import com.caltenix.solopin.android.common.Common;

import java.util.ArrayList;

public class MainOptionRvAdapter extends RecyclerView.Adapter<MainOptionRvAdapter.ViewHolder>{

    private static final String LOG_TAG = MainOptionRvAdapter.class.getCanonicalName();

    private ArrayList<MainOptionsItem> items;

    private Context ctx;

    public MainOptionRvAdapter(Context ctx, ArrayList<MainOptionsItem> items) {
        this.ctx = ctx;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout's root is cast to Button, so that layout must have a Button as its root
        // or this cast throws.
        Button button = (Button) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_main_options, parent, false);

        return new ViewHolder(button);
    }

    private void onClick(MainOptionsItem item) {
        // An item with neither a callback nor an activity is inert, and the tap is ignored.
        if (item.getActivityToOpen() == null && item.event == null){
            return;
        }

        try {
            if (item.event == null) {
                Intent intent = new Intent(ctx, item.getActivityToOpen());
                ctx.startActivity(intent);
            } else {
                //Has event, ignore activity
                item.event.onPress(item);
            }
        } catch (Exception ex) {
            // Catches failures from either branch, for example an activity class the system cannot
            // start, so a bad option shows a toast instead of crashing.
            Log.e(LOG_TAG, "error in \"onClick\" method", ex);
            Common.Companion.showToast(ctx, ctx.getString(R.string.error_opening_option));
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final MainOptionsItem optionsItem = items.get(position);

        if (optionsItem == null) {
            Log.e(LOG_TAG, "options items is null");
            return;
        }

        Button button = holder.getBtn_option();
        if (button != null) {
            // A new listener is set on every bind because holders are recycled; it captures this
            // position's item so the tap acts on the row currently shown.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainOptionRvAdapter.this.onClick(optionsItem);
                }
            });
            button.setText(optionsItem.getName());
            try {
                // Puts the drawable in the top slot; a resource id that cannot be resolved is
                // logged, and the button keeps its text without an icon.
                button.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(ctx, optionsItem.getResId()), null, null);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "error setting the drawable in the button", ex);
            }
        } else {
            Log.e(LOG_TAG, "the button is null");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private Button btn_option;

        ViewHolder(View itemView) {
            super(itemView);
            btn_option = (Button) itemView;
        }

        private Button getBtn_option() {
            return btn_option;
        }
    }

    public static class MainOptionsItem {

        public interface MainOptionsItemEvent {
            void onPress(MainOptionsItem item);
        }

        @DrawableRes
        private int resId;

        /**
         * Raw Class of the activity to launch; null for items that only carry an event.
         */
        private Class activityToOpen;

        private String name;

        private MainOptionsItemEvent event;

        public MainOptionsItem(@DrawableRes int resId, String name, Class activityToOpen) {
            this.resId = resId;
            this.name = name;
            this.activityToOpen = activityToOpen;
            this.event = null;
        }

        public MainOptionsItem(@DrawableRes int resId, String name, MainOptionsItemEvent event) {
            this.resId = resId;
            this.name = name;
            this.activityToOpen = null;
            this.event = event;
        }

        /**
         * When both an activity and an event are given, onClick uses only the event.
         */
        public MainOptionsItem(@DrawableRes int resId, String name, Class activityToOpen, MainOptionsItemEvent event) {
            this.resId = resId;
            this.name = name;
            this.activityToOpen = activityToOpen;
            this.event = event;
        }

        public Class getActivityToOpen() {
            return activityToOpen;
        }

        public String getName() {
            return name;
        }

        int getResId() {
            return resId;
        }
    }
}
