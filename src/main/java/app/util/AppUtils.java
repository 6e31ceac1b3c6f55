/*
 * Formats numbers and dates with one fixed en-IN locale, and reads settings, payment-method flags,
 * permissions and contact details from the JSON user object that PrefsStore returns. Most readers
 * call PrefsStore.getUser, walk a key path such as configs or permission_array, and catch
 * JSONException to return a fixed default, so a missing key gives a default rather than an error.
 * saveUserVerified and saveSavedDate write back by changing that object and passing it to
 * PrefsStore.setUser. The formatters are shared static instances built in declaration order, and
 * formatDate caches its pattern on its first call.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so every field below is shared across the whole process.
 */
public final class AppUtils {

    /**
     * This must stay the first static field. The formatters below call getLocale() while the class
     * initializes, which runs in declaration order, so moving this lower would hand them null.
     */
    private static final Locale locale = new Locale("en", "in");
    /**
     * SimpleDateFormat instances keep mutable state while they parse and format, so calls from
     * several threads at once on these shared formatters need outside synchronization.
     */
    private static final DateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yyyy", getLocale());
    private static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", getLocale());
    private static final DateFormat printDateFormat = new SimpleDateFormat("dd/MMM/yyyy hh:mm:ss a", getLocale());

    /**
     * Currency output follows the en-IN locale's rules. The field is not final, but nothing in
     * this class reassigns it.
     */
    private static  NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(getLocale());
    /**
     * No locale is passed here, so the decimal separator follows the device default rather than
     * en-IN.
     */
    private static final DecimalFormat plainDecimalFormat = new DecimalFormat("#.##");
    /**
     * Stays null until formatDate's first call fills it, and is reused from then on.
     */
    private static DateFormat configuredDateFormat;

    /**
     * Bound to the main looper, so Runnables posted through getMainHandler run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static {
        NumberFormat.getPercentInstance(getLocale());
        // With the pattern's two optional fraction digits, this fixes the count at two, rounding
        // half-even by default: 5 formats as 5.00 and 3.14159 as 3.14.
        plainDecimalFormat.setMinimumFractionDigits(2);
    }
    /**
     * Declared after the static block but still after locale, so getLocale() is non-null here too.
     */
    private static final DateFormat usDateTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", getLocale());

    /**
     * Rounds by formatting through plainDecimalFormat and parsing the text back. 3.14159 becomes
     * the text 3.14 and then the double 3.14; 7 becomes 7.00 and then 7.0.
     */
    public static double roundToTwoDecimals(Number value) {
        return Double.valueOf(plainDecimalFormat.format(value));
    }

    /**
     * Prints day/month/four-digit year with the same shared instance that formatDate falls back
     * to.
     */
    public static String formatShortDate(Date date) {
        return getShortDateFormat().format(date);
    }

    /**
     * Uses the same yyyy-MM-dd HH:mm:ss instance that parseDateTime reads, so this output parses
     * back through it.
     */
    public static String formatDateTime(Date date) {
        return getDateTimeFormat().format(date);
    }

    /**
     * Puts the month before the day and uses a 24-hour clock.
     */
    public static String formatUsDateTime(Date date) {
        return usDateTimeFormat.format(date);
    }

    public static String formatCurrencyAmount(Number value) {
        return getCurrencyFormat().format(value);
    }

    /**
     * Always prints two fraction digits and no grouping separators, so 1234.5 gives 1234.50.
     */
    public static String formatDecimal(Number value) {
        return plainDecimalFormat.format(value);
    }

    /**
     * %s falls back to the value's toString, so a Double prints as Double.toString would and the
     * locale argument does not change the digits.
     */
    public static String formatWithLocale(Number value) {
        return String.format(getLocale(), "%s", value);
    }

    /**
     * Rounds to two places, then prints the double with toString, so trailing zeros are dropped. 2
     * becomes 2.00, then 2.0, then the text 2.0; 3.14159 ends as 3.14.
     */
    public static String formatRoundedAmount(Number value) {
        return formatWithLocale(roundToTwoDecimals(value));
    }

    /**
     * Uses a 12-hour clock with an AM/PM marker and the abbreviated month name from the en-IN
     * locale.
     */
    public static String formatPrintDate(Date date) {
        return printDateFormat.format(date);
    }

    private static DateFormat getShortDateFormat() {
        return shortDateFormat;
    }

    private static DateFormat getDateTimeFormat() {
        return dateTimeFormat;
    }

    private static NumberFormat getCurrencyFormat() {
        return currencyFormat;
    }

    /**
     * Every formatter in this class takes this locale except those built without a locale
     * argument: plainDecimalFormat and the formatters created inside parseShortDate,
     * buildSalesReportName and formatPriceWithSymbol.
     */
    public static Locale getLocale() {
        return locale;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * The view must be attached to a window, because the keyboard is dismissed through that view's
     * window token. A flags value of 0 asks for no special hide behaviour.
     */
    public static void hideKeyboard(android.content.Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The two toast helpers pass the same arguments except the type: this one uses
     * FancyToast.typeSuccess and showStyledToast uses typeError.
     */
    public static void showToast(android.content.Context context, String message) {
        FancyToast.createFancyToast(context, message, 0, FancyToast.typeSuccess, false).show();
    }

    public static void showStyledToast(android.content.Context context, String message) {
        FancyToast.createFancyToast(context, message, 0, FancyToast.typeError, false).show();
    }

    /**
     * Builds the label in bold and the value in black, joined by one unstyled space, and passes 0
     * as the span flags. A null label or value throws.
     */
    public static SpannableStringBuilder buildStyledLabel(String label, String value) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // Convert the label to String, apply to SpannableString
        SpannableString spannableText = new SpannableString(label);
        spannableText.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), 0);

        // Append the label to SpannableStringBuilder
        builder.append(spannableText);
        builder.append(new SpannableString(" ")); // Append space
        // Convert the value to String, apply to SpannableString
        SpannableString spannableValue = new SpannableString(value);
        spannableValue.setSpan(new ForegroundColorSpan(Color.BLACK), 0, value.length(), 0);

        // Append the value to SpannableStringBuilder

        builder.append(spannableValue);
        return builder;


    }

   /**
    * Reads store_code from PrefsStore.getStoreInfo rather than from the user object. A missing key
    * is caught and gives an empty string.
    */
   public static String getStoreCode(Context appContext){
        try{
            JSONObject user=PrefsStore.getStoreInfo(appContext);
            return user.getString("store_code");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return "";
   }

    /**
     * Follows the same pattern as getStoreCode, but reads pwd from the user object.
     */
    public static String getPassword(Context appContext){
        try{
            JSONObject user=PrefsStore.getUser(appContext);
            return user.getString("pwd");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return "";
    }

    // Method to check if the user is a tablet based on screen size
    public static boolean isTablet(Context context) {
        // Check if the screen is considered a tablet
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        // screenLayout packs several fields, so the size bits are masked out before comparing.
        // Only the large and xlarge buckets count; normal and small do not.
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

        // Return true if it's a tablet based on screen layout sizes
        return xlarge || large;
    }

    /**
     * Text of 45 characters or fewer comes back unchanged. Longer text keeps its first 45
     * characters plus three dots, so the result is at most 48 characters. A null text throws
     * inside the try, is caught, and null is returned.
     */
    public static String truncate(String text) {
        try {
            // Length of truncated text is 45 characters
            if (text.length() > 45) {
                return text.substring(0, 45) + "...";
            } else {
                return text;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

   /**
    * Each payment flag reads configs.<key> from the user object and is true only for the exact
    * string 1. The values 0 and true, a missing configs object and a missing key all give false.
    */
   public static boolean isCashAllowed(Context context){
        JSONObject user=PrefsStore.getUser(context);
        boolean isCashAllowed=false;
        try{
            JSONObject configs=user.getJSONObject("configs");
            String isCashAllowedStr=configs.getString("is_cash_allowed");
            isCashAllowed = isCashAllowedStr.equals("1");

        }catch (JSONException e){
            e.printStackTrace();
        }
        return isCashAllowed;
   }
    /**
     * Applies the exact-1 rule of isCashAllowed to is_card_allowed.
     */
    public static boolean isCardAllowed(Context context){
        JSONObject user=PrefsStore.getUser(context);
        boolean isCardAllowed=false;
        try{
            JSONObject configs=user.getJSONObject("configs");
            String isCardAllowedStr=configs.getString("is_card_allowed");
            isCardAllowed = isCardAllowedStr.equals("1");

        }catch (JSONException e){
            e.printStackTrace();
        }
        return isCardAllowed;
    }

    /**
     * Applies the same exact-1 rule to is_credit_allowed.
     */
    public static boolean isCreditAllowed(Context context){
        JSONObject user=PrefsStore.getUser(context);
        boolean isCreditAllowed=false;
        try{
            JSONObject configs=user.getJSONObject("configs");
            String isCreditAllowedStr=configs.getString("is_credit_allowed");
            isCreditAllowed = isCreditAllowedStr.equals("1");

        }catch (JSONException e){
            e.printStackTrace();
        }
        return isCreditAllowed;
    }

    public static boolean isWalletAllowed(Context context){
        JSONObject user=PrefsStore.getUser(context);
        boolean isCWalletAllowed=false;
        try{
            JSONObject configs=user.getJSONObject("configs");
            String isCWalletAllowedStr=configs.getString("is_wallet_allowed");
            isCWalletAllowed = isCWalletAllowedStr.equals("1");

        }catch (JSONException e){
            e.printStackTrace();
        }
        return isCWalletAllowed;
    }

    public static boolean isUpiAllowed(Context context){
        JSONObject user=PrefsStore.getUser(context);
        boolean isCUpiAllowed=false;
        try{
            JSONObject configs=user.getJSONObject("configs");
            String isCUpiAllowedStr=configs.getString("is_upi_allowed");
            isCUpiAllowed = isCUpiAllowedStr.equals("1");

        }catch (JSONException e){
            e.printStackTrace();
        }
        return isCUpiAllowed;
    }

    /**
     * Last of the six payment flags; it applies the same exact-1 rule to is_other_allowed.
     */
    public static boolean isOtherAllowed(Context context){
        JSONObject user=PrefsStore.getUser(context);
        boolean isCOtherAllowed=false;
        try{
            JSONObject configs=user.getJSONObject("configs");
            String isCOtherAllowedStr=configs.getString("is_other_allowed");
            isCOtherAllowed = isCOtherAllowedStr.equals("1");

        }catch (JSONException e){
            e.printStackTrace();
        }
        return isCOtherAllowed;
    }
    /**
     * A quantity_decimals of exactly 0 rounds to a whole number with halves going up, so 2.5 gives
     * 3 and 2.4 gives 2. Any other value, or a missing setting that keeps the default 1, prints
     * Double.toString, so 3.0 prints as 3.0. The setting is read again on every call.
     */
    public static String formatQuantity(Double qty, Context context){
        String defaultDecimal="1";
        try{
            JSONObject storeObject=PrefsStore.getUser(context);
            defaultDecimal=storeObject.getJSONObject("configs").getString("quantity_decimals");

        }catch (Exception e){
            e.printStackTrace();
        }
        if(defaultDecimal.equals("0")){
            return String.valueOf((int) Math.round(qty));
        }
        return  Double.toString(qty);
    }

    /**
     * The pattern from configs.dateformat is read once and kept in a static for the life of the
     * process. Later changes to the stored setting are not picked up. A missing key or an
     * invalid pattern falls back to dd/MM/yyyy.
     */
    public static String formatDate(android.content.Context context, Date date) {
        if (configuredDateFormat == null) {
            try {
                JSONObject storeObject=PrefsStore.getUser(context);
                String storeDateFormat=storeObject.getJSONObject("configs").getString("dateformat");
                configuredDateFormat=new SimpleDateFormat(storeDateFormat, getLocale());
            } catch (Exception e){
                // The fallback is the same shared instance that formatShortDate uses, so once
                // cached both print identically.
                configuredDateFormat = getShortDateFormat();
            }
        }
        return configuredDateFormat.format(date);
    }

    /**
     * The ##.00 pattern always prints two fraction digits and leaves out a zero integer part: 5
     * gives 5.00, 0.5 gives .50 and 1234.5 gives 1234.50. The symbol and one space go in front,
     * such as ₹ 5.00 with the default symbol.
     */
    public static String formatPriceWithSymbol(Double price,Context context) {
        DecimalFormat formatPrice=new DecimalFormat("##.00");
        String formattedPrice= formatPrice.format(price);
        String currencySymbol = getCurrencySymbol(context);
        return currencySymbol + " "+ formattedPrice;
    }

    /**
     * Starts from the rupee sign and replaces it with configs.currency_symbol when that key can be
     * read. A missing configs object or key keeps the default, and the setting is read again on
     * every call.
     */
    public static String getCurrencySymbol(Context context){
        String currencySymbol = "₹"; // Default currency symbol
        try{
            JSONObject storeObject=PrefsStore.getUser(context);
            JSONObject configs=storeObject.getJSONObject("configs");
            currencySymbol=configs.getString("currency_symbol");
            if (currencySymbol == null) {
                currencySymbol="₹";
            }

        }catch (JSONException e){
            e.printStackTrace();
        }

        return currencySymbol ;
    }

    /**
     * Builds a new formatter with the device default locale on each call and lets ParseException
     * reach the caller. Parsing is lenient by default, so an out-of-range day or month rolls into
     * the next period instead of failing.
     */
    public static Date parseShortDate(String dateStr) throws java.text.ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        return dateFormat.parse(dateStr);
    }

    /**
     * Unlike parseShortDate, this logs the message and returns null for text that does not match
     * yyyy-MM-dd HH:mm:ss, so callers must check for null.
     */
    public static Date parseDateTime(String raw) {
        try {
            return getDateTimeFormat().parse(raw);
        } catch (ParseException e) {
            Log.e("date parse", e.getMessage());
            return null;
        }
    }

    /**
     * Compares year, month and day of month in the local time zone through the Date getters. It is
     * true only when all three match, and every other branch ends in false. Time of day is
     * ignored, so 09:00 and 23:59 on the same day match.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if(date1.getYear()==date2.getYear()
                && date1.getMonth()==date2.getMonth()
                && date1.getDate()==date2.getDate()){
            return true;
        }else if(date1.getYear()<date1.getYear()){
            return false;
        } else if (date1.getYear()==date2.getYear() && date1.getMonth()<date2.getMonth()) {
            return false;
        } else if (date1.getYear()==date2.getYear() && date1.getMonth()==date2.getMonth()){
            int day1=date1.getDate();
            int day2=date2.getDate();
            if(day1<day2){
                return false;
            }
        }
        return false;
    }

    /**
     * Returns a new mutable list of 12 entries on every call, with None first; the context is not
     * used. "Sports & Fitness,Others" is a single entry.
     */
    public static List<String> getBusinessCategories(android.content.Context appContext) {
        List<String> businessCategoriesList = new ArrayList<>();
        businessCategoriesList.add("None");
        businessCategoriesList.add("Other");
        businessCategoriesList.add("Fashion & Apparel");
        businessCategoriesList.add("Home");
        businessCategoriesList.add("Lifestyle & Gifts");
        businessCategoriesList.add("Consumer Goods (FMCG)");
        businessCategoriesList.add("Beauty & Health");
        businessCategoriesList.add("Salons & Barbershops");
        businessCategoriesList.add("Pet Supplies");
        businessCategoriesList.add("Kids");
        businessCategoriesList.add("Babies & Toys");
        businessCategoriesList.add("Sports & Fitness,Others");
        return businessCategoriesList;
    }

    /**
     * Returns a new list of five unit names on every call; the context is not used.
     */
    public static List<String> getUnitTypes(android.content.Context appContext) {
        List<String> unitTypesList = new ArrayList<>();
        unitTypesList.add("Each");
        unitTypesList.add("KG");
        unitTypesList.add("Quantity");
        unitTypesList.add("Dozen");
        unitTypesList.add("Pack");
        return unitTypesList;
    }

    /**
     * The name is a three-digit random prefix, then _sales_report_, then the current day as
     * dd-MM-yyyy, with no file extension, such as 427_sales_report_ followed by the day.
     */
    public static String buildSalesReportName(){
        // Get the current date in dd-MM-yyyy format
        Date currentDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String date = sdf.format(currentDate);

        // Generate a random 3-digit number
        Random random = new Random();
        // nextInt(900) yields 0 to 899, so the sum runs from 100 to 999 and always has three
        // digits.
        int randomNumber = 100 + random.nextInt(900);  // 3-digit number

        // Construct the file name
        return  randomNumber + "_sales_report_" + date ;
    }

    /**
     * Builds eight characters, each drawn uniformly from the 30-character pool, so a digit's
     * chance is its count in the pool divided by 30. The code can begin with 0, so keep it as a
     * String rather than parsing it to a number.
     */
    public static String generateRandomCode(){
        String digits = "9876543210" + "7453894455" + "0123456789";
        StringBuilder code = new StringBuilder();
        Random random = new Random();
        // 8 characters picked from the digit pool
        for (int i = 0; i < 8; i++) {
            code.append(digits.charAt(random.nextInt(digits.length())));
        }
        return code.toString();
    }

    /**
     * Uses the device time zone. Because the fields are not padded, the length varies: hour 9 and
     * minute 5 add 95, while hour 19 and minute 5 add 195.
     */
    public static String getTimestampString(){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int millis = calendar.get(Calendar.MILLISECOND);
        // Parts are joined without padding or separators
        return Integer.toString(year) + Integer.toString(month) + Integer.toString(day) + Integer.toString(hour)
                + Integer.toString(minute) + Integer.toString(second) + Integer.toString(millis);
    }

    /**
     * Returns data.online_url unless it is the text null, which is how Android's org.json
     * getString returns a JSON null. Otherwise it scans data.storeLocs for entries whose loc_id
     * equals data.location_id. The loop does not stop at a match, so the last matching entry wins.
     * data.location_id is read first, so if it is missing the result is an empty string even when
     * online_url is set.
     */
    public static String  getOnlineUrl(android.content.Context context){
        String onlineUrl="";
        try{
            String selectedLocationId = PrefsStore.getUser(context).getJSONObject("data").getString("location_id");
            String dataOnlineUrl=PrefsStore.getUser(context).getJSONObject("data").getString("online_url");
            if(dataOnlineUrl!=null && !dataOnlineUrl.equals("null")){
                return dataOnlineUrl;
            }
            JSONArray locations=PrefsStore.getUser(context).getJSONObject("data").getJSONArray("storeLocs");
            for (int i=0;i<locations.length();i++){
                JSONObject locationObj=locations.getJSONObject(i);
                if(locationObj.getString("loc_id").equals(selectedLocationId)){
                    onlineUrl=locationObj.getString("online_url");
                }
            }

        }catch (JSONException e){e.printStackTrace();}
        return onlineUrl;
    }

    /**
     * contact_us.phone1 is read first and then replaced by config.phone (config, not configs). If
     * config or its phone key is missing, the catch returns phone1 as read so far. If contact_us
     * is missing, the result is empty. A config.phone that is empty or the text null becomes the
     * built-in default number.
     */
    public static  String getSupportPhone(Context context){
        JSONObject user=PrefsStore.getUser(context);
        String phone="";
        if(user!=null){
            try{
                phone=user.getJSONObject("contact_us").getString("phone1");
                phone=PrefsStore.getUser(context).getJSONObject("config").getString("phone");
                if(phone==null || phone.equals("") || phone.equals("null")){
                    phone="5550100199";
                }
            }catch (JSONException e){
                return phone;
            }
        }
        return phone;
    }
    /**
     * Layers contact_us.email and config.email the same way as getSupportPhone, but the catch
     * falls through silently. The result is empty when the user is null or contact_us is missing.
     */
    public static  String getSupportEmail(Context context){
        JSONObject user=PrefsStore.getUser(context);
        String email="";
        if(user!=null){
            try{
                email=user.getJSONObject("contact_us").getString("email");
                email=PrefsStore.getUser(context).getJSONObject("config").getString("email");
                if(email==null || email.equals("") || email.equals("null")){
                    email="support@shop.example";
                }
            }catch (JSONException e){

            }
        }
        return email;
    }

    /**
     * A missing key, an empty value or a null user all give soundOff.
     */
    public static  String getSpeakOutValue(Context context){
        JSONObject user=PrefsStore.getUser(context);
        String speakOutValue="";
        if(user!=null){
            try{
                speakOutValue=user.getString("speakOutValue");
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return speakOutValue.equals("")?"soundOff":speakOutValue;
    }

    /**
     * Reads the top-level printType key; a missing or empty value becomes Single Print.
     */
    public static  String getPrintType(Context context){
        JSONObject user=PrefsStore.getUser(context);
        String printType="";
        if(user!=null){
            try{
                printType=user.getString("printType");
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return printType.equals("")?"Single Print":printType;
    }

    /**
     * Reads configs.pos_layout and returns normal when it is missing or empty; isCatalogLayout
     * relies on that default.
     */
    public static  String getPosLayout(android.content.Context context){
        JSONObject user=PrefsStore.getUser(context);
        String posLayout="";
        if(user!=null){
            try{
                posLayout=user.getJSONObject("configs").getString("pos_layout");
            }catch (JSONException e){
                e.printStackTrace();

            }
        }
        return posLayout.equals("")?"normal":posLayout;
    }


    /**
     * Returns an empty string when the username key is missing.
     */
    public static String getUsername(android.content.Context appContext){
        try{
            JSONObject user=PrefsStore.getUser(appContext);
            return user.getString("username");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Gives false when there is no user, no userVerified key, or a value getBoolean cannot read as
     * a boolean.
     */
    public static Boolean isUserVerified(android.content.Context context){
        JSONObject user=PrefsStore.getUser(context);
        Boolean isVerified=Boolean.FALSE;
        if(user!=null){
            try{
                isVerified=user.getBoolean("userVerified");
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return isVerified;
    }

    /**
     * Changes the object returned by PrefsStore.getUser, persists it through PrefsStore.setUser
     * and returns setUser's result. setUser is called even when the user is null.
     */
    public static Boolean saveUserVerified(android.content.Context context, Boolean isVerified){
        JSONObject user=PrefsStore.getUser(context);
        if(user!=null){
            try{
                if(user.has("userVerified")){
                    user.remove("userVerified");
                }
                user.put("userVerified",isVerified);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return PrefsStore.setUser(context,user);
    }

    public static String getSavedDate(android.content.Context context){
        String savedDate="";
        try{
            savedDate=PrefsStore.getUser(context).getString("savedDate");
        }catch (JSONException e){
            e.printStackTrace();
        }
        if(savedDate.equals("")){
            // Nothing stored yet: fall back to one day ago and store it
            Date yesterday=new Date(new Date().getTime() - 86400000L);
            saveSavedDate(context,yesterday);
            // String.valueOf on a Date gives Date.toString text, which matches none of the
            // patterns this class formats with.
            savedDate=String.valueOf(yesterday);
        }
        return savedDate;
    }

    /**
     * Stores the Date object itself under savedDate, persists the user through PrefsStore.setUser
     * and returns its result.
     */
    public static Boolean saveSavedDate(android.content.Context context, Date selectedDate){
        JSONObject user=PrefsStore.getUser(context);
        if(user!=null){
            try{
                if(user.has("savedDate")){
                    user.remove("savedDate");
                }
                user.put("savedDate",selectedDate);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return PrefsStore.setUser(context,user);
    }

    /**
     * Cuts the string into 12-character pieces with a shorter last piece. 30 characters give 12,
     * 12 and 6; exactly 24 give two pieces of 12; empty input gives an empty array. The input must
     * be empty or at least 12 characters long, because the first pass always slices a full 12.
     */
    public static String[] splitInto12Chars(String str) {
        int length = str.length();
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            if (i == 0) {
                int start = i;
                i = start + 12 - 1;
                parts.add(str.substring(start, i + 1));
            } else if (length - i > 12) {
                parts.add(str.substring(i, i + 12));
                i += 12 - 1;
            } else {
                // end works out to length, so this takes the whole remainder and moves i past the
                // end to stop the loop.
                int end = i + length - i;
                parts.add(str.substring(i, end));
                i = end;
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Uses the same scheme with 15-character pieces, so 40 characters give 15, 15 and 10. The
     * input must be empty or at least 15 characters long.
     */
    public static String[] splitInto15Chars(String str) {
        int length = str.length();
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            if (i == 0) {
                int start = i;
                i = start + 15 - 1;
                parts.add(str.substring(start, i + 1));
            } else if (length - i > 15) {
                parts.add(str.substring(i, i + 15));
                i += 15 - 1;
            } else {
                int end = i + length - i;
                parts.add(str.substring(i, end));
                i = end;
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * The list starts with none, followed by each supplier_name in array order, and each access
     * calls PrefsStore.getUser again. A supplier without supplier_name stops the loop through the
     * caught exception, and the names added before it are kept.
     */
    public static List<String> getSupplierNames(Context appContext) {
        List<String> suppliers = new ArrayList<String>();
        suppliers.add("none");
        try{
            if (PrefsStore.getUser(appContext).has("suppliers") && PrefsStore.getUser(appContext).getJSONArray("suppliers").length() > 0){
                for(int i=0; i < PrefsStore.getUser(appContext).getJSONArray("suppliers").length(); i++){
                    String supplierName = PrefsStore.getUser(appContext).getJSONArray("suppliers").getJSONObject(i).getString("supplier_name");
                    suppliers.add(supplierName);
                }
            }
        }
         catch (JSONException e){
            e.printStackTrace();
        }
        Log.d("prescList", "getPrescriptionList: "+suppliers.size());
        return suppliers;
    }

    /**
     * True when permission_array.sales holds the exact, case-sensitive string EDIT. An empty
     * array, a missing key or a missing permission_array gives false.
     */
    public static boolean canEditSales(Context context){
        boolean canEdit=false;
        try{
            JSONArray salesPermissions=PrefsStore.getUser(context).getJSONObject("permission_array").getJSONArray("sales");
            if(salesPermissions.length() > 0) {
                for (int i = 0; i < salesPermissions.length(); i++) {
                    if(salesPermissions.getString(i).equals("EDIT")){
                        canEdit=true;
                    }
                }
            }else{
                return canEdit;
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        return canEdit;
    }

    /**
     * Applies the same test as canEditSales, also looking for EDIT in permission_array.sales.
     */
    public static boolean canModifySales(Context context){
        boolean canEdit=false;
        try{
            JSONArray salesPermissions=PrefsStore.getUser(context).getJSONObject("permission_array").getJSONArray("sales");
            if(salesPermissions.length() > 0) {
                for (int i = 0; i < salesPermissions.length(); i++) {
                    if(salesPermissions.getString(i).equals("EDIT")){
                        canEdit=true;
                    }
                }
            }else{
                return canEdit;
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        return canEdit;
    }

    /**
     * Runs the same scan, looking for DELETE in permission_array.sales.
     */
    public static boolean canDeleteSales(Context context){
        boolean canDelete=false;
        try{
            JSONArray salesPermissions=PrefsStore.getUser(context).getJSONObject("permission_array").getJSONArray("sales");
            if(salesPermissions.length() > 0) {
                for (int i = 0; i < salesPermissions.length(); i++) {
                    if(salesPermissions.getString(i).equals("DELETE")){
                        canDelete=true;
                    }
                }
            }else{
                return canDelete;
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        return canDelete;
    }

    /**
     * Runs the same scan for EDIT, in permission_array.items.
     */
    public static boolean canEditItems(Context context){
        boolean canEdit=false;
        try{
            JSONArray salesPermissions=PrefsStore.getUser(context).getJSONObject("permission_array").getJSONArray("items");
            if(salesPermissions.length() > 0) {
                for (int i = 0; i < salesPermissions.length(); i++) {
                    if(salesPermissions.getString(i).equals("EDIT")){
                        canEdit=true;
                    }
                }
            }else{
               return canEdit;
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        return canEdit;
    }

    /**
     * The has* checks ask only whether the named permission_array list is non-empty; its entries
     * are not inspected, and a missing list counts as no access.
     */
    public static boolean hasHomePermission(Context context){
        boolean hasItems=false;
        try{
            JSONArray salesPermissions=PrefsStore.getUser(context).getJSONObject("permission_array").getJSONArray("home");
            if(salesPermissions.length() > 0) {
                hasItems=true;
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        return hasItems;
    }

    /**
     * Checks that permission_array.items is non-empty, the same list canEditItems scans.
     */
    public static boolean hasItems(Context context){
        boolean hasItems=false;
        try{
            JSONArray salesPermissions=PrefsStore.getUser(context).getJSONObject("permission_array").getJSONArray("items");
            if(salesPermissions.length() > 0) {
                hasItems=true;
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        return hasItems;
    }

    public static boolean hasEmployees(Context context){
        boolean hasEmployees=false;
        try{
            JSONArray employeesPermissions=PrefsStore.getUser(context).getJSONObject("permission_array").getJSONArray("employees");
            if(employeesPermissions.length() > 0) {
                hasEmployees=true;
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        return hasEmployees;
    }

    public static boolean hasCustomers(Context context){
        boolean hasCustomers=false;
        try{
            JSONArray customersPermissions=PrefsStore.getUser(context).getJSONObject("permission_array").getJSONArray("customers");
            if(customersPermissions.length() > 0) {
                hasCustomers=true;
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        return hasCustomers;
    }

    public static boolean hasSalesRegister(Context context){
        boolean hasSalesRegister=false;
        try{
            // The key is salesregister with no separator, unlike stock_request and stock_taking
            // below.
            JSONArray salesRegPermissions=PrefsStore.getUser(context).getJSONObject("permission_array").getJSONArray("salesregister");
            if(salesRegPermissions.length() > 0) {
                hasSalesRegister=true;
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        return hasSalesRegister;
    }

    public static boolean hasCreditNotes(Context context){
        boolean hasCNs=false;
        try{
            JSONArray cnsPermissions=PrefsStore.getUser(context).getJSONObject("permission_array").getJSONArray("creditnotes");
            if(cnsPermissions.length() > 0) {
                hasCNs=true;
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        return hasCNs;
    }

    public static boolean hasStockRequest(Context context){
        boolean hasStockRequests=false;
        try{
            JSONArray stockRequestPermission=PrefsStore.getUser(context).getJSONObject("permission_array").getJSONArray("stock_request");
            if(stockRequestPermission.length() > 0) {
                hasStockRequests=true;
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        return hasStockRequests;
    }

    public static boolean hasStockTaking(Context context){
        boolean hasStockRequests=false;
        try{
            JSONArray stockTakingPermission=PrefsStore.getUser(context).getJSONObject("permission_array").getJSONArray("stock_taking");
            if(stockTakingPermission.length() > 0) {
                hasStockRequests=true;
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        return hasStockRequests;
    }

    public static boolean hasConfigPermission(Context context){
        boolean hasConfigs=false;
        try{
            JSONArray configsPermission=PrefsStore.getUser(context).getJSONObject("permission_array").getJSONArray("config");
            if(configsPermission.length() > 0) {
                hasConfigs=true;
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        return hasConfigs;
    }


    /**
     * Returns the raw configs.enable_quick_bill_in_invoice text, or 0 when it cannot be read, so
     * callers compare the string themselves.
     */
    public static String getQuickBillInInvoice(android.content.Context context){
        String isQuickBillInInvoice="0";
        try{
            isQuickBillInInvoice=PrefsStore.getUser(context).getJSONObject("configs").getString("enable_quick_bill_in_invoice");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return isQuickBillInInvoice;
    }

    /**
     * The GST number is shown unless hide_gst_no_in_invoice is exactly 1, so a missing setting
     * leaves it shown.
     */
    public static Boolean shouldShowGstNumber(android.content.Context context){
        String showGSTNumberVal="";
        try{
            showGSTNumberVal=PrefsStore.getUser(context).getJSONObject("configs").getString("hide_gst_no_in_invoice");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return !showGSTNumberVal.equals("1");
    }

    /**
     * Uses the same inverted flag for hide_phone_no_in_invoice. The default of 0 behaves like an
     * empty default, since only 1 hides.
     */
    public static Boolean shouldShowPhoneInInvoice(android.content.Context context){
        String showPhoneVal="0";
        try{
            showPhoneVal=PrefsStore.getUser(context).getJSONObject("configs").getString("hide_phone_no_in_invoice");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return !showPhoneVal.equals("1");
    }

    /**
     * Falls back to Storefront when there is no user or configs.company is missing.
     */
    public static String getCompanyName(android.content.Context context){
        if(PrefsStore.getUser(context)!=null){
            try {
                return PrefsStore.getUser(context).getJSONObject("configs").getString("company");
            }catch (JSONException e){

            }
        }
        return "Storefront";
    }

    /**
     * The address is shown unless hide_address_in_invoice is exactly 1.
     */
    public static Boolean shouldShowAddressInInvoice(Context context){
        String showAddressVal="";
        try{
            showAddressVal=PrefsStore.getUser(context).getJSONObject("configs").getString("hide_address_in_invoice");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return !showAddressVal.equals("1");
    }

    /** The billing screen shows the category and best-seller panes in any layout but "normal". */
    public static boolean isCatalogLayout(Context context) {
        // getPosLayout returns normal for a missing or empty setting, so a user without pos_layout
        // gets false here.
        return !getPosLayout(context).equals("normal");
    }

    /** Voice input is off where the device has no speech recognizer. */
    public static boolean isVoiceInputDisabled(Context context) {
        // isRecognitionAvailable reports whether a speech recognition service exists on the
        // device; it does not check microphone permission.
        return !SpeechRecognizer.isRecognitionAvailable(context);
    }

}
