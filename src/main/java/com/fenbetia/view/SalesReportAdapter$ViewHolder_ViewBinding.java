/*
 * Binds the seven views of a sales report row to the matching fields of
 * SalesReportAdapter.ViewHolder, one for each @BindView there. Each lookup uses
 * findRequiredViewAsType, which throws with the quoted field description when the id is absent
 * from the row layout or the view has another type. unbind clears nothing, so the holder keeps its
 * view references.
 */
package com.fenbetia.view;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import com.galla.app.R;

public class SalesReportAdapter$ViewHolder_ViewBinding implements Unbinder {
    public SalesReportAdapter$ViewHolder_ViewBinding(SalesReportAdapter.ViewHolder viewHolder, View view) {
        viewHolder.invoice_num = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.invoice_num, "field 'invoice_num'", TextView.class);
        viewHolder.invoice_date = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.invoice_date, "field 'invoice_date'", TextView.class);
        viewHolder.invoice_type = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.invoice_type, "field 'invoice_type'", TextView.class);
        viewHolder.invoice_total_amount = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.invoice_total_amount, "field 'invoice_total_amount'", TextView.class);
        viewHolder.invoiceStatus = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.invoiceStatus, "field 'invoiceStatus'", TextView.class);
        viewHolder.printInvoice = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.printInvoice, "field 'printInvoice'", Button.class);
        viewHolder.product_info_btn_image_view = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.product_info_btn_image_view, "field 'product_info_btn_image_view'", Button.class);
    }

    @Override
    public void unbind() {
    }
}
