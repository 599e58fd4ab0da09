/*
 * Binds an Android activity to an external printer Service through Messengers, sends it register,
 * status, text-print, image-print and unregister commands, and turns its replies into
 * PrinterInterface callbacks. Construction binds at once. When the connection arrives, the client
 * registers and asks for status, and that status reply is what opens text printing by setting
 * _IsComportOpen. Every outgoing command goes through SendMessageToService, which attaches the
 * reply Messenger and unbinds after a failed send. Incoming status and close messages land in
 * IncominHandler, which rewrites the shared status fields and pushes them to the listener through
 * CheckDeviceStatusDoUIWork.
 */
package com.torvavo.obj;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.torvavo.apk.BaseActivity;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Printer {
    /**
     * The activity serves both as the binding context and as the first listener, so its callbacks
     * can fire during this constructor, before the caller can swap the listener.
     */
    public Printer(BaseActivity activity) {
        this.activity = activity;
        printerInterface = activity;
        // The reply Messenger must exist before binding, because onServiceConnected sends messages
        // whose replyTo is this Messenger. Its handler uses the Looper of the thread running this
        // constructor, so that thread needs one.
        this.mMessenger = new Messenger(new IncominHandler(this.activity));

        doBindPrinterService();
    }
    /**
     * The replacement listener only receives events raised after this call; the connect or failure
     * event from construction has already gone to the activity.
     */
    public void setPrinterInterface(PrinterInterface printerInterface) {
        this.printerInterface = printerInterface;
    }
    /**
     * With no listener, status and close events still update the fields but are reported to
     * nobody.
     */
    public void clearPrinterInterface() {
        this.printerInterface = null;
    }



    /**
     * A null or empty text is dropped here, and the text is also dropped further on while the
     * comport is not known to be open.
     */
    public void PrinterText(String strText) {
        if (strText == null || strText.equals("")) return;
        CallService_DoPrinterCMD_PrintText(strText);
    }

    BaseActivity activity = null;
    PrinterInterface printerInterface = null;

    //region ----------[ Service bind Init, UnInit, Event ]----------
    boolean mIsBound;
    /**
     * Non-null only between onServiceConnected and a disconnect; every send checks it.
     */
    public Messenger mService = null;
    Messenger mMessenger = null;
    /**
     * Callbacks arrive after bindService has returned, so mService is still null right after
     * construction.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established; communicate with the service through a Messenger.
            mService = new Messenger(service);

            // Registration is sent before the status request, so the Service knows this client
            // when the 151 reply comes back through mMessenger.
            CallService_RegisterClient();
            CallService_GetStatus();
        }
        // Only mService is cleared here, so mIsBound stays true and later sends are skipped by the
        // mService check instead.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.

            mService = null;
        }
    };
    /**
     * Binds to a fixed package and action, creating the Service if needed.
     */
    private void doBindPrinterService() {
        //以明確指定包名的 Intent 綁定印表機 Service
        Intent intent = new Intent("gtkaction.gtkprinter.gtkservice");
        // Setting the package makes the Intent explicit; the action alone would be implicit.
        intent.setPackage("com.gotaxiking.gtkprinter");
        // True only means the bind request was accepted, not that onServiceConnected has run yet.
        mIsBound = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        if (mIsBound == true) {
            // So onPrinterConnted is reported before mService exists; commands issued from that
            // callback are dropped by SendMessageToService.
            if (printerInterface != null)
                printerInterface.onPrinterConnted();
        } else {
            // The failure is reported as text through onPrinterTextResult, not through
            // onPrinterClose.
            if (printerInterface != null)
                printerInterface.onPrinterTextResult("印表機連接失敗");
        }

    }
    /**
     * isNotifyService is unboxed when mService is set, so it must not be null then. Passing false
     * skips the unregister message, as the error and 110 paths do.
     */
    public void doUnbindPrinterService(Boolean isNotifyService) {

        // Repeated calls do nothing once mIsBound is false, so the close callback and unbind
        // happen at most once per bind.
        if (mIsBound == true) {
            //----- 向 Service 取消註冊 -----
            if (mService != null && isNotifyService) {
                // A failed send here re-enters this method with false through
                // SendMessageToService, and that nested call unbinds and reports the close.
                CallService_UnRegisterClient();
                // A failed send has already unbound and reported the close.
                if (mIsBound == false) return;
            }

            // The listener hears the close before unbindService runs.
            if (printerInterface != null)
                printerInterface.onPrinterClose();

            // Detach our existing connection.
            if (mConnection != null)
                activity.unbindService(mConnection);

            // Cleared after unbinding; any later send returns at its first check.
            mIsBound = false;

            // Pushes whatever the status fields hold. On this path they are not reset, unlike the
            // error and 110 paths.
            CheckDeviceStatusDoUIWork();
        }
    }
    /**
     * Drops the message silently when not bound, when the Service is not connected, or when msg is
     * null. Callers get no result either way.
     */
    public void SendMessageToService(Message msg, String actionInfo) {
        if (mIsBound == false) return;
        if (mService == null) return;
        if (msg == null) return;

        // Both RemoteException, such as a dead Service process, and any other exception are
        // treated the same.
        Boolean isError = false;
        try {
            //---- 送出要傳給 Service 的相關資料----
            //1. 設定回覆訊息處理者
            msg.replyTo = mMessenger;
            //2. 送出給 Service
            mService.send(msg);
        } catch (RemoteException e) {
            isError = true;
        } catch (Exception e) {
            isError = true;
        }

        if(isError){
            // The status is reset before unbinding, so the status pushed by doUnbindPrinterService
            // reflects a closed printer.
            _IsComportOpen = false;
            _IsStatusOK = false;
            _StatusResult = "";
            // False, because the Service cannot be reached to unregister.
            doUnbindPrinterService(false);

        }
    }
    //endregion ----------[ Service bind Init, UnInit, Event ]----------


    //region ---------- [呼叫 Service：註冊Client（Register）、列印（PrintText）指令 ] ----------
    //呼叫 Service 準備「列印文字指令」
    private void CallService_DoPrinterCMD_PrintText(String printeString) {
        //只有 Comport 開啟時才送出「列印文字指令」
        if (_IsComportOpen == false) {
            // _IsComportOpen only turns true from a 150 or 151 message, so text sent before the
            // first status reply is lost.
            return;
        }

        //1. 準備要傳遞的資料
        Bundle bundle = new Bundle();
        // Each command carries the caller's package name under "CallAPPName"; the Service echoes
        // the same key back in status messages.
        String strPackageName = activity.getApplicationContext().getPackageName();
        bundle.putString("CallAPPName", strPackageName);
        bundle.putString("PrintText", printeString);

        //2. 設定呼叫 Service 的方法與相關資料
        Message msg = Message.obtain(
                null,
                IncominHandler.INT_202_DoPrinterCMD_PrintText //==202
        );
        // The Bundle travels in obj rather than setData.
        msg.obj = bundle;

        //3. 開始呼叫 Service
        SendMessageToService(msg,
                "呼叫 Service 執行「文字列印」指令");
    }
    //呼叫 Service 執行「註冊Client（Register）」指令
    private void CallService_RegisterClient() {
        //1. 準備要傳遞的資料
        Bundle bundle = new Bundle();
        String strPackageName = activity.getApplicationContext().getPackageName();
        bundle.putString("CallAPPName", strPackageName);

        //2. 設定呼叫 Service 的方法與相關資料
        Message msg = Message.obtain(
                null,
                IncominHandler.INT_101_RegisterClient //==101
        );
        msg.obj = bundle;

        //3. 開始呼叫 Service
        SendMessageToService(msg,
                "呼叫 Service 傳送「向 Service 註冊」指令");
    }
    //呼叫 Service 執行「取消註冊（UnRegister）」指令
    private void CallService_UnRegisterClient() {
        //1. 準備要傳遞的資料
        Bundle bundle = new Bundle();
        String strPackageName = activity.getApplicationContext().getPackageName();
        bundle.putString("CallAPPName", strPackageName);

        //2. 設定呼叫 Service 的方法與相關資料
        Message msg = Message.obtain(
                null,
                IncominHandler.INT_102_UnRegisterClient //==102
        );
        msg.obj = bundle;

        //3. 開始呼叫 Service
        SendMessageToService(msg,
                "呼叫 Service 傳送「向 Service 取消註冊」指令");
    }
    //呼叫 Service 獲取印表機目前狀態指令
    private void CallService_GetStatus() {
        //1. 準備要傳遞的資料
        Bundle bundle = new Bundle();
        // Same package-name-only payload as registration; the answer arrives asynchronously as a
        // 151 message in IncominHandler.
        String strPackageName = activity.getApplicationContext().getPackageName();
        bundle.putString("CallAPPName", strPackageName);

        //2. 設定呼叫 Service 的方法與相關資料
        Message msg = Message.obtain(
                null,
                IncominHandler.INT_151_GetStatus //==151
        );
        msg.obj = bundle;

        //3. 開始呼叫 Service
        SendMessageToService(msg,
                "呼叫 Service 取得「印表機目前狀態」指令");
    }

    //endregion ---------- [呼叫 Service：註冊Client（Register）、列印（PrintText）指令 ] ----------


    //region ----------[印表機Service狀態區]----------

    //狀態資料
    public Boolean _IsComportOpen = false;
    /**
     * Together with _IsComportOpen, these fields are overwritten by every 150/151 message and
     * reset by a failed send or a 110 close.
     */
    public Boolean _IsStatusOK = false;
    /**
     * -1 means no status type has been received.
     */
    public int _StatusType = -1;
    public String _StatusResult = "";
    /**
     * Null until a status message carries a parseable time, and reset to null when a later one
     * does not.
     */
    Calendar _StatusTime = null;


    //通知狀態變更，並整理狀態文字
    public void CheckDeviceStatusDoUIWork() {
        //---------- 設定狀態區 ----------
        if (printerInterface != null)
            printerInterface.onPrinterStatusChange(_IsComportOpen, _IsStatusOK, _StatusResult, _StatusTime);

        // printerStatus is the status text extended with its update time, built only when both a
        // time and non-empty text exist.
        String printerStatus = _StatusResult;
        //增加狀態更新時間資訊
        if (_StatusTime != null && printerStatus.length() > 0) {
            String strUpdateTimeCHT = "\uFF08\u66F4\u65B0\u6642\u9593\uFF1A";//（更新時間：
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String timeResult = simpleDateFormat.format(_StatusTime.getTime());
            printerStatus += strUpdateTimeCHT + timeResult + "\uFF09";//）
        }
        //---------- 設定狀態區 ----------

    }
    //endregion ----------[印表機Service狀態區]----------

    //region ---------- [呼叫 Service:圖片列印] ----------
    //呼叫 Service 執行「圖片列印」指令
    public void CallService_DoPrinterCMD_PrintImage(byte[] printImageBytes, int lineFeedCount) {
        //1. 準備要傳遞的資料
        Bundle bundle = new Bundle();
        // printImageBytes must be non-null because its length is read. Unlike text printing, this
        // command is not gated on _IsComportOpen.
        String strPackageName = activity.getApplicationContext().getPackageName();
        bundle.putString("CallAPPName", strPackageName);
        bundle.putByteArray("PrintImage", printImageBytes);
        bundle.putInt("ImageSize", printImageBytes.length);
        // lineFeedCount is passed through unchanged for the Service to interpret.
        bundle.putInt("LineFeedCount", lineFeedCount);

        //2. 設定呼叫 Service 的方法與相關資料
        Message msg = Message.obtain(
                null,
                IncominHandler.INT_212_DoPrinterCMD_PrintImage //==212
        );
        msg.obj = bundle;

        //3. 開始呼叫 Service
        SendMessageToService(msg,
                "呼叫 Service 執行「圖片列印」指令");
    }
    //endregion ---------- [呼叫 Service:圖片列印] ----------



    //region ---------- [處理由 Service 主動回覆的訊息] ----------
    static final String PackageName_GTKPrinter_APP = "com.gotaxiking.gtkprinter";//Printer App的包名(Package Name)
    //處理由 Service 主動回覆的訊息
    private class IncominHandler extends Handler {
        /**
         * 150, 151 and 110 arrive from the Service; 101, 102, 151, 202 and 212 are sent to it. 151
         * is used in both directions.
         */
        public static final int INT_150_ServiceNotify_NewStatus = 150;
        public static final int INT_151_GetStatus = 151;
        public static final int INT_110_ServiceNotify_ServiceClose = 110;
        public static final int INT_202_DoPrinterCMD_PrintText = 202;
        public static final int INT_212_DoPrinterCMD_PrintImage = 212;
        public static final int INT_101_RegisterClient = 101;
        public static final int INT_102_UnRegisterClient = 102;
        /**
         * Serializes message processing. Handler delivery is already sequential on one Looper, so
         * this only matters if handleMessage is called from elsewhere.
         */
        private final Object _LockObj = new Object();
        /**
         * Sequence number shown in the status report, starting at 0 and increasing by one per
         * 150/151 message.
         */
        private int _Count = 0;
        /**
         * Once the activity has been collected, every incoming message is ignored.
         */
        private final WeakReference<Activity> _RefPrinterServiceMainActivity;

        public IncominHandler(Activity printerServiceCallbackMainActivity) {
            //以 WeakReference 持有 Activity，以防止記憶體洩漏
            _RefPrinterServiceMainActivity = new WeakReference<>(printerServiceCallbackMainActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                Activity printerServiceCallbackMainActivity = _RefPrinterServiceMainActivity.get();
                if (printerServiceCallbackMainActivity != null) {
                    {
                        //同步處理收到的訊息
                        synchronized (_LockObj) {
                            //開始讀取與執行程式邏輯
                            switch (msg.what) {
                                // 狀態通知（150_NewStatus）    或   狀態回覆（151_GetStatus）
                                case IncominHandler.INT_150_ServiceNotify_NewStatus:
                                // Defaults are used for any key that is missing, and for all of
                                // them when obj is not a Bundle. For example, an empty message
                                // sets the comport closed, the status not OK, the type -1, the
                                // text "" and the time null.
                                case IncominHandler.INT_151_GetStatus:
                                    String ClientPackageName = "";
                                    Boolean IsConnection = false;
                                    Boolean IsWorkStatusOK = false;
                                    int StatusType = -1;
                                    String StatusResult = "";
                                    String StatusTime = "";

                                    if (msg.obj != null) {
                                        if (msg.obj instanceof Bundle) {
                                            Bundle bundle = (Bundle) msg.obj;
                                            if (bundle != null) {
                                                //ClientPackageName
                                                if (bundle.containsKey("CallAPPName")) {
                                                    ClientPackageName = bundle.getString("CallAPPName");
                                                }
                                                //IsConnection
                                                if (bundle.containsKey("IsConnection")) {
                                                    IsConnection = bundle.getBoolean("IsConnection");
                                                }
                                                //IsWorkStatusOK
                                                if (bundle.containsKey("IsStatusOK")) {
                                                    IsWorkStatusOK = bundle.getBoolean("IsStatusOK");
                                                }
                                                //StatusType
                                                if (bundle.containsKey("StatusType")) {
                                                    StatusType = bundle.getInt("StatusType");
                                                }
                                                //StatusResult
                                                if (bundle.containsKey("StatusResult")) {
                                                    StatusResult = bundle.getString("StatusResult");
                                                }
                                                //StatusTime
                                                if (bundle.containsKey("StatusTime")) {
                                                    StatusTime = bundle.getString("StatusTime");
                                                }
                                            }
                                        }
                                    }

                                    // The shared fields are replaced, not merged, so a partial
                                    // Bundle clears values an earlier message had set.
                                    _IsComportOpen = IsConnection;
                                    _IsStatusOK = IsWorkStatusOK;
                                    _StatusResult = StatusResult;
                                    _StatusType = StatusType;
                                    Calendar tempStatusTime = null;
                                    if(StatusTime.length() > 0){
                                        try{
                                            // The Service's time must be exactly the 14-digit
                                            // yyyyMMddHHmmss form. A parse failure leaves the time
                                            // null instead of aborting the message.
                                            SimpleDateFormat myFormater_SimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                                            Date dateResult = myFormater_SimpleDateFormat.parse(StatusTime);
                                            if(dateResult != null){
                                                tempStatusTime = Calendar.getInstance();
                                                tempStatusTime.setTime(dateResult);
                                            }
                                        } catch (Exception eeeee){
                                            tempStatusTime = null;
                                        }
                                    }
                                    _StatusTime = tempStatusTime;


                                    // A multi-line report with the source, sequence number,
                                    // comport state, OK flag, text and reformatted time, delivered
                                    // as one onPrinterTextResult call.
                                    String testShowMsg = "";
                                    String toastMsg = "";
                                    if (msg.what == IncominHandler.INT_150_ServiceNotify_NewStatus) {
                                        toastMsg = "收到「狀態通知」";
                                        testShowMsg += toastMsg + "\r\n";
                                        testShowMsg += "來源：" + ClientPackageName + "（150_NewStatus）" + "\r\n";
                                    } else if (msg.what == IncominHandler.INT_151_GetStatus) {
                                        toastMsg = "收到「狀態回覆」";
                                        testShowMsg += toastMsg + "\r\n";
                                        testShowMsg += "來源：" + ClientPackageName + "（151_GetStatus）" + "\r\n";
                                    }

                                    testShowMsg += "流水號：" + String.valueOf(_Count++) + "\r\n";
                                    testShowMsg += "Comport開啟：" + IsConnection + "\r\n";
                                    testShowMsg += "狀態OK：" + IsWorkStatusOK + "\r\n";
                                    testShowMsg += "狀態文字：" + StatusResult + "\r\n";
                                    testShowMsg += "狀態時間：";
                                    if(tempStatusTime != null) {
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                        testShowMsg += simpleDateFormat.format(tempStatusTime.getTime());
                                    }
                                    // The listener gets the text report first, then the structured
                                    // status through CheckDeviceStatusDoUIWork.
                                    if (printerInterface != null)
                                        printerInterface.onPrinterTextResult(testShowMsg);

                                    //Service 更新狀態後，通知更新狀態資訊
                                    CheckDeviceStatusDoUIWork();


                                    break;
                                //Service 通知 Client：Service 已結束
                                case IncominHandler.INT_110_ServiceNotify_ServiceClose:

                                    // The status is reset before unbinding so the closing status
                                    // push shows the printer as closed; the Service is not told,
                                    // as it is already ending.
                                    _IsComportOpen = false;
                                    _IsStatusOK = false;
                                    _StatusResult = "";
                                    doUnbindPrinterService(false);

                                    break;

                                // Other codes fall to the default Handler behaviour.
                                default:
                                    super.handleMessage(msg);
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }


    //endregion ---------- [處理由 Service 主動回覆的訊息] ----------

}
