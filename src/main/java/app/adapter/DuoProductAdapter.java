/*
 * Lays out products two per RecyclerView row. Row p covers products 2p and 2p+1. getItemCount
 * rounds up, so an odd final product gets a row whose second box is hidden. Each box shows an
 * Order's email, note and formatted tax, and loads its image with Glide from the tracking number.
 * Tapping a box reloads the product from ProductStore, by id and then by barcode, and opens a
 * PriceSelectionPopup that adds to the shared cart.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galla.app.R;

import java.util.List;

import app.database.ProductStore;
import app.model.Order;
import app.model.SalesOrder;
import app.util.AppUtils;
import app.util.PriceSelectionPopup;

public class DuoProductAdapter extends RecyclerView.Adapter<DuoProductAdapter.DuoProductViewHolder> {

    private Context context;
    private List<Order> products;
    /**
     * Passed to every popup, so a selection from any box lands in the same SalesOrder.
     */
    private SalesOrder cart;
    private Activity activity;

    public DuoProductAdapter(Context context, SalesOrder cart, List<Order> products, Activity activity) {
        this.products = products;
        this.cart = cart;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(DuoProductViewHolder holder, final int position) {
        // Dynamically calculate the sublist based on the position
        final List<Order> pair = products.subList(position * 2, Math.min(position * 2 + 2, products.size()));

        // Set details for the first product
        holder.firstNameText.setText(pair.get(0).getEmail());
        holder.firstBarcodeText.setText(pair.get(0).getNote());
        holder.firstOriginalPriceText.setText(AppUtils.formatCurrencyAmount(pair.get(0).getTax()));
        // Only the original price is shown; the discounted price view is always hidden.
        holder.firstDiscountedPriceText.setVisibility(View.GONE);

        // Load image for the first product, with a placeholder while loading
        com.bumptech.glide.request.BaseRequestOptions firstImageRequest = (com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(context)
                .load(pair.get(0).getTrackingNumber())
                .placeholder(R.drawable.placeholder_product);
        // Caches both source and transformed images on disk; the same strategy is reused for the
        // second box.
        com.bumptech.glide.load.engine.DiskCacheStrategy cacheStrategy = com.bumptech.glide.load.engine.DiskCacheStrategy.ALL;
        ((com.bumptech.glide.RequestBuilder) firstImageRequest.diskCacheStrategy(cacheStrategy))
                .into(holder.firstLogo);

        holder.firstContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The stored Order is not used directly: a fresh copy is looked up by id, falling
                // back to the barcode held in note, and a toast is shown if both lookups return
                // null.
                Order product = ProductStore.getProductById(context,pair.get(0).getOrderId());

                if (product == null) {
                    product = ProductStore.getProductByBarcode(context,pair.get(0).getNote());
                }
                if (product != null) {
                    PriceSelectionPopup popup = new PriceSelectionPopup();
                    popup.showPriceOptions(activity, view, product, cart, null , context);
                }
                else {
                    AppUtils.showStyledToast(context.getApplicationContext(), "Unable to add product !");
                }

            }
        });

        // Set details for the second product if it exists
        if (pair.size() > 1) {
            holder.secondContainer.setVisibility(View.VISIBLE);
            holder.secondNameText.setText(pair.get(1).getEmail());
            holder.secondBarcodeText.setText(pair.get(1).getNote());
            holder.secondOriginalPriceText.setText(AppUtils.formatCurrencyAmount(pair.get(1).getTax()));
            holder.secondDiscountedPriceText.setVisibility(View.GONE);

            // Load image for the second product, with a placeholder while loading
            ((com.bumptech.glide.RequestBuilder) ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(context)
                    .load(pair.get(1).getTrackingNumber())
                    .placeholder(R.drawable.placeholder_product))
                    .diskCacheStrategy(cacheStrategy))
                    .into(holder.secondLogo);

            holder.secondContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Order product = ProductStore.getProductById(context,pair.get(1).getOrderId());

                    if (product == null) {
                        product = ProductStore.getProductByBarcode(context,pair.get(1).getNote());
                    }

                    if (product != null) {
                        PriceSelectionPopup popup = new PriceSelectionPopup();
                        popup.showPriceOptions(activity, view, product, cart, null, context);
                    }
                    else
                    {
                        AppUtils.showStyledToast(context.getApplicationContext(), "Unable to add product !");
                    }
                }

            });
        } else {
            holder.secondContainer.setVisibility(View.GONE); // Hide the second box if no product
        }
    }

    @Override
    public DuoProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_box_duo, parent, false);
        return new DuoProductViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Rows are counted by rounding up: 5 products give ceil(2.5) = 3 rows, and 0 products give
        // 0.
        return (int) Math.ceil(products.size() / 2.0); // There are 2 items per row, so this will be the total number of rows
    }

    class DuoProductViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout firstContainer;
        private ImageView firstLogo;
        private TextView firstNameText;
        private TextView firstBarcodeText;
        private TextView firstOriginalPriceText;
        private TextView firstDiscountedPriceText;

        private LinearLayout secondContainer;
        private ImageView secondLogo;
        private TextView secondNameText;
        private TextView secondBarcodeText;
        private TextView secondOriginalPriceText;
        private TextView secondDiscountedPriceText;

        DuoProductViewHolder(View itemView) {
            super(itemView);

            firstContainer = itemView.findViewById(R.id.product_container);
            firstLogo = itemView.findViewById(R.id.product_logo_image_view);
            RelativeLayout firstDiscountContainer = itemView.findViewById(R.id.product_discount_container);
            TextView firstDiscountText = itemView.findViewById(R.id.product_discount_text_view);
            firstNameText = itemView.findViewById(R.id.product_name_text_view);
            firstBarcodeText = itemView.findViewById(R.id.product_barcode_text_view);
            firstOriginalPriceText = itemView.findViewById(R.id.product_original_price_text_view);
            firstDiscountedPriceText = itemView.findViewById(R.id.product_discounted_price_text_view);

            secondContainer = itemView.findViewById(R.id.product2_container);
            secondLogo = itemView.findViewById(R.id.product2_logo_image_view);
            RelativeLayout secondDiscountContainer = itemView.findViewById(R.id.product2_discount_container);
            TextView secondDiscountText = itemView.findViewById(R.id.product2_discount_text_view);
            secondNameText = itemView.findViewById(R.id.product2_name_text_view);
            secondBarcodeText = itemView.findViewById(R.id.product2_barcode_text_view);
            secondOriginalPriceText = itemView.findViewById(R.id.product2_original_price_text_view);
            secondDiscountedPriceText = itemView.findViewById(R.id.product2_discounted_price_text_view);

        }
    }
}
