/*
 * Checks two form behaviours with real drawing. AfvScrollView must pass a tap through to a child
 * button and must not scroll when a field below the visible area takes focus.
 * AfvCtrlRender.stdOnDraw must paint a control only when the control reports being in the layout
 * editor, which is read back as a pixel from a bitmap.
 */
package aca.libs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes drawing into a Bitmap produce real pixels, which the pixel checks
 * read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListFormTest {

    /** A form control that paints through AfvCtrlRender, as AfvDigitalCatalog does. */
    private static class Ctrl extends View {
        /**
         * Returned by isInEditMode, so each instance fixes whether the renderer sees a layout
         * editor.
         */
        private final boolean editor;

        Ctrl(Context c, boolean editor) {
            super(c);
            this.editor = editor;
        }

        @Override
        public boolean isInEditMode() {
            return editor;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            AfvCtrlRender.stdOnDraw(this, canvas);
        }
    }

    /**
     * Lays the view out at 200 by 100, draws it over an opaque black bitmap and returns the pixel
     * at (5, 5); any colour but 0xff000000 means the view painted there.
     */
    private static int centre(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 200, 100);
        Bitmap bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff000000);
        v.draw(new Canvas(bmp));
        return bmp.getPixel(5, 5);
    }

    @Test
    public void formInAScrollViewLetsChildrenTouchAndSkipsTheScrollAfterFocus() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        AfvScrollView sv = new AfvScrollView(act, null);
        LinearLayout form = new LinearLayout(act);
        form.setOrientation(LinearLayout.VERTICAL);
        final int[] clicks = {0};
        Button ok = new Button(act);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { clicks[0]++; }
        });
        EditText edt = new EditText(act);
        form.addView(ok, new LinearLayout.LayoutParams(200, 100));
        // It is 2000 pixels tall, so the field added after it starts at y 2100, below the button's
        // 100 pixels and this block.
        form.addView(new Ctrl(act, false), new LinearLayout.LayoutParams(200, 2000));
        form.addView(edt, new LinearLayout.LayoutParams(200, 100));
        sv.addView(form);
        act.setContentView(sv);
        shadowOf(Looper.getMainLooper()).idle();

        long t = SystemClock.uptimeMillis();
        // Down and up at (50, 50) fall inside the button, which fills the top 100 pixels, so
        // exactly one click must reach it through the scroll view.
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks[0]);

        // A field far down takes focus: the form does not jump to it, and then scrolls as asked.
        edt.requestFocus();
        assertTrue(edt.hasFocus());
        assertEquals(0, sv.getScrollY());
        sv.scrollTo(0, 300);
        assertEquals(300, sv.getScrollY());
    }

    @Test
    public void ctrlRenderPaintsOnlyInTheLayoutEditor() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(0xff000000, centre(new Ctrl(act, false)));
        int tinted = centre(new Ctrl(act, true));
        assertNotEquals(0xff000000, tinted);
        // Requires some red, green or blue, not merely a value that differs from black in alpha.
        assertTrue((tinted & 0x00ffffff) != 0);
    }
}
