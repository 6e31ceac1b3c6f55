/*
 * Feeds a spinner from a list of strings, inflating a new row and setting its text for each
 * position. Only the first constructor list is kept and displayed.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galla.app.R;

import java.util.ArrayList;

public class StringSpinnerAdapter extends BaseAdapter {

    ArrayList<String> items;

    LayoutInflater inflater;

    public StringSpinnerAdapter(Context context, ArrayList<String> postCodes, ArrayList<String> caseNumbers){

        // The caller's list is kept by reference, so its current contents are read on every
        // getCount and getView call.
        this.items = postCodes;

        inflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null for every position, so callers must read the selected string from their own
        // list by position.
        return null;
    }

    @Override
    public long getItemId(int i) {

        // Every row reports id 0, so selections should be tracked by position, not by id.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // create a view for the spinner item
        View v = inflater.inflate(R.layout.simple_spinner_dropdown_item_created, null);

        // find the text view of the item
        TextView displayTxt = v.findViewById(R.id.textView);

        // set the text for the spinner item
        displayTxt.setText( items.get(i));

        return v;
    }
}
