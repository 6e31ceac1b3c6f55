/*
 * Shows the store's own web page in a WebView. The page address comes from the stored store info
 * under "data"."url". JavaScript is on, and a JsBridge object is exposed to page scripts as
 * "Android". Link taps on the page's current host stay in the WebView, and taps on other hosts go
 * to an ACTION_VIEW intent. Downloads the page starts, except blob URLs, are handed to the system
 * DownloadManager with the WebView's cookies and user agent attached. onAttach must run before
 * onCreateView, because the static context it stores is used for loading, error toasts and
 * downloads.
 */
package com.fenbetia.view;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.util.AppUtils;
import app.util.JsBridge;
import app.util.PrefsStore;

import com.galla.app.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenbetia.Activity.ActivityContent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

public class AdminAccessFragment extends Fragment {

    /**
     * Static context set in onAttach. The store-info lookup, the error toast, and the
     * DownloadManager and Toast calls in the download listener all read it.
     */
    private static Context appContext;
    private WebView webView;
    private View rootView;
    private FirebaseCrashlytics crashlytics;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.crashlytics = FirebaseCrashlytics.getInstance();
        this.crashlytics.log("Start logging!");
        this.crashlytics.setUserId("id-99999");
        this.crashlytics.setCustomKey("Email","user@mail.example");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity is cast to ActivityContent, so this fragment only works inside that
        // activity. Any other host throws ClassCastException here.
        this.rootView = inflater.inflate(R.layout.fragment_admin_access, container, false);
        ((ActivityContent) getActivity()).setHeaderTitle(getResources().getString(R.string.admin_access_heading));
        ((ActivityContent) getActivity()).hidePosHeader();
        this.webView = this.rootView.findViewById(R.id.webView);
        // The client is installed before loadUrl, so link taps on the loaded page are routed by
        // UrlLoadingWebViewClient rather than by the WebView's default handling.
        this.webView.setWebViewClient(new UrlLoadingWebViewClient());
        this.webView.getSettings().setLoadsImagesAutomatically(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Page scripts reach the JsBridge instance under the global name "Android", which is why
        // JavaScript is enabled two lines above.
        this.webView.addJavascriptInterface(new JsBridge(getContext()), "Android");

        try {
            // If the stored info lacks "data" or "url", JSONException is caught. A toast is shown
            // and no page loads, but the view is still returned with its download listener set.
            JSONObject storeInfo = PrefsStore.getStoreInfo(appContext).getJSONObject("data");
            String url = storeInfo.getString("url");
            this.webView.loadUrl(url);
        } catch (JSONException e) {
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.something_went_wrong_error));
            e.printStackTrace();
        }

        this.webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // A blob URL points at data held inside the page rather than a fetchable address,
                // so it is only logged and no download is queued.
                if(Uri.parse(url).getScheme().equals("blob"))
                {
                    Log.d("url", "onDownloadStart: " + url);
                }else {
                    Log.d("url", "onDownloadStart: " + url);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);
                    // The WebView's cookies for this URL are copied into the request, so the
                    // download is made with the same session as the page that offered it.
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");
                    // guessFileName builds a name from Content-Disposition, the URL and the MIME
                    // type. The same name is used both as the notification title and as the file
                    // name in the public Downloads folder.
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                    // Once enqueued, the download is run by the system service and continues
                    // independently of this fragment; the returned id is not kept.
                    DownloadManager dm = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(appContext, "Downloading File", //To notify the Client that the file is being downloaded
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        return this.rootView;
    }


    /**
     * Keeps navigation on the page's own host inside the WebView and sends every other link to
     * whatever app handles ACTION_VIEW.
     */
    private class UrlLoadingWebViewClient extends WebViewClient {
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Hosts are compared with Objects.equals, so two null hosts count as equal. For
            // example, a link to host A from a page on host A is loaded here, while a link to host
            // B opens an outside app.
            if (Objects.equals(Uri.parse(url).getHost(), Uri.parse(webView.getUrl()).getHost())) {
                webView.loadUrl(url);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            // Returning true tells the WebView the URL was handled, so it does not navigate on its
            // own. That is why the same-host branch calls loadUrl itself.
            return true;
        }
    }
}
