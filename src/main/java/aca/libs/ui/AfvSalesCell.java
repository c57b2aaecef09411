/*
 * Builds one sales row as three horizontal columns sized and styled from an AfvSalesGridParam. The
 * first and last columns have fixed widths and three rows each. The middle column takes the
 * remaining width and holds three empty, horizontally scrollable LinearLayouts. Containers and
 * buttons that other code must fill carry the ID constants, so they can be found by id inside the
 * cell. All buttons are disabled and unfocusable, so they only display values; the stock buttons
 * are hidden when the stock description is empty.
 */
package aca.libs.ui;

import aca.libs.AfvSalesGridParam;
import aca.libs.stringutils.StringUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class AfvSalesCell extends LinearLayout {

    /**
     * The ids are small values unique only within one cell. ID_LL_VERTICAL tags the first column's
     * middle container, not the vertical layout in the middle column.
     */
    public static final int ID_BTN_TOTAL_VALUE = 1;
    public static final int ID_BTN_TOTAL_STOCK = 2;
    public static final int ID_BTN_ANYTHING = 3;
    public static final int ID_LL_VERTICAL = 4;
    public static final int ID_LL_HORIZONTAL = 5;
    public static final int ID_LL_VALUE = 6;
    public static final int ID_LL_STOCK = 7;
    private final AfvSalesGridParam params;


    public AfvSalesCell(Context context) {
        // Uses a Builder with nothing set, so every size, colour and drawable comes from its
        // defaults.
        this(context, null, new AfvSalesGridParam.Builder().build());
    }

    public AfvSalesCell(Context context, AfvSalesGridParam params) {
        this(context, null, params);
    }

    public AfvSalesCell(Context context, AttributeSet attrs, AfvSalesGridParam params) {
        super(context, attrs);

        this.params = params;
        init();
    }

    private void init() {
        setBaselineAligned(false);
        setGravity(Gravity.CENTER);
        // Padding of 3 on all sides is added around the three columns.
        setBackgroundDrawable(params.getBackGround());
        setPadding(3,3,3,3);

        addFirstColumn();

        addDynamicColumn();

        addLastColumn();
    }

    /**
     * The rows are an invisible spacer button, an empty container with the same size, and a stock
     * label button. The spacer keeps its space (INVISIBLE, not GONE) so the rows line up with the
     * last column.
     */
    private void addFirstColumn () {
        LayoutParams lpFirst = new LayoutParams(params.getWidthFirst(), params.getHeigthButton());

        LinearLayout llFirst = new LinearLayout(getContext());
        llFirst.setOrientation(LinearLayout.VERTICAL);

        Button btnInvisible = newButtonInvisible();
        btnInvisible.setLayoutParams(lpFirst);

        LinearLayout layoutVertical = new LinearLayout(getContext());
        layoutVertical.setId(ID_LL_VERTICAL);
        layoutVertical.setLayoutParams(lpFirst);

        Button btnStock = newButton();
        btnStock.setLayoutParams(lpFirst);

        if (params.isCustomStockButton())
            btnStock.setBackgroundDrawable(params.getCustomStockButton());

        // With no stock description, both this label and the total stock button in the last column
        // are removed from the layout.
        if (StringUtils.isEmpty(params.getDescriptionStock()))
            btnStock.setVisibility(GONE);
        else
            btnStock.setText(params.getDescriptionStock());

        llFirst.addView(btnInvisible);
        llFirst.addView(layoutVertical);
        llFirst.addView(btnStock);

        super.addView(llFirst, new LayoutParams(params.getWidthFirst(), LayoutParams.WRAP_CONTENT));
    }

    private void addDynamicColumn () {
        // A width of 0 with weight 1 gives this column all the width left between the two fixed
        // columns, minus margins of 3 and 4.
        LayoutParams lpDynamic = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        lpDynamic.leftMargin = 3;
        lpDynamic.rightMargin = 4;
        lpDynamic.weight = 1;

        HorizontalScrollView hsHorizontal = new HorizontalScrollView(getContext());

        LinearLayout llVertical = new LinearLayout(getContext());
        llVertical.setOrientation(LinearLayout.VERTICAL);

        LinearLayout llHorizontal = new LinearLayout(getContext());
        llHorizontal.setId(ID_LL_HORIZONTAL);

        LinearLayout llValues = new LinearLayout(getContext());
        llValues.setId(ID_LL_VALUE);

        LinearLayout llStock = new LinearLayout(getContext());
        llStock.setId(ID_LL_STOCK);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llVertical.addView(llHorizontal, lp);
        llVertical.addView(llValues, lp);
        llVertical.addView(llStock, lp);

        // The three rows sit inside one vertical layout because a HorizontalScrollView can hold
        // only a single child.
        hsHorizontal.addView(llVertical);

        super.addView(hsHorizontal, lpDynamic);
    }

    /**
     * The rows are the anything, total value and total stock buttons, matching the first column's
     * rows. The total stock button uses the stock drawable, not the general custom button.
     */
    private void addLastColumn() {
        LayoutParams lpLast = new LayoutParams(params.getWidthLast(), params.getHeigthButton());

        LinearLayout llLast = new LinearLayout(getContext());
        llLast.setOrientation(LinearLayout.VERTICAL);

        Button btnAnything = newButton();
        btnAnything.setId(ID_BTN_ANYTHING);
        btnAnything.setLayoutParams(lpLast);

        if (params.isCustomButton())
            btnAnything.setBackgroundDrawable(params.getCustomButton());

        Button btnTotalValue = newButton();
        btnTotalValue.setId(ID_BTN_TOTAL_VALUE);
        btnTotalValue.setLayoutParams(lpLast);

        if (params.isCustomButton())
            btnTotalValue.setBackgroundDrawable(params.getCustomButton());

        Button btnTotalStock = newButton();
        btnTotalStock.setId(ID_BTN_TOTAL_STOCK);
        btnTotalStock.setLayoutParams(lpLast);

        if (params.isCustomStockButton())
            btnTotalStock.setBackgroundDrawable(params.getCustomStockButton());

        if (StringUtils.isEmpty(params.getDescriptionStock()))
            btnTotalStock.setVisibility(GONE);

        llLast.addView(btnAnything);
        llLast.addView(btnTotalValue);
        llLast.addView(btnTotalStock);

        super.addView(llLast, new LayoutParams(params.getWidthLast(), LayoutParams.WRAP_CONTENT));
    }

    private Button newButton() {
        Button button = new Button(getContext());
        // Disabled and unfocusable so the buttons show values without taking clicks or focus from
        // the list row.
        button.setEnabled(false);
        button.setFocusable(false);
        button.setFocusableInTouchMode(false);
        button.setSingleLine(true);
        button.setTextColor(params.getTextColor());
        // Keeps the button's current typeface and applies only the configured style.
        button.setTypeface(button.getTypeface(), params.getTextStyle());

        return button;
    }

    private Button newButtonInvisible() {
        Button button = newButton();
        button.setVisibility(INVISIBLE);

        return button;
    }
}
