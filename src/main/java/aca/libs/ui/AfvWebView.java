/*
 * WebView that ignores touch input until a subclass turns it on with setEnableTouchEvent.
 */
package aca.libs.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

public class AfvWebView extends WebView {

	private boolean isEnableTouchEvent = false;

	public AfvWebView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While touch is disabled the event is reported as not handled, so the WebView neither
		// scrolls nor clicks.
		return isEnableTouchEvent ? super.onTouchEvent(event) : isEnableTouchEvent;
	}

	protected void setEnableTouchEvent() {
		isEnableTouchEvent = true;
	}

	protected void setDisableTouchEvent() {
		isEnableTouchEvent = false;
	}
}
