/*
 * Supplies customer suggestions for an autocomplete field. Filtering runs on the filter's worker
 * thread. Once the typed text is long enough for the search mode, it first asks SaleDao for up to
 * 8 local matches. If there are none, it sends the term to the server through CustomerSearchTask
 * and waits for the reply. Each server suggestion becomes a ShippingAddress holding the name in
 * postcode and the phone in country. ArrayAdapter keeps the passed list as its backing store, so
 * the clear and add calls in publishResults change the same list that getView reads through
 * customers.
 */
package app.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.galla.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import app.database.SaleDao;
import app.model.ShippingAddress;
import app.network.CustomerSearchTask;

/**
 * A Custom Adapter for getting Suggestions for the Person Search AutoComplete Field
 */
public class CustomerSearchAdapter extends ArrayAdapter<ShippingAddress> {

    List<ShippingAddress> customers;
    List<ShippingAddress> filteredCustomers;
    Context context;
    /**
     * Only "phone" or "name" can ever trigger a lookup; any other value leaves every filtering
     * result empty.
     */
    String searchBy;

    public CustomerSearchAdapter(Context context, int resource, int textViewResourceId, List<ShippingAddress> objects, String searchBy) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
        this.customers = objects;
        this.searchBy = searchBy;
        new ArrayList<>(objects);
        this.filteredCustomers = new ArrayList<>();

    }

    @Override
    public Filter getFilter() {
        return suggestionFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given and inflates only when convertView is null.
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.cust_search_suggestion_row, parent, false);
        }
        ShippingAddress customer = customers.get(position);
        if (customer != null) {
            TextView lblName = view.findViewById(R.id.lbl_name);
            TextView lblPhone = view.findViewById(R.id.lbl_phone);
            if (lblName != null && customer.getPostcode() != null ) {
                // A literal "null" shows dashes, and text of 10 or more characters is cut to 10
                // plus "..". For example, "Alexandrina Smith" becomes "Alexandrin..", and a name
                // of exactly 10 characters still gains "..".
                String name = customer.getPostcode().equals("null") ? "--------" : customer.getPostcode().length() >= 10 ? customer.getPostcode().substring(0, 10) + ".." : customer.getPostcode() ;
                lblName.setText(name);
            }
            if (lblPhone != null  && customer.getCountry() != null ) {
                lblPhone.setText(customer.getCountry());
            }
        }
        return view;
    }

    /**
     * Custom Filter implementation for custom suggestions we provide.
     */
    Filter suggestionFilter = new Filter() {

        // Picking a suggestion writes its postcode field, which holds the name, into the text box.
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((ShippingAddress) resultValue).getPostcode();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint returns empty results; publishResults then skips its update
            // because count is 0, so the current suggestions stay shown.
            if (constraint != null ) {
                filteredCustomers.clear();
                FilterResults filterResults = new FilterResults();
                // Phone searches need at least 5 characters and name searches at least 4; shorter
                // input falls through to return results with count 0.
                if ((searchBy.equals("phone") && constraint.toString().length() > 4 ) || (searchBy.equals("name") && constraint.toString().length() > 3 )) {
                    List<ShippingAddress> customerList = null;
                    // Local matches take priority; the same query with limit 8 is run again to
                    // fill values and count.
                    if (SaleDao.searchCustomers(context,constraint.toString(),8).size() > 0) {
                        filterResults.values = SaleDao.searchCustomers(context,constraint.toString(),8);
                        filterResults.count = SaleDao.searchCustomers(context,constraint.toString(),8).size();
                    } else {
                        try {
                            JSONObject json_obj = new JSONObject();
                            json_obj.put("searchterm", constraint.toString());
                            json_obj.put("searchby", searchBy);
                            // get() blocks this worker thread until the task finishes; an
                            // interruption or task failure is caught below and yields empty
                            // results.
                            AsyncTask<String, String, String> queryResponse = new CustomerSearchTask(context,json_obj);
                            String serverResponse = queryResponse.execute().get();
                            Log.d("serverResponse", "verifyCustomer: " + serverResponse);
                            JSONObject json = null;
                            // A null, empty or literal "null" reply returns empty results at once.
                            if (serverResponse != null && ! serverResponse.isEmpty() && ! serverResponse .equals("null")) {
                                json = new JSONObject(serverResponse);
                                if (json.getBoolean("success")) {
                                    if ((json.getJSONArray("suggestions").length() > 0)) {
                                        customerList = new ArrayList<>();
                                        for (int i = 0; i < json.getJSONArray("suggestions").length(); i++) {
                                            Log.d("JSONReponse", String.valueOf(json.getJSONArray("suggestions").getJSONObject(i)));
                                            JSONObject json_data = json.getJSONArray("suggestions").getJSONObject(i);
                                            ShippingAddress customer = new ShippingAddress();
                                            customer.setPostcode(json_data.getString("name"));
                                            customer.setCountry(json_data.getString("phone"));
                                            // Server entries whose phone already matches a local
                                            // customer are skipped, so only customers not stored
                                            // locally are suggested.
                                            if (SaleDao.searchCustomers(context, json_data.getString("phone"), 8).size() == 0 ) {
                                                customerList.add(customer);
                                            }

                                            // Assign the data to the FilterResults
                                            if (customerList.size() > 0) {
                                                filterResults.values = customerList;
                                                filterResults.count = customerList.size();
                                            }
                                        }
                                    }
                                }
                            } else {
                                return new FilterResults();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return new FilterResults();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            return new FilterResults();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return new FilterResults();
                        }
                    }
                }
                // Reached with count 0 when the input is too short or the server reports no
                // success.
                return filterResults;
            }
            return new FilterResults();
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<ShippingAddress> filterList = (ArrayList<ShippingAddress>) results.values;
            // values can be null when count is 0; it is only iterated after the count check.
            if (results.count > 0) {
                clear();
                for (ShippingAddress customer : filterList) {
                    add(customer);
                    notifyDataSetChanged();
                }
            }
        }
    };
}
