/*
 * Serves as a shared base activity that screens extend, adding app-wide behaviour on top of
 * AppCompatActivity. In onCreate it loads the text colour lists, stores itself in baseActivity,
 * and registers two receivers: one finishes the activity on the finish action, and one toggles
 * keep-screen-on on the screen actions. onDestroy unregisters both receivers. Every activity start
 * and finish, and every setContentView, reads flags from the app's shared preferences to pick
 * transition animation, orientation and an optional delay. It also provides progress and toast
 * runnables that are meant to be posted to a Handler, a QR scan flow split across ShowQRScan and
 * onActivityResult, and helpers that save history text to external storage.
 */
package com.torvavo.apk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavo.helper.Helper;
import com.torvavo.obj.PrinterInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BaseMapActivity extends AppCompatActivity implements PrinterInterface {


    /**
     * Same values as ViewGroup.LayoutParams.MATCH_PARENT (-1) and WRAP_CONTENT (-2), so they can
     * be passed wherever layout sizes are expected.
     */
    public static int MATCH_PARENT = -1;
    public static int WRAP_CONTENT = -2;

    /**
     * Assigned to this in onCreate and used as the Context for dialogs and inflation; it is null
     * until onCreate runs.
     */
    public Activity baseActivity = null;

    /**
     * Request code passed to startActivityForResult in ShowQRScan and matched again in
     * onActivityResult.
     */
    public int ZXING_SCAN = 99;
    /**
     * Reset to 0 by ShowQRScan and set to the entered amount only when a scanner app is found;
     * onActivityResult reads it to show the amount next to the scanned value.
     */
    public int intQRMoney = 0;

    //Progress
    public Handler progresshandler = new Handler();
    /**
     * The single progress dialog shared by ShowProgress and CloseProgress; each of them dismisses
     * the current one and replaces or clears this reference.
     */
    public AlertDialog progressDialog = null;

    /**
     * Sending a broadcast with this action finishes every instance of this class whose receiver is
     * still registered.
     */
    public String strFinish = "com.torvavo.apk.finish";
    private BroadcastReceiver broadcastFinish = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if(strAction.equals(strFinish) ){
                finish();
            }
        }

    };

    //Progress
    final Object progressObj=new Object();
    /**
     * Dismisses the progress dialog only if it is showing, then drops the reference under
     * progressObj so the next ShowProgress starts fresh. Being a Runnable, it can be posted to a
     * Handler from a background thread.
     */
    public Runnable CloseProgress =new Runnable(){
        public void run(){
            synchronized(progressObj){
                try{
                    if(progressDialog != null && progressDialog.isShowing() == true){
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                } catch (Exception ex) {}
            }
        }
    };



    /**
     * Tracks whether FLAG_KEEP_SCREEN_ON has been added, so addScreenOn and removeScreenOn only
     * change the window flags and log on a real state change.
     */
    boolean blnScreenOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the window can appear over the lock screen and dismiss a
        // non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        super.onCreate(savedInstanceState);
        Resources res = getResources();
        // The getColorStateList overload that takes a Theme exists from API 23; older devices use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= 23){
            Resources.Theme theme = getTheme();
            text_White = res.getColorStateList(R.color.text_white, theme);
            text_Black = res.getColorStateList(R.color.text_black, theme);
            text_Red = res.getColorStateList(R.color.text_red, theme);
            text_Light_Gray = res.getColorStateList(R.color.text_light_gray, theme);
            text_Drak_Light_Gray = res.getColorStateList(R.color.text_drak_light_gray, theme);
            text_Dark_Gray = res.getColorStateList(R.color.text_dark_gray, theme);
        }else{
            text_White = res.getColorStateList(R.color.text_white);
            text_Black = res.getColorStateList(R.color.text_black);
            text_Red = res.getColorStateList(R.color.text_red);
            text_Light_Gray = res.getColorStateList(R.color.text_light_gray);
            text_Drak_Light_Gray = res.getColorStateList(R.color.text_drak_light_gray);
            text_Dark_Gray = res.getColorStateList(R.color.text_dark_gray);
        }
        // Both receivers registered here are unregistered in onDestroy; any exception during
        // registration is swallowed, leaving the activity without those broadcasts.
        try{
            baseActivity = this;
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction(strFinish);
            this.registerReceiver(broadcastFinish,intentfilter);
            IntentFilter intentScreenStatus = new IntentFilter();
            intentScreenStatus.addAction(strScreenOn);
            intentScreenStatus.addAction(strScreenOff);
            this.registerReceiver(broadcastScreen,intentScreenStatus);
            // Sets the initial keep-screen-on state from the service flag; later changes arrive
            // through broadcastScreen.
            if(Tcpservice.isWakeup == true){
                addScreenOn();
            }else{
                removeScreenOn();
            }
        } catch (Exception e) {}
    }

    @Override
    protected void onNewIntent (Intent intent) {
        Tcpservice.LogE("onNewIntent", this.getClass().getName());
        super.onNewIntent(intent);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver is set to null after it is unregistered, so a repeated onDestroy skips it
        // instead of failing on a second unregister.
        try{
            if(broadcastFinish != null){
                this.unregisterReceiver(broadcastFinish);
                broadcastFinish = null;
            }
        } catch (Exception e) {}

        try{
            if(broadcastScreen != null){
                this.unregisterReceiver(broadcastScreen);
                broadcastScreen = null;
            }
        } catch (Exception e) {}
    }


    @Override
    public void finish() {
        super.finish();
        // The preference defaults to true, which means a fade; false passes 0,0 to disable the
        // transition. The override must come after super.finish to take effect.
        boolean blnChangeActivityAnim=getSharedPreferences("TaxiKing", 0).getBoolean("ChangeActivityAnim", true);
        if(blnChangeActivityAnim==true){
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }else{
            overridePendingTransition(0, 0);
        }
    }


    @Override
    public void startActivity(Intent intent) {
        // Same animation choice as in finish, applied right after the launch so it governs the new
        // activity's transition.
        super.startActivity(intent);
        boolean blnChangeActivityAnim=getSharedPreferences("TaxiKing", 0).getBoolean("ChangeActivityAnim", true);
        if(blnChangeActivityAnim==true){
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }else{
            overridePendingTransition(0, 0);
        }
    }

    //Start Activity
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Same rule as startActivity; ShowQRScan's scanner launch goes through here too.
        super.startActivityForResult(intent, requestCode);
        boolean blnChangeActivityAnim=getSharedPreferences("TaxiKing", 0).getBoolean("ChangeActivityAnim", true);
        if(blnChangeActivityAnim==true){
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }else{
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Builds a tab label view. When blnShowLine is false, the underline is hidden and the text is
     * black; when true, the line stays and the text is white. The TextView is stored as the view's
     * tag so callers can restyle the label later without a lookup.
     */
    public View CustTabView(String strText,boolean blnShowLine){
        View view = LayoutInflater.from(baseActivity).inflate(R.layout.tabitem, null);
        TextView txtView = (TextView)view.findViewById(R.id.txtlabel);
        View viewline = view.findViewById(R.id.txtline);
        if(blnShowLine == false){
            viewline.setVisibility(View.GONE);
            txtView.setTextColor(text_Black);
        }else{
            txtView.setTextColor(text_White);
        }
        txtView.setText(strText);
        view.setTag(txtView);
        return view;
    }

    /**Custorm Progress
     * <strTitle * String
     * <strMessage * String
     */
    public class ShowProgress implements Runnable{
        String strTitle = "";
        String strMessage = "";
        Context context = null;

        /**
         * Holds the title and message for a dialog that is built when run() executes, which must
         * be on the UI thread, for example by posting it to progresshandler.
         */
        public ShowProgress(Context context,String strTitle,String strMessage){
            this.context = context;
            this.strTitle = strTitle;
            this.strMessage = strMessage;
        }

        /**
         * Any dialog already showing is dismissed first, so only the newest one is tracked in
         * progressDialog.
         */
        public void run(){
            try{
                if(progressDialog != null && progressDialog.isShowing() == true){
                    progressDialog.dismiss();
                }
                progressDialog = null;
            } catch (Exception ex) {}

            synchronized(progressObj){
                try{
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    AlertDialog.Builder builder  = new AlertDialog.Builder(baseActivity);
                    View custView = LayoutInflater.from(baseActivity).inflate(R.layout.progresslayout, null);
                    // The content view is at least half the screen width; on a 1080-pixel-wide
                    // screen that is 540 pixels.
                    int i = (int)(dm.widthPixels * 0.5);
                    custView.setMinimumWidth(i);
                    builder.setView(custView);
                    final TextView txtProgressMsg = (TextView)custView.findViewById(R.id.txtProgressMsg);
                    builder.setTitle(strTitle);
                    txtProgressMsg.setText(strMessage);
                    progressDialog = builder.create();
                    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Returns true for Back with repeat count 0, consuming it so Back does
                            // not close the dialog. Together with
                            // setCanceledOnTouchOutside(false), only CloseProgress or a later
                            // ShowProgress removes it.
                            return (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0);
                        }
                    });
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                } catch (Exception e) {}
            }
        }
    };


    /**QR Scan
     *
     */
    public void ShowQRScan(){
        // Cleared first so a cancelled or failed attempt never leaves a stale amount for
        // onActivityResult.
        intQRMoney = 0;
        AlertDialog.Builder builder  = new AlertDialog.Builder(baseActivity);
        builder.setTitle("簽單掃描");
        final EditText editMoney = new EditText(baseActivity);
        editMoney.setHint("請輸入金額");
        editMoney.setInputType(InputType.TYPE_CLASS_PHONE);
        editMoney.setMaxLines(1);
        // The phone keypad with a 5-character limit keeps the amount to at most 99999 when the
        // input is all digits.
        editMoney.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
        builder.setView(editMoney);
        builder.setPositiveButton("開始掃描",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int which)
            {
                int intMoney = 0;
                try{
                    // Non-numeric or empty input leaves intMoney at 0, which then triggers the
                    // error toast below.
                    intMoney = Integer.parseInt(editMoney.getText().toString());
                }catch(Exception ex){}

                if(intMoney > 0){
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    // If no activity handles the scan intent, a market page for the scanner
                    // package is opened instead, and intQRMoney stays 0.
                    if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
                        final String appPackageName = "com.google.zxing.client.android";
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                        startActivity(intent);
                    } else {
                        // Stored before launching so onActivityResult can pair the amount with the
                        // scan result.
                        intQRMoney = intMoney;
                        startActivityForResult(intent, ZXING_SCAN);
                    }
                }else{
                    Toast.makeText(baseActivity,"金額輸入錯誤。",Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which){
                dialog.dismiss();
            }});
        builder.show();
    }

    public void CloseSoftKeybord(View v){
        if(v == null)return;
        InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard attached to the window that holds v; a null v returns early.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void CloseWindowKeybord(){
        try{
            // Changes the window's soft input mode instead of hiding a keyboard that is currently
            // shown.
            getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {}
    }


    public void ShowKeybord(){
        try{
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard state, so calling this while the keyboard is up
            // hides it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {}
    }

    /**
     * Runnable wrapper that shows a short toast when run, for posting from non-UI threads; null or
     * empty text shows nothing.
     */
    public class ShowToast implements Runnable{
        Context context = null;
        String strText = "";

        public ShowToast(Context context,String strText){
            this.context = context;
            this.strText = strText;
        }

        public void run(){
            if(strText != null && strText.equals("") == false){
                Toast.makeText(context,strText,Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**QR Scan ReturnCode
     * <requestCode * int ZXING_SCAN 99
     * <resultCode * int RESULT_OK -1
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode,resultCode,intent);
        // Only the scan request code is handled. On RESULT_OK the SCAN_RESULT extra is shown with
        // the stored amount; any other result code is only logged.
        if(requestCode == ZXING_SCAN) {
            if(resultCode == RESULT_OK){
                String contents = intent.getStringExtra("SCAN_RESULT");
                Tcpservice.LogE("QRScan", contents);
                Tcpservice.LogE("QRMoney", String.valueOf(intQRMoney));
                ShowQR(String.valueOf(intQRMoney),contents);
            } else {
                Tcpservice.LogE("QRScan", String.valueOf(resultCode));
                Tcpservice.LogE("QRMoney", String.valueOf(intQRMoney));
            }
        }
    }

    /**Choice Layout
     * <layoutResID * int view resource id
     */
    @Override
    public void setContentView(int layoutResID) {
        // Orientation is requested, and the optional preference delay applied, before the layout
        // is inflated, so every subclass gets this just by calling setContentView.
        screenReverse();
        super.setContentView(layoutResID);
    }

    /**Show QR Value
     * <strMoney * String QR Money Count
     * <strQR * QR Value
     */
    private  void ShowQR(String strMoney,String strQR){
        // Shows the entered amount and the raw scanned text in one message.
        AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
        builder.setTitle("簽單內容");
        builder.setMessage("金額:" + strMoney + "元\nQR Value:" +strQR);
        builder.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes every key, including Back, so the dialog closes only through its
                // positive button.
                return true;
            }
        });
        builder.show();
    }

    /**screen reverse
     *
     */
    public void screenReverse(){
        // isPort chooses portrait or landscape, and isReverse picks the upside-down variant. Below
        // SDK 8 only the plain orientation is requested.
        if(Tcpservice.isPort == true){
            if (Build.VERSION.SDK_INT < 8) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                if (Tcpservice.isReverse == false) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
            }
        }else{
            if (Build.VERSION.SDK_INT < 8) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                if (Tcpservice.isReverse == false) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
        }

        // Delay in milliseconds, defaulting to 0. When this runs from setContentView it blocks the
        // calling UI thread; for example, 300 pauses for 300 ms before the layout is set.
        int intChangeSleep=getSharedPreferences("TaxiKing", 0).getInt("ChangeActivitySleep", 0);
        if(intChangeSleep > 0){
            try {
                Thread.sleep(intChangeSleep);
            } catch (Exception e) {}
        }
    }

    /**
     * No-op implementations of the PrinterInterface callbacks; subclasses can override the ones
     * they need.
     */
    @Override
    public void onPrinterConnted() {

    }

    @Override
    public void onPrinterClose() {

    }

    @Override
    public void onPrinterTextResult(String Result) {

    }

    @Override
    public void onPrinterStatusChange(boolean IsComportOpen, boolean IsStatusOK, String CheckStatusResult, Calendar CheckStatusTime) {

    }

    /**
     * Sends the package name plus ".shortcut" action, which is the action MyBroadcast.onReceive
     * checks before bringing MainView forward.
     */
    protected void ScreenWakeup(){
        String strPackageNameShortCut = this.getPackageName() + ".shortcut";
        Intent intent = new Intent();
        intent.setAction(strPackageNameShortCut);
        this.sendBroadcast(intent);
    }

    /**
     * Filled in onCreate from colour resources; they are null before that, so CustTabView must not
     * run earlier.
     */
    public ColorStateList text_White = null;
    public ColorStateList text_Black = null;
    public ColorStateList text_Red = null;
    public ColorStateList text_Light_Gray = null;
    public ColorStateList text_Drak_Light_Gray = null;
    public ColorStateList text_Dark_Gray = null;

    /**
     * Actions that broadcastScreen reacts to; they are static so other components can send them.
     */
    public static String strScreenOn = "com.torvavo.apk.screenon";
    public static String strScreenOff = "com.torvavo.apk.screenoff";
    /**
     * Empty hooks for subclasses to override.
     */
    public void DayMode(){

    }

    public void NightMode(){

    }

    public void addScreenOn(){
        if(blnScreenOn == false){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            blnScreenOn = true;
            Tcpservice.LogE("Screen","On");
        }
    }

    public void removeScreenOn(){
        if(blnScreenOn == true){
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            blnScreenOn = false;
            Tcpservice.LogE("Screen","Off");
        }
    }

    /**
     * Adds or clears the keep-screen-on flag when the matching action arrives; other actions are
     * ignored.
     */
    private BroadcastReceiver broadcastScreen = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if(strAction.equals(strScreenOn) ){
                addScreenOn();
            }else if (strAction.equals(strScreenOff)){
                removeScreenOn();
            }
        }

    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When the system font scale is not 1, getResources is called first so its default reset
        // is applied before super handles the change.
        if(newConfig.fontScale != 1)getResources();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called for resource lookups, so the preference is re-read on each call. When ChangeFontSize
     * is false, the configuration is reset to defaults, including a font scale of 1, so text
     * ignores the system font size setting.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        try{
            boolean blnChangeFontSize = getSharedPreferences("TaxiKing", 0).getBoolean("ChangeFontSize", true);
            if(blnChangeFontSize == false){
                Configuration newConfig = new Configuration();
                newConfig.setToDefaults();//set default
                res.updateConfiguration(newConfig, res.getDisplayMetrics());
            }
        } catch (Exception e) {}
        return res;
    }

    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        // Scales each axis on its own, so aspect ratio is not kept: 200x100 resized to 100x100
        // gives scales of 0.5 and 1.0.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // The false argument turns off bilinear filtering when the pixels are scaled.
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

        return resizedBitmap;
    }

    /**
     * Writes strText to a new file in the message history folder and returns its file name. It
     * returns an empty string when storage is not mounted, the text is empty, or any step throws.
     */
    public String SaveHistoryMessage(String strText){
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            return "";
        }

        if (strText.equals("")) return "";

        File SDCardpath = Environment.getExternalStorageDirectory();
        String strSDPath = SDCardpath.getAbsolutePath();
        // A non-empty strExternalFilesDir replaces the external storage root; the path parts are
        // joined as plain strings, so the separators must already be inside SDPath and the folder
        // name.
        if(Tcpservice.strExternalFilesDir.equals("") == false){
            strSDPath = Tcpservice.strExternalFilesDir;
        }

        String strDir = Tcpservice.History_Message_Dir;
        File myDataPath = new File(strSDPath + Tcpservice.SDPath + strDir);
        try
        {
            if(myDataPath.exists() == false) myDataPath.mkdirs();
            //Saved Filename String
            String strFileName =  new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            File MessageFile = new File(strSDPath + Tcpservice.SDPath + strDir + strFileName);
            int mindex = 0;
            // On a name clash the timestamp is regenerated and a counter appended, trying
            // stamp+"0", then stamp+"1", and so on; the stamp can move to the next second between
            // tries.
            while(MessageFile.exists() == true){
                strFileName =  new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                strFileName += String.valueOf(mindex);
                MessageFile = new File(strSDPath + Tcpservice.SDPath + strDir + strFileName);
                mindex ++;
            }
            FileOutputStream output = new FileOutputStream(MessageFile,false);
            try {
                // getBytes uses the platform default charset.
                output.write(strText.getBytes());
                output.flush();
            } finally {
                output.close();
            }

            //Delete History File
            int intMessageMax = Tcpservice.MessageMax;
            // Called only after a successful write, passing the folder and the MessageMax limit.
            Helper.DeleteFile(myDataPath,intMessageMax);
            return strFileName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same steps as SaveHistoryMessage but for the payment history folder, and it returns nothing,
     * so callers cannot tell whether a file was written.
     */
    public void SaveHistoryPayment(String strText){
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            return;
        }

        if (strText.equals("")) return;

        File SDCardpath = Environment.getExternalStorageDirectory();
        String strSDPath = SDCardpath.getAbsolutePath();
        if(Tcpservice.strExternalFilesDir.equals("") == false){
            strSDPath = Tcpservice.strExternalFilesDir;
        }

        String strDir = Tcpservice.History_Payment_Dir;
        File myDataPath = new File(strSDPath + Tcpservice.SDPath + strDir);
        try
        {
            if(myDataPath.exists() == false) myDataPath.mkdirs();
            //Saved Filename String
            String strFileName =  new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            File MessageFile = new File(strSDPath + Tcpservice.SDPath + strDir + strFileName);
            int mindex = 0;
            while(MessageFile.exists() == true){
                strFileName =  new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                strFileName += String.valueOf(mindex);
                MessageFile = new File(strSDPath + Tcpservice.SDPath + strDir + strFileName);
                mindex ++;
            }
            FileOutputStream output = new FileOutputStream(MessageFile,false);
            try {
                output.write(strText.getBytes());
                output.flush();
            } finally {
                output.close();
            }
            //Delete History File
            int intMessageMax = Tcpservice.MessageMax;
            Helper.DeleteFile(myDataPath,intMessageMax);
        } catch (Exception e) {}
    }


}
