/*
 * Shows each category's key as one platform list row and turns a tap into a call to
 * BillingFragment.openProduct with that row's Attribute. The list is the caller's own, held by
 * reference, so changes to it appear only after the adapter is notified.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenbetia.view.BillingFragment;

import java.util.List;

import app.model.Attribute;

/**
 * Lists the categories (Attribute: key is the name) on the billing screen; tapping one shows its
 * products through BillingFragment.openProduct.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private Context context;
    private List<Attribute> categories;

    public interface CategoryListener {
        void onCategoriesChanged(List<Attribute> categories);
    }

    public CategoryAdapter(Context context, List<Attribute> categories, CategoryListener listener) {
        this.context = context;
        this.categories = categories;
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;

        public CategoryViewHolder(View v) {
            super(v);
            // text1 is the single TextView id in the platform layout simple_list_item_1 that is
            // inflated below.
            nameText = v.findViewById(android.R.id.text1);
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new CategoryViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        // The Attribute is final so the click listener can capture it. A recycled holder gets a
        // new listener on each bind, so a tap opens the category the row currently shows.
        final Attribute category = categories.get(position);
        holder.nameText.setText(category.getKey());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is a static call through BillingFragment's class; the adapter holds no
                // fragment instance.
                BillingFragment.openProduct(category);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
