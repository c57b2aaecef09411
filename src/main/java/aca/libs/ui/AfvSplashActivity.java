/*
 * Shows a splash screen of a centred image and an optional app name, plays a scale-in animation,
 * then walks the user through a fixed chain of permission checks before handing off to the next
 * screen. The chain runs runtime permissions first, then the draw-over-apps setting, then the
 * battery-optimisation exemption. Each step returns early when it must wait for a system dialog or
 * settings screen, and onRequestPermissionsResult and onActivityResult resume it at
 * checkOthersPermissions. A refusal shows a retry dialog that restarts the chain from the runtime
 * permissions. When every step passes, permissionsSuccess asks the subclass through
 * isAllowSystemEntry whether to open the next activity, then finishes.
 */
package aca.libs.ui;

import aca.libs.AfvResult;
import aca.libs.Sys;
import aca.libs.Util;
import aca.libs.stringutils.StringUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.TextViewCompat;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
abstract public class AfvSplashActivity extends AfvActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * View ids for the created views; the text view uses the image view's id in its BELOW rule.
	 */
	private static final int ID_ROOT_VIEW = 100;
	private static final int ID_IMAGE_VIEW = 200;
	private static final int ID_APP_NAME = 300;

	/**
	 * Request codes that tell the result callbacks which step of the chain is resuming.
	 */
	private static final int PERMISSION_REQUEST_CODE = 10;
	private static final int OVERLAY_PERMISSION_REQUEST_CODE = 20;
	private static final int IGNORE_BATTERY_OPTIMIZATIONS_REQUEST_CODE = 30;

	/**
	 * Created lazily by getRootView, so onCreate and the add methods share one layout instance.
	 */
	private RelativeLayout _rootView;
	private ImageView _imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getRootView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Must run after setContentView so the root layout is already in place when the menu-key
		// flag is changed.
		addMenuHasPermanentMenuKey();
	}

	@SuppressLint("RtlHardcoded")
	@Override
	public void loadControls() {
		// The image must be added before the text, because addTextView reads _imageView's id for
		// its layout rule and showAnimation animates _imageView.
		addImageView();
		addTextView();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The permission chain starts only when this first 1200 ms animation ends.
		showAnimation(new AnimationListener() {
			@Override
			public void end() {
				init();
			}
		});
	}


	private void init() {
		checkAndroidPermissions();
	}


	private void checkAndroidPermissions() {
		// Runtime permission requests exist only from API 23, so on older versions the list stays
		// empty and control passes straight to the other checks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> lstPermission = new ArrayList<>();

			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				lstPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				lstPermission.add(Manifest.permission.READ_CONTACTS);
			}

			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				lstPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}

			if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				lstPermission.add(Manifest.permission.READ_PHONE_STATE);
			}

			// Extra permissions from the subclass are merged without duplicates; a null or empty
			// list adds nothing.
			List<String> lstAppPermission = getAppPermissions();
			if (lstAppPermission != null && lstAppPermission.size() > 0) {
				for (String appPermission : lstAppPermission) {
					if (!lstPermission.contains(appPermission)) {
						lstPermission.add(appPermission);
					}
				}
			}

			if (lstPermission.size() > 0) {
				// Returns and waits here; onRequestPermissionsResult continues the chain when it
				// receives PERMISSION_REQUEST_CODE.
				ActivityCompat.requestPermissions(this, lstPermission.toArray(new String[0]), PERMISSION_REQUEST_CODE);
				return;
			}
		}

		checkOthersPermissions();
	}

	private void checkOthersPermissions() {
		try {
			// At most one settings screen opens per call: the battery check is reached only once
			// overlays are allowed. An exception, such as no activity handling the intent, is
			// logged and the chain moves on to permissionsSuccess.
			if (isNotPermissionCanDrawOverlays()) {
				Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
				startActivityForResult(myIntent, OVERLAY_PERMISSION_REQUEST_CODE);
				return;
			} else if (isNotPermissionIgnoringBatteryOptimizations()) {
				Intent myIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
				startActivityForResult(myIntent, IGNORE_BATTERY_OPTIMIZATIONS_REQUEST_CODE);
				return;
			}
		} catch (Exception exc) {
			Sys.addLog(exc);
		}

		permissionsSuccess();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		boolean isAllPermitted;

		switch (requestCode) {

			case PERMISSION_REQUEST_CODE:
				// An empty grantResults array leaves this true, so the chain continues.
				isAllPermitted = true;

				// Stops at the first denied entry; results {granted, denied, granted} leave
				// isAllPermitted false.
				for (int result : grantResults) {
					isAllPermitted = (result == PackageManager.PERMISSION_GRANTED);

					if (!isAllPermitted) {
						break;
					}
				}

				if (!isAllPermitted) {
					showMessagePermissionPending();
					return;
				}
				break;

			// Other request codes are ignored and do not resume the chain.
			default:
				return;
		}

		checkOthersPermissions();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

			case OVERLAY_PERMISSION_REQUEST_CODE:
				// The animation replays on return from the overlay settings screen, and the check
				// runs only after it ends.
				showAnimation(new AnimationListener() {
					@Override
					public void end() {
						// If the setting still reads as not granted, it is checked once more after
						// 3000 ms before the retry dialog is shown, so a change made in settings
						// that is not yet reported gets a second check.
						if (isNotPermissionCanDrawOverlays()) {
							Runnable runnable = new Runnable() {
								@Override
								public void run() {
									if (isNotPermissionCanDrawOverlays()) {
										showMessagePermissionPending();
									} else {
										checkOthersPermissions();
									}
								}
							};

							// new Handler() binds to the calling thread's Looper, here the main
							// thread that ran the animation callback.
							Handler handler = new Handler();
							handler.postDelayed(runnable, 3000);
						} else {
							checkOthersPermissions();
						}
					}
				});
				break;

			case IGNORE_BATTERY_OPTIMIZATIONS_REQUEST_CODE:
				// Declining the exemption leads to the retry dialog; granting it re-enters
				// checkOthersPermissions, which now finds both settings satisfied and calls
				// permissionsSuccess.
				if (isNotPermissionIgnoringBatteryOptimizations()) {
					showMessagePermissionPending();
					break;
				}
				checkOthersPermissions();
				break;

			// Any other request code goes straight to permissionsSuccess.
			default:
				permissionsSuccess();
				break;
		}
	}

	private boolean isNotPermissionCanDrawOverlays() {
		// Below API 23 overlays need no runtime grant, so this returns false and the step is
		// skipped.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this) == false);
	}

	private boolean isNotPermissionIgnoringBatteryOptimizations() {
		PowerManager pwr = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// True only on API 23 or later, when Util.isPermissionManifest reports that
		// REQUEST_IGNORE_BATTERY_OPTIMIZATIONS is declared, and when the app is not yet exempt.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				Util.isPermissionManifest(this, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) &&
				!pwr.isIgnoringBatteryOptimizations(getApplication().getPackageName()));
	}

	/**
	 * Yes restarts the whole chain from the runtime permissions; No finishes the activity.
	 */
	private void showMessagePermissionPending() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle("Permissão Negada");
		dialog.setMessage("É necessário habilitar, todas permissões para utilizar o sistema!\nTentar novamente?");
		dialog.setPositiveButton("Sim", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkAndroidPermissions();
			}
		});
		dialog.setNegativeButton("Não", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface dialog, int which) {
				finish();
			}
		});
		dialog.show();
	}

	private void permissionsSuccess() {
		final AfvResult result = isAllowSystemEntry();

		// A null result, which the default isAllowSystemEntry returns, counts as allowed.
		if (result == null || result.isResult()) {
			showNextActivity();
			finish();
		} else {
			// The result's text becomes the alert message, with a generic error text when it is
			// blank.
			String strMsg = result.toString();

			if (StringUtils.isBlank(strMsg)) {
				strMsg = "Ocorreu um erro\nAvise o Administrador do Sistema";
			}

			Util.showAlertDialog(strMsg, "Aviso", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// After the alert, a Boolean true tag still opens the next activity; the
					// activity finishes in either case.
					if (result.getTag() instanceof Boolean && (boolean) result.getTag()) {
						showNextActivity();
					}

					finish();
				}
			});
		}
	}


	@SuppressLint("RtlHardcoded")
	private RelativeLayout getRootView() {
		if (_rootView == null) {
			_rootView = new RelativeLayout(this);
			_rootView.setId(ID_ROOT_VIEW);
			_rootView.setBackgroundColor(getBackgroundColor());
		}

		return _rootView;
	}

	@SuppressLint("RtlHardcoded")
	private void addImageView() {
		_imageView = new ImageView(this);
		_imageView.setId(ID_IMAGE_VIEW);
		int idres = getImageResource();
		// An id of zero or less leaves the image empty, but the view is still added and animated.
		if (idres > 0) {
			_imageView.setImageResource(idres);
		}

		RelativeLayout.LayoutParams lpImageView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpImageView.addRule(RelativeLayout.CENTER_IN_PARENT);

		getRootView().addView(_imageView, lpImageView);
	}

	@SuppressLint("RtlHardcoded")
	@SuppressWarnings("deprecation")
	private void addTextView() {
		TextView textView = new TextView(this);
		textView.setId(ID_APP_NAME);
		TextViewCompat.setTextAppearance(textView, android.R.style.TextAppearance_Large);

		String strTitle = getAppName();
		// Nothing is added when getAppName is blank, which is the default because it returns null.
		if (!StringUtils.isBlank(strTitle)) {
			textView.setText(strTitle);
			textView.setTextColor(getTextColor());

			RelativeLayout.LayoutParams lpTextView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			// Places the text below the centred image and pins it to the bottom of the root.
			lpTextView.addRule(RelativeLayout.BELOW, _imageView.getId());
			lpTextView.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lpTextView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			getRootView().addView(textView, lpTextView);
		}
	}


	private void showAnimation(final AnimationListener listener) {
		// Scales from 0 to full size on both axes around the view's top-left corner, over 1200 ms
		// at a constant rate.
		ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1);
		scaleAnimation.setInterpolator(new LinearInterpolator());
		scaleAnimation.setDuration(1200);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Fires once when the animation ends; the caller decides which step follows.
				listener.end();
			}
		});

		_imageView.startAnimation(scaleAnimation);
	}


	@SuppressLint("PrivateApi")
	private void addMenuHasPermanentMenuKey() {
		try {
			// Uses reflection to set the private sHasPermanentMenuKey field of the
			// ViewConfiguration to false; any failure, such as the field not existing, is silently
			// ignored.
			ViewConfiguration viewConfiguration = ViewConfiguration.get(this);
			Field hasPermanentMenuKey = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			hasPermanentMenuKey.setAccessible(true);
			hasPermanentMenuKey.setBoolean(viewConfiguration, false);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Copies the ALIAS and USERNAME string extras from intent to intentOut, skipping any that are
	 * missing or blank.
	 */
	final protected void setExtras(Intent intent, Intent intentOut) {
		String strAlias = intent.getStringExtra("ALIAS");
		if (StringUtils.isNotBlank(strAlias)) {
			intentOut.putExtra("ALIAS", strAlias);
		}

		String strUsername = intent.getStringExtra("USERNAME");
		if (StringUtils.isNotBlank(strUsername)) {
			intentOut.putExtra("USERNAME", strUsername);
		}
	}

	@SuppressWarnings("SameReturnValue")
	protected String getAppName() {
		return null;
	}

	protected int getBackgroundColor() {
		return Sys.getColor(android.R.color.white);
	}

	@SuppressWarnings("SameReturnValue")
	protected int getTextColor() {
		return Sys.getColor(android.R.color.black);
	}

	@SuppressWarnings("SameReturnValue")
	protected List<String> getAppPermissions() {
		return null;
	}

	@SuppressWarnings("SameReturnValue")
	protected AfvResult isAllowSystemEntry() {
		return null;
	}

	/**
	 * Resource id of the splash image; a value of zero or less leaves the image blank.
	 */
	public abstract int getImageResource();

	/**
	 * Starts the following screen; it is called just before this activity finishes.
	 */
	public abstract void showNextActivity();


	/**
	 * Callback that showAnimation fires when the scale animation ends.
	 */
	private interface AnimationListener {
		@SuppressWarnings("SameReturnValue")
		void end();
	}
}
