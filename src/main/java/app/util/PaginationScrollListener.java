/*
 * Calls the subclass's loadMoreItems when a scroll brings the last item into view, unless
 * isLastPage or isLoading says not to. Subclasses supply all three of those methods.
 */
package app.util;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class PaginationScrollListener extends RecyclerView.OnScrollListener {
    private LinearLayoutManager layoutManager;
    public PaginationScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }
    protected abstract void loadMoreItems();
    public abstract boolean isLastPage();
    public abstract boolean isLoading();
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        if(!isLastPage() && !isLoading()) {
            // Example: 5 children starting at position 6 with 10 items gives 11 >= 10, so it
            // loads. With 9 items in total, the 10-item minimum blocks it, and position -1, when
            // nothing is visible, never triggers.
            if(visibleItemCount + firstVisibleItemPosition >= totalItemCount
                    && firstVisibleItemPosition >= 0 && totalItemCount >= 10) {
                loadMoreItems();
            }
        }
    }
}
