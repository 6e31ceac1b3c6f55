/*
 * Lists AccountBalance entries as sales people, each row pairing a styled caption with a name and
 * a location. The constructor stores one list as both allItems and visibleItems, and
 * publishResults assigns allItems back, so both fields always point to the same object.
 * addSalesPersons appends to it, redraws and reports the list to SalesPersonListener, and clearAll
 * empties it. The filter hands the full list to the listener instead of notifying the adapter.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.AccountBalance;
import app.util.AppUtils;

import com.galla.app.R;

import java.util.ArrayList;
import java.util.List;

public class SalesPersonAdapter extends RecyclerView.Adapter<SalesPersonAdapter.SalesPersonViewHolder> implements Filterable {

    private Context context;
    private SalesPersonAdapter.SalesPersonListener listener;
    private List<AccountBalance> visibleItems;
    private List<AccountBalance> allItems;

    /**
     * The list is not copied, so addSalesPersons and clearAll change the caller's list as well.
     */
    public SalesPersonAdapter(Context context, List<AccountBalance> items, SalesPersonAdapter.SalesPersonListener salesPersonListener) {
        this.context = context;
        this.listener = salesPersonListener;
        this.allItems = items;
        visibleItems = items;

    }

    /**
     * Called with the visible list after items are appended and after each filter pass.
     */
    public interface SalesPersonListener {
        void onSalesPersonsChanged(List<AccountBalance> list);
    }


    public class SalesPersonViewHolder extends RecyclerView.ViewHolder{
        public TextView nameText;
        public TextView locationText;

        public SalesPersonViewHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.name);
            locationText = v.findViewById(R.id.location);


        }
    }


    /**
     * The listener is told only after notifyDataSetChanged, so it sees the list as it is now
     * shown.
     */
    public void addSalesPersons(List<AccountBalance> items){
        this.visibleItems.addAll(items);
        notifyDataSetChanged();
        Log.d("adapterchanged", "adapterchanged===>");

        listener.onSalesPersonsChanged(visibleItems);
    }

    /**
     * The size is read before clearing because it is 0 afterwards; e.g. 5 items tell RecyclerView
     * that positions 0 to 4 are gone.
     */
    public void clearAll(){
        int size = this.allItems.size();
        this.allItems.clear();
        this.visibleItems.clear();
        this.notifyItemRangeRemoved(0, size);
    }

    /**
     * The currency getter supplies the person's name and the label getter the location, each
     * joined to a caption by buildStyledLabel and set as SPANNABLE so the styling stays.
     */
    @Override
    public void onBindViewHolder(SalesPersonAdapter.SalesPersonViewHolder viewHolder, int i) {

        final AccountBalance item = visibleItems.get(i);
        viewHolder.nameText.setText(
                AppUtils.buildStyledLabel(
                        context.getResources()
                                .getString(R.string.user_name_txt),
                        item.getCurrency()
                ),
                TextView.BufferType.SPANNABLE
        );
        viewHolder.locationText.setText(
                AppUtils.buildStyledLabel(
                        context.getResources()
                                .getString(R.string.user_location_txt),
                        item.getLabel()
                ),
                TextView.BufferType.SPANNABLE
        );
    }


    @Override
    public SalesPersonAdapter.SalesPersonViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sales_person_recycler_view, viewGroup, false);
        return new SalesPersonAdapter.SalesPersonViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * Only logs the query and republishes every item.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                Log.d("charString",charSequence.toString());
               FilterResults filterResults = new FilterResults();
               filterResults.values = allItems;
               filterResults.count = allItems.size();
               return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                visibleItems = (ArrayList<AccountBalance>) filterResults.values;
                Log.d("adapterchanged", "adapterchanged");

                listener.onSalesPersonsChanged(visibleItems);
            }
        };
    }
}
