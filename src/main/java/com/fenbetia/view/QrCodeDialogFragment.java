/*
 * Shows a QR code image passed in through the fragment arguments, then keeps asking the server
 * whether the order it belongs to has been verified. The first request runs three seconds after
 * the view is built. Every false reply, unreadable reply or network error starts the next request
 * at once, and a true reply hands the order id back to the target fragment and closes the dialog.
 * Three flags shared by the dialog and the callbacks end the loop: a back press closes the dialog
 * at the start of the next round, a failure to build the request ends polling so Back closes it at
 * once, and a destroyed view drops every later callback.
 */
package com.fenbetia.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.PrefsStore;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.galla.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeDialogFragment extends AppCompatDialogFragment {

    Handler handler;
    String qrCode;
    String orderId;
    private View dialogView;
    public Context context;
    boolean backPressed = false;
    boolean pollingStopped = false;
    boolean viewDestroyed = false;


    /**
     * Runs one verification round: it checks the flags, posts the order id to the store's verify
     * endpoint and then, from the callback, either finishes or calls itself for the next round.
     */
    private void verifyOrderWithRetry(Context context) {

        if (viewDestroyed) return;
        if (backPressed) {
            dismiss();
        } else {
            try {

                final JSONObject requestInfo = new JSONObject();

                requestInfo.put("order_id", orderId);
                Log.d("oncalled", "onSuccess: " + requestInfo.toString());


                // The base URL comes from the saved store info under data.url. If that or the
                // request JSON cannot be built, the catch below ends polling instead of retrying.
                String domainUrl = PrefsStore.getStoreInfo(context).getJSONObject("data").getString("url") + "api/Paymentapi/verifyOrder";

                Log.d("SignInUrl", "onSignInPressed: " + domainUrl);

                new ApiRequest(context, domainUrl, "POST",
                        requestInfo, new JsonCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (viewDestroyed) return;
                        Log.d("oncalled", "onSuccess: " + response.toString());

                        try {
                            if (response.getBoolean("success")) {

                                // Needs a target fragment set by whoever showed this dialog; the
                                // order id goes back with RESULT_OK as the selectedOrder extra.
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtra("selectedOrder", orderId));
                                dismiss();

                            } else {
                                verifyOrderWithRetry(context);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            verifyOrderWithRetry(context);
                        }


                    }

                    @Override
                    public void onError(Exception t) {
                        Log.e("oncalled", "onFailure: ", t);
                        verifyOrderWithRetry(context);
                    }
                });

            } catch (Exception e) {
                Log.e("oncalled", "displayServer: error:", e);
                // Once polling has ended, the back handler can dismiss at once instead of waiting
                // for a round that will not come.
                pollingStopped = true;
            }
        }


    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                Log.d("DialogPressed", "onBackPressed: ");
                // Back does not close the dialog at once unless polling has ended; otherwise the
                // next verify round sees the flag and closes it.
                backPressed = true;
                if (pollingStopped) QrCodeDialogFragment.this.dismiss();
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialogView = inflater.inflate(R.layout.auth_dialog, container, false);


        // The code and order id are read only when TYPE is QRCODE and both values are present;
        // otherwise both fields stay null.
        if (getArguments() != null && getArguments().containsKey("TYPE") &&
                getArguments().getString("TYPE", null) != null &&
                getArguments().getString("TYPE").equals("QRCODE") &&
                getArguments().containsKey("qr_code") &&
                getArguments().getString("qr_code", null) != null &&
                getArguments().containsKey("orderId") &&
                getArguments().getString("orderId", null) != null) {
            qrCode = getArguments().getString("qr_code");
            orderId = getArguments().getString("orderId");
        }

        ImageView imageView = dialogView.findViewById(R.id.image);

        // The image is the text after the first comma, as in a data URI of the form
        // data:image/png;base64,<payload>, and it is decoded from base64 into a bitmap.
        String[] imageDataBytes = qrCode.split(",");

        byte[] imageBytes = Base64.decode(imageDataBytes[1], Base64.DEFAULT);
        Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        imageView.setImageBitmap(decodedImage);

        // Created in onCreateView on the main thread, so the delayed first round and its dismiss
        // calls run there.
        this.handler = new Handler();
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                verifyOrderWithRetry(context);
            }
        }, 3000);   //3 seconds

        return dialogView;
    }

    @Override
    public void onDestroyView() {
        viewDestroyed = true;
        // Removes the first round if the view goes before the three seconds pass; requests already
        // sent are stopped by the viewDestroyed checks instead.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
