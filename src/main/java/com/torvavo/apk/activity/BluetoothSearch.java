/*
 * Lets the user pick, pair, unpair and store the Bluetooth device and tire size kept in
 * Tcpservice. onCreate fills the tire field from Tcpservice.TireSize, switches Bluetooth on, wires
 * the list, search and cancel controls, and registers receiver_searchDevices. Discovery results
 * arrive through that receiver, which appends to two parallel lists, listDeviceObj and listItems.
 * The ListView shows listItems, and a tapped position indexes listDeviceObj. Choices are written
 * to Tcpservice.ADPAddress and Tcpservice.TireSize and persisted through AppConfig.SaveValues, and
 * onDestroy unregisters the receiver.
 */
package com.torvavo.apk.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.AppConfig;
import com.torvavo.helper.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * 藍芽配對視窗
 *
 * @see BaseActivity
 */
public class BluetoothSearch extends BaseActivity {
    /*宣告型態*/
    public static Handler handler = null;      // 主執行緒更新用
    Button btnBluetoothSearch = null;          // 藍芽搜尋按鈕
    Button btnBluetoothCancel = null;          // 藍芽取消選擇按鈕
    TextView txtBluetoothAddress = null;      // 目前選擇連線藍芽裝置位置
    ListView lstBluetooth = null;              // 藍芽裝置列表
    EditText editTire = null;                  // 輪胎尺寸

    /**
     * Null when the device has no Bluetooth; onCreate then finishes before any listener that uses
     * it is attached.
     */
    BluetoothAdapter mBluetoothAdapter = null; // 藍芽連接物件

    /**
     * Parallel to listItems: every add and clear in this class touches both lists, so ListView
     * position i maps to listDeviceObj.get(i).
     */
    List<DeviceObject> listDeviceObj = null;  // 掃描裝置列表物件
    /**
     * Backing list of the ListView adapter; after changing it the code calls invalidateViews so
     * the rows are redrawn.
     */
    List<String> listItems = null;            // 掃描裝置列表內容

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetoothlayout);
        btnBluetoothSearch = (Button) findViewById(R.id.btnBluetoothSearch);
        btnBluetoothCancel = (Button) findViewById(R.id.btnBluetoothCancel);
        txtBluetoothAddress = (TextView) findViewById(R.id.txtBluetoothAddress);
        lstBluetooth = (ListView) findViewById(R.id.lstBluetooth);
        editTire = (EditText) findViewById(R.id.editTire);
        // Prefills the current tire size and puts the cursor after the last character, e.g. 2.5 is
        // shown as "2.5" with the cursor after the 5.
        editTire.setText(String.valueOf(Tcpservice.TireSize));
        editTire.setSelection(editTire.getText().toString().length());

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the activity closes before the receiver is registered, which is why
        // onDestroy tolerates a failing unregister.
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            Toast.makeText(baseActivity, "Bluetooth is not available.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            // enable() only requests the switch-on, so the search button checks isEnabled again
            // before it starts discovery.
            mBluetoothAdapter.enable();
        }

        // Created on the main thread so the receiver can post list redraws back to it.
        handler = new Handler();
        txtBluetoothAddress.setText("");
        listDeviceObj = new ArrayList<DeviceObject>();
        listItems = new ArrayList<String>();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(baseActivity, android.R.layout.simple_list_item_1, listItems);
        lstBluetooth.setAdapter(adapter);
        btnBluetoothCancel.setText("取消設定");
        // Shows the address stored in Tcpservice.ADPAddress; the unpair path rewrites this text
        // when it blanks that address.
        txtBluetoothAddress.setText("目前設定為:\n" + Tcpservice.ADPAddress);
        // A tap opens a three-choice dialog for that row; the choice handler uses the address and
        // status label captured at tap time, not a fresh bond state.
        lstBluetooth.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // 進行連線動作時，如果正在掃描藍芽裝置，就取消掃描事件
                if (mBluetoothAdapter.isDiscovering()) {
                    // 取消搜尋藍芽裝置
                    mBluetoothAdapter.cancelDiscovery();
                }
                // 選擇連線藍芽裝置，取得該裝置資訊
                DeviceObject deviceObj = listDeviceObj.get(arg2);
                final String strBTAddress = deviceObj.getAddress();
                final String strStatus = deviceObj.getStatus();

                // 彈出選擇窗格進行選擇連線
                final String[] strArray = {"儲存", "配對", "解除配對"};
                AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(baseActivity, android.R.layout.simple_dropdown_item_1line, strArray);
                builder.setTitle("請選擇");
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String strSelect = strArray[which];
                        // Saving is allowed only for a device whose status label is the paired
                        // one, and the tire field must parse as a double first.
                        if (strSelect.equals("儲存")) {
                            if (strStatus.equals("已配對")) {
                                String strTire = editTire.getText().toString();
                                // 儲存前先做數值確認
                                try {
                                    // An empty field is thrown into the same catch as a parse
                                    // failure, e.g. "abc" raises NumberFormatException, so the
                                    // toast shows and neither TireSize nor ADPAddress changes.
                                    if (strTire.length() > 0) {
                                        Tcpservice.TireSize = Double.parseDouble(strTire);
                                    } else {
                                        throw new Exception();
                                    }
                                    // The address is stored only after the tire size parsed, then
                                    // SaveValues persists both before the activity closes.
                                    Tcpservice.ADPAddress = strBTAddress;
                                    AppConfig.SaveValues(baseActivity);
                                    // 程式結束、解除註冊、清除連線等動作
                                    Toast.makeText(baseActivity, "儲存完成。", Toast.LENGTH_LONG).show();
                                    finish();
                                } catch (Exception e) {
                                    // 如果數值轉換時有異常，就跳出提示，各種參數避免變成空值
                                    Toast.makeText(baseActivity, "輪胎尺寸輸入錯誤，請重新輸入。", Toast.LENGTH_LONG).show();
                                    return;
                                }
                            } else {
                                Toast.makeText(baseActivity, "請先進行配對。", Toast.LENGTH_LONG).show();
                            }
                        } else if (strSelect.equals("配對")) {
                            // A device already labelled paired is not paired again; otherwise
                            // Helper.pair is called with a fixed PIN and its boolean result is
                            // only logged.
                            if (strStatus.equals("已配對")) {
                                Toast.makeText(baseActivity, "已配對完成。", Toast.LENGTH_LONG).show();
                            } else {
                                // 藍芽配對動作
                                Tcpservice.LogI("isPair", String.valueOf(Helper.pair(strBTAddress, "1234")));
                                Toast.makeText(baseActivity, "配對完畢後請重新搜尋裝置。", Toast.LENGTH_LONG).show();
                                // Both parallel lists are cleared because each status label was
                                // captured at discovery time and would now be stale; the user
                                // searches again to refresh them.
                                listDeviceObj.clear();
                                listItems.clear();
                                lstBluetooth.invalidateViews();
                            }
                        } else if (strSelect.equals("解除配對")) {
                            // Only devices labelled paired can be unpaired; if the removed device
                            // is the stored one, the stored address is blanked and persisted so
                            // the saved setting no longer names it.
                            if (strStatus.equals("已配對")) {
                                // 解除配對動作
                                Helper.unPair(strBTAddress);
                                // 如果藍芽有目前選擇裝置，則將目前選擇裝置資訊清空
                                if (Tcpservice.ADPAddress.equals(strBTAddress)) {
                                    Tcpservice.ADPAddress = "";
                                    AppConfig.SaveValues(baseActivity);
                                    txtBluetoothAddress.setText("目前設定為:\n" + Tcpservice.ADPAddress);
                                }

                                // Discovery restarts right away and the search button stays
                                // disabled until the receiver sees ACTION_DISCOVERY_FINISHED.
                                mBluetoothAdapter.startDiscovery();
                                btnBluetoothSearch.setEnabled(false);
                                listDeviceObj.clear();
                                listItems.clear();
                                lstBluetooth.invalidateViews();
                            } else {
                                Toast.makeText(baseActivity, "無法解除配對。", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                // The back button closes the dialog without any action.
                builder.setNegativeButton("返回", null);
                builder.show();
            }
        });

        // 取消設定
        btnBluetoothCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirms before clearing the stored device: yes blanks Tcpservice.ADPAddress,
                // persists it and closes the activity, while no only dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
                builder.setTitle("通知");
                builder.setMessage("您未選擇任何藍牙裝置，是否取消連動裝置?");
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Tcpservice.ADPAddress = "";
                        // 記錄藍芽裝置位置
                        AppConfig.SaveValues(baseActivity);
                        // 程式結束、解除註冊、清除連線等動作
                        finish();
                        // Still runs after finish, because finish only schedules the activity's
                        // end and does not return from this method.
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        // When Bluetooth is still off, a press only requests enabling it and the user must press
        // again; otherwise any running discovery is cancelled, both lists are cleared and a fresh
        // scan starts.
        btnBluetoothSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mBluetoothAdapter.isEnabled()) {
                    Toast.makeText(baseActivity, "開啟藍牙中，請稍候...", Toast.LENGTH_SHORT).show();
                    mBluetoothAdapter.enable();
                } else {
                    if (mBluetoothAdapter.isDiscovering()) {
                        // 取消搜尋藍芽裝置
                        mBluetoothAdapter.cancelDiscovery();
                    }
                    listDeviceObj.clear();
                    listItems.clear();
                    lstBluetooth.invalidateViews();

                    mBluetoothAdapter.startDiscovery();
                    Toast.makeText(baseActivity, "請選擇藍牙裝置", Toast.LENGTH_SHORT).show();
                    // Kept disabled until ACTION_DISCOVERY_FINISHED arrives, so a scan cannot be
                    // restarted halfway through from this button.
                    btnBluetoothSearch.setEnabled(false);
                }
            }
        });

        // 註冊搜尋藍牙裝置後會廣播的事件
        IntentFilter intentFilter = new IntentFilter();
        // 搜尋藍芽設備
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        // 藍芽設備繫結狀態改變
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // 藍芽設備搜尋完成
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // Registered here and unregistered in onDestroy; broadcasts are delivered on the main
        // thread and fill the lists that the item-click handler indexes.
        registerReceiver(receiver_searchDevices, intentFilter);
    }

    // 藍芽搜尋監聽
    private BroadcastReceiver receiver_searchDevices = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception while handling a broadcast, e.g. a null extras bundle, is swallowed so
            // the activity keeps running.
            try {
                String strAction = intent.getAction();
                // 藍芽搜尋到的裝置加入清單進行顯示
                if (BluetoothDevice.ACTION_FOUND.equals(strAction)) {
                    Bundle bundle = intent.getExtras();
                    // Logs every extra key and value of the found broadcast through
                    // Tcpservice.LogI.
                    Object[] listName = bundle.keySet().toArray();
                    for (int i = 0; i < listName.length; i++) {
                        String strKeyName = String.valueOf(listName[i]);
                        Tcpservice.LogI(strKeyName, String.valueOf(bundle.get(strKeyName)));
                    }
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int intBondState = bluetoothDevice.getBondState();
                    String strDispatch = "";
                    // Maps the bond state to the label the tap dialog later compares: bonded,
                    // none, and any other state such as bonding gets the unknown label.
                    if (intBondState == BluetoothDevice.BOND_BONDED) {
                        strDispatch = "已配對";
                    } else if (intBondState == BluetoothDevice.BOND_NONE) {
                        strDispatch = "未配對";
                    } else {
                        strDispatch = "未知";
                    }

                    // Display text is the label, four spaces, the name, then the address on a new
                    // line, e.g. label, "T1" and address A give label + "    T1\nA".
                    String str = strDispatch + "    " + bluetoothDevice.getName() + "\n"
                            + bluetoothDevice.getAddress();
                    Tcpservice.LogE("Bluetooth Device", str);

                    // 轉存裝置資訊
                    String strDeviceName = bluetoothDevice.getName();
                    // A null name or address is stored as the text "null", so the trim and equals
                    // calls on stored addresses cannot meet null.
                    strDeviceName = strDeviceName == null ? "null" : strDeviceName;
                    String strDeviceAddress = bluetoothDevice.getAddress();
                    strDeviceAddress = strDeviceAddress == null ? "null" : strDeviceAddress;

                    DeviceObject obj = new DeviceObject(strDispatch, strDeviceName, strDeviceAddress);

                    // 如果藍芽裝置已存在，則跳過不儲存
                    boolean blnSave = true;
                    // A repeated find for an address already listed only refreshes the stored
                    // name; its status and display text keep their first values and nothing is
                    // appended, so both lists stay aligned.
                    for (DeviceObject deviceObj : listDeviceObj) {
                        String strObjAddress = deviceObj.getAddress();
                        strObjAddress = strObjAddress.trim();
                        if (strObjAddress.equals(strDeviceAddress)) {
                            blnSave = false;
                            deviceObj.setName(bluetoothDevice.getName());
                            break;
                        }
                    }
                    if (blnSave) {
                        listDeviceObj.add(obj);
                        listItems.add(str);
                    }

                    // 在主執行緒內執行ListView更新
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The redraw is posted even when the found device was a duplicate.
                            lstBluetooth.invalidateViews();
                        }
                    });
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(strAction)) {
                    // 顯示繫結的狀態
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Bond changes are only logged; listed entries keep their old status label
                    // until the next search.
                    switch (bluetoothDevice.getBondState()) {
                        case BluetoothDevice.BOND_BONDING:
                            Tcpservice.LogI("bluetooth", "pairing");
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            Tcpservice.LogI("bluetooth", "paired");
                            break;
                        case BluetoothDevice.BOND_NONE:
                            Tcpservice.LogI("bluetooth", "cancel");
                            break;
                        default:
                            break;
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(strAction)) {
                    // 掃描藍芽裝置完畢
                    btnBluetoothSearch.setEnabled(true);
                }
            } catch (Exception e) {
                // 忽略錯誤
            }
        }
    };

    /**
     * The type Device object.
     */
    public class DeviceObject {
        /*宣告型態*/
        String strDeviceName = "";      // 藍芽裝置名稱
        String strDeviceAddress = "";   // 藍芽裝置位置
        /**
         * Status label set by the receiver's bond-state mapping; the tap dialog compares it with
         * the paired label before allowing save or unpair.
         */
        String strDeviceStatus = "";    // 藍芽裝置狀態

        /**
         * Instantiates a new Device object.
         *
         * @param strDeviceStatus  the str device status
         * @param strDeviceName    the str device name
         * @param strDeviceAddress the str device address
         */
        public DeviceObject(String strDeviceStatus, String strDeviceName, String strDeviceAddress) {
            this.strDeviceStatus = strDeviceStatus;
            this.strDeviceName = strDeviceName;
            this.strDeviceAddress = strDeviceAddress;
        }

        /**
         * Gets name.
         *
         * @return the name
         */
        public String getName() {
            return this.strDeviceName;
        }

        /**
         * Gets address.
         *
         * @return the address
         */
        public String getAddress() {
            return this.strDeviceAddress;
        }

        /**
         * Gets status.
         *
         * @return the status
         */
        public String getStatus() {
            return this.strDeviceStatus;
        }

        /**
         * Sets status.
         *
         * @param str the str
         */
        public void setStatus(String str) {
            this.strDeviceStatus = str;
        }

        /**
         * Sets name.
         *
         * @param str the str
         */
        public void setName(String str) {
            this.strDeviceName = str;
        }
    }

    @Override
    protected void onDestroy() {
        /*釋放記憶體*/
        btnBluetoothSearch = null;
        btnBluetoothCancel = null;
        txtBluetoothAddress = null;
        lstBluetooth = null;
        editTire = null;
        // The receiver was never registered when onCreate ended early for lack of Bluetooth, so
        // the IllegalArgumentException is caught; nulling the field keeps a later call from
        // unregistering again.
        if (receiver_searchDevices != null) {
            try {
                unregisterReceiver(receiver_searchDevices);
            } catch (IllegalArgumentException e) {
                // 裝置不支援藍芽時未註冊
            }
            receiver_searchDevices = null;
        }
        System.gc();
        super.onDestroy();
    }
}
