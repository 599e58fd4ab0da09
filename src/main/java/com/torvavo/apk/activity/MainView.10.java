package com.torvavo.apk.activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.NetworkTraffic;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ByteArrayBufferObj;
import com.torvavo.thread.BluetoothADP;
import com.torvavo.thread.NPIOObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class MainView extends BaseActivity {
    public static Handler handler = null;
    public static BluetoothADP BthADP = null;
    DisplayMetrics dm = null;
    AlertDialog feeDialog = null;

    String NPIO = "NPIO";
    String Serial_Read = "com.gotaxiking.serial.read.";
    String Serial_ReadByte = "com.gotaxiking.serial.readbyte.";
    String Serial_ReadByteClear = "com.gotaxiking.serial.readbyteclear.";

    ByteArrayBufferObj NPIOByteArray = new ByteArrayBufferObj(0);
    final Object lockNPIO = new Object();        //syncronized
    private BroadcastReceiver serialReceiver = null;
    NPIOObject npioObj = null;

    /**
     * 開始打表
     */
    private void StartMeter() {
        if (BthADP == null) {
            return;
        } else if (BthADP.getMeterStatus()) {
            return;
        }

        if (BthADP.getSocket() != null && BthADP.blnConnected) {
            SharedPreferences spDefault = PreferenceManager.getDefaultSharedPreferences(baseActivity);
            boolean blnOK = spDefault.getBoolean("MeterisOK", true);
            SharedPreferences.Editor editor = spDefault.edit();

            if (blnOK) {
                boolean blnSuccess = BthADP.setZero();
                if (!blnSuccess) {
                    Toast.makeText(baseActivity, "開始計費失敗，連動器尚未連線。", Toast.LENGTH_SHORT).show();
                }
            }

            editor.putBoolean("MeterisOK", false);
            editor.apply();
        }

        BthADP.startTimer();
    }  //StartMeter

    /**
     * 要求司機填寫實際車資，自動決定填寫項目的標題
     */
    private void setActualTaxiFee() {
        //先決條件
        if (!Tcpservice.isInputActualTaxiFee) {
            return;
        }

        LayoutInflater factory = LayoutInflater.from(this);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File SDCardpath = Environment.getExternalStorageDirectory();
            String _strSDPath = SDCardpath.getAbsolutePath();
            if (!Tcpservice.strExternalFilesDir.equals("")) {
                _strSDPath = Tcpservice.strExternalFilesDir;
            }

            final String strSDPath = _strSDPath;
            //---------------------------------------------------------------------------------------------------------------------
            //先找出是否有已完成的任務(從檔案讀取)

            if (Tcpservice.MissionFileName.equals("")) {
                Tcpservice.LogE("MissionFileName", "Empty");
            }

            if (!Tcpservice.MissionFileName.equals("")) {
                Tcpservice.LogE("MissionFileName", Tcpservice.MissionFileName);

                final String strFileName = Tcpservice.MissionFileName;
                File orderFile = new File(strSDPath + Tcpservice.SDPath + Tcpservice.History_Order_Dir + strFileName);
                String strMissionMessage = "";
                String strOrderID = "000000000000000";
                if (orderFile.exists()) {
                    ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);
                    try {
                        FileInputStream input = new FileInputStream(orderFile);
                        int iRead = -1;
                        byte[] readByte = null;
                        while (true) {                                                                                                        //讀完所有檔案
                            readByte = new byte[1024];
                            iRead = input.read(readByte);
                            if (iRead == -1) {
                                break;
                            }
                            byteArray.append(readByte, 0, iRead);
                        }
                        input.close();

                        String strOrder = new String(byteArray.toByteArray());
                        strOrder = strOrder.trim();                                                                                                        //將尾端與前端空白符號清掉
                        String[] strArray = strOrder.split("\t");
                        if (strArray.length >= 2) {
                            strMissionMessage = strArray[0];
                            final int len_order = strArray[1].length();
                            if (len_order == 15) {
                                strOrderID = strArray[1];
                            }
                        }
                    } catch (Exception e) {
                    }
                } else {
                    Tcpservice.LogE("MissionFile", "Not Found");
                }

                //---------------------------------------------------------------------------------------------------------------------
                //其次檢查訊息代表哪一種系統設定的「要輸入值」，訊息開始靠近哪一種，就在哪種堆疊內
                int intActual = strMissionMessage.indexOf(Tcpservice.ActualTaxiFee);
                int intBill = strMissionMessage.indexOf(Tcpservice.BillTaxiFee);

                //判定作業代號與提示標題
                String strButtonKey = "";
                String strTitle = "";
                //-----------------------------------
                if (!strMissionMessage.equals("")) {
                    if (intActual != -1 && intActual < strMissionMessage.length() / 2) {
                        if (!Tcpservice.ActualTaxiFee.equals("")) {
                            strButtonKey = "BT";
                            strTitle = Tcpservice.ActualTaxiFee;
                        }
                    } else if (intBill != -1 && intBill < strMissionMessage.length() / 2) {
                        if (!Tcpservice.BillTaxiFee.equals("")) {
                            strButtonKey = "BF";
                            strTitle = Tcpservice.BillTaxiFee;
                        }
                    }
                }
                //------------------------------------------------------------------------------------
                if (strButtonKey.equals("")) {
                    return;
                }
                //------------------------------------------------------------------------------------

                final String strBtKey = strButtonKey;


                //找到輸出類型，準備讀寫的檔案
                String strFileDir = "";
                if (strBtKey.equals("BT")) {
                    strFileDir = Tcpservice.FeeDirArray[0];
                } else if (strBtKey.equals("BF")) {
                    strFileDir = Tcpservice.FeeDirArray[1];
                }
                final String strFeeDir = strFileDir;
                //---------------------------------------------------------------------------------------------------------------------


                //寫入
                File myDataPath = new File(strSDPath + Tcpservice.SDPath + strFeeDir);
                if (!myDataPath.exists()) {
                    boolean blnMK = myDataPath.mkdirs();
                }

                //刪除不必要的資料
                Helper.DeleteFile(myDataPath, Tcpservice.OrderMax);

                Toast.makeText(this, "請輸入金額", Toast.LENGTH_SHORT).show();
                //--------------------------------------------------------------------------
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                if (!strTitle.equals("")) {
                    builder.setTitle(strTitle);
                }

                View feeView = factory.inflate(R.layout.actualtaxifee, null);
                feeView.setMinimumWidth((int) (dm.widthPixels * 0.90));
                builder.setView(feeView);
                TextView txtActualOrderID = (TextView) feeView.findViewById(R.id.txtActualOrderID);
                final EditText editActualMoney = (EditText) feeView.findViewById(R.id.editActualMoney);
                Button btActualClear = (Button) feeView.findViewById(R.id.btActualClear);
                Button btActualEnter = (Button) feeView.findViewById(R.id.btActualEnter);
                Button btActualCancel = (Button) feeView.findViewById(R.id.btActualCancel);

                txtActualOrderID.setText(strOrderID);


                final File feeFile = new File(strSDPath + Tcpservice.SDPath + strFeeDir + strFileName);
                if (feeFile.exists()) {
                    ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);
                    try {
                        FileInputStream input = new FileInputStream(feeFile);
                        int iRead = -1;
                        byte[] readByte = null;
                        while (true) {                                                                                                        //讀完所有檔案
                            readByte = new byte[1024];
                            iRead = input.read(readByte);
                            if (iRead == -1) {
                                break;
                            }
                            byteArray.append(readByte, 0, iRead);
                        }
                        input.close();

                        String strOrder = new String(byteArray.toByteArray());
                        String[] strArray = strOrder.trim().split("\t");                                                                                //將尾端與前端空白符號清掉
                        editActualMoney.setText(strArray[0]);
                        editActualMoney.setSelection(strArray[0].length());
                    } catch (Exception e) {
                    }
                }


                btActualClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editActualMoney.setText("");
                    }
                });

                btActualEnter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strMoney = editActualMoney.getText().toString();
                        String strOrderID = txtActualOrderID.getText().toString();

                        if (strMoney.equals("")) {
                            Toast.makeText(baseActivity, "輸入格式錯誤!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        CloseSoftKeybord(editActualMoney);

                        int len_order = strOrderID.length();
                        while (len_order < 15) {
                            strOrderID = "0" + strOrderID;
                            len_order = strOrderID.length();
                        }
                        strOrderID = strOrderID.substring(0, 15);


                        File taxiFeeFile = new File(strSDPath + Tcpservice.SDPath + strFeeDir + strFileName);
                        try {
                            String strWrite = strMoney + "\t" + strOrderID + "\t" + strBtKey;
                            FileOutputStream output = new FileOutputStream(taxiFeeFile);
                            byte[] writeByte = strWrite.getBytes();
                            output.write(writeByte);
                            output.flush();
                            output.close();
                        } catch (Exception e) {
                        }

                        Date dateNow = new Date();
                        String sendstring = Tcpservice.IMEI;
                        sendstring += Tcpservice.GPSIndex;
                        sendstring += Tcpservice.GPSvalid;
                        sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);                                                                        //6
                        sendstring += new SimpleDateFormat("HHmmss").format(dateNow);                                                                        //6
                        sendstring += Tcpservice.Lat;
                        sendstring += Tcpservice.Lon;
                        sendstring += Tcpservice.GPSHorn;
                        sendstring += Tcpservice.GPSSpeed;
                        String rcode = new SimpleDateFormat("ss").format(dateNow).substring(1);
                        sendstring += rcode;                                                                                                                        //1

                        sendstring += Tcpservice.TaxiNow;
                        sendstring += rcode;                                                                                                                        //1
                        sendstring += strBtKey;                                                                                                                    //2 作業代號
                        sendstring += rcode;                                                                                                                        //1
                        sendstring += strOrderID;                                                                                                                //15 訂單號碼
                        sendstring += "!";
                        sendstring += strMoney;
                        sendstring += "\r\n";
                        Tcpservice.sendstring = sendstring;

                        handler.sendEmptyMessage(8);

                        if (feeDialog != null) {
                            feeDialog.dismiss();
                            feeDialog = null;
                        }
                    }
                });

                btActualCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CloseSoftKeybord(editActualMoney);

                        if (feeDialog != null) {
                            feeDialog.dismiss();
                            feeDialog = null;
                        }
                    }
                });

                feeDialog = builder.show();
                feeDialog.setCanceledOnTouchOutside(false);//控制触摸其他地方不能取消Dialog
                // 注意：按返回键和再按时间来判断
                feeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                            return true;
                        } else {
                            return false; // 默认返回 false
                        }
                    }
                });


                editActualMoney.requestFocus();                                                                                                                //如果一開始對話窗自己要求focus，softkeybord不會上升，手動升起
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ShowKeybord();
                    }
                }, 300);
            }
        }
    }  //setActualTaxiFee

    /**
     * 是否在執勤後等待
     *
     * @return 動作是否被取消
     */
    private boolean CheckCallOrder(boolean blnShowToast) {
        Calendar calCallDispatch = Tcpservice.calCallDispatch;
        int intWaitDispatchSecs = Tcpservice.intWaitDispatchSecs;

        if (calCallDispatch == null || intWaitDispatchSecs <= 0) {
            return false;
        } else {
            long lngInterval = Calendar.getInstance().getTimeInMillis() - calCallDispatch.getTimeInMillis();
            if (lngInterval <= intWaitDispatchSecs * 1000) {
                if (blnShowToast) {
                    ToastCustom("搶答後請等" + String.valueOf(intWaitDispatchSecs) + "秒再按。");
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 是否在執勤後等待
     *
     * @return 動作是否被取消
     */
    private boolean CheckCallOrder() {
        return CheckCallOrder(true);
    }


    private void CreateSerialPort() {
        SharedPreferences settings = getSharedPreferences(NetworkTraffic.Network_Traffic_Name, 0);
        boolean bshowLog = settings.getBoolean("ShowLog", false);

        serialReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String strAction = intent.getAction();
                    if (strAction.equals(Serial_ReadByteClear + NPIO)) {
                        synchronized (lockNPIO) {
                            Tcpservice.LogI("NPIO", "Clear byte.");
                            NPIOByteArray.clear();
                        }
                        return;
                    }

                    //--------------------------------------------------------------------------------
                    //一行一行解析，每行記住時間
                    if (strAction.equals(Serial_ReadByte + NPIO)) {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null && bundle.containsKey("ReadByte")) {
                            synchronized (lockNPIO) {
                                byte[] readByte = bundle.getByteArray("ReadByte");
                                NPIOByteArray.append(readByte, 0, readByte.length);
                                if (npioObj != null) {
                                    npioObj.updateCalendar();
                                }

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        while (true) {                                                                                    //多行資料連一起，把目的外「行」與其他資料清除
                                            String strSerial = "";

                                            synchronized (lockNPIO) {
                                                try {
                                                    byte[] readByte = NPIOByteArray.toByteArray();
                                                    int intStart = -1;
                                                    int intEnd = -1;
                                                    int i = 0;
                                                    for (; i < readByte.length; i++) {
                                                        byte b = readByte[i];
                                                        String str = String.format("%02x", b);
                                                        if (intStart == -1) {
                                                            if (str.equals("24")) {                                                //尋找開頭
                                                                intStart = i;
                                                            }
                                                        } else {
                                                            if (str.equals("0a")) {                                                //尋找結尾
                                                                intEnd = i;
                                                            }
                                                        }
                                                    }
                                                    if (intStart < 0 || intEnd <= 0 || intStart >= intEnd) {
                                                        return;
                                                    }

                                                    //資料
                                                    final byte[] cmdByte = Arrays.copyOfRange(readByte, intStart, intEnd + 1);
                                                    strSerial = new String(cmdByte);
                                                    //-----------------------------------------------------------------------------------------
                                                    NPIOByteArray.clear();  //把目的外的資料移除

                                                    int intOtherLen = readByte.length - (intEnd + 1);
                                                    if (intOtherLen > 0) {
                                                        NPIOByteArray.append(readByte, intEnd + 1, intOtherLen);
                                                    }
                                                } catch (Exception e) {                                                //干擾量大，可能會亂了
                                                    NPIOByteArray.clear();
                                                }
                                            }      //lockNPIO

                                            if (strSerial.equals("")) {
                                                return;
                                            }

                                            Tcpservice.LogI("NPIORead", strSerial.trim());
                                            if (strSerial.indexOf(",") != -1) {
                                                DoNPIO(strSerial);
                                            }
                                        }
                                    }
                                }).start();
                            }
                        }
                        return;
                    }
                    //--------------------------------------------------------------------------------
                    if (strAction.equals(Serial_Read + NPIO)) {
                        String strSerial = intent.getStringExtra("Read");

                        Tcpservice.LogI("NPIORead", strSerial.trim());
                        if (npioObj != null) {
                            npioObj.updateCalendar();
                        }

                        if (strSerial.indexOf(",") != -1) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    DoNPIO(strSerial);
                                }
                            }).start();
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Serial_Read + NPIO);
        registerReceiver(serialReceiver, intentFilter);


        if (npioObj != null) {
            npioObj.setStop();
            npioObj = null;
        }
        npioObj = new NPIOObject(baseActivity, bshowLog);
        npioObj.start();

    }


}
