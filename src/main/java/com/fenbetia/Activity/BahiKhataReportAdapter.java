/*
 * Shows sales orders as RecyclerView rows, with an optional loading row at the end. Two list
 * references, allItems and displayedItems, start as the caller's own list. The filter points
 * displayedItems at a result list, appends go to both lists, and clearItems empties only the
 * displayed one. showLoadingItem adds a blank order and sets the loading flag, so the last
 * position is drawn with the loading layout until hideLoadingItem removes the last row. The
 * listener receives the displayed list after each append or clear.
 */
package com.fenbetia.Activity;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.SalesOrder;
import app.util.AppUtils;
import app.util.BaseItemViewHolder;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galla.app.R;

import java.util.ArrayList;
import java.util.List;

public class BahiKhataReportAdapter extends RecyclerView.Adapter<BaseItemViewHolder> implements Filterable {
    /**
     * True between showLoadingItem and hideLoadingItem; while it is set, the last position uses
     * view type 0.
     */
    private
    boolean loading = false;
    private Context context;
    private OnListChangedListener listener;

    private List<SalesOrder> displayedItems;
    private List<SalesOrder> allItems;

    public BahiKhataReportAdapter(Context context, List<SalesOrder> items, OnListChangedListener listener) {
        this.context = context;
        this.listener = listener;
        // No copy is made: both fields and the caller share one list, so changes here show in the
        // caller's list.
        this.displayedItems = this.allItems = items;

        Log.d("adapterchanged", "adapterchanged===");
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                Log.d("charString", charString);
                List<SalesOrder> result;
                // An empty query points the display back at the full list.
                if (charString.isEmpty()) {
                    result = allItems;
                } else {
                    ArrayList<SalesOrder> filteredList = new ArrayList<>();

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter calls this on the main thread; the new list replaces the displayed one
                // wholesale, hence the full refresh.
                displayedItems = (ArrayList<SalesOrder>)results.values;
                Log.d("adapterchanged", "adapterchanged");
                notifyDataSetChanged();
            }
        };
    }

    // adds the list of items to existing list
    public void appendItems(List<SalesOrder> newItems) {
        displayedItems.addAll(newItems);
        // When both fields refer to one list, the items are already in it: appending 3 to a shared
        // list of 10 gives 13 rows, where a second add would give 16.
        if (displayedItems != allItems) {
            allItems.addAll(newItems);
        }
        notifyDataSetChanged();

        Log.d("adapterchanged", "adapterchanged===>");

        listener.onListChanged(displayedItems);
    }

    public void showLoadingItem() {
        this.loading = true;
        // The blank order only fills the slot; getItemViewType returns 0 for the last position
        // while loading, so this row gets the loading layout.
        displayedItems.add(new SalesOrder());
        notifyItemInserted(displayedItems.size()-1);
    }

    public void clearItems() {
        // Unfiltered, this also empties allItems, since the two share the list; filtered, only the
        // result list is emptied.
        displayedItems.clear();
        notifyDataSetChanged();
        listener.onListChanged(displayedItems);
    }


    SalesOrder getItem(int position) {return displayedItems.get(position);}

    public interface OnListChangedListener {
        void onListChanged(List<SalesOrder> newList);
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseItemViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Type 0 is the loading row and type 1 the sales row, matching getItemViewType.
        switch (viewType) {
            case 0:
                View loadingView = inflater.inflate(R.layout.item_loading, parent, false);
                viewHolder = new LoadingViewHolder(loadingView);
                break;
            case 1:
                View rowView = inflater.inflate(R.layout.pending_sales_row_item, parent, false);
                viewHolder = new ViewHolder(rowView);
                break;
        }

        return viewHolder;
    }

    public void hideLoadingItem() {
        this.loading = false;
        // Takes the last row, which is where showLoadingItem put the placeholder.
        int position = displayedItems.size() - 1;
        // A placeholder at index 0, when it is the only row, is removed as well.
        if (position >= 0 && getItem(position) != null){
            displayedItems.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (loading)
            if (position == displayedItems.size() - 1)
                return 0;
        return 1;
    }



    public class ViewHolder extends BaseItemViewHolder {
        @BindView(R.id.invoice_num)
        TextView invoice_num;
        @BindView(R.id.remaining_balance)
        TextView remaining_balance;
        @BindView(R.id.invoice_date)
        TextView invoice_date;
        @BindView(R.id.total_remaining_balance)
        TextView total_remaining_balance;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @Override
        protected void bindItem() {

        }

        @Override
        public void bind(int position) {
            super.bind(position);
            // Reads the order at this position from the displayed list, not from allItems.
            final SalesOrder model = displayedItems.get(position);

            invoice_num.setText(model.getInvoiceNumber());
            // Date line: the heading string, a space, then the order date as formatted by
            // AppUtils.
            invoice_date.setText(context.getResources().getString(R.string.pending_sales_date_heading) + " " + AppUtils.formatDate(context, model.getOrderDate()));
            double orderCreditamount = model.getCreditAmount();
            // A zero credit amount shows the paid label with the change amount; otherwise the
            // credited label with the credit amount. Amounts are rounded to whole units first, so
            // 149.5 becomes 150 and 149.4 becomes 149.
            if(orderCreditamount==0.0)
            { remaining_balance.setText(context.getResources().getString(R.string.paid_amount_in_bahikhata)+" "+AppUtils.formatCurrencyAmount(Math.round(model.getChangeAmount())));}
            else {
                remaining_balance.setText(context.getResources().getString(R.string.credited_amount_in_bahikhata)+" "+AppUtils.formatCurrencyAmount(Math.round(model.getCreditAmount())));
            }
            // The balance line shows the grand total, rounded the same way.
            total_remaining_balance.setText(context.getResources().getString(R.string.bal_left_in_invoice) + " " + AppUtils.formatCurrencyAmount(Math.round(model.getGrandTotal())));

        }

    }

    /**
     * Holds the loading row; it has no fields to bind.
     */
    public class LoadingViewHolder extends BaseItemViewHolder {
        LoadingViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @Override
        protected void bindItem() {

        }
    }


}
