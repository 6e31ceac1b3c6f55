/*
 * Lists suspended SalesOrder entries with their formatted date, rounded amount and a comma-joined,
 * truncated list of item slugs. The remove, continue and print buttons pass the row's order to
 * SuspendedSalesFragment's static methods, which do the work. visibleItems and allItems are the
 * same list object. addSuspendedSales appends to it and reports it to SuspendedSalesListener, and
 * the filter republishes the full list.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Product;
import app.model.SalesOrder;
import app.util.AppUtils;

import com.galla.app.R;
import com.fenbetia.view.SuspendedSalesFragment;

import java.util.ArrayList;
import java.util.List;

public class SuspendedSalesAdapter  extends RecyclerView.Adapter<SuspendedSalesAdapter.SuspendedSaleViewHolder> implements Filterable {

    private Context context;
    private SuspendedSalesAdapter.SuspendedSalesListener listener;
    private List<SalesOrder> visibleItems;
    private List<SalesOrder> allItems;

    /**
     * Keeps the caller's list without copying, as both the full and the visible list.
     */
    public SuspendedSalesAdapter(Context context, List<SalesOrder> items, SuspendedSalesListener suspendedSalesListener) {
        this.context = context;
        this.listener = suspendedSalesListener;
        this.allItems = items;
        visibleItems = items;

    }

    /**
     * Receives the visible list after new suspended sales are appended and shown.
     */
    public interface SuspendedSalesListener {
        void onSuspendedSalesAdded(List<SalesOrder> list);
    }


    public class SuspendedSaleViewHolder extends RecyclerView.ViewHolder{
        public TextView orderDateText;
        public TextView orderAmountText;
        public TextView totalItemsText;
        public Button removeButton;
        public Button continueButton;
        public Button printButton;

        public SuspendedSaleViewHolder(View v) {
            super(v);
            orderDateText = ((TextView) v.findViewById(R.id.orderDate));
            orderAmountText = ((TextView) v.findViewById(R.id.orderAmount));
            totalItemsText = ((TextView) v.findViewById(R.id.totalItems));

            continueButton = ((Button) v.findViewById(R.id.continueSale));
            removeButton = ((Button) v.findViewById(R.id.removeSale));
            printButton = ((Button) v.findViewById(R.id.printSale));
        }
    }

    @Override
    public void onBindViewHolder(final SuspendedSaleViewHolder viewHolder, int i) {
        final SalesOrder order = visibleItems.get(i);

        viewHolder.orderDateText.setText(
            AppUtils.formatDate(context, order.getOrderDate())
        );
        // The grand total is rounded to a whole number before formatting; e.g. 249.5 becomes 250
        // and 249.4 becomes 249.
        viewHolder.orderAmountText.setText(
            AppUtils.formatCurrencyAmount(Math.round(order.getGrandTotal()))
        );

        // a recycled holder still shows the items of its previous sale
        viewHolder.totalItemsText.setText("");
        // A comma goes only before the second and later slugs, so slugs a, b and c build "a,b,c"
        // inside the TextView, which is then read back and shortened by AppUtils.truncate.
        for (Product cartItem : order.getCartItems()) {
            if(viewHolder.totalItemsText.getText().length() > 0) {
                viewHolder.totalItemsText.append(",");
            }

            viewHolder.totalItemsText.append(cartItem.getSlug());
        }
        String totalItems = viewHolder.totalItemsText.getText().toString();
        String truncatedTotalItems = AppUtils.truncate(totalItems);

        viewHolder.totalItemsText.setText(truncatedTotalItems);

        // Each handler captures the order bound here; the adapter itself does not remove or
        // refresh the row.
        viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SuspendedSalesFragment.deleteSuspendedSale(order);
            }
        });
        viewHolder.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SuspendedSalesFragment.openSuspendedSale(order);
            }
        });
        viewHolder.printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SuspendedSalesFragment.printBill(context, order);
            }
        });
    }


    @Override
    public SuspendedSalesAdapter.SuspendedSaleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.suspended_sales_recycler_view, viewGroup, false);
        return new SuspendedSalesAdapter.SuspendedSaleViewHolder(v);
    }


    @Override
    public int getItemCount() {
        return visibleItems.size();
    }


    /**
     * Ignores the query text and republishes allItems, restoring the full list.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();

                FilterResults filterResults = new FilterResults();
                filterResults.values = allItems;
                filterResults.count = allItems.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                visibleItems = (ArrayList<SalesOrder>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Appends to the shared list, redraws every row, then gives the listener the updated list.
     */
    public void addSuspendedSales(List<SalesOrder> items){
        this.visibleItems.addAll(items);
        notifyDataSetChanged();
        Log.d("adapterchanged", "adapterchanged===>");

        listener.onSuspendedSalesAdded(visibleItems);
    }
}
