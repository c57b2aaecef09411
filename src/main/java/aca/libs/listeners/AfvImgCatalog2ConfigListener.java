/*
 * Read-only settings for a paged image catalog grid: the image-not-found resource, grid, page and
 * cell sizes, orientation, scroll and last page positions, and a page effect flag.
 */
package aca.libs.listeners;

public interface AfvImgCatalog2ConfigListener {
    int getImageNotFoundResource();
    int getColumns();
    int getRows();
    int getPageWidth();
    int getPageHeight();
    int getCellWidth();
    int getCellHeight();
    int getOrientation();
    int getScrollPosition();
    int getLastPagePosition();
    boolean isPageEffect();
}
