/*
 * Draws a design-time preview for views in the layout editor. Outside edit mode it returns at
 * once; otherwise it tints the canvas with the theme background and prints the view's class name
 * near the centre. The Paint is created once and shared.
 */
package aca.libs.ui;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class AfvCtrlRender {

    private static volatile Paint _pntIditMode1 = null;

    public static void stdOnDraw(View v, Canvas canvas) {

        if (!v.isInEditMode()) return;

        int iW = v.getMeasuredWidth();
        int iH = v.getMeasuredHeight();

        if (_pntIditMode1 == null) _pntIditMode1 = new Paint(Paint.ANTI_ALIAS_FLAG);

        String strText = v.getClass().getCanonicalName();
        Rect rct = new Rect();
        // index 0: cor do texto, index 1: cor de fundo
        TypedArray ta = v.getContext().getTheme().obtainStyledAttributes(new int[]{16842806, 16842809});
        _pntIditMode1.getTextBounds(strText, 0, strText.length(), rct);
        _pntIditMode1.setColor(ta.getColor(0, 0xff000000));
        // Keeps the background RGB and sets alpha to 0x33, so white 0xFFFFFFFF becomes 0x33FFFFFF.
        canvas.drawColor((ta.getColor(1, 0xffffffff) & 0x00ffffff) | 0x33000000);
        canvas.drawText(strText, iW / 2 - rct.width() / 2, iH / 2 - rct.height() / 2, _pntIditMode1);
        ta.recycle();

    }

}
