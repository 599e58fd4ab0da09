/*
 * Shows a grid of canned-message buttons and, after confirmation, builds one report line for
 * Tcpservice to send. onCreate puts a back entry followed by the comma-separated entries of
 * Tcpservice.Reportstring into listText and creates one button per entry, using the entry's index
 * as its view id. btnClick turns a tap into a confirm dialog. The dialog's send button joins GPS,
 * order and key fields into Tcpservice.sendstring and signals MainView.handler. Helper.isNightMode
 * picks the dark or light styling for the form and the dialog.
 */
package com.torvavo.apk.activity;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ObjEnable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 罐頭簡訊表單
 *
 * @see BaseActivity
 */
public class ConditionReport extends BaseActivity {
    /*宣告型態*/
    LinearLayout conditionLinearLayout = null;      // 表單主體配置
    LinearLayout oddLinearlayout = null;            // 表單單數配置
    LinearLayout eventLinearlayout = null;          // 表單雙數配置
    /**
     * The index in this list becomes the button id and therefore the message key; index 0 is
     * always the back entry.
     */
    List<String> listText = new ArrayList<String>();// 表單訊息
    /**
     * Next button id, incremented once per entry, so after onCreate it equals the number of
     * entries.
     */
    int intObjID = 0;                               // 表單配置元件編號
    /**
     * At most one confirm dialog is kept: a new tap cancels one still showing, and onStop cancels
     * it too.
     */
    AlertDialog dialogSearch = null;                // 警示訊息

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conditionlayout);
        setTitle("罐頭簡訊");
        conditionLinearLayout = (LinearLayout) findViewById(R.id.conditionLinearLayout);
        oddLinearlayout = (LinearLayout) findViewById(R.id.oddLinearlayout);
        eventLinearlayout = (LinearLayout) findViewById(R.id.eventLinearlayout);

        // 返回
        listText.add("返回");
        // 訊息設定
        String[] array = Tcpservice.Reportstring.split(",");
        for (String str : array) {
            listText.add(str);
        }

        boolean blnNight = Helper.isNightMode();
        // A failure while setting the background is ignored so the buttons are still built.
        try {
            // 控制主體背景配置
            if (blnNight) {
                conditionLinearLayout.setBackgroundColor(Color.rgb(17, 17, 17));
            } else {
                conditionLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);
            }
        } catch (Exception e) {
        }
        /*獲取資源*/
        Resources r = this.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        /*獲取標準像素密度*/
        float scale = dm.density;
        /*依據像素密度設定元件高度*/
        int height = (int) (100 * scale + 0.5f);
        /*設定元件填充的間距*/
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
        /*設定元件填充範圍*/
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        // Two dp of margin on every side of each button.
        lp.setMargins(px, px, px, px);
        for (String str : listText) {
            Button btn = new Button(baseActivity);
            if (blnNight) {
                // 組件設定
                btn.setBackgroundResource(R.drawable.view_dark);
                btn.setTextColor(text_Light_Gray);
            } else {
                // 組件設定
                btn.setBackgroundResource(R.drawable.view_light);
                btn.setTextColor(text_Black);
            }
            // Before API 23 only the Context overload of setTextAppearance exists; the
            // one-argument form is available from M on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                btn.setTextAppearance(baseActivity, R.style.font3);
            } else {
                btn.setTextAppearance(R.style.font3);
            }
            btn.setHeight(height);
            btn.setGravity(Gravity.CENTER);
            btn.setId(intObjID);
            btn.setText(str);
            btn.setLayoutParams(lp);
            // Set after the text appearance so it overrides the style's size: two characters or
            // fewer get 60sp, exactly three 40sp, longer labels 32sp.
            if (str.length() <= 2) {
                btn.setTextSize(60);
            } else if (str.length() == 3) {
                btn.setTextSize(40);
            } else {
                btn.setTextSize(32);
            }
            btn.setOnClickListener(btnClick);
            // Even ids (0, 2, 4…) go to oddLinearlayout and odd ids to eventLinearlayout, so
            // entries alternate between the two layouts starting with the back button.
            if (intObjID % 2 == 0) {
                oddLinearlayout.addView(btn);
            }
            if (intObjID % 2 == 1) {
                eventLinearlayout.addView(btn);
            }
            intObjID++;
        }
    }

    /*主功能設定*/
    private View.OnClickListener btnClick = new View.OnClickListener() {
        // 發送指令編號
        String strBtnKey = "";

        @Override
        public void onClick(View v) {
            if (v instanceof Button) {
                Button btn = (Button) v;
                int intBtnID = btn.getId();
                ObjEnable enable = new ObjEnable(v);
                enable.start();

                String strText = btn.getText().toString().trim();

                // 控制選取功能
                if (strText.equals("返回")) {
                    finish();
                } else {
                    // A dialog still showing from an earlier tap is cancelled before a new one
                    // replaces it.
                    if (dialogSearch != null) {
                        if (dialogSearch.isShowing()) {
                            dialogSearch.cancel();
                            dialogSearch = null;
                        }
                    }

                    dialogSearch = new AlertDialog.Builder(baseActivity).create();
                    // 彈出視窗配置
                    LayoutInflater inflater = LayoutInflater.from(baseActivity);
                    final View custView = inflater.inflate(R.layout.shortmessagelayout, null);

                    // When Tcpservice.isPort is false the dialog content is widened to 90% of the
                    // screen width, e.g. 1080 px gives 972.
                    if (!Tcpservice.isPort) {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int wdth = (int) (dm.widthPixels * 0.9);
                        custView.setMinimumWidth(wdth);
                    }
                    dialogSearch.setView(custView);

                    TextView text = (TextView) custView.findViewById(R.id.txtShortMessage);
                    dialogSearch.setTitle("傳送確認");
                    text.setTextSize(52f);
                    text.setGravity(Gravity.CENTER);
                    text.setText(strText);
                    text.setTextColor(text_Red);

                    LinearLayout shortMessageLinearLayout = (LinearLayout) custView.findViewById(R.id.shortMessageLinearLayout);
                    Button bt1 = (Button) custView.findViewById(R.id.btlistbt1);
                    Button bt2 = (Button) custView.findViewById(R.id.btlistbt2);
                    bt1.setText("傳送");
                    bt2.setText("取消");

                    // Send is enabled only when no send is in progress and Tcpservice reports a
                    // connection.
                    if (Tcpservice.blnSending) {
                        bt1.setEnabled(false);
                    } else {
                        bt1.setEnabled(Tcpservice.Connected);
                    }

                    try {
                        boolean blnNight = Helper.isNightMode();

                        if (blnNight) {
                            // 夜間配置
                            bt1.setBackgroundResource(R.drawable.view_dark);
                            bt1.setTextColor(text_Light_Gray);
                            bt2.setBackgroundResource(R.drawable.view_dark);
                            bt2.setTextColor(text_Light_Gray);
                            shortMessageLinearLayout.setBackgroundColor(Color.rgb(17, 17, 17));
                        } else {
                            // 日間配置
                            bt1.setBackgroundResource(R.drawable.view_light);
                            bt1.setTextColor(text_Black);
                            bt2.setBackgroundResource(R.drawable.view_light);
                            bt2.setTextColor(text_Black);
                            shortMessageLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);
                        }
                    } catch (Exception e) {
                    }
                    // 0字頭補正
                    strBtnKey = String.valueOf(intBtnID);
                    // Pads the id to two digits: id 3 becomes "03", id 12 stays "12", and ids of
                    // 100 or more keep three digits; the send listener reads this shared field
                    // when it is clicked.
                    if (String.valueOf(intBtnID).length() < 2) {
                        strBtnKey = "0" + strBtnKey;
                    }
                    // On send, one timestamp supplies the date (ddMMyy), the time (HHmmss) and the
                    // random code; the fields are joined without separators in the order IMEI,
                    // GPSIndex, GPSvalid, date, time, Lat, Lon, GPSHorn, GPSSpeed, code, TaxiNow,
                    // code, key, code, TaxiOrder, MissionOrderID.
                    bt1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 產生時間戳記
                            Date dateNow = new java.util.Date();

                            // 車機編號
                            String sendstring = Tcpservice.IMEI;
                            // GPS更新批次
                            sendstring += Tcpservice.GPSIndex;
                            // GPS定位判定
                            sendstring += Tcpservice.GPSvalid;
                            // 日期
                            sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);
                            // 時間
                            sendstring += new SimpleDateFormat("HHmmss").format(dateNow);

                            // GPS經緯度、方向角與速度
                            sendstring += Tcpservice.Lat;
                            sendstring += Tcpservice.Lon;
                            sendstring += Tcpservice.GPSHorn;
                            sendstring += Tcpservice.GPSSpeed;

                            // 以秒數個位數作為Random碼
                            String rcode = new SimpleDateFormat("ss").format(dateNow).substring(1);
                            // The code is the last digit of the seconds, e.g. 14:05:37 gives "7",
                            // and it appears three times around TaxiNow and the key.
                            sendstring += rcode;
                            // 接受上道訂單判定
                            sendstring += Tcpservice.TaxiNow;
                            // Random碼
                            sendstring += rcode;
                            // Key值
                            sendstring += strBtnKey;
                            // Random碼
                            sendstring += rcode;
                            // 訂單編號
                            sendstring += Tcpservice.TaxiOrder;
                            // 執行任務代碼
                            sendstring += Tcpservice.MissionOrderID;

                            // The line ends with CRLF and is left in Tcpservice.sendstring;
                            // message 8 is sent to MainView.handler only when that handler exists.
                            Tcpservice.sendstring = sendstring + "\r\n";

                            // 傳送更新指令到主畫面更新
                            if (MainView.handler != null) {
                                MainView.handler.sendEmptyMessage(8);
                            }

                            // Once the line is queued, both the dialog and the form close.
                            dialogSearch.cancel();
                            finish();
                        }
                    });
                    bt2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogSearch.cancel();
                        }
                    });

                    // 顯示對話方塊
                    dialogSearch.show();
                }
            }
        }
    };

    @Override
    protected void onStop() {
        try {
            if (dialogSearch != null) {
                if (dialogSearch.isShowing()) {
                    dialogSearch.cancel();
                    dialogSearch = null;
                }
            }
        } catch (Exception e) {
        }
        // Leaving the screen also drops the message list and finishes the form, so it is rebuilt
        // from Reportstring on the next launch.
        if (listText != null) {
            listText.clear();
            listText = null;
        }
        finish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        /*釋放記憶體*/
        oddLinearlayout = null;
        eventLinearlayout = null;
        System.gc();
        super.onDestroy();
    }

    /**
     * 返回鍵結束表單
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back without key repeat closes the form; the method returns true for every key, so no
        // key reaches the default handling.
        if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return true;
    }
}
