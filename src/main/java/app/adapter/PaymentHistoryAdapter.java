/*
 * Lists payment records, each showing an order id, a time, a status and a rounded amount. The full
 * list and the shown list start as the same list object. addPayments appends to the shown list and
 * reports it to the listener. The filter restores the full list for empty text and shows an empty
 * list for any other text.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galla.app.R;

import java.util.ArrayList;
import java.util.List;

import app.model.AccountSummary;
import app.util.AppUtils;

public class PaymentHistoryAdapter extends RecyclerView.Adapter<PaymentHistoryAdapter.PaymentViewHolder> implements Filterable{

    private Context context;
    private List<AccountSummary> allPayments;
    /**
     * Points at allPayments until a filter result replaces it, so appends and clears through
     * either field affect both until then.
     */
    private List<AccountSummary> shownPayments;
    private PaymentsChangedListener listener;

    public interface PaymentsChangedListener {
        void onPaymentsChanged(List<AccountSummary> newPayments);
    }

    public PaymentHistoryAdapter(Context context, List<AccountSummary> payments, PaymentsChangedListener listener) {
        this.context = context;
        this.listener = listener;
        this.allPayments = payments;
        this.shownPayments = payments;
    }

    /**
     * Appends to the shown list, which also grows allPayments while the two share one list. The
     * listener is called without a null check, so one must be supplied.
     */
    public void addPayments(List<AccountSummary> newPayments) {
        shownPayments.addAll(newPayments);
        notifyDataSetChanged();
        Log.d("adapterchanged", "adapterchanged===>");
        listener.onPaymentsChanged(shownPayments);
    }

    public void clearPayments() {
        // Captured before clearing, since the size is 0 afterwards; both lists are cleared so a
        // later empty-text filter does not restore old rows.
        final int size = this.shownPayments.size();
        this.allPayments.clear();
        this.shownPayments.clear();
        notifyItemRangeRemoved(0, size);
    }

    public class PaymentViewHolder extends RecyclerView.ViewHolder {
        public TextView orderIdText;
        public TextView dateText;
        public TextView statusText;
        public TextView amountText;

        public PaymentViewHolder(View itemView) {
            super(itemView);
            orderIdText = itemView.findViewById(R.id.orderId);
            dateText = itemView.findViewById(R.id.paymentTime);
            statusText = itemView.findViewById(R.id.orderStatus);
            amountText = itemView.findViewById(R.id.payment_amount);
        }
    }

    @Override
    public void onBindViewHolder(PaymentViewHolder holder, final int position) {
        final AccountSummary payment = shownPayments.get(position);

        holder.orderIdText.setText(context.getResources().getString(R.string.order_id) + "  #" + payment.getCurrency());
        holder.dateText.setText(payment.getNumber());
        holder.statusText.setText(context.getResources().getString(R.string.payment_status)  +" " + payment.getHolder());

        // The label is parsed as a decimal and rounded to the nearest whole number before
        // formatting: "199.5" becomes 200 and "199.49" becomes 199. Text that is not a number
        // throws NumberFormatException.
        String decimalPrice = payment.getLabel();
        Long longPrice = Math.round(Double.valueOf(decimalPrice));
        String price = AppUtils.formatCurrencyAmount(longPrice);
        holder.amountText.setText(price);
    }

    @Override
    public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View paymentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.paymenthistorycard, parent, false);
        return new PaymentViewHolder(paymentView);
    }

    @Override
    public int getItemCount() {
        return shownPayments.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<AccountSummary> result;
                // Empty text shows every payment, and any other text produces a new empty list, so
                // no rows match. count is left unset because publishResults reads only values.
                if (charString.isEmpty() ) {
                    result = allPayments;
                } else {
                    List<AccountSummary> filteredList = new ArrayList<>();
                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast requires the constructor's list to be an ArrayList, since that is what
                // an empty constraint publishes.
                shownPayments = (ArrayList<AccountSummary>) results.values;
                notifyDataSetChanged();
            }
        };
    }

}
