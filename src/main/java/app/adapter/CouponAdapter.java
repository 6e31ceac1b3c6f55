/*
 * Shows a list of coupons in a RecyclerView, with a title, a description and either an apply or a
 * clear button on each row. The row whose position equals selectedPosition shows the clear button,
 * and every other row shows the apply button. Callers move the selection through
 * setSelectedPosition, which rebinds every row. Button clicks pass the coupon, the context and the
 * row position to static methods of CouponDialogFragment. The filter hands its resulting list to
 * the OnCouponsFilteredListener given at construction.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galla.app.R;
import com.fenbetia.view.CouponDialogFragment;

import app.model.Coupon;

import java.util.ArrayList;
import java.util.List;

public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponViewHolder> implements Filterable {

    /**
     * Callback through which publishResults hands over the list the adapter ended up with. It is
     * called without a null check, so the listener passed to the constructor must not be null.
     */
    public interface OnCouponsFilteredListener {
        void onCouponsFiltered(List<Coupon> coupons);
    }

    private Context context;
    private List<Coupon> coupons;

    /**
     * Starts as the very same list object as coupons, not a copy, so until a filter publishes
     * values, any change to that list is seen through both fields.
     */
    private List<Coupon> filteredCoupons;
    private OnCouponsFilteredListener listener;

    /**
     * -1 matches no row position, so by default every row shows its apply button.
     */
    int selectedPosition = -1;

    public CouponAdapter(Context context, List<Coupon> coupons, OnCouponsFilteredListener listener) {
        this.context = context;
        this.listener = listener;
        this.coupons = coupons;
        this.filteredCoupons = coupons;

    }

    @NonNull
    @Override
    public CouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.coupon_adapter_view, parent, false);
        return new CouponViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull CouponViewHolder holder, int position) {
        Coupon coupon = filteredCoupons.get(position);
        holder.nameText.setText(coupon.getTitle());
        holder.descriptionText.setText(coupon.getDescription());

        // Both branches set both buttons because view holders are recycled. Without the else, a
        // row that was once selected would keep its clear button after being rebound to another
        // coupon.
        if (selectedPosition == position) {
            holder.applyButton.setVisibility(View.GONE);
            holder.clearButton.setVisibility(View.VISIBLE);
        } else {
            holder.applyButton.setVisibility(View.VISIBLE);
            holder.clearButton.setVisibility(View.GONE);
        }

        holder.applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("itemClicked", "onClick: " + coupon.getTitle());
                // The position captured at bind time is passed along, so it names the row as it
                // was when last bound.
                CouponDialogFragment.applyCoupon(coupon, context, position);
            }
        });
        holder.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("itemClicked", "onClick: " + coupon.getTitle());
                CouponDialogFragment.removeCoupon(context);
            }
        });
    }

    /**
     * notifyDataSetChanged rebinds every row rather than only the new one, which is what puts the
     * previously selected row back to its apply button. Passing -1 clears the selection.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return filteredCoupons.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                String charString = charSequence.toString();
                Log.d("charString", charString);

                FilterResults filterResults = new FilterResults();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // filteredCoupons takes whatever list the results carry, if any, and the listener
                // receives that same list.
                if (filterResults.values != null) {
                    filteredCoupons = (ArrayList<Coupon>) filterResults.values;
                }
                Log.d("adapterchanged", "adapterchanged");

                // The listener is told even when the results carried no values, and then it
                // receives the unchanged list.
                listener.onCouponsFiltered(filteredCoupons);
            }
        };
    }

    /**
     * Holds the four views found once per inflated row, so binding does not repeat the lookups.
     */
    public class CouponViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText, descriptionText;

        public Button applyButton, clearButton;

        public CouponViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name);
            descriptionText = itemView.findViewById(R.id.coupon_description);
            applyButton = itemView.findViewById(R.id.apply_coupon_btn);
            clearButton = itemView.findViewById(R.id.clear_coupon_btn);
        }
    }
}
