/*
 * Backs a ListView of registered Printer objects with a custom row showing name, description and a
 * radio button. Each radio is checked from the ListView's checked position, so the ListView holds
 * the selection and the adapter does not. The add, update, remove and clear methods change only
 * the backing list. Callers must notify data changes themselves before the rows redraw.
 */
package com.velnofen.mobileprint;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velnofen.mobileprint.model.Printer;

import java.util.ArrayList;
import java.util.List;

public class RegisteredArrayAdapter extends BaseAdapter
{

    private final Context context;

    private final List<Printer> objects;

    private final LayoutInflater inflater;

    public RegisteredArrayAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        objects = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // This cast requires the adapter to be attached to a ListView. Any other parent throws
        // ClassCastException.
        ListView listView = (ListView) parent;
        View view = inflater.inflate(R.layout.list_register, parent, false);
        Printer printer = getItem(position);

        TextView text1 = (TextView) view.findViewById(R.id.list_registered_text1);
        TextView text2 = (TextView) view.findViewById(R.id.list_registered_text2);
        RadioButton radio = (RadioButton) view.findViewById(R.id.list_registered_radio);
        text1.setText(printer.getName());
        text2.setText(printer.getDescription());
        // Rows are redrawn from the ListView's current selection, so after the checked item
        // changes the list must be redrawn before the radios show it.
        radio.setChecked(position == listView.getCheckedItemPosition());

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

        // Ids are positions, so they shift after any insert or removal before the item.
        return position;
    }

    public void add(Printer object) {

        objects.add(object);
    }

    public void add(int location, Printer object) {

        objects.add(location, object);
    }

    public void addAll(List<Printer> objects) {

        this.objects.addAll(objects);
    }

    /**
     * Replaces by removing and then inserting at the same index. location must be an existing
     * index, or remove throws IndexOutOfBoundsException before anything is inserted.
     */
    public void update(int location, Printer object) {

        remove(location);
        add(location, object);
    }

    /**
     * Removes the first element that Printer.equals matches. An object not in the list leaves it
     * unchanged.
     */
    public void remove(Printer object) {

        objects.remove(object);
    }

    public void remove(int index) {

        objects.remove(index);
    }

    public void clear() {

        objects.clear();
    }

    public List<Printer> getObjects() {

        return objects;
    }

    /**
     * Returns -1 when no element equals object.
     */
    public int getPosition(Printer object) {

        return objects.indexOf(object);
    }
}
