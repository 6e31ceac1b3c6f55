/*
 * Shows Order rows as products that can be put in a stock request cart, which is kept through
 * StockRequestFragment's static methods. Each bind shows either the add layout or the quantity
 * stepper, depending on isInCart. Add, minus, plus, remove and Enter in the quantity field each
 * call a fragment method. Add, minus and plus also swap the layouts or refresh the count
 * themselves, and CartListener is told only after add, minus or plus succeed. The filter narrows
 * allItems by email or note into visibleItems.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Order;
import app.util.AppUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galla.app.R;
import com.fenbetia.view.StockRequestFragment;

import java.util.ArrayList;
import java.util.List;

public class StockRequestAdapter   extends RecyclerView.Adapter<StockRequestAdapter.StockRequestViewHolder> implements Filterable {

    private Context context;
    private StockRequestAdapter.CartListener listener;
    /**
     * allItems holds every order; visibleItems holds whatever the filter last published and starts
     * as the same list.
     */
    private List<Order> allItems;
    private List<Order> visibleItems;

    public StockRequestAdapter(Context context, List<Order> allItems,StockRequestAdapter.CartListener listener) {
        this.context = context;
        this.listener = listener;
        this.allItems = allItems;
        this.visibleItems = allItems;
    }

    /**
     * Receives the order after an add or a plus or minus change reports success; remove and Enter
     * do not call it.
     */
    public interface CartListener {
        void onItemChanged(Order cart);
    }




    /** Custom ViewHolder that maps layout elements via the xml layout file */
    public class StockRequestViewHolder extends RecyclerView.ViewHolder{
        public ImageView thumbnailImage;
        public TextView nameText;
        public TextView priceText;
        public Button removeButton;
        public Button addButton;
        public ImageView quantityMinusImage,quantityPlusImage;
        public EditText quantityEdit;
        public LinearLayout addToBillLayout,quantityLayout;

        public StockRequestViewHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.name);
            thumbnailImage = v.findViewById(R.id.thumbnail);
            priceText = v.findViewById(R.id.framePrice);
            removeButton = v.findViewById(R.id.removeProduct);
            addButton= v.findViewById(R.id.add_item_to_cart);
            quantityEdit=v.findViewById(R.id.cart_product_qty_text_view);
            quantityMinusImage=v.findViewById(R.id.cart_delete_product_qty_btn_image_view);
            quantityPlusImage=v.findViewById(R.id.cart_add_product_qty_btn_image_view);
            addToBillLayout=v.findViewById(R.id.add_to_bill_button);
            quantityLayout=v.findViewById(R.id.update_product_qty_btn_image_view);
        }
    }

    @Override
    public void onBindViewHolder(StockRequestViewHolder viewHolder, int i) {
        final Order order = visibleItems.get(i);

        // Both layouts are set on every bind because recycled holders keep the visibility of their
        // last order.
        if(StockRequestFragment.isInCart(order)) {
            viewHolder.addToBillLayout.setVisibility(View.GONE);
            viewHolder.quantityLayout.setVisibility(View.VISIBLE);
            // A null quantity for an order in the cart shows an error toast and leaves the field
            // text unchanged.
            Integer quantity=StockRequestFragment.getCartQuantity(order);
            if(quantity != null) {
                viewHolder.quantityEdit.setText(quantity.toString());
            }else {
                AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
            }
        }else {
            viewHolder.addToBillLayout.setVisibility(View.VISIBLE);
            viewHolder.quantityLayout.setVisibility(View.GONE);
            // Resets the field so a recycled row does not show another order's count.
            viewHolder.quantityEdit.setText("1");
        }

        viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only asks the fragment to remove the order; this handler changes no layout
                // itself.
                StockRequestFragment.removeFromCart(order);
            }
        });

        // Emails of 20 characters or more keep the first 20 and gain "..", so an email of exactly
        // 20 characters also shows "..".
        String email = order.getEmail();
        if(email.length() >= 20 ) {
            email = email.substring(0, 20) + "..";
        }

        viewHolder.nameText.setText(email);
        // The price shown is the order's tax value, placed after the currency symbol by
        // buildStyledLabel.
        viewHolder.priceText.setText(
                AppUtils.buildStyledLabel(
                        AppUtils.getCurrencySymbol(context),
                        String.valueOf(order.getTax())
                ),
                TextView.BufferType.SPANNABLE
        );

        // The image is loaded from the tracking number value, with a placeholder until it arrives,
        // and Glide's ALL strategy caches both the source data and the decoded image on disk.
        RequestBuilder<Drawable> requestBuilder = Glide.with(this.context).load(order.getTrackingNumber())
                .placeholder( R.drawable.placeholder_product).diskCacheStrategy(DiskCacheStrategy.ALL);


        requestBuilder.into(viewHolder.thumbnailImage);

        // Android calls onKey for both key down and key up, so only key down sends the quantity.
        // Empty or non-numeric text shows an error and sends nothing. Returning false lets the
        // EditText handle the key as well.
        viewHolder.quantityEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)  {
                    Integer quantity;
                    try {
                        quantity = Integer.parseInt(viewHolder.quantityEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
                        return false;
                    }
                    // Only a successful update clears focus and hides the keyboard; on failure the
                    // typed text stays for correction.
                    boolean isQuantityUpdated = StockRequestFragment.setProductQuantity(order, quantity);

                    if (isQuantityUpdated) {
                        viewHolder.quantityEdit.clearFocus();
                        AppUtils.hideKeyboard(context, viewHolder.quantityEdit);
                    }
                }
                return false;
            }
        });

        viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true result is treated as success: the listener is told and the row switches
                // to the quantity stepper without waiting for a rebind.
                boolean isAlreadyAdded = StockRequestFragment.addToCart(order);

                if(isAlreadyAdded) {
                    listener.onItemChanged(order);
                    boolean isAddedItem = StockRequestFragment.isInCart(order);

                    viewHolder.addToBillLayout.setVisibility(View.GONE);
                    viewHolder.quantityLayout.setVisibility(View.VISIBLE);
                }
                Log.d("isAlreadyAdded", "onClick: "+isAlreadyAdded);
            }
        });


        viewHolder.quantityMinusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success, an order that is no longer in the cart gets the add layout back;
                // otherwise the new count is read from the fragment and shown.
                boolean isQuantityUpdated = StockRequestFragment.changeCartQuantity(order, "remove" );
                Log.d("ProductQuantityUpdated", "onClick: "+isQuantityUpdated);
                if(isQuantityUpdated) {
                    listener.onItemChanged(order);

                    AppUtils.showStyledToast(context, context.getResources().getString(R.string.item_removed_from_list  ));

                    boolean isAddedItem = StockRequestFragment.isInCart(order);
                    if(!isAddedItem) {
                        viewHolder.addToBillLayout.setVisibility(View.VISIBLE);
                        viewHolder.quantityLayout.setVisibility(View.GONE);
                    } else {
                        Integer quantity= StockRequestFragment.getCartQuantity(order);
                        if(quantity != null) viewHolder.quantityEdit.setText(quantity.toString());
                        else {
                            AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
                        }
                    }
                }else {
                    AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
                }
            }
        });

        viewHolder.quantityPlusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the minus button, but the row always stays on the stepper, since an
                // added unit keeps the order in the cart.
                boolean isQuantityUpdated = StockRequestFragment.changeCartQuantity(order, "add" );
                Log.d("ProductQuantityUpdated", "onClick: "+isQuantityUpdated);
                if(isQuantityUpdated){
                    listener.onItemChanged(order);
                    AppUtils.showStyledToast(context, context.getResources().getString(R.string.item_qty_updated));

                    Integer quantity=  StockRequestFragment.getCartQuantity(order);
                    if(quantity != null) viewHolder.quantityEdit.setText(quantity.toString());
                    else {
                        AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
                    }
                }else {
                    AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
                }
            }
        });
    }

    @Override
    public StockRequestAdapter.StockRequestViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater= LayoutInflater.from(viewGroup.getContext());
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.stock_req_frame_row, viewGroup, false);
        return new StockRequestAdapter.StockRequestViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * An empty query returns allItems itself. Otherwise a new list keeps orders whose email
     * contains the query ignoring case or whose note contains it exactly as typed; e.g. "ab"
     * matches the email "Abc@x" but only a note containing lowercase "ab".
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<Order> resultList;

                if (charString.isEmpty()) {
                    resultList = allItems;
                } else {
                    List<Order> filteredList = new ArrayList<>();
                    for (Order item : allItems) {
                        if (
                                item.getEmail().toLowerCase().contains(charString.toLowerCase()) ||
                                        item.getNote().contains(charSequence)
                                ) {
                            filteredList.add(item);
                        }
                    }

                    resultList = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the visible list, so onBindViewHolder and getItemCount now index the
                // filtered result.
                visibleItems = (ArrayList<Order>) filterResults.values;

                // refresh the list with filtered data
                notifyDataSetChanged();
            }
        };
    }
}
