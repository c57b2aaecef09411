/*
 * Turns RecyclerView scroll deltas into page-change events. Each scroll adds dx (orientation 0) or
 * dy to the config's accumulated scroll position and restarts a 400 ms delayed run. Once scrolling
 * pauses, run divides that position by the page size and calls onPageSelected only if the page
 * index changed. setConfig must be called before scrolling, or nothing is tracked.
 */
package aca.libs.listeners;

import aca.libs.AfvImgCatalog2Config;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

public abstract class AfvImgCatalog2OnPageChangeListener extends RecyclerView.OnScrollListener implements Runnable {

    /**
     * new Handler() binds to the Looper of the thread that builds this listener, so build it on a
     * looper thread such as the UI thread.
     */
    private final Handler handler = new Handler();
    private AfvImgCatalog2Config config;

    public void setConfig(AfvImgCatalog2Config config) {
        this.config = config;
    }

    @Override
    public final void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (this.config != null) {
            // orientation 0 is horizontal
            this.config.setScrollPosition(this.config.getScrollPosition() + (this.config.getOrientation() == 0 ? dx : dy));

            // Removing before reposting debounces the scroll, so only the last scroll within 400
            // ms reaches run.
            this.handler.removeCallbacks(this);
            this.handler.postDelayed(this, 400);
        }
    }

    @Override
    public final void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void run() {
        // run reads config without a null check; it is only posted from onScrolled after config
        // was seen non-null.
        int pageSize = this.config.getOrientation() == 0 ? this.config.getPageWidth() : this.config.getPageHeight();
        // The cast truncates, so a page width of 1080 and a scroll position of 2500 give page 2.
        int newPagePosition = (int) (this.config.getScrollPosition() / (double) pageSize);
        // If the index matches the last page, no event fires, so drags inside one page stay
        // silent.
        if (newPagePosition == this.config.getLastPagePosition()) {
            return;
        }

        this.config.setLastPagePosition(newPagePosition);
        onPageSelected(newPagePosition);
    }

    public abstract void onPageSelected(int position);
}
