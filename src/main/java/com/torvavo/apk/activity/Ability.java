/*
 * Builds and runs the driver's function menu. The layout is chosen by Tcpservice.isPort, and each
 * button's label and visibility come from the ability switches and shared Tcpservice state. Each
 * button opens another activity, launches an external app, or shows a dialog. The history buttons
 * read every file in a directory on external storage into one string each, then hand the list to
 * TaxiList through the Bundle keys "list" and "title". The station button writes a report line
 * into Tcpservice.sendstring and signals MainView.handler. The activity finishes itself on stop,
 * on back, and after most launches.
 */
package com.torvavo.apk.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.apk.payment.TaiShiActivity;
import com.torvavo.apk.payment.TaxiPayActivity;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ByteArrayBufferObj;
import com.torvavo.obj.ObjEnable;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Ability extends BaseActivity {
	LinearLayout abilityLinearLayout=null;
	Button btAbilityHistoryOrder=null;
	Button btAbilityHistoryOnDuty=null;
	Button btAbilityHistoryMessage=null;
	Button btAbilitySetup=null;
	Button btAbilityConditionReport=null;
	Button btAbilityBackpage=null;
	Button btAbilityHighwayHelp=null;
	Button btAbilityOBDData=null;
	Button btAbilityOther=null;
	Button btAbilityStationArea=null;
	Button btAbilityOnlinePay=null;
	Button btAbilityEasyCard=null;
	/**
	 * Holds the payment chooser while it is shown, so that reopening it or picking an option can
	 * dismiss the old one first.
	 */
	AlertDialog alertOtherAbility=null;
	/**
	 * Used only for the installed-app check; the click handler below repeats the same package name
	 * as a literal.
	 */
	String strOBDPackage="com.yzu.obd";
	/**
	 * Set to true only in showCrownExpansion, where it is passed along as the "isStart" extra.
	 */
	boolean blnStart=false;
	/**
	 * Holds the dialog from showOnDutyMission so that a second call dismisses the first before
	 * showing a new one.
	 */
	AlertDialog onDutyDialog = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout();
	}
	private void setLayout() {
		String strTitle="功能";
		setTitle(strTitle);
		// When isPort is false, abilitylayout2 is used. Both layouts must define every id looked
		// up below, because the results are dereferenced without null checks.
		if(!Tcpservice.isPort){
			setContentView(R.layout.abilitylayout2);
		}
		else{
			setContentView(R.layout.abilitylayout);
		}
		abilityLinearLayout=(LinearLayout) findViewById(R.id.abilityLinearLayout);
		btAbilityHistoryOrder=(Button) findViewById(R.id.btAbilityHistoryOrder);
		btAbilityHistoryOnDuty=(Button) findViewById(R.id.btAbilityHistoryOnDuty);
		btAbilityHistoryMessage=(Button) findViewById(R.id.btAbilityHistoryMessage);
		btAbilityConditionReport=(Button) findViewById(R.id.btAbilityConditionReport);
		btAbilitySetup=(Button) findViewById(R.id.btAbilitySetup);
		btAbilityBackpage=(Button) findViewById(R.id.btAbilityBackup);
		btAbilityHighwayHelp=(Button) findViewById(R.id.btAbilityHighwayHelp);
		btAbilityOBDData=(Button) findViewById(R.id.btAbilityOBDData);
		btAbilityOther=(Button) findViewById(R.id.btAbilityOther);
		btAbilityStationArea=(Button) findViewById(R.id.btAbilityStationArea);
		btAbilityOnlinePay=(Button) findViewById(R.id.btAbilityOnlinePay);
		btAbilityEasyCard=(Button) findViewById(R.id.btAbilityEasyCard);
		
		// Each label/visibility pair works the same way: the long label and a hidden extra button
		// by default, and a shorter label once the switch shows the extra button.
		btAbilityHistoryMessage.setText("查看訊息");
		btAbilityOnlinePay.setVisibility(View.GONE);
		if(Helper.CheckAbilitySwitch(Tcpservice.OnlinePay)){
			btAbilityHistoryMessage.setText("訊息");
			btAbilityOnlinePay.setVisibility(View.VISIBLE);
		}
		
		btAbilityConditionReport.setText("罐頭訊息");
		btAbilityEasyCard.setVisibility(View.GONE);
		if(Helper.CheckAbilitySwitch(Tcpservice.EasyCard)){
			btAbilityConditionReport.setText("罐頭");
			btAbilityEasyCard.setVisibility(View.VISIBLE);
		}
		String strOtherAbility="其他功能";
		// Made visible only when at least one station is loaded; otherwise the button keeps
		// whatever visibility the layout gives it.
		if(Tcpservice.listStation.size()>0){
			btAbilityStationArea.setVisibility(View.VISIBLE);
			strOtherAbility="其他";
		}
		// INVISIBLE keeps the button's space in the layout, unlike GONE used for the other
		// optional buttons.
		btAbilityOther.setVisibility(View.INVISIBLE);
		if(Tcpservice.isOtherFunction && Helper.OnlineCheckout(baseActivity)){
			btAbilityOther.setVisibility(View.VISIBLE);
			btAbilityOther.setText(strOtherAbility);
		}
		btAbilityHighwayHelp.setText("國道幫手");
		btAbilityOBDData.setVisibility(View.GONE);
		// The OBD button and its listener are set up only when the OBD thread exists, reports
		// running, and the package is installed; in every other case the button stays GONE.
		if(Tcpservice.obdThread!=null && Tcpservice.obdThread.getRunning()){
			boolean blnOBDAPP=Helper.getInstalledApps(this,strOBDPackage);
			if(blnOBDAPP){
				btAbilityHighwayHelp.setText("國道");
				btAbilityOBDData.setVisibility(View.VISIBLE);
				btAbilityOBDData.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						ObjEnable enable=new ObjEnable(v);
						enable.start();
						try{
							// If the package has no launch intent, this returns null and putExtras
							// throws. The empty catch then swallows it, so the click does nothing
							// and the menu stays open.
							Intent intent=	getPackageManager().getLaunchIntentForPackage("com.yzu.obd");
							Bundle bundle=new Bundle();
							bundle.putBoolean("isReverse", Tcpservice.isReverse);
							bundle.putBoolean("isPortrait",Tcpservice.isPort);//是否為直立式
							intent.putExtras(bundle);
							startActivity(intent);
							// Finishes the menu only after startActivity has returned, so a failed
							// launch leaves the menu in place.
							finish();
						}catch(Exception ex){
							
						}
					}
				});
			}
		}
		btAbilityOnlinePay.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				showTaxiPay();
			}
		});
		btAbilityEasyCard.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				showEasyCard();
			}
		});
		btAbilityOther.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				ObjEnable enable=new ObjEnable(v);
				enable.start();
				// Dismisses a chooser that is already open before building a new one, so only one
				// payment chooser is referenced at a time.
				if(alertOtherAbility!=null){
					alertOtherAbility.dismiss();
					alertOtherAbility=null;
				}
		    	AlertDialog.Builder builder=new AlertDialog.Builder(baseActivity);
		    	builder.setTitle("請選擇");
		    	LayoutInflater layoutInflaterBuilder= LayoutInflater.from(baseActivity);
		    	View custView=layoutInflaterBuilder.inflate(R.layout.checkoutlayout,null);
		    	builder.setView(custView);
		    	LinearLayout checkOutLinearLayout=(LinearLayout) custView.findViewById(R.id.checkOutLinearLayout);
		    	Button btTaiShinmPos=(Button) custView.findViewById(R.id.btTaiShinmPos);
		    	Button btOnlinePay=(Button) custView.findViewById(R.id.btOnlinePay);
		    	Button btEasyCard=(Button) custView.findViewById(R.id.btEasyCard);
		    	Button btIPass=(Button) custView.findViewById(R.id.btIPass);
		    	Button btCrwonExpansion=(Button) custView.findViewById(R.id.btCrwonExpansion);
		    	// The theme colours are wrapped in try so that a failure while styling still lets
		    	// the chooser open with default colours.
		    	try{
			    	boolean blnNight=Helper.isNightMode();
			    	if(blnNight){
			    		int intButtonResource=R.drawable.view_dark;
			    		btTaiShinmPos.setBackgroundResource(intButtonResource);
			    		btTaiShinmPos.setTextColor(text_Light_Gray);
			    		
			    		btOnlinePay.setBackgroundResource(intButtonResource);
			    		btOnlinePay.setTextColor(text_Light_Gray);
			    		
			    		btEasyCard.setBackgroundResource(intButtonResource);
			    		btEasyCard.setTextColor(text_Light_Gray);
			    		
			    		btIPass.setBackgroundResource(intButtonResource);
			    		btIPass.setTextColor(text_Light_Gray);
			    		
			    		btCrwonExpansion.setBackgroundResource(intButtonResource);
			    		btCrwonExpansion.setTextColor(text_Light_Gray);
			    		
			    		checkOutLinearLayout.setBackgroundColor(Color.rgb(17,17,17));
			    	}
					else{
						int intButtonResource=R.drawable.view_light;
	    		    	btTaiShinmPos.setBackgroundResource(intButtonResource);
	    		    	btTaiShinmPos.setTextColor(text_Black);
	    		    			    	    		
	    		    	btOnlinePay.setBackgroundResource(intButtonResource);
	    		    	btOnlinePay.setTextColor(text_Black);
	    		    	
	    		    	btEasyCard.setBackgroundResource(intButtonResource);
	    		    	btEasyCard.setTextColor(text_Black);
	    		    	
	    		    	btIPass.setBackgroundResource(intButtonResource);
	    		    	btIPass.setTextColor(text_Black);
	    		    	
	    		    	btCrwonExpansion.setBackgroundResource(intButtonResource);
	    		    	btCrwonExpansion.setTextColor(text_Black);
	    		    	
	    		    	checkOutLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);
					}
		    	}catch(Exception ex){
		    		
		    	}
		    	// Each payment option is hidden when its ability switch is off.
		    	if(!Helper.CheckAbilitySwitch(Tcpservice.EasyCard)){
		    		btEasyCard.setVisibility(View.GONE);
				}
				if(!Helper.CheckAbilitySwitch(Tcpservice.IPass)){
					btIPass.setVisibility(View.GONE);
				}
				if(!Helper.CheckAbilitySwitch(Tcpservice.OnlinePay)){
					btOnlinePay.setVisibility(View.GONE);
				}
		    	btEasyCard.setVisibility(View.GONE);
		    	btOnlinePay.setVisibility(View.GONE);
		    	// The TaiShin option needs both the external app installed and its switch on;
		    	// failing either check hides it.
		    	if(!Helper.getInstalledApps(baseActivity, TaiShiActivity.strTaiShi) 
							|| !Helper.CheckAbilitySwitch(Tcpservice.TaiShimPOS)){
					btTaiShinmPos.setVisibility(View.GONE);
				}
		    	
				btTaiShinmPos.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Every option dismisses the chooser before it launches its target, which
						// keeps alertOtherAbility from pointing at a stale dialog.
						if(alertOtherAbility!=null){
							alertOtherAbility.dismiss();
							alertOtherAbility=null;
						}
						Intent intentTS=new Intent();
						intentTS.setClass(baseActivity,TaiShiActivity.class);
						startActivity(intentTS);
					}
				});
				if (!Helper.getInstalledApps(baseActivity, Tcpservice.CrownExpansionPackageName)){
					btCrwonExpansion.setVisibility(View.GONE);
				}
				btCrwonExpansion.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(alertOtherAbility!=null){
							alertOtherAbility.dismiss();
							alertOtherAbility=null;
						}
						showCrownExpansion();
					}
				});
				btEasyCard.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(alertOtherAbility!=null){
							alertOtherAbility.dismiss();
							alertOtherAbility=null;
						}
						showEasyCard();
					}
				});
				btIPass.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(alertOtherAbility!=null){
							alertOtherAbility.dismiss();
							alertOtherAbility=null;
						}
						showIPass();
					}
				});
				btOnlinePay.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(alertOtherAbility!=null){
							alertOtherAbility.dismiss();
							alertOtherAbility=null;
						}
						showTaxiPay();
					}
				});
				builder.setNegativeButton("返回", null);
				// show() returns the created dialog, which is stored so the dismiss checks above
				// can reach it.
				alertOtherAbility=builder.show();
		    }
		});
		btAbilityStationArea.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				ObjEnable enable=new ObjEnable(v);
				enable.start();
				AlertDialog.Builder builder=new AlertDialog.Builder(baseActivity);
				// The list is captured as final so that the click callback indexes the same list
				// the adapter displays; `which` is that row's index.
				final List<String> listStation=Tcpservice.listStation;
				builder.setTitle("請選擇");
				ArrayAdapter<String> adapter=new ArrayAdapter<String>(baseActivity,android.R.layout.simple_dropdown_item_1line,listStation);
				builder.setAdapter(adapter,new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int which){
						// A single Date is used for both the date and the time fields, so the two
						// always describe the same instant. The Tcpservice fields are concatenated
						// with no separators, so their order here defines the line layout.
						Date dateNow=new Date();
						String sendstring=Tcpservice.IMEI;
						sendstring+=Tcpservice.GPSIndex;
						sendstring+=Tcpservice.GPSvalid;
						sendstring+=new SimpleDateFormat("ddMMyy").format(dateNow);//日期
						sendstring+=new SimpleDateFormat("HHmmss").format(dateNow);//時間
						sendstring+=Tcpservice.Lat;
						sendstring+=Tcpservice.Lon;
						sendstring+=Tcpservice.GPSHorn;//方向角
						sendstring+=Tcpservice.GPSSpeed;//速度
						// rcode is the last digit of the seconds. For example, at 12:34:57
						// "57".substring(1) gives "7", and that same character is placed three
						// times as a delimiter around TaxiNow and "SA".
						String rcode=new SimpleDateFormat("ss").format(dateNow).substring(1);
						sendstring+=rcode;
						sendstring+=Tcpservice.TaxiNow;
						sendstring+=rcode;
						sendstring+="SA";
						sendstring+=rcode;
						sendstring+=Tcpservice.TaxiOrder;
						sendstring+=Tcpservice.MissionOrderID;//车次工作单
						// "!" separates the work-order part from the chosen station name, and CRLF
						// ends the line.
						sendstring+="!";
						sendstring+=listStation.get(which);
						sendstring+="\r\n";//結束
						// The line is stored in the shared static field before message 8 is
						// posted, so the handler runs only after the field holds the new line.
						Tcpservice.sendstring=sendstring;
						MainView.handler.sendEmptyMessage(8);
						finish();
					}
				});
				builder.setNegativeButton("返回",null);
				builder.show();
			}
		});
		// Sets the order button's label and the on-duty button's visibility from the
		// Prepare_Order_Dir contents before any listeners are attached.
		setOnDuty();
		btAbilityHistoryOrder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ObjEnable enable=new ObjEnable(v);
				enable.start();
				// The history list is read only when external storage is mounted; otherwise a
				// toast asks for the SD card.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//是否插著SD卡
					File SDCardpath=Environment.getExternalStorageDirectory();//獲得SD Card 的路徑
					String strSDPath=SDCardpath.getAbsolutePath();
					// A non-empty strExternalFilesDir replaces the storage root. The path pieces
					// are joined by plain string concatenation, so SDPath and the directory
					// constants must carry their own separators.
					if(!Tcpservice.strExternalFilesDir.equals("")){
						strSDPath=Tcpservice.strExternalFilesDir;
					}
					String strSDRoot=strSDPath;
					File myDataPath=new File(strSDRoot+Tcpservice.SDPath+Tcpservice.History_Order_Dir);
					List<File> listFile = new ArrayList<File>();
					// Files are sorted by File's natural order (lexicographic on the path) and
					// then reversed, giving descending names. For example, "099", "101", "100"
					// become "101", "100", "099".
					if(myDataPath.exists()){
						for (File f : myDataPath.listFiles()){
							listFile.add(f);
						}
						Collections.sort(listFile);
						Collections.reverse(listFile);
					}
					ArrayList<String> listString = new ArrayList<String>();
					if(listFile.size()>0){
						for(File file:listFile){
							// Each file is read fully in 1024-byte chunks into a fresh buffer;
							// fis.read returns -1 at end of file.
							ByteArrayBufferObj fileBuffer=new ByteArrayBufferObj(0);
							try {
								FileInputStream fis= new FileInputStream(file);
								int iRead;
								byte[] readByte;
								while(true){
									readByte=new byte[1024];
									iRead=fis.read(readByte);
									if(iRead==-1)
										break;
									fileBuffer.append(readByte, 0, iRead);
								}
								fis.close();
								String strFileName=file.getName();
								// The bytes are decoded with the platform default charset before
								// splitting.
								String strMessage=new String(fileBuffer.toByteArray()).trim();
								// The content is tab-separated. Field 0 becomes the second line,
								// and fields 2, 3 and 4 get labels, while field 1 is not shown.
								// For example, "A\tB\t7\t250\t200" yields "序號:7  跳錶:250  議價:200".
								String[] strOrderArray = strMessage.split("\t");
								String strRead=file.getName()+"\n"+strOrderArray[0].trim();
								String strOrderText="";
								for(int i=0;i<strOrderArray.length;i++){
									if(i==2){
										if(!strOrderText.equals("")) strOrderText+="  ";
										strOrderText+="序號:"+strOrderArray[i];
									}else if(i==3){
										if(!strOrderText.equals("")) strOrderText+="  ";
										strOrderText+="跳錶:"+strOrderArray[i];
									}else if(i==4){
										if(!strOrderText.equals("")) strOrderText+="  ";
										strOrderText+="議價:"+strOrderArray[i];
									}
								}
								if(!strOrderText.equals(""))
									strRead+="\n"+strOrderText;
								// Each fee directory is checked for a file with the same name as
								// the order file. A found file appends a line of a title plus its
								// first tab field: ActualTaxiFee for the first directory,
								// BillTaxiFee for the second, and an empty title for any other.
								for (String strDir:Tcpservice.FeeDirArray){
									File fileTaxiFee = new File(strSDRoot+Tcpservice.SDPath+ strDir+ strFileName);
									if(fileTaxiFee.exists()){
										fileBuffer=new ByteArrayBufferObj(0);
										try {
											int iRead1;
											FileInputStream fis1= new FileInputStream(fileTaxiFee);
											byte[] readByte1;
											while(true){
												readByte1=new byte[1024];
												iRead1=fis1.read(readByte1);
												if(iRead1==-1)
													break;
												fileBuffer.append(readByte1, 0, iRead1);
											}
											fis1.close();
										} catch(Exception ex) {
										}
										String strTaxiFee = new String(fileBuffer.toByteArray()).trim();
										String strTitle="";
										if(strDir.equals(Tcpservice.FeeDirArray[0])){
											strTitle=Tcpservice.ActualTaxiFee;
										}else if(strDir.equals(Tcpservice.FeeDirArray[1])){
											strTitle=Tcpservice.BillTaxiFee;
										}
										strRead+="\n"+strTitle+":"+strTaxiFee.split("\t")[0];
									}
								}
								listString.add(strRead);
							} catch(Exception ex) {
							}
							fileBuffer.clear();
						}
						// The entries reach TaxiList in the same descending order as the files;
						// this menu then finishes.
						Bundle bundle=new Bundle();
						bundle.putStringArrayList("list", listString);
						bundle.putString("title", "派遣明細");
						Intent intent=new Intent();
						intent.setClass(baseActivity,TaxiList.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtras(bundle);
						startActivityForResult(intent, 0);
						finish();
					}else{
						// With no order files, a warning is shown, and its OK button makes the
						// order button clickable again.
						AlertDialog.Builder builder=new AlertDialog.Builder(baseActivity);
						builder.setTitle("警告");
						builder.setMessage("沒有任何派遣紀錄");
						builder.setPositiveButton("確定",new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which){
								btAbilityHistoryOrder.setClickable(true);
							}
						});
						builder.show();
					}
				}
				else{
					Toast.makeText(baseActivity, "請插入SD卡。",Toast.LENGTH_SHORT).show();
				}
			}
		});
		btAbilityHistoryOnDuty.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ObjEnable enable=new ObjEnable(v);
				enable.start();
				showOnDutyMission();
			}
		});
		btAbilityHistoryMessage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ObjEnable enable=new ObjEnable(v);
				enable.start();
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// The button is made unclickable while the files are read. Only the empty-list
					// OK below restores it; when entries exist, the activity finishes instead.
					btAbilityHistoryMessage.setClickable(false);
					File SDCardpath=Environment.getExternalStorageDirectory();
					String strSDPath=SDCardpath.getAbsolutePath();
					if(!Tcpservice.strExternalFilesDir.equals("")){
						strSDPath=Tcpservice.strExternalFilesDir;
					}
					// The path is built the same way as for the order history, but points to the
					// message directory.
					File myDataPath=new File(strSDPath+Tcpservice.SDPath+Tcpservice.History_Message_Dir);
					List<File> listFile = new ArrayList<File>();
					if(myDataPath.exists()){
						for (File f : myDataPath.listFiles()){
							listFile.add(f);
						}
						Collections.sort(listFile);//檔案數字依大至小排放
						Collections.reverse(listFile);
					}
					ArrayList<String> listString = new ArrayList<String>();
					if(listFile.size()>0){
						for(File file:listFile){
							ByteArrayBufferObj byteArray=new ByteArrayBufferObj(0);
							try {
								FileInputStream fis= new FileInputStream(file);
								int iRead;
								byte[] readByte;
								while(true){
									readByte=new byte[1024];
									iRead=fis.read(readByte);
									if(iRead==-1)//檔尾
										break;
									byteArray.append(readByte, 0, iRead);
								}
								fis.close();
								String strMessage=new String(byteArray.toByteArray()).trim();
								// Each entry is the file name, a newline, and the trimmed file
								// content, with no parsing of fields.
								listString.add(file.getName()+"\n"+strMessage.trim());
							} catch(Exception ex) {
							}
							byteArray.clear();
						}
						Bundle bundle=new Bundle();
						bundle.putStringArrayList("list", listString);//鍵 : 值
						bundle.putString("title", "查看訊息");
						Intent intent=new Intent();
						intent.setClass(baseActivity,TaxiList.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
						intent.putExtras(bundle);
						startActivityForResult(intent, 0);
						finish();
					}else{
						AlertDialog.Builder builder=new AlertDialog.Builder(baseActivity);
						builder.setTitle("警告");
						builder.setMessage("沒有任何訊息紀錄");
						builder.setPositiveButton("確定",new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which){
								btAbilityHistoryMessage.setClickable(true);
							}
						});
						builder.show();
					}
				}
				else{
					Toast.makeText(baseActivity, "請插入SD卡。",Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Setup, canned messages and the highway page are opened by class, and the menu closes
		// after each launch.
		btAbilitySetup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ObjEnable enable=new ObjEnable(v);
				enable.start();
				Intent intent=new Intent();
				intent.setClass(baseActivity,AppSetup.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 0);
				finish();
			}
		});
		btAbilityBackpage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ObjEnable enable=new ObjEnable(v);
				enable.start();
				finish();
			}
		});
		btAbilityConditionReport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ObjEnable enable=new ObjEnable(v);
				enable.start();
				Intent intent=new Intent();
				intent.setClass(baseActivity,ConditionReport.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 0);
				finish();
			}
		});
		btAbilityHighwayHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(baseActivity,HighwayCal.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 0);
				finish();
			}
		});
		// On screens shorter than 450, five of the main buttons get text size 50.
		if(Tcpservice.ScreenHeight<450){
			btAbilityHistoryOrder.setTextSize(50);
			btAbilitySetup.setTextSize(50);
			btAbilityHistoryMessage.setTextSize(50);
			btAbilityConditionReport.setTextSize(50);
			btAbilityBackpage.setTextSize(50);
		}
		ObjEnable enable=new ObjEnable(btAbilityBackpage);
		enable.start();
    	// The theme is applied last, after every button field above has been bound, because
    	// DayMode and NightMode dereference them all. Any failure leaves the layout's own styling.
    	try{
			boolean blnNight=Helper.isNightMode();
			if(blnNight)
				NightMode();
			else
				DayMode();
    	}catch(Exception ex){
    		
    	}
	}
	/**
	 * Calls the base day theme, then gives every menu button the light drawable with black text
	 * and sets the background picture on the root layout.
	 */
	public void DayMode(){
		super.DayMode();
		int intButtonResource=R.drawable.view_light;
		btAbilityHistoryOrder.setBackgroundResource(intButtonResource);
		btAbilityHistoryOrder.setTextColor(text_Black);
    	
    	btAbilityHistoryOnDuty.setBackgroundResource(intButtonResource);
    	btAbilityHistoryOnDuty.setTextColor(text_Black);
		
		btAbilityHistoryMessage.setBackgroundResource(intButtonResource);
		btAbilityHistoryMessage.setTextColor(text_Black);
    	
    	btAbilitySetup.setBackgroundResource(intButtonResource);
    	btAbilitySetup.setTextColor(text_Black);
    	
    	btAbilityConditionReport.setBackgroundResource(intButtonResource);
    	btAbilityConditionReport.setTextColor(text_Black);
    	
    	btAbilityBackpage.setBackgroundResource(intButtonResource);
    	btAbilityBackpage.setTextColor(text_Black);
    	
    	btAbilityHighwayHelp.setBackgroundResource(intButtonResource);
    	btAbilityHighwayHelp.setTextColor(text_Black);
    	
    	btAbilityOBDData.setBackgroundResource(intButtonResource);
    	btAbilityOBDData.setTextColor(text_Black);
    	
    	btAbilityOther.setBackgroundResource(intButtonResource);
    	btAbilityOther.setTextColor(text_Black);
    	
    	btAbilityStationArea.setBackgroundResource(intButtonResource);
    	btAbilityStationArea.setTextColor(text_Black);
    	
    	btAbilityOnlinePay.setBackgroundResource(intButtonResource);
    	btAbilityOnlinePay.setTextColor(text_Black);
    	
    	btAbilityEasyCard.setBackgroundResource(intButtonResource);
    	btAbilityEasyCard.setTextColor(text_Black);
    	
    	abilityLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);
	}
	/**
	 * Mirrors DayMode with the dark drawable, light gray text and a near-black root background.
	 */
	public void NightMode(){
		super.NightMode();
		int intButtonResource=R.drawable.view_dark;
		btAbilityHistoryOrder.setBackgroundResource(intButtonResource);
    	btAbilityHistoryOrder.setTextColor(text_Light_Gray);
    	
    	btAbilityHistoryOnDuty.setBackgroundResource(intButtonResource);
    	btAbilityHistoryOnDuty.setTextColor(text_Light_Gray);
	 	
    	btAbilityHistoryMessage.setBackgroundResource(intButtonResource);
    	btAbilityHistoryMessage.setTextColor(text_Light_Gray);
    	
    	btAbilitySetup.setBackgroundResource(intButtonResource);
    	btAbilitySetup.setTextColor(text_Light_Gray);
    	
    	btAbilityConditionReport.setBackgroundResource(intButtonResource);
    	btAbilityConditionReport.setTextColor(text_Light_Gray);
    	
    	btAbilityBackpage.setBackgroundResource(intButtonResource);
    	btAbilityBackpage.setTextColor(text_Light_Gray);
    	
    	btAbilityHighwayHelp.setBackgroundResource(intButtonResource);
    	btAbilityHighwayHelp.setTextColor(text_Light_Gray);
    	
    	btAbilityOBDData.setBackgroundResource(intButtonResource);
    	btAbilityOBDData.setTextColor(text_Light_Gray);
    	
    	btAbilityOther.setBackgroundResource(intButtonResource);
    	btAbilityOther.setTextColor(text_Light_Gray);
    	
    	btAbilityStationArea.setBackgroundResource(intButtonResource);
    	btAbilityStationArea.setTextColor(text_Light_Gray);
    	
		btAbilityOnlinePay.setBackgroundResource(intButtonResource);
		btAbilityOnlinePay.setTextColor(text_Light_Gray);
		
		btAbilityEasyCard.setBackgroundResource(intButtonResource);
		btAbilityEasyCard.setTextColor(text_Light_Gray);
		
    	abilityLinearLayout.setBackgroundColor(Color.rgb(17,17,17));
	}
	/**
	 * Returns true for every key, so all key presses are consumed here. Only the first press of
	 * back, with a repeat count of 0, finishes the activity; held-back repeats do nothing.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
        if (event.getRepeatCount() == 0
                && keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
        }
        return true;
	}
	/**
	 * Finishing on stop means that leaving this screen always ends the menu, and returning to it
	 * creates a fresh instance that runs setLayout again.
	 */
	protected void onStop(){
		finish();
		super.onStop();
	}
	/**
	 * Clears some button references, requests a garbage collection, and then lets the base class
	 * finish destruction.
	 */
	protected void onDestroy(){
		try{
			btAbilityHistoryOrder=null;
			btAbilityHistoryMessage=null;
			btAbilitySetup=null;
			btAbilityConditionReport=null;
			btAbilityOBDData=null;
			btAbilityBackpage=null;
		}catch(Exception ex){
			
		}System.gc();
		super.onDestroy();
	}
	/**
	 * The order button gets its long label and the on-duty button is hidden by default. When
	 * Prepare_Order_Dir exists and holds at least one file, the order label is shortened and the
	 * on-duty button is shown.
	 */
	private void setOnDuty(){
		btAbilityHistoryOrder.setText("派遣明細");
		btAbilityHistoryOnDuty.setVisibility(View.GONE);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//是否插著SD卡
			File SDCardpath=Environment.getExternalStorageDirectory();//獲得SD Card 的路徑
			String strSDPath=SDCardpath.getAbsolutePath();
			if(!Tcpservice.strExternalFilesDir.equals("")){
				strSDPath=Tcpservice.strExternalFilesDir;
			}
			File myDataPath=new File(strSDPath+Tcpservice.SDPath+Tcpservice.Prepare_Order_Dir);
			if(myDataPath.exists()){
				if(myDataPath.listFiles().length>0){
					btAbilityHistoryOrder.setText("派遣");
					btAbilityHistoryOnDuty.setVisibility(View.VISIBLE);
					btAbilityHistoryOnDuty.setText("娃娃");
				}
			}
		}
	}
	/**
	 * Collects one entry per file in Prepare_Order_Dir, in descending name order, and shows them
	 * in a list dialog, or a warning when none parse. Storage that is missing or unreadable falls
	 * through to the warning.
	 */
	private void showOnDutyMission(){
		ArrayList<String> listString = new ArrayList<String>();
		try {
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				File SDCardpath=Environment.getExternalStorageDirectory();
				String strSDPath=SDCardpath.getAbsolutePath();
				if(!Tcpservice.strExternalFilesDir.equals("")){
					strSDPath=Tcpservice.strExternalFilesDir;
				}
				File myDataPath=new File(strSDPath+Tcpservice.SDPath+Tcpservice.Prepare_Order_Dir);
				if(myDataPath.exists()){
					List<File> listFile = new ArrayList<File>();
					if(myDataPath.exists()){
						for (File f : myDataPath.listFiles()){
							listFile.add(f);
						}
						Collections.sort(listFile);
						Collections.reverse(listFile);//遞減排序
					}
					if(listFile.size()>0){
						for(File file:listFile){
					    	ByteArrayBufferObj byteArray=new ByteArrayBufferObj(0);
					    	try{
						    	FileInputStream fis= new FileInputStream(file);
						    	int iRead;
						    	byte[] readByte;
							    while(true){
							    	readByte=new byte[1024];
							    	iRead=fis.read(readByte);
							    	if(iRead==-1)
							    		break;
									byteArray.append(readByte, 0, iRead);
							    }
							    fis.close();
							    String strMessage=new String(byteArray.toByteArray()).trim();
							    // Only the first tab field of each file is used.
							    String[] strArray=strMessage.split("\t");
							    strMessage=strArray[0];
							    // Characters 4 through 18 (15 characters) are treated as the order
							    // id. The century comes from the current four-digit year's first
							    // two digits. When characters 1–12 of the id are yyMMddHHmmss, the
							    // result reads "CCyy-MM-dd  HH:mm:ss".
							    String MissionOrderID=strMessage.substring(4,19);
							    String Year= new SimpleDateFormat("yyyy").format(new Date()).substring(0, 2);
							    // century prefix plus yyMMddHHmmss taken after the order id's first character
							    MissionOrderID=Year+MissionOrderID.substring(1,13);
							    Year=MissionOrderID.substring(0,4);
							    String Month=MissionOrderID.substring(4,6);
							    String Day=MissionOrderID.substring(6,8);
							    String Hour=MissionOrderID.substring(8,10);
							    String Min=MissionOrderID.substring(10,12);
							    String Sec=MissionOrderID.substring(12,14);
							    Year=Year+"-"+Month+"-"+Day+"  "+Hour+":"+Min+":"+Sec;
							    // Everything from index 20 of the field follows on the next line.
							    // A field shorter than 20 characters throws in one of the
							    // substring calls, and that file is skipped by the catch.
							    strMessage=Year+"\n"+strMessage.substring(20);
						    	listString.add(strMessage.trim());
							} catch(Exception ex) {
						    }
							byteArray.clear();
						}
					}
				}
			}
		} catch(Exception e) {
		}
		// A dialog from an earlier call is dismissed before the new one is built, so only one
		// on-duty dialog is kept.
		if(onDutyDialog!=null){
			onDutyDialog.dismiss();
			onDutyDialog=null;
		}
		AlertDialog.Builder onDutyBuilder=new AlertDialog.Builder(baseActivity);
		if(listString.size()>0){
			onDutyBuilder.setTitle("娃娃任務");
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(baseActivity,android.R.layout.select_dialog_item,listString);
			// The adapter gets a null click listener, so tapping a row runs no handler code.
			onDutyBuilder.setAdapter(adapter,null);
			onDutyBuilder.setNegativeButton("返回",null);
			onDutyDialog=onDutyBuilder.show();
		}else{
			onDutyBuilder.setTitle("警告");
			onDutyBuilder.setMessage("沒有任何娃娃任務");
			onDutyBuilder.setPositiveButton("確定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
				}
			});
			onDutyDialog=onDutyBuilder.show();
		}
	}
	/**
	 * Opens the in-app online payment screen without finishing this menu.
	 */
	private void showTaxiPay(){
		Intent intentTS=new Intent();
		intentTS.setClass(baseActivity,TaxiPayActivity.class);
		startActivity(intentTS);
	}
	/**
	 * Returns silently when the external app has no launch intent. NEW_TASK starts that app in its
	 * own task.
	 */
	private void showEasyCard(){
		Intent intent = this.getPackageManager().getLaunchIntentForPackage("com.gotaxiking.easycardclient");
		if(null!=intent){
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(intent);
		}
	}
	/**
	 * Same pattern as showEasyCard, applied to a different external package.
	 */
	private void showIPass(){
		Intent intent = this.getPackageManager().getLaunchIntentForPackage("com.gotaxiking.ipassdebituart");
		if(null!=intent){
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(intent);
		}
	}
	/**
	 * Starts the expansion app's named class directly, with the "isStart" extra set to true, and
	 * only when the package is installed. setComponent and setClassName name the same target, and
	 * any exception is swallowed, leaving the menu unchanged.
	 */
	private void showCrownExpansion(){
		try{
			String packageName=Tcpservice.CrownExpansionPackageName;
			String packageNameClassName=Tcpservice.CrownExpansionPackageNameClassName;
			boolean blnUsbUart=Helper.getInstalledApps(baseActivity, packageName);
			if(blnUsbUart){
				blnStart=true;
				ComponentName componentName=new ComponentName(packageName,packageNameClassName);
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				bundle.putBoolean("isStart",blnStart);//是否開啟
				intent.putExtras(bundle);
				intent.setComponent(componentName);
				intent.setClassName(packageName, packageNameClassName);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}catch(Exception ex){
			
		}
	}
}
