/*
 * Builds a plain Toast around a custom inflated view. The message goes into the text view, an
 * optional arrow image is shown or removed, and the type number picks the background shape and
 * icon. Callers get the Toast back and must show it themselves, and createFancyToast returns a
 * Toast rather than a FancyToast.
 */
package app.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galla.app.R;

public class FancyToast extends Toast {


    /**
     * Named values for two of the six type numbers the switch handles: 3 is error and 1 is
     * success.
     */
    public static int typeError=3;
    public static int typeSuccess=1;
    public static Toast createFancyToast(Context context, CharSequence message, int duration, int type, boolean arrVisible){
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        LayoutInflater li = LayoutInflater.from(context);
        View toastView = li.inflate(R.layout.fancytoast_layout, null, false);
        TextView toastTextView=toastView.findViewById(R.id.toast_text);
        LinearLayout toastLayout=toastView.findViewById(R.id.toast_type);
        ImageView toastTypeImageVIew=toastView.findViewById(R.id.toast_icon);
        ImageView toastTypeArrowImageView=toastView.findViewById(R.id.imageView4);
        toastTextView.setText(message);
        // GONE rather than INVISIBLE, so a hidden arrow takes no space in the layout.
        if(arrVisible){
            toastTypeArrowImageView.setVisibility(View.VISIBLE);
        } else{
            toastTypeArrowImageView.setVisibility(View.GONE);
        }
        // Types 1 to 6 each set a background, while any other number matches no case and leaves
        // the inflated layout's own background and icon unchanged.
        switch (type) {
            case 1:
                toastLayout.setBackgroundResource(R.drawable.success_shape);
                toastTypeImageVIew.setImageResource(R.drawable.ic_check_black_24dp);
                break;
            case 2:
                toastLayout.setBackgroundResource(R.drawable.warning_shape);
                toastTypeImageVIew.setImageResource(R.drawable.ic_pan_tool_black_24dp);
                break;
            case 3:
                toastLayout.setBackgroundResource(R.drawable.error_shape);
                toastTypeImageVIew.setImageResource(R.drawable.ic_clear_black_24dp);
                break;
            case 4:
                toastLayout.setBackgroundResource(R.drawable.info_shape);
                toastTypeImageVIew.setImageResource(R.drawable.ic_info_outline_black_24dp);
                break;
            case 5:
                toastLayout.setBackgroundResource(R.drawable.default_shape);
                // Type 5 hides the icon instead of setting one, so its slot collapses and only the
                // text remains.
                toastTypeImageVIew.setVisibility(View.GONE);
                break;
            case 6:
                toastLayout.setBackgroundResource(R.drawable.confusing_shape);
                toastTypeImageVIew.setImageResource(R.drawable.ic_refresh_black_24dp);
                break;
        }
        toast.setView(toastView);
        return toast;
    }
    protected FancyToast() {
        super(null);
    }

}
