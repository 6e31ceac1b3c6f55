/*
 * Shows the sales put on hold, read through SaleDao.getHoldSales, in two places: a RecyclerView
 * driven by SuspendedSalesAdapter, and rows inflated into a table layout once the view exists. The
 * context, this fragment, the RecyclerView, its list and the adapter are held in static fields, so
 * the static open, delete and print methods can act on the screen now shown. onAttach and
 * onCreateView fill these fields, and onDetach and onDestroyView clear them only while they still
 * belong to this instance. Continuing a sale opens BillingFragment with TYPE CONTINUE and the
 * order, deleting removes the sale from the store and refreshes the screen, and printing rebuilds
 * the order from the product catalogue and sends it to the printer.
 */
package com.fenbetia.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SuspendedSalesAdapter;
import app.database.ProductStore;
import app.database.SaleDao;
import app.model.Order;
import app.model.Product;
import app.model.SalesOrder;
import app.util.AppUtils;
import app.util.PrefsStore;
import androidx.appcompat.app.AppCompatActivity;

import com.galla.app.R;
import com.fenbetia.Activity.ActivityContent;
import com.fenbetia.Activity.ActivityPrinterConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SuspendedSalesFragment extends Fragment implements SuspendedSalesAdapter.SuspendedSalesListener
{
    private View rootView;
    /**
     * Static state read by the static methods below. Those methods need a fragment attached and
     * its view created, because they use appContext, suspendedSales and adapter directly.
     */
    private static Context appContext;
    private static SuspendedSalesFragment attachedFragment;
    private static RecyclerView recyclerView;
    /**
     * Created fresh in each onCreateView and passed to the adapter's constructor; refreshes clear
     * it before giving the adapter the new rows.
     */
    private static List<SalesOrder> suspendedSales;
    private static SuspendedSalesAdapter adapter;
    private LinearLayout tableContainer;
    private LayoutInflater layoutInflater;

    private com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics;

    /**
     * Replaces the main frame with a BillingFragment that continues the held sale and adds the
     * change to the back stack, so Back returns to this list. appContext must be the activity,
     * since it is cast to AppCompatActivity.
     */
    public static void openSuspendedSale(final SalesOrder salesOrder) {
        final FragmentActivity activity = (AppCompatActivity) appContext;
        Bundle bundle = new Bundle();
        bundle.putString("TYPE", "CONTINUE");
        bundle.putSerializable("order", salesOrder);

        BillingFragment billingFragment = new BillingFragment();
        billingFragment.setArguments(bundle);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, billingFragment).addToBackStack(null).commit();
    }

    /**
     * Deletes by order number. On success the whole hold list is read again from SaleDao and given
     * to the adapter; on failure a styled toast reports it and the list is left as it was.
     */
    public static void deleteSuspendedSale(final SalesOrder salesOrder) {

        int orderNumber = salesOrder.getOrderNumber();

        if (SaleDao.deleteSaleById(appContext, orderNumber)) {
            AppUtils.showToast(appContext,
                    appContext.getResources().getString(R.string.suspended_sale_deleted_success));

            List<SalesOrder> suspendedSaleList = SaleDao.getHoldSales(appContext);
            suspendedSales.clear();
            adapter.addSuspendedSales(suspendedSaleList);

        } else {
            AppUtils.showStyledToast(appContext,
                    appContext.getResources().getString(R.string.suspended_sale_deleted_failed));
        }
    }

    /**
     * Same refresh as a successful delete: read the hold list, empty the shared list, then pass
     * the fresh rows to the adapter.
     */
    private void reloadSales() {
        List<SalesOrder> suspendedSaleList = SaleDao.getHoldSales(appContext);
        suspendedSales.clear();
        adapter.addSuspendedSales(suspendedSaleList);
    }

    /**
     * Asks for confirmation first; on OK it prints a rebuilt copy of the held sale, and Cancel
     * only closes the dialog.
     */
    public static void printBill(final Context context, final SalesOrder order) {

        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(context.getResources().getString(R.string.close_app_heading));
        alertDialogBuilder
                .setMessage(context.getResources().getString(R.string.print_msg))
                .setPositiveButton(context.getResources().getString(R.string.ok_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                SalesOrder newSaleOrder = new SalesOrder();
                                // The passed order supplies only its number; the items and the
                                // reference number come from the copy stored in SaleDao.
                                SalesOrder salesOrder = SaleDao.getSaleById(context, order.getOrderNumber());

                                for (Product cartItem : salesOrder.getCartItems())
                                {
                                    // Each cart item is matched to the product catalogue by
                                    // product id, and when that finds nothing the item's
                                    // description is tried as a barcode. The item's own discount
                                    // is carried into the new order.
                                    Order orderItem = ProductStore.getProductById(context, cartItem.getProductId());

                                    if (orderItem == null)
                                        orderItem = ProductStore.getProductByBarcode(appContext, cartItem.getDescription());

                                    newSaleOrder.addProduct(orderItem, cartItem.getDiscount());
                                }

                                // Links the printed order to the held sale's number and keeps its
                                // reference number.
                                newSaleOrder.setHoldOrderId(order.getOrderNumber());
                                newSaleOrder.setReferenceNumber(salesOrder.getReferenceNumber());

                                JSONObject printerJson = PrefsStore.getUser(appContext);
                                try {
                                    printerJson.getString("isInbuiltPrinter");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // The boolean from printOrder picks the toast: a success message
                                // or a styled failure message.
                                if (ActivityPrinterConfig.printOrder(appContext, newSaleOrder)) {
                                    AppUtils.showToast(appContext,
                                            appContext.getResources().getString(R.string.bill_generated_msg));
                                } else {
                                    AppUtils.showStyledToast(appContext,
                                            appContext.getResources().getString(R.string.unable_to_print));
                                }
                            }
                        });

        alertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.cancel_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        alertDialogBuilder.show();
    }

    //===================== Overridden Methods =========================

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Posted to the main handler, so the table rows are built after this call returns. The
        // hold list is read again here, apart from the RecyclerView's copy.
        AppUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                List<SalesOrder> suspendedSaleList = SaleDao.getHoldSales(appContext);
                for(final SalesOrder sale : suspendedSaleList) {
                    // Inflated without a parent and added to the table below.
                    View row = layoutInflater.inflate(R.layout.suspended_sales_table_row, null);
                    TextView suspendedSaleDate = row.findViewById(R.id.suspended_sale_date_text_view);
                    TextView suspendedSalePrice = row.findViewById(R.id.suspended_sale_price_text_view);
                    TextView suspendedSaleProducts = row.findViewById(R.id.suspended_sale_products_name);

                    suspendedSaleDate.setText(AppUtils.formatDate(rootView.getContext(), sale.getOrderDate()));
                    // The grand total is rounded to a whole amount before currency formatting, so
                    // 12.5 shows as 13 and 12.49 shows as 12.
                    suspendedSalePrice.setText(AppUtils.formatCurrencyAmount(Math.round(sale.getGrandTotal())));
                    // Joins the item slugs with commas, adding a comma only when text is already
                    // there; slugs tea and cake give tea,cake, which is then passed through
                    // AppUtils.truncate.
                    for (Product product : sale.getCartItems())
                    {
                        if (suspendedSaleProducts.getText().length() > 0)
                            suspendedSaleProducts.append(",");
                        suspendedSaleProducts.append(product.getSlug());
                    }
                    suspendedSaleProducts.setText(AppUtils.truncate(suspendedSaleProducts.getText().toString()));

                    tableContainer.addView(row);

                    // Continue opens BillingFragment with the same TYPE and order as
                    // openSuspendedSale, but this transaction is not added to the back stack.
                    row.findViewById(R.id.suspended_sale_continue_btn).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("TYPE", "CONTINUE");
                                    bundle.putSerializable("order", sale);

                                    BillingFragment billingFragment = new BillingFragment();
                                    billingFragment.setArguments(bundle);
                                    transaction.replace(R.id.frameLayout, billingFragment);
                                    transaction.commit();
                                }
                            });

                    // On a successful delete the screen is replaced by a new
                    // SuspendedSalesFragment, which reads the hold list again and so rebuilds both
                    // the list and the table.
                    row.findViewById(R.id.suspended_sale_delete_btn).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int orderNumber = sale.getOrderNumber();

                                    if (SaleDao.deleteSaleById(appContext, orderNumber))
                                    {
                                        androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                        Bundle bundle = new Bundle();
                                        SuspendedSalesFragment suspendedSalesFragment = new SuspendedSalesFragment();
                                        suspendedSalesFragment.setArguments(bundle);
                                        transaction.replace(R.id.frameLayout, suspendedSalesFragment);
                                        transaction.commit();

                                    } else {
                                        AppUtils.showStyledToast(appContext,
                                                appContext.getResources().getString(R.string.suspended_sale_deleted_failed));
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Adapter callback; nothing is done when sales are added.
     */
    @Override
    public void onSuspendedSalesAdded(List<SalesOrder> suspendedSales)
    {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fills the static context and owner used by the static methods; a newer instance that
        // attaches overwrites them.
        appContext = context;
        attachedFragment = this;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the static view state only if it still points at this fragment's RecyclerView, so
        // a newer instance that has already set its own is left alone.
        if (rootView != null && recyclerView == rootView.findViewById(R.id.suspended_sales_recycler_view)) {
            recyclerView = null;
            adapter = null;
            suspendedSales = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Same ownership check for the attach state.
        if (attachedFragment == this) {
            attachedFragment = null;
            appContext = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs a start message and sets a user id and a custom key in Crashlytics.
        crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
        crashlytics.log("Start logging!");
        crashlytics.setUserId("id-99999");
        crashlytics.setCustomKey("Email", "user@company.example");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Kept for onViewCreated, which inflates the table rows after this method returns.
        layoutInflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_suspended_sales, container, false);
        ((ActivityContent) getActivity()).setHeaderTitle(getResources().getString(R.string.suspended_sales_fragment_heading));
        ((ActivityContent) getActivity()).hidePosHeader();
        tableContainer = rootView.findViewById(R.id.table_content_container);
        // A new list each time the view is built. The adapter below is built over it, and the
        // static fields now point at this view's objects.
        suspendedSales = new ArrayList<>();

        // RecyclerView PARAMETERS INITIALIZATION
        recyclerView = rootView.findViewById(R.id.suspended_sales_recycler_view);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(appContext);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SuspendedSalesAdapter(appContext, suspendedSales, this);
        recyclerView.setAdapter(adapter);
        // Fills the RecyclerView at once, while the table rows wait for the task posted in
        // onViewCreated.
        reloadSales();
        return rootView;
    }
}
