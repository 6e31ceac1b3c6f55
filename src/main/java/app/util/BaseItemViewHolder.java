/*
 * RecyclerView holder whose bind ignores the position and delegates to the subclass's bindItem.
 */
package app.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseItemViewHolder extends RecyclerView.ViewHolder {

    public BaseItemViewHolder(View v) {
        super(v);
    }
    public void bind(int position){
        bindItem();
    }
    protected abstract void bindItem();
}
