/*
 * Backs an Android list with an in-memory list of Printer2 entries and shows each one as a
 * two-line row of its name and host. Callers fill the list with addItem or empty it with clear,
 * and the list view reads it back through getCount, getItem and getView.
 */
package app.print;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.print2.Printer2;

public class ItemListAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        private final List<Printer2> items;

        private final Context context;

        public ItemListAdapter(final Context ctx) {
            this.context = ctx;
            this.inflater = LayoutInflater.from(ctx);
            this.items = new ArrayList<Printer2>();
        }

        public void addItem(final Printer2 item) {
            this.items.add(item);
        }

        public void clear() {
            this.items.clear();
        }

        @Override
        public Printer2 getItem(final int position) {
            return this.items.get(position);
        }

        /**
         * Returns the adapter's own list rather than a copy, so edits made through it change what
         * the adapter shows.
         */
        public List<Printer2> getItems() {
            return this.items;
        }

    @Override
    public int getCount() {

        return this.items.size();
    }

    @Override
    public long getItemId(final int position) {

        return position;
    }

    @Override
    public View getView(final int position, final View v, final ViewGroup parent) {
        // Inflates a new platform two-line row on each call and puts the name in text1 and the
        // host in text2.
        final View view = this.inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        final Printer2 item = getItem(position);
        final TextView line1 = (TextView) view.findViewById(android.R.id.text1);
        final TextView line2 = (TextView) view.findViewById(android.R.id.text2);
        line1.setText(item.getName());
        line2.setText(item.getHost());
        return view;
    }

}
