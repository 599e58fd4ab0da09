/*
 * Shows mobile data usage. Last month's and this month's totals are read from the "NetworkTraffic"
 * shared preferences, and a list shows each non-system installed app with its icon, label, package
 * name and byte count from TrafficStats. Update does all the reading and rebuilds the list
 * adapter. It runs once in onCreate and again whenever a DATA_UPDATE broadcast reaches the
 * receiver, which is registered in onCreate and unregistered in onDestroy. AppInformation carries
 * one row's data, AppInformationAdapter turns rows into views with their children cached in an
 * AppView tag, and getResizeDrawable shrinks each icon before display.
 */
package com.torvavo.apk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.helper.Helper;

import java.util.ArrayList;
import java.util.List;

public class DataTrafficActivity extends BaseActivity
{

	/**
	 * Broadcast action that makes an open screen refresh its figures; it is the only action the
	 * receiver is registered for.
	 */
	public static String DATA_UPDATE = "com.torvavo.apk.dataupdate";
	TextView txtLastMonth = null, txtThisMonth = null;
	ListView lstAppInformation = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.datatrafficlayout);

		txtLastMonth = (TextView) findViewById(R.id.txtLastMonth);
		txtThisMonth = (TextView) findViewById(R.id.txtThisMonth);
		lstAppInformation = (ListView) findViewById(R.id.lstAppInformation);

		// Update runs before registration so the screen is filled at once; later refreshes come
		// only from broadcasts.
		Update(this);

		registerReceiver(receiver, new IntentFilter(DATA_UPDATE));

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The null check and reset keep the receiver from being unregistered twice, which Android
		// rejects with IllegalArgumentException.
		if (receiver != null)
		{
			this.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String strAction = intent.getAction();
			if (strAction.equals(DATA_UPDATE))
			{
				// Update reads preferences and the package manager through the context passed to
				// onReceive, but it still writes into this activity's views.
				Update(context);
			}

		}

	};

	private void Update(Context context)
	{
		// The stored values are byte counts; a missing key reads as 0 and a missing LastDate reads
		// as empty.
		SharedPreferences sp = context.getSharedPreferences("NetworkTraffic", MODE_PRIVATE);

		String strDate = sp.getString("LastDate", "");
		// The last-month line is left untouched until a LastDate has been stored.
		if (!strDate.equals(""))
		{
			long lngLastDataRxA = sp.getLong("LastDateRxA", 0L);
			long lngLastDataRxB = sp.getLong("LastDateTxA", 0L);

			// Sums the stored LastDateRxA and LastDateTxA byte counts and converts them to MiB,
			// e.g. 3,145,728 + 1,048,576 = 4,194,304 bytes gives 4.0 before Helper.getBD_Double.
			double dLastTraffic = lngLastDataRxA + lngLastDataRxB;
			dLastTraffic = dLastTraffic / (1024 * 1024);
			dLastTraffic = Helper.getBD_Double(dLastTraffic);

			txtLastMonth.setText("上月使用量:" + String.valueOf(dLastTraffic) + " MB.");

		}

		long lngRxA = sp.getLong("RxA", 0L);
		long lngTxA = sp.getLong("TxA", 0L);

		double dDataTraffic = lngRxA + lngTxA;
		String strTotal = "";
		// A negative sum shows the this-month label with no figure.
		if (dDataTraffic < 0)
		{
			strTotal = "";
		} else
		{
			dDataTraffic = dDataTraffic / (1024 * 1024);
			dDataTraffic = Helper.getBD_Double(dDataTraffic);
			strTotal = String.valueOf(dDataTraffic) + " MB.";
		}

		txtThisMonth.setText("本月使用量:" + strTotal);

		PackageManager pManager = context.getPackageManager();
		// Rows are built in the order getAllApps returns the packages; nothing is sorted.
		List<PackageInfo> listPackage = getAllApps(context);

		List<AppInformation> listAppInformation = new ArrayList<AppInformation>();

		for (int i = 0; i < listPackage.size(); i++)
		{
			PackageInfo packageInfo = listPackage.get(i);
			Drawable drawable = pManager.getApplicationIcon(packageInfo.applicationInfo);
			String strLabel = pManager.getApplicationLabel(packageInfo.applicationInfo).toString();
			String strPackageName = packageInfo.applicationInfo.packageName;
			int intID = packageInfo.applicationInfo.uid;
			// TrafficStats reports UNSUPPORTED (-1) when a UID's counts are unavailable, so this
			// sum can be negative; getView shows such rows as 0 B.
			long lngAPPRxTx = TrafficStats.getUidRxBytes(intID) + TrafficStats.getUidTxBytes(intID);
			
			AppInformation appInformation = new AppInformation(drawable, strLabel, strPackageName, lngAPPRxTx);
			listAppInformation.add(appInformation);
		}

		AppInformationAdapter appAdapter = new AppInformationAdapter(context, listAppInformation);
		
		lstAppInformation.setAdapter(appAdapter);
		
	}

	/**
	 * Keeps only packages whose ApplicationInfo lacks the FLAG_SYSTEM bit; the masked value is
	 * either 0 or FLAG_SYSTEM, so <= 0 means the bit is clear.
	 */
	public List<PackageInfo> getAllApps(Context context)
	{
		List<PackageInfo> apps = new ArrayList<PackageInfo>();
		PackageManager pManager = context.getPackageManager();

		List<PackageInfo> paklist = pManager.getInstalledPackages(0);
		for (int i = 0; i < paklist.size(); i++)
		{
			PackageInfo packageInfo = paklist.get(i);
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0)
			{
				apps.add(packageInfo);
			}
		}
		return apps;

	}

	/**
	 * One list row: the app's icon, label and package name, plus the received and sent bytes for
	 * its UID combined.
	 */
	class AppInformation
	{
		Drawable drawable = null;
		String strLabel = "";
		String strPackageName = "";
		long lngDataTraffic = 0;

		public AppInformation(Drawable drawable, String strLabel, String strPackageName, long lngDataTraffic)
		{
			this.drawable = drawable;
			this.strLabel = strLabel;
			this.strPackageName = strPackageName;
			this.lngDataTraffic = lngDataTraffic;
		}

		public Drawable getDrawable()
		{
			return drawable;
		}

		public String getStrLabel()
		{
			return strLabel;
		}

		public String getStrPackageName()
		{
			return strPackageName;
		}

		public long getLngDataTraffic()
		{
			return lngDataTraffic;
		}

	}

	/**
	 * Holds the three child views of a row so that recycled rows can skip findViewById.
	 */
	class AppView
	{
		ImageView imgIcon = null;
		TextView txtAppLabel = null;
		TextView txtDataTraffic = null;

		public AppView(ImageView imgIcon, TextView txtAppLabel, TextView txtDataTraffic)
		{
			this.imgIcon = imgIcon;
			this.txtAppLabel = txtAppLabel;
			this.txtDataTraffic = txtDataTraffic;
		}

		public ImageView getImgIcon()
		{
			return imgIcon;
		}

		public TextView getTxtAppLabel()
		{
			return txtAppLabel;
		}

		public TextView getTxtDataTraffic()
		{
			return txtDataTraffic;
		}
	}

	class AppInformationAdapter extends ArrayAdapter<AppInformation>
	{
		private LayoutInflater inflater = null;
		List<AppInformation> listObj = new ArrayList<AppInformation>();

		public AppInformationAdapter(Context context, List<AppInformation> listObj)
		{
			super(context, R.layout.appviewlayout, listObj);
			this.inflater = LayoutInflater.from(context);
			this.listObj = listObj;
		}

		/**
		 * Reuses convertView when one is given, taking its children from the AppView tag set when
		 * that row was first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ImageView imgIcon = null;
			TextView txtAppLabel = null;
			TextView txtDataTraffic = null;

			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.appviewlayout, null);
				imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
				txtAppLabel = (TextView) convertView.findViewById(R.id.txtAppLabel);
				txtDataTraffic = (TextView) convertView.findViewById(R.id.txtDataTraffic);

				AppView appView = new AppView(imgIcon, txtAppLabel, txtDataTraffic);
				convertView.setTag(appView);
			} else
			{
				Object obj = convertView.getTag();
				if (obj instanceof AppView)
				{
					AppView appView = (AppView) obj;
					imgIcon = appView.getImgIcon();
					txtAppLabel = appView.getTxtAppLabel();
					txtDataTraffic = appView.getTxtDataTraffic();
				}

			}

			AppInformation appInformaton = listObj.get(position);

			imgIcon.setImageDrawable(getResizeDrawable(appInformaton.getDrawable()));

			txtAppLabel.setText(appInformaton.getStrLabel() + "\n" + appInformaton.getStrPackageName());
			
			long lngDataTraffic = appInformaton.getLngDataTraffic();
			// Negative counts are clamped to 0, then bytes are shown in whole MB, KB or B using
			// integer division, e.g. 3,500,000 gives 3 MB, while exactly 1,048,576 is not above
			// the MB limit and so gives 1024 KB.
			if(lngDataTraffic < 0)
			{
				lngDataTraffic = 0;
			}
			String strTotalTraffic = "";
			if(lngDataTraffic > 1024 * 1024)
			{
				strTotalTraffic = String.valueOf((lngDataTraffic / (1024 * 1024))) + " MB.";
			}else if(lngDataTraffic > 1024){
				strTotalTraffic = String.valueOf((lngDataTraffic / (1024))) + " KB.";
			}else{
				strTotalTraffic = String.valueOf((lngDataTraffic)) + " B.";
			}
			
			
			txtDataTraffic.setText(strTotalTraffic);
			return convertView;
		}

	}

	protected DisplayMetrics dm = null;

	/**
	 * Caps width and height at 96 px separately, so a 128x64 icon becomes 96x64. The icon is drawn
	 * onto a bitmap of that size, so any kind of drawable will do.
	 */
	@SuppressWarnings("deprecation")
	private Drawable getResizeDrawable(Drawable srcDrawable)
	{
		if (dm == null)
		{
			dm = new DisplayMetrics();
		}

		// Limit icon size to at most 96 x 96
		int w = srcDrawable.getIntrinsicWidth() >= 96 ? 96 : srcDrawable.getIntrinsicWidth();
		int h = srcDrawable.getIntrinsicHeight() >= 96 ? 96 : srcDrawable.getIntrinsicHeight();

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		srcDrawable.setBounds(0, 0, w, h);
		srcDrawable.draw(new Canvas(bitmap));
		Drawable drawable = new BitmapDrawable(null, bitmap);

		return drawable;
	}

}
