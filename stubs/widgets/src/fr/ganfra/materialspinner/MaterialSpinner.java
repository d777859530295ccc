// Stand-in for fr.ganfra.materialspinner.MaterialSpinner (MaterialSpinner library): not served for the
// support library. A Spinner whose adapter gets a hint row (the android:prompt text) at position 0, so
// selectedItemPosition counts that row, and whose item-selected listener hears position - 1 (the hint
// is -1).
package fr.ganfra.materialspinner;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class MaterialSpinner extends Spinner {
    private static final Object HINT_TAG = new Object();

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter == null ? null : new HintAdapter(adapter));
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(parent, view, position - 1, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    private View hintView(int layout, ViewGroup parent) {
        TextView view = (TextView) LayoutInflater.from(getContext()).inflate(layout, parent, false);
        view.setHint(getPrompt());
        view.setTag(HINT_TAG);
        return view;
    }

    /** The caller's adapter with the hint row in front of its rows. */
    private class HintAdapter implements SpinnerAdapter {
        private final SpinnerAdapter rows;

        HintAdapter(SpinnerAdapter rows) {
            this.rows = rows;
        }

        @Override
        public int getCount() {
            return rows.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? null : rows.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position == 0 ? -1 : rows.getItemId(position - 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) return hintView(android.R.layout.simple_spinner_item, parent);
            return rows.getView(position - 1, rowView(convertView), parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (position == 0) return hintView(android.R.layout.simple_spinner_dropdown_item, parent);
            return rows.getDropDownView(position - 1, rowView(convertView), parent);
        }

        /** A recycled hint view is no view for the caller's adapter. */
        private View rowView(View convertView) {
            return convertView != null && convertView.getTag() == HINT_TAG ? null : convertView;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : rows.getItemViewType(position - 1);
        }

        @Override
        public int getViewTypeCount() {
            return rows.getViewTypeCount();
        }

        @Override
        public boolean hasStableIds() {
            return rows.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            rows.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            rows.unregisterDataSetObserver(observer);
        }
    }
}
