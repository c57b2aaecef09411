/*
 * TabHost content factory base that keeps two arbitrary constructor values for a subclass to read
 * when it builds tab content.
 */
package aca.libs.ui;

import android.widget.TabHost;

public abstract class AfvTabContentFactory implements TabHost.TabContentFactory {
	private final Object _objParam1;
	private final Object _objParam2;

	public AfvTabContentFactory(Object param1, Object param2) {
		_objParam1 = param1;
		_objParam2 = param2;
	}

	public Object getHelperParam1() {
		return _objParam1;
	}

	public Object getHelperParam2() {
		return _objParam2;
	}
}
