/*
 * Binds the four TextView fields of a BahiKhataReportAdapter row holder by looking up their ids in
 * the row view; findRequiredViewAsType throws if a view is missing or has another type.
 */
package com.fenbetia.Activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.galla.app.R;

public class BahiKhataReportAdapter$ViewHolder_ViewBinding implements Unbinder {
  public BahiKhataReportAdapter$ViewHolder_ViewBinding(BahiKhataReportAdapter.ViewHolder target,
      View source) {
    target.invoice_num = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.invoice_num, "field 'invoice_num'", TextView.class);
    target.remaining_balance = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.remaining_balance, "field 'remaining_balance'", TextView.class);
    target.invoice_date = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.invoice_date, "field 'invoice_date'", TextView.class);
    target.total_remaining_balance = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.total_remaining_balance, "field 'total_remaining_balance'", TextView.class);
  }

  /**
   * Leaves the bound fields set; unbind clears nothing.
   */
  @Override
  public void unbind() {
  }
}
