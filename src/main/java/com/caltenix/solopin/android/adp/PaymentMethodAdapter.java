/*
 * Shows payment methods by their "name" property in a spinner-style ArrayAdapter, using the
 * sp_payment_method_item row layout. getView and getDropDownView both go through renderView, which
 * inflates or reuses the row and sets its title; a position with no item returns the passed view
 * unchanged.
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
import com.caltenix.solopin.android.models.PaymentMethod;

import java.util.List;

public class PaymentMethodAdapter extends ArrayAdapter<PaymentMethod> {
    private static final String LOG_TAG = PaymentMethodAdapter.class.getCanonicalName();

    private LayoutInflater inflater;

    public PaymentMethodAdapter(@NonNull Activity context, int resource, int textViewResourceId, List<PaymentMethod> objects) {
        super(context, resource, textViewResourceId, objects);
        inflater = context.getLayoutInflater();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The closed view always gets a freshly inflated row, since convertView is not passed on.
        return renderView(position, null, parent, true);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return renderView(position, convertView, parent, false);
    }

    private View renderView(int position,
                            @Nullable View convertView,
                            @NonNull ViewGroup parent, Boolean attachToRoot) {
        PaymentMethod item = getItem(position);
        if (item == null) {
            return convertView;
        }

        View v = convertView;
        if (v == null) {
            // With a null root, the attachToRoot flag is ignored.
            v = inflater.inflate(R.layout.sp_payment_method_item, null, attachToRoot);
        }

        TextView tx_title = v.findViewById(R.id.tx_title_item);
        // A missing name shows as empty text; a stored value that is not a String makes this cast
        // throw.
        String name = (String) item.getProperty("name", "");
        if (tx_title != null) {
            tx_title.setText(name);
        }

        return v;
    }
}
