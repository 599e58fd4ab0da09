/*
 * Shows a settings screen that loads the current values from static fields on Tcpservice, lets the
 * user change them, and writes them back only when the enter button is pressed. That handler
 * updates the Tcpservice fields, persists them through AppConfig.SaveValues and a "TaxiKing"
 * preference, then notifies MainView.handler. Brightness, auto-brightness and music volume take
 * effect at once through SystemManager and AudioManager, without waiting for enter. Two buttons
 * build a concatenated report string in Tcpservice.sendstring and post message 8 to
 * MainView.handler before closing. Stopping the activity finishes it, so unsaved choices are
 * dropped.
 */
package com.torvavo.apk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.NetworkTraffic;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.AppConfig;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ObjEnable;
import com.torvavo.obj.SystemManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each widget field is looked up once in onCreate and styled again by DayMode or NightMode, so
 * both layouts must contain every id used here.
 */
public class AppSetup extends BaseActivity {
	
	LinearLayout setupLinearLayout = null;
	
	Button btnPapagoClear = null;
	/**
	 * Radio buttons start from Tcpservice.MapMode (1 checks rbNaviPapago, any other value checks
	 * rbNaviGoogleMap) and Tcpservice.Day_and_NightMode (0, 1, anything else); enter maps them
	 * back to those numbers.
	 */
	RadioButton rbNaviPapago = null , rbNaviGoogleMap = null;
	RadioButton rbDayNight0 = null , rbDayNight1 = null ,rbDayNight2 = null;
	/**
	 * Each check box is seeded from the Tcpservice flag of matching name in onCreate and copied
	 * back only in the enter handler.
	 */
	CheckBox chkOnlyStation = null , chkMiniAddress = null ,  chkAddrAddService = null
                ,chkWakeup = null , chkTTS = null , chkAutoNavi = null ,chkVibrator = null
                ,chkAutoBrightness = null ,chkRejectBack = null ,chkCallDistance = null;
    Button btnShortDispatch = null , btnRejectService = null ,btnReservationSort = null
                ,btnSetupEnter = null , btnDataTraffic = null,btnApkExit = null
                ,btnShowLog = null;
	LinearLayout SetNaviLinearLayout = null , miniaddressLinearLayout = null;     //小幫手預設處理
	Button btnMiniaddressLineSetup = null; //選取訊號圈數
    AudioManager audioMa = null;
    SeekBar seekbarVol = null;  //音量調整
    SeekBar brightnesslevel = null;  //亮度調整
    
    /**
     * The position in this array is the value kept in Tcpservice.intReservationSort and in the
     * button tag, so reordering entries changes the meaning of stored values.
     */
    String strSortArray[] = {"承接時間", "預約用車時間"}; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String strDispatch = null;
        // Tcpservice.isPort chooses between two layouts; every findViewById below expects the same
        // ids in both.
        if (Tcpservice.isPort) {
			setContentView(R.layout.appsetuplayout);
		}
		else {
			setContentView(R.layout.appsetuplayout2);
		}
        // init must run before getInstance so the shared SystemManager is bound to this activity.
        SystemManager.init(this);
        final SystemManager systemManager = SystemManager.getInstance();
		
        setTitle("設定");
        if(audioMa == null)
        	audioMa = (AudioManager)getSystemService(Context.AUDIO_SERVICE);//宣告AudioManager物件        
        
        setupLinearLayout = (LinearLayout)findViewById(R.id.setupLinearLayout);
        btnPapagoClear = (Button)findViewById(R.id.btnPapagoClear);
        rbNaviPapago = (RadioButton)findViewById(R.id.rbNaviPapago);
        rbNaviGoogleMap = (RadioButton)findViewById(R.id.rbNaviGoogleMap);
        rbDayNight0 = (RadioButton)findViewById(R.id.rbDayNight0);
        rbDayNight1 = (RadioButton)findViewById(R.id.rbDayNight1);
        rbDayNight2 = (RadioButton)findViewById(R.id.rbDayNight2);
        btnShortDispatch = (Button)findViewById(R.id.btnShortDispatch);
        btnRejectService = (Button)findViewById(R.id.btnRejectService); 
        chkOnlyStation = (CheckBox)findViewById(R.id.chkOnlyStation);
        chkMiniAddress = (CheckBox)findViewById(R.id.chkMiniAddress);
        chkAddrAddService = (CheckBox)findViewById(R.id.chkAddrAddService);
        chkWakeup = (CheckBox)findViewById(R.id.chkWakeup);
        chkTTS = (CheckBox)findViewById(R.id.chkTTS);
        chkAutoNavi = (CheckBox)findViewById(R.id.chkAutoNavi);
        chkVibrator = (CheckBox)findViewById(R.id.chkVibrator);
        chkAutoBrightness = (CheckBox)findViewById(R.id.chkAutoBrightness);
        chkRejectBack = (CheckBox)findViewById(R.id.chkRejectBack);
        chkCallDistance = (CheckBox)findViewById(R.id.chkCallDistance);
        brightnesslevel = (SeekBar)findViewById(R.id.brightnesslevel);
        btnReservationSort = (Button)findViewById(R.id.btnReservationSort);
        btnSetupEnter = (Button)findViewById(R.id.btnSetupEnter);        
        btnDataTraffic = (Button)findViewById(R.id.btnDataTraffic);
        btnApkExit = (Button)findViewById(R.id.btnApkExit);  
        btnShowLog = (Button)findViewById(R.id.btnShowLog);
        SetNaviLinearLayout = (LinearLayout)findViewById(R.id.SetNaviLinearLayout);
        seekbarVol = (SeekBar)findViewById(R.id.seekbarVol);   
        miniaddressLinearLayout = (LinearLayout)findViewById(R.id.miniaddressLinearLayout);
        btnMiniaddressLineSetup = (Button)findViewById(R.id.btnMiniaddressLineSetup);
        
        // The bar's maximum is set before its progress so the current volume is not clipped by the
        // default maximum.
        seekbarVol.setMax(audioMa.getStreamMaxVolume(AudioManager.STREAM_MUSIC));//音量最大值
        seekbarVol.setProgress(audioMa.getStreamVolume( AudioManager.STREAM_MUSIC));//取得目前音量     
   
        // The bar covers brightness 30 to 255: progress is brightness minus 30, so 225 steps reach
        // 255.
        brightnesslevel.setMax(225);
        // Example: a screen brightness of 130 gives progress 100; a value of 20 gives -10, which
        // is clamped to 0.
        int level = systemManager.getScreenBrightness() - 30;
        if (level < 0) level = 0;
		brightnesslevel.setProgress(level);
		// The listener is attached after setProgress, so the initial value does not trigger a set
		// or save.
		brightnesslevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	// fromUser is not checked, so programmatic setProgress calls such as the one in
            	// the auto-brightness listener also apply and save the brightness.
            	systemManager.setBrightness(baseActivity, progress + 30);
            	systemManager.saveBrightness(progress + 30);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                
            }
	    });
		
		//小幫手訊號
        btnMiniaddressLineSetup.setText(String.valueOf(Tcpservice.intMiniAddressLINE));
        btnMiniaddressLineSetup.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only values 2 to 8 can be picked, so the text stays a digit string that
				// Integer.parseInt can read.
				final String strArray[] = { "2" , "3" , "4" , "5" , "6" , "7" , "8"};
				AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(baseActivity, android.R.layout.select_dialog_item, strArray);
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
					btnMiniaddressLineSetup.setTag(which);
					btnMiniaddressLineSetup.setText(strArray[which]);
				    }
				});
				builder.setTitle("請選擇");
				builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	   dialog.cancel();
				    }
				});
				builder.show();
			}
		});
        
        // The listener is registered before setChecked further down, so the initial value runs it
        // when the state changes; the explicit visibility block after setChecked covers the case
        // where no change event fires.
        chkMiniAddress.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
                        
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    //check中執行
				miniaddressLinearLayout.setVisibility(View.VISIBLE);	//開啟訊號設定
				chkAddrAddService.setVisibility(View.VISIBLE);
                }else{
                    //un-check中執行
				miniaddressLinearLayout.setVisibility(View.GONE);		//關閉訊號設定
				// INVISIBLE keeps the space of chkAddrAddService in the layout, while the signal
				// panel uses GONE and collapses.
				chkAddrAddService.setVisibility(View.INVISIBLE);
                }
            }
	    });
        
        if (systemManager.isAutoBrightness()) {
        	brightnesslevel.setVisibility(View.GONE);
        }
        else {
        	brightnesslevel.setVisibility(View.VISIBLE);
        }
        
        // setChecked runs before the listener is attached, so opening the screen does not call
        // start or stopAutoBrightness.
        chkAutoBrightness.setChecked(systemManager.isAutoBrightness());
        chkAutoBrightness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean blnChecked) {
				if (blnChecked) {
					brightnesslevel.setVisibility(View.GONE);
                	systemManager.startAutoBrightness();					
				}
				else {
                	brightnesslevel.setVisibility(View.VISIBLE);
					systemManager.stopAutoBrightness();
				}
		        // Reads the brightness after the mode switch and moves the bar to it; this
		        // setProgress also runs the bar listener, so the value is applied and saved again.
		        int process = systemManager.getScreenBrightness() - 30;
		        if (process < 0) process = 0;
		        brightnesslevel.setProgress(process);
			}
		});
        
        // A stored index past the end of strSortArray, for example 2, is reset to 0 both locally
        // and in Tcpservice so the text lookup cannot go out of range.
        int intReservationSort = Tcpservice.intReservationSort;
        if (intReservationSort >= strSortArray.length) {
        	intReservationSort = 0;
        	Tcpservice.intReservationSort = 0;
        }
        // The tag always holds an Integer from here on, which the enter handler casts back without
        // a check.
        btnReservationSort.setTag(intReservationSort);
        btnReservationSort.setText(strSortArray[intReservationSort]);
        btnReservationSort.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(baseActivity, android.R.layout.select_dialog_item, strSortArray);
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	btnReservationSort.setTag(which);
				    	btnReservationSort.setText(strSortArray[which]);
				    }
				});
				builder.setTitle("請選擇");
				builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	   dialog.cancel();
				    }
				});
			builder.show();
			}
		});
        
        // The log button is shown and wired only when "ShowLog" is true in the
        // NetworkTraffic.Network_Traffic_Name preferences; otherwise it stays hidden with no
        // listener.
        SharedPreferences spTraffic = getSharedPreferences(NetworkTraffic.Network_Traffic_Name , MODE_PRIVATE);
        boolean blnShowLog = spTraffic.getBoolean("ShowLog", false);
        if (!blnShowLog) {
        	btnShowLog.setVisibility(View.GONE);
        }
        else {
        	btnShowLog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ObjEnable enable = new ObjEnable(v);
					enable.start();
					Intent intentShowLog = new Intent();
					intentShowLog.setClass(baseActivity, LogActivity.class);
					intentShowLog.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intentShowLog, 0);
				}
			});
        }

        // A positive "TrafficLimit" forces MapMode to 1 and hides the other map option; this must
        // run before the radio buttons are checked at the MapMode test below, or the forced value
        // would not show.
        long lngTrafficLimit = spTraffic.getLong("TrafficLimit", 0);
        if (lngTrafficLimit > 0) {
        	Tcpservice.MapMode = 1;
        	rbNaviGoogleMap.setVisibility(View.INVISIBLE);
        }

        File SDCardpath = Environment.getExternalStorageDirectory();    
        String strSDPath = SDCardpath.getAbsolutePath();

	    // The clear button is shown only while this fixed folder under external storage exists.
	    File papagoFile = new File(strSDPath + "/Android/data/com.mactiontech.M8.Taxi/files");
	    if( papagoFile.exists()){
	    	 btnPapagoClear.setVisibility(View.VISIBLE);   
	    }else{
	    	btnPapagoClear.setVisibility(View.GONE);   
	    }
	    
	    btnPapagoClear.setOnClickListener(new Button.OnClickListener() {			
			@Override
			public void onClick(View v) {
				 
			     // The path is rebuilt on each click instead of using the onCreate copy, so the
			     // existence check reflects the folder at click time.
			     File SDCardpath = Environment.getExternalStorageDirectory();    
			        String strSDPath = SDCardpath.getAbsolutePath();
			     File   papagoFile = new File(strSDPath + "/Android/data/com.mactiontech.M8.Taxi/files");
    	       if( papagoFile.exists()){
    	    	 Helper.deleteDirectory(papagoFile);
    	    	 Toast.makeText(baseActivity, "刪除成功", Toast.LENGTH_SHORT).show();
    	       }else{
    	    	 Toast.makeText(baseActivity, "刪除失敗,資料夾不存在", Toast.LENGTH_SHORT).show();
    	       }
    	       // The folder is checked again after deletion so the button hides once it is gone,
    	       // and stays visible if deletion left it in place.
    	       papagoFile = new File(strSDPath + "/Android/data/com.mactiontech.M8.Taxi/files");
    	       if( papagoFile.exists()){
    		    	 btnPapagoClear.setVisibility(View.VISIBLE);   
    		    }else{
    		    	btnPapagoClear.setVisibility(View.GONE);   
    		    }
			}
		});
        
        if (Tcpservice.MapMode == 1)
        	rbNaviPapago.setChecked(true);
        else
        	rbNaviGoogleMap.setChecked(true);

        int DayNight = Tcpservice.Day_and_NightMode;
        if (DayNight == 0) {
        	rbDayNight0.setChecked(true);
        }
        else if (DayNight == 1) {
        	rbDayNight1.setChecked(true);
        }
        else {
        	rbDayNight2.setChecked(true);
        }
        
        // The label shows the current dispatch mode from Tcpservice.isShortDispatch; clicking
        // sends a request and closes the screen without changing the flag here.
        if (Tcpservice.isShortDispatch) {
			strDispatch = getString(R.string.ShortRangeDispatch);
			btnShortDispatch.setText(strDispatch);
        }
        else {
        	strDispatch = getString(R.string.NoRangeDispatch);
			btnShortDispatch.setText(strDispatch);
        }
        
        btnShortDispatch.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				setShortDispatch();
				finish();
			}
		});
        
        btnRejectService.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRejectService();
				finish();
			}
		});
        
        // Each check box below mirrors a Tcpservice flag; none of them change Tcpservice until
        // enter is pressed.
        chkOnlyStation.setChecked(Tcpservice.isOnlyStation);
        
        //小幫手預設值設定
        chkMiniAddress.setChecked(Tcpservice.isMiniAddress);
        // Sets the panel state directly because setChecked fires no change event when the box
        // already holds the value.
        if(chkMiniAddress.isChecked()){
    	   
    	   miniaddressLinearLayout.setVisibility(View.VISIBLE);	
    	   chkAddrAddService.setVisibility(View.VISIBLE);
        }else{
    	   miniaddressLinearLayout.setVisibility(View.GONE);	
     	   chkAddrAddService.setVisibility(View.INVISIBLE);
        }
        chkAddrAddService.setChecked(Tcpservice.isMiniAddrAddService);
        
        chkWakeup.setChecked(Tcpservice.isWakeup);
        chkRejectBack.setChecked(Tcpservice.isRejectBack);
        chkCallDistance.setChecked(Tcpservice.isShowCallDistance);
        chkTTS.setChecked(Tcpservice.isTTS);
        chkAutoNavi.setChecked(Tcpservice.isAutoNavi);
        chkVibrator.setChecked(Tcpservice.isVibrator);
        
        btnSetupEnter.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				ObjEnable enable = new ObjEnable(v);
				enable.start();
				SharedPreferences spTaxiKing = getSharedPreferences("TaxiKing",MODE_PRIVATE);
		        SharedPreferences.Editor editor = spTaxiKing.edit();
		        
                // The text is always one of the offered digits or the earlier
                // Tcpservice.intMiniAddressLINE value, so parsing yields that number, which is
                // both stored in memory and committed to "TaxiKing".
                int intLine = Integer.parseInt(btnMiniaddressLineSetup.getText().toString());
                Tcpservice.intMiniAddressLINE = intLine;
                editor.putInt("MiniAddressLINE" , intLine); 		        
		        editor.commit();

				if (rbNaviPapago.isChecked()) {
					Tcpservice.MapMode = 1;
				}
				else {
					Tcpservice.MapMode = 0;
				}

				if (rbDayNight0.isChecked()) {
					Tcpservice.Day_and_NightMode = 0;
				}
				else if (rbDayNight1.isChecked()) {
					Tcpservice.Day_and_NightMode = 1;
				}
				else {
					Tcpservice.Day_and_NightMode = 2;
				}
				
				// AppConfig is called only when the wake-up flag actually changes, so saving with
				// an unchanged box adds or removes nothing.
				if (Tcpservice.isWakeup != chkWakeup.isChecked()) {
					Tcpservice.isWakeup = chkWakeup.isChecked();
					if (Tcpservice.isWakeup) {
						AppConfig.AddWakeup(baseActivity);
					}
					else {
						AppConfig.RemoveWakeup(baseActivity);
					}
				}

				Tcpservice.isOnlyStation = chkOnlyStation.isChecked();

				Tcpservice.isMiniAddress = chkMiniAddress.isChecked();
				Tcpservice.isMiniAddrAddService = chkAddrAddService.isChecked();
				
				Tcpservice.isTTS = chkTTS.isChecked();
				Tcpservice.isAutoNavi = chkAutoNavi.isChecked();
				Tcpservice.isVibrator = chkVibrator.isChecked();
				Tcpservice.intReservationSort = (Integer) btnReservationSort.getTag();
				Tcpservice.isRejectBack = chkRejectBack.isChecked();
				Tcpservice.isShowCallDistance = chkCallDistance.isChecked();

				// SaveValues runs after every Tcpservice field is updated so it persists the full
				// new set, and the handler message follows so MainView reacts to saved values.
				AppConfig.SaveValues(baseActivity);
				
				if (MainView.handler != null) MainView.handler.sendEmptyMessage(11);				
				
				finish();
				
			}
		});
        
        
        
        // The traffic button stays visible only when "ShowTraffic" in the "NetworkTraffic"
        // preferences is true; its listener is attached either way.
        SharedPreferences spTrafficMode = getSharedPreferences("NetworkTraffic",MODE_PRIVATE);
        boolean blnShowTraffic = spTrafficMode.getBoolean("ShowTraffic", false);
        
        if (!blnShowTraffic) {
        	btnDataTraffic.setVisibility(View.GONE);
        }
        
        btnDataTraffic.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				ObjEnable enable = new ObjEnable(v);
				enable.start();
				Intent intentDataTraffic = new Intent();
				intentDataTraffic.setClass(baseActivity, DataTrafficActivity.class);
				intentDataTraffic.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intentDataTraffic, 0);
			}
		});
        
        btnApkExit.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs first, closes this screen, then posts message 7 to MainView.handler after
				// 500 ms.
				Tcpservice.Log("強制關閉應用程式");
				finish();
				MainView.handler.sendEmptyMessageDelayed(7, 500);
			}
		});
        
        // Volume is applied on every progress change, so dragging changes the music stream
        // immediately without needing enter.
        seekbarVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
	        
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The flag value of 0 changes the volume without showing the system volume UI. The
                // bar maximum is the stream maximum, so progress is used as the volume directly.
                audioMa.setStreamVolume( AudioManager.STREAM_MUSIC, seekbarVol.getProgress(), 0);//存入設定
            
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                
            }
	    });
        
        // The theme is applied once after all views are found; any exception from the mode check
        // or styling is ignored and the layout keeps its default look.
        try {
        	boolean blnNight = Helper.isNightMode();
			if (blnNight) {
				NightMode();
			}
			else {
				DayMode();
			}
		} catch (Exception e) {
		
		}        
	
	}

	@Override
	public void DayMode() {
		super.DayMode();
		
		int intButtonResource = R.drawable.view_light;
		int intButtonDrawable = R.drawable.checkpic_light;
		btnReservationSort.setBackgroundResource(intButtonResource);
		btnReservationSort.setTextColor(text_Black);
		btnSetupEnter.setBackgroundResource(intButtonResource);
		btnSetupEnter.setTextColor(text_Black);
		btnDataTraffic.setBackgroundResource(intButtonResource);
		btnDataTraffic.setTextColor(text_Black);
		btnApkExit.setBackgroundResource(intButtonResource);
		btnApkExit.setTextColor(text_Black);
		btnShowLog.setBackgroundResource(intButtonResource);
		btnShowLog.setTextColor(text_Black);
		btnShortDispatch.setBackgroundResource(intButtonResource);
		btnShortDispatch.setTextColor(text_Black);
		btnRejectService.setBackgroundResource(intButtonResource);
		btnRejectService.setTextColor(text_Black);
		btnMiniaddressLineSetup.setBackgroundResource(intButtonResource);
		btnMiniaddressLineSetup.setTextColor(text_Black);
		btnPapagoClear.setBackgroundResource(intButtonResource);
		btnPapagoClear.setTextColor(text_Black);
		
		
		rbNaviPapago.setTextColor(text_Black);
		rbNaviGoogleMap.setTextColor(text_Black);
		rbDayNight0.setTextColor(text_Black);
		rbDayNight1.setTextColor(text_Black);
		rbDayNight2.setTextColor(text_Black);
		chkOnlyStation.setTextColor(text_Black);
		chkMiniAddress.setTextColor(text_Black);
		chkAddrAddService.setTextColor(text_Black);
		chkWakeup.setTextColor(text_Black);
		chkTTS.setTextColor(text_Black);
		chkAutoNavi.setTextColor(text_Black);
		chkVibrator.setTextColor(text_Black);
		chkAutoBrightness.setTextColor(text_Black);
		chkRejectBack.setTextColor(text_Black);
		chkCallDistance.setTextColor(text_Black);
		
		rbNaviPapago.setButtonDrawable(intButtonDrawable);
		rbNaviGoogleMap.setButtonDrawable(intButtonDrawable);
		rbDayNight0.setButtonDrawable(intButtonDrawable);
		rbDayNight1.setButtonDrawable(intButtonDrawable);
		rbDayNight2.setButtonDrawable(intButtonDrawable);
		chkOnlyStation.setButtonDrawable(intButtonDrawable);
		chkMiniAddress.setButtonDrawable(intButtonDrawable);
		chkAddrAddService.setButtonDrawable(intButtonDrawable);
		chkWakeup.setButtonDrawable(intButtonDrawable);
		chkTTS.setButtonDrawable(intButtonDrawable);
		chkAutoNavi.setButtonDrawable(intButtonDrawable);
		chkVibrator.setButtonDrawable(intButtonDrawable);
		chkAutoBrightness.setButtonDrawable(intButtonDrawable);
		chkRejectBack.setButtonDrawable(intButtonDrawable);
		chkCallDistance.setButtonDrawable(intButtonDrawable);
		
		setupLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);
	}

	@Override
	public void NightMode() {
		super.NightMode();
		
		int intButtonResource = R.drawable.view_dark;
		int intButtonDrawable = R.drawable.checkpic_dark;
		btnReservationSort.setBackgroundResource(intButtonResource);
		btnReservationSort.setTextColor(text_Light_Gray);
		btnSetupEnter.setBackgroundResource(intButtonResource);
		btnSetupEnter.setTextColor(text_Light_Gray);
		btnDataTraffic.setBackgroundResource(intButtonResource);
		btnDataTraffic.setTextColor(text_Light_Gray);
		btnApkExit.setBackgroundResource(intButtonResource);
		btnApkExit.setTextColor(text_Light_Gray);
		btnShowLog.setBackgroundResource(intButtonResource);
		btnShowLog.setTextColor(text_Light_Gray);
		btnShortDispatch.setBackgroundResource(intButtonResource);
		btnShortDispatch.setTextColor(text_Light_Gray);
		btnRejectService.setBackgroundResource(intButtonResource);
		btnRejectService.setTextColor(text_Light_Gray);
		btnMiniaddressLineSetup.setBackgroundResource(intButtonResource);
		btnMiniaddressLineSetup.setTextColor(text_Light_Gray);
		btnPapagoClear.setBackgroundResource(intButtonResource);
		btnPapagoClear.setTextColor(text_Light_Gray);
		
		rbNaviPapago.setTextColor(text_Light_Gray);
		rbNaviGoogleMap.setTextColor(text_Light_Gray);
		rbDayNight0.setTextColor(text_Light_Gray);
		rbDayNight1.setTextColor(text_Light_Gray);
		rbDayNight2.setTextColor(text_Light_Gray);
		chkOnlyStation.setTextColor(text_Light_Gray);
		chkMiniAddress.setTextColor(text_Light_Gray);
		chkAddrAddService.setTextColor(text_Light_Gray);
		chkWakeup.setTextColor(text_Light_Gray);
		chkTTS.setTextColor(text_Light_Gray);
		chkAutoNavi.setTextColor(text_Light_Gray);
		chkVibrator.setTextColor(text_Light_Gray);
		chkAutoBrightness.setTextColor(text_Light_Gray);
		chkRejectBack.setTextColor(text_Light_Gray);
		chkCallDistance.setTextColor(text_Light_Gray);
		
		rbNaviPapago.setButtonDrawable(intButtonDrawable);
		rbNaviGoogleMap.setButtonDrawable(intButtonDrawable);
		rbDayNight0.setButtonDrawable(intButtonDrawable);
		rbDayNight1.setButtonDrawable(intButtonDrawable);
		rbDayNight2.setButtonDrawable(intButtonDrawable);
		chkOnlyStation.setButtonDrawable(intButtonDrawable);
		chkMiniAddress.setButtonDrawable(intButtonDrawable);
		chkAddrAddService.setButtonDrawable(intButtonDrawable);
		chkWakeup.setButtonDrawable(intButtonDrawable);
		chkTTS.setButtonDrawable(intButtonDrawable);
		chkAutoNavi.setButtonDrawable(intButtonDrawable);
		chkVibrator.setButtonDrawable(intButtonDrawable);
		chkAutoBrightness.setButtonDrawable(intButtonDrawable);
		chkRejectBack.setButtonDrawable(intButtonDrawable);
		chkCallDistance.setButtonDrawable(intButtonDrawable);
		
		setupLinearLayout.setBackgroundColor(0xFF111111);
	}

	/**
	 * Builds a line of fields concatenated with no separators: IMEI, GPS index and validity, date
	 * ddMMyy, time HHmmss, latitude, longitude, heading, speed, then the code "RR" wrapped in a
	 * one-digit marker, the taxi and order fields, ending with CRLF.
	 */
	private void setRejectService() {
		Date dateNow = new Date();
		String sendstring = Tcpservice.IMEI;
		sendstring += Tcpservice.GPSIndex;
		sendstring += Tcpservice.GPSvalid;
		// Date, time and marker all format the same dateNow, so they agree even if a second
		// boundary passes during the build.
		sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);
		sendstring += new SimpleDateFormat("HHmmss").format(dateNow);
		sendstring += Tcpservice.Lat;
		sendstring += Tcpservice.Lon;
		sendstring += Tcpservice.GPSHorn;
		sendstring += Tcpservice.GPSSpeed;
		// The marker is the last digit of the seconds: at 14:05:47 "ss" gives "47" and
		// substring(1) gives "7".
		String rcode = new SimpleDateFormat("ss").format(dateNow).substring(1);		
		sendstring += rcode;
		sendstring += Tcpservice.TaxiNow;
		sendstring += rcode;
		sendstring += "RR";
		sendstring += rcode;	
		sendstring += Tcpservice.TaxiOrder;
		sendstring += Tcpservice.MissionOrderID;
		// The line is only placed in Tcpservice.sendstring; message 8 to MainView.handler is what
		// follows up on it, and nothing is posted when the handler is null.
		Tcpservice.sendstring = sendstring + "\r\n";
		if (MainView.handler != null) {
			MainView.handler.sendEmptyMessage(8);
		}
	}

	/**
	 * Builds the same field layout as setRejectService, with the code chosen from the current
	 * dispatch mode instead of "RR".
	 */
	private void setShortDispatch() {
		Date dateNow = new Date();
		String sendstring = Tcpservice.IMEI;
		sendstring += Tcpservice.GPSIndex;
		sendstring += Tcpservice.GPSvalid;
		sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);
		sendstring += new SimpleDateFormat("HHmmss").format(dateNow);
		sendstring += Tcpservice.Lat;
		sendstring += Tcpservice.Lon;
		sendstring += Tcpservice.GPSHorn;
		sendstring += Tcpservice.GPSSpeed;
		String rcode = new SimpleDateFormat("ss").format(dateNow).substring(1);		
		sendstring += rcode;
		sendstring += Tcpservice.TaxiNow;
		sendstring += rcode;
		// The code requests the other mode: "NP" while short dispatch is off, "NN" while it is on;
		// Tcpservice.isShortDispatch is left unchanged here.
		if (!Tcpservice.isShortDispatch)
			sendstring += "NP";
		else
			sendstring += "NN";
		sendstring += rcode;	
		sendstring += Tcpservice.TaxiOrder;
		sendstring += Tcpservice.MissionOrderID;	
		Tcpservice.sendstring = sendstring + "\r\n";
		if (MainView.handler != null) {
			MainView.handler.sendEmptyMessage(8);
		}
	}

	@Override
	protected void onStop() {
		finish();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Releases the widget and audio references before the base class teardown, then requests
		// garbage collection.
		try {
			rbNaviPapago = null;
			rbNaviGoogleMap = null;
			rbDayNight0 = null;
			rbDayNight1 = null;
			rbDayNight2 = null;
			chkTTS = null;
			chkAutoNavi = null;
			chkVibrator = null;
			chkAutoBrightness = null;
			btnSetupEnter = null;
			btnApkExit = null;
			seekbarVol = null;
			brightnesslevel = null;
			audioMa = null;
		} catch (Exception e) {
		
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of Back closes the screen; repeats from a held key are ignored.
		if (event.getRepeatCount() == 0) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;
			}
		}
		// True is returned for every key, so each key event is reported as handled by this
		// activity.
		return true;
	}
}
