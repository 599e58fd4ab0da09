package com.torvavo.apk;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.torvavo.apk.activity.MainView;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ByteArrayBufferObj;
import com.torvavo.obj.NotifyValue;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Background service that keeps the server socket, the latest GPS fix and the report state in
 * static fields, so MainView and the worker threads below all read and write the same values.
 */
public class Tcpservice extends Service {
    public static boolean isDebug = false;
    public static Socket ClientSocket = null;
    public static boolean Connected = false;
    public static String TaxiNow = "6";
    public static String TaxiOrder = "0";
    public static String MissionOrderID = "";
    public static Calendar CalCheck = Calendar.getInstance();
    public static String IMEI = "";
    public static String sendstring = "";
    public static String Lat = "25031077";
    public static String Lon = "121335819";
    public static boolean blnSending = false;
    public static float distance = 0;
    public static int BatteryStatus = 0;
    public static String GPSvalid = "0";
    public static String GPSSpeed = "0000";
    public static String GPSHorn = "0000";
    public static Calendar calReport = Calendar.getInstance();
    public static int Resumetime = 30;
    public static int BatteryReport = 30;
    public static int MapMode = 0;
    public static int MaxReportTime = 300;
    public static int SystemReportTime = -1;
    /**
     * Held by SendGPS while it builds and sends a report, so that only one report frame is
     * assembled at a time.
     */
    public static final Object sendlockObj = new Object();
    public static Location mlocation = null;
    public static Location elocation = null;
    public static Handler handler = null;
    public static boolean isGetValues = false;
    public static boolean isServiceRunning=false;
    public static float fPickupDistance=0;
    public static float fPickupDistanceFromSpeed=0;
    public static Calendar calPickup=null;
    public static boolean isMeterFactor=false;
    public static String strGPSAccuracy="";
    public static String strGPSTime="";
    LocationManager locationManager = null;
    boolean blnGPSCanOpen = false;
    final Object chkObj = new Object();
    NotificationManager notificationManager = null;
    CheckThread checkThread = null;
    final Object locationObj = new Object();
    Calendar calendar = null;

    public static String GPSChange = "com.torvavo.apk.gpschange";

    /**
     * Handles one fix per thread. The work runs under locationObj, so two fixes arriving close
     * together update elocation, mlocation and the pickup totals one after the other, never
     * interleaved.
     */
    class LocationChange extends Thread {
        Location location = null;
        Context context = null;

        public LocationChange(Context context, Location location) {
            this.context = context;
            this.location = location;
        }

        public void run() {
            if(!isServiceRunning){
                return;
            }
            if (location != null) {
                Calendar startDT = Calendar.getInstance();

                synchronized (locationObj) {
                    //如果為模擬定位，回報狀態為3
                    String strGPSvalid = "1";
                    boolean blnMockLocation = false;
                    boolean blnMockLocationSwitch = false;
                    try {
                        // isFromMockProvider needs API 18. Older systems can only check whether
                        // the mock-location setting is on.
                        if (Build.VERSION.SDK_INT >= 18) {
                            blnMockLocation = location.isFromMockProvider();
                        } else {
                            blnMockLocationSwitch = Helper.isMockSettingsON(context);
                        }
                        if (blnMockLocation || blnMockLocationSwitch) {
                            strGPSvalid = "3";
                            boolean blnNotify = false;
                            if (calendar == null) {
                                blnNotify = true;
                            } else if (Math.abs(Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis()) / 1000 > (60 * 60)) {
                                blnNotify = true;
                            }
                            String strNotifyMessage = "";
                            if (blnMockLocation) {
                                strNotifyMessage += "GPS點位為模擬位置...";
                            }
                            if (blnMockLocationSwitch) {
                                strNotifyMessage += "請關閉GPS模擬位置...並重開程式";
                            }
                            if (blnNotify) {
                                calendar = Calendar.getInstance();
                                final String _strNotifyMessage = strNotifyMessage;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            if (!_strNotifyMessage.equals("")) {
                                                ToastCustom(_strNotifyMessage);
                                            }
                                        }
                                    });
                                }
                            }
                            Log(strNotifyMessage);
                            LogE("blnNotify", String.valueOf(blnNotify));
                        }
                    } catch (Exception ex) {

                    }

                    // Every fix that reaches this point cancels the location status notification
                    // on the handler thread. The manager is nulled afterwards, so later posts do
                    // nothing.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (notificationManager != null) {
                                    notificationManager.cancel(NotifyValue.LOCATION_STATUS);
                                    notificationManager = null;
                                }
                            }
                        });
                    }

                    try {
                        //米
                        float fDisatnce = 0;

                        // elocation is the previous fix. The first fix adds nothing to any
                        // distance total; it only becomes the base for the next one.
                        if (elocation != null) {
                            long lngInterval = (location.getTime() - elocation.getTime());
                            float fSpeedBalance = (location.getSpeed() + elocation.getSpeed()) / 2;
                            // getTime is in milliseconds and getSpeed in m/s, so this gives metres
                            // from the average speed. Example: 2000 ms at speeds 10 and 12 gives
                            // 11 * 2000 / 1000 = 22 m.
                            float fDistanceFromSpeed = lngInterval * fSpeedBalance / 1000;
                            fPickupDistanceFromSpeed += fDistanceFromSpeed;
                            fDisatnce = elocation.distanceTo(location);
                        }
                        elocation = location;
                        // mlocation is set only once, from the first fix, and is never moved here.
                        // distance is therefore the straight line from that point, and SendGPS
                        // needs it above 30 before an interval report.
                        if (mlocation != null) {
                            distance = mlocation.distanceTo(location);
                        } else {
                            mlocation = location;
                        }

                        if (fDisatnce > 0) {
                            String strOrderID = TaxiOrder + MissionOrderID;

                            // Pickup distance only builds up while TaxiNow is "4" and TaxiOrder +
                            // MissionOrderID is 15 characters. SendGPS uses the same test before
                            // it appends the pickup figures.
                            if (TaxiNow.equals("4") && strOrderID.length() == 15) {

                                fPickupDistance += fDisatnce;

                                if (isMeterFactor) {
                                    //是否跑表
                                    if (MainView.handler != null) {
                                        MainView.handler.sendEmptyMessage(17);
                                    }
                                }
                            }
                        }

                        try {
                            strGPSAccuracy=String.valueOf(location.getAccuracy());
                            Date dateGPS = new Date(location.getTime());
                            strGPSTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateGPS);
                        } catch (Exception ex) {
                        }

                        int lat_deg = (int) location.getLatitude();
                        int lon_deg = (int) location.getLongitude();
                        // Encodes degrees followed by minutes to four decimals. Example: 25.5
                        // gives 25 * 1000000 + 0.5 * 60 * 10000 = 25300000. Likewise 121.5 gives
                        // 121300000.
                        String strLat = String.valueOf(lat_deg * 1000000 + (int) ((location.getLatitude() - lat_deg) * 60 * 10000));
                        String strLon = String.valueOf(lon_deg * 1000000 + (int) ((location.getLongitude() - lon_deg) * 60 * 10000));
                        // Pads on the right and then cuts, so Lat is always 8 characters and Lon
                        // always 9, as the report frame expects.
                        while (strLat.length() < 8) {
                            strLat += "0";
                        }
                        while (strLon.length() < 9) {
                            strLon += "0";
                        }
                        Lat = strLat.substring(0, 8);
                        Lon = strLon.substring(0, 9);
                        // Speed in m/s and bearing in degrees are scaled by 10 and truncated.
                        // Example: 12.34 m/s gives "0123" and a bearing of 270.5 gives "2705".
                        // Left padding plus substring keeps both at exactly 4 characters.
                        String strGPSSpeed = String.valueOf((int) (location.getSpeed() * 10));
                        String strGPSHorn = String.valueOf((int) (location.getBearing() * 10));

                        while (strGPSSpeed.length() < 4) {
                            strGPSSpeed = "0" + strGPSSpeed;
                        }
                        while (strGPSHorn.length() < 4) {
                            strGPSHorn = "0" + strGPSHorn;
                        }
                        GPSSpeed = strGPSSpeed.substring(0, 4);
                        GPSHorn = strGPSHorn.substring(0, 4);
                        GPSvalid = strGPSvalid;

                        if (isDebug) {
                            if (handler != null) {
                                double dInterval = (Calendar.getInstance().getTimeInMillis() - startDT.getTimeInMillis());
                                String strInfomation = "Lat=" + location.getLatitude() + "\nLon=" + location.getLongitude() + "\nSpeed=" + location.getSpeed() + "\nBearing=" + location.getBearing() + "\nAccuracy=" + location.getAccuracy() + "\nInterval=" + dInterval;
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = strInfomation;
                                handler.sendMessage(msg);
                            }
                        }

                    } catch (Exception ex) {
                        Log("LocationChanged error.");
                    }

                    // Only map mode 2 gets a broadcast on every fix.
                    if (MapMode == 2) {
                        context.sendBroadcast(new Intent(GPSChange));
                    }
                    location = null;
                }
            }
        }
    }

    class SendGPS extends Thread {
        boolean blnRunning = true;

        public void SetStop() {
            blnRunning = false;
            LogE("Send GPS", "Stop");
        }

        public void run() {
            if(!isServiceRunning){
                SetStop();
                return;
            }
            LogE("Send GPS", "Start.");
            while (blnRunning) {
                try {
                    if (ClientSocket != null && !ClientSocket.isClosed()) {
                        if (Connected) {
                            synchronized (sendlockObj) {
                                // Whole seconds since calReport; the long division happens before
                                // the float conversion.
                                float fInterval = (Calendar.getInstance().getTimeInMillis() - calReport.getTimeInMillis()) / 1000;

                                boolean blnInterval = false;
                                boolean blnBattery = false;
                                boolean blnSystem = false;
                                boolean blnOther = false;

                                // Any one trigger sends a report: moved more than 30 m after
                                // Resumetime, battery status 1, 2 or 5 after BatteryReport,
                                // SystemReportTime unless it is -1, or MaxReportTime.
                                if (fInterval >= Resumetime && distance > 30) {
                                    blnInterval = true;
                                }
                                if ((BatteryStatus == 1 || BatteryStatus == 2 || BatteryStatus == 5) && fInterval >= BatteryReport) {
                                    blnBattery = true;
                                }
                                if (SystemReportTime != -1 && fInterval >= SystemReportTime) {
                                    blnSystem = true;
                                }
                                if (fInterval >= MaxReportTime && Connected) {
                                    blnOther = true;
                                }
                                if (blnInterval || blnBattery || blnSystem || blnOther) {
                                    if (locationManager != null) {
                                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                            Log("GPS模組未開啟");
                                            // With the GPS provider off, any validity other than
                                            // "0" is reported as "4".
                                            if (!GPSvalid.equals("0")) {
                                                GPSvalid = "4";
                                            }

                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        ToastCustom("請開啟GPS或允許應用程式使用權限");
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    if (!blnSending && ClientSocket != null && !ClientSocket.isClosed()) {
                                        Date dateNow = new Date();
                                        // This local string hides the static sendstring, so the
                                        // static field is not updated by reports.
                                        String sendstring = IMEI;
                                        // Frame layout: IMEI, "L", validity, ddMMyy, HHmmss, Lat
                                        // (8), Lon (9), bearing (4), speed (4), then rcode,
                                        // TaxiNow, rcode and a tail that depends on login state.
                                        sendstring += "L";
                                        sendstring += GPSvalid;
                                        sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);
                                        sendstring += new SimpleDateFormat("HHmmss").format(dateNow);
                                        sendstring += Lat;
                                        sendstring += Lon;
                                        sendstring += GPSHorn;
                                        sendstring += GPSSpeed;
                                        // rcode is the second digit of the seconds; for example 37
                                        // s gives "7".
                                        String rcode = (new SimpleDateFormat("ss").format(dateNow)).substring(1);
                                        sendstring += rcode;
                                        sendstring += TaxiNow;
                                        sendstring += rcode;

                                        // While logged in and before values have been received,
                                        // the tail is "RP" + rcode + "0" instead of the order
                                        // fields.
                                        if (MainView.blnLogin && !isGetValues) {
                                            sendstring += "RP";
                                            sendstring += rcode;
                                            sendstring += "0";
                                        } else {
                                            sendstring += "00";
                                            sendstring += rcode;
                                            sendstring += TaxiOrder;
                                            sendstring += MissionOrderID;

                                            if(TaxiNow.equals("4")){
                                                //接客資訊回傳
                                                String strOrderID=TaxiOrder+MissionOrderID;
                                                // Appends ",distance,seconds since
                                                // calPickup,distance from speed", with both
                                                // distances truncated to whole metres. The same
                                                // totals are kept in "MyOrder".
                                                if(strOrderID.length()==15 && calPickup!=null){
                                                    sendstring+=",";
                                                    String strPickupDistance=String.valueOf((int)fPickupDistance);
                                                    sendstring+=strPickupDistance;
                                                    sendstring+=",";
                                                    long lngTimeInMillis=Calendar.getInstance().getTimeInMillis()-calPickup.getTimeInMillis();
                                                    String strPickTime=String.valueOf(lngTimeInMillis/1000);
                                                    sendstring+=strPickTime;
                                                    sendstring+=",";
                                                    String strPickupDistance2=String.valueOf((int)fPickupDistanceFromSpeed);
                                                    sendstring+=strPickupDistance2;

                                                    LogE("Pick up distance",sendstring);

                                                    SharedPreferences spOrder=getSharedPreferences("MyOrder",0);
                                                    SharedPreferences.Editor editor=spOrder.edit();
                                                    editor.putLong("Distance",(int)fPickupDistance);
                                                    editor.putLong("DistanceFromSpeed",(int)fPickupDistanceFromSpeed);
                                                    editor.apply();
                                                }
                                            }
                                        }

                                        // CRLF ends the frame.
                                        sendstring += "\r\n";
                                        sendToServer(sendstring);
                                    }
                                }
                            }
                        }
                    }
                    Thread.sleep(3000);
                } catch (Exception ex) {
                }
            }
            LogE("Send GPS", "End.");
        }
    }

    /**
     * Every 3 seconds, while blnGPSCanOpen is set, asks Helper to switch the GPS provider on if it
     * is off.
     */
    class ScanfStatus extends Thread {
        boolean blnRunning = true;
        Context context = null;

        public ScanfStatus(Context context) {
            this.context = context;
        }

        public void SetStop() {
            blnRunning = false;
            LogE("Scanf Status", "Stop");
        }

        public void run() {
            if(!isServiceRunning){
                SetStop();
                return;
            }
            LogE("Scanf Status", "Start.");
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            while (blnRunning) {
                try {
                    if (blnGPSCanOpen) {
                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            Helper.turnGPSOn(Tcpservice.this);
                        }
                    }
                } catch (Exception ex) {

                }
                try {
                    Thread.sleep(1000 * 3);
                } catch (Exception ex) {

                }
            }
            LogE("Scanf Status", "End.");
        }
    }

    class ReadThread extends Thread {
        boolean blnRunning = true;
        Context context = null;
        Socket socket = null;

        public ReadThread(Context context, Socket socket) {
            this.context = context;
            this.socket = socket;
        }

        /**
         * Closing the socket also releases a thread blocked in read, so the loop can see
         * blnRunning is false.
         */
        public void SetStop() {
            blnRunning = false;
            try {
                if (socket != null) socket.close();
            } catch (Exception ex) {
            }
            LogE("ReadData", "Stop");
        }

        public void run() {
            if(!isServiceRunning){
                SetStop();
                return;
            }
            Log("開啟聆聽Thread");
            Exception exThread = null;
            // Resets the check time and replaces any existing CheckThread under chkObj, so at most
            // one is running per read loop start.
            CalCheck = Calendar.getInstance();

            synchronized (chkObj) {
                if (checkThread != null) {
                    checkThread.SetStop();
                    checkThread = null;
                }
                checkThread = new CheckThread(context);
                checkThread.start();
            }

            while (blnRunning) {
                try {
                    if (socket == null || socket.isClosed()) break;
                    CalCheck = Calendar.getInstance();
                    // Buffer of raw bytes received since the last complete message.
                    ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);
                    while (blnRunning) {
                        byte[] readByte = new byte[1024];
                        int iRead = socket.getInputStream().read(readByte);
                        // Only a zero count leaves the inner loop here.
                        if (iRead == 0) {
                            Log("發生receive = 0");
                            break;
                        }
                        byteArray.append(readByte, 0, iRead);
                        // Incoming text is decoded with the platform default charset and trimmed
                        // before searching for the message end.
                        String strReadPart = new String(byteArray.toByteArray()).trim();
                        // Split the buffered data into complete messages ending with " d a"
                        while (strReadPart.indexOf(" d a") != -1) {
                            int indexEnd = 0;
                            String strEnd = "";
                            if (strReadPart.indexOf(" d a ") != -1) {
                                strEnd = " d a ";
                                indexEnd = strReadPart.indexOf(strEnd);
                            } else {
                                strEnd = " d a";
                                indexEnd = strReadPart.indexOf(strEnd);
                            }

                            String strCompletePart_Int16 = strReadPart.substring(0, indexEnd) + strEnd;
                            String strOtherPart_Int16 = strReadPart.substring(strCompletePart_Int16.length());

                            // Only a non-empty conversion result is passed to MainView, as message
                            // 1.
                            String strCompletePart = Helper.Int16toString(strCompletePart_Int16);
                            if (strCompletePart != null && !strCompletePart.equals("") && MainView.handler != null) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = strCompletePart;
                                MainView.handler.sendMessage(msg);
                            }

                            // The bytes after the complete message are carried into a new buffer,
                            // using the byte length of the complete part. With nothing left over,
                            // the search stops and reading goes on.
                            byte[] allByte = byteArray.toByteArray();
                            byteArray = new ByteArrayBufferObj(0);
                            strReadPart = "";
                            if (!strOtherPart_Int16.trim().equals("")) {
                                byte[] byte_CompletePart_Int16 = strCompletePart_Int16.getBytes();
                                int intOther = allByte.length - byte_CompletePart_Int16.length;

                                if (intOther > 0) {
                                    byteArray.append(allByte, byte_CompletePart_Int16.length, intOther);
                                    strReadPart = new String(byteArray.toByteArray());
                                    LogI("CompletePart", "Temp:" + strCompletePart_Int16);
                                    LogI("ReadPart", "OtherTemp:" + strReadPart);
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                        // An empty buffer ends the inner loop. The outer loop then checks the
                        // socket again and starts a fresh buffer.
                        if (byteArray.length() == 0) break;
                    }
                    byteArray.clear();
                    continue;
                } catch (Exception ex) {
                    exThread = ex;
                }
                break;
            }
            // Logs only when the loop ended without SetStop, meaning the socket closed or an
            // exception occurred.
            if (blnRunning) {
                String strMsg = "聆聽發生例外狀況,跳出迴圈並結束";
                if (exThread != null)
                    strMsg += "," + exThread.getMessage();
                Log(strMsg);
            }
        }
    }

    class CheckThread extends Thread {
        boolean blnRunning = true;
        boolean blnOnCreate = false;
        Context context = null;

        public CheckThread(Context context) {
            this.context = context;
        }

        public void SetCreate() {
            blnOnCreate = true;
        }

        public void SetStop() {
            blnRunning = false;
            Log("Stop Check Thread");
        }

        public boolean getStatus() {
            return blnRunning;
        }

    }
}
