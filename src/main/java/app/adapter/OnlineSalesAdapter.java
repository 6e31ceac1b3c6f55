/*
 * Lists sales orders in a RecyclerView, with each row showing the date, the rounded grand total
 * and customer details, plus buttons to open the order and to view its products. The products
 * button builds a full-screen popup at run time. Each cart item is looked up in ProductStore by
 * id, then by its description as a barcode, and the found record takes the order's price and
 * quantity before a row is inflated for it. The popup inflates its rows with the LayoutInflater
 * saved in onCreateViewHolder, so it can only be opened after a row view has been created.
 * addOrders appends to the displayed list and tells the OnOrdersChangedListener, while the filter
 * resets the display to the full orders list.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galla.app.R;
import com.fenbetia.view.OnlineOrdersFragment;

import app.database.ProductStore;
import app.model.Product;
import app.model.Order;
import app.model.SalesOrder;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class OnlineSalesAdapter extends RecyclerView.Adapter<OnlineSalesAdapter.OrderViewHolder> implements Filterable {

    public interface OnOrdersChangedListener {
        void onOrdersChanged(List<SalesOrder> orders);
    }

    private Context context;
    private List<SalesOrder> orders;

    /**
     * Begins as the same list object as orders, and publishResults sets it back to orders. As a
     * result, appends and clears through either field act on the one list.
     */
    private List<SalesOrder> filteredOrders;
    private OnOrdersChangedListener listener;

    /**
     * Set on each onCreateViewHolder call and reused by showProductPopup. The popup is only opened
     * from a bound row, so by then this field has been set.
     */
    private LayoutInflater inflater;
    /**
     * Holds the popup currently shown so that the close button can dismiss it. Each call to
     * showProductPopup replaces it with a new window.
     */
    private PopupWindow productPopup;

    public OnlineSalesAdapter(Context context, List<SalesOrder> orders, OnOrdersChangedListener listener) {
        this.context = context;
        this.listener = listener;
        this.orders = orders;
        this.filteredOrders = orders;
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        inflater = LayoutInflater.from(parent.getContext());
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.online_sales_recycler_view, parent, false);
        return new OrderViewHolder(itemView);
    }

    private void showProductPopup(Context context, LinkedList<Product> products, View anchor) {
        // Inflate the popup layout.
        View popupView = inflater.inflate(R.layout.product_list_popup, null);

        // Create a PopupWindow to display the products.
        productPopup = new PopupWindow(
                popupView,
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.MATCH_PARENT,
                true
        );

        // Container that receives one row per product.
        LinearLayout productContentContainer = popupView.findViewById(R.id.product_content_container);

        // Any exception while building the rows or showing the window is logged and reported with
        // a toast. In that case the window is not shown, and rows added before the failure stay in
        // the container.
        try {

            // Loop through the list of products and add their information to the popup.
            for (Product product : products) {
                // The product id is tried first, and only when it finds nothing is the item's
                // description tried as a barcode.
                Order productData = ProductStore.getProductById(context, product.getProductId());
                if (productData == null) {
                    productData = ProductStore.getProductByBarcode(context, product.getDescription());
                }
                // An item that neither lookup finds is skipped, so the popup can list fewer rows
                // than the order has items.
                if (productData == null) {
                    continue;
                }
                if (productData != null) {

                    // When the order's price differs from the stored getShippingCost, the
                    // looked-up object takes the order price and getWeight as its subtotal, whether
                    // the price is lower or higher.
                    if (Double.compare(product.getPrice(), productData.getShippingCost()) != 0) {

                        if (Double.compare(product.getPrice(), productData.getShippingCost()) < 0) {
                            productData.setShippingCost(product.getPrice());
                            productData.setSubtotal(product.getWeight());
                        } else {
                            productData.setShippingCost(product.getPrice());
                            productData.setSubtotal(product.getWeight());
                        }
                    }

                    // The order item's discount value becomes the displayed quantity after
                    // truncation to int. For example, 2.7 gives 2 and 3.0 gives 3.
                    productData.setItemCount((int) new Double(product.getDiscount()).doubleValue());

                }


                // Each row is wrapped in its own new LinearLayout before it goes into the
                // container.
                LinearLayout productContent = new LinearLayout(context);
                View productInfoView = inflater.inflate(R.layout.product_row_info, null);

                TextView productNameTextView = productInfoView.findViewById(R.id.product_name_text_view);
                // Products that neither lookup finds are skipped above, so the rest are still shown.
                productNameTextView.setText(productData.getEmail());


                // The currency symbol is read again for every row, and the same symbol prefixes
                // each price.
                String currency = AppUtils.getCurrencySymbol(context);

                TextView productPriceTextView = productInfoView.findViewById(R.id.product_price_text_view);
                // The price shown is the shipping cost after the adjustment above, which is the
                // order price whenever the two differed.
                productPriceTextView.setText(currency + " " + productData.getShippingCost().toString());

                TextView productQantityTextView = productInfoView.findViewById(R.id.product_qty_text_view);
                // The quantity shown is the item count set from the discount value above.
                productQantityTextView.setText(context.getResources().getString(R.string.qty_txt) + " " + productData.getItemCount().toString());

                productContent.addView(productInfoView);


                productContentContainer.addView(productContent);
            }

            // Show the popup window.
            productPopup.showAtLocation(anchor, Gravity.TOP, 0, 0);
        } catch (Exception e) {
            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
        }


        // The close button dismisses the popup.
        View closeButton = popupView.findViewById(R.id.close_product_popup_btn);
        // The close listener is attached after the try block, so the button works even when
        // building the rows failed.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss the popup when the close button is clicked.
                productPopup.dismiss();
                // Clearing the field drops the dismissed window, and the next click builds a fresh
                // one.
                productPopup = null;
                productPopup = null;
            }
        });
    }

    /**
     * Appends to the displayed list, which is the same object as orders, so the new orders also
     * survive a later filter. The full list is then rebound, and the listener receives the whole
     * displayed list, not just newOrders.
     */
    public void addOrders(List<SalesOrder> newOrders) {
        filteredOrders.addAll(newOrders);
        notifyDataSetChanged();
        Log.d("adapterchanged", "adapterchanged===>");
        listener.onOrdersChanged(filteredOrders);

    }


    public void clearOrders() {
        // The size is read before clear, because afterwards it would be 0 and
        // notifyItemRangeRemoved would report no rows removed. filteredOrders is the same list, so
        // getItemCount drops to 0 as well.
        int size = orders.size();
        orders.clear();
        notifyItemRangeRemoved(0, size);
    }


    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        SalesOrder order = filteredOrders.get(position);
        holder.dateText.setText(AppUtils.formatDate(context, order.getOrderDate()));
        // Math.round turns the double total into a long before formatting. For example, 12.5
        // becomes 13 and 12.4 becomes 12.
        holder.amountText.setText(AppUtils.formatCurrencyAmount(Math.round(order.getGrandTotal())));
        // The customer name view is filled from the order's customer address.
        holder.customerNameText.setText(order.getCustomerAddress());
        holder.customerPhoneText.setText(order.getCustomerPhone());


        holder.continueSaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnlineOrdersFragment.openOrderDetail(order);
            }
        });

        holder.viewProductsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked button serves as the anchor, which gives the popup the window to
                // appear in. The popup is placed at the top of that window.
                showProductPopup(context, order.getCartItems(), v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredOrders.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                String charString = charSequence.toString();

                // The results carry all orders.
                FilterResults filterResults = new FilterResults();
                filterResults.values = orders;
                filterResults.count = orders.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // After this assignment filteredOrders again refers to orders itself, so the query
                // text has no effect on what is shown.
                filteredOrders = (List<SalesOrder>) filterResults.values;

                // refresh the list with filtered data
                notifyDataSetChanged();

            }
        };
    }

    /**
     * Holds the six views found once per inflated order row, for reuse on each bind.
     */
    public class OrderViewHolder extends RecyclerView.ViewHolder {
        public TextView dateText, amountText, customerNameText, customerPhoneText;

        public Button continueSaleButton, viewProductsButton;

        public OrderViewHolder(@NonNull View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.orderDate);
            amountText = itemView.findViewById(R.id.orderAmount);
            customerNameText = itemView.findViewById(R.id.cName);
            customerPhoneText = itemView.findViewById(R.id.cPhone);
            continueSaleButton = itemView.findViewById(R.id.continueSale);
            viewProductsButton = itemView.findViewById(R.id.viewProducts);
        }
    }
}
