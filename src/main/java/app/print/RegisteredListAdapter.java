/*
 * Backs a ListView of registered printers held in an in-memory list. Each row shows the printer's
 * name and host, with a radio button checked when its position is the ListView's checked item. The
 * insert, add, remove, replace and clear methods change only the list and do not notify observers,
 * so callers must call notifyDataSetChanged for the view to refresh.
 */
package app.print;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velnofen.mobileprint.R;

import java.util.ArrayList;
import java.util.List;

import app.print2.Printer2;

public class RegisteredListAdapter extends BaseAdapter {
    private final List<Printer2> items;
    private final Context context;
    private final LayoutInflater inflater;

    public RegisteredListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    public void insertItem(int index, Printer2 printer) {
        items.add(index, printer);
    }

    public void addItem(Printer2 printer) {
        items.add(printer);
    }

    public void addItems(List<Printer2> printers) {
        items.addAll(printers);
    }

    public void clearItems() {
        items.clear();
    }

    @Override
    public Printer2 getItem(int index) {
        return items.get(index);
    }

    /**
     * Returns the backing list itself, so changes made through it affect the adapter.
     */
    public List<Printer2> getItems() {
        return items;
    }

    public int indexOf(Printer2 printer) {
        return items.indexOf(printer);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        // The parent is cast to ListView, so this adapter works only inside one; a new row is
        // inflated on every call.
        ListView listView = (ListView)viewGroup;
        view = inflater.inflate(R.layout.list_register, viewGroup, false);
        Printer2 printer = getItem(index);

        TextView usbTxt = view.findViewById(R.id.list_registered_text1);
        usbTxt.setText(printer.getName());

        TextView hostView = view.findViewById(R.id.list_registered_text2);
        hostView.setText(printer.getHost());

        RadioButton radioButton = view.findViewById(R.id.list_registered_radio);
        radioButton.setChecked( index == listView.getCheckedItemPosition() );

        return view;
    }

    public void removeItem(int index) {
        items.remove(index);
    }

    /**
     * Removes, then inserts at the same index, so index must be below getCount; e.g. index 3 on a
     * 3-item list throws IndexOutOfBoundsException.
     */
    public void replaceItem(int index, Printer2 printer) {
        removeItem(index);
        insertItem(index, printer);
    }

}
