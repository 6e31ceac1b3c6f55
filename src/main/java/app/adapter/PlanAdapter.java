/*
 * Shows plan cards built from Cart objects in a RecyclerView, each with a coloured name, a price,
 * feature lines, a monthly or yearly switch and a buy button. onBindViewHolder fills each card
 * from Cart getters and wires two handlers. The switch rewrites the cart's price using
 * discountedPrice. The buy button adds a percentage from percentOf and passes the totals to
 * PlanListener. visibleItems and allItems are the same list object throughout, so addPlans grows
 * both, and planFeatures decides whether cards show the lock overlay.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Cart;
import app.util.AppUtils;

import com.galla.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder> implements Filterable {

    private Context context;
    private PlanAdapter.PlanListener listener;
    private List<Cart> visibleItems;
    private List<Cart> allItems;
    /**
     * Starts empty, so no card is locked until addPlans supplies an array with more than one
     * entry.
     */
    private JSONArray planFeatures = new JSONArray();
    /**
     * Text colours for plan names, picked by adapter position modulo the array length.
     */
    String[] planColors = { "#e6005c", "#0055ff", "#008040", "#800080","#7FFF00" };

    /**
     * Keeps the caller's list, without copying, as both the full and the visible list, so addPlans
     * also appends to the caller's list.
     */
    public PlanAdapter(Context context, List<Cart> items, PlanAdapter.PlanListener planListener) {
        this.context = context;
        this.listener = planListener;
        this.allItems = items;
        visibleItems = items;

    }

    /**
     * The buy handler passes its values in this order: the whole visible list, the clicked
     * position, the context, the rounded total including the added percentage, that added amount,
     * and the price before it.
     */
    public interface PlanListener {
        void onPlanSelected(List<Cart> items, int position, Context context, double totalAmount,Double  tax,double netTotal);
    }


    /**
     * Returns percentage per cent of total, or 0 when percentage is zero or negative; e.g. total
     * 500 and percentage 18 give (500/100)*18 = 90.
     */
    private double percentOf( Double total, Double percentage){
        double portion = 0;
        if(percentage > 0) {
           portion = (total / 100) * percentage;
        }
        return portion;
    }

    /**
     * Multiplies mrp by quantity, takes dicount per cent off only when it is positive, then rounds
     * to a whole number; e.g. mrp 100, quantity 12, dicount 10 give 1200 - 120 = 1080.
     */
    private double discountedPrice(Double mrp, double quantity, Double dicount){
        double amount=mrp*quantity;
        double discountedPrice=amount;
        if(dicount > 0) {
           discountedPrice=(amount - ((amount / 100) * dicount));
        }
       return  Math.round(discountedPrice);
    }


    /**
     * Holds the views of one package_recycler_view row; lockLayout covers a locked plan and
     * descriptionLayout receives one TextView per feature line at bind time.
     */
    public class PlanViewHolder extends RecyclerView.ViewHolder{
        public Button buyNowButton;
        public TextView nameText;
        public TextView priceText;
        private Switch planSwitch;
        private LinearLayout planLayout;
        private LinearLayout lockLayout;
        private LinearLayout descriptionLayout;
        public TextView gstText;
        public TextView monthlyText;
        public TextView yearlyText;


        public PlanViewHolder(View v) {
            super(v);
            buyNowButton = (v.findViewById(R.id.buyNow));
            nameText = (v.findViewById(R.id.name));
            priceText = (v.findViewById(R.id.price));
            planSwitch=(Switch)v.findViewById(R.id.planSwitch);
            monthlyText=(TextView)v.findViewById(R.id.monthlyPlanTxt);
            yearlyText=(TextView)v.findViewById(R.id.yearlyPlanTxt);
            planLayout=(LinearLayout) v.findViewById(R.id.planLayout);
            gstText=(TextView)v.findViewById(R.id.gst_comment);
            lockLayout=(LinearLayout) v.findViewById(R.id.linearLayout1);
            descriptionLayout=(LinearLayout) v.findViewById(R.id.description_layout);

        }


    }


    /**
     * notifyDataSetChanged redraws every row, so each lock state is worked out again against the
     * new planFeatures.
     */
    public void addPlans(List<Cart> items, JSONArray planFeatures){

        this.visibleItems.addAll(items);
        this.planFeatures=planFeatures;
        notifyDataSetChanged();
        Log.d("adapterchanged", "adapterchanged===>");
    }


    @Override
    public void onBindViewHolder(PlanAdapter.PlanViewHolder viewHolder, int i) {

        String randomStr;

        final Cart cart = visibleItems.get(i);

       // Locking is used only when planFeatures has more than one entry; a plan then stays
       // unlocked only when its payment method is "1", while a locked or null cart shows the lock
       // and disables the buy button.
       if( planFeatures.length() >1 ) {
            if(cart != null){
                if(!cart.getPaymentMethod().equals("1")){
                    viewHolder.lockLayout.setVisibility(View.VISIBLE);
                    viewHolder.buyNowButton.setEnabled(false);
                } else {
                    viewHolder.lockLayout.setVisibility(View.GONE);
                }
            }else {
                viewHolder.lockLayout.setVisibility(View.VISIBLE);
                viewHolder.buyNowButton.setEnabled(false);
            }
        }else {
            viewHolder.lockLayout.setVisibility(View.GONE);
        }


        try {
            for (int j = 0; j < (cart.getItems().length()); j++){
                String description=cart.getItems().getString(j);
                Log.d("oncalleddetail", "onBindViewHolder: " + description);
                TextView textView = new TextView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        48
                );
                textView.setLayoutParams(layoutParams);
                textView.setGravity(Gravity.CENTER_VERTICAL );
                textView.setText("--  "+description);
                viewHolder.descriptionLayout.addView(textView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // colors repeat when there are more plans than colors
        randomStr=planColors[i % planColors.length];
        if(randomStr != null) {
            Log.d("randomStr", "randomStr"+randomStr);
            viewHolder.nameText.setTextColor(Color.parseColor(randomStr));
        }

        // The card reuses Cart getters: the shipping method as the GST note, the cart id as the
        // name and the shipping cost as the price.
        viewHolder.gstText.setText(cart.getShippingMethod());
        viewHolder.nameText.setText(cart.getCartId());
        String edition ="";
        if( !cart.getNotes().equals("")){
             edition=cart.getNotes();
        }
        // With shipping cost 499.0 and notes "Pro" this reads as the currency symbol, a space,
        // "499.0", three spaces and "Pro".
        viewHolder.priceText.setText(AppUtils.getCurrencySymbol(context)+" "+cart.getShippingCost().toString() + "   "+ edition);
        viewHolder.monthlyText.setText(context.getResources().getString(R.string.monthly_txt));
        String discount="";
        // The yearly label gets a discount suffix only when the discount is positive; a discount
        // of 10.0 adds " 10.0 % off".
        if(cart.getDiscountAmount() > 0){
            discount =  cart.getDiscountAmount()+" % off";
        }
        viewHolder.yearlyText.setText(context.getResources().getString(R.string.yearly_txt)+ " "+discount );
         // A customer email of "0" hides the monthly or yearly switch area for that plan.
         if (cart.getCustomerEmail().equals("0")) {
            viewHolder.planLayout.setVisibility(View.GONE);
        }else {
            viewHolder.planLayout.setVisibility(View.VISIBLE);
        }

        // An item count of "1" marks the yearly option; this is the same flag the switch listener
        // writes.
        if(cart.getItemCount().equals("1")) {
            viewHolder.planSwitch.setChecked(true);
        }else {
            viewHolder.planSwitch.setChecked(false);
        }
        // On sets item count "1", delivery date "365" and a price for 12 months; off sets "0",
        // copies the reference into the delivery date and prices one month. With grand total 100
        // and discount 10, on gives price 1080 and taxAmount 100*12/100*10 = 120, which is the
        // amount taken off.
        viewHolder.planSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

                double taxAmount = 0d;
                double shippingCost;
                if(isChecked){
                    Log.d("speakOutValue", "soundOn");
                    cart.setItemCount("1");
                    cart.setDeliveryDate("365");
                    shippingCost = discountedPrice(cart.getGrandTotal(),12,cart.getDiscountAmount());
                    if(cart.getDiscountAmount() > 0){
                        taxAmount = cart.getGrandTotal() * 12 / 100 * cart.getDiscountAmount();
                    }
                }else {
                    cart.setItemCount("0");
                    cart.setDeliveryDate(cart.getReference());
                    shippingCost = discountedPrice(cart.getGrandTotal(),1,cart.getDiscountAmount());
                    if(cart.getDiscountAmount() > 0){
                        taxAmount = cart.getGrandTotal() * 1 / 100 * cart.getDiscountAmount();
                    }
                }
                cart.setTaxAmount(taxAmount);
                cart.setShippingCost(shippingCost);
              // After a toggle the price text shows only the bare number, without the currency
              // symbol and notes used at bind.
              viewHolder.priceText.setText(cart.getShippingCost().toString());
            }
        });

        // mainPrice keeps the price before the added percentage; e.g. price 1080 and subtotal 18
        // give subTax 194.4 and netTotal round(1274.4) = 1274, so the listener gets 1274, 194.4
        // and 1080.
        viewHolder.buyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double mainPrice=cart.getShippingCost();
                double subTax = 0d  ;
                if(cart.getSubtotal() > 0) {
                    subTax=percentOf(cart.getShippingCost(), cart.getSubtotal());
                    cart.setShippingCost( cart.getShippingCost() + subTax);
                }
                double netTotal=Math.round(cart.getShippingCost());
                // Puts the stored price back to the grand total after the totals are read, so the
                // next click starts from that value and not from the increased one.
                cart.setShippingCost(cart.getGrandTotal());
                listener.onPlanSelected(visibleItems, i, context,netTotal,subTax,mainPrice);
            }
        });

    }


    @Override
    public PlanAdapter.PlanViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.package_recycler_view, viewGroup, false);
        return new PlanAdapter.PlanViewHolder(v);
    }


    @Override
    public int getItemCount() {
        return visibleItems.size();
    }


    /**
     * Ignores the query text and republishes allItems, which shows the full list again.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();

                FilterResults filterResults = new FilterResults();
                filterResults.values = allItems;
                filterResults.count = allItems.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                visibleItems = (ArrayList<Cart>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

}
