/*
 * Counts the device's mobile-data bytes for the current calendar month from a background service
 * and reports them. A MobileTraffic thread polls the system mobile counters every 20 seconds and
 * adds each positive change to the running totals. It saves the totals, the last readings and the
 * month key to the NetworkTraffic preferences. Broadcast receivers switch an ongoing notification
 * that shows the total in MB, reload the monthly limit, or zero the totals. When a limit is set,
 * the loop also logs when the month total passes it or passes a pro-rata daily allowance.
 */
package com.torvavo.apk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.torvavo.helper.Helper;
import com.torvavo.obj.NotifyValue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NetworkTraffic extends Service {
    public static String Network_Traffic_Name = "NetworkTraffic";
    public static String TRAFFIC_NOTIFY_ADD = "com.torvavo.apk.networktraffic.add";
    public static String TRAFFIC_NOTIFY_REMOVE = "com.torvavo.apk.networktraffic.remove";
    public static String TRAFFIC_CHANGE = "com.torvavo.apk.trafficlimit";
    public static String TRAFFIC_CLEAR = "com.torvavo.apk.trafficclear";

    /**
     * Polling thread; created in onCreate and stopped in onDestroy through SetStop.
     */
    MobileTraffic mobileTraffic = null;
    /**
     * Created in onCreate, so it is bound to the main thread that runs service callbacks; the
     * poller posts notification updates through it and skips posting while it is still null.
     */
    Handler handler = null;
    /**
     * Whether poll cycles keep the traffic notification updated; loaded from the ShowTraffic
     * preference when polling starts and switched by the notify broadcasts.
     */
    boolean blnShowTraffic = false;
    NotificationManager notificationManager = null;

    /**
     * Setting the flag first makes later poll cycles keep refreshing the notification or stop
     * refreshing it; ADD also shows the notification at once instead of waiting up to 20 seconds
     * for the next cycle.
     */
    BroadcastReceiver notify_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if (strAction.equals(TRAFFIC_NOTIFY_ADD)) {
                NetworkTraffic.this.blnShowTraffic = true;
                NetworkTraffic.this.ShowTraffic(context);
            } else if (strAction.equals(TRAFFIC_NOTIFY_REMOVE)) {
                NetworkTraffic.this.blnShowTraffic = false;
                NetworkTraffic.this.RemoveNetworkTrafficNotify();
            }
            Tcpservice.LogE("Traffic", strAction);
        }
    };

    /**
     * TRAFFIC_CHANGE only rereads the limit sooner, since the poll loop rereads it each cycle too.
     * TRAFFIC_CLEAR zeroes the month totals and saves the zeros, so a restart does not bring the
     * old counts back.
     */
    BroadcastReceiver Traffic_change_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if (strAction.equals(TRAFFIC_CHANGE)) {
                try {
                    SharedPreferences myPrefs = context.getSharedPreferences(Network_Traffic_Name, MODE_PRIVATE);
                    // A missing key yields 0, which turns off both limit checks in the poll loop.
                    lngTrafficLimit = myPrefs.getLong("TrafficLimit", 0);
                } catch (Exception ex) {
                }
            } else if (strAction.equals(TRAFFIC_CLEAR)) {
                synchronized (lockObj) {
                    lng_Diff_Rx = 0;
                    lng_Diff_Tx = 0;
                }
                SharedPreferences myPrefs = context.getSharedPreferences(Network_Traffic_Name, MODE_PRIVATE);
                SharedPreferences.Editor editor = myPrefs.edit();
                editor.putLong("RxA", lng_Diff_Rx);
                editor.putLong("TxA", lng_Diff_Tx);
                editor.apply();
            }
        }
    };

    /**
     * Bytes received and sent in the current month, saved as RxA and TxA; written by the poller
     * and the clear receiver, and read by ShowTraffic.
     */
    long lng_Diff_Rx = 0;
    long lng_Diff_Tx = 0;
    /**
     * Monthly limit in MB, since totals are divided by 1024*1024 before the comparison; the
     * initial 40 is replaced by the stored value, default 0, on the first poll cycle.
     */
    long lngTrafficLimit = 40;
    /**
     * Day of month on which NetworkLimit last logged; empty until the first log.
     */
    String strDay = "";

    @Override
    public void onCreate() {
        super.onCreate();
        if (mobileTraffic != null) {
            mobileTraffic.SetStop();
            mobileTraffic = null;
        }
        // The thread gets the service as its context, so its preference and package lookups go
        // through the service.
        mobileTraffic = new MobileTraffic(this);
        mobileTraffic.start();
        handler = new Handler();

        IntentFilter intentFilterNotify = new IntentFilter();
        intentFilterNotify.addAction(TRAFFIC_NOTIFY_ADD);
        intentFilterNotify.addAction(TRAFFIC_NOTIFY_REMOVE);
        // Receivers registered at runtime only hear broadcasts while the service exists; onDestroy
        // unregisters both.
        registerReceiver(notify_receiver, intentFilterNotify);

        IntentFilter intent = new IntentFilter();
        intent.addAction(TRAFFIC_CHANGE);
        intent.addAction(TRAFFIC_CLEAR);
        registerReceiver(Traffic_change_receiver, intent);
        Tcpservice.LogE(Network_Traffic_Name, "onCreate");
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mobileTraffic != null) {
            mobileTraffic.SetStop();
            mobileTraffic = null;
        }
        // Nulling the receiver after unregistering prevents a second unregister, which would throw
        // IllegalArgumentException.
        if (notify_receiver != null) {
            unregisterReceiver(notify_receiver);
            notify_receiver = null;
        }
        if (Traffic_change_receiver != null) {
            unregisterReceiver(Traffic_change_receiver);
            Traffic_change_receiver = null;
        }
        // Drops any queued ShowTraffic posts, so none run after the notification is removed below.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        RemoveNetworkTrafficNotify();
        Tcpservice.LogE(Network_Traffic_Name, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    class MobileTraffic extends Thread {
        /**
         * Volatile so that the poller sees the stop request made on the main thread; the loop
         * checks these flags only between 20-second sleeps, so stopping can lag by up to that
         * long.
         */
        volatile boolean blnRunning = false;
        volatile boolean blnStopped = false;
        Context context = null;

        public MobileTraffic(Context c) {
            context = c;
        }

        public void SetStop() {
            blnStopped = true;
            blnRunning = false;
        }

        @Override
        public void run() {
            final Context context = this.context;
            long lngRxB = 0;
            long lngTxB = 0;
            int intID = -1;
            // Finds this app's UID among the installed packages; the UID is only logged, and it
            // stays -1 if no package matches.
            List<PackageInfo> listpackageInfo = context.getPackageManager().getInstalledPackages(0);
            String strPackageName = getApplicationContext().getPackageName();
            String strName = "";
            for (PackageInfo packinfo : listpackageInfo) {
                strName = packinfo.packageName;
                if (strName.equals(strPackageName))
                    intID = packinfo.applicationInfo.uid;
            }
            Tcpservice.LogI("APP ID", String.valueOf(intID));
            blnRunning = true;
            SharedPreferences myPrefs = context.getSharedPreferences(Network_Traffic_Name, MODE_PRIVATE);
            SharedPreferences.Editor editor;

            // Restores state from earlier runs: the month totals and the last counter readings,
            // which are the baseline for the next difference.
            blnShowTraffic = myPrefs.getBoolean("ShowTraffic", false);
            lng_Diff_Rx = myPrefs.getLong("RxA", 0);
            lng_Diff_Tx = myPrefs.getLong("TxA", 0);
            lngRxB = myPrefs.getLong("RxB", 0);
            lngTxB = myPrefs.getLong("TxB", 0);

            long lngRx = 0;
            long lngTx = 0;
            long lngTemp = 0;
            String strLastDate = myPrefs.getString("LastDate", "");
            String strDate = "";
            while (blnRunning && !blnStopped) {
                try {
                    lngTrafficLimit = myPrefs.getLong("TrafficLimit", 0);
                } catch (Exception ex) {
                }
                try {
                    editor = myPrefs.edit();
                    // Keeps only the first six characters, year and month, so the key changes once
                    // per calendar month and plain string comparison orders keys in time.
                    strDate = new SimpleDateFormat("yyyyMMddHHmm").format(new Date()).substring(0, 6);
                    // LastDate is written when the period starts and on each rollover.
                    if (strLastDate.equals("") || strLastDate.length() != strDate.length()) {
                        strLastDate = strDate;//Init LastDate
                        editor.putString("LastDate", strLastDate);
                    } else {
                        // A later month key starts a new period: the finished month's totals are
                        // kept as LastDateRxA and LastDateTxA, the running totals reset, and
                        // DayLimit goes back to 0 so the daily allowance restarts from the
                        // pro-rata value.
                        if (strDate.compareTo(strLastDate) > 0) {
                            Tcpservice.Log(strLastDate + " Total = " + String.valueOf(lng_Diff_Rx + lng_Diff_Tx) + " B.");
                            strLastDate = strDate;
                            editor.putLong("LastDateRxA", lng_Diff_Rx);
                            editor.putLong("LastDateTxA", lng_Diff_Tx);
                            editor.putString("LastDate", strLastDate);
                            lng_Diff_Rx = 0;
                            lng_Diff_Tx = 0;
                            editor.putLong("RxA", lng_Diff_Rx);
                            editor.putLong("TxA", lng_Diff_Tx);
                            editor.putString("DayLimit", "0");
                        }
                    }
                    // These are device-wide mobile counters, not per-app ones; when their sum is
                    // not positive, both the counting and the baseline update are skipped for this
                    // cycle.
                    lngRx = TrafficStats.getMobileRxBytes();
                    lngTx = TrafficStats.getMobileTxBytes();
                    if ((lngRx + lngTx) > 0) {
                        // With no stored baseline, the first reading only sets the baseline.
                        // Example: a baseline of 1000 received and 500 sent, with new readings of
                        // 1600 and 700, adds 600 and 200 to the totals. If the counters restarted
                        // lower, the difference is not positive and nothing is added.
                        if ((lngRxB + lngTxB) > 0) {
                            lngTemp = (lngRx - lngRxB) + (lngTx - lngTxB);
                            if (lngTemp > 0) {
                                synchronized (lockObj) {
                                    lng_Diff_Rx = lng_Diff_Rx + (lngRx - lngRxB);
                                    lng_Diff_Tx = lng_Diff_Tx + (lngTx - lngTxB);
                                    editor.putLong("RxA", lng_Diff_Rx);
                                    editor.putLong("TxA", lng_Diff_Tx);
                                }
                            }
                        }
                        // Whenever the reading is positive, the baseline moves to it, so each byte
                        // is counted once.
                        lngRxB = lngRx;
                        lngTxB = lngTx;
                        editor.putLong("RxB", lngRxB);
                        editor.putLong("TxB", lngTxB);
                        // Runs ShowTraffic on the handler's main thread, the same thread as the
                        // receiver callbacks.
                        if (blnShowTraffic && handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    NetworkTraffic.this.ShowTraffic(context);
                                }
                            });
                        }
                        // A limit of 0 turns off both checks. Totals are converted to MB: for
                        // example, 52428800 bytes is 50 MB, which passes a limit of 40 and calls
                        // NetworkLimit.
                        if (lngTrafficLimit > 0) {
                            double dTrafficTotal = lng_Diff_Rx + lng_Diff_Tx;
                            dTrafficTotal = dTrafficTotal / (1024 * 1024);
                            dTrafficTotal = Helper.getBD_Double(dTrafficTotal);
                            if (dTrafficTotal > lngTrafficLimit) {
                                NetworkLimit();
                            }
                            DayTrafficLimit(dTrafficTotal, lngTrafficLimit);
                        }
                    }

                    // Each cycle's preference edits are committed together here; an error anywhere
                    // in the cycle is swallowed, so polling goes on.
                    try {
                        editor.apply();
                    } catch (Exception ex) {
                    }
                } catch (Exception ex) {
                }

                try {
                    sleep(1000 * 20);
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Builds the notification text from the month totals in MB and shows the notification, or
     * replaces the one already shown.
     */
    private void ShowTraffic(Context context) {
        String Notify_Content = "已使用流量:";
        double dTTL = 0;
        dTTL = lng_Diff_Rx + lng_Diff_Tx;
        dTTL = dTTL / (1024 * 1024);
        dTTL = Helper.getBD_Double(dTTL);
        Notify_Content = Notify_Content + String.valueOf(dTTL) + " MB.";
        AddNetworkTrafficNotify(context, Notify_Content);
    }

    /**
     * Logs that the monthly limit is exceeded, at most once per day-of-month value, even though
     * the poll loop calls this on every cycle while over the limit.
     */
    private void NetworkLimit() {
        String strLogDay = "";
        Date date = new Date();
        strLogDay = new SimpleDateFormat("dd").format(date);
        String strCurhour = "";
        strCurhour = new SimpleDateFormat("HH").format(date);
        String strCompare = "09";
        // Log once per day, after 09:00
        if (strCurhour.compareTo(strCompare) > 0 && (strDay.equals("") || !strLogDay.equals(strDay))) {
            strDay = strLogDay;
            Tcpservice.Log("Network Limit");
        }
    }

    /**
     * Compares the month total with a daily allowance that grows through the month, and logs at
     * most once per day when the total is higher; both amounts are in MB.
     */
    private void DayTrafficLimit(double dTrafficTotal, double dTrafficLimit) {
        try {
            SharedPreferences myPrefs = getSharedPreferences(Network_Traffic_Name, MODE_PRIVATE);
            SharedPreferences.Editor editor = myPrefs.edit();
            double dDayLimit = 0;
            Calendar calendar = Calendar.getInstance();
            int intMonthTotalDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            int intMonthDay = Integer.parseInt(new SimpleDateFormat("dd").format(calendar.getTime()));
            // Pro-rata allowance: a 3000 MB limit in a 30-day month gives 3000/30*10 = 1000 MB on
            // day 10.
            dDayLimit = (dTrafficLimit / intMonthTotalDays) * intMonthDay;

            double dDayLimitLocal = 0;
            try {
                String strDayLimit = myPrefs.getString("DayLimit", "0");
                if (strDayLimit != null)
                    dDayLimitLocal = Double.parseDouble(strDayLimit);
            } catch (Exception ex) {
                Tcpservice.LogI("Day Limit", ex.getMessage());
            }
            // After an earlier report, the stored DayLimit can be higher than the pro-rata value;
            // the larger of the two is used.
            if (dDayLimit > dDayLimitLocal) {
                dDayLimitLocal = dDayLimit;
            }
            dDayLimitLocal = Helper.getBD_Double(dDayLimitLocal);
            // The report time is yyyyMMdd, so a second excess on the same day is not logged again.
            if (dTrafficTotal > dDayLimitLocal) {
                String strLastReportTime = myPrefs.getString("LastReportTime", "");
                String strReportTime = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
                if (strLastReportTime.length() != 8 || strLastReportTime.equals("") || (!strReportTime.equals(strLastReportTime))) {
                    Tcpservice.Log("Day Traffic is upper than " + String.valueOf(dDayLimitLocal) + " MB.");
                    // Raises the threshold to the current total plus one day's share, for example
                    // 1050 + 100 = 1150 MB in the example above, so the next report needs about
                    // another day's worth of use.
                    dDayLimitLocal = dTrafficTotal + (dTrafficLimit / intMonthTotalDays);
                    editor.putString("DayLimit", String.valueOf(dDayLimitLocal));
                    editor.putString("LastReportTime", strReportTime);
                }
            }

            try {
                editor.apply();
            } catch (Exception ex) {
                Tcpservice.LogI("Day Limit", ex.getMessage());
            }
        } catch (Exception ex) {
            Tcpservice.LogI("Day Limit", ex.getMessage());
        }
    }

    /**
     * Holds lockObj so that adding and removing the notification do not interleave. On Android 8.0
     * and later a channel is required, and creating a channel that already exists has no effect.
     * The fixed NETWORK_FLAG ID makes each call replace the earlier notification instead of adding
     * another.
     */
    public void AddNetworkTrafficNotify(Context context, String content) {
        synchronized (lockObj) {
            try {
                NotificationCompat.Builder mBuilder;
                String channelID = "default";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder = new NotificationCompat.Builder(context, channelID);
                    NotificationChannel notificationChannel = new NotificationChannel(channelID, "Network Traffic", NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setDescription("");
                    notificationChannel.enableLights(false);
                    notificationChannel.enableVibration(false);
                    notificationChannel.setShowBadge(false);
                    NotificationManager notficationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notficationManager.createNotificationChannel(notificationChannel);
                } else {
                    mBuilder = new NotificationCompat.Builder(context);
                }
                Intent notificationIntent = new Intent();
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setContentTitle("網路流量統計");
                mBuilder.setContentText(content);
                mBuilder.setSmallIcon(R.drawable.logopic);
                // Later updates to the same notification do not sound or vibrate again.
                mBuilder.setOnlyAlertOnce(true);
                Notification notification = mBuilder.build();
                // FLAG_NO_CLEAR keeps the notification from being removed by clear-all;
                // RemoveNetworkTrafficNotify takes it down.
                notification.flags |= Notification.FLAG_NO_CLEAR;
                notificationManager.notify(NotifyValue.NETWORK_FLAG, notification);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Cancels the notification by the same ID used when posting it; does nothing before onCreate
     * has set the manager.
     */
    public void RemoveNetworkTrafficNotify() {
        synchronized (lockObj) {
            try {
                if (notificationManager != null)
                    notificationManager.cancel(NotifyValue.NETWORK_FLAG);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Guards the totals during increments and resets, and makes notification posting and
     * cancelling run one at a time.
     */
    final Object lockObj = new Object();
}
