/*
 * Lists products, held as Order objects, in a RecyclerView and lets the user put them on the
 * current bill held by AllProductsFragment. Each row shows either an add-to-bill button or a
 * quantity stepper, chosen by asking AllProductsFragment whether the product is on the bill. The
 * stepper's text is read back from AllProductsFragment after each change. Each successful bill
 * change is reported to OnProductChangedListener with the product. The filter narrows the list by
 * name or barcode and replaces the displayed list with the result.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galla.app.R;
import com.fenbetia.view.AllProductsFragment;

import app.model.Order;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductViewHolder> implements Filterable {

    /**
     * Called after a successful add or quantity change, with the product that changed. It is
     * called without a null check, so the listener must not be null.
     */
    public interface OnProductChangedListener {
        void onProductChanged(Order product);
    }

    private Context context;
    private List<Order> products;

    /**
     * Same list object as products until the first filter result is published.
     */
    private List<Order> filteredProducts;
    private OnProductChangedListener listener;

    public ProductListAdapter(Context context, List<Order> products, OnProductChangedListener listener) {
        this.context = context;
        this.listener = listener;
        this.products = products;
        this.filteredProducts = products;

    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_row_item, parent, false);
        return new ProductViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        Order product = filteredProducts.get(position);
        // The bill, not the row, decides which controls show, so rebinding always reflects the
        // bill's current state.
        boolean containsProduct = AllProductsFragment.containsProduct(product);
        if (containsProduct) {
            holder.addToBillLayout.setVisibility(View.GONE);
            holder.updateQuantityLayout.setVisibility(View.VISIBLE);
            Integer quantity = AllProductsFragment.getBillQuantity(product);
            if (quantity != null) {
                holder.quantityText.setText(quantity.toString());
            } else {
                AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
            }
        } else {
            holder.addToBillLayout.setVisibility(View.VISIBLE);
            holder.updateQuantityLayout.setVisibility(View.GONE);
            // Reset to 1 because a recycled holder may still show another product's quantity.
            holder.quantityText.setText("1");
        }
        holder.nameText.setText(product.getEmail());


        // An empty barcode hides the label instead of showing the prefix on its own.
        if (product.getNote().equals("")) {
            holder.barcodeText.setVisibility(View.GONE);
        } else {
            holder.barcodeText.setVisibility(View.VISIBLE);
            holder.barcodeText.setText(context.getResources().getString(R.string.product_barcode) + " " + product.getNote());
        }
        // The price label is filled from getTax, and the tax label from getGrandTotal followed by
        // a percent sign.
        holder.priceText.setText(context.getResources().getString(R.string.rs_sign) + " " + product.getTax());
        holder.taxText.setText(context.getResources().getString(R.string.product_tax) + " " + String.valueOf(product.getGrandTotal() + " %"));
        holder.inventoryText.setText(context.getResources().getString(R.string.order_item_qty) + " : " + product.getItemCount());
        // Edit is offered only when AppUtils.canEditItems allows it for this context.
        holder.editButton.setVisibility(AppUtils.canEditItems(context) ? View.VISIBLE : View.GONE);


        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AllProductsFragment.showEditProductPopup(product);
            }
        });


        holder.addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a true result switches the row to the stepper and notifies the listener,
                // and on false the row stays as it was. The quantity text keeps the value set
                // during binding.
                boolean isAlreadyAdded = AllProductsFragment.addToBill(product);
                if (isAlreadyAdded) {
                    listener.onProductChanged(product);
                    Boolean isProductExists = AllProductsFragment.containsProduct(product);
                    holder.addToBillLayout.setVisibility(View.GONE);
                    holder.updateQuantityLayout.setVisibility(View.VISIBLE);

                }
                Log.d("isAlreadyAdded", "onClick: " + isAlreadyAdded);

            }
        });

        holder.removeQuantityImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isProductQuantityUpdated = AllProductsFragment.updateBillQuantity(product, "remove");
                Log.d("ProductQuantityUpdated", "onClick: " + isProductQuantityUpdated);
                // The early returns limit the toast to the failure cases: either the update
                // returned false, or the product is still on the bill but has no quantity.
                if (isProductQuantityUpdated) {
                    listener.onProductChanged(product);
                    Boolean isProductExists = AllProductsFragment.containsProduct(product);
                    // When removing a unit takes the product off the bill, the row goes back to
                    // the add button.
                    if(!isProductExists){
                        holder.addToBillLayout.setVisibility(View.VISIBLE);
                        holder.updateQuantityLayout.setVisibility(View.GONE);
                        return;
                    }
                    Integer quantity = AllProductsFragment.getBillQuantity(product);

                    if (quantity != null) {
                        holder.quantityText.setText(quantity.toString());
                        return;
                    }

                }
                AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
            }
        });

        holder.addQuantityImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like removal, except the product never leaves the bill here, so only the
                // quantity text is refreshed.
                boolean isProductQuantityUpdated = AllProductsFragment.updateBillQuantity(product, "add");
                if (isProductQuantityUpdated) {
                    listener.onProductChanged(product);
                    Integer quantity = AllProductsFragment.getBillQuantity(product);
                    if (quantity != null) {
                        holder.quantityText.setText(quantity.toString());
                        return;
                    }

                }
                AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
            }
        });


    }

    @Override
    public int getItemCount() {
        return filteredProducts.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                String charString = charSequence.toString();
                List<Order> result;
                // An empty query shows the products list object itself rather than a copy.
                if (charString.isEmpty()) {
                    result = products;
                } else {
                    List<Order> filteredList = new ArrayList<>();
                    for (Order row : products) {
                        // match on name (case-insensitive) or barcode
                        if (row.getEmail().toLowerCase().contains(charString.toLowerCase()) || row.getNote().contains(charSequence)) {
                            filteredList.add(row);
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                filteredProducts = (ArrayList<Order>) filterResults.values;

                // refresh the list with filtered data
                notifyDataSetChanged();
            }
        };
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText, priceText, inventoryText;

        public TextView barcodeText, taxText;
        public Button editButton, addToCartButton;

        public LinearLayout addToBillLayout;
        public LinearLayout updateQuantityLayout;

        public TextView quantityText;
        public ImageView removeQuantityImage;
        public ImageView addQuantityImage;

        public ProductViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name);
            priceText = itemView.findViewById(R.id.price);
            taxText = itemView.findViewById(R.id.tax);
            barcodeText = itemView.findViewById(R.id.barcode);
            editButton = itemView.findViewById(R.id.editProduct);
            Button deleteButton = itemView.findViewById(R.id.deleteProduct);
            addToCartButton = itemView.findViewById(R.id.add_item_to_cart);
            inventoryText = itemView.findViewById(R.id.itemInventory);
            quantityText = itemView.findViewById(R.id.cart_product_qty_text_view);
            removeQuantityImage = itemView.findViewById(R.id.cart_delete_product_qty_btn_image_view);
            addQuantityImage = itemView.findViewById(R.id.cart_add_product_qty_btn_image_view);

            // These two layouts are toggled so that exactly one of them is visible on a bound row.
            addToBillLayout = itemView.findViewById(R.id.add_to_bill_button);
            updateQuantityLayout = itemView.findViewById(R.id.update_product_qty_btn_image_view);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }
}
