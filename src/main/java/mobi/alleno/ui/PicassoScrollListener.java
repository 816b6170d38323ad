/*
 * Scroll listener that ties Picasso's paused state for one tag to the list's fling state.
 */
package mobi.alleno.ui;

import android.content.Context;
import android.widget.AbsListView;

import com.squareup.picasso.Picasso;

/**
 * Pauses Picasso requests tagged with the context while the list flings, and resumes them after.
 */
public class PicassoScrollListener implements AbsListView.OnScrollListener {

    /**
     * Used both to get Picasso and as the tag, so it must be the same object the image requests
     * were tagged with.
     */
    private final Context context;

    public PicassoScrollListener(Context context) {
        this.context = context;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_FLING) {
            Picasso.with(context).pauseTag(context);
        } else {
            // Both the idle state and touch scrolling resume the requests.
            Picasso.with(context).resumeTag(context);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
