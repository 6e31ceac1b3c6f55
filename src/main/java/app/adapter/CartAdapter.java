/*
 * Shows the SalesOrder's cart items as rows of name, quantity and amount. The adapter keeps no
 * list of its own: it reads getCartItems on every bind and count, so the rows follow whatever the
 * order holds when it is refreshed.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Product;
import app.model.SalesOrder;
import app.util.AppUtils;

import com.galla.app.R;

/**
 * Lists the cart's lines with name, quantity and amount. It registers itself with the cart, whose
 * updateViews refreshes it.
 */
public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {

    private Context context;
    private SalesOrder salesOrder;

    public CartAdapter(Context context, SalesOrder salesOrder) {
        this.context = context;
        this.salesOrder = salesOrder;
        // Registers this adapter with the order during construction, so the order can reach it
        // before any row is shown.
        salesOrder.setAdapter(this);
    }

    public class CartViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout foregroundContainer;
        public TextView nameText;
        public TextView qtyText;
        public TextView amountText;

        public CartViewHolder(View v) {
            super(v);
            foregroundContainer = v.findViewById(R.id.cart_item_foreground);
            nameText = v.findViewById(R.id.cart_item_name);
            qtyText = v.findViewById(R.id.cart_item_qty);
            amountText = v.findViewById(R.id.cart_item_amount);
        }
    }

    @Override
    public CartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CartViewHolder(LayoutInflater.from(context).inflate(R.layout.cart_item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(CartViewHolder holder, int position) {
        // position indexes the order's current cart list, so that list must not change size
        // between getItemCount and binding unless the adapter is refreshed.
        Product product = salesOrder.getCartItems().get(position);
        holder.nameText.setText(product.getSlug());
        // Quantity text is the qty_txt string, a space, and getDiscount formatted by
        // AppUtils.formatQuantity.
        holder.qtyText.setText(context.getString(R.string.qty_txt) + " " + AppUtils.formatQuantity(product.getDiscount(), context));
        // The row amount is getPrice times getDiscount, so 2.5 and 4 give 10.0 before formatting
        // with the currency symbol.
        holder.amountText.setText(AppUtils.formatPriceWithSymbol(product.getPrice() * product.getDiscount(), context));
    }

    @Override
    public int getItemCount() {
        // The count is read live from the order, matching the list that onBindViewHolder indexes.
        return salesOrder.getCartItems().size();
    }
}
