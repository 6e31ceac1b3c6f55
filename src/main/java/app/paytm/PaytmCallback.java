/*
 * Callback contract for hearing a transaction's outcome: raw response, cancellation, success,
 * page-load error, back press, UI error or failed client authentication.
 */
package app.paytm;

import android.os.Bundle;

public interface PaytmCallback {
    void onTransactionResponse(String inResponse, Bundle extras);
    void onTransactionCancelled();
    void onTransactionSuccess(Bundle extras);
    void onErrorLoadingPage(int iniErrorCode, String inErrorMessage, String inFailingUrl);
    void onBackPressed();
    void onUiError(String errorMessage);
    void onClientAuthenticationFailed(String errorMessage);
}
