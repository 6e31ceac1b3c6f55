/*
 * Uploads pending local records to a server during an Android sync. onPerformSync sends pending
 * products first and reaches unsynced sales through syncOrders only once no product is pending.
 * Each upload is an AsyncTask whose result the sync thread waits for, parsed as JSON with a
 * boolean success field. Successful records are marked done in the local stores, and when nothing
 * is left the stored user object gets isSynced set to false.
 */
package com.fenbetia.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Order;
import app.model.SalesOrder;

import app.database.ProductStore;
import app.database.SaleDao;

import task.OrderUploadTask;
import task.ProductUploadTask;

import app.util.PrefsStore;

class SyncAdapter extends AbstractThreadedSyncAdapter {
    static final String TAG = SyncAdapter.class.getName();
    private Context context;
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
    }
    /**
     * Latest lists fetched from the stores; each pass overwrites them, so they keep nothing
     * between syncs beyond the last fetch.
     */
    private List<SalesOrder> orders = null;
    private List<Order> products = null;


    /**
     * Uploads every unsynced sale in list order, one at a time. Example: with three sales, if the
     * second upload returns an empty body the method returns, so the first is marked synced and
     * the second and third wait for a later sync.
     */
    private void syncOrders(Context context){
        orders = SaleDao.getUnsyncedSales(context);

        if(orders != null){
            Log.d("orderdetailList", orders.toString());
            for(int i = 0; i<orders.size(); i++){
                final SalesOrder order = orders.get(i);
                Log.d("serverResponse", "verifyCustomer: "+ order.toJson());
                AsyncTask<String, String, String> asyncTask =  new OrderUploadTask(context, order);
                try {
                    // get() blocks this thread until the task finishes, so uploads never overlap
                    // and each response is checked before the next sale is sent.
                    String response = asyncTask.execute().get();
                    Log.d("serverResponse", "verifyCustomer: "+ response);
                    // Null, empty or the literal text null all count as a network failure and end
                    // the whole pass, not just this sale.
                    if (response == null || response.isEmpty() || response.equals("null")){
                        Log.d("Error", "network error");

                        return;
                    }

                    // A malformed body or missing key is only logged; the loop moves on and this
                    // sale stays unsynced.
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        if(jsonObj.getBoolean("success")){
                            // Stores the server's invoice_num against the local order number, so
                            // this sale is no longer returned as unsynced.
                            SaleDao.markSaleSynced(
                                    context,
                                    order.getOrderNumber(),
                                    jsonObj.getString("invoice_num")
                            );
                            // Re-queries the store rather than counting loop positions, so the
                            // user flag is only changed when no unsynced sale remains.
                            if(SaleDao.getUnsyncedSales(context).size() == 0){
                                // all sales are synchronized
                                JSONObject user = PrefsStore.getUser(context);
                                if(user != null) {
                                    Log.d("userData", "onResponse: ");
                                    // A failing put is logged and the user object is still written
                                    // back to preferences.
                                    try {
                                        user.remove("isSynced");
                                        user.put("isSynced", false);
                                        Log.d("userData", "onResponse: true");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Log.d("userData", "onResponse: false");
                                    }

                                    PrefsStore.setUser(context, user);
                                }
                            }
                        }else {
                            Log.e("oncalled", jsonObj.toString());
                        }


                    } catch (JSONException e) {
                        Log.d("Error", e.toString());
                    }


                } catch (ExecutionException e) {
                    // A failed or interrupted task ends the loop, leaving the remaining sales
                    // unsynced.
                    e.printStackTrace();
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }


            }


        }else {
            Log.d("orderdetailList", "No details");
            return;
        }

    }
    /**
     * Runs on the framework's sync thread. While any product is pending, sales are only uploaded
     * from inside the product loop, after the store reports no pending product left.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient providerClient, SyncResult syncResult) {
        Log.d("onPerformSync", "onPerformSync: ");
        Log.i("syncing","syncing at the background: ");

        //check for newProducts
        products = ProductStore.getPendingProducts(context);

        // A null or empty product list goes straight to the sales upload in the else branch.
        if(products != null  && products.size() != 0){
            Log.d("newProducts", "No details"+products.size());
            for(int i = 0; i<products.size(); i++){
                final Order order = products.get(i);
                AsyncTask<String, String, String> asyncTask =  new ProductUploadTask(context, order);
                try {
                    String response = asyncTask.execute().get();
                    Log.d("serverResponse", "verifyCustomer: "+ response);
                    if (response == null || response.isEmpty() || response.equals("null")){
                        Log.d("Error", "network error");
                        // Returning here also skips syncOrders, so a network failure on any
                        // product leaves the sales for the next sync too.
                        return;
                    }

                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        if(jsonObj.getBoolean("success")){
                            // Clears the pending flag keyed by the record's note, so this product
                            // drops out of getPendingProducts.
                            ProductStore.clearNewFlag(context,order.getNote());
                            // Once no product is pending, the user flag is written if no sale is
                            // unsynced either; otherwise syncOrders uploads the sales.
                            if(ProductStore.getPendingProducts(context).size() == 0){
                                // if newProducts are syncronized
                                List<SalesOrder> sales = SaleDao.getUnsyncedSales(context);
                                if(sales.size() == 0){
                                    JSONObject user = PrefsStore.getUser(context);
                                    if(user != null) {
                                        Log.d("userData", "onResponse: ");
                                        try {
                                            user.remove("isSynced");
                                            user.put("isSynced", false);
                                            Log.d("userData", "onResponse: true");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Log.d("userData", "onResponse: false");
                                        }

                                        PrefsStore.setUser(context, user);
                                    }

                                }
                                else{
                                    syncOrders(context);
                                }
                            }
                        }else {
                            Log.e("oncalled", jsonObj.toString());
                        }


                    } catch (JSONException e) {
                        Log.d("Error", e.toString());
                    }


                } catch (ExecutionException e) {
                    // A failed or interrupted product upload ends the loop without reaching
                    // syncOrders.
                    e.printStackTrace();
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }


            }

        }else{
            Log.d("onPerformSync", "sync sale: ");
            // sync
            syncOrders(context);



        }



    }

    @Override
    public void onSecurityException(Account account, Bundle extras, String authority, SyncResult syncResult) {
        // Lets the base class handle the refused sync first, then logs its extras.
        super.onSecurityException(account, extras, authority, syncResult);
        Log.i(TAG, "Extras: " + extras);
    }

    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        Log.i(TAG, "");
    }


}
