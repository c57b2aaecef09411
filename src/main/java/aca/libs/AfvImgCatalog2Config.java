package aca.libs;

import aca.libs.listeners.AfvImgCatalog2ConfigListener;

/**
 * Layout values of an AfvImgCatalog2: columns and rows per page, page size (0 until the first
 * layout), cell size = page size over columns and rows, orientation (RecyclerView constants,
 * 0 = horizontal) and the scroll offset and last page the page listener works from.
 */
public class AfvImgCatalog2Config implements AfvImgCatalog2ConfigListener {

	private int _iColumns = 1;
	private int _iRows = 1;
	private int _iPageWidth;
	private int _iPageHeight;
	private int _iImageNotFoundResource = -1;
	private int _iOrientation;
	private int _iScrollPosition;
	private int _iLastPagePosition;
	private boolean _bPageEffect;

	public void setColumns(int columns) { _iColumns = Math.max(1, columns); }

	public void setRows(int rows) { _iRows = Math.max(1, rows); }

	public void setPageWidth(int width) { _iPageWidth = width; }

	public void setPageHeigth(int height) { _iPageHeight = height; }

	public void setImageNotFoundResource(int resource) { _iImageNotFoundResource = resource; }

	public void setOrientation(int orientation) { _iOrientation = orientation; }

	public void setUsingPageEffect(boolean enable) { _bPageEffect = enable; }

	public void setScrollPosition(int position) { _iScrollPosition = position; }

	public void setLastPagePosition(int position) { _iLastPagePosition = position; }

	public int getImageNotFoundResource() { return _iImageNotFoundResource; }

	public int getColumns() { return _iColumns; }

	public int getRows() { return _iRows; }

	public int getPageWidth() { return _iPageWidth; }

	public int getPageHeight() { return _iPageHeight; }

	/**
	 * Horizontally the grid's span (the columns) stacks cells down the height, so the divisors swap.
	 */
	public int getCellWidth() { return _iPageWidth / (_iOrientation == 0 ? _iRows : _iColumns); }

	public int getCellHeight() { return _iPageHeight / (_iOrientation == 0 ? _iColumns : _iRows); }

	public int getOrientation() { return _iOrientation; }

	public int getScrollPosition() { return _iScrollPosition; }

	public int getLastPagePosition() { return _iLastPagePosition; }

	public boolean isPageEffect() { return _bPageEffect; }
}
