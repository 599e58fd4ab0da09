package com.torvavo.apk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.Toast;
import com.torvavo.apk.activity.MainView;
import com.torvavo.helper.Helper;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Android service holding one TCP link to the server. Connection state lives in static fields, so
 * it is shared by the service threads and other classes.
 */
public class Tcpservice extends Service {

    //******************自訂版本標籤*******************************************
    public static String Version = "v8.5.5";                    //自訂APK版本字串

    //******************Socket連線停擺機制********************************
    public static Socket ClientSocket = null;                   //TCP/IP Socket物件
    public static boolean Connected = false;                    //Socket是否連線成功
    public static Calendar CalCheck = Calendar.getInstance();   //用於計算連線檢查的訊號間隔
    public static String IMEI = "";

    public static String sendstring = "";                       //送出字串的待送字串
    public static String Lat = "25031077";
    public static String Lon = "121335819";
    public static boolean blnSending = false;                   //是否有當次送出要回報的電文
    public static String resendstring = "";                     //重送字串(斷線時)
    public static String GPSvalid = "0";
    public static Calendar calReport = Calendar.getInstance();

    //******************IP或IP合併字串資料*************************************
    public static String IP = "21102115905505106";
    public static String IP2 = "12319216624805106";
    public static String IP3 = "";
    public static String IP4 = "";

    //******************連線檢查時間間隔(秒)*********************************
    public static int ConnectCheckTime = 130;  //訊號間隔超過此秒數即重新連線

    public static String DeviceName = "Android";
    public static boolean isUseWifi = true;                  //是否使用與設定WiFi連線
    public static Handler handler = null;

    //*********斷線時GSM狀態***********************************************
    public static boolean isReconnectCloseGSM = false;       //斷線時是否先關閉GSM
    public static boolean isServiceRunning = false;          //服務是否執行中

    /**
     * Besides enabling the 11 s IMEI wait before login, this also skips the device ID lookup.
     */
    public static boolean blnGetIMEI = false;                //是否啟用判斷IMEI已取得狀態
    public static boolean blnInputFleetCode = false;         //是否送出FleetCode

    SendGPS sendGPS = null;                 //GPS傳輸封包執行緒
    ReadThread readThread = null;           //Receive接收執行緒

    /**
     * chkObj guards checkThread, readObj guards readThread, and gpsObj guards sendGPS. Each field
     * is replaced only while its lock is held.
     */
    final Object chkObj = new Object();
    CheckThread checkThread = null;         //CheckConnection連線檢查執行緒
    final Object readObj = new Object();
    final Object gpsObj = new Object();

    /**
     * Single pass of the connection watchdog. It polls every 3 s and, once a drop is seen, tears
     * down the old link and reconnects. It then leaves checkLoop, so each instance reconnects at
     * most once. blnOnCreate selects the first-start mode: pending strings are discarded, and the
     * thread waits for the login to be acknowledged. Otherwise it is reconnect mode: an
     * unacknowledged report is kept in resendstring, and the thread returns right after the login
     * is sent.
     */
    class CheckThread extends Thread {
        boolean blnRunning = true;
        boolean blnOnCreate = false;
        Context context = null;
        @Override
        public void run() {
            // A thread started after the service stopped ends at once without touching the
            // connection.
            if (!isServiceRunning) {
                SetStop();
                return;
            }

            // Gives the service 5 s to settle before the first check and log line.
            try { Thread.sleep(5000); } catch (Exception exc) {}
            if (blnOnCreate) Log("Service Create");
            else Log("Start-CheckConnect");

            checkLoop:
            while (blnRunning) {
                try {
                    Calendar calNow = Calendar.getInstance();
                    // Whole seconds since CalCheck. The long division truncates before the float
                    // conversion, so 130999 ms gives 130.0. With ConnectCheckTime 130 that already
                    // counts as a timeout.
                    float fInterval = ((calNow.getTimeInMillis() - CalCheck.getTimeInMillis()) / 1000);
                    boolean blnTimeout = (fInterval >= ConnectCheckTime);
                    boolean blnSocketClose = (ClientSocket == null || ClientSocket.isClosed());
                    // A dead receive thread counts as a drop even if the socket still looks open,
                    // because nothing would read the replies.
                    boolean blnReadTERMINATED = (readThread != null && readThread.getState().equals(Thread.State.TERMINATED));

                    if (blnTimeout || blnSocketClose || blnReadTERMINATED) {
                        Connected = false;
                        // On first start there is nothing to carry over, so all pending strings
                        // are dropped.
                        if (blnOnCreate) {
                            blnSending = false;
                            resendstring = "";
                            sendstring = "";
                        } else {
                            String strException = "斷線重連,訊號間隔:" + String.valueOf(fInterval) + "/" + String.valueOf(ConnectCheckTime);
                            if (readThread != null)
                                strException += ",ReceiveThreadState:" + readThread.getState().toString();
                            Log(strException);

                            try {
                                if (ClientSocket != null && !ClientSocket.isClosed())
                                    ClientSocket.close();
                            } catch (Exception exc) {
                            }

                            if (isReconnectCloseGSM) Helper.GSM(Tcpservice.this, false);
                            // Only a report still waiting for its reply is carried over to
                            // resendstring. Otherwise resendstring is cleared so a stale report is
                            // not sent again after reconnecting.
                            if (blnSending) {
                                blnSending = false;
                                resendstring = sendstring;
                                sendstring = "";
                            } else
                                resendstring = "";
                        }

                        // The receive and GPS threads hold the old socket. They are stopped under
                        // their locks before a new socket is opened, so no thread is left on the
                        // closed link.
                        synchronized (readObj) {
                            if (readThread != null) {
                                readThread.SetStop();
                                readThread = null;
                            }
                        }

                        synchronized (gpsObj) {
                            if (sendGPS != null) {
                                sendGPS.SetStop();
                                sendGPS = null;
                            }
                        }

                        try {
                            if (MainView.handler != null)
                                MainView.handler.sendEmptyMessage(5);

                            // In reconnect mode with isReconnectCloseGSM, the radio is off for
                            // about 5 s before being turned back on. A further 5 s pause follows
                            // in every case.
                            if (isReconnectCloseGSM && (!blnOnCreate)) {
                                Thread.sleep(5000);
                                Helper.GSM(Tcpservice.this, true);
                            }
                            Thread.sleep(5000);
                        } catch (Exception exc) {
                        }

                        InetSocketAddress ipAddress1, ipAddress2, ipAddress3, ipAddress4;
                        // 依IMEI末碼決定預設的IP連線順序，無IMEI時隨機
                        int way = 0;
                        String strIMEITemp = Tcpservice.IMEI;
                        if (strIMEITemp != null && !strIMEITemp.equals("")) {
                            strIMEITemp = strIMEITemp.substring(strIMEITemp.length() - 1);
                            try {
                                way = Integer.parseInt(strIMEITemp) % 4;
                            } catch (Exception e) {
                                try {
                                    strIMEITemp = Helper.bytesToHex(strIMEITemp.getBytes());
                                    way = Integer.parseInt(strIMEITemp, 16) % 4;
                                } catch (Exception ex) {
                                    Random random = new Random();
                                    way = random.nextInt(4);
                                }
                            }
                        } else {
                            Random random = new Random();
                            way = random.nextInt(4);
                        }

                        Socket socket = null;
                        while (blnRunning) {
                            // Read on every round, so a changed ConnectSequence applies on the
                            // next attempt. Each character 1 to 4 adds that address, and any other
                            // character is ignored. Repeats are tried again: "21" tries IP2 then
                            // IP, and never IP3 or IP4.
                            String strConnectSequence = getSharedPreferences("TaxiKing", 0).getString("ConnectSequence", "");
                            List<InetSocketAddress> listIP = new ArrayList<>();
                            if (strConnectSequence.equals("")) {
                                ipAddress1 = Helper.getIPAddress(IP);
                                ipAddress2 = Helper.getIPAddress(IP2);
                                ipAddress3 = Helper.getIPAddress(Tcpservice.IP3);
                                ipAddress4 = Helper.getIPAddress(Tcpservice.IP4);

                                if (way == 1) {
                                    listIP.add(ipAddress1);
                                    listIP.add(ipAddress2);
                                    listIP.add(ipAddress3);
                                    listIP.add(ipAddress4);
                                } else if (way == 2) {
                                    listIP.add(ipAddress2);
                                    listIP.add(ipAddress3);
                                    listIP.add(ipAddress4);
                                    listIP.add(ipAddress1);
                                } else if (way == 3) {
                                    listIP.add(ipAddress3);
                                    listIP.add(ipAddress4);
                                    listIP.add(ipAddress1);
                                    listIP.add(ipAddress2);
                                } else {
                                    listIP.add(ipAddress4);
                                    listIP.add(ipAddress1);
                                    listIP.add(ipAddress2);
                                    listIP.add(ipAddress3);
                                }
                            } else {
                                // ConnectSequence 每一碼(1~4)指定一組IP的連線順序
                                ipAddress1 = Helper.getIPAddress(IP);
                                ipAddress2 = Helper.getIPAddress(IP2);
                                ipAddress3 = Helper.getIPAddress(Tcpservice.IP3);
                                ipAddress4 = Helper.getIPAddress(Tcpservice.IP4);
                                for (int i = 0; i < strConnectSequence.length(); i++) {
                                    String strIndex = strConnectSequence.substring(i, i + 1);
                                    if (strIndex == null || strIndex.equals(""))
                                        continue;
                                    try {
                                        switch (Integer.parseInt(strIndex)) {
                                            case 1:
                                                listIP.add(ipAddress1);
                                                break;
                                            case 2:
                                                listIP.add(ipAddress2);
                                                break;
                                            case 3:
                                                listIP.add(ipAddress3);
                                                break;
                                            case 4:
                                                listIP.add(ipAddress4);
                                                break;
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            }

                            // When WiFi is not to be used, WiFi and the hotspot are switched off
                            // before each round, so the connection goes over mobile data.
                            if (!isUseWifi) {
                                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                                if (wm.isWifiEnabled())
                                    wm.setWifiEnabled(false);
                                if (Helper.isWifiApEnabled(wm))
                                    Helper.setWifiApEnabled(wm, null, false);
                            }

                            // From API 17, apps cannot switch airplane mode, so the user is sent
                            // to wireless settings instead. The round is then retried after 15 s
                            // without trying any address.
                            boolean blnAirplaneModeOn = Helper.isAirplaneModeOn(context);
                            if (blnAirplaneModeOn) {
                                if (Build.VERSION.SDK_INT < 17) {
                                    Helper.setAirplaneMode(context, false);
                                } else {
                                    if (handler != null)
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastCustom("無法連線\n請關閉飛航模式");
                                                Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                                                gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(gpsOptionsIntent);
                                            }
                                        });

                                    try {
                                        Thread.sleep(15000);
                                    } catch (Exception exc) {
                                    }
                                    continue;
                                }
                            }

                            // Turns mobile data on when no network is available, before trying any
                            // address.
                            if (!Helper._checkNetwork(context))
                                Helper.GSM(context, true);

                            boolean blnConnectOK = false;
                            boolean blnHasIP = false;
                            int intConnect = 1;
                            // Addresses are tried in list order until one connects, with an 8 s
                            // connect timeout each. A failed socket from the previous entry is
                            // closed first. A null entry still counts as an attempt, but waits 2 s
                            // instead of 5 s.
                            for (InetSocketAddress ipAddress : listIP) {
                                if (blnConnectOK)
                                    break;

                                if (socket != null) {
                                    try {
                                        if (!socket.isClosed()) {
                                            socket.close();
                                            LogE("Socket", "Close");
                                        }
                                    } catch (Exception exc) {
                                    }
                                }

                                try {
                                    if (blnRunning) {
                                        if (ipAddress != null) {
                                            blnHasIP = true;
                                            Log("嘗試連線第" + String.valueOf(intConnect) + "次..." + ipAddress.getAddress() + ":" + ipAddress.getPort());
                                            socket = new Socket();
                                            socket.connect(ipAddress, 8000);
                                            Log("連線第" + String.valueOf(intConnect) + "次成功...");
                                            blnConnectOK = true;
                                            // ClientSocket is replaced only after a successful
                                            // connect, so it never points at a half-opened socket.
                                            ClientSocket = socket;
                                            break;
                                        } else {
                                            Log("嘗試連線第" + String.valueOf(intConnect) + "次... IPAddress is null");
                                        }
                                    } else {
                                        break;
                                    }
                                } catch (Exception exc) {
                                    LogE("Connect", exc.getMessage());
                                }
                                intConnect++;

                                if (ipAddress != null) {
                                    try {
                                        Thread.sleep(5000);
                                    } catch (Exception exc) {
                                    }
                                } else {
                                    try {
                                        Thread.sleep(2000);
                                    } catch (Exception exc) {
                                    }
                                }
                            }
                            // No usable address means the list was empty or every entry was null,
                            // for example a ConnectSequence with only invalid characters. The
                            // round still waits 5 s and repeats.
                            if (!blnHasIP)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "連線IP或連線順序設定錯誤。", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            if (blnConnectOK) {
                                if (blnRunning) {
                                    // 本次連線送出的登入字串
                                    String sendstring;

                                    if (MainView.handler != null) {
                                        MainView.handler.sendEmptyMessage(6);
                                    }

                                    // After a successful connect, the current check thread is
                                    // cleared under its lock.
                                    synchronized (chkObj) {
                                        if (checkThread != null) {
                                            checkThread.SetStop();
                                            checkThread = null;
                                        }
                                    }

                                    synchronized (readObj) {
                                        if (readThread != null) {
                                            readThread.SetStop();
                                            readThread = null;
                                        }

                                        // The reader starts on the new socket before anything is
                                        // sent, so the first reply cannot be missed.
                                        readThread = new ReadThread(context, socket);
                                        readThread.start();

                                        // A valid IMEI is 16 characters: "%" plus 15. A shorter
                                        // source is padded with its own first character, so
                                        // "12345" becomes "%123451111111111".
                                        if ((IMEI == null) || (IMEI.length() != 16)) {
                                            if (!blnGetIMEI) {
                                                try {
                                                    if (Tcpservice.IMEI == null) {
                                                        Tcpservice.IMEI = "NoneIMEI";
                                                    }

                                                    Log("IMEI Len != 16 >>>" + Tcpservice.IMEI);
                                                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                                    String s = tm.getDeviceId();
                                                    if (!s.equals("012345678912345")) {
                                                        while (s.length() < 15) {
                                                            String s1 = s.substring(0, 1);
                                                            s = s + s1;
                                                        }

                                                        Tcpservice.IMEI = "%" + s.substring(0, 15);
                                                        LogI("IMEI", s);
                                                    }
                                                    resendstring = "";
                                                } catch (Exception exc) {
                                                }
                                            }

                                            if ((IMEI == null) || (IMEI.length() != 16)) {
                                                try {
                                                    SharedPreferences sp = getSharedPreferences("TaxiKing", 0);
                                                    String s = "";
                                                    // Fallback is the stored IMEI preference. If it is
                                                    // absent, the server is asked with act=getNewIMEI,
                                                    // and IMEI stays unset for now.
                                                    if (sp.contains("IMEI")) s = sp.getString("IMEI", "");
                                                    if (s.length() > 0) {
                                                        while (s.length() < 15) {
                                                            String s1 = s.substring(0, 1);
                                                            s = s + s1;
                                                        }
                                                        IMEI = "%" + s.substring(0, 15);
                                                    } else {
                                                        String msg = "%act=getNewIMEI\r\n";
                                                        sendOutputStream(ClientSocket.getOutputStream(), msg.getBytes());
                                                    }
                                                    resendstring = "";
                                                } catch (Exception exc) {
                                                }
                                            }
                                        }
                                    }

                                    // A fresh GPS sender is started for the new socket after the
                                    // old one is stopped.
                                    synchronized (gpsObj) {
                                        if (sendGPS != null) {
                                            sendGPS.SetStop();
                                            sendGPS = null;
                                        }

                                        sendGPS = new SendGPS();
                                        sendGPS.start();

                                        sendstring = "";
                                    }

                                    int intSendTimes = 0;
                                    try {
                                        // With blnGetIMEI, this polls once a second for a
                                        // 16-character IMEI. After about 11 s it gives up, and the
                                        // login is sent with whatever IMEI holds.
                                        if (blnGetIMEI) {
                                            int intTimes = 0;
                                            while (true) {
                                                if ((Tcpservice.IMEI == null) || (Tcpservice.IMEI.length() != 16)) {
                                                    intTimes++;
                                                    Thread.sleep(1000);
                                                    if (intTimes > 10)
                                                        break;
                                                } else {
                                                    break;
                                                }
                                            }
                                        }

                                        String ver = DeviceName + "_" + String.valueOf(Build.VERSION.SDK_INT);
                                        if (Build.MODEL != null) {
                                            if (!Build.MODEL.equals(""))
                                                ver += "_" + Build.MODEL;
                                        }

                                        // Login line:
                                        // IMEI,DeviceName_SDK[_MODEL],Version,GPSvalid,Lat,Lon,FleetCode,
                                        // ending in CRLF. The model part is left out when
                                        // Build.MODEL is null or empty.
                                        sendstring = IMEI + "," + ver + "," + Version;
                                        //add GPS info(Valid,Lat,Lon)
                                        sendstring += "," + GPSvalid + "," + Lat + "," + Lon;

                                        sendstring += ",";
                                        // The comma before the fleet code is always written, so
                                        // the field count stays fixed even when it is empty. When
                                        // the fleet code is off, the stored value is deleted so it
                                        // cannot be sent later.
                                        if (blnInputFleetCode) {
                                            sendstring += Tcpservice.this.getSharedPreferences("TaxiKing", 0).getString("FleetCode", "");
                                        } else {
                                            SharedPreferences sharedPreferences = Tcpservice.this.getSharedPreferences("TaxiKing", 0);
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            editor.remove("FleetCode");
                                            editor.commit();
                                        }

                                        sendstring += "\r\n";
                                        LogE("send", sendstring);
                                        sendOutputStream(ClientSocket.getOutputStream(), sendstring.getBytes());
                                        // calReport marks the time of the last send, and each
                                        // resend below updates it again.
                                        calReport = Calendar.getInstance();
                                    } catch (Exception exc) {
                                        // A failed login send leaves the socket closed, so any
                                        // later check sees blnSocketClose.
                                        try {
                                            if (ClientSocket != null && !ClientSocket.isClosed()) {
                                                ClientSocket.close();
                                                LogE("Exception Socket", "Close");
                                            }
                                        } catch (Exception e) {
                                        }
                                        try {
                                            Log(exc.getMessage());
                                        } catch (Exception e) {
                                        }
                                    }

                                    //wait for onCreate send
                                    if (!blnOnCreate)
                                        break checkLoop;

                                    // The login is marked pending, and the wait continues until
                                    // Connected is set or blnSending is cleared. The line is
                                    // resent about every 10 s, but only while the socket is open.
                                    // After the second resend, the loop gives up 10 s later,
                                    // roughly 30 s from the first send.
                                    blnSending = true;
                                    int intTimer = 0;
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception exc) {
                                    }
                                    while (blnSending && !Connected) {
                                        if (intTimer >= 10) {
                                            try {
                                                if (ClientSocket != null && !ClientSocket.isClosed()) {
                                                    Log("resend:" + sendstring);
                                                    byte[] sendByte = sendstring.getBytes();
                                                    sendOutputStream(ClientSocket.getOutputStream(), sendByte);
                                                    calReport = Calendar.getInstance();

                                                    intTimer = 0;
                                                    intSendTimes++;
                                                }
                                                intTimer++;
                                            } catch (Exception exc) {
                                            }
                                        } else {
                                            intTimer++;
                                        }
                                        if (intSendTimes >= 2 && intTimer >= 10)
                                            break;

                                        try {
                                            Thread.sleep(1000);
                                        } catch (Exception exc) {
                                        }
                                    }
                                    LogE("onCreate", "break");
                                    break checkLoop;
                                }
                                // Connected while blnRunning was cleared: this leaves the retry
                                // loop, and the new socket is closed below.
                                break;
                            } else {
                                // Every address failed: the whole list is retried after 5 s until
                                // blnRunning is cleared.
                                if (blnRunning) {
                                    try {
                                        Thread.sleep(5000);
                                    } catch (Exception exc) {
                                    }
                                } else
                                    break;
                            }
                        }

                        // Reached only when the retry loop ends without the login path, so a
                        // leftover open socket is closed before the thread ends.
                        try {
                            if (ClientSocket != null && !ClientSocket.isClosed()) {
                                ClientSocket.close();
                                LogE("Exit Socket", "Close");
                            }
                        } catch (Exception exc) {
                        }
                        break checkLoop;
                    }
                } catch (Exception exc) {
                    try {
                        Log(exc.getMessage());
                    } catch (Exception e) {
                    }
                }
                try {
                    Thread.sleep(3000); //every 3 sec CHECK connection status
                } catch (Exception exc) {
                }
            }

            if (!blnOnCreate)
                Log("End-CheckConnect");
        }
    }
}
