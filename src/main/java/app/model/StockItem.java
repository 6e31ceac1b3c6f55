/*
 * Inventory row keyed by barcode, with a quantity, quantity-in-hand text and sync status, that can
 * also fill a list row. A caller first attaches the row view with setItemView, then calls bindView
 * to fill four labelled TextViews through AppUtils.buildStyledLabel. Equality and hashing use only
 * the barcode, so two entries with the same barcode collapse into one in a set.
 */
package app.model;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galla.app.R;

import app.util.AppUtils;

import java.util.Objects;

public  class StockItem  {

        private String barcode;
        private Integer quantity;
        private String quantityInHand;
        private String syncStatus;

        public String getBarcode() {
            return barcode;
        }

        public Integer getQuantity() {
            return quantity;
        }

        public String getQuantityInHand() {
            return quantityInHand;
        }

        public String getSyncStatus(){
            return syncStatus;
        }

        public void setBarcode(String barcode) {
            this.barcode = barcode;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Uses an exact class check rather than instanceof, so a subclass instance never
            // equals a plain StockItem.
            if (o == null || StockItem.class != o.getClass()) return false;
            StockItem stockItem = (StockItem) o;
            // Objects.equals treats two null barcodes as equal.
            return Objects.equals(barcode, stockItem.barcode);
        }

        public void setQuantity(Integer quantity) {
            this.quantity = quantity;
        }

        public void setQuantityInHand(String quantityInHand) {
            this.quantityInHand = quantityInHand;
        }

        public void setSyncStatus(String syncStatus) {
            this.syncStatus = syncStatus;
        }

        @Override public int hashCode() {
            return Objects.hash(barcode);
        }

        /**
         * Transient, so the Android view is left out of any serialization; it stays null until
         * setItemView is called.
         */
        private transient View itemView;

        public void setItemView(View view){this.itemView = view;};

        public void bindView(Context context) {
            // Without an attached view the call does nothing.
            if (itemView!= null){
                TextView barcodeTextView = itemView.findViewById(R.id.barcode_text_view);
                TextView qtyTextView = itemView.findViewById(R.id.qty_text_view);
                TextView syncStatusTextView = itemView.findViewById(R.id.sync_status_text_view);

                // The row layout must contain all four ids; a missing one makes findViewById
                // return null and the setText that follows throws.
                TextView quantityInHandTxtView = itemView.findViewById(R.id.quantity_in_hand);
                // quantityInHand must be set first, because calling toString on a null value
                // throws NullPointerException.
                quantityInHandTxtView.setText(
                        AppUtils.buildStyledLabel(context.getResources().getString(R.string.qth_txt),getQuantityInHand().toString()),
                         TextView.BufferType.SPANNABLE);
                barcodeTextView.setText(
                        AppUtils.buildStyledLabel(context.getResources().getString(R.string.barcode_txt),getBarcode()),
                        TextView.BufferType.SPANNABLE);
                // String.format with %s turns a quantity of 5 into "5" and a null quantity into
                // the text "null" instead of throwing.
                qtyTextView.setText(
                        AppUtils.buildStyledLabel(context.getResources().getString(R.string.qty_txt),String.format("%s",getQuantity())),
                        TextView.BufferType.SPANNABLE);
                syncStatusTextView.setText(
                        AppUtils.buildStyledLabel(context.getResources().getString(R.string.sync_txt),getSyncStatus()),
                        TextView.BufferType.SPANNABLE);
            }

        }}
