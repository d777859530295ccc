/*
 * Renders saved payment cards in a spinner-style ArrayAdapter, showing each card as a masked
 * number in the sp_payment_method_item layout. getView and getDropDownView both delegate to
 * renderView, which reads the card_number and card_type properties and passes them to
 * Utils.Companion.maskCard for the title text.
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
import com.caltenix.solopin.android.models.PaymentItem;
import com.caltenix.solopin.android.utils.Utils;

import java.util.List;

public class PaymentItemAdapter extends ArrayAdapter<PaymentItem> {
    private static final String LOG_TAG = PaymentItemAdapter.class.getCanonicalName();

    private LayoutInflater inflater;

    public PaymentItemAdapter(@NonNull Activity context, int resource, int textViewResourceId, List<PaymentItem> objects) {
        super(context, resource, textViewResourceId, objects);
        inflater = context.getLayoutInflater();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Passing null instead of convertView makes each closed-state render inflate a new row;
        // the drop-down path reuses rows.
        return renderView(position, null, parent, true);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return renderView(position, convertView, parent, false);
    }

    private View renderView(int position,
                            @Nullable View convertView,
                            @NonNull ViewGroup parent, Boolean attachToRoot) {
        PaymentItem item = getItem(position);
        if (item == null) {
            return convertView;
        }

        View v = convertView;
        if (v == null) {
            // With a null root the attachToRoot flag is ignored, so the row is returned
            // unattached.
            v = inflater.inflate(R.layout.sp_payment_method_item, null, attachToRoot);
        }

        TextView tx_title = v.findViewById(R.id.tx_title_item);
        // Both properties default to an empty string when absent; the casts require any stored
        // value to be a String.
        String cardNumber = (String) item.getProperty("card_number", "");
        String cardType = (String) item.getProperty("card_type", "");
        if (tx_title != null) {
            tx_title.setText(Utils.Companion.maskCard(cardNumber, cardType));
        }

        return v;
    }
}
