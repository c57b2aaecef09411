/*
 * Turns the rows of a database cursor into a two-level sales grid and shows one list row per
 * vertical group, with its horizontal cells laid out side by side. loadData reads every cursor row
 * into nested insertion-ordered maps (grid, then verticals, then horizontals) and closes the
 * cursor. getView rebuilds each row's header, value and stock buttons from those maps and attaches
 * the shared click handlers. The handlers read the model object back from each view's tag and pass
 * it to the sales listener or to the header and "anything" listeners held by the params. sendTotal
 * sums values per horizontal id across all verticals and reports them to a listener that accepts
 * totals.
 */
package aca.libs.adapters;

import aca.libs.AfvSalesGridParam;
import aca.libs.listeners.AfvSalesGridListener;
import aca.libs.listeners.AfvSalesGridWithTotalListener;
import aca.libs.stringutils.StringUtils;
import aca.libs.ui.AfvSalesCell;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The adapter position is the index of a vertical in load order, so getCount, getItem and getView
 * all go through the grid built by loadData.
 */
public class AfvSalesAdapter extends BaseAdapter {

	private final Context context;
	private final AfvSalesGridParam params;
	private final AfvSalesGridListener listener;
	/**
	 * Assigned by loadData, which gives it an empty AfvGrid first, so it is non-null once the
	 * constructor returns.
	 */
	private AfvGrid grid;

	public AfvSalesAdapter(final Context context, final AfvSalesGridParam params, final Cursor data, final AfvSalesGridListener listener) {
		this.context = context;
		this.params = params;
		this.listener = listener;

		// Loading must come before sendTotal, because sendTotal does nothing while grid is null.
		this.loadData(data);
		this.sendTotal();
	}

	// ###########
	// # CLASSES #
	// ###########

	private class AfvGrid extends LinkedHashMap<String, AfvGridVertical> implements Serializable {

		private static final long serialVersionUID = 1L;
		/**
		 * Taken from column 0 of the first cursor row; every horizontal copies it so header clicks
		 * can report it.
		 */
		private final String id;
		/**
		 * Holds vertical ids in insertion order so a list position can be mapped to a map key.
		 */
		private final ArrayList<String> orderVertical;

		/**
		 * Used when the cursor is null, empty or too narrow, giving a grid with no verticals and a
		 * count of zero.
		 */
		public AfvGrid() {
			this("", "");
		}

		// --------------------------------------------------------------------------------------------------------
		public AfvGrid(final String id, final String description) {
			this.id = id;
			this.orderVertical = new ArrayList<String>();
		}

		// --------------------------------------------------------------------------------------------------------
		public AfvGridVertical getVertical(final String id) {
			return super.get(id);
		}

		// --------------------------------------------------------------------------------------------------------
		public boolean isVertical(final String id) {
			return super.containsKey(id);
		}

		// --------------------------------------------------------------------------------------------------------
		public void putVertical(final String id, final String description, final boolean enabled) {
			// Callers are expected to check isVertical first, as loadData does, so each id is
			// added to orderVertical once and positions stay aligned with the map.
			super.put(id, new AfvGridVertical(id, description, enabled));
			this.orderVertical.add(id);
		}

		// --------------------------------------------------------------------------------------------------------
		public String getIdVertical(final int position) {
			// Throws IndexOutOfBoundsException for a position outside 0 to size minus one.
			return this.orderVertical.get(position);
		}

		// ---------------------------------------------------------------------------------------
		public String getId() {
			return this.id;
		}

	}

	/**
	 * Each vertical maps horizontal ids to cells in the order they first appear in the cursor, and
	 * that order is also the left-to-right order of the buttons.
	 */
	private class AfvGridVertical extends LinkedHashMap<String, AfvGridHorizontal> implements Serializable {

		private static final long serialVersionUID = 1L;
		private final String id;
		private final String description;
		private final boolean enabled;

		// --------------------------------------------------------------------------------------------------------
		public AfvGridVertical(final String id, final String description, final boolean enabled) {
			this.id = id;
			this.description = description;
			this.enabled = enabled;
		}

		// --------------------------------------------------------------------------------------------------------
		public AfvGridHorizontal getHorizontal(final String id) {
			return super.get(id);
		}

		// --------------------------------------------------------------------------------------------------------
		public boolean isHorizontal(final String id) {
			return super.containsKey(id);
		}

		// --------------------------------------------------------------------------------------------------------
		public void putHorizontal(final String idGrid, final String id, final String description) {
			// The new cell copies the grid id and this vertical's id, so a cell alone is enough to
			// identify its place in the grid.
			super.put(id, new AfvGridHorizontal(idGrid, this.id, id, description));
		}

		// --------------------------------------------------------------------------------------------------------
		public int getTotalValue() {
			// Sums the value of every cell in the row; for cells worth 2, 0 and 3 it returns 5,
			// and 0 for a row with no cells.
			int total = 0;
			AfvGridHorizontal grid;
			Iterator<AfvGridHorizontal> iterator = super.values().iterator();
			while (iterator.hasNext()) {
				grid = iterator.next();
				total += grid.getValue();
			}
			return total;
		}

		// --------------------------------------------------------------------------------------------------------
		public int getTotalStock() {
			// Same summation as getTotalValue, but over stock.
			int total = 0;
			AfvGridHorizontal grid;
			Iterator<AfvGridHorizontal> iterator = super.values().iterator();
			while (iterator.hasNext()) {
				grid = iterator.next();
				total += grid.getStock();
			}
			return total;
		}

		// ---------------------------------------------------------------------------------------
		public String getDescription() {
			return this.description;
		}

		// ---------------------------------------------------------------------------------------
		public boolean isEnabled() {
			return this.enabled;
		}

	}

	public class AfvGridHorizontal implements Serializable {

		private static final long serialVersionUID = 1L;
		private final String idGrid;
		private final String idVertical;
		private final String id;
		private final String description;
		private int stock;
		private int value;
		private boolean enabled;

		// --------------------------------------------------------------------------------------------------------
		public AfvGridHorizontal(final String idGrid, final String idVertical, final String id, final String description) {
			this.idGrid = idGrid;
			this.idVertical = idVertical;
			this.id = id;
			this.description = description;
			// Cells start with zero stock, zero value and disabled; loadData overwrites all three
			// from the cursor straight after creating them.
			this.stock = 0;
			this.value = 0;
			this.enabled = false;
		}

		public String getIdGrid() {
			return this.idGrid;
		}

		public String getIdVertical() {
			return this.idVertical;
		}

		public String getIdHorizontal() {
			return this.id;
		}

		// --------------------------------------------------------------------------------------------------------
		public String getDescription() {
			return this.description;
		}

		// --------------------------------------------------------------------------------------------------------
		public int getStock() {
			return this.stock;
		}

		// --------------------------------------------------------------------------------------------------------
		public int getValue() {
			return this.value;
		}

		// --------------------------------------------------------------------------------------------------------
		public boolean isEnabled() {
			return this.enabled;
		}

		// --------------------------------------------------------------------------------------------------------
		public void setValue(final int value) {
			this.value = value;
		}

		// --------------------------------------------------------------------------------------------------------
		public void setEnabled(final boolean enabled) {
			this.enabled = enabled;
		}

		// --------------------------------------------------------------------------------------------------------
		public void setStock(final int stock) {
			this.stock = stock;
		}

	}

	/**
	 * Caches the cell's child views in the cell's tag so a recycled cell skips the lookups.
	 */
	private class ViewHolder {

		public Button btnAnything, btnTotalValue, btnTotalStock;
		public LinearLayout llVertical, llHorizontal, llValue, llStock;

	}

	// #############
	// # LISTENERS #
	// #############

	private final OnClickListener onClickButtonValue = new OnClickListener() {

		@Override
		public void onClick(final View view) {
			if (listener != null) {
				// The tag is the AfvGridHorizontal set on each value button in getView.
				listener.onItemClick((AfvGridHorizontal) view.getTag());
			}
		}

	};

	// --------------------------------------------------------------------------------------------------------
	private final OnLongClickListener onLongClickButtonValue = new OnLongClickListener() {

		public boolean onLongClick(final View view) {
			if (listener != null) {
				listener.onItemLongClick((AfvGridHorizontal) view.getTag());
			}
			// Returning true consumes the long press, so the plain click handler does not fire as
			// well.
			return true;
		}
	};

	// --------------------------------------------------------------------------------------------------------
	private final OnClickListener onClickButtonVertical = new OnClickListener() {

		@Override
		public void onClick(final View view) {
			if (listener != null) {
				// The tag is the list of every cell in the row, set on the vertical header view in
				// getView.
				listener.onItemClickVertical((ArrayList<AfvGridHorizontal>) view.getTag());
			}
		}
	};

	// --------------------------------------------------------------------------------------------------------
	private final OnLongClickListener onLongClickButtonVertical = new OnLongClickListener() {

		public boolean onLongClick(final View view) {
			if (listener != null) {
				listener.onItemLongClickVertical((ArrayList<AfvGridHorizontal>) view.getTag());
			}
			return true;
		}
	};

	// --------------------------------------------------------------------------------------------------------
	private final OnClickListener onClickButtonHeader = new OnClickListener() {

		@Override
		public void onClick(final View view) {
			// Header views are created enabled only when this listener exists, so the null check
			// covers a view enabled elsewhere.
			if (params.getHeaderListener() != null) {
				AfvGridHorizontal item = (AfvGridHorizontal) view.getTag();
				params.getHeaderListener().onItemClickHeader(item.getIdGrid(), item.getIdVertical(), item.getIdHorizontal());
			}
		}
	};

	// --------------------------------------------------------------------------------------------------------
	private final OnLongClickListener onLongClickButtonHeader = new OnLongClickListener() {

		public boolean onLongClick(final View view) {
			if (params.getHeaderListener() != null) {
				AfvGridHorizontal item = (AfvGridHorizontal) view.getTag();
				params.getHeaderListener().onItemLongClickHeader(item.getIdGrid(), item.getIdVertical(), item.getIdHorizontal());
			}
			return true;
		}
	};

	// --------------------------------------------------------------------------------------------------------
	private final OnClickListener onClickButtonAnything = new OnClickListener() {

		@Override
		public void onClick(final View view) {
			if (params.getAnythingListener() != null) {
				// The tag is the grid id, "#", then the vertical id; a grid "G1" with vertical
				// "V2" gives "G1#V2", split into "G1" and "V2" when neither id contains "#".
				String[] key = view.getTag().toString().split("#");
				params.getAnythingListener().onItemClickAnything(key[0], key[1]);
			}
		}
	};

	// --------------------------------------------------------------------------------------------------------
	private final OnLongClickListener onLongClickButtonAnything = new OnLongClickListener() {

		public boolean onLongClick(final View view) {
			if (params.getAnythingListener() != null) {
				String[] key = view.getTag().toString().split("#");
				params.getAnythingListener().onItemLongClickAnything(key[0], key[1]);
			}
			return true;
		}
	};

	// #############
	// # ADAPTER #
	// #############

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new AfvSalesCell is made only when there is no view to recycle; otherwise the old cell
		// is rebound.
		if (convertView == null) {
			convertView = new AfvSalesCell(this.getContext(), this.params);
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		}

		return this.getView(position, convertView);
	}

	// --------------------------------------------------------------------------------------------------------
	private View getView(final int position, final View view) {

		AfvGridVertical vertical = this.getItem(position);

		if (vertical != null && view != null) {

			// A null tag means this cell has not been bound yet, so its children are found once
			// and cached.
			ViewHolder vh = (ViewHolder) view.getTag();

			if (vh == null) {
				vh = new ViewHolder();
				vh.btnAnything = (Button) view.findViewById(3);
				vh.btnTotalValue = (Button) view.findViewById(1);
				vh.btnTotalStock = (Button) view.findViewById(2);
				vh.llVertical = (LinearLayout) view.findViewById(4);
				vh.llHorizontal = (LinearLayout) view.findViewById(5);
				vh.llValue = (LinearLayout) view.findViewById(6);
				vh.llStock = (LinearLayout) view.findViewById(7);
				view.setTag(vh);
			}

			Button btnAnything = vh.btnAnything;
			Button btnTotalValue = vh.btnTotalValue;
			Button btnTotalStock = vh.btnTotalStock;
			LinearLayout llVertical = vh.llVertical;
			LinearLayout llHorizontal = vh.llHorizontal;
			LinearLayout llValue = vh.llValue;
			LinearLayout llStock = vh.llStock;

			// Rows can hold different numbers of cells, so every dynamic child is removed before
			// the row is rebuilt.
			llVertical.removeAllViews();
			llHorizontal.removeAllViews();
			llValue.removeAllViews();
			llStock.removeAllViews();

			View viewHorizontal;
			View viewVertical;
			Button btnValue, btnStock;
			// Collects the row's cells in map order so that the vertical header can hand all of
			// them to the listener.
			ArrayList<AfvGridHorizontal> itensHorizontal = new ArrayList<AfvGridHorizontal>();
			Iterator<AfvGridHorizontal> iteratorHorizontal = vertical.values().iterator();
			AfvGridHorizontal horizontal;
			String pathImage;
			File image;

			while (iteratorHorizontal.hasNext()) {
				horizontal = iteratorHorizontal.next();
				itensHorizontal.add(horizontal);

				// An image is tried only when path, prefix and extension are all non-empty;
				// otherwise the description is shown as text.
				if (!StringUtils.isEmpty(this.params.getImagePathH()) && !StringUtils.isEmpty(this.params.getImagePrefixH())
						&& !StringUtils.isEmpty(this.params.getImageExtensionH())) {

					// Builds path, prefix, id, a dot and the extension, so "/img/", "h_", "M" and
					// "png" give "/img/h_M.png"; a missing file falls back to a text button.
					pathImage = String.format("%s%s%s.%s", this.params.getImagePathH(), this.params.getImagePrefixH(), horizontal.getIdHorizontal(),
							this.params.getImageExtensionH());
					image = new File(pathImage);

					if (image.exists()) {
						viewHorizontal = this.newImageButton(image.getAbsolutePath(), this.params.getWidthDynamic());
					} else {
						viewHorizontal = this.newButton(horizontal.getDescription(), this.params.getWidthDynamic());
					}

				} else {
					viewHorizontal = this.newButton(horizontal.getDescription(), this.params.getWidthDynamic());
				}

				// newButton and newImageButton always return disabled views, so this line alone
				// decides whether headers react to taps.
				viewHorizontal.setEnabled(this.params.getHeaderListener() != null);
				viewHorizontal.setTag(horizontal);
				viewHorizontal.setOnClickListener(this.onClickButtonHeader);
				viewHorizontal.setOnLongClickListener(this.onLongClickButtonHeader);

				if (this.params.isCustomHButton()) {
					viewHorizontal.setBackgroundDrawable(this.params.getCustomHButton());
				}

				llHorizontal.addView(viewHorizontal);

				btnValue = this.newButton(String.valueOf(horizontal.getValue()), this.params.getWidthDynamic());
				// Value buttons accept taps only for cells whose enabled flag was 1 in the cursor.
				btnValue.setEnabled(horizontal.isEnabled());
				btnValue.setTag(horizontal);
				btnValue.setOnClickListener(this.onClickButtonValue);
				btnValue.setOnLongClickListener(this.onLongClickButtonValue);

				// The sold background marks only cells with a positive value; cells at zero keep
				// the default or custom button background.
				if (this.params.isCustomSoldButton() && horizontal.getValue() > 0) {
					btnValue.setBackgroundDrawable(this.params.getCustomSoldButton());
				}

				llValue.addView(btnValue);

				btnStock = this.newButton(String.valueOf(horizontal.getStock()), this.params.getWidthDynamic());

				if (this.params.isCustomStockButton()) {
					btnStock.setBackgroundDrawable(this.params.getCustomStockButton());
				}

				// With no stock description the stock buttons are removed from layout with GONE
				// rather than left as blank space.
				if (StringUtils.isEmpty(this.params.getDescriptionStock())) {
					btnStock.setVisibility(View.GONE);
				}

				llStock.addView(btnStock);
			}

			// The vertical header follows the same image rule as the horizontal headers, but uses
			// the vertical id, its own image settings and the first-column width.
			if (!StringUtils.isEmpty(this.params.getImagePathV()) && !StringUtils.isEmpty(this.params.getImagePrefixV())
					&& !StringUtils.isEmpty(this.params.getImageExtensionV())) {

				pathImage = String.format("%s%s%s.%s", this.params.getImagePathV(), this.params.getImagePrefixV(), vertical.id,
						this.params.getImageExtensionV());
				image = new File(pathImage);

				if (image.exists()) {
					viewVertical = this.newImageButton(image.getAbsolutePath(), this.params.getWidthFirst());
				} else {
					viewVertical = this.newButton(vertical.getDescription(), this.params.getWidthFirst());
				}

			} else {
				viewVertical = this.newButton(vertical.getDescription(), this.params.getWidthFirst());
			}

			// Whether the row header is tappable comes from the vertical's enabled flag, which was
			// read from column 8.
			viewVertical.setEnabled(vertical.isEnabled());
			viewVertical.setTag(itensHorizontal);
			viewVertical.setOnClickListener(this.onClickButtonVertical);
			viewVertical.setOnLongClickListener(this.onLongClickButtonVertical);

			llVertical.addView(viewVertical);

			// INVISIBLE keeps the button's space in the layout, so rows stay aligned when no
			// "anything" listener is set.
			btnAnything.setVisibility(this.params.getAnythingListener() != null ? View.VISIBLE : View.INVISIBLE);
			btnAnything.setText(this.params.getAnythingListener() != null ? this.params.getAnythingListener().getDescription() : "");
			btnAnything.setEnabled(this.params.getAnythingListener() != null);
			btnAnything.setTag(this.grid.id + "#" + vertical.id);
			btnAnything.setOnClickListener(this.onClickButtonAnything);
			btnAnything.setOnLongClickListener(this.onLongClickButtonAnything);

			// Row totals are recomputed from the cells on every bind, so they follow any setValue
			// or setStock made before the list is redrawn.
			btnTotalValue.setText(String.valueOf(vertical.getTotalValue()));

			btnTotalStock.setText(String.valueOf(vertical.getTotalStock()));

		}

		return view;

	}

	/**
	 * Builds a single-line, non-focusable, disabled button of the given width and the configured
	 * height; callers enable it when it should react to taps.
	 */
	private Button newButton(final String description, final int width) {
		Button newButton = new Button(this.getContext());
		newButton.setText(description);
		newButton.setEnabled(false);
		newButton.setFocusable(false);
		newButton.setFocusableInTouchMode(false);
		newButton.setSingleLine(true);
		newButton.setTextColor(this.params.getTextColor());

		if (this.params.isCustomButton()) {
			newButton.setBackgroundDrawable(this.params.getCustomButton());
		}

		newButton.setTypeface(newButton.getTypeface(), this.params.getTextStyle());
		newButton.setLayoutParams(new LinearLayout.LayoutParams(width, this.params.getHeigthButton()));
		return newButton;
	}

	/**
	 * Same setup as newButton, but shows an image file scaled to exactly the given width and the
	 * button height, without keeping the aspect ratio.
	 */
	private ImageView newImageButton(final String imagePath, final int width) {
		ImageView newImageView = new ImageView(this.getContext());
		newImageView.setEnabled(false);
		newImageView.setFocusable(false);
		newImageView.setFocusableInTouchMode(false);

		if (this.params.isCustomButton()) {
			newImageView.setBackgroundDrawable(this.params.getCustomButton());
		}

		newImageView.setLayoutParams(new LinearLayout.LayoutParams(width, this.params.getHeigthButton()));
		newImageView.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(imagePath), width, this.params.getHeigthButton(), false));
		return newImageView;
	}

	/**
	 * Reports a total for each horizontal id across all rows, only when the listener is an
	 * AfvSalesGridWithTotalListener and a grid exists; it is public so that callers can resend
	 * totals after changing values.
	 */
	public void sendTotal() {

		if (this.listener != null && this.listener instanceof AfvSalesGridWithTotalListener && this.grid != null) {

			HashMap<String, Integer> horizontalValue = new HashMap<String, Integer>();
			AfvGridVertical vertical;
			AfvGridHorizontal horizontal;
			int value;
			Iterator<AfvGridVertical> iteratorVertical = this.grid.values().iterator();

			while (iteratorVertical.hasNext()) {
				vertical = iteratorVertical.next();

				Iterator<AfvGridHorizontal> iteratorHorizontal = vertical.values().iterator();
				value = 0;

				while (iteratorHorizontal.hasNext()) {
					horizontal = iteratorHorizontal.next();

					// Adds to the running sum for this id: "M" worth 2 in the first row and 3 in
					// the second gives {"M": 5}.
					if (horizontalValue.containsKey(horizontal.getIdHorizontal())) {
						value = horizontalValue.get(horizontal.getIdHorizontal()) + horizontal.getValue();
					} else {
						value = horizontal.getValue();
					}

					horizontalValue.put(horizontal.getIdHorizontal(), value);
				}
			}

			((AfvSalesGridWithTotalListener) this.listener).sendTotal(horizontalValue);

		}

	}

	@Override
	public int getCount() {
		// One list row per vertical.
		return grid.size();
	}

	@Override
	public AfvGridVertical getItem(final int position) {
		// Maps the position to an id through orderVertical, then fetches that vertical from the
		// map.
		return this.grid.getVertical(this.grid.getIdVertical(position));
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Expects at least 10 columns: grid id and description, vertical id and description,
	 * horizontal id and description, stock, value, vertical enabled, and horizontal enabled, with
	 * the enabled columns true only when equal to 1.
	 */
	private void loadData(final Cursor data) {

		this.grid = new AfvGrid();

		if (data != null) {

			// Checked before reading, so a narrow cursor leaves the empty grid and causes the
			// exception further down.
			final boolean columnCountValid = data.getColumnCount() >= 10;

			if (data.moveToFirst() && columnCountValid) {

				// The grid id and description come from the first row only, so all rows are
				// assumed to share them.
				this.grid = new AfvGrid(data.getString(0), data.getString(1));

				String idVertical, idHorizontal;
				AfvGridVertical vertical;
				AfvGridHorizontal horizontal;

				do {

					idVertical = data.getString(2);
					idHorizontal = data.getString(4);

					// A vertical is created on its first row, so later rows for the same id do not
					// change its description or enabled flag.
					if (!this.grid.isVertical(idVertical)) {
						this.grid.putVertical(idVertical, data.getString(3), data.getInt(8) == 1);
					}

					vertical = this.grid.getVertical(idVertical);

					// Cells are keyed by horizontal id within their vertical, so the same
					// horizontal id may appear under several verticals.
					if (!vertical.isHorizontal(idHorizontal)) {
						vertical.putHorizontal(this.grid.getId(), idHorizontal, data.getString(5));
					}

					horizontal = vertical.getHorizontal(idHorizontal);

					// Stock, value and enabled are set on every row, so for a repeated vertical
					// and horizontal pair the last row wins.
					horizontal.setStock(data.getInt(6));
					horizontal.setValue(data.getInt(7));
					horizontal.setEnabled(data.getInt(9) == 1);

				} while (data.moveToNext());
			}

			// A non-null cursor is closed whether or not it was read, and before the exception
			// below is thrown.
			data.close();

			if (!columnCountValid) {
				throw new IllegalArgumentException("Quantidade de colunas inválida para o cursor!");
			}

		}

	}

}
