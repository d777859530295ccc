/*
 * Turns a list of Country models into rows for a spinner-style ArrayAdapter, showing each
 * country's "Name" data value in the sp_payment_method_item layout. Both getView and
 * getDropDownView go through renderView, which fetches the item, inflates or reuses a row, and
 * fills its title text.
 */
package com.caltenix.solopin.android.adp;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.caltenix.solopin.android.R;
import com.caltenix.solopin.android.models.Country;

import java.util.List;

public class CountryPaymentAdapter extends ArrayAdapter<Country> {
    private static final String LOG_TAG = CountryPaymentAdapter.class.getCanonicalName();

    private LayoutInflater inflater;

    public CountryPaymentAdapter(@NonNull Activity context, int resource, int textViewResourceId, List<Country> objects) {
        super(context, resource, textViewResourceId, objects);
        inflater = context.getLayoutInflater();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // convertView is not forwarded, so each closed-state render inflates a fresh row while the
        // drop-down list reuses rows.
        return renderView(position, null, parent, true);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return renderView(position, convertView, parent, false);
    }

    private View renderView(int position,
                            @Nullable View convertView,
                            @NonNull ViewGroup parent, Boolean attachToRoot) {
        Country item = getItem(position);
        if (item == null) {
            return convertView;
        }

        View v = convertView;
        if (v == null) {
            // The root is null, so the attachToRoot flag has no effect and the row comes back
            // unattached for the adapter to place.
            v = inflater.inflate(R.layout.sp_payment_method_item, null, attachToRoot);
        }

        TextView tx_title = v.findViewById(R.id.tx_title_item);
        // Starting from the not-available text means a missing data map, a missing key or a read
        // error still shows a label; read errors are only logged.
        String name = getContext().getString(R.string.short_not_available);
        if (tx_title != null) {
            try {
                if (item.getDataValues() != null) {
                    if (item.getDataValues().has("Name")) {
                        name = item.getDataValues().getString("Name");
                    }
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "", ex);
            }
            tx_title.setText(name);
        }

        return v;
    }
}
