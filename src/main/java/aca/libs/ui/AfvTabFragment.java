/*
 * Fragment base for tabs that enables the options menu, inflates the layout from getLayoutId,
 * hands the new view to loadControls, and forwards a few calls to the host activity. onStarted
 * loads data once per view lifetime and then schedules a view refresh. onDestroyView clears the
 * flag, so data loads again when the view is recreated.
 */
package aca.libs.ui;

import aca.libs.listeners.AfvTabFragmentListener;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AfvTabFragment extends Fragment implements AfvTabFragmentListener {

	private boolean started = false;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching; the fragment manager adds the view to container.
		View v = inflater.inflate(getLayoutId(), container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (view != null)
			loadControls(view);
	}

	public final void onStarted() {
		// loadData runs only on the first call after the view is created, but updateView is posted
		// 150 ms later on every call.
		if (!isStarted()) {
			started = true;
			loadData();
		}

		// The Handler uses the calling thread's Looper.
		Handler hand = new Handler();
		hand.postDelayed(new Runnable() {
			public void run() {
				updateView();
			}
		}, 150);
	}

	public final boolean isStarted() {
		return started;
	}

	public final View getCurrentFocus() {
		return getActivity().getCurrentFocus();
	}

	public final MenuInflater getMenuInflater() {
		return getActivity().getMenuInflater();
	}

	public final void openContextMenu(View view) {
		getActivity().openContextMenu(view);
	}

	protected abstract void loadData();

	protected abstract void loadControls(View viewlayout);

	public void updateView() {
	}

	public void onLostFocusTab() {
	}

	@Override
	public boolean isAllowFocusTab() {
		return true;
	}

	public boolean isAllowLostFocusTab() {
		return true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		started = false;
	}
}
