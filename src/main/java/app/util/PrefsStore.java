/*
 * Saves app data as JSON strings in the default SharedPreferences. The supplier, user and
 * store-info objects, the billing flag and the verify date are kept in static fields once read.
 * The cached getters parse storage on first use and reuse the result until a setter or clear
 * replaces it. Setters update the cache before writing: setUser, setSuppliers, setPrinter and
 * clearCorporate use commit and return its result, while setStoreInfo, clearUser and clearData use
 * apply. The print-type, speak-out and supplier-list setters change the cached user object and
 * save it through setUser.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefsStore {
    /**
     * Null means not loaded yet or unparsable. clearCorporate leaves an empty object here, so
     * getSuppliers then returns it without reading storage.
     */
    private static JSONObject suppliersJson;
    /**
     * Boxed so that null can mean "not read yet"; only isBillingStarted fills it and only
     * clearData resets it.
     */
    private static Boolean billingStarted;
    /**
     * Holds the same object that getUser returns and setUser receives, so changes a caller makes
     * to it are seen by every later getUser.
     */
    private static JSONObject userData;
    private static JSONObject storeInfoJson;
    private static Date lastVerifyDate;


    /**
     * If the key is absent or its text won't parse as an object, the exception is swallowed and
     * the cache stays null, so the caller gets null and the next call reads storage again.
     */
    public static JSONObject getSuppliers(Context context) {
        if(suppliersJson == null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                suppliersJson = new JSONObject(sharedPref.getString("Suppliers", null));
            } catch (Exception e) {
                //Do Nothing
            }
        }

        return suppliersJson;
    }

    /**
     * The cache is replaced before the write, so if commit returns false the cache holds the new
     * list while storage still has the old one.
     */
    public static Boolean setSuppliers(Context context, JSONObject suppliersList) {
        suppliersJson = suppliersList;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("Suppliers", suppliersJson.toString());
        return editor.commit();
    }

//True incase of success
    public static Boolean clearCorporate(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("Suppliers");
        suppliersJson = new JSONObject();
        return editor.commit();
    }

    /**
     * Read once and then served from the cache. A missing key gives false, so later changes to the
     * stored flag are seen only after clearData resets the cache.
     */
    public static Boolean isBillingStarted(Context context) {
        if(billingStarted == null) {
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                billingStarted = sharedPref.getBoolean("isBillingStarted", false);
            } catch (Exception e) {
                billingStarted = false;
            }
        }

        return billingStarted;
    }

    /**
     * Works on the cached user object itself and persists it through setUser. Returns false only
     * when a JSONException is thrown before the save.
     */
    public static boolean setSupplierList(JSONArray suppliers,Context context) {
        JSONObject userJSON =PrefsStore.getUser(context);
        try {
            if (userJSON.has("suppliers")) {
                userJSON.remove("suppliers");
            }
            userJSON.put("suppliers", suppliers);

            return setUser(context, userJSON);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Puts the string under "printType" in the cached user and saves it. With no stored user,
     * nothing is written and false is returned.
     */
    public static Boolean setPrintType(Context context, String printType) {
        JSONObject userJSON = PrefsStore.getUser(context);

            if (userJSON != null) {
                try {
                    if (userJSON.has(printType)) {
                        userJSON.remove("printType");
                    }
                    userJSON.put("printType", printType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The null check runs first, so setUser is never called with a null user.
            return userJSON != null && PrefsStore.setUser(context, userJSON);
        }
        /**
         * Not cached: getPrinter parses the stored string again on every call.
         */
        public static Boolean setPrinter(Context context, JSONObject printer) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("printer", printer.toString());
            return editor.commit();
    }

    /**
     * The stored key is removed and the write is asynchronous. The userData cache is cleared too,
     * so getUser returns null from then on.
     */
    public static void clearUser(Context context) {
        userData = null;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        String key = "user";
        editor.remove(key);
        editor.apply();
    }

    /**
     * Returns the cached reference, not a copy, so a caller's edits show up in the cache at once
     * but reach storage only through setUser.
     */
    public static JSONObject getUser(Context context) {
        if (userData == null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                userData = new JSONObject(sharedPref.getString("user",null));
            } catch (Exception e) {
                //Do Nothing
            }
        }

        return userData;
    }
    /**
     * Null when the key is missing or its text is not a JSON object.
     */
    public static JSONObject getPrinter(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        JSONObject printerData = null;
        try {
            printerData = new JSONObject(sharedPref.getString("printer",null));
        } catch (Exception e) {
            //Do Nothing
        }

        return printerData;
    }

    /**
     * Same flow as setPrintType, under the "speakOutValue" key; false when there is no user.
     */
    public static Boolean setSpeakOutValue(Context context, String speakOutValue) {
        JSONObject userJSON = PrefsStore.getUser(context);

        if(userJSON != null) {
            try {
                if (userJSON.has(speakOutValue)) {
                    userJSON.remove("speakOutValue");
                }
                userJSON.put("speakOutValue", speakOutValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return userJSON != null && PrefsStore.setUser(context, userJSON);
    }

    /**
     * Commit is synchronous, so the result tells whether the user was written to disk.
     */
    public static Boolean setUser(Context context, JSONObject user) {
        userData = user;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("user", userData.toString());
        return editor.commit();
    }

    /**
     * Apply gives no result, but the cache is set first, so getStoreInfo sees the new value at
     * once.
     */
    public static void setStoreInfo(Context context, JSONObject storeInfo) {
        storeInfoJson = storeInfo;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("storeInfo", storeInfoJson.toString());
        editor.apply();
    }

    /**
     * On any failure the cache is set back to null, so the next call tries storage again.
     */
    public static JSONObject getStoreInfo(Context context) {
        if (storeInfoJson == null) {
            try {
                SharedPreferences sharedPref;
                sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                storeInfoJson = new JSONObject(sharedPref.getString("storeInfo", null));
            } catch (Exception e) {
                storeInfoJson = null;
            }
        }

        return storeInfoJson;
    }

    /**
     * Parses the stored string with an en-IN locale. A missing key or a failed parse leaves null,
     * and the next call retries.
     */
    public static Date getLastOnlineVerifyDate(Context context) {
        if (lastVerifyDate == null) {
            try {
                SharedPreferences sharedPref;
                sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                String dateString = sharedPref.getString("lastOnlineAccountverifyDate", null);
                lastVerifyDate = new SimpleDateFormat("", new Locale("en", "IN")).parse(dateString);
            } catch (Exception e) {
                lastVerifyDate = null;
            }
        }

        return lastVerifyDate;
    }

    /**
     * Returns "" unless the key is non-empty, not the text "null" and present. For example, key
     * "null" or an unknown key gives "". getString coerces non-string values, so a stored number 5
     * comes back as "5".
     */
    public static String getSupplierValue(Context context, String key) {
        JSONObject mSuppliers = PrefsStore.getSuppliers(context);
        String mSupplierVal = "";
        if(mSuppliers != null && key != null) {
            try {
                if(!key.isEmpty() && !key.equals("null") && mSuppliers.has(key)) {
                    mSupplierVal = mSuppliers.getString(key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mSupplierVal;
    }

    /**
     * Forgets the store info and suppliers kept on the device, stored and cached, as a logout
     * does after clearUser.
     */
    public static void clearData(Context context) {
        // Nulling the caches makes the next getters read storage again. Apply changes the
        // in-memory preferences at once, so they find the keys gone and return null, or false for
        // billing.
        storeInfoJson = null;
        suppliersJson = null;
        billingStarted = null;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("storeInfo").remove("Suppliers").remove("isBillingStarted").apply();
    }

    /** True while the device has no network connection. */
    public static boolean isOffline(Context context) {
        // getActiveNetworkInfo is null when there is no default network, which also counts as
        // offline.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network == null || !network.isConnected();
    }

}
