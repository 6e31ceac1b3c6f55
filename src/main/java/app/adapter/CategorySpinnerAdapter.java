/*
 * Fills a spinner with categories by letting ArrayAdapter build and recycle its platform row
 * views. Each row's text is then overwritten with the category key, since ArrayAdapter would
 * otherwise show the item's toString.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.model.Attribute;

/**
 * The category spinner (Attribute: key is the name). Each row view is tagged with its Attribute,
 * which the spinner's listener reads back.
 */
public class CategorySpinnerAdapter extends ArrayAdapter<Attribute> {

    public CategorySpinnerAdapter(Context context, List<Attribute> categories) {
        super(context, android.R.layout.simple_spinner_item, categories);
        // The open list uses the dropdown layout, while the closed spinner keeps
        // simple_spinner_item.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return label(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return label(super.getDropDownView(position, convertView, parent), position);
    }

    private View label(View view, int position) {
        // The cast on the next line holds because both platform layouts are a single TextView.
        Attribute category = getItem(position);
        ((TextView) view).setText(category.getKey());
        // The tag is set on both the closed and the dropdown views, so a listener gets the
        // Attribute from whichever view it receives.
        view.setTag(category);
        return view;
    }
}
