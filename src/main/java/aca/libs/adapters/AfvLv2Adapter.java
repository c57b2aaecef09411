/*
 * Binds a cursor to a multi-column list in which each row is a horizontal checkable LinearLayout
 * and each column view is supplied or updated by the notify listener. On bind, the row's cursor
 * position is stored as its tag, and then the row's background and columns are drawn. Two maps
 * record which row view holds which position, so drawLine(int) can later redraw a row that is
 * still visible. Draw and click descriptors come from pools, are reset, filled from the cursor's
 * current row and passed to the listener. They are freed as soon as the listener returns, so a
 * listener must not keep them. When the managed-window flag is set, the SQLite cursor window is
 * also moved to follow the row being bound.
 */
package aca.libs.adapters;

import aca.libs.AfvCursor;
import aca.libs.Pool;
import aca.libs.Sys;
import aca.libs.ui.AfvListView2;
import aca.libs.ui.AfvLv2Column;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class AfvLv2Adapter extends CursorAdapter implements FilterQueryProvider {

    public static final int FLAG_NONE = 0x00;
    public static final int FLAG_MANAGED_CUSOR_WINDOW = 0x01;

    private final boolean _flagManagedCursor;

    private final Pool<AfvLv2DrawLine> _lvDrawLinePool;
    private final Pool<AfvLv2DrawItem> _lvDrawItemPool;
    private final Pool<AfvLv2ItemClick> _lvItemClickPool;
    private final AfvLv2NotifyListener _listener;
    private final AfvListView2 _listView;
    /**
     * Maps position to row view; _mapVi is the reverse. Together they let fillMaps drop stale
     * entries when a row view is recycled.
     */
    private final Map<Integer, View> _mapIv;
    private final Map<View, Integer> _mapVi;

    public AfvLv2Adapter(Context context, AfvListView2 lv, Cursor cursor, int flags, AfvLv2NotifyListener listener) {
        super(context, cursor);
        _listener = listener;

        _listView = lv;

        // Compared with == rather than as a bit mask, so window management is on only when flags
        // is exactly FLAG_MANAGED_CUSOR_WINDOW.
        _flagManagedCursor = flags == FLAG_MANAGED_CUSOR_WINDOW;

        _mapIv = new HashMap<>();
        _mapVi = new HashMap<>();

        // With the adapter as its own provider, filtering goes through runQuery.
        this.setFilterQueryProvider(this);

        Pool.PoolObjectFactory<AfvLv2DrawLine> factoryDrawLine = new Pool.PoolObjectFactory<AfvLv2DrawLine>() {
            @Override
            public AfvLv2DrawLine createObject() {
                return new AfvLv2DrawLine();
            }
        };

        Pool.PoolObjectFactory<AfvLv2DrawItem> factoryDrawItem = new Pool.PoolObjectFactory<AfvLv2DrawItem>() {
            @Override
            public AfvLv2DrawItem createObject() {
                return new AfvLv2DrawItem();
            }
        };

        Pool.PoolObjectFactory<AfvLv2ItemClick> factoryItemClick = new Pool.PoolObjectFactory<AfvLv2ItemClick>() {
            @Override
            public AfvLv2ItemClick createObject() {
                return new AfvLv2ItemClick();
            }
        };

        // newObject is overridden so that each object leaves the pool reset, carrying nothing from
        // its previous use.
        _lvDrawLinePool = new Pool<AfvLv2DrawLine>(factoryDrawLine, 50) {
            @Override
            public AfvLv2DrawLine newObject() {
                return (AfvLv2DrawLine) super.newObject().reset();
            }
        };

        _lvDrawItemPool = new Pool<AfvLv2DrawItem>(factoryDrawItem, 100) {
            @Override
            public AfvLv2DrawItem newObject() {
                return (AfvLv2DrawItem) super.newObject().reset();
            }
        };

        _lvItemClickPool = new Pool<AfvLv2ItemClick>(factoryItemClick, 10) {
            @Override
            public AfvLv2ItemClick newObject() {
                return super.newObject().reset();
            }
        };


    }

    /*
        View: esperava um LinearLayout
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // CheckableLinearLayout.setChecked reads this tag to move the cursor back to this row
        // before redrawing the background.
        view.setTag(cursor.getPosition());

        // With a choice mode the ListView draws the line through setChecked; without one, here.
        if (_listView.getChoiceMode() == AbsListView.CHOICE_MODE_NONE)
            executeDrawLine((LinearLayout) view);

        drawLine((LinearLayout) view);

        // fillMaps reads the adapter's own cursor position, which matches this bind because
        // CursorAdapter passes its own cursor here.
        fillMaps(view);

        // This runs last, after every read of the current row has been made.
        if (_flagManagedCursor)
            manageCursorWindow(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return createLineLayout(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        if (_listener instanceof AfvLv2NotifyListenerExtended)
            return ((AfvLv2NotifyListenerExtended) _listener).onLv2RunQuery(_listView, constraint);

        // A listener that is not the extended kind gets no filtering query, and null is returned.
        return null;
    }

    public void callOnItemClick(LinearLayout line, int position) {
        callOnItemClick(line, position, false);
    }

    public void callOnItemLongClick(LinearLayout line, int position) {
        callOnItemClick(line, position, true);
    }

    public void drawLine(int position) {
        // Only positions currently mapped to a row view are redrawn; INVALID_POSITION or a row
        // that is not shown does nothing. Note that this moves the shared cursor.
        if (position != ListView.INVALID_POSITION && _mapIv.containsKey(position)) {
            LinearLayout linha = (LinearLayout) _mapIv.get(position);
            getCursor().moveToPosition(position);

            executeDrawLine(linha);

            // redesenha também as colunas da linha
            drawLine(linha);
        }
    }

    /**
     * Mantem o mapeamento das views pela posicao no cursor e vice-versa
     */
    private void fillMaps(View view) {
        int posicao = getCursor().getPosition();
        _mapIv.put(posicao, view);
        // Example: view V bound to 3 is recycled for 10; _mapIv[10] becomes V, and because
        // _mapVi[V] was 3, entry 3 is removed so it no longer points at a view that now shows row
        // 10.
        if (_mapVi.containsKey(view) && _mapVi.get(view) != posicao)
            _mapIv.remove(_mapVi.get(view));
        _mapVi.put(view, posicao);
    }

    public void callOnItemPreClick() {
        if (_listener instanceof AfvLv2NotifyListenerExtended) {
            ((AfvLv2NotifyListenerExtended) _listener).onLv2ItemPreClick(_listView);
        }
    }

    private void callOnItemClick(LinearLayout line, int position, boolean longClick) {
        // If the position is out of range, the move fails and no listener is called.
        if (getCursor().moveToPosition(position)) {
            AfvLv2ItemClick itemClick = createLvItemClick(line);

            if (!longClick)
                _listener.onLv2ItemClick(_listView, itemClick);
            else
                _listener.onLv2ItemLongClick(_listView, itemClick);

            // The descriptor goes back to the pool right after the callback, so later reads of it
            // may see reset or reused values.
            freeLvItemClick(itemClick);
        }
    }

    private AfvLv2ItemClick createLvItemClick(LinearLayout line) {
        AfvLv2ItemClick linha = _lvItemClickPool.newObject();
        linha.line = getCursor().getPosition();
        linha.cursor = getCursor();
        // The cast relies on every row coming from createLineLayout.
        linha.selected = ((CheckableLinearLayout) line).isChecked();
        return linha;
    }

    private void freeLvItemClick(AfvLv2ItemClick lAfvLv2ItemClick) {
        _lvItemClickPool.free(lAfvLv2ItemClick);
    }

    private void drawLine(LinearLayout line) {
        executeDrawCols(line);
    }

    private AfvLv2DrawLine createLvDrawLine(LinearLayout line) {
        AfvLv2DrawLine linha = _lvDrawLinePool.newObject();
        linha.cursor = getCursor();
        linha.line = getCursor().getPosition();
        linha.selected = ((CheckableLinearLayout) line).isChecked();
        return linha;
    }

    private void freeLvDrawLine(AfvLv2DrawLine lAfvLv2DrawLine) {
        _lvDrawLinePool.free(lAfvLv2DrawLine);
    }

    private AfvLv2DrawItem createLvDrawItem(LinearLayout line, int col) {
        AfvLv2DrawItem coluna = _lvDrawItemPool.newObject();
        coluna.line = getCursor().getPosition();
        coluna.col = col;
        coluna.cursor = getCursor();
        coluna.selected = ((CheckableLinearLayout) line).isChecked();
        // This is the row's current child at this column, or null before the first draw; the
        // listener may replace it.
        coluna.view = line.getChildAt(col);
        return coluna;
    }

    private void freeLvDrawItem(AfvLv2DrawItem lAfvLv2DrawItem) {
        _lvDrawItemPool.free(lAfvLv2DrawItem);
    }

    private void executeDrawLine(LinearLayout line) {
        AfvLv2DrawLine linha = createLvDrawLine(line);

        _listener.onLv2DrawLine(_listView, linha);

        // resId is read as a colour value when isColor is set and as a resource id otherwise; if
        // the listener leaves both at their reset values, setBackgroundResource(0) removes the
        // background.
        if (linha.isColor)
            line.setBackgroundColor(linha.resId);
        else
            line.setBackgroundResource(linha.resId);

        freeLvDrawLine(linha);
    }

    private void executeDrawCols(LinearLayout line) {
        AfvLv2Column afvCol;

        int qtdCols = _listView.getColumnCount();
        for (int i = 0; i < qtdCols; i++) {
            AfvLv2DrawItem coluna = createLvDrawItem(line, i);
            afvCol = _listView.getColumn(i);

            _listener.onLv2DrawItem(_listView, coluna);

            // The column's configured width is used, and the column fills the row's height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(afvCol.width, LinearLayout.LayoutParams.MATCH_PARENT);
            coluna.view.setLayoutParams(lp);

            if (coluna.view instanceof TextView) {
                TextView tv = (TextView) coluna.view;
                // Vertical centring is always set and alignment adds the horizontal part;
                // Gravity.CENTER also includes vertical centring.
                int gravity = Gravity.CENTER_VERTICAL;

                switch (afvCol.align) {
                    case LEFT:
                        gravity |= Gravity.LEFT;
                        break;
                    case CENTER:
                        gravity |= Gravity.CENTER;
                        break;
                    case RIGHT:
                        gravity |= Gravity.RIGHT;
                        break;
                }

                tv.setGravity(gravity);
            }

            // If the listener supplied a different view, it replaces the existing child at this
            // index; if the row has no child there yet, the view is appended at that index.
            if (line.getChildAt(i) != null && coluna.view != line.getChildAt(i)) {
                line.removeViewAt(i);
                line.addView(coluna.view, i);
            } else if (line.getChildAt(i) == null) {
                line.addView(coluna.view, i);
            }

            freeLvDrawItem(coluna);
        }
    }

    private LinearLayout createLineLayout(Context context) {
        // -1 is MATCH_PARENT for both width and height.
        AbsListView.LayoutParams lpLinha = new AbsListView.LayoutParams(-1, -1);
        LinearLayout linha = new CheckableLinearLayout(context);
        linha.setLayoutParams(lpLinha);
        linha.setOrientation(LinearLayout.HORIZONTAL);
        return linha;
    }

    /**
     * Being Checkable lets a ListView with a choice mode push the checked state; each change moves
     * the cursor to the row in the tag and redraws the background, so isChecked feeds the selected
     * flag of every descriptor.
     */
    private class CheckableLinearLayout extends LinearLayout implements Checkable {

        private boolean _sel = false;

        public CheckableLinearLayout(Context context) {
            super(context);
        }

        public boolean isChecked() {
            return _sel;
        }

        public void setChecked(boolean sel) {
            _sel = sel;

            getCursor().moveToPosition((Integer) getTag());

            executeDrawLine(this);
        }

        public void toggle() {
            setChecked(!_sel);
        }

    }

    /**
     * Adds a hook before clicks and the query used when filtering.
     */
    public interface AfvLv2NotifyListenerExtended extends AfvLv2NotifyListener {
        void onLv2ItemPreClick(AfvListView2 afvListView2);

        Cursor onLv2RunQuery(AfvListView2 afvListView2, CharSequence constraint);
    }

    public interface AfvLv2NotifyListener {
        void onLv2DrawLine(AfvListView2 lv, AfvLv2DrawLine line);

        void onLv2DrawItem(AfvListView2 lv, AfvLv2DrawItem item);

        void onLv2ItemClick(AfvListView2 lv, AfvLv2ItemClick info);

        void onLv2ItemLongClick(AfvListView2 lv, AfvLv2ItemClick info);
    }

    /**
     * The listener sets resId and isColor to choose the row background.
     */
    public class AfvLv2DrawLine extends Lv2Draw {
        public int resId;
        public boolean isColor;

        @Override
        Lv2Draw reset() {
            resId = 0;
            isColor = false;
            return super.reset();
        }

        public int getLine() {
            return line;
        }

        public boolean isSelected() {
            return selected;
        }

    }

    /**
     * The listener may fill in or replace view to supply the column's widget.
     */
    public class AfvLv2DrawItem extends Lv2Draw {
        public int col;
        public View view;

        @Override
        Lv2Draw reset() {
            col = 0;
            view = null;
            return super.reset();
        }

        public int getCol() {
            return col;
        }

    }

    public class AfvLv2ItemClick {
        public int line;
        public boolean selected;
        public Cursor cursor;

        AfvLv2ItemClick reset() {
            line = 0;
            cursor = null;
            selected = false;
            return this;
        }

    }

    private class Lv2Draw {
        public int line;
        public boolean selected;
        public Cursor cursor;

        public Lv2Draw() {
            reset();
        }

        Lv2Draw reset() {
            line = 0;
            selected = false;
            cursor = null;
            return this;
        }
    }

    /**
     * Unwraps AfvCursor layers recursively until it reaches an SQLiteCursor; any other cursor, or
     * null, yields null and skips window management.
     */
    private SQLiteCursor toSQLiteCursor(Cursor cursor) {
        if (cursor != null) {
            if (cursor instanceof SQLiteCursor) {
                return (SQLiteCursor) cursor;
            } else if (cursor instanceof AfvCursor) {
                return toSQLiteCursor(((AfvCursor) cursor).getCursor());
            }
        }

        return null;
    }

    // Desloca a janela do cursor para acompanhar a posicao atual, mantendo uma sobreposicao de 1/5 das linhas
    private void manageCursorWindow(Cursor cursor) {
        int gapFactor = 5;

        try {
            SQLiteCursor sqLiteCursor;

            sqLiteCursor = toSQLiteCursor(cursor);
            if (sqLiteCursor == null)
                return;

            CursorWindow cursorWindow = sqLiteCursor.getWindow();

            if (cursorWindow != null) {
                int limitePorJanela = cursorWindow.getNumRows();
                // Example: a window of 100 rows gives a lag of 20.
                int lagAmount = limitePorJanela / gapFactor;

                // Scrolling back: if the window starts at or after the current row, e.g. at row
                // 150 for position 150, it requests row max(0, 150 - 80) = 70, which is outside
                // the window, so the cursor refills it.
                if (sqLiteCursor.getPosition() > 0 && cursorWindow.getStartPosition() >= sqLiteCursor.getPosition())
                    sqLiteCursor.onMove(0, Math.max(0, sqLiteCursor.getPosition() - (limitePorJanela - lagAmount))); // looping para baixo

                if (cursorWindow.getNumRows() + cursorWindow.getStartPosition() <= sqLiteCursor.getPosition()) {
                    // Scrolling forward past the window's end, e.g. rows 0..99 with position 100,
                    // the window is cleared first so that the move to 100 - 20 = 80 refills it.
                    cursorWindow.clear();
                    sqLiteCursor.onMove(0, sqLiteCursor.getPosition() - lagAmount); // looping para cima
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so binding continues with the window as it was.
            Sys.addLog(e);
        }

    }
}
