/*
 * Lists time zones in a spinner-style ArrayAdapter, each sp_timezone_item row showing the zone's
 * "name" property as the title and its "utc_offset" property in the right-hand text. getView and
 * getDropDownView share renderView, which inflates or reuses a row and fills whichever of the two
 * text views the layout provides.
 */
package com.caltenix.solopin.android.adp;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.caltenix.solopin.android.R;
import com.caltenix.solopin.android.models.TimeZone;

import java.util.List;

public class TimezoneAdapter extends ArrayAdapter<TimeZone> {

    private static final String LOG_TAG = TimezoneAdapter.class.getCanonicalName();

    private LayoutInflater inflater;

    public TimezoneAdapter(@NonNull Activity context, int resource, int textViewResourceId, List<TimeZone> objects) {
        super(context, resource, textViewResourceId, objects);
        inflater = context.getLayoutInflater();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // convertView is dropped, so the closed spinner inflates a new row each time while
        // drop-down rows are reused.
        return renderView(position, null, parent, true);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return renderView(position, convertView, parent, false);
    }

    private View renderView(int position,
                            @Nullable View convertView,
                            @NonNull ViewGroup parent, Boolean attachToRoot) {
        TimeZone item = getItem(position);
        if (item == null) {
            // A position with no item gives back the passed view as is, skipping inflation.
            return convertView;
        }

        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.sp_timezone_item, null, attachToRoot);
        }

        TextView tx_title = v.findViewById(R.id.tx_title_item);
        if (tx_title != null) {
            // Each missing property shows as empty text; the casts require the stored values to be
            // Strings.
            tx_title.setText((String) item.getProperty("name", ""));
        }

        TextView tx_right = v.findViewById(R.id.tx_right_item);
        if (tx_right != null) {
            tx_right.setText((String) item.getProperty("utc_offset", ""));
        }

        return v;
    }
}
