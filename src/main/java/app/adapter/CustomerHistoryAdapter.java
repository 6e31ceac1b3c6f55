/*
 * Shows shipping-address records as rows of five text fields in a RecyclerView, and can open a
 * full-screen popup that lists order lines taken from a JSON response. Rows are bound from
 * filteredCustomers, which starts as the same list object as customers. The filter publishes the
 * whole customers list back into filteredCustomers. The row button hands off to
 * CustomerFragment.loadOrderItems, passing the inflater captured in onCreateViewHolder. showPopup
 * also uses that stored inflater, so at least one view holder must have been created before it is
 * called.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galla.app.R;
import com.fenbetia.view.CustomerFragment;

import app.model.Product;
import app.model.ShippingAddress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.util.AppUtils;

public class CustomerHistoryAdapter extends RecyclerView.Adapter<CustomerHistoryAdapter.CustomerHistoryViewHolder> implements Filterable{

    private Context context;
    private List<ShippingAddress> customers;
    /**
     * Holds the same list reference as customers until the filter publishes, so clearing customers
     * also empties what getItemCount and onBindViewHolder see.
     */
    private List<ShippingAddress> filteredCustomers;
    private LayoutInflater inflater;
    /**
     * Holds the popup opened by showPopup; its close button dismisses the popup and drops this
     * reference.
     */
    PopupWindow popupWindow;
    public interface CustomerHistoryCallback  {

    };

    /**
     * No copy is made: both list fields point at the caller's list, so later changes the caller
     * makes to it show up here after a notify.
     */
    public CustomerHistoryAdapter(Context context, List<ShippingAddress> customers, CustomerHistoryCallback listener) {
        this.context = context;
        this.customers = customers;
        this.filteredCustomers = customers;
    }

    public void clearItems() {
        // The size is read before clear() because it is 0 afterwards; with 5 rows,
        // notifyItemRangeRemoved(0, 5) removes positions 0 through 4.
        final int size = this.customers.size();
        this.customers.clear();
        notifyItemRangeRemoved(0, size);
    }

    @Override
    public void onBindViewHolder(CustomerHistoryViewHolder holder, final int position) {
        // Indexes the filtered list, which is also the list getItemCount sizes, so position always
        // falls inside it.
        final ShippingAddress customer = filteredCustomers.get(position);

        holder.primaryText.setText(customer.getFirstName());
        holder.secondaryText.setText(customer.getLastName());
        holder.tertiaryText.setText(customer.getCity());
        holder.quaternaryText.setText(customer.getStreet());
        holder.quinaryText.setText(customer.getState());
        // The country field selects the row style: exactly "Customer" shows the bare last name,
        // and any other value prefixes the invoice label, giving e.g. "<label> :  1234".
        if (customer.getCountry().equals("Customer"))
        {
            holder.secondaryText.setText(customer.getLastName());
        }
        else {
            holder.secondaryText.setText(context.getResources().getString(R.string.invoice_number_recycler_txt) + " :  " + customer.getLastName());
        }

        // Both branches set visibility because holders are recycled, and a reused row would
        // otherwise keep the previous row's button state.
        if (customer.getDefaultAddress() == true){
            holder.viewItemsButton.setVisibility(View.VISIBLE);
        }
        else {
            holder.viewItemsButton.setVisibility(View.GONE);
        }
         // The listener is set again on every bind so that it captures this row's customer rather
         // than the one the recycled holder last showed.
         holder.viewItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomerFragment.loadOrderItems(customer,context,view,inflater);
            }
        });

    }

    @Override
    public CustomerHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stored for later use by showPopup and by the row button's handler; it is taken from the
        // parent's context.
        inflater = LayoutInflater.from(parent.getContext());
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_history_items_recycler_view, parent, false);
        return new CustomerHistoryViewHolder(view);
    }

    /**
     * Builds the popup from json_obj's "data" array rather than from items, and inflates through
     * the adapter's inflater field, not the parameter.
     */
    public void showPopup(List<Product> items, final Context context, View view, JSONObject json_obj, LayoutInflater inflater) {

        // inflate the layout of the PopUp
        View popupView = this.inflater.inflate(R.layout.item_pop_up, null);

        // create the PopUp window
        popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        // Each entry of "data" becomes one items_row appended to this container, in array order.
        LinearLayout lens_list_layout = popupView.findViewById(R.id.lens_content_container);

        try {
            // Each row shows name, price and quantity; a finalprice of "12.50" is shown as
            // "<currency symbol> 12.50", and quantity gets a leading space.
            for (int i = 0; i < json_obj.getJSONArray("data").length(); i++) {
                JSONObject json_data = json_obj.getJSONArray("data").getJSONObject(i);
                Product order = new Product();

                View PopUpchild = this.inflater.inflate(R.layout.items_row, null);

                String currencySymbol = AppUtils.getCurrencySymbol(context);
                ((TextView) PopUpchild.findViewById(R.id.items_name_text_view)).setText(json_data.getString("name"));
                ((TextView) PopUpchild.findViewById(R.id.items_price_text_view)).setText(currencySymbol +" "+ json_data.getString("finalprice"));
                ((TextView) PopUpchild.findViewById(R.id.items_qty_text_view)).setText(" "+json_data.getString("qty"));
                lens_list_layout.addView(PopUpchild);
            }

        } catch (Exception e) {
            // Any exception, such as a missing "data" array or key, stops the loop; rows already
            // added stay, a toast is shown, and the popup is still displayed below.
            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showStyledToast(context,context.getResources().getString(R.string.something_went_wrong_error));
        }

        // Shown only after the rows are filled, anchored to the window of the given view at the
        // top edge with no offset.
        popupWindow.showAtLocation(view, Gravity.TOP, 0, 0);

        View cancelButton = popupView.findViewById(R.id.close_lens_popup_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                popupWindow = null;
                popupWindow = null;
            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredCustomers.size();
    }

    public class CustomerHistoryViewHolder extends RecyclerView.ViewHolder {
        public TextView primaryText;
        public TextView secondaryText;
        public TextView tertiaryText;
        public TextView quaternaryText;
        public TextView quinaryText;
        public Button viewItemsButton;

        public CustomerHistoryViewHolder(View itemView) {
            super(itemView);
            primaryText = itemView.findViewById(R.id.textbox_one);
            secondaryText = itemView.findViewById(R.id.textbox_two);
            tertiaryText = itemView.findViewById(R.id.textbox_three);
            quaternaryText = itemView.findViewById(R.id.textbox_four);
            quinaryText = itemView.findViewById(R.id.textbox_five);
            viewItemsButton = itemView.findViewById(R.id.viewItems);
        }

    }
    @Override
    public Filter getFilter() {
        // performFiltering ignores the constraint and always returns the full customers list.
        // publishResults casts it to ArrayList, so the list passed to the constructor must be an
        // ArrayList.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();
                FilterResults filterResults = new FilterResults();
                filterResults.values = customers;
                filterResults.count = customers.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filteredCustomers = (ArrayList<ShippingAddress>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
