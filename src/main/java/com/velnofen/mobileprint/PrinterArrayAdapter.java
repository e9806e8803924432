/*
 * Backs a list view with an in-memory list of Printer objects and shows each printer's name and
 * description in the platform's two-line item layout. Callers fill it through add and clear.
 * Neither method notifies observers, so the caller must call notifyDataSetChanged itself before a
 * visible list refreshes.
 */
package com.velnofen.mobileprint;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnofen.mobileprint.model.Printer;

import java.util.ArrayList;
import java.util.List;

public class PrinterArrayAdapter extends BaseAdapter {

	private final Context context;
	private final List<Printer> objects;
	private final LayoutInflater inflater;

	public PrinterArrayAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);

		objects = new ArrayList<Printer>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call and convertView is not reused, so no state from an
		// earlier row carries over.
		View view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		Printer printer = getItem(position);

		TextView text1 = (TextView) view.findViewById(android.R.id.text1);
		TextView text2 = (TextView) view.findViewById(android.R.id.text2);
		text1.setText(printer.getName());
		text2.setText(printer.getDescription());

		return view;
	}

	@Override
	public int getCount() {

		return objects.size();
	}

	@Override
	public Printer getItem(int position) {

		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Ids are the positions themselves, so an item's id changes once items before it are
		// removed or the list is cleared.
		return position;
	}

	public void add(Printer object) {

		objects.add(object);
	}

	public void clear() {

		objects.clear();
	}

	public List<Printer> getObjects() {

		// Returns the live backing list, so changes made through it change the adapter's contents
		// directly.
		return objects;
	}

}
