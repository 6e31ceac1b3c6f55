package task;

import android.content.Context;

import app.model.SalesOrder;

/**
 * Uploads a sale kept on the device (api/sales/create); the answer holds success and invoice_num.
 */
public class OrderUploadTask extends UploadTask {

    public OrderUploadTask(Context context, SalesOrder order) {
        super(context, "api/sales/create", order.toJson());
    }
}
