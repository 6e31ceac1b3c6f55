/*
 * Adds an order to a sales order in two steps. showPriceOptions reads price entries from the
 * order's attachments, writes the chosen entry's mrp into shipping cost and tax, pricebftx into
 * subtotal and costprice into discount, and then calls showMultiplePrices. That method reads
 * variants from the order's tags. It either adds the order at once when there are none, or lets a
 * button pick a variant whose price overwrites shipping cost, tax and subtotal before
 * salesOrder.addProduct runs. Both popups share the popupWindow and popupView fields, so only one
 * is tracked at a time.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galla.app.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Order;
import app.model.SalesOrder;
import app.model.Variant;

public class PriceSelectionPopup {
    /**
     * The current popup and its root view, set when a popup opens and set to null whenever one of
     * its buttons or its cancel image dismisses it.
     */
    private PopupWindow popupWindow;
    private View popupView;


    /**
     * Private and called only from showPriceOptions, so the chosen price entry is already on the
     * order when the variants are offered.
     */
    private void showMultiplePrices(final Activity activity, final View view, final Order order, final SalesOrder salesOrder, Double tempcost, Context context)
    {
        String pricesList = order.getTags().toString();
        if (pricesList == null || pricesList.isEmpty()) {
            return;
        }
        
        List<String> variants = order.getTags();
        JSONArray priceList = null;
        try {
            // The tag list's toString is parsed as a JSON array, so each tag must print as a JSON
            // object carrying name, price and sku for the variant buttons to build.
            priceList = new JSONArray(variants.toString());
            if(priceList.length() == 0) {
                // No variants, so add this product to sales directly
                salesOrder.addProduct(order, tempcost);
                return;
            }
        } catch (Exception e) {e.printStackTrace();}

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        popupView = inflater.inflate(
                R.layout.popup_multiple_prices, null);
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true;
        popupWindow = new PopupWindow(popupView, width, height, focusable);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        final TextView priceTitleTV = popupView.findViewById(R.id.multi_price_popup_title);
        final RadioGroup priceRadioGroup = popupView.findViewById(R.id.radiog_multiprices);
        // Variants are offered as plain buttons rather than radio choices, so the radio group from
        // the shared layout is hidden here.
        priceRadioGroup.setVisibility(View.GONE);
        priceTitleTV.setText(order.getEmail());

        ImageView cancelCartImageButton = popupView.findViewById(R.id.popup_price_cancel_btn_image_view);
        cancelCartImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                popupWindow = null;
                popupView = null;
            }
        });
        try {
            LinearLayout priceDetails = popupView.findViewById(R.id.multi_price_layout);
            priceDetails.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < priceList.length(); i++) {

                RadioButton rb = new RadioButton(popupView.getContext());
                final JSONObject jo = priceList.getJSONObject(i);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(30,20,30,20);
                Button priceButton = new Button(popupView.getContext());
                priceButton.setTextSize(18);
                priceButton.setTextColor(popupView.getContext().getResources().getColor(R.color.black));
                priceButton.setId(i+30);
                // The label is the name, four spaces, the currency symbol, a space and the price
                // as Java prints a double: name Large with price 120 shows Large, the symbol and
                // 120.0.
                priceButton.setText(jo.getString("name") + "    " + AppUtils.getCurrencySymbol(popupView.getContext()) + " " +  String.valueOf(jo.getDouble("price")));
                priceButton.setBackground(popupView.getContext().getResources().getDrawable(R.drawable.button_payment_type_active));
                priceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            Variant selectedVariant = new Variant();
                            selectedVariant.setPrice(jo.getDouble("price"));
                            selectedVariant.setName(jo.getString("name"));
                            selectedVariant.setSku(jo.getString("sku"));
                            order.setSelectedVariant(selectedVariant);


                            // The variant price replaces shipping cost, tax and subtotal,
                            // overwriting what the price step wrote, while discount keeps the
                            // costprice value.
                            order.setShippingCost(jo.getDouble("price"));
                            order.setTax(jo.getDouble("price"));
                            order.setSubtotal(jo.getDouble("price"));

                            // The variant name is prefixed to the email field: name Large and
                            // email Shirt give Large Shirt.
                            String email = jo.getString("name") + " " + order.getEmail();
                            order.setEmail(email);
                            // addProduct is called only after the variant and every price field
                            // are set on the order, so it sees the final values.
                            salesOrder.addProduct(order, tempcost);
                            popupWindow.dismiss();
                            popupWindow = null;
                            popupView = null;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                });
                priceDetails.addView(priceButton,params);
            }
        } catch (Exception e) {e.printStackTrace();}

    }

    /**
     * Entry point that shows the price choices, unless exactly one entry exists, in which case
     * that entry is applied without asking.
     */
    public void showPriceOptions(final Activity activity, final View view, final Order order, final SalesOrder salesOrder, Double tempcost, final Context context)
    {
        String pricesList = order.getAttachments().toString();
        if (pricesList == null || pricesList.isEmpty()) {
            return;
        }
        JSONArray priceList = null;

        List<String> variants = order.getAttachments();
        try {
            // Same parsing rule as for tags: each attachment must print as a JSON object whose
            // mrp, pricebftx and costprice fields hold numeric text.
            priceList = new JSONArray(variants.toString());
            // Only exactly one entry skips the choice, so zero or several entries fall through to
            // the popup, and an empty list opens a popup with nothing to pick.
            if(priceList.length() == 1) {
                // Only one price, so apply it and go straight to variant selection

                JSONObject jo = priceList.getJSONObject(0);

                // Each field is read as a string and parsed, so non-numeric text throws here, the
                // catch below prints it, and the popup opens instead.
                order.setShippingCost(Double.parseDouble(jo.getString("mrp")));
                order.setTax(Double.parseDouble(jo.getString("mrp")));
                order.setSubtotal(Double.parseDouble(jo.getString("pricebftx")));
                order.setDiscount(Double.parseDouble(jo.getString("costprice")));
                showMultiplePrices(activity, view, order,salesOrder,tempcost,context);
                return;
            }
        } catch (Exception e) {e.printStackTrace();}

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        popupView = inflater.inflate(
                R.layout.popup_multiple_prices, null);
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true;
        popupWindow = new PopupWindow(popupView, width, height, focusable);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        final TextView titlePriceTextView = popupView.findViewById(R.id.multi_price_popup_title);
        final RadioGroup priceRadioGroup = popupView.findViewById(R.id.radiog_multiprices);
        titlePriceTextView.setText("Select price for " + order.getEmail() + "(" + order.getNote() + ")");

        ImageView cancelCartImageButton = popupView.findViewById(R.id.popup_price_cancel_btn_image_view);
        cancelCartImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                popupWindow = null;
                popupView = null;
            }
        });
        try {
            LinearLayout priceDetails = popupView.findViewById(R.id.multi_price_layout);
            // hidden views keep the before-tax and cost prices at the radio id minus 20 and minus 10
            for (int i = 0; i < priceList.length(); i++) {
                RadioButton rb = new RadioButton(popupView.getContext());
                final JSONObject jo = priceList.getJSONObject(i);

                rb.setText(jo.getString("mrp"));
                // Example: entry 0 gets ids 30, 10 and 20, and entry 5 gets 45, 25 and 35. Spacing
                // entries by three keeps the ids distinct for any number of entries.
                rb.setId(i * 3 + 30);
                priceRadioGroup.addView(rb);

                TextView priceBeforeTaxText = new TextView(popupView.getContext());
                priceBeforeTaxText.setText(jo.getString("pricebftx"));
                priceBeforeTaxText.setId(i * 3 + 30 - 20);
                priceBeforeTaxText.setVisibility(View.GONE);
                priceDetails.addView(priceBeforeTaxText);

                TextView costPriceText = new TextView(popupView.getContext());
                costPriceText.setText(jo.getString("costprice"));
                costPriceText.setId(i * 3 + 30 - 10);
                costPriceText.setVisibility(View.GONE);
                priceDetails.addView(costPriceText);
            }
        } catch (Exception e) {e.printStackTrace();}
        priceRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each lookup follows the id scheme set above: choosing entry 1 selects radio 33,
                // then reads the before-tax price from 13 and the cost price from 23.
                RadioButton selectedRadio = popupView.findViewById(checkedId);
                TextView beforeTax = popupView.findViewById(checkedId-20);
                TextView costPrice = popupView.findViewById(checkedId-10);

                // The radio label is the raw mrp text, so it feeds both shipping cost and tax,
                // matching the single-entry path above.
                order.setShippingCost(Double.parseDouble(selectedRadio.getText().toString()));
                order.setTax(Double.parseDouble(selectedRadio.getText().toString()));
                order.setSubtotal(Double.parseDouble(beforeTax.getText().toString()));
                order.setDiscount(Double.parseDouble(costPrice.getText().toString()));
                // The fields are cleared before showMultiplePrices runs because that call assigns
                // its own popup to them, and clearing them afterwards would lose the new one.
                popupWindow.dismiss();
                popupWindow = null;
                popupView = null;
                showMultiplePrices(activity,view,order,salesOrder,tempcost,context);
            }
        });

    }



}
