/*
 * A point-of-sale screen: the user keys in an amount, scans a buyer's QR code, and charges the
 * buyer through the shared EZPayment instance ezp; earlier charges can then be queried, cancelled
 * or refunded. onCreate loads the SDK configuration from a directory under external storage, binds
 * the keypad and action buttons, and applies day or night colours. Every SDK call runs on its own
 * worker thread, which posts a progress dialog, waits one second, calls ezp, builds a
 * tab-separated key/value message and posts a ShowMsg before closing the progress. Each successful
 * payment is saved as one file per order number under Transaction_History; showHistory reads these
 * files back, and the cancel, refund and refundable-query threads rewrite them through
 * UpdateStatus.
 */
package com.torvavo.apk.payment;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ByteArrayBufferObj;
import com.quarera.ezpayment.core.EZPayment;

import fennonix.objs.POSSDKCancelRequest;
import fennonix.objs.POSSDKCancelResponse;
import fennonix.objs.POSSDKQueryForexRequest;
import fennonix.objs.POSSDKQueryForexResponse;
import fennonix.objs.POSSDKQueryRefundableActionsRequest;
import fennonix.objs.POSSDKQueryRefundableActionsResponse;
import fennonix.objs.POSSDKQueryRequest;
import fennonix.objs.POSSDKQueryResponse;
import fennonix.objs.POSSDKRefundRequest;
import fennonix.objs.POSSDKRefundResponse;

import taldanor.objs.POSSDKPaymentRequest;
import taldanor.objs.POSSDKPaymentResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * baseActivity, progresshandler, CloseProgress, text_Black and text_Light_Gray are not declared in
 * this class, so they are inherited from BaseActivity. The worker threads below use
 * progresshandler for the progress dialog and the static handler for results.
 */
public class UDActivity extends BaseActivity {
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that first
     * initialises this class. It is static, so it is shared by every instance. Worker threads post
     * ShowMsg, ShowToast, PaymentHistory and the field reset through it.
     */
    public static Handler handler = new Handler();
    /**
     * Appended to the storage root and Tcpservice.SDPath to form the SDK configuration directory.
     * The per-order Transaction_History folder sits inside this same directory, so changing it
     * moves both.
     */
    public static String CFG_PATH = "/UDEZPayment/";
    //控制項
    LinearLayout udLinearLayout = null;
    /**
     * Holds the amount as text. The keypad listeners edit it character by character and treat "0"
     * as the empty state. The payment button and doQueryForex read it, and a successful payment
     * resets it to "0".
     */
    TextView txtUDMoney = null;
    TextView txtUDBuyerIDTitle = null;
    /**
     * Filled with the scanned QR contents in onActivityResult. The payment button refuses to start
     * while it is empty, and a successful payment clears it again.
     */
    TextView txtUDBuyerID = null;
    TextView txtUDQRCode = null;
    TextView txtUDSelectBtn = null;
    Button btPush0 = null;
    Button btPush1 = null;
    Button btPush2 = null;
    Button btPush3 = null;
    Button btPush4 = null;
    Button btPush5 = null;
    Button btPush6 = null;
    Button btPush7 = null;
    Button btPush8 = null;
    Button btPush9 = null;
    Button btPushBackspace = null;
    Button btPushClear = null;
    Button btUDQR = null;
    Button btUDPayment = null;
    Button btUDQueryForEx = null;
    Button btUDTransactionHistory = null;
    Button btUDSelfTest = null;
    Button btUDCheckAccount = null;
    Button btUDRefundable = null;
    /**
     * Filled again later in onCreate. The payment dialog uses widthPixels to give its custom view
     * a minimum width of 90% of the screen.
     */
    DisplayMetrics dm = null;
    int width = 0;
    int height = 0;
    /**
     * One SDK object is shared by the UI and every worker thread. onCreate must call init with the
     * configuration path and setTermID before any payment, query, cancel or refund call reaches
     * it.
     */
    EZPayment ezp = new EZPayment();
    /**
     * Overwritten with a fresh timestamp each time the payment button is pressed, so the default
     * set at the end of onCreate only lasts until the first payment attempt.
     */
    String strOrderID = "";
    String strConfigPath = "";
    /**
     * Read from the "UDEZPayment" shared preferences under "DeviceID". An empty string is the
     * result when the key was never stored.
     */
    String strDeviceID = "";
    /**
     * Keeps at most one payment confirmation dialog. Both the payment button and the dialog's own
     * buttons dismiss it and set it to null before acting.
     */
    AlertDialog alertPrepare = null;
    /**
     * Request code passed to startActivityForResult in QRScanf; onActivityResult only handles
     * results carrying this same value.
     */
    int ZXING_SCANCode = 98;

    //--數字輸入
    private Button.OnClickListener numClick = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Appends the pressed button's label to the amount after several guards. Example:
            // "12.3" plus "4" gives "12.34"; a further "5" is then refused because the part after
            // the point already has two digits.
            if (v instanceof Button) {
                Button bt = (Button) v;
                String strText = bt.getText().toString();
                String strMoney = txtUDMoney.getText().toString();
                int intPoint = strMoney.indexOf(".");
                if (strText.length() > 0) {
                    // A second decimal point is ignored, so the amount never contains more than
                    // one.
                    if(strText.equals(".") && intPoint !=-1) return;
                    // Caps the integer part at eight digits. "9999999" plus "9" parses to
                    // 99999999, which is not above 9.9999999E07, so it is accepted; one more digit
                    // gives 999999999 and is refused.
                    if(Double.parseDouble(strMoney+strText) > 9.9999999E07) return;
                    // split drops trailing empty parts, so "12." yields a single element and
                    // digits may still follow the point. "12.3" yields ["12","3"].
                    String[] strArray = strMoney.split("\\.");
                    if(strArray.length>=2 && strArray[1].length()==2) return;
                    // Replaces the resting "0" instead of appending to it, so "0" plus "5" becomes
                    // "5" rather than "05", while "0" plus "." becomes "0.".
                    if(strMoney.equals("0") && !strText.equals(".")) {
                        txtUDMoney.setText(strText);
                    }else{
                        txtUDMoney.setText(strMoney + strText);
                    }
                }
            }
        }
    };

    //--退位鍵
    private Button.OnClickListener backspaceClick = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Never leaves the field empty: a one-character value falls back to "0", and "0"
            // itself is left alone. Example: "12.3" becomes "12.", then "12", then "1", then "0".
            String strText = txtUDMoney.getText().toString();
            if (!strText.equals("0")) {
                if (strText.length() == 1) {
                    txtUDMoney.setText("0");
                } else {
                    txtUDMoney.setText(strText.substring(0, strText.length() - 1));
                }
            }
        }
    };

    //--清除鍵
    private Button.OnClickListener clearClick = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resets to the same "0" resting value that numClick and backspaceClick treat as
            // empty.
            txtUDMoney.setText("0");
        }
    };

    //--UD History
    AlertDialog alertHistory = null;
    /**
     * Order matters here: the configuration directory is checked and the SDK is initialised first,
     * then the layout is inflated and views are bound, listeners are attached, a default order ID
     * is chosen, and finally the day or night colours are applied to the views bound above.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The storage root is the external storage directory unless Tcpservice.strExternalFilesDir
        // is non-empty. showHistory and every worker thread repeat this same rule, so they all
        // resolve the same folders.
        File SDCardpath = Environment.getExternalStorageDirectory();
        String strSDPath = SDCardpath.getAbsolutePath();

        if(!Tcpservice.strExternalFilesDir.equals(""))
            strSDPath = Tcpservice.strExternalFilesDir;

        File file = new File(strSDPath + Tcpservice.SDPath + CFG_PATH);
        // The configuration directory must exist and hold at least one file. Otherwise finish() is
        // called; that only schedules the close, so the rest of onCreate still runs and binds the
        // views.
        if (file.exists() && file.listFiles().length>0) {
            strConfigPath = file.getAbsolutePath();
            try {
                // Any exception from reading the device ID or initialising the SDK is swallowed,
                // so the screen still opens and later SDK calls report their own errors.
                strDeviceID = getSharedPreferences("UDEZPayment", 0).getString("DeviceID", "");
                ezp.init(strConfigPath);
                ezp.setTermID(strDeviceID);
            } catch (Exception e) {
            }
        } else {
            finish();
        }

        // Both layouts must define every view ID looked up below, because the findViewById results
        // are used without null checks when listeners and colours are set.
        if(!Tcpservice.isPort) setContentView(R.layout.udlayout2); //橫
        else setContentView(R.layout.udlayout); //直
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //--控制項初始
        udLinearLayout = findViewById(R.id.udLinearLayout);
        txtUDMoney = findViewById(R.id.txtUDMoney);
        txtUDBuyerIDTitle = findViewById(R.id.txtUDBuyerIDTitle);
        txtUDBuyerID = findViewById(R.id.txtUDBuyerID);
        txtUDQRCode = findViewById(R.id.txtUDQRCode);
        txtUDSelectBtn = findViewById(R.id.txtUDSelectBtn);
        btPush0 = findViewById(R.id.btPush0);
        btPush1 = findViewById(R.id.btPush1);
        btPush2 = findViewById(R.id.btPush2);
        btPush3 = findViewById(R.id.btPush3);
        btPush4 = findViewById(R.id.btPush4);
        btPush5 = findViewById(R.id.btPush5);
        btPush6 = findViewById(R.id.btPush6);
        btPush7 = findViewById(R.id.btPush7);
        btPush8 = findViewById(R.id.btPush8);
        btPush9 = findViewById(R.id.btPush9);
        btPushBackspace = findViewById(R.id.btPushBackspace);
        btPushClear = findViewById(R.id.btPushClear);
        btUDQR = findViewById(R.id.btUDQR);
        btUDPayment = findViewById(R.id.btUDPayment);
        btUDQueryForEx = findViewById(R.id.btUDQueryForEx);
        btUDTransactionHistory = findViewById(R.id.btUDTransactionHistory);
        btUDSelfTest = findViewById(R.id.btUDSelfTest);
        btUDCheckAccount = findViewById(R.id.btUDCheckAccount);
        btUDRefundable = findViewById(R.id.btUDRefundable);
        // All ten digit keys share one listener, which works out the digit from the label of the
        // button that was pressed.
        btPush0.setOnClickListener(numClick);
        btPush1.setOnClickListener(numClick);
        btPush2.setOnClickListener(numClick);
        btPush3.setOnClickListener(numClick);
        btPush4.setOnClickListener(numClick);
        btPush5.setOnClickListener(numClick);
        btPush6.setOnClickListener(numClick);
        btPush7.setOnClickListener(numClick);
        btPush8.setOnClickListener(numClick);
        btPush9.setOnClickListener(numClick);
        btPushBackspace.setOnClickListener(backspaceClick);
        btPushClear.setOnClickListener(clearClick);
        btUDQR.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                QRScanf();
            }
        });
        // Builds and shows a confirmation dialog holding the order details. The charge itself only
        // starts from the dialog's payment button.
        btUDPayment.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses any earlier confirmation dialog so that only one is ever showing.
                if(alertPrepare!=null){
                    alertPrepare.dismiss();
                    alertPrepare=null;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
                builder.setTitle("通知");
                View custView = LayoutInflater.from(baseActivity).inflate(R.layout.udpreparelayout, null);
                custView.setMinimumWidth((int) (dm.widthPixels * 0.9));
                builder.setView(custView);

                TextView txtUDPrepareMsg = (TextView) custView.findViewById(R.id.txtUDPrepareMsg);
                Button btUDPreparePayment = (Button) custView.findViewById(R.id.btUDPreparePayment);
                Button btUDPrepareCancel = (Button) custView.findViewById(R.id.btUDPrepareCancel);

                Date date = new Date();
                // yyMMddHHmmss gives 12 digits. SS prints the milliseconds padded to at least two
                // digits, so 7 ms gives "07" and 123 ms gives "123". substring(0, 14) keeps
                // exactly 14 characters in both cases.
                strOrderID = new SimpleDateFormat("yyMMddHHmmssSS").format(date).substring(0, 14);
                // Final copies are taken now so the request uses the values shown in the dialog,
                // even if the fields change before the payment button is pressed.
                final String strOrderNo = strOrderID;
                final String strOrderBuyerID = txtUDBuyerID.getText().toString();
                final String strOrderAmount = txtUDMoney.getText().toString();
                // Returns before the dialog is created, so nothing is shown except the toast.
                if(strOrderBuyerID.equals("")) {
                    Toast.makeText(baseActivity, "請先掃描二維條碼", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Rejects an empty amount and the resting value "0". Integer.parseInt parses the
                // text as a whole number before it is compared with zero.
                if(strOrderAmount.equals("") || Integer.parseInt(strOrderAmount)<=0){
                    Toast.makeText(baseActivity, "請輸入金額", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Formatted from the same Date as the order number, so the order number and the
                // displayed time agree.
                final String strOrderDT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
                final String strOrderTitle = "車輛隊編:" + Tcpservice.CallNo;
                String strMsg = "交易編號:" + strOrderNo + "\n";
                strMsg += "消費者條碼:" + strOrderBuyerID + "\n";
                strMsg += "交易時間:" + strOrderDT + "\n";
                strMsg += "交易金額:" + strOrderAmount + "\n";
                strMsg += "交易幣別:TWD" + "\n";
                strMsg += strOrderTitle + "\n";
                // trim removes the final newline left by the last line appended.
                txtUDPrepareMsg.setText(strMsg.trim());

                // One listener serves both dialog buttons. Either button closes the dialog, but
                // only the payment button builds a request and starts PaymentThread; the cancel
                // button just closes.
                View.OnClickListener btPrepareClick = new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(alertPrepare!=null){
                            alertPrepare.dismiss();
                            alertPrepare=null;
                        }
                        if (v instanceof Button) {
                            Button bt = (Button) v;
                            if (bt.equals(btUDPreparePayment)) {
                                POSSDKPaymentRequest req = new POSSDKPaymentRequest();
                                req.setBuyerID(strOrderBuyerID);
                                req.setOrderNo(strOrderNo);
                                req.setOrderDT(strOrderDT);
                                req.setOrderAmount(strOrderAmount);
                                req.setOrderCurrency("TWD");
                                req.setOrderTitle(strOrderTitle);
                                // Latitude and longitude are only set when Tcpservice.mlocation
                                // holds a fix; otherwise the request is sent without them.
                                if(Tcpservice.mlocation != null){
                                    Location location = Tcpservice.mlocation;
                                    req.setOrderLatitude(String.valueOf(location.getLatitude()));
                                    req.setOrderLongitude(String.valueOf(location.getLongitude()));
                                }
                                PaymentThread paymentThread = new PaymentThread(req);
                                paymentThread.start();
                            }
                        }
                    }
                };

                btUDPreparePayment.setOnClickListener(btPrepareClick);
                btUDPrepareCancel.setOnClickListener(btPrepareClick);

                alertPrepare = builder.create();
                alertPrepare.show();
            }
        });
        // Runs the account check off the UI thread; the result is shown as a toast of "true" or
        // "false".
        btUDCheckAccount.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckAccountThread checkAccountThread = new CheckAccountThread();
                checkAccountThread.start();
            }
        });
        btUDQueryForEx.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                doQueryForex();
            }
        });
        btUDTransactionHistory.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHistory();
            }
        });

        // Starts from Tcpservice.MissionOrderID when it has exactly 14 characters. Otherwise a
        // timestamp is used, formatted without the substring, so it has 14 characters when the
        // milliseconds are below 100 and 15 otherwise.
        strOrderID = Tcpservice.MissionOrderID;
        if(strOrderID.length()!=14) strOrderID = new SimpleDateFormat("yyMMddHHmmssSS").format(new Date());
        // Metrics are read again, and the pixel width and height are kept in fields.
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
        strDeviceID = getSharedPreferences("UDEZPayment", 0).getString("DeviceID", "");

        // Helper.isNightMode picks the colour scheme. An exception here leaves the default colours
        // from the layout.
        try {
            boolean blnNight = Helper.isNightMode();
            if (blnNight) NightMode();
            else DayMode();
        } catch (Exception e) {
        }
    }

    /**
     * Gives every keypad and action button the light drawable and black text, colours the buyer
     * and label texts to match, and restores the background picture.
     */
    @Override
    public void DayMode() {
        super.DayMode();
        int intButtonResource = R.drawable.view_light;
        //--控制項初始
        btPush0.setBackgroundResource(intButtonResource);
        btPush0.setTextColor(text_Black);
        btPush1.setBackgroundResource(intButtonResource);
        btPush1.setTextColor(text_Black);
        btPush2.setBackgroundResource(intButtonResource);
        btPush2.setTextColor(text_Black);
        btPush3.setBackgroundResource(intButtonResource);
        btPush3.setTextColor(text_Black);
        btPush4.setBackgroundResource(intButtonResource);
        btPush4.setTextColor(text_Black);
        btPush5.setBackgroundResource(intButtonResource);
        btPush5.setTextColor(text_Black);
        btPush6.setBackgroundResource(intButtonResource);
        btPush6.setTextColor(text_Black);
        btPush7.setBackgroundResource(intButtonResource);
        btPush7.setTextColor(text_Black);
        btPush8.setBackgroundResource(intButtonResource);
        btPush8.setTextColor(text_Black);
        btPush9.setBackgroundResource(intButtonResource);
        btPush9.setTextColor(text_Black);
        btPushBackspace.setBackgroundResource(intButtonResource);
        btPushBackspace.setTextColor(text_Black);
        btPushClear.setBackgroundResource(intButtonResource);
        btPushClear.setTextColor(text_Black);
        btUDQR.setBackgroundResource(intButtonResource);
        btUDQR.setTextColor(text_Black);
        btUDPayment.setBackgroundResource(intButtonResource);
        btUDPayment.setTextColor(text_Black);
        btUDQueryForEx.setBackgroundResource(intButtonResource);
        btUDQueryForEx.setTextColor(text_Black);
        btUDTransactionHistory.setBackgroundResource(intButtonResource);
        btUDTransactionHistory.setTextColor(text_Black);
        btUDSelfTest.setBackgroundResource(intButtonResource);
        btUDSelfTest.setTextColor(text_Black);
        btUDCheckAccount.setBackgroundResource(intButtonResource);
        btUDCheckAccount.setTextColor(text_Black);
        btUDRefundable.setBackgroundResource(intButtonResource);
        btUDRefundable.setTextColor(text_Black);
        txtUDBuyerIDTitle.setTextColor(text_Black);
        txtUDBuyerID.setTextColor(text_Black);
        txtUDQRCode.setTextColor(text_Black);
        txtUDSelectBtn.setTextColor(text_Black);
        udLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);
    }

    /**
     * Mirrors DayMode over the same views, so switching modes in either direction fully overwrites
     * the previous colours. The root background becomes a fixed colour value instead of the
     * picture.
     */
    @Override
    public void NightMode() {
        super.NightMode();
        int intButtonResource = R.drawable.view_dark;
        //--控制項初始
        btPush0.setBackgroundResource(intButtonResource);
        btPush0.setTextColor(text_Light_Gray);
        btPush1.setBackgroundResource(intButtonResource);
        btPush1.setTextColor(text_Light_Gray);
        btPush2.setBackgroundResource(intButtonResource);
        btPush2.setTextColor(text_Light_Gray);
        btPush3.setBackgroundResource(intButtonResource);
        btPush3.setTextColor(text_Light_Gray);
        btPush4.setBackgroundResource(intButtonResource);
        btPush4.setTextColor(text_Light_Gray);
        btPush5.setBackgroundResource(intButtonResource);
        btPush5.setTextColor(text_Light_Gray);
        btPush6.setBackgroundResource(intButtonResource);
        btPush6.setTextColor(text_Light_Gray);
        btPush7.setBackgroundResource(intButtonResource);
        btPush7.setTextColor(text_Light_Gray);
        btPush8.setBackgroundResource(intButtonResource);
        btPush8.setTextColor(text_Light_Gray);
        btPush9.setBackgroundResource(intButtonResource);
        btPush9.setTextColor(text_Light_Gray);
        btPushBackspace.setBackgroundResource(intButtonResource);
        btPushBackspace.setTextColor(text_Light_Gray);
        btPushClear.setBackgroundResource(intButtonResource);
        btPushClear.setTextColor(text_Light_Gray);
        btUDQR.setBackgroundResource(intButtonResource);
        btUDQR.setTextColor(text_Light_Gray);
        btUDPayment.setBackgroundResource(intButtonResource);
        btUDPayment.setTextColor(text_Light_Gray);
        btUDQueryForEx.setBackgroundResource(intButtonResource);
        btUDQueryForEx.setTextColor(text_Light_Gray);
        btUDTransactionHistory.setBackgroundResource(intButtonResource);
        btUDTransactionHistory.setTextColor(text_Light_Gray);
        btUDSelfTest.setBackgroundResource(intButtonResource);
        btUDSelfTest.setTextColor(text_Light_Gray);
        btUDCheckAccount.setBackgroundResource(intButtonResource);
        btUDCheckAccount.setTextColor(text_Light_Gray);
        btUDRefundable.setBackgroundResource(intButtonResource);
        btUDRefundable.setTextColor(text_Light_Gray);
        txtUDBuyerIDTitle.setTextColor(text_Light_Gray);
        txtUDBuyerID.setTextColor(text_Light_Gray);
        txtUDQRCode.setTextColor(text_Light_Gray);
        txtUDSelectBtn.setTextColor(text_Light_Gray);
        udLinearLayout.setBackgroundColor(-15658735);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only results for ZXING_SCANCode are handled. Results for other request codes, such as
        // the 0 used by ShowMsg, pass through untouched.
        if (requestCode == ZXING_SCANCode) {
            if (resultCode == RESULT_OK) {
                // With RESULT_OK the scanner returns its text under "SCAN_RESULT", and that text
                // becomes the buyer ID used by the next payment.
                String contents = intent.getStringExtra("SCAN_RESULT");
                Tcpservice.LogE("QRScan", contents);
                try {
                    txtUDBuyerID.setText(contents);
                } catch (Exception e) {
                }
            } else {
                // Any other result code, including a cancelled scan, is only logged, and the buyer
                // ID keeps its previous value.
                Tcpservice.LogE("QRScan", String.valueOf(resultCode));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Asks the package manager whether any activity handles the scan action. If none does, it
     * opens the store page for the scanner package and shows a toast. Otherwise it starts the
     * scanner restricted to QR codes and waits for onActivityResult. Exceptions, such as no
     * activity handling the store link, are swallowed.
     */
    private void QRScanf() {
        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            PackageManager pm = getPackageManager();
            List<ResolveInfo> resList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resList.size() == 0) {
                String appPackageName = "com.google.zxing.client.android";
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                startActivity(intent);
                Toast.makeText(baseActivity, "請先安裝條碼掃描器", Toast.LENGTH_SHORT).show();
            } else {
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                startActivityForResult(intent, ZXING_SCANCode);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on a new thread. It asks the SDK to convert the keyed amount to USD, passing the
     * literal "Taxi" and the scanned buyer ID with the request, and then shows the rate and the
     * converted amount through ShowMsg.
     */
    public void doQueryForex() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ShowProgress showProgress = new ShowProgress(baseActivity, "請稍後", "查詢中...");
                progresshandler.post(showProgress);
                try {
                    // The SDK call only starts one second after the progress dialog is posted; an
                    // interruption just shortens the wait.
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                POSSDKQueryForexRequest req = new POSSDKQueryForexRequest();
                try {
                    req.setAmount(txtUDMoney.getText().toString());
                    req.setCurrency("USD");
                    POSSDKQueryForexResponse resp = ezp.queryForex(req, "Taxi", txtUDBuyerID.getText().toString());

                    String strMsg = "";
                    if (resp != null) {
                        Tcpservice.LogE("QueryForexError", ezp.getErrorReason());
                        Tcpservice.LogE("QueryForex", String.valueOf(resp.isSuccess()));
                        // "S" builds the success text and "F" only logs the error description. A
                        // null or any other status leaves strMsg empty, so the generic failure
                        // text is shown.
                        String strStatus = resp.getStatus();
                        if (strStatus != null) {
                            if (strStatus.equals("S")) {
                                Tcpservice.LogE("Rate", resp.getExchangeRate());
                                Tcpservice.LogE("Amount", resp.getExchangeAmount());
                                String strRate = resp.getExchangeRate();
                                String strAmount = resp.getExchangeAmount();
                                try {
                                    // Rounds the converted amount to three decimals, half-up.
                                    // Example: "3.14159" becomes 3.142 and "0.0005" becomes 0.001;
                                    // String.valueOf drops trailing zeros, so "2.5000" shows as
                                    // 2.5. If parsing fails, the raw string is shown.
                                    double dAmount = Double.parseDouble(strAmount);
                                    BigDecimal bd = BigDecimal.valueOf(dAmount);
                                    bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
                                    strAmount = String.valueOf(bd.doubleValue());
                                } catch (Exception e) {
                                }
                                strMsg = "匯率:" + strRate;
                                strMsg += "\n換算金額:" + strAmount + " USD";
                                strMsg += "\n匯率查詢成功";
                            } else if (strStatus.equals("F")) {
                                Tcpservice.LogE("QueryForex ErrorDesc", resp.getErrorDesc());
                            }
                        }
                    } else {
                        Tcpservice.LogE("QueryForexError", ezp.getErrorReason());
                    }
                    // Any path that produced no text falls back to one failure message, so the
                    // user always gets a ShowMsg unless an exception was thrown.
                    if (strMsg.equals("")) strMsg = "匯率查詢失敗";
                    ShowMsg showMsg = new ShowMsg(strMsg);
                    handler.post(showMsg);
                } catch (Exception e) {
                    // On an exception no message is posted, only the SDK's error reason is logged;
                    // the progress dialog is still closed below.
                    Tcpservice.LogE("QueryForexError", ezp.getErrorReason());
                }
                progresshandler.post(CloseProgress);
            }
        };
        Thread thread = new Thread(r);
        thread.start();
    }

    /**
     * Reads every file in Transaction_History on a worker thread. Each file becomes one Bundle of
     * key/value lines, and the list is handed to PaymentHistory on the handler thread, or a toast
     * is shown when nothing was read.
     */
    private void showHistory() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ShowProgress showProgress = new ShowProgress(baseActivity, "請稍後", "交易記錄查詢中...");
                progresshandler.post(showProgress);
                List<Bundle> listBundle = new ArrayList<>();
                try {
                    Thread.sleep(1000);
                    // Records are only read while external storage is mounted; otherwise the list
                    // stays empty and the toast is shown.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        File SDCardpath = Environment.getExternalStorageDirectory();
                        String strSDPath = SDCardpath.getAbsolutePath();
                        if(!Tcpservice.strExternalFilesDir.equals(""))
                            strSDPath = Tcpservice.strExternalFilesDir;
                        File myDataPath = new File(strSDPath + Tcpservice.SDPath + CFG_PATH + "Transaction_History/");
                        // listFiles returns null when the folder does not exist; the loop then
                        // throws, the catch below swallows it, and the empty list leads to the
                        // toast.
                        for (File file : myDataPath.listFiles()) {
                            FileInputStream input = new FileInputStream(file);
                            ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);
                            // Reads in 1024-byte chunks until read returns -1 at end of file. The
                            // loop also stops on a 0 return.
                            while (true) {
                                byte[] readByte = new byte[1024];
                                int iRead = input.read(readByte);
                                if (iRead <= 0) break;
                                byteArray.append(readByte, 0, iRead);
                            }
                            input.close();
                            // Decodes with the platform default charset, which must match the one
                            // used when PaymentThread and UpdateStatus wrote the file.
                            String strRead = new String(byteArray.toByteArray());
                            String[] strArray = strRead.split("\n");
                            Bundle bundle = new Bundle();
                            for (String strLine : strArray) {
                                String[] strSubArray = strLine.split("\t");
                                // Lines without a tab are skipped, and only the first two
                                // tab-separated fields are used. A repeated key keeps its last
                                // value.
                                if (strSubArray.length >= 2) {
                                    String strKey = strSubArray[0];
                                    String strValue = strSubArray[1];
                                    bundle.putString(strKey, strValue);
                                }
                            }
                            // Inserting at index 0 reverses the order listFiles returned, and the
                            // platform does not define that order.
                            listBundle.add(0,bundle);
                        }
                    }
                } catch (Exception e) {
                }
                if (listBundle.size() > 0) {
                    PaymentHistory paymentHistory = new PaymentHistory(listBundle);
                    handler.post(paymentHistory);
                } else {
                    ShowToast showToast = new ShowToast(baseActivity, "無任何交易記錄");
                    handler.post(showToast);
                }
                progresshandler.post(CloseProgress);
            }


        };
        Thread thread = new Thread(r);
        thread.start();
    }

    /**
     * Merges newBundle into the key/value lines already in the file and rewrites the whole file.
     * Keys present in both take the new value. Example: a file "A\t1\nB\t2" with new {B:3, C:4} is
     * rewritten as A 1, B 3 and C 4. A missing file is left missing, so nothing is recorded for an
     * order that was never saved. Errors are swallowed.
     */
    private void UpdateStatus(File file, Bundle newBundle) {
        try {
            if (file.exists()) {
                FileInputStream input = new FileInputStream(file);
                ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);
                while (true) {
                    byte[] readByte = new byte[1024];
                    int iRead = input.read(readByte);
                    if (iRead <= 0) break;
                    byteArray.append(readByte, 0, iRead);
                }
                input.close();
                String strRead = new String(byteArray.toByteArray());
                String[] strArray = strRead.split("\n");
                Bundle bundle = new Bundle();
                // Uses the same parsing rule as showHistory: a tab separates key from value, and
                // lines without a tab are dropped.
                for (String strLine : strArray) {
                    String[] strSubArray = strLine.split("\t");
                    if (strSubArray.length >= 2) {
                        String strKey = strSubArray[0];
                        String strValue = strSubArray[1];
                        bundle.putString(strKey, strValue);
                    }
                }
                for (String strKey : newBundle.keySet()) {
                    if (newBundle.containsKey(strKey)) {
                        String strValue = newBundle.getString(strKey);
                        if (bundle.containsKey(strKey)) bundle.remove(strKey);
                        bundle.putString(strKey, strValue);
                    }
                }
                // Lines are written in the Bundle's keySet order, which need not match the
                // original line order of the file.
                String strWrite = "";
                for (String strKey : bundle.keySet()) {
                    if (bundle.containsKey(strKey)) {
                        String strValue = bundle.getString(strKey);
                        strWrite += strKey + "\t" + strValue + "\n";
                    }
                }
                // Opening the stream truncates the file, so the merged content fully replaces the
                // old content.
                FileOutputStream output = new FileOutputStream(file);
                // trim removes the trailing newline after the last line, matching how
                // PaymentThread writes a record without a final newline.
                output.write(strWrite.trim().getBytes());
                output.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Renders one history record per row from the Bundles built by showHistory. The list reference
     * is shared with PaymentHistory, so a row's position also indexes the record that a tap acts
     * on.
     */
    class TransactionAdapter extends ArrayAdapter<Bundle> {
        private LayoutInflater inflater = null;
        List<Bundle> list = new ArrayList<>();

        public TransactionAdapter(Context context, List<Bundle> list) {
            super(context, R.layout.udtransactionlayout, list);
            inflater = LayoutInflater.from(context);
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout UDTransactionLinearLayout;
            // The inflated row's inner LinearLayout is stored as the view tag, so a recycled row
            // skips the first lookup; the TextViews are still looked up on every call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.udtransactionlayout, null);
                UDTransactionLinearLayout = (LinearLayout) convertView.findViewById(R.id.UDTransactionLinearLayout);
                convertView.setTag(UDTransactionLinearLayout);
            } else {
                UDTransactionLinearLayout = (LinearLayout) convertView.getTag();
            }
            TextView txtUDTransactionStatus = (TextView) UDTransactionLinearLayout.findViewById(R.id.txtUDTransactionStatus);
            TextView txtUDTransactionOrderNo = (TextView) UDTransactionLinearLayout.findViewById(R.id.txtUDTransactionOrderNo);
            TextView txtUDTransactionOrderDT = (TextView) UDTransactionLinearLayout.findViewById(R.id.txtUDTransactionOrderDT);
            TextView txtUDTransactionOrderAmount = (TextView) UDTransactionLinearLayout.findViewById(R.id.txtUDTransactionOrderAmount);
            TextView txtUDTransactionBankOrderDT = (TextView) UDTransactionLinearLayout.findViewById(R.id.txtUDTransactionBankOrderDT);
            TextView txtUDTransactionIndex = (TextView) UDTransactionLinearLayout.findViewById(R.id.txtUDTransactionIndex);

            Bundle bundle = list.get(position);
            String strStatus = "";
            final String strOrderNo;
            String strOrderNo1 = "";
            String strOrderDT = "";
            String strOrderAmount = "";
            String strBankOrderDT = "";
            // Missing keys show as empty text after the label rather than failing.
            if (bundle.containsKey("交易狀態")) strStatus = bundle.getString("交易狀態");

            if (bundle.containsKey("特店交易編號")) strOrderNo1 = bundle.getString("特店交易編號");
            strOrderNo = strOrderNo1;

            if (bundle.containsKey("特店交易時間")) strOrderDT = bundle.getString("特店交易時間");
            // A bank time that contains no "/" is treated as packed digits and sliced into
            // yyyy/MM/dd HH:mm:ss. Parts beyond the string's length stay empty, so an 8-digit
            // value gives the date followed by " ::".
            if (bundle.containsKey("銀行交易時間")) {
                strBankOrderDT = bundle.getString("銀行交易時間");
                if (strBankOrderDT.indexOf("/") == -1) {
                    String strYear = "", strMonth = "", strDay = "", strHour = "", strMin = "", strSec = "";
                    if (strBankOrderDT.length() >= 4)
                        strYear = strBankOrderDT.substring(0, 4);
                    if (strBankOrderDT.length() >= 6)
                        strMonth = strBankOrderDT.substring(4, 6);
                    if (strBankOrderDT.length() >= 8)
                        strDay = strBankOrderDT.substring(6, 8);
                    if (strBankOrderDT.length() >= 10)
                        strHour = strBankOrderDT.substring(8, 10);
                    if (strBankOrderDT.length() >= 12)
                        strMin = strBankOrderDT.substring(10, 12);
                    if (strBankOrderDT.length() >= 14)
                        strSec = strBankOrderDT.substring(12, 14);
                    strBankOrderDT = strYear + "/" + strMonth + "/" + strDay + " " + strHour + ":" + strMin + ":" + strSec;
                }
            }
            if (bundle.containsKey("特店交易金額")) strOrderAmount = bundle.getString("特店交易金額");

            txtUDTransactionStatus.setText("交易狀態:" + strStatus);
            txtUDTransactionOrderNo.setText("訂單編號:" + strOrderNo);
            txtUDTransactionOrderDT.setText("訂單日期:" + strOrderDT);
            txtUDTransactionOrderAmount.setText("交易金額:" + strOrderAmount);
            txtUDTransactionBankOrderDT.setText("銀行日期:" + strBankOrderDT);
            // Position is 0-based, so the first row is labelled 1.
            txtUDTransactionIndex.setText("交易記錄" + String.valueOf(position + 1) + "  點選後可查詢.取消.退款");

            txtUDTransactionIndex.setTextColor(Color.RED);

            return convertView;
        }
    }

    /**
     * Runs on the handler thread with the records read by showHistory. It replaces any open
     * history dialog with a list dialog, and tapping a record opens a second menu whose choice
     * starts the matching worker thread.
     */
    class PaymentHistory implements Runnable {
        List<Bundle> listBundle = null;
        public PaymentHistory(List<Bundle> listBundle){
            this.listBundle = listBundle;
        }
        @Override
        public void run() {
            // Only one history dialog is kept; the previous one is closed before a new one is
            // built.
            if(alertHistory!=null){
                alertHistory.dismiss();
                alertHistory = null;
            }
            Builder builder = new Builder(baseActivity);
            TransactionAdapter adapter = new TransactionAdapter(baseActivity, listBundle);
            builder.setAdapter(adapter, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // which is the tapped row position, and the adapter was built from this same
                    // list, so it selects the tapped record.
                    final Bundle bundle = listBundle.get(which);

                    // The menu position becomes the inner which: 0 queries, 1 cancels and 2
                    // refunds.
                    String[] strSelect = {"交易查詢", "交易取消", "交易退款"};
                    Builder builder = new Builder(baseActivity);

                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(baseActivity, android.R.layout.simple_dropdown_item_1line, strSelect);
                    builder.setTitle("請選擇");
                    builder.setAdapter(adapter, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String strOrderNo;
                            String strOrderNo1 = "";
                            String strBuyerWallet = "";
                            String strBuyerID = "";
                            String strAmount = "";
                            // Values come from the keys PaymentThread wrote into the record. A
                            // missing key is sent to the SDK as an empty string.
                            if (bundle.containsKey("特店交易編號")) strOrderNo1 = bundle.getString("特店交易編號");
                            strOrderNo = strOrderNo1;
                            if (bundle.containsKey("支付機構種類")) strBuyerWallet = bundle.getString("支付機構種類");
                            if (bundle.containsKey("消費者條碼")) strBuyerID = bundle.getString("消費者條碼");
                            if (bundle.containsKey("特店交易金額")) strAmount = bundle.getString("特店交易金額");

                            // Final copies are captured by the confirmation listeners, which run
                            // after this method has returned.
                            final String capturedOrderNo = strOrderNo;
                            final String capturedBuyerWallet = strBuyerWallet;
                            final String capturedBuyerID = strBuyerID;
                            final String capturedAmount = strAmount;
                            // A query starts at once, with no confirmation, and only displays the
                            // result.
                            if (which == 0) {
                                POSSDKQueryRequest req = new POSSDKQueryRequest();
                                req.setOrderNo(strOrderNo);
                                QueryOrderThread queryOrderThread = new QueryOrderThread(req, capturedBuyerWallet, capturedBuyerID);
                                queryOrderThread.start();
                            }
                            // A cancel needs a Yes in a dialog that cannot be dismissed by an
                            // outside tap. The No button just closes the dialog.
                            if (which == 1) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
                                builder.setTitle("通知");
                                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        POSSDKCancelRequest req = new POSSDKCancelRequest();
                                        req.setOrderNo(capturedOrderNo);
                                        new CancelOrderThread(req, capturedOrderNo, capturedBuyerWallet, capturedBuyerID).start();
                                    }
                                });
                                builder.setNegativeButton("否", null);
                                builder.setMessage("此訂單是否取消?");
                                AlertDialog alert = builder.show();
                                alert.setCanceledOnTouchOutside(false);
                            }
                            // A refund also needs confirmation. It refunds the full recorded
                            // amount under a new refund order number formatted yyyyMMddHHmmss,
                            // which is 14 digits.
                            if (which == 2) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
                                builder.setTitle("通知");
                                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        POSSDKRefundRequest req = new POSSDKRefundRequest();
                                        req.setOrderNo(capturedOrderNo);
                                        String strRefundOrderNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                                        req.setRefundOrderNo(strRefundOrderNo);
                                        req.setRefundOrderAmount(capturedAmount);
                                        new RefundOrderThread(req, capturedOrderNo, capturedAmount, capturedBuyerWallet, capturedBuyerID).start();
                                    }
                                });
                                builder.setNegativeButton("否", null);
                                builder.setMessage("此訂單是否退款?");
                                //建立對話框並顯示
                                AlertDialog alert = builder.show();
                                alert.setCanceledOnTouchOutside(false);
                            } else if (which == 3) {
                                POSSDKQueryRefundableActionsRequest req = new POSSDKQueryRefundableActionsRequest();
                                req.setOrderNo(strOrderNo);
                                QueryRefundableThread queryRefundableThread = new QueryRefundableThread(req, capturedBuyerWallet, capturedBuyerID);
                                queryRefundableThread.start();
                            }
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.show();
                }
            });
            builder.setTitle("交易記錄");
            // Clears alertHistory as well as closing, so the next PaymentHistory run has nothing
            // to dismiss.
            builder.setNegativeButton("關閉", new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(alertHistory!=null){
                        alertHistory.dismiss();
                        alertHistory = null;
                    }
                }
            });
            // Kept so the next history request or the Close button can dismiss this dialog.
            alertHistory = builder.show();

        }
    }

    /**
     * Shows a worker thread's result text by starting UDMsgActivity with it under the "Msg" extra.
     * It uses request code 0, which onActivityResult ignores. The text keeps the tab and newline
     * layout built by the threads.
     */
    class ShowMsg implements Runnable {
        String strMsg = "";

        public ShowMsg(String strMsg) {
            this.strMsg = strMsg;
        }

        @Override
        public void run() {
            Intent intent = new Intent();
            intent.setClass(baseActivity, UDMsgActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putString("Msg", strMsg);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Checks with queryRefundableActions that a refund is enabled and that the recorded amount
     * lies within the allowed range before calling refund. On success it updates the order's
     * history file.
     */
    class RefundOrderThread extends Thread {
        POSSDKRefundRequest req =null;
        String strOrderNo = "";
        String strAmount ="";
        String strBuyerID = "";
        String strBuyerWallet ="";

        public RefundOrderThread(POSSDKRefundRequest req, String strOrderNo, String strAmount, String strBuyerWallet, String strBuyerID) {
            this.req = req;
            this.strOrderNo = strOrderNo;
            this.strAmount = strAmount;
            this.strBuyerWallet = strBuyerWallet;
            this.strBuyerID = strBuyerID;
        }

        @Override
        public void run() {
            ShowProgress showProgress = new ShowProgress(baseActivity, "請稍後", "退款中...");
            progresshandler.post(showProgress);
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            try {
                POSSDKQueryRefundableActionsRequest QueryRefundableReq = new POSSDKQueryRefundableActionsRequest();
                QueryRefundableReq.setOrderNo(strOrderNo);
                POSSDKQueryRefundableActionsResponse QueryRefundableResp = ezp.queryRefundableActions(QueryRefundableReq, strBuyerWallet, strBuyerID);
                // A null response makes this call throw; the outer catch then shows the generic
                // refund failure.
                String strQueryRefundableStatus = QueryRefundableResp.getStatus();
                String strIsRefundActionEnable = "";
                String strRefundMax = "";
                String strRefundMin = "";
                if (strQueryRefundableStatus != null && strQueryRefundableStatus.equals("S")) {
                    if (QueryRefundableResp.getIsRefundActionEnable() != null)
                        strIsRefundActionEnable = QueryRefundableResp.getIsRefundActionEnable();
                    if (QueryRefundableResp.getRefundMax() != null)
                        strRefundMax = QueryRefundableResp.getRefundMax();
                    if (QueryRefundableResp.getRefundMin() != null)
                        strRefundMin = QueryRefundableResp.getRefundMin();
                }
                String strMsg = "";
                // Only "Y" allows a refund. A failed query, or a null or any other flag, leads to
                // the "cannot refund" message.
                if (strIsRefundActionEnable.equals("Y")) {
                    boolean blnCheckAmount = false;
                    try {
                        // All three values must parse as whole numbers. Example: min "1", max
                        // "100" and amount "150" give the range message "(1~100)". A parse failure
                        // leaves blnCheckAmount false and strMsg empty, so the generic failure
                        // text is shown.
                        int intMax = Integer.parseInt(strRefundMax);
                        int intMin = Integer.parseInt(strRefundMin);
                        int intAmount = Integer.parseInt(strAmount);
                        if (intAmount <= intMax && intAmount >= intMin) {
                            blnCheckAmount = true;
                        } else {
                            strMsg = "退款金額輸入有誤(" + strRefundMin + "~" + strRefundMax + ")";
                        }
                    } catch (Exception e) {
                    }
                    if (blnCheckAmount) {
                        POSSDKRefundResponse resp = ezp.refund(req, strBuyerWallet, strBuyerID);

                        if (resp != null) {
                            String strStatus = resp.getStatus();
                            if (strStatus != null && strStatus.equals("S")) {
                                // This local shadows the field, so the history file updated below
                                // is named by the order number the refund response returns.
                                String strOrderNo = resp.getOrderNo();
                                strMsg = "特店交易編號\t" + strOrderNo;
                                if (resp.getOrderDT() != null)
                                    strMsg += "\n特店交易時間\t" + resp.getOrderDT();
                                if (resp.getBankRefundOrderNo() != null)
                                    strMsg += "\n銀行退款編號\t" + resp.getBankRefundOrderNo();
                                if (resp.getBankRefundOrderDT() != null)
                                    strMsg += "\n銀行退款時間\t" + resp.getBankRefundOrderDT();
                                if (resp.getWalletOrderNo() != null)
                                    strMsg += "\n支付機構交易編號\t" + resp.getWalletOrderNo();
                                if (resp.getWalletRefundOrderDT() != null)
                                    strMsg += "\n支付機構退款成功時間\t" + resp.getWalletRefundOrderDT();
                                if (resp.getRefundOrderCurrency() != null)
                                    strMsg += "\n特店退款交易幣別\t" + resp.getRefundOrderCurrency();
                                if (resp.getRefundOrderAmount() != null)
                                    strMsg += "\n特店退款金額\t" + resp.getRefundOrderAmount();
                                if (resp.getRealRefundOrderAmount() != null)
                                    strMsg += "\n特店實際退款交易金額\t" + resp.getRealRefundOrderAmount();
                                if (resp.getBankCurrency() != null)
                                    strMsg += "\n銀行使用幣別\t" + resp.getBankCurrency();
                                if (resp.getStore2BankRefundExRate() != null)
                                    strMsg += "\n特店對銀行匯率\t" + resp.getStore2BankRefundExRate();
                                if (resp.getRealBankRefundAmount() != null)
                                    strMsg += "\n銀行實際退款金額\t" + resp.getRealBankRefundAmount();
                                if (resp.getWalletCurrency() != null)
                                    strMsg += "\n支付機構使用幣別\t" + resp.getWalletCurrency();
                                if (resp.getWalletRefundExAmount() != null)
                                    strMsg += "\n支付機構換算退款金額\t" + resp.getWalletRefundExAmount();
                                if (resp.getRealWalletRefundAmount() != null)
                                    strMsg += "\n實際支付機構扣款金額\t" + resp.getRealWalletRefundAmount();
                                if (resp.getBuyerWalletUserID() != null)
                                    strMsg += "\n消費者支付機構使用者ID\t" + resp.getBuyerWalletUserID();
                                if (resp.getBuyerWalletLoginID() != null)
                                    strMsg += "\n消費者支付機構登入ID\t" + resp.getBuyerWalletLoginID();
                                if (resp.getBuyerWalletBalance() != null)
                                    strMsg += "\n消費者支付機構餘額\t" + resp.getBuyerWalletBalance();
                                // Overwrites the record's 交易狀態 line, which is what the history
                                // list shows as the order's status.
                                strMsg += "\n交易狀態\t退款成功";
                                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    // The message is split back into key/value pairs in the same
                                    // tab-separated format the history files use, so UpdateStatus
                                    // can merge it.
                                    String[] strArray = strMsg.split("\n");
                                    Bundle newBundle = new Bundle();
                                    for (String strLine : strArray) {
                                        String[] strSubArray = strLine.split("\t");
                                        if (strSubArray.length >= 2) {
                                            String strKey = strSubArray[0];
                                            String strValue = strSubArray[1];
                                            newBundle.putString(strKey, strValue);
                                        }
                                    }
                                    File SDCardpath = Environment.getExternalStorageDirectory();
                                    String strSDPath = SDCardpath.getAbsolutePath();
                                    if(!Tcpservice.strExternalFilesDir.equals(""))
                                        strSDPath = Tcpservice.strExternalFilesDir;
                                    File transactionFile = new File(strSDPath + Tcpservice.SDPath + CFG_PATH + "Transaction_History/" + strOrderNo);
                                    UpdateStatus(transactionFile, newBundle);
                                }
                            }
                        } else {
                            Tcpservice.LogE("RefundError", ezp.getErrorReason());
                        }
                    }
                } else {
                    strMsg = "此交易無法退款";
                }
                // Covers the range-parse failure and a non-"S" or null refund response.
                if (strMsg.equals("")) strMsg = "交易退款失敗";
                ShowMsg showMsg = new ShowMsg(strMsg);
                handler.post(showMsg);
            } catch (Exception e) {
                Tcpservice.LogE("RefundError", ezp.getErrorReason());
                handler.post(new ShowMsg("交易退款失敗"));
            }
            progresshandler.post(CloseProgress);
        }
    }

    /**
     * Same flow as RefundOrderThread, but gated on IsCancelActionEnable being "Y" and with no
     * amount check. A successful cancel marks the record 取消成功.
     */
    class CancelOrderThread extends Thread {
        POSSDKCancelRequest req = null;
        String strOrderNo = "";
        String strBuyerID = "";
        String strBuyerWallet = "";

        public CancelOrderThread(POSSDKCancelRequest req, String strOrderNo, String strBuyerWallet, String strBuyerID) {
            this.req = req;
            this.strOrderNo = strOrderNo;
            this.strBuyerWallet = strBuyerWallet;
            this.strBuyerID = strBuyerID;
        }

        @Override
        public void run() {
            ShowProgress showProgress = new ShowProgress(baseActivity, "請稍後", "交易取消中...");
            progresshandler.post(showProgress);
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            try {
                POSSDKQueryRefundableActionsRequest QueryRefundableReq = new POSSDKQueryRefundableActionsRequest();
                QueryRefundableReq.setOrderNo(strOrderNo);
                POSSDKQueryRefundableActionsResponse QueryRefundableResp = ezp.queryRefundableActions(QueryRefundableReq, strBuyerWallet, strBuyerID);
                // A null response throws here, and the outer catch posts the cancel failure
                // message.
                String strQueryRefundableStatus = QueryRefundableResp.getStatus();
                String strIsCancelActionEnable = "";
                if (strQueryRefundableStatus != null && strQueryRefundableStatus.equals("S")) {
                    if (QueryRefundableResp.getIsCancelActionEnable() != null)
                        strIsCancelActionEnable = QueryRefundableResp.getIsCancelActionEnable();
                }
                String strMsg = "";
                if (strIsCancelActionEnable.equals("Y")) {
                    POSSDKCancelResponse resp = ezp.cancel(req, strBuyerWallet, strBuyerID);
                    if (resp != null) {
                        String strStatus = resp.getStatus();
                        if (strStatus != null && strStatus.equals("S")) {
                            // Only the display and the file content use the response's order
                            // number; the file to update is chosen by the field below.
                            strMsg = "特店交易編號\t" + resp.getOrderNo();
                            if (resp.getOrderDT() != null)
                                strMsg += "\n特店交易時間\t" + resp.getOrderDT();
                            if (resp.getBankOrderNo() != null)
                                strMsg += "\n銀行交易編號\t" + resp.getBankOrderNo();
                            if (resp.getBankCancelOrderNo() != null)
                                strMsg += "\n銀行取消編號\t" + resp.getBankCancelOrderNo();
                            if (resp.getBankCancelOrderDT() != null)
                                strMsg += "\n銀行取消日期\t" + resp.getBankCancelOrderDT();
                            if (resp.getWalletOrderNo() != null)
                                strMsg += "\n支付機構交易編號\t" + resp.getWalletOrderNo();
                            if (resp.getWalletCancelOrderNo() != null)
                                strMsg += "\n支付機構取消編號\t" + resp.getWalletCancelOrderNo();
                            if (resp.getWalletCancelOrderDT() != null)
                                strMsg += "\n支付機構取消成功時間\t" + resp.getWalletCancelOrderDT();
                            strMsg += "\n交易狀態\t取消成功";
                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                String[] strArray = strMsg.split("\n");
                                Bundle newBundle = new Bundle();
                                for (String strLine : strArray) {
                                    String[] strSubArray = strLine.split("\t");
                                    if (strSubArray.length >= 2) {
                                        String strKey = strSubArray[0];
                                        String strValue = strSubArray[1];
                                        newBundle.putString(strKey, strValue);
                                    }
                                }
                                File SDCardpath = Environment.getExternalStorageDirectory();
                                String strSDPath = SDCardpath.getAbsolutePath();
                                if(!Tcpservice.strExternalFilesDir.equals(""))
                                    strSDPath = Tcpservice.strExternalFilesDir;
                                // Here the file name comes from the constructor's strOrderNo, the
                                // number read from the history record.
                                File transactionFile = new File(strSDPath + Tcpservice.SDPath + CFG_PATH + "Transaction_History/" + strOrderNo);
                                UpdateStatus(transactionFile, newBundle);
                            }
                        }
                    } else {
                        Tcpservice.LogE("CancelError", ezp.getErrorReason());
                    }
                } else {
                    strMsg = "此交易無法取消";
                }
                if (strMsg.equals("")) strMsg = "交易取消失敗";
                ShowMsg showMsg = new ShowMsg(strMsg);
                handler.post(showMsg);
            } catch (Exception e) {
                Tcpservice.LogE("CancelError", ezp.getErrorReason());
                handler.post(new ShowMsg("交易取消失敗"));
            }
            progresshandler.post(CloseProgress);
        }
    }

    /**
     * Asks the SDK which actions an order still allows and shows the cancel and refund flags and
     * the refund limits. It also writes them into the order's history file.
     */
    class QueryRefundableThread extends Thread {
        POSSDKQueryRefundableActionsRequest req;
        String strBuyerID = "";
        String strBuyerWallet = "";

        public QueryRefundableThread(POSSDKQueryRefundableActionsRequest req, String strBuyerWallet, String strBuyerID) {
            this.req = req;
            this.strBuyerID = strBuyerID;
            this.strBuyerWallet = strBuyerWallet;
        }

        @Override
        public void run() {
            ShowProgress showProgress = new ShowProgress(baseActivity, "請稍後", "交易取消查詢中...");
            progresshandler.post(showProgress);
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            try {
                POSSDKQueryRefundableActionsResponse resp = ezp.queryRefundableActions(req, strBuyerWallet, strBuyerID);
                String strMsg = "";
                if (resp != null) {
                    String strStatus = resp.getStatus();
                    if (strStatus != null && strStatus.equals("S")) {
                        // The response's order number both heads the message and names the file
                        // that is updated.
                        String strOrderNo = resp.getOrderNo();
                        strMsg = "特店交易編號\t" + strOrderNo;
                        if (resp.getOrderDT() != null)
                            strMsg += "\n特店交易時間\t" + resp.getOrderDT();
                        if (resp.getIsCancelActionEnable() != null)
                            strMsg += "\n可否執行取消交易\t" + resp.getIsCancelActionEnable();
                        if (resp.getIsRefundActionEnable() != null)
                            strMsg += "\n可否執行退款\t" + resp.getIsRefundActionEnable();
                        if (resp.getRefundMax() != null)
                            strMsg += "\n可退款最大金額\t" + resp.getRefundMax();
                        if (resp.getRefundMin() != null)
                            strMsg += "\n可退款最小金額\t" + resp.getRefundMin();
                        // Writing this line through UpdateStatus replaces any earlier status, such
                        // as 交易完成 or 退款成功, in the stored record.
                        strMsg += "\n交易狀態\t查詢成功";
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            String[] strArray = strMsg.split("\n");
                            Bundle newBundle = new Bundle();
                            for (String strLine : strArray) {
                                String[] strSubArray = strLine.split("\t");
                                if (strSubArray.length >= 2) {
                                    String strKey = strSubArray[0];
                                    String strValue = strSubArray[1];
                                    newBundle.putString(strKey, strValue);
                                }
                            }
                            File SDCardpath = Environment.getExternalStorageDirectory();
                            String strSDPath = SDCardpath.getAbsolutePath();
                            if(!Tcpservice.strExternalFilesDir.equals(""))
                                strSDPath = Tcpservice.strExternalFilesDir;
                            File transactionFile = new File(strSDPath + Tcpservice.SDPath + CFG_PATH + "Transaction_History/" + strOrderNo);
                            UpdateStatus(transactionFile, newBundle);
                        }
                    }
                } else {
                    Tcpservice.LogE("RefundableError", ezp.getErrorReason());
                }
                if (strMsg.equals("")) strMsg = "交易取消查詢失敗";
                ShowMsg showMsg = new ShowMsg(strMsg);
                handler.post(showMsg);
            } catch (Exception e) {
                Tcpservice.LogE("RefundableError", ezp.getErrorReason());
                handler.post(new ShowMsg("交易取消查詢失敗"));
            }
            progresshandler.post(CloseProgress);
        }
    }

    /**
     * Shows the SDK's full view of one order. Unlike the other threads it never writes to the
     * history file.
     */
    class QueryOrderThread extends Thread {

        POSSDKQueryRequest req = null;
        String strBuyerID = "";
        String strBuyerWallet = "";

        public QueryOrderThread(POSSDKQueryRequest req, String strBuyerWallet, String strBuyerID) {
            this.req = req;
            this.strBuyerWallet = strBuyerWallet;
            this.strBuyerID = strBuyerID;
        }

        @Override
        public void run() {
            ShowProgress showProgress = new ShowProgress(baseActivity, "請稍後", "交易查詢中...");
            progresshandler.post(showProgress);
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            try {
                POSSDKQueryResponse resp = ezp.query(req, strBuyerWallet, strBuyerID);
                String strMsg = "";
                if (resp != null) {
                    String strStatus = resp.getStatus();
                    // A null or non-"S" status leaves strMsg empty and produces the generic query
                    // failure text.
                    if (strStatus != null && strStatus.equals("S")) {
                        strMsg = "特店交易編號\t" + resp.getOrderNo();
                        if (resp.getOrderDT() != null)
                            strMsg += "\n特店交易時間\t" + resp.getOrderDT();
                        if (resp.getBankOrderNo() != null)
                            strMsg += "\n銀行交易編號\t" + resp.getBankOrderNo();
                        if (resp.getBankOrderDT() != null)
                            strMsg += "\n銀行交易時間\t" + resp.getBankOrderDT();
                        if (resp.getWalletOrderNo() != null)
                            strMsg += "\n支付機構交易編號\t" + resp.getWalletOrderNo();
                        if (resp.getWalletOrderDT() != null)
                            strMsg += "\n支付機構扣款成功時間\t" + resp.getWalletOrderDT();
                        if (resp.getOrderCurrency() != null)
                            strMsg += "\n特店交易幣別\t" + resp.getOrderCurrency();
                        if (resp.getOrderAmount() != null)
                            strMsg += "\n特店交易金額\t" + resp.getOrderAmount();
                        if (resp.getRealOrderAmount() != null)
                            strMsg += "\n特店實際交易金額\t" + resp.getRealOrderAmount();
                        if (resp.getBankCurrency() != null)
                            strMsg += "\n銀行使用幣別\t" + resp.getBankCurrency();
                        if (resp.getStore2BankExRate() != null)
                            strMsg += "\n特店對銀行匯率\t" + resp.getStore2BankExRate();
                        if (resp.getWalletCurrency() != null)
                            strMsg += "\n支付機構使用幣別\t" + resp.getWalletCurrency();
                        if (resp.getRealWalletAmount() != null)
                            strMsg += "\n實際的支付機構扣款金額\t" + resp.getRealWalletAmount();
                        if (resp.getRefundOrderAmount() != null)
                            strMsg += "\n退款累計金額\t" + resp.getRefundOrderAmount();
                        if (resp.getBuyerID() != null)
                            strMsg += "\n消費者認證碼\t" + resp.getBuyerID();
                        if (resp.getBuyerTransferType() != null)
                            strMsg += "\n消費者支付傳輸方式\t" + resp.getBuyerTransferType();
                        if (resp.getBuyerWallet() != null)
                            strMsg += "\n支付機構種類\t" + resp.getBuyerWallet();
                        if (resp.getBuyerPaymentType() != null)
                            strMsg += "\n消費者付款方式\t" + resp.getBuyerPaymentType();
                        if (resp.getOrderStatus() != null)
                            strMsg += "\n交易狀態\t" + resp.getOrderStatus();
                        if (resp.getOrderTitle() != null)
                            strMsg += "\n交易標題\t" + resp.getOrderTitle();
                        if (resp.getOrderDesc() != null)
                            strMsg += "\n交易說明\t" + resp.getOrderDesc();
                        if (resp.getStoreApproprationStatus() != null)
                            strMsg += "\n撥款狀態\t" + resp.getStoreApproprationStatus();
                        if (resp.getStoreApproprationDT() != null)
                            strMsg += "\n撥款時間\t" + resp.getStoreApproprationDT();
                        if (resp.getStoreApproprationNo() != null)
                            strMsg += "\n撥款序號\t" + resp.getStoreApproprationNo();
                        if (resp.getOrderFaileCode() != null)
                            strMsg += "\n交易失敗代碼\t" + resp.getOrderFaileCode();
                        if (resp.getOrderFaileDesc() != null)
                            strMsg += "\n交易失敗說明\t" + resp.getOrderFaileDesc();
                        if (resp.getBuyerWalletUserID() != null)
                            strMsg += "\n消費者支付機構使用者ID\t" + resp.getBuyerWalletUserID();
                        if (resp.getBuyerWalletLoginID() != null)
                            strMsg += "\n消費者支付機構登入ID\t" + resp.getBuyerWalletLoginID();
                        if (resp.getBuyerWalletBalance() != null)
                            strMsg += "\n消費者支付機構餘額\t" + resp.getBuyerWalletBalance();
                    }
                } else {
                    Tcpservice.LogE("QueryError", ezp.getErrorReason());
                }
                if (strMsg.equals("")) strMsg = "交易查詢失敗";
                ShowMsg showMsg = new ShowMsg(strMsg);
                handler.post(showMsg);
            } catch (Exception e) {
            }
            progresshandler.post(CloseProgress);
        }
    }

    /**
     * Calls checkAccounts and shows the boolean as a toast of "true" or "false"; an exception
     * shows nothing.
     */
    class CheckAccountThread extends Thread {
        @Override
        public void run() {
            ShowProgress showProgress = new ShowProgress(baseActivity, "請稍後", "檢查帳號中...");
            progresshandler.post(showProgress);
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            try {
                boolean blnCheck = ezp.checkAccounts();
                ShowToast showToast = new ShowToast(baseActivity, String.valueOf(blnCheck));
                handler.post(showToast);
                Tcpservice.LogE("CheckAccount", String.valueOf(blnCheck));
            } catch (Exception e) {
            }
            progresshandler.post(CloseProgress);
        }
    }

    /**
     * Sends the request built in the confirmation dialog. On status "S" it builds a tab-separated
     * record, saves it under Transaction_History, logs it, resets the amount and buyer ID on the
     * handler thread, and shows the record.
     */
    class PaymentThread extends Thread {
        POSSDKPaymentRequest req = null;

        public PaymentThread(POSSDKPaymentRequest req) {
            this.req = req;
        }

        @Override
        public void run() {
            ShowProgress showProgress = new ShowProgress(baseActivity, "請稍後", "結帳中...");
            progresshandler.post(showProgress);
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            try {
                // This call takes only the request, which already holds the buyer ID, amount,
                // order number and optional location set in the dialog listener.
                POSSDKPaymentResponse resp = ezp.payment(req);
                String strMsg = "";
                if (resp != null) {
                    String strStatus = resp.getStatus();
                    if (strStatus != null) {
                        Tcpservice.LogE("Payment Status", strStatus);
                        if (strStatus.equals("S")) {
                            String strOrderNo = resp.getOrderNo();
                            strMsg = "特店交易編號\t" + strOrderNo;
                            if (resp.getOrderDT() != null)
                                strMsg += "\n特店交易時間\t" + resp.getOrderDT();
                            if (resp.getBuyerWallet() != null)
                                strMsg += "\n支付機構種類\t" + resp.getBuyerWallet();
                            if (resp.getBuyerID() != null)
                                strMsg += "\n消費者條碼\t" + resp.getBuyerID();
                            if (resp.getBankOrderNo() != null)
                                strMsg += "\n銀行交易編號\t" + resp.getBankOrderNo();
                            if (resp.getBankOrderDT() != null)
                                strMsg += "\n銀行交易時間\t" + resp.getBankOrderDT();
                            if (resp.getWalletOrderNo() != null)
                                strMsg += "\n支付機構交易編號\t" + resp.getWalletOrderNo();
                            if (resp.getWalletOrderDT() != null)
                                strMsg += "\n支付機構扣款成功時間\t" + resp.getWalletOrderDT();
                            if (resp.getOrderCurrency() != null)
                                strMsg += "\n特店交易幣別\t" + resp.getOrderCurrency();
                            if (resp.getOrderAmount() != null)
                                strMsg += "\n特店交易金額\t" + resp.getOrderAmount();
                            if (resp.getRealOrderAmount() != null)
                                strMsg += "\n特店實際交易金額\t" + resp.getRealOrderAmount();
                            if (resp.getBankCurrency() != null)
                                strMsg += "\n銀行使用幣別\t" + resp.getBankCurrency();
                            if (resp.getStore2BankExRate() != null)
                                strMsg += "\n特店對銀行匯率\t" + resp.getStore2BankExRate();
                            if (resp.getWalletCurrency() != null)
                                strMsg += "\n支付機構使用幣別\t" + resp.getWalletCurrency();
                            if (resp.getRealWalletAmount() != null)
                                strMsg += "\n實際支付機構扣款金額\t" + resp.getRealWalletAmount();
                            if (resp.getReceiptDesc() != null)
                                strMsg += "\n發票額外資訊\t" + resp.getReceiptDesc();
                            if (resp.getMemo() != null)
                                strMsg += "\n額外資訊\t" + resp.getMemo();
                            if (resp.getBuyerWalletUserID() != null)
                                strMsg += "\n消費者支付機構使用者ID\t" + resp.getBuyerWalletUserID();
                            if (resp.getBuyerWalletLoginID() != null)
                                strMsg += "\n消費者支付機構登入ID\t" + resp.getBuyerWalletLoginID();
                            if (resp.getBuyerWalletBalance() != null)
                                strMsg += "\n消費者支付機構餘額\t" + resp.getBuyerWalletBalance();
                            if (resp.getOrderExtraInfo() != null)
                                strMsg += "\n交易額外資訊\t" + resp.getOrderExtraInfo();
                            if (resp.getCoupons() != null)
                                strMsg += "\n優惠票券代碼\t" + resp.getCoupons();
                            // Every saved record ends with this status line. Later cancel, refund
                            // or refundable queries overwrite the same key through UpdateStatus.
                            strMsg += "\n交易狀態\t交易完成";
                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                File SDCardpath = Environment.getExternalStorageDirectory();
                                String strSDPath = SDCardpath.getAbsolutePath();
                                if(!Tcpservice.strExternalFilesDir.equals(""))
                                    strSDPath = Tcpservice.strExternalFilesDir;
                                File myDataPath = new File(strSDPath + Tcpservice.SDPath + CFG_PATH + "Transaction_History/");
                                // Creates the folder on the first successful payment; showHistory
                                // finds no records until then.
                                if (!myDataPath.exists()) myDataPath.mkdirs();
                                Helper.DeleteFile(myDataPath,300);
                                try {
                                    // The file is named by the order number in the response, the
                                    // same name the cancel, refund and refundable-query threads
                                    // build. An existing file with that name is overwritten.
                                    File transactionFile = new File(strSDPath + Tcpservice.SDPath + CFG_PATH + "Transaction_History/" + strOrderNo);
                                    FileOutputStream output = new FileOutputStream(transactionFile.getAbsolutePath());
                                    output.write(strMsg.getBytes());
                                    output.close();
                                } catch (Exception e) {
                                }
                            }
                            Tcpservice.LogCheckout("(元大)結帳成功:" +  strMsg);
                            // The input fields are reset through the handler because this code
                            // runs on the worker thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    txtUDMoney.setText("0");
                                    txtUDBuyerID.setText("");
                                }
                            });
                        } else if (strStatus.equals("F")) {
                            Tcpservice.LogE("Payment ErrorDesc", resp.getErrorDesc());
                        }
                    }
                } else {
                    Tcpservice.LogE("PaymentError", ezp.getErrorReason());
                }
                // Covers status "F", a null status and a null response. The payment is shown as
                // failed and nothing is saved.
                if (strMsg.equals("")) strMsg = "交易失敗";
                ShowMsg showMsg = new ShowMsg(strMsg);
                handler.post(showMsg);
            } catch (Exception e) {
            }
            progresshandler.post(CloseProgress);
        }
    }

}
