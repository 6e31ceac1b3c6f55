/*
 * Shows one product per RecyclerView row with its name, barcode and formatted price, and loads its
 * image with Glide from the tracking number. Tapping a row reloads the product from ProductStore,
 * by id and then by barcode, and opens a PriceSelectionPopup that adds it to the shared cart. A
 * toast is shown when neither lookup finds the product.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

    private List<Order> products;
    private SalesOrder cart;
    private Context context;
    private Activity activity;

    public ProductAdapter(Context context, SalesOrder cart, List<Order> products, Activity activity) {
        this.products = products;
        this.cart = cart;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        // final so the click listener below can capture this row's Order.
        final Order product = products.get(position);
        holder.nameText.setText(product.getEmail());
        holder.barcodeText.setText(product.getNote());
        holder.originalPriceText.setText(AppUtils.formatCurrencyAmount(product.getTax()));
        // The discounted price view is always hidden; only the original price appears.
        holder.discountedPriceText.setVisibility(View.GONE);


        // Load the product image, with a placeholder while loading
        ((com.bumptech.glide.RequestBuilder) ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(context)
                .load(product.getTrackingNumber())
                .placeholder(R.drawable.placeholder_product))
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                .into(holder.logoImage);

        // The whole row is the tap target; the listener is replaced on each bind so it refers to
        // the current product.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh copy is looked up by id, with the barcode held in note as the fallback.
                Order thisProduct = ProductStore.getProductById(context,product.getOrderId());

                if (thisProduct == null) {
                    thisProduct = ProductStore.getProductByBarcode(context,product.getNote());
                }

                if (thisProduct != null) {
                    PriceSelectionPopup popup = new PriceSelectionPopup();
                    popup.showPriceOptions(activity, view, thisProduct, cart, null , context);
                }
                else
                {
                    AppUtils.showStyledToast(context.getApplicationContext(), "Unable to add product !");
                }

            }
        });
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_box, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    class ProductViewHolder extends RecyclerView.ViewHolder {

        private ImageView logoImage;
        private TextView nameText;
        private TextView barcodeText;
        private TextView originalPriceText;
        private TextView discountedPriceText;


        ProductViewHolder(View itemView) {
            super(itemView);
            logoImage = itemView.findViewById(R.id.product_logo_image_view);

            RelativeLayout discountContainer = itemView.findViewById(R.id.product_discount_container);
            TextView discountText = itemView.findViewById(R.id.product_discount_text_view);
            nameText = itemView.findViewById(R.id.product_name_text_view);
            barcodeText = itemView.findViewById(R.id.product_barcode_text_view);
            originalPriceText = itemView.findViewById(R.id.product_original_price_text_view);
            discountedPriceText = itemView.findViewById(R.id.product_discounted_price_text_view);
        }
    }
}
