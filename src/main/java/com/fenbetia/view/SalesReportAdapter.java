/*
 * Lists sales invoices in a RecyclerView with paging support, a filter, and per-row buttons to
 * print an invoice or show its products. The adapter works on the list its creator passes in.
 * appendInvoices, clearInvoices and the loading-footer methods change that list in place, and
 * appendInvoices and clearInvoices report it to the OnInvoicesChangedListener. While loading, a
 * placeholder SalesOrder at the end is drawn as a loading row, so showLoadingFooter and
 * removeLoadingFooter are meant to be paired, with no append between them. The product button
 * either shows the items an invoice already holds or first fetches the order from the store's
 * loadorder API, then builds a popup from products in the local ProductStore.
 */
package com.fenbetia.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galla.app.R;

import app.database.ProductStore;
import app.model.Order;
import app.model.Product;
import app.model.SalesOrder;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;
import app.util.BaseItemViewHolder;
import app.util.PrefsStore;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesReportAdapter extends RecyclerView.Adapter<BaseItemViewHolder> implements Filterable {
    private Context context;
    /**
     * True between showLoadingFooter and removeLoadingFooter or clearInvoices; while set, the last
     * row is typed as the loading row.
     */
    private boolean isLoading=false;
    private PopupWindow loadingPopup;
    private PopupWindow productPopup;
    /**
     * Set in onCreateViewHolder and reused by both popups, so the popups need at least one holder
     * to have been created.
     */
    private LayoutInflater layoutInflater;
    /**
     * The list passed in; the filter hands it back for an empty query.
     */
    private List<SalesOrder> originalInvoices;
    /**
     * What the rows show. It starts as the same object as originalInvoices, so appends and clears
     * change both until publishResults swaps in another list.
     */
    private List<SalesOrder> invoices;
    public interface OnInvoicesChangedListener {
        void onInvoicesChanged(List<SalesOrder> invoices);
    }
    private OnInvoicesChangedListener listener;
    public SalesReportAdapter(Context context, List<SalesOrder> invoices, OnInvoicesChangedListener listener) {
        this.context = context;
        this.listener = listener;
        this.originalInvoices = invoices;
        this.invoices = invoices;
        Log.d("adapterchanged","adapterchanged===");
    }

    public void appendInvoices(List<SalesOrder> newInvoices) {
        // Appends in place and redraws every row; the listener receives the adapter's own list
        // object.
        invoices.addAll(newInvoices);
        notifyDataSetChanged();
        listener.onInvoicesChanged(invoices);
    }

    public void showLoadingFooter() {
        isLoading = true;
        // An empty SalesOrder acts as the footer. Example: 20 invoices become 21 items, and with
        // isLoading set, row 20 is drawn as the loading row.
        invoices.add(new SalesOrder());
        notifyItemInserted(invoices.size() - 1);
    }

    public void removeLoadingFooter() {
        isLoading = false;
        int position = invoices.size() - 1;
        // Removes only when the list holds at least one entry. The last entry is removed
        // whatever it holds, so this belongs after showLoadingFooter.
        if (position >= 0 && getInvoiceAt(position) != null) {
            invoices.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clearInvoices() {
        isLoading = false;
        // Clears in place, so the list given to the constructor is emptied too while invoices
        // still refers to it.
        invoices.clear();
        notifyDataSetChanged();
        listener.onInvoicesChanged(invoices);
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType yields only 0 or 1; any other type would return null here.
        switch (viewType) {
            case 0:
                // Keeps an inflater from the parent's context for showProductPopup and
                // loadOrderAndShowProducts.
                layoutInflater = LayoutInflater.from(parent.getContext());
                return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false));
            case 1:
                layoutInflater = LayoutInflater.from(parent.getContext());
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sales_report_recycler_view, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position) {
        // Each holder fills itself through bind; ViewHolder overrides it, while LoadingViewHolder
        // keeps the base version.
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        // While loading, the count includes the footer placeholder.
        return invoices.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 0 = loading footer, 1 = invoice row
        return (isLoading && position == invoices.size() - 1) ? 0 : 1;
    }

    /**
     * Holds the loading row; bindItem leaves it exactly as inflated.
     */
    public class LoadingViewHolder extends BaseItemViewHolder {
        LoadingViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
        @Override
        protected void bindItem() {

        }
    }
    public class ViewHolder extends BaseItemViewHolder {
        @BindView(R.id.invoice_num)
        TextView invoice_num;
        @BindView(R.id.invoice_date)
        TextView invoice_date;
        @BindView(R.id.invoice_type)
        TextView invoice_type;
        @BindView(R.id.invoice_total_amount)
        TextView invoice_total_amount;
        @BindView(R.id.invoiceStatus)
        TextView invoiceStatus;
        @BindView(R.id.printInvoice)
        Button printInvoice;
        @BindView(R.id.product_info_btn_image_view)
        Button product_info_btn_image_view;

        ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override
        protected void bindItem() {

        }

        @Override
        public void bind(int position) {
            super.bind(position);
            // Reads the invoice from the current invoices list at bind time, so it reflects any
            // filter or append made before this bind.
            SalesOrder invoice = invoices.get(position);
            // An invoice without an invoice number shows its reference number in that place.
            if (invoice.getInvoiceNumber() == null) {
                this.invoice_num.setText(AppUtils.buildStyledLabel(SalesReportAdapter.this.context.getResources().getString(R.string.invoice_number_recycler_txt), invoice.getReferenceNumber()), TextView.BufferType.SPANNABLE);
            } else {
                this.invoice_num.setText(AppUtils.buildStyledLabel(SalesReportAdapter.this.context.getResources().getString(R.string.invoice_number_recycler_txt), invoice.getInvoiceNumber()), TextView.BufferType.SPANNABLE);
            }
            String invoiceDate = AppUtils.formatDate(SalesReportAdapter.this.context, invoice.getOrderDate());
            this.invoice_date.setText(AppUtils.buildStyledLabel(SalesReportAdapter.this.context.getResources().getString(R.string.invoice_date_txt), invoiceDate), TextView.BufferType.SPANNABLE);
            this.invoice_type.setText(AppUtils.buildStyledLabel(SalesReportAdapter.this.context.getResources().getString(R.string.invoice_type_txt), invoice.getPaymentType()), TextView.BufferType.SPANNABLE);
            Double invoiceNetAmt = invoice.getGrandTotal();
            // The grand total is rounded to the nearest whole unit before display: 149.5 becomes
            // 150.0 and 149.49 becomes 149.0.
            invoiceNetAmt = Double.valueOf(Math.round(invoiceNetAmt));
            this.invoice_total_amount.setText(AppUtils.buildStyledLabel(SalesReportAdapter.this.context.getResources().getString(R.string.invoice_total_amt_txt), AppUtils.formatPriceWithSymbol(invoiceNetAmt, SalesReportAdapter.this.context)), TextView.BufferType.SPANNABLE);
            // The customer name field doubles as the status. RETURN shows as EXCHANGE,
            // COMPLETERETURN shows as RETURN, and anything else shows as the name itself. A local
            // sale without a name shows its own status.
            if ("RETURN".equals(invoice.getCustomerName())) {
                this.invoiceStatus.setText(AppUtils.buildStyledLabel(SalesReportAdapter.this.context.getResources().getString(R.string.invoice_status_txt), "EXCHANGE"), TextView.BufferType.SPANNABLE);
            } else if ("COMPLETERETURN".equals(invoice.getCustomerName())) {
                this.invoiceStatus.setText(AppUtils.buildStyledLabel(SalesReportAdapter.this.context.getResources().getString(R.string.invoice_status_txt), "RETURN"), TextView.BufferType.SPANNABLE);
            } else {
                this.invoiceStatus.setText(AppUtils.buildStyledLabel(SalesReportAdapter.this.context.getResources().getString(R.string.invoice_status_txt), invoice.getCustomerName() == null ? invoice.getStatus() : invoice.getCustomerName()), TextView.BufferType.SPANNABLE);
            }

            // Both click listeners are set again on every bind and capture this row's invoice, so
            // a recycled holder acts on its new invoice.
            this.printInvoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesReportFragment.printInvoice(SalesReportAdapter.this.context, invoice);
                }
            });
            this.product_info_btn_image_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Orders without a print header already carry their items; others are loaded from the server
                    if (invoice.getPrintHeader() == null) {
                        showProductPopup(invoice.getCartItems(), SalesReportAdapter.this.context, view);
                    } else {
                        loadOrderAndShowProducts(SalesReportAdapter.this.context, invoice, view);
                    }
                }
            });

        }
    }

    /**
     * Builds a full-screen focusable popup with one row per product and shows it at the top of
     * parent (48 is Gravity.TOP). Each item is looked up in the local ProductStore by product id,
     * then by barcode using the item's description. The popup is shown only if every row builds.
     */
    private void showProductPopup(LinkedList<Product> products, Context ctx, View parent) {
        // The true flag makes the popup focusable; layoutInflater must already be set by
        // onCreateViewHolder.
        this.productPopup = new PopupWindow(this.layoutInflater.inflate(R.layout.product_list_popup, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        LinearLayout lm = this.productPopup.getContentView().findViewById(R.id.product_content_container);
        try {
            for (Product item : products) {
                Order p = ProductStore.getProductById(ctx, item.getProductId());
                if (p == null) {
                    p = ProductStore.getProductByBarcode(ctx, item.getDescription());
                }
                if (p != null) {
                    // Whenever the item's price differs from the stored product's getShippingCost,
                    // in either direction, the item's price and weight are written onto the
                    // product, so the row shows the item's own price.
                    if (Double.compare(item.getPrice(), p.getShippingCost()) != 0) {
                        if (Double.compare(item.getPrice(), p.getShippingCost()) < 0) {
                            p.setShippingCost(item.getPrice());
                            p.setSubtotal(item.getWeight());
                        } else {
                            p.setShippingCost(item.getPrice());
                            p.setSubtotal(item.getWeight());
                        }
                    }
                    // The quantity shown is the item's getDiscount value truncated to an int; for
                    // example, 2.9 becomes 2.
                    p.setItemCount(new Double(item.getDiscount().doubleValue()).intValue());
                }
                // Each product row goes into its own LinearLayout before being added to the
                // container.
                LinearLayout tr = new LinearLayout(ctx);
                View inflateView = this.layoutInflater.inflate(R.layout.product_row_info, null);
                ((TextView) inflateView.findViewById(R.id.product_name_text_view)).setText(p.getEmail());
                ((TextView) inflateView.findViewById(R.id.product_price_text_view)).setText(AppUtils.getCurrencySymbol(ctx) + " " + p.getShippingCost().toString());
                ((TextView) inflateView.findViewById(R.id.product_qty_text_view)).setText(ctx.getResources().getString(R.string.qty_txt) + " " + p.getItemCount().toString());
                tr.addView(inflateView);
                lm.addView(tr);
            }
            // Reached only after every item has produced a row.
            this.productPopup.showAtLocation(parent, 48, 0, 0);
        } catch (Exception ex) {
            // Any failure while building rows, including an item that neither lookup finds, ends
            // the loop here. The rows added so far stay, but the popup is not shown.
            Log.e("oncalled", "displayServer: error:", ex);
            AppUtils.showStyledToast(ctx, ctx.getResources().getString(R.string.something_went_wrong_error));
        }
        // The close button is wired even when building failed; it dismisses the popup and drops
        // the reference.
        this.productPopup.getContentView().findViewById(R.id.close_product_popup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SalesReportAdapter.this.productPopup.dismiss();
                SalesReportAdapter.this.productPopup = null;
                SalesReportAdapter.this.productPopup = null;
            }
        });
    }


    /**
     * Shows a full-screen loading popup, replacing any earlier one, then builds an ApiRequest that
     * POSTs the invoice number and the user's location_id to the stored store url plus
     * api/sales/loadorder. When success is true, it builds a SalesOrder from the JSON and shows
     * its items through showProductPopup. A false success or malformed JSON shows the
     * invalid-invoice message, a request error shows the network message, and a failure while
     * building the request shows a generic error. Every path dismisses the loading popup first.
     */
    private void loadOrderAndShowProducts(final Context ctx, final SalesOrder invoice, final View parent) {
        if (this.loadingPopup != null) {
            this.loadingPopup.dismiss();
        }
        View inflateView = this.layoutInflater.inflate(R.layout.loader, null);
        ((TextView) inflateView.findViewById(R.id.loading_message)).setText(ctx.getResources().getString(R.string.loading));
        this.loadingPopup = new PopupWindow(inflateView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.loadingPopup.showAtLocation(parent, 48, 0, 0);
        try {
            JSONObject _orderObj = new JSONObject();
            _orderObj.put("orderno", invoice.getInvoiceNumber());
            // location_id comes from the stored user's data object and url from the stored store
            // info; a missing key throws and lands in the outer catch.
            _orderObj.put("location_id", PrefsStore.getUser(ctx).getJSONObject("data").getString("location_id"));
            new ApiRequest(ctx, PrefsStore.getStoreInfo(ctx).getJSONObject("data").getString("url") + "api/sales/loadorder", "POST", _orderObj, new JsonCallback() {
                @Override
                public void onError(Exception ex) {
                    SalesReportAdapter.this.loadingPopup.dismiss();
                    AppUtils.showStyledToast(ctx, ctx.getResources().getString(R.string.network_error_msg));
                }

                @Override
                public void onResponse(JSONObject jsonObject) {
                    Log.d("oncalled", "onSuccess: " + jsonObject.toString());
                    try {
                        if (jsonObject.getBoolean("success")) {
                            SalesReportAdapter.this.loadingPopup.dismiss();
                            SalesOrder cart = new SalesOrder();
                            cart.loadFromJson(jsonObject);
                            cart.setInvoiceNumber("# " + invoice.getInvoiceNumber());
                            SalesReportAdapter.this.showProductPopup(cart.getCartItems(), ctx, parent);
                            return;
                        }
                        // A response with success false is handled like malformed JSON.
                        throw new JSONException("Invalid response");
                    } catch (JSONException ex) {
                        SalesReportAdapter.this.loadingPopup.dismiss();
                        AppUtils.showStyledToast(ctx, ctx.getResources().getString(R.string.invalid_invoice_number_msg));
                    }
                }
            });
        } catch (Exception ex) {
            this.loadingPopup.dismiss();
            AppUtils.showStyledToast(ctx, ctx.getResources().getString(R.string.something_went_wrong_error));
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Example: "INV" yields an empty list, and the empty string returns
                // originalInvoices itself.
                String charString = charSequence.toString();
                Log.d("charString",charString);
                List<SalesOrder> resultList;
                if (charString.isEmpty()) {
                    resultList = originalInvoices;
                } else {
                    // A non-empty query matches no invoices
                    List<SalesOrder> filteredList = new ArrayList<>();
                    resultList = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the invoices reference. After a non-empty query, later appends go into
                // the new empty list; after an empty query, invoices is originalInvoices again.
                // The invoices listener is not called here.
                invoices = (ArrayList<SalesOrder>) filterResults.values;
                Log.d("adapterchanged", "adapterchanged");
                notifyDataSetChanged();
            }
        };
    }
    /**
     * Throws IndexOutOfBoundsException for a position outside the list; removeLoadingFooter checks
     * the bound before calling it.
     */
    SalesOrder getInvoiceAt(int position) {
        return invoices.get(position);
    }
}
