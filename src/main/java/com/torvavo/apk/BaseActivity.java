/*
 * Base activity that other screens extend to share window, dialog and storage behaviour. In
 * onCreate it lets the window show over the lock screen, loads themed text colours and registers
 * two receivers: one finishes the activity, the other toggles keep-screen-on. Every start,
 * start-for-result and finish applies a fade or no animation, chosen from a stored preference. It
 * offers a modal progress dialog and a toast as Runnables meant for progresshandler, and a QR
 * flow: ShowQRScan asks for an amount, launches the scanner, and onActivityResult shows the
 * result. setContentView applies orientation and an optional delay through screenReverse,
 * getResources can reset the font scale, and two helpers write timestamped history files.
 */
package com.torvavo.apk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavo.helper.Helper;
import com.torvavo.obj.PrinterInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Subclasses override the empty printer callbacks and the DayMode and NightMode hooks to react to
 * those events.
 */
public class BaseActivity extends Activity implements PrinterInterface {
	public static int MATCH_PARENT = LinearLayout.LayoutParams.MATCH_PARENT;
	public static int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;

	/**
	 * These two actions are handled by broadcastScreen, so one broadcast toggles keep-screen-on in
	 * every live instance that registered it in onCreate.
	 */
	public static String strScreenOn = "com.torvavo.apk.screenon";
	public static String strScreenOff = "com.torvavo.apk.screenoff";
	public Activity baseActivity = null;
	/**
	 * Request code passed to startActivityForResult in ShowQRScan and matched again in
	 * onActivityResult.
	 */
	public int ZXING_SCAN = 99;
	/**
	 * Reset to 0 each time ShowQRScan opens and set only once the scanner is found, so
	 * onActivityResult reports the amount entered for the current scan.
	 */
	public int intQRMoney = 0;
	/**
	 * Created while the activity is constructed, so ShowProgress, ShowToast and CloseProgress
	 * posted here from background threads run on that thread.
	 */
	public Handler progresshandler = new Handler();
	public AlertDialog progressDialog = null;
	/**
	 * Sending a broadcast with this action finishes every instance that registered
	 * broadcastFinish, which closes all such screens at once.
	 */
	public String strFinish = "com.torvavo.apk.finish";

	public ColorStateList text_Black;
	public ColorStateList text_White;
	public ColorStateList text_Red;
	public ColorStateList text_Light_Gray;
	public ColorStateList text_Drak_Light_Gray;
	public ColorStateList text_Dark_Gray;

	private BroadcastReceiver broadcastFinish = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if (strAction.equals(strFinish)) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Flags are added before super.onCreate so the window can appear over the lock screen and
		// dismiss a keyguard that has no secure lock.
		getWindow().addFlags((WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED));

		super.onCreate(savedInstanceState);
		Resources res = getResources();
		// The theme overload of getColorStateList exists from SDK 23; older devices use the
		// deprecated overload without a theme.
		if (Build.VERSION.SDK_INT >= 23) {
			Resources.Theme theme = getTheme();
			text_White = res.getColorStateList(R.color.text_white, theme);
			text_Black = res.getColorStateList(R.color.text_black, theme);
			text_Red = res.getColorStateList(R.color.text_red, theme);
			text_Light_Gray = res.getColorStateList(R.color.text_light_gray, theme);
			text_Drak_Light_Gray = res.getColorStateList(R.color.text_drak_light_gray, theme);
			text_Dark_Gray = res.getColorStateList(R.color.text_dark_gray, theme);
		} else {
			//noinspection deprecation
			text_White = res.getColorStateList(R.color.text_white);
			//noinspection deprecation
			text_Black = res.getColorStateList(R.color.text_black);
			//noinspection deprecation
			text_Red = res.getColorStateList(R.color.text_red);
			//noinspection deprecation
			text_Light_Gray = res.getColorStateList(R.color.text_light_gray);
			//noinspection deprecation
			text_Drak_Light_Gray = res.getColorStateList(R.color.text_drak_light_gray);
			//noinspection deprecation
			text_Dark_Gray = res.getColorStateList(R.color.text_dark_gray);
		}
		// baseActivity is set here, so CustTabView, ShowProgress and ShowQRScan only work after
		// onCreate has run.
		try {
			baseActivity = this;

			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction(strFinish);
			registerReceiver(broadcastFinish, intentfilter);

			IntentFilter intentScreenStatus = new IntentFilter();
			intentScreenStatus.addAction(strScreenOn);
			intentScreenStatus.addAction(strScreenOff);
			registerReceiver(broadcastScreen, intentScreenStatus);
			// The initial keep-screen-on state follows Tcpservice.isWakeup; later changes arrive
			// through broadcastScreen. blnScreenOn starts false, so the removeScreenOn branch
			// changes nothing on first creation.
			if (Tcpservice.isWakeup) {
				addScreenOn();
			} else {
				removeScreenOn();
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Tcpservice.LogE("onNewIntent", getClass().getName());
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each receiver is unregistered in its own try block, so a failure on one does not skip
		// the other; nulling it stops a second unregister attempt.
		try {
			if (broadcastFinish != null) {
				unregisterReceiver(broadcastFinish);
				broadcastFinish = null;
			}
		} catch (Exception ex) {
		}
		try {
			if (broadcastScreen != null) {
				unregisterReceiver(broadcastScreen);
				broadcastScreen = null;
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void finish() {
		super.finish();
		// A missing ChangeActivityAnim preference counts as true, giving the system fade; false
		// passes 0, 0, which turns the transition off.
		SharedPreferences sp = getSharedPreferences("TaxiKing", MODE_PRIVATE);
		boolean blnChangeActivityAnim = sp.getBoolean("ChangeActivityAnim", true);
		if (blnChangeActivityAnim) {
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		} else {
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// The same animation preference is applied after each start, so new screens fade in or
		// appear without animation.
		SharedPreferences sp = getSharedPreferences("TaxiKing", MODE_PRIVATE);
		boolean blnChangeActivityAnim = sp.getBoolean("ChangeActivityAnim", true);
		if (blnChangeActivityAnim) {
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		} else {
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		SharedPreferences sp = getSharedPreferences("TaxiKing", MODE_PRIVATE);
		boolean blnChangeActivityAnim = sp.getBoolean("ChangeActivityAnim", true);
		if (blnChangeActivityAnim) {
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		} else {
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * With blnShowLine false the indicator line is hidden and the label is black; with true the
	 * line stays and the label is white. The TextView is stored as the view's tag so callers can
	 * reach the label later without another lookup.
	 */
	public View CustTabView(String strText, boolean blnShowLine) {
		View view = LayoutInflater.from(baseActivity).inflate(R.layout.tabitem, null);

		TextView txtView = (TextView) view.findViewById(R.id.txtlabel);
		View viewline = view.findViewById(R.id.txtline);
		if (blnShowLine == false) {
			viewline.setVisibility(View.GONE);
			txtView.setTextColor(text_Black);
		} else
			txtView.setTextColor(text_White);
		txtView.setText(strText);
		view.setTag(txtView);
		return view;
	}

	/**
	 * Posted to progresshandler, it replaces any dialog already showing with a new one that the
	 * user cannot cancel.
	 */
	public class ShowProgress implements Runnable {
		String strTitle = "";
		String strMessage = "";
		Context context = null;

		public ShowProgress(Context _context, String _strTitle, String _strMessage) {
			context = _context;
			strTitle = _strTitle;
			strMessage = _strMessage;
		}

		@Override
		public void run() {
			try {
				// Any old dialog is dismissed before the lock is taken; the new dialog is then
				// built inside the lock that CloseProgress also uses.
				if ((progressDialog != null) && (progressDialog.isShowing())) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			} catch (Exception ex) {
			}
			synchronized (progressObj) {
				try {
					final DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);

					AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);

					View custView = LayoutInflater.from(baseActivity).inflate(R.layout.progresslayout, null);
					// The dialog is at least half the screen width: on a 1080-pixel-wide display
					// the view gets a minimum width of 540.
					custView.setMinimumWidth((int) (dm.widthPixels * 0.5));
					builder.setView(custView);

					TextView txtProgressMsg = (TextView) custView.findViewById(R.id.txtProgressMsg);
					builder.setTitle(strTitle);
					txtProgressMsg.setText(strMessage);
					progressDialog = builder.create();
					progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Swallow the first back press so the progress dialog cannot be dismissed
							if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
								return true;
							} else
								return false;
						}
					});
					// Together with the key listener this leaves CloseProgress or a later
					// ShowProgress as the ways the dialog is removed.
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Lets a background thread show a toast by posting this to progresshandler; null or empty text
	 * shows nothing.
	 */
	public class ShowToast implements Runnable {
		Context context = null;
		String strText = "";

		public ShowToast(Context _context, String _strText) {
			context = _context;
			strText = _strText;
		}

		@Override
		public void run() {
			if ((strText != null) && (strText.equals("") == false)) {
				Toast.makeText(context, strText, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void ShowQRScan() {
		intQRMoney = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
		builder.setTitle("簽單掃描");
		final EditText editMoney = new EditText(baseActivity);
		editMoney.setHint("請輸入金額");
		// The phone input type brings up a numeric-style keypad, and the length filter of five
		// characters caps the amount at 99999.
		editMoney.setInputType(InputType.TYPE_CLASS_PHONE);
		editMoney.setMaxLines(1);
		int maxLength = 5;
		editMoney.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		builder.setView(editMoney);
		builder.setPositiveButton("開始掃描", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int intMoney = 0;
				try {
					// Text that is not a plain integer, such as "12-3" typed on the phone keypad,
					// leaves intMoney at 0 and leads to the error toast.
					intMoney = Integer.parseInt(editMoney.getText().toString());
				} catch (Exception ex) {
				}
				if (intMoney > 0) {
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					// When no installed activity handles the scan action, the store page for the
					// scanner app opens instead and intQRMoney stays 0.
					if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
						String appPackageName = "com.google.zxing.client.android";
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
						startActivity(intent);
					} else {
						intQRMoney = intMoney;
						startActivityForResult(intent, ZXING_SCAN);
					}
				} else
					Toast.makeText(baseActivity, "金額輸入錯誤。", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * A null view is ignored; the keyboard is hidden for the window that holds v.
	 */
	public void CloseSoftKeybord(View v) {
		if (v == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public void CloseWindowKeybord() {
		try {
			// This sets the window's soft-input mode rather than acting on a single view, so it
			// applies to the whole window.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} catch (Exception ex) {
		}
	}

	public void ShowKeybord() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// toggleSoftInput flips the current state, so calling this while the keyboard is
			// already open hides it.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// On success the scanner returns its text in the SCAN_RESULT extra; other result codes,
		// such as a cancel, are only logged.
		if (requestCode == ZXING_SCAN) {
			if (resultCode == Activity.RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				Tcpservice.LogE("QRScan", contents);
				Tcpservice.LogE("QRMoney", String.valueOf(intQRMoney));
				ShowQR(String.valueOf(intQRMoney), contents);
			} else {
				Tcpservice.LogE("QRScan", String.valueOf(resultCode));
				Tcpservice.LogE("QRMoney", String.valueOf(intQRMoney));
			}
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// The orientation is requested before the layout is inflated. screenReverse may also
		// sleep, which delays the layout on the calling thread.
		screenReverse();

		super.setContentView(layoutResID);
	}

	/**
	 * The key listener consumes every key, Back included, so only the Close button dismisses this
	 * dialog.
	 */
	private void ShowQR(String strMoney, String strQR) {
		AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
		builder.setTitle("簽單內容");
		builder.setMessage("金額:" + strMoney + "元\nQR Value:" + strQR);
		builder.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
		});
		builder.show();
	}

	public void screenReverse() {
		// Tcpservice.isPort chooses portrait or landscape, and Tcpservice.isReverse chooses the
		// upside-down variant. Below SDK 8 only the normal orientation is requested.
		if (Tcpservice.isPort) {
			if (Build.VERSION.SDK_INT < 8) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				if (Tcpservice.isReverse == false)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
		} else {
			if (Build.VERSION.SDK_INT < 8) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				if (Tcpservice.isReverse == false)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		}
		// ChangeActivitySleep is a delay in milliseconds that blocks the calling thread, which is
		// the UI thread when reached from setContentView: 300 holds the layout back 300 ms, while
		// 0 or a negative value skips the sleep.
		int intChangeSleep = 0;
		SharedPreferences sp = getSharedPreferences("TaxiKing", MODE_PRIVATE);
		intChangeSleep = sp.getInt("ChangeActivitySleep", 0);
		if (intChangeSleep > 0)
			try {
				Thread.sleep(intChangeSleep);
			} catch (Exception ex) {
			}
	}

	/**
	 * The printer callbacks do nothing here; screens that use a printer override them.
	 */
	@Override
	public void onPrinterConnted() {

	}

	@Override
	public void onPrinterClose() {

	}

	@Override
	public void onPrinterTextResult(String strResult) {

	}

	@Override
	public void onPrinterStatusChange(boolean _IsComportOpen, boolean _IsStatusOK, String _CheckStatusResult, Calendar _CheckStatusTime) {

	}

	/**
	 * Broadcasts the package name plus ".shortcut"; for package com.torvavo.apk the action is
	 * com.torvavo.apk.shortcut.
	 */
	protected void ScreenWakeup() {
		String strPackageNameShortCut = getPackageName() + ".shortcut";
		Intent intent = new Intent();
		intent.setAction(strPackageNameShortCut);
		sendBroadcast(intent);
	}

	/**
	 * Empty hooks that subclasses can override to switch their colours.
	 */
	public void DayMode() {

	}

	public void NightMode() {

	}

	/**
	 * Tracks whether FLAG_KEEP_SCREEN_ON is set, so addScreenOn and removeScreenOn touch the
	 * window and log only on a real change, and repeated broadcasts do nothing.
	 */
	boolean blnScreenOn = false;

	public void addScreenOn() {
		if (blnScreenOn == false) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			blnScreenOn = true;
			Tcpservice.LogE("Screen", "On");
		}
	}

	public void removeScreenOn() {
		if (blnScreenOn == true) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			blnScreenOn = false;
			Tcpservice.LogE("Screen", "Off");
		}
	}

	/**
	 * Actions other than the two screen strings are ignored.
	 */
	private BroadcastReceiver broadcastScreen = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if (strAction.equals(strScreenOn)) {
				addScreenOn();
			} else if (strAction.equals(strScreenOff)) {
				removeScreenOn();
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// When the new font scale is not 1, getResources is called only for its side effect: it
		// may reset the configuration before super handles the change.
		if (newConfig.fontScale != 1) {
			getResources();
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Each call reads ChangeFontSize, where a missing value counts as true. When it is false, the
	 * resources are updated to a default Configuration, which sets the font scale to 1 along with
	 * the other default fields. The reset repeats on every call.
	 */
	@Override
	public Resources getResources() {

		Resources res = super.getResources();

		try {
			SharedPreferences sp = getSharedPreferences("TaxiKing", MODE_PRIVATE);
			boolean blnChangeFontSize = sp.getBoolean("ChangeFontSize", true);
			if (blnChangeFontSize == false) {
				Configuration newConfig = new Configuration();
				newConfig.setToDefaults();
				res.updateConfiguration(newConfig, res.getDisplayMetrics());
			}
		} catch (Exception ex) {
		}
		return res;
	}

	/**
	 * Each axis is scaled on its own, so the aspect ratio is not kept. For example, 200x100
	 * resized to 100x100 gives scales of 0.5 and 1.0.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}

	/**
	 * Returns the new file's name, or an empty string when storage is not mounted, the text is
	 * empty, or any step throws.
	 */
	public String SaveHistoryMessage(String strText) {
		String strFileName = "";
		if ((Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) && (strText.equals("") == false)) {
			// 讀取SD卡路徑
			File SDCardpath = Environment.getExternalStorageDirectory();
			String strSDPath = SDCardpath.getAbsolutePath();
			// A non-empty Tcpservice.strExternalFilesDir replaces the external storage root as the
			// base path.
			if (Tcpservice.strExternalFilesDir.equals("") == false)
				strSDPath = Tcpservice.strExternalFilesDir;
			// 設定檔案路徑
			String strDir = Tcpservice.History_Message_Dir;
			// The path pieces are joined by plain concatenation, so the separators must come from
			// Tcpservice.SDPath and the directory string themselves.
			File myDataPath = new File(strSDPath + Tcpservice.SDPath + strDir);

			try {
				if (myDataPath.exists() == false)
					myDataPath.mkdirs();
				// The name is a 14-digit yyyyMMddHHmmss stamp. If that file already exists, a
				// fresh stamp gets a counter appended, starting at 0 and rising by one on each
				// further clash.
				strFileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				File MessageFile = new File(strSDPath + Tcpservice.SDPath + strDir + strFileName);
				int mindex = 0;
				while (MessageFile.exists()) {
					strFileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
					strFileName += String.valueOf(mindex);
					MessageFile = new File(strSDPath + Tcpservice.SDPath + strDir + strFileName);
					mindex += 1;
				}

				FileOutputStream output = new FileOutputStream(MessageFile, false);
				try {
					// getBytes uses the platform default charset, so the file's encoding follows
					// the device.
					output.write(strText.getBytes());
					output.flush();
				} finally {
					output.close();
				}
				// Called after the new file is closed, so that file is already in the folder when
				// Helper.DeleteFile receives it.
				int intMessageMax = Tcpservice.MessageMax;
				Helper.DeleteFile(myDataPath, intMessageMax);
			} catch (Exception ex) {
				return "";
			}
		}
		return strFileName;
	}

	/**
	 * Works the same way as SaveHistoryMessage but writes to the payment directory, returns
	 * nothing and ignores any failure silently.
	 */
	public void SaveHistoryPayment(String strText) {
		File MessageFile = null;

		if ((Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) && (strText.equals("") == false)) {
			// 讀取SD卡路徑
			File SDCardpath = Environment.getExternalStorageDirectory();
			String strSDPath = SDCardpath.getAbsolutePath();
			if (Tcpservice.strExternalFilesDir.equals("") == false)
				strSDPath = Tcpservice.strExternalFilesDir;
			// 設定檔案路徑
			String strDir = Tcpservice.History_Payment_Dir;
			File myDataPath = new File(strSDPath + Tcpservice.SDPath + strDir);

			try {
				if (myDataPath.exists() == false)
					myDataPath.mkdirs();
				String strFileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				MessageFile = new File(strSDPath + Tcpservice.SDPath + strDir + strFileName);
				int mindex = 0;
				while (MessageFile.exists()) {
					strFileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
					strFileName += String.valueOf(mindex);
					MessageFile = new File(strSDPath + Tcpservice.SDPath + strDir + strFileName);
					mindex += 1;
				}

				FileOutputStream output = new FileOutputStream(MessageFile, false);
				try {
					output.write(strText.getBytes());
					output.flush();
				} finally {
					output.close();
				}
				int intMessageMax = Tcpservice.MessageMax;
				Helper.DeleteFile(myDataPath, intMessageMax);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Lock shared by ShowProgress and CloseProgress, so building a dialog and dismissing it never
	 * interleave on progressDialog.
	 */
	final Object progressObj = new Object();

	/**
	 * Post this to progresshandler to close the progress dialog; when no dialog exists it only
	 * leaves progressDialog null.
	 */
	public Runnable CloseProgress = new Runnable() {

		@Override
		public void run() {
			synchronized (progressObj) {
				try {
					if ((progressDialog != null) && (progressDialog.isShowing())) {
						progressDialog.dismiss();
					}
					progressDialog = null;
				} catch (Exception ex) {
				}
			}
		}
	};
}
