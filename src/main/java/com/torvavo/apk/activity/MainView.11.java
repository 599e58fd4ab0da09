package com.torvavo.apk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.apk.payment.TaiShiCallbackActivity;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ByteArrayBufferObj;
import com.torvavo.thread.BluetoothADP;
import com.torvavo.thread.NPIOObject;
import com.torvavo.thread.PlaySound;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Activity that turns "$NPIO" serial lines into EP, AI, AO and AD frames for the server, and hosts
 * the Android settings menu.
 */
public class MainView extends BaseActivity {


    /**
     * Static so other classes can reach it. DoNPIO uses it to post the interval Toast and to send
     * message 8 after storing a frame in Tcpservice.sendstring.
     */
    public static Handler handler = null;

    public static BluetoothADP BthADP = null;


    /**
     * Time of the last EP frame. Null means none was sent yet, so the next SOS goes out at once.
     */
    public static Calendar calEmergency = null;

    /**
     * Expected report interval in seconds. A value of 0 switches NPIO logging to Tcpservice.Log.
     * While it stays -1, every parsed interval differs from it and triggers a resend.
     */
    int intNPIOReportSecs = -1;
    NPIOObject npioObj = null;
    /**
     * Set while one call waits a second for the following line. strNextNPIO then keeps only the
     * first valid line that arrives.
     */
    boolean blnSaveNextNPIO = false;
    String strNextNPIO = "";
    /**
     * Counts malformed lines in a row, capped at 2. Any valid line resets it to 0.
     */
    int intNPIOLostTimes = 0;

    /**
     * Guards parsing and sending but not the one-second wait, so another call can store the next
     * line in the meantime.
     */
    final Object lockDoNPIO = new Object();

    /**
     * The first comma field is "$NPIO" plus 8 flag characters, 13 in all. Index 5 is ACC, 6 is SOS
     * and 7 is headlight. The second field is the interval. A null line throws and is dropped by
     * the outer catch.
     */
    private void DoNPIO(String strSerial) {
        try {
            boolean blnLostCmd = false;
            boolean blnACC = false;
            boolean blnSOS = false;
            boolean blnHeadLight = false;
            synchronized (lockDoNPIO) {

                if (!strSerial.startsWith("$NPIO")) {
                    blnLostCmd = true;
                }
                String[] strArray = strSerial.split(",");
                if (strArray.length >= 2) {
                    String str = strArray[0];
                    //第1欄為 $NPIO 加上狀態旗標,共13碼
                    if (str.length() != 13) {
                        blnLostCmd = true;
                    }
                } else {
                    blnLostCmd = true;
                }
                if (blnLostCmd) {
                    Tcpservice.Log("NPIO 漏碼");
                    // Only the first two malformed lines in a row resend the interval. Later ones
                    // are just logged until a valid line resets the count.
                    if (intNPIOLostTimes < 2) {
                        if (npioObj != null) {
                            npioObj.setNPIOSecs(intNPIOReportSecs);
                        }
                        intNPIOLostTimes += 1;
                    }
                    return;
                }
                intNPIOLostTimes = 0;

                //開始判斷內容
                if (blnSaveNextNPIO) {
                    // The line is stored before its flags are read, so any well-formed line
                    // counts. Later lines don't overwrite the first one.
                    if (strNextNPIO.equals("")) {
                        strNextNPIO = strSerial;
                    }
                }

                if (intNPIOReportSecs == 0) {
                    Tcpservice.Log("NPIO : " + strSerial);
                } else {
                    Tcpservice.LogE("Serial Read", strSerial);
                }


                // These substrings can't go out of range because the 13-character first field was
                // checked above.
                if (strSerial.substring(5, 6).equals("1")) {
                    blnACC = true;
                }

                if (strSerial.substring(6, 7).equals("1")) {
                    blnSOS = true;
                }

                if (strSerial.substring(7, 8).equals("1")) {
                    blnHeadLight = true;
                }

                if (strArray.length >= 2) {
                    try {
                        String strSecs = strArray[1].trim();
                        // A non-numeric interval throws and is ignored by the catch below, leaving
                        // the setting unchanged.
                        int intSecs = Integer.parseInt(strSecs);
                        //回傳秒數與設定不同時,重新設定
                        if (intSecs != intNPIOReportSecs) {
                            if (npioObj != null) {
                                npioObj.setNPIOSecs(intNPIOReportSecs);
                            }
                            // Posted through handler so the Toast runs on that handler's thread,
                            // not on the caller's.
                            handler.post(new Runnable() {
                                public void run() {
                                    String strText = "設定NPIO回傳秒數 :"
                                            + String.valueOf(intNPIOReportSecs);
                                    Toast.makeText(baseActivity, strText,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {

                    }
                }
            }

            // ACC on with headlight off may be a passing state while the car powers on or off, so
            // the next line decides.
            if (blnACC && !blnHeadLight) {
                //ACC On但近燈是OFF,等待1秒再看下一筆NPIO
                if (blnSaveNextNPIO) {
                    // A second call in the same state during the wait is dropped, so at most one
                    // caller waits.
                    Tcpservice.LogI("轉載客", "已在等待.不處理");
                    return;
                }
                blnSaveNextNPIO = true;
                strNextNPIO = "";
                try {
                    // This sleep is outside lockDoNPIO. Holding the lock here would keep the next
                    // line from being stored.
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                String strNext = strNextNPIO;
                blnSaveNextNPIO = false;
                strNextNPIO = "";
                // Processing continues when no line arrived, the same line repeated, or the next
                // line is malformed. It stops only for a well-formed line whose ACC and headlight
                // are equal, both 0 or both 1.
                if (!strNext.equals(strSerial)) {
                    if (strNext.startsWith("$NPIO")) {
                        if (strNext.split(",").length >= 2) {
                            if (strNext.split(",")[0].length() == 13) {
                                String strNextACC = strNext.substring(5, 6);
                                String strNextHeadLight = strNext.substring(7, 8);
                                if ((strNextACC.equals("0") && strNextHeadLight
                                        .equals("0"))
                                        || (strNextACC.equals("1") && strNextHeadLight
                                        .equals("1"))) {
                                    //雙重判斷為開機或關機狀態.所以不動作
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            //先判斷是否為重複打的EP
            synchronized (lockDoNPIO) {

                // EP is sent only while connected and no send is in progress.
                if (!Tcpservice.blnSending && Tcpservice.ClientSocket != null
                        && !Tcpservice.ClientSocket.isClosed()) {//連線狀態


                    if (blnSOS) {
                        boolean blnOK = true;
                        double dInterval = 0;
                        if (calEmergency != null) {
                            dInterval = (double) Calendar
                                    .getInstance().getTimeInMillis()
                                    - (double) calEmergency.getTimeInMillis();
                        }
                        // No EP at all while Tcpservice.mayday is set. Otherwise at most one goes
                        // out per 120000 ms (2 minutes) since calEmergency.
                        if (Tcpservice.mayday) {
                            blnOK = false;
                        } else {
                            if (calEmergency == null || dInterval > 120000) {
                                blnOK = true;
                            } else {
                                blnOK = false;
                            }
                        }
                        if (blnOK) {
                            //只能每2分鐘自報一次
                            Date dateNow = new Date();
                            // Stamped before sending, so even a failed send starts the 2-minute
                            // wait.
                            calEmergency = Calendar.getInstance();
                            String sendstring = Tcpservice.IMEI;//手機IMEI
                            sendstring += "L";// GPS 1:L
                            sendstring += Tcpservice.GPSvalid;// 2:GPS定位? 狀態碼(2)
                            sendstring += new SimpleDateFormat("ddMMyy")
                                    .format(dateNow);
                            // 3:GPS日期
                            sendstring += new SimpleDateFormat("HHmmss")
                                    .format(dateNow);
                            // 4:GPS時間
                            sendstring += Tcpservice.Lat;// 5:緯度
                            sendstring += Tcpservice.Lon;// 6:經度
                            sendstring += Tcpservice.GPSHorn;// 7:車輛航向
                            sendstring += Tcpservice.GPSSpeed;// 8:車輛速度

                            // Last digit of the seconds, e.g. 37 seconds gives "7". It is repeated
                            // as the check code in fields 9, 11 and 13.
                            String rcode = new SimpleDateFormat("ss").format(
                                    dateNow).substring(1);

                            sendstring += rcode;// 9:亂碼檢查碼
                            sendstring += Tcpservice.TaxiNow;// 10:車機目前狀態
                            sendstring += rcode;// 11:亂碼檢查碼
                            sendstring += "EP";// 12:送出緊急事件 1:EP
                            sendstring += "" + rcode;// 13:亂碼檢查碼
                            // ************************************************
                            sendstring += Tcpservice.TaxiOrder;
                            sendstring += Tcpservice.MissionOrderID;
                            sendstring += "\r\n";
                            // EP goes straight to the server. The frames below go through
                            // Tcpservice.sendstring and message 8.
                            Tcpservice.sendToServer(sendstring);
                        }
                    }
                }



                // From here on, ACC must be on and the connection up, or nothing more is sent.
                if (!blnACC) {
                    return;
                }
                if (Tcpservice.blnSending || Tcpservice.ClientSocket == null
                        || Tcpservice.ClientSocket.isClosed()) {
                    return;
                }//沒有連線狀態

                // With the headlight on, only TaxiNow "4" acts. Other states send nothing here.
                if (blnHeadLight) {
                    //近燈亮,表示可載客或等車，查TaxiNow.
                    if (Tcpservice.TaxiNow.equals("4")) {
                        //等車
                        if (Tcpservice.blnD2Prepare) {
                            // Nothing is sent while Tcpservice.blnD2Prepare is set.
                            return;
                        }
                        Date dateNow = new Date();
                        String sendstring = Tcpservice.IMEI;// 手機IMEI
                        sendstring += Tcpservice.GPSIndex;// 1:GPS序號
                        sendstring += Tcpservice.GPSvalid;// 2:GPS定位? 狀態碼(2)
                        // 0=GPS無效位置,A=GPS定位有效
                        sendstring += new SimpleDateFormat("ddMMyy")
                                .format(dateNow);// 3:GPS日期

                        sendstring += new SimpleDateFormat("HHmmss")
                                .format(dateNow);// 4:GPS時間
                        sendstring += Tcpservice.Lat;// 5:緯度

                        sendstring += Tcpservice.Lon;// 6:經度

                        sendstring += Tcpservice.GPSHorn;// 7:車輛航向
                        sendstring += Tcpservice.GPSSpeed;// 8:車輛速度

                        String rcode = new SimpleDateFormat("ss").format(dateNow)
                                .substring(1);
                        sendstring += rcode;// 9:亂碼檢查碼
                        sendstring += Tcpservice.TaxiNow;// 10:車機目前狀態
                        // 9-16
                        sendstring += rcode;// 11:亂碼檢查碼

                        // ************************************************
                        // 等車 reconnect燈號

                        if (BthADP != null) {
                            BthADP.stopTimer();
                            // MeterisOK is written to the default preferences only when the
                            // Bluetooth socket exists and is connected.
                            if (BthADP.getSocket() != null
                                    && BthADP.blnConnected) {
                                BthADP.getReange();
                                SharedPreferences spDefault = PreferenceManager.getDefaultSharedPreferences(baseActivity);
                                SharedPreferences.Editor editor = spDefault.edit();
                                editor.putBoolean("MeterisOK", true);
                                editor.apply();
                            }
                        }
                        //讀取等車單檔案列表
                        List<File> listFile = new ArrayList<File>();
                        if (Environment.getExternalStorageState().equals(
                                android.os.Environment.MEDIA_MOUNTED)) {
                            File SDCardpath = Environment
                                    .getExternalStorageDirectory();
                            String strSDPath = SDCardpath.getAbsolutePath();
                            if (!Tcpservice.strExternalFilesDir
                                    .equals("")) {
                                strSDPath = Tcpservice.strExternalFilesDir;
                            }
                            String s1 = strSDPath + Tcpservice.SDPath + Tcpservice.Prepare_Order_Dir;
                            File myDataPath = new File(s1);
                            // Creates the order directory on first use, so listFiles has a
                            // directory to read.
                            if (!myDataPath.exists()) {
                                myDataPath.mkdirs();
                            }
                            File pp = myDataPath;
                            for (File file : pp.listFiles()) {
                                listFile.add(file);
                            }
                            Collections.sort(listFile);//a~z
                            Collections.reverse(listFile);//z~a
                        }


                        if (listFile.size() > 0) {
                            // After sorting ascending and reversing, the last element is the
                            // alphabetically first name. For example, files a, b, c become c, b,
                            // a, and index 2 picks a.
                            int intLast = listFile.size() - 1;
                            File PrepareFile = listFile.get(intLast);
                            // Fifteen zeros are sent when the file can't be read or is shorter
                            // than 19 characters.
                            String PrepareOrderID = "000000000000000";
                            try {
                                FileInputStream input = new FileInputStream(
                                        PrepareFile);

                                ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);
                                int len = 0;
                                byte[] buf = new byte[1024];
                                while ((len = input.read(buf)) != -1) {
                                    byteArray.append(buf, 0, len);
                                }
                                input.close();

                                //bs 就是該檔案的byte[]
                                byte[] bs = byteArray.toByteArray();
                                // Decoded with the platform default charset. Characters 4 to 18
                                // form the 15-character order ID.
                                String str = new String(bs);
                                PrepareOrderID = str.substring(4,
                                        4 + 15);

                            } catch (Exception e) {

                            }
                            sendstring += "AI";// 等車送出接駕單號
                            sendstring += rcode;// 11:亂碼檢查碼
                            // The task order is sent only when TaxiOrder plus MissionOrderID is
                            // exactly 15 characters. Otherwise 15 zeros keep the field width.
                            if ((Tcpservice.TaxiOrder + Tcpservice.MissionOrderID)
                                    .length() == 15) {
                                sendstring += Tcpservice.TaxiOrder + Tcpservice.MissionOrderID;// 任務單;
                                // 11:車隊代碼+自訂單號 15碼
                            } else {
                                sendstring += "000000000000000";// 任務單;
                                // 11:車隊代碼+自訂單號 15碼
                            }
                            sendstring += PrepareOrderID;//還沒清掉.仍同樣一張.
                            if (Tcpservice.TaxiNow.equals("4")) {
                                //等車資訊
                                if (Tcpservice.calPickup != null){
                                    sendstring += ",";
                                    sendstring += String.valueOf((int) Tcpservice.fPickupDistance);
                                    sendstring += ",";

                                    long lngTimeInMillis = Calendar.getInstance().getTimeInMillis() - Tcpservice.calPickup.getTimeInMillis();
                                    sendstring += String.valueOf(lngTimeInMillis / 1000);
                                    sendstring += ",";
                                    sendstring += String.valueOf((int) Tcpservice.fPickupDistanceFromSpeed);
                                }
                            }
                        } else {
                            //沒有等車單,送出AO
                            if (Tcpservice.TaxiNow.equals("4")) {
                                // Plays free.wav from storage when isPlaySound is set, with
                                // R.raw.free passed alongside. Otherwise it plays the notify
                                // sound.
                                PlaySound playSound = null;
                                if (Tcpservice.isPlaySound) {
                                    File SDCardpath = Environment
                                            .getExternalStorageDirectory();

                                    String strSDPath = SDCardpath.getAbsolutePath();
                                    if (!Tcpservice.strExternalFilesDir.equals("")) {
                                        strSDPath = Tcpservice.strExternalFilesDir;
                                    }
                                    String s1 = strSDPath + Tcpservice.SDPath
                                            + "/Sound/free.wav";
                                    File fileSound = new File(s1);
                                    playSound = new PlaySound(baseActivity, R.raw.free,
                                            fileSound);
                                } else {
                                    playSound = new PlaySound(baseActivity, R.raw.notify, null);
                                }
                                playSound.start();
                            }
                            sendstring += "AO";
                            sendstring += rcode;// 亂碼檢查碼
                            // Unlike AI, the order fields go in here with no length check. The
                            // pickup tail, though, needs the combined ID to be exactly 15
                            // characters.
                            sendstring += Tcpservice.TaxiOrder;
                            sendstring += Tcpservice.MissionOrderID;
                            String strOrderID = Tcpservice.TaxiOrder + Tcpservice.MissionOrderID;
                            if (Tcpservice.TaxiNow.equals("4") && strOrderID.length() == 15
                                    && Tcpservice.calPickup != null) {
                                sendstring += ",";
                                sendstring += String.valueOf((int) Tcpservice.fPickupDistance);
                                sendstring += ",";

                                long lngTimeInMillis = Calendar.getInstance().getTimeInMillis() - Tcpservice.calPickup.getTimeInMillis();
                                sendstring += String.valueOf(lngTimeInMillis / 1000);
                                sendstring += ",";
                                sendstring += String.valueOf((int) Tcpservice.fPickupDistanceFromSpeed);
                            }
                        }
                        sendstring += "\r\n";
                        // Handed over as message 8 on handler instead of being sent here.
                        Tcpservice.sendstring = sendstring;
                        handler.sendEmptyMessage(8);
                    }
                } else {
                    // With the headlight off, status 0, 1, 2, 3 or 5 reports a pickup. Status 4
                    // sends nothing here.
                    String strTaxiNow = Tcpservice.TaxiNow;
                    if (strTaxiNow.equals("0") || strTaxiNow.equals("1")
                            || strTaxiNow.equals("2")
                            || strTaxiNow.equals("3")
                            || strTaxiNow.equals("5")) {
                        // Stops when CheckCallOrder(false) returns true or blnD2Order is set,
                        // before any sound or meter start.
                        if (CheckCallOrder(false)) {
                            return;
                        }
                        if (Tcpservice.blnD2Order) {
                            return;
                        }
                        Date dateNow = new Date();
                        String sendstring = Tcpservice.IMEI;// 手機IMEI
                        sendstring += Tcpservice.GPSIndex;// 1:GPS序號
                        sendstring += Tcpservice.GPSvalid;// 2:GPS定位? 狀態碼(2)
                        // 0=GPS無效位置,A=GPS定位有效
                        sendstring += new SimpleDateFormat("ddMMyy")
                                .format(dateNow);// 3:GPS日期

                        sendstring += new SimpleDateFormat("HHmmss")
                                .format(dateNow);// 4:GPS時間
                        sendstring += Tcpservice.Lat;// 5:緯度

                        sendstring += Tcpservice.Lon;// 6:經度

                        sendstring += Tcpservice.GPSHorn;// 7:車輛航向
                        sendstring += Tcpservice.GPSSpeed;// 8:車輛速度

                        String rcode = new SimpleDateFormat("ss").format(
                                dateNow).substring(1);
                        sendstring += rcode;// 9:亂碼檢查碼
                        sendstring += Tcpservice.TaxiNow;// 10:車機目前狀態
                        // 9-16
                        sendstring += rcode;// 11:亂碼檢查碼

                        // ************************************************
                        // 尋呼 reconnect燈號
                        PlaySound p = null;
                        if (Tcpservice.isPlaySound) {
                            File SDCardpath = Environment
                                    .getExternalStorageDirectory();

                            String strSDPath = SDCardpath.getAbsolutePath();
                            if (!Tcpservice.strExternalFilesDir.equals("")) {
                                strSDPath = Tcpservice.strExternalFilesDir;
                            }
                            String s1 = strSDPath + Tcpservice.SDPath
                                    + "/Sound/pickup.wav";
                            File fileSound = new File(s1);
                            p = new PlaySound(baseActivity, R.raw.pickup,
                                    fileSound);
                        } else {
                            p = new PlaySound(baseActivity, R.raw.notify, null);
                        }
                        p.start();//新單聲響
                        // Sound and StartMeter run before the AD frame is queued.
                        StartMeter();

                        sendstring += "AD";// 尋呼回傳
                        sendstring += rcode;// 1:亂碼
                        sendstring += Tcpservice.TaxiOrder;// 2:車行代碼
                        sendstring += Tcpservice.MissionOrderID;// 3:任務單
                        // 11:車隊代碼+自訂單號 15碼
                        try {
                            // The expansion service starts only when that package is installed.
                            // Any failure is ignored, so AD is still sent.
                            if (Helper.getInstalledApps(
                                    baseActivity,
                                    Tcpservice.CrownExpansionPackageName)) {
                                Intent intent = new Intent(
                                        "com.ctcrown.Start_GETONLOC");
                                intent.setPackage(Tcpservice.CrownExpansionPackageName);
                                intent.putExtra("mode", true);
                                startService(intent);
                            }
                        } catch (Exception e) {
                        }
                        sendstring += "\r\n";
                        Tcpservice.sendstring = sendstring;
                        handler.sendEmptyMessage(8);
                        if (Tcpservice.handler != null) {
                            String strOrderID = Tcpservice.TaxiOrder
                                    + Tcpservice.MissionOrderID;
                            // Only order IDs starting with 1, 2 or 5 go to Tcpservice.handler, as
                            // a message with what set to -1.
                            if (strOrderID.startsWith("1")
                                    || strOrderID.startsWith("2")
                                    || strOrderID.startsWith("5")) {
                                Message msg = Tcpservice.handler
                                        .obtainMessage(-1, strOrderID);
                                Tcpservice.handler.sendMessage(msg);
                            }
                        }
                    }
                }

            }

        } catch (Exception e1) {

        }

    }


    /**
     * Labels must match the strSystemSettingArray text exactly. Unmatched entries do nothing.
     */
    private void showAndroidSetup() {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                baseActivity, android.R.layout.simple_dropdown_item_1line,
                strSystemSettingArray);
        final AlertDialog.Builder init = new AlertDialog.Builder(baseActivity);
        init.setTitle("安卓設定");
        init.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int num) {
                try {
                    String strText = strSystemSettingArray[num];
                    String strIntentAction = "";
                    if (strText.equals("無線與網路")) {
                        strIntentAction = Settings.ACTION_WIRELESS_SETTINGS;
                    } else if (strText.equals("APN")) {
                        strIntentAction = Settings.ACTION_APN_SETTINGS;
                    } else if (strText.equals("GPS")) {
                        strIntentAction = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
                    } else if (strText.equals("安全性(應用程式使用權限)")) {
                        strIntentAction = Settings.ACTION_SECURITY_SETTINGS;
                    } else if (strText.equals("應用程式資訊")) {
                        // Opens the app details itself and leaves strIntentAction empty, so no
                        // second activity starts.
                        Helper.showInstalledAppDetails(baseActivity,
                                getPackageName());
                    } else if (strText.equals("文字轉語音輸出")) {
                        strIntentAction = "com.android.settings.TTS_SETTINGS";
                    }
                    if (!strIntentAction.equals("")) {
                        Intent intent = new Intent(strIntentAction);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Errors from startActivity, such as no screen for the action, are
                        // swallowed by the catch below.
                        startActivity(intent);
                    }
                } catch (Exception e) {
                }
            }
        });
        init.setNegativeButton("取消", null);
        init.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Tcpservice.LogE("ResultCode", String.valueOf(requestCode) + "," + String.valueOf(resultCode));

        // The payment sign-in result takes no action here.
        if (requestCode == TaiShiCallbackActivity.LOGON) {//台灣行動支付

        } else if (requestCode == SystemSetup.requestCode) {//更改設定
            // Reloads only on RESULT_OK. A cancelled setup changes nothing.
            if (resultCode == RESULT_OK) {
                //重新載入
                StartService(null);
            }
        }
    }
}
