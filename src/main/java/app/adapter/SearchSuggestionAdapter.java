/*
 * Supplies product suggestions for an autocomplete field. Its filter asks
 * ProductStore.searchProducts for matches to the typed text and replaces the adapter's contents
 * with them. Each suggestion row shows a shortened barcode and name, plus a thumbnail that Glide
 * loads from getTrackingNumber. When a suggestion is chosen, the product's name becomes the input
 * text. ArrayAdapter stores the list given to the constructor and getView reads rows from
 * products, so that one list is both the adapter's storage and the source of the rows.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galla.app.R;

import app.database.ProductStore;
import app.model.Order;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class SearchSuggestionAdapter extends ArrayAdapter<Order> {

    Context context;
    List<Order> matchedProducts;
    /**
     * The constructor's list, which ArrayAdapter also uses as its storage. The clear and add calls
     * in publishResults therefore change it, which is how getView sees the new suggestions, and it
     * must be a mutable list.
     */
    List<Order> products;

    public SearchSuggestionAdapter(Context context, int layoutResource, int textViewResourceId, List<Order> products) {

        // The layout and text view ids go to ArrayAdapter, but getView below inflates its own row
        // layout and does not use them.
        super(context, layoutResource, textViewResourceId, products);
        // in constructor, we initialize our member variables
        this.context = context;
        this.products = products;
        List<Order> items = new ArrayList<>(products);
        this.matchedProducts = new ArrayList<>();

    }

    @Override
    public Filter getFilter() {
        // The same filter instance is returned on each call.
        return suggestionFilter;
    }

    Filter suggestionFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // The chosen suggestion's name, read through getEmail, is what ends up in the input
            // field.
            return ((Order) resultValue).getEmail();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                matchedProducts.clear();
                FilterResults filterResults = new FilterResults();
                // The search runs with a limit argument of 8, and runs a second time to fill in
                // count.
                filterResults.values = ProductStore.searchProducts(context, constraint.toString(), 8);
                filterResults.count = ProductStore.searchProducts(context, constraint.toString(), 8).size();
                return filterResults;
            } else {
                // A null constraint gives results with no values and a count of 0, which
                // publishResults ignores.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            List<Order> filterList = (ArrayList<Order>) results.values;

            // When nothing matches, the adapter keeps the previous suggestions instead of being
            // emptied.
            if (results.count > 0) {
                clear();
                for (Order item : filterList) {
                    add(item);
                    notifyDataSetChanged();
                }
            }
        }
    };


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // convertView is reused whenever it is offered, so a row layout is inflated only when no
        // view can be recycled.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.search_suggestion_row, parent, false);
        }

        // Rows are read from products, which holds the suggestions added by publishResults because
        // it is the adapter's storage.
        Order product = products.get(position);
        if (product != null) {

            TextView productBarcode = view.findViewById(R.id.barcode_text_view);
            if (productBarcode != null) {
                String productBarcodeString = product.getNote();
                // Text of 10 or more characters is cut to its first 10 and marked with "..". For
                // example, "1234567890123" becomes "1234567890..", and a string of exactly 10
                // characters also gets the marker.
                if (productBarcodeString.length() >= 10) {
                    productBarcodeString = productBarcodeString.substring(0, 10) + "..";
                }
                productBarcode.setText(productBarcodeString);
            }
            TextView productName = view.findViewById(R.id.lbl_name);
            if (productName != null) {
                String productNameString = product.getEmail();
                if (productNameString.length() >= 10) {
                    productNameString = productNameString.substring(0, 10) + "..";
                }
                productName.setText(productNameString);
            }

            ImageView productImage = view.findViewById(R.id.thumbnail);
            if (productImage != null) {
                String productImageString = product.getTrackingNumber();
                // The getTrackingNumber value is loaded as the image source, with a placeholder
                // shown while it loads. DiskCacheStrategy.ALL caches both the original data and
                // the resized image.
                Glide.with(context).load(productImageString)
                        .placeholder(R.drawable.placeholder_product)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(productImage);
            }
        }
        return view;
    }

}
