/*
 * Builds a sales dashboard: it posts a request for the last seven days of sales at the user's
 * location, turns the rows into SalesOrder objects, and draws a per-day bar chart and a pie chart
 * of today's totals by payment type. The count of locally stored products and today's total are
 * shown as text, and a button opens the billing screen. Data flows from onCreateView to
 * fetchOrders, then asynchronously to processSales, which fills the shared fields dayLabels,
 * saleAmounts, saleTypeTotals, todaySalesTotal and paymentTypeCount before it calls setupBarChart
 * and setupPieChart. The pie's slices are filled by updatePieData, which runs from
 * onProgressChanged after setupPieChart sets the seek bars.
 */
package com.fenbetia.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import chart.AxisFormatter;
import app.database.ProductStore;
import app.model.Order;
import app.model.SalesOrder;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;
import app.util.PrefsStore;

import com.galla.app.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenbetia.Activity.ActivityContent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;

public class DashboardFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, OnChartValueSelectedListener {

    private View rootView;
    private Context context;

    private BarChart barChart;
    private PieChart pieChart;
    private SeekBar seekBarX, seekBarY;
    private TextView tvX, tvY;
    private TextView todaySaleText, totalProductsText;
    private Button createSaleButton;
    private FirebaseCrashlytics analytics;
    /**
     * Static, so shared by every instance; processSales sets it to the number of payment types
     * seen today, and setupPieChart uses it as seek bar progress.
     */
    private static int paymentTypeCount;
    /**
     * Static sum of today's order totals, each rounded to a whole number before it is added; it is
     * read for the centre text of the pie.
     */
    private static double todaySalesTotal;
    /**
     * Maps a payment type to the unrounded sum of today's order totals for that type; it is
     * rebuilt on each processSales call.
     */
    private Map<String, Double> saleTypeTotals = new HashMap<>();
    /**
     * One label per distinct order date, such as "7Mar"; it runs parallel to saleAmounts, index
     * for index.
     */
    private ArrayList<String> dayLabels;

    private ArrayList<Float> saleAmounts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseCrashlytics.getInstance();
        analytics.log("Start logging!");
        analytics.setUserId("id-99999");
        analytics.setCustomKey("Email", "user@mail.example");
    }

    /**
     * Joins the heading string and today's rounded total, then enlarges the first six characters
     * 1.7 times and colours the rest holo blue; the ranges are fixed character positions, whatever
     * the heading's length.
     */
    private SpannableString buildCenterText() {
        String title=context.getResources().getString(R.string.today_sales_heading_text);
        String grandTotal= AppUtils.formatPriceWithSymbol((double) Math.round(todaySalesTotal),context);
        String headingNew=title+ " "+grandTotal;
        SpannableString properties = new SpannableString(headingNew);
        properties.setSpan(new RelativeSizeSpan(1.7f), 0, 6, 0);
        properties.setSpan(new ForegroundColorSpan(ColorTemplate.getHoloBlue()), 6, properties.length(), 0);
        return properties;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView=inflater.inflate(R.layout.fragment_dashboard, container, false);
        ((ActivityContent) getActivity()).setHeaderTitle(getResources().getString(R.string.dashboard_fragment_heading));
        ((ActivityContent) getActivity()).hidePosHeader();
        bindViews();
        setListeners();
        // The request is asynchronous, so the charts and today's total are filled only when the
        // response arrives; the product count below is set at once.
        fetchOrders();
        updateProductCount();
        return rootView;
    }

    /**
     * Both branches show the list size; an empty list shows "0".
     */
    private void updateProductCount() {
        List<Order> products= ProductStore.getProducts(context);
        if(products.size()>0) {
            totalProductsText.setText(String.valueOf(products.size()));
        }else {
            totalProductsText.setText("0");
        }
    }


    /**
     * Reduces the fetched orders to the fields the charts read, in three passes: distinct dates,
     * totals per date, then today's totals overall and by payment type.
     */
    private void processSales(final List<SalesOrder> salesOrderList){
        todaySalesTotal=0;
        dayLabels=new ArrayList<>();
        saleAmounts=new ArrayList<>();

        //to get list of unique dates
        List<Date> uniqueDates = new ArrayList<>();
        // Dates are compared with Date.equals, so only identical instants merge; two orders on the
        // same day at different times give two entries, and each gets that whole day's total from
        // isSameDay below.
        for (int i = 0; i < salesOrderList.size(); i++) {
            if(!uniqueDates.contains(salesOrderList.get(i).getOrderDate())){
                uniqueDates.add(salesOrderList.get(i).getOrderDate());
            }
        }

        for(Date date:uniqueDates){
            //to get sales total according to date
            double total=0;
            for (SalesOrder t : salesOrderList) {
                if(AppUtils.isSameDay(t.getOrderDate(),date)){
                    // Each order is rounded before it is summed: 10.4 and 10.4 give 10 + 10 = 20,
                    // not 21.
                    total+=Math.round(t.getGrandTotal());
                }
            }
            // "MMM" gives the short month name in the default locale, and getDate() gives the day
            // of the month, so the 7th of March becomes "7Mar".
            String dayName=new SimpleDateFormat("MMM").format(date.getTime());
            dayLabels.add(String.valueOf(date.getDate())+dayName);
            saleAmounts.add((float) total);

        }
        //create array dates , array total
        saleTypeTotals =new HashMap<>();
        for (SalesOrder item:salesOrderList) {
            //to get total of every payment mode
            if(AppUtils.isSameDay(item.getOrderDate(),new Date())) {
                todaySalesTotal += (Math.round(item.getGrandTotal()));
                Log.d("saleTypes", "saleTypes before: " + item.getOrderDate()+ new Date());
                if (saleTypeTotals.containsKey(item.getPaymentType())) {
                    saleTypeTotals.put(item.getPaymentType(), (saleTypeTotals.get(item.getPaymentType()) + item.getGrandTotal()));
                }else {
                    saleTypeTotals.put(item.getPaymentType(),item.getGrandTotal());
                }
            }
        }
        Log.d("dayName","getTodatDate: "+dayLabels.toString());
        Log.d("dayName","getTodatDate: "+saleAmounts.toString());

        String todaySaleString= AppUtils.formatPriceWithSymbol((double) Math.round(todaySalesTotal),context);
        todaySaleText.setText(todaySaleString);

        //to get total number of payment type
        paymentTypeCount=saleTypeTotals.size();
        // The bar chart is built first; setupPieChart then fills the pie through the seek bar
        // listener.
        setupBarChart();
        setupPieChart();
    }

    /**
     * Posts the location id, a date range from seven days ago to now (both formatted by
     * AppUtils.formatDate) and sales type "all" to the store's fetch-orders endpoint, then hands
     * the parsed rows to processSales.
     */
    private void fetchOrders(){
        try {
            JSONObject postObject = new JSONObject();
            JSONObject userObject = PrefsStore.getUser(context).getJSONObject("data");
            postObject.put("location",userObject.getString("location_id"));
            Calendar cal = Calendar.getInstance();
            // Moves the calendar back seven days from the current time, so a request on the 10th
            // starts on the 3rd.
            cal.add(Calendar.DAY_OF_YEAR,-7);
            Date d=cal.getTime();
            postObject.put("from_date", AppUtils.formatDate(context,d));
            postObject.put("to_date",AppUtils.formatDate(context,new Date()));
            postObject.put("salestype","all");
            Log.d("oncalled", "onSuccess: " + postObject.toString());

            JSONObject storeInfo = PrefsStore.getStoreInfo(context).getJSONObject("data");
            String url=storeInfo.getString("url")+ "api/sales/fetchorders";


            new ApiRequest(context,url,"POST",postObject,new JsonCallback() {
                @Override
                public void onError(Exception error) {
                    Log.e("oncalled", "onFailure: ", error);
                    AppUtils.showStyledToast(context,context.getResources().getString(R.string.network_error_msg));
                }

                @Override
                public void onResponse(JSONObject data) {
                    Log.d("oncalled", "onSuccess: " + data.toString());
                    try{
                        if(data.getBoolean("success")){
                            // An empty result skips processSales, so the charts and today's total
                            // stay as the layout left them, and no message is shown.
                            if (data.getJSONArray("data").length()>0){
                                List<SalesOrder> salesOrderList=new ArrayList<>();
                                for (int i=0;i<data.getJSONArray("data").length();i++) {
                                    JSONObject array = data.getJSONArray("data").getJSONObject(i);
                                    SalesOrder salesOrder=new SalesOrder();
                                    // The amount arrives as a string. A non-numeric value throws
                                    // NumberFormatException, which the handler below takes as it
                                    // takes a JSONException.
                                    salesOrder.setGrandTotal(Double.valueOf(array.getString("payment_amount")));
                                    // The payment type string becomes a key in saleTypeTotals and
                                    // a slice label on the pie.
                                    salesOrder.setPaymentType(array.getString("payment_type"));
                                    // If invoice_date cannot be parsed, the order keeps the
                                    // current time, so it is counted as a sale made today.
                                    Date convertedDate = new Date();
                                    try {
                                        convertedDate =  AppUtils.parseShortDate(array.getString("invoice_date"));
                                        Log.d("newDateString","convertedDate"+convertedDate.toString());
                                    } catch (ParseException e) {
                                        Log.d("newDateString","convertedDate");
                                        e.printStackTrace();
                                    }
                                    salesOrder.setOrderDate(convertedDate);
                                    salesOrderList.add(salesOrder);
                                }
                                processSales(salesOrderList);
                            }
                        }else {
                            // When the server reports failure, its own "msg" is shown.
                            String msg=data.getString("msg");
                            AppUtils.showStyledToast(context,msg);
                        }
                    }catch (JSONException | NumberFormatException e){
                        e.printStackTrace();
                        AppUtils.showStyledToast(context,context.getResources().getString(R.string.something_went_wrong_error));
                    }
                }
            });
        } catch (Exception e) {
            // Covers missing user or store data in preferences and any failure while building or
            // starting the request.
            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showStyledToast(context,context.getResources().getString(R.string.something_went_wrong_error));
        }



    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.context=context;
    }

    /**
     * Only the views that are needed before any data arrives are bound here; the chart views are
     * bound in the setup methods.
     */
    private void bindViews(){
        todaySaleText=rootView.findViewById(R.id.today_total_sale);
        totalProductsText=rootView.findViewById(R.id.total_products);
        createSaleButton=rootView.findViewById(R.id.createNewSale);
    }

    /**
     * Binds the seek bars and pie chart and sets the chart's look; setting the bars' progress to
     * paymentTypeCount fires onProgressChanged when the value changes, which fills the data
     * through updatePieData.
     */
    private void setupPieChart() {
        tvX = rootView.findViewById(R.id.tvXMax);
        tvY =rootView.findViewById(R.id.tvYMax);

        seekBarX = rootView.findViewById(R.id.seekBar1);
        seekBarY = rootView.findViewById(R.id.seekBar2);

        seekBarX.setOnSeekBarChangeListener(this);
        seekBarY.setOnSeekBarChangeListener(this);

        pieChart = rootView.findViewById(R.id.chart1);
        // Slices show percentages of the whole, which pairs with the PercentFormatter set in
        // updatePieData.
        pieChart.setUsePercentValues(true);
        pieChart.getDescription().setEnabled(false);

        pieChart.setExtraOffsets(5, 10, 5, 5);

        pieChart.setDragDecelerationFrictionCoef(0.95f);
        pieChart.setCenterText(buildCenterText());
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.WHITE);
        pieChart.setTransparentCircleColor(Color.WHITE);
        pieChart.setTransparentCircleAlpha(110);

        // The hole and the translucent ring around it are given as percentages of the pie's
        // radius: 58 for the hole, 61 for the ring.
        pieChart.setHoleRadius(58f);
        pieChart.setTransparentCircleRadius(61f);

        pieChart.setDrawCenterText(true);

        pieChart.setRotationAngle(0);
        // enable rotation of the chart by touch
        pieChart.setRotationEnabled(true);
        pieChart.setHighlightPerTapEnabled(true);

        // add a selection listener
        pieChart.setOnChartValueSelectedListener(this);

        seekBarX.setProgress(paymentTypeCount);
        seekBarY.setProgress(paymentTypeCount);

        // These legend settings are partly replaced in updatePieData, which centres the legend
        // vertically and supplies custom entries.
        Legend l = pieChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);
        pieChart.getLegend().setEnabled(true);
        // entry label styling
        pieChart.setEntryLabelColor(Color.WHITE);
        pieChart.setEntryLabelTextSize(12f);
    }

    /**
     * Builds the bar chart from dayLabels and saleAmounts, one bar per distinct date, placed at x
     * = 1, 2, and so on.
     */
    private void setupBarChart() {
        barChart = rootView.findViewById(R.id.barChartOne);
        barChart.setDrawBarShadow(false);
        barChart.setDrawValueAboveBar(true);
        barChart.getDescription().setEnabled(false);

        barChart.setDrawGridBackground(false);

        // The shared lists are reversed in place, so the order of dayLabels and saleAmounts
        // changes for any later reader as well.
        Collections.reverse(dayLabels);
        Collections.reverse(saleAmounts);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setLabelCount(dayLabels.size());
        // leading empty label so that bar labels start at index 1
        ArrayList<String> newDayLabels=new ArrayList<>();
        newDayLabels.add("");
        for (int i=0;i<dayLabels.size();i++){
            newDayLabels.add(dayLabels.get(i));
        }
        xAxis.setValueFormatter(new IndexAxisValueFormatter(newDayLabels));


        AxisFormatter custom = new AxisFormatter();

        YAxis leftAxis = barChart.getAxisLeft();
        // Asks for about one left-axis label per day, starting at zero, with 15 percent headroom
        // above the tallest bar.
        leftAxis.setLabelCount(dayLabels.size(),false);
        leftAxis.setValueFormatter(custom);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setLabelCount(saleAmounts.size(),false);
        rightAxis.setValueFormatter(custom);
        rightAxis.setSpaceTop(15f);
        rightAxis.setAxisMinimum(0f);

        Legend l = barChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setFormSize(9f);
        l.setTextSize(11f);
        l.setXEntrySpace(4f);


        ArrayList<BarEntry> values = new ArrayList<>();
        for (int i = 0; i < saleAmounts.size(); i++) {
            float val = saleAmounts.get(i);
            // A drawable is attached to each entry, but setDrawIcons(false) below keeps it hidden.
            values.add(new BarEntry( (i+1), val,
                    context.getResources().getDrawable(R.drawable.star)));
        }

        BarDataSet set1;

        // create a dataset and give it a type
        set1 = new BarDataSet(values, dayLabels.get(0)+" To "+dayLabels.get(dayLabels.size()-1));
        set1.setDrawIcons(false);

        ArrayList dataSets = new ArrayList<>();
        dataSets.add(set1);

        BarData data = new BarData(dataSets);
        data.setValueTextSize(10f);
        // Each bar fills 0.9 of the one-unit x spacing, leaving a gap between bars.
        data.setBarWidth(0.9f);

        barChart.setData(data);
        barChart.invalidate();
        barChart.refreshDrawableState();
    }

    /**
     * Rebuilds the pie from saleTypeTotals, one slice and one legend entry per payment type, and
     * gives both the same colour for each position.
     */
    private void updatePieData(int count, float range) {

        ArrayList<PieEntry> values = new ArrayList<>();
        ArrayList<Integer> colors=new ArrayList<>();

        int[] MATERIAL_COLORS = {
                Color.rgb(217, 80, 138),
                Color.rgb(254, 149, 7),
                Color.rgb(92, 0, 153),
                Color.rgb(106, 167, 134),
                Color.rgb(102, 197, 194),
                Color.rgb(53, 194, 209)
        };

        List<LegendEntry> entries = new ArrayList<LegendEntry>();
        int pos=0;
        LegendEntry entry;

        // The slices' colours, with one extra colour appended; the data set starts over from the
        // first once they are used up.
        for (int i =0;i<MATERIAL_COLORS.length;i++){
            colors.add(MATERIAL_COLORS[i]);
        }
        colors.add(ColorTemplate.getHoloBlue());

        Log.d("saleTypes","saleTypes: "+saleTypeTotals);

        // HashMap order is not fixed, but the legend entries and slices come from the same pass,
        // so they stay paired.
        for (Map.Entry<String, Double> item:saleTypeTotals.entrySet() ) {
            entry = new LegendEntry();
            // The legend takes the colour of its slice.
            entry.formColor = colors.get(pos % colors.size());
            String itemName=item.getKey();
            // The amount is printed as a float, so a type "A" with 20.8 gets the legend label "A
            // 20.8".
            String itemValue= String.valueOf(new Double(String.valueOf(item.getValue())).floatValue());
            entry.label = itemName+"  "+itemValue;
            entries.add(entry);

            values.add(new PieEntry(new Double(String.valueOf(item.getValue())).floatValue(), String.valueOf(item.getKey()),
                    context.getResources().getDrawable(R.drawable.star)));
            pos++;
        }

        // create a dataset and give it a type
        PieDataSet dataSet = new PieDataSet(values, context.getResources().getString(R.string.payment_options));
        dataSet.setDrawIcons(false);
        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);


        dataSet.setColors(colors);

        PieData pieData = new PieData(dataSet);
        pieData.setValueFormatter(new PercentFormatter());
        pieData.setValueTextSize(11f);
        pieData.setValueTextColor(Color.WHITE);

        Legend legend = pieChart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.CENTER);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.VERTICAL);
        legend.setDrawInside(false);
        // setCustom replaces the auto-built legend with the entries made above, showing each type
        // with its amount instead of the percentage.
        legend.setCustom(entries);

        legend.setTextSize(16f);
        legend.setFormSize(12f);
        legend.setTextColor(Color.BLACK);
        pieChart.setData(pieData);

        // undo all highlights
        pieChart.highlightValues(null);
        pieChart.invalidate();
    }

    private void setListeners(){
        createSaleButton.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.createNewSale:
                ((ActivityContent) getActivity()).loadFragmentWithTag(new BillingFragment(), 0L, "FragmentNewSale");
                break;

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Each label shows its own bar's progress; the pie is rebuilt on every change, whichever
        // bar moved.
        tvX.setText(String.valueOf(seekBarX.getProgress()));
        tvY.setText(String.valueOf(seekBarY.getProgress()));

        updatePieData(seekBarX.getProgress(), seekBarY.getProgress());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // The charting library can send a null entry, so nothing is logged in that case.
        if (e == null)
            return;
        Log.i("VALSELECTED",
                "Value: " + e.getY() + ", index: " + h.getX()
                        + ", DataSet index: " + h.getDataSetIndex());
    }

    @Override
    public void onNothingSelected() {
        // Only logs; clearing a selection changes no state.
        Log.i("PieChart", "nothing selected");
    }
}
