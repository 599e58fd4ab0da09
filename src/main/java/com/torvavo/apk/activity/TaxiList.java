/*
 * Shows a list of strings passed in the launching intent and, for three known titles, opens a
 * dialog for the tapped item that acts on files under the app's storage directory. Each item's
 * first line names a file and the rest is the text shown in the dialog. The dialog buttons delete
 * files, open EditOrder, prompt for a fee amount, or execute a reservation. Outbound requests are
 * built into Tcpservice.sendstring and handed off by sending message 8 to MainView.handler. Most
 * close paths go through the local handler's message 0, which finishes the activity, and onStop
 * also calls finish, so the screen does not survive being hidden.
 */
package com.torvavo.apk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ByteArrayBufferObj;
import com.torvavo.obj.MyAdapter;
import com.torvavo.obj.ObjEnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Uses members it does not declare itself, such as baseActivity, the text_Black and
 * text_Light_Gray color lists, DayMode, NightMode, CloseSoftKeybord and ShowKeybord.
 */
public class TaxiList extends BaseActivity{
	/**
	 * Kept as a field so DayMode, NightMode and setTaxiFee can reuse the same metrics for the
	 * sp-to-pixel conversion and the fee dialog width.
	 */
	DisplayMetrics dm=null;
	Bundle bundle=null;
	/**
	 * Assigned near the end of onCreate, after the click listeners are attached. This is only
	 * sound because listeners fire after onCreate returns on the UI thread, so the handler is
	 * already set by then.
	 */
	Handler handler=null;
	LinearLayout taxiListLinearLayout=null;
	ListView listView=null;
	Button btMyListExit=null;
	
	/**
	 * Screen width in pixels, used to give dialogs a minimum width of 90 percent on the non-port
	 * layouts.
	 */
	int width=0;
	int height=0;
	
	/**
	 * Lock shared by the fee and delete button handlers, so file removal and list edits from one
	 * handler never interleave with another.
	 */
	final Object item_Obj=new Object(); 
	/**
	 * Backing list of the adapter; onCreate replaces it with the intent's "list" extra. Delete
	 * handlers remove entries from it by position.
	 */
	List<String> listItem = new ArrayList<String>();
	MyAdapter adapter=null;
	
	/**
	 * The dialog for the tapped item; only one is kept, and an open one is dismissed before a new
	 * one is built.
	 */
	AlertDialog dialogSearch=null;
	/**
	 * Fee entry dialog; its Enter and Cancel buttons dismiss it and reset the field to null.
	 */
	AlertDialog feeDialog=null;
	
    /**
     * Setup runs in a fixed order: view lookup and the exit button, title and list from the
     * extras, the adapter and item click listener, context menu registration, the finishing
     * handler, and finally the day or night theme.
     */
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mylistlayout);
    	
    	dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        width=dm.widthPixels;
        height=dm.heightPixels;
        
    	taxiListLinearLayout=(LinearLayout) this.findViewById(R.id.taxiListLinearLayout);
    	listView=(ListView) this.findViewById(R.id.listview);
    	btMyListExit=(Button) this.findViewById(R.id.btMyListExit);
    	btMyListExit.setOnClickListener(new Button.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				ObjEnable enable=new ObjEnable(v);
				enable.start();
				
				// Closes through message 0 rather than calling finish directly, the same path the
				// back key and several dialog buttons use.
				handler.sendEmptyMessage(0);
			}
		});
    	
    	ObjEnable enable=new ObjEnable(btMyListExit);
		enable.start();
        
        // With no extras the title stays unchanged and listItem stays the empty list it was
        // created with.
        bundle=this.getIntent().getExtras();
		if(bundle!=null)
		{
			if(bundle.containsKey("title"))
			{
				String strTitle=bundle.getString("title");
				// The title gets "_" plus the storage status, or the fixed unmounted text when the
				// status is empty. A known percentage is then appended, so a percent of 40 adds
				// "(40%)".
				if(!Tcpservice.STORAGE_STATUS.equals(""))
	        	{
	        		String strStatus=Tcpservice.STORAGE_STATUS;
	        		strTitle+=("_"+strStatus);
	        	}
	        	else
	        	{
	        		strTitle+=("_"+"磁碟未掛載");
	        	}
	        	// -1 is the value that suppresses the percentage suffix.
	        	if(Tcpservice.STORAGE_PERCENT!=-1)
	        	{
	        		int intPercent=Tcpservice.STORAGE_PERCENT;
	        		strTitle+=("("+intPercent+"%"+")");
	        	}
	        	this.setTitle(strTitle);
			}
			if(bundle.containsKey("list"))
			{
				// Replaces the empty default list, so the adapter built next shows the caller's
				// items.
				listItem=bundle.getStringArrayList("list");
			}
		}
		
		// The adapter receives listItem itself, which is why the delete handlers only need to
		// remove from listItem and invalidate the views.
		adapter =new MyAdapter(TaxiList.this, listItem);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) 
			{
				// Copied into a final so the delete handlers created below can remove this exact
				// row later.
				final int intPosition=position;
				// The "回主畫面" entry opens no dialog; tapping it closes this screen through message
				// 0.
				if(!listItem.get(position).equals("回主畫面"))
				{
					if(dialogSearch!=null)
					{
						if(dialogSearch.isShowing())
						{
							dialogSearch.dismiss();
							dialogSearch=null;
						}
					}
					
					String strText=listItem.get(position);
					// The text is split at its first newline: "A.txt\nhello" gives file name
					// "A.txt" and message "hello". With no newline, indexOf returns -1, so both
					// the file name and the message are the whole text.
					final String strOrderMessage=strText.substring(strText.indexOf("\n")+1, strText.length());
					final String strFileName=strText.split("\n")[0];
					LayoutInflater factory = LayoutInflater.from(baseActivity);
					dialogSearch = new AlertDialog.Builder(baseActivity).create();
					// The original, unsuffixed title from the extras picks the dialog kind. For
					// any other title the bare dialog created above is still shown by the show
					// call at the end.
					String strTitle=bundle.getString("title");
					if(strTitle.equals("派遣明細"))
					{
						final View custView;
						LinearLayout orderDialogLinearLayout;
						TextView txtMsg;
						LinearLayout btnGroup2;
						
						Button btOrderClose;
						Button btOrder;
						Button btOrderMoney;
						Button btOrderDel;
						Button btnOrderDN;
						
						// When isPort is false, the alternate layout is used and stretched to 90
						// percent of the width, so a 1080-pixel screen gives a minimum of 972
						// pixels.
						if(!Tcpservice.isPort)
						{
							custView= factory.inflate(R.layout.orderdialog2, null);
							custView.setMinimumWidth((int)(width*0.9));
						}
						else
							custView= factory.inflate(R.layout.orderdialog, null);
						dialogSearch.setView(custView);
						dialogSearch.setTitle("任務內容");
						
						orderDialogLinearLayout=(LinearLayout) custView.findViewById(R.id.orderDialogLinearLayout);
						txtMsg=(TextView) custView.findViewById(R.id.ordermessage);
						btnGroup2=(LinearLayout) custView.findViewById(R.id.btnGroup2);
						
						txtMsg.setText(strOrderMessage);
						btOrderClose=(Button) custView.findViewById(R.id.btOrderClose);
						btOrder=(Button) custView.findViewById(R.id.btOrder);
						btOrderMoney=(Button) custView.findViewById(R.id.btOrderMoney);
						btOrderDel=(Button) custView.findViewById(R.id.btOrderDel);
						btnOrderDN=(Button) custView.findViewById(R.id.btOrderDN);
						
						try
						{
			        		// Exceptions from the theme check are swallowed, so a failure only
			        		// leaves the buttons with their layout defaults.
			        		boolean blnNight=Helper.isNightMode();
			        		if(blnNight)
			        		{
			        			int intButtonResource=R.drawable.view_dark;
			        			btOrderClose.setBackgroundResource(intButtonResource);
			        			btOrderClose.setTextColor(text_Light_Gray);
			        			btOrder.setBackgroundResource(intButtonResource);
			        			btOrder.setTextColor(text_Light_Gray);
			        			btOrderMoney.setBackgroundResource(intButtonResource);
			        			btOrderMoney.setTextColor(text_Light_Gray);
			        			btOrderDel.setBackgroundResource(intButtonResource);
			        			btOrderDel.setTextColor(text_Light_Gray);
			        			btnOrderDN.setBackgroundResource(intButtonResource);
			        			btnOrderDN.setTextColor(text_Light_Gray);
			        			txtMsg.setTextColor(text_Light_Gray);
			        			
			        			orderDialogLinearLayout.setBackgroundColor(0xFF111111);
			        		}
			        		else
			        		{
			        			int intButtonResource=R.drawable.view_light;
			        			btOrderClose.setBackgroundResource(intButtonResource);
			        			btOrderClose.setTextColor(text_Black);
			        			btOrder.setBackgroundResource(intButtonResource);
			        			btOrder.setTextColor(text_Black);
			        			btOrderMoney.setBackgroundResource(intButtonResource);
			        			btOrderMoney.setTextColor(text_Black);
			        			btOrderDel.setBackgroundResource(intButtonResource);
			        			btOrderDel.setTextColor(text_Black);
			        			btnOrderDN.setBackgroundResource(intButtonResource);
			        			btnOrderDN.setTextColor(text_Black);
			        			txtMsg.setTextColor(text_Black);
			        			
			        			orderDialogLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);
			        		}
			        	}
			        	catch(Exception ex)
			        	{
			        		
			        	}
						
						btOrderClose.setOnClickListener(new Button.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								dialogSearch.dismiss();
							}
						});
						
						// Order editing is hidden when order input is off or when the message
						// contains "(已取消)".
						if(!Tcpservice.isInputOrder||strOrderMessage.indexOf("(已取消)")!=-1)
						{
							btOrder.setVisibility(View.INVISIBLE);
							btOrder.setEnabled(false);
						}
						
						if(Tcpservice.isInputActualTaxiFee)
						{
							btOrderMoney.setVisibility(View.VISIBLE);
						}
						else
						{
							btOrderMoney.setVisibility(View.INVISIBLE);
						}
						
						// While a send is in progress both network buttons are disabled; otherwise
						// they follow the connection state. A hidden btOrder may be re-enabled
						// here but stays invisible.
						if(Tcpservice.blnSending)
						{
							btOrder.setEnabled(false);
							btOrderMoney.setEnabled(false);
						}
						else
						{
							btOrder.setEnabled(Tcpservice.Connected);
							btOrderMoney.setEnabled(Tcpservice.Connected);
						}
						
						if(Tcpservice.blnPrintOrder)
						{
							btnOrderDN.setVisibility(View.VISIBLE);
						}
						else
						{
							btnOrderDN.setVisibility(View.GONE);
						}
						
						// Passes the file name to EditOrder under the key "file", then closes this
						// list through message 0.
						btOrder.setOnClickListener(new Button.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								dialogSearch.dismiss();
								
								Intent intent = new Intent();
	    						intent.setClass(TaxiList.this.baseActivity,EditOrder.class);
								// With CLEAR_TOP, an EditOrder already in the task is brought
								// forward and any activities above it are removed.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								
								Bundle bu = new Bundle();
								bu.putString("file", strFileName);
	    						intent.putExtras(bu);
								TaxiList.this.startActivityForResult(intent, 0);
								
								handler.sendEmptyMessage(0);
							}
						});
						
						btOrderMoney.setOnClickListener(new Button.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								// Branches on which fee labels are non-empty. If only one is set,
								// its prompt opens directly; if both are set, the user chooses
								// one; if neither is set, nothing happens.
								synchronized(item_Obj)
								{
									if(!Tcpservice.ActualTaxiFee.equals("")&&Tcpservice.BillTaxiFee.equals(""))
									{
										setTaxiFee(strFileName,Tcpservice.ActualTaxiFee);
									}
									else if(Tcpservice.ActualTaxiFee.equals("")&&!Tcpservice.BillTaxiFee.equals(""))
									{
										setTaxiFee(strFileName,Tcpservice.BillTaxiFee);
									}
									else if(!Tcpservice.ActualTaxiFee.equals("")&&!Tcpservice.BillTaxiFee.equals(""))
									{
										List<String> listSelect=new ArrayList<String>();
										
										listSelect.add(Tcpservice.ActualTaxiFee);
										listSelect.add(Tcpservice.BillTaxiFee);
										
										final List<String> _listSelect=listSelect;
										
										AlertDialog.Builder builder;
										builder = new AlertDialog.Builder(TaxiList.this.baseActivity);
										builder.setTitle("請選擇輸入項目");
										
										// Row 0 is the actual fee and row 1 the bill fee, so
										// "which" indexes _listSelect directly and the chosen
										// label is later matched back to its key in setTaxiFee.
										ArrayAdapter<String> adapter = new ArrayAdapter<String>(TaxiList.this.baseActivity,android.R.layout.select_dialog_item, _listSelect);
										builder.setAdapter(adapter, new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which) 
											{
												String strSelect=_listSelect.get(which);
												setTaxiFee(strFileName,strSelect);
											}
										});
										
										builder.setNegativeButton("取消", null);
										builder.show();
								    }
								}
							}
						});
						
						btOrderDel.setOnClickListener(new Button.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								synchronized(item_Obj)
								{
									// Files are touched only while external storage is mounted;
									// otherwise the dialog just closes.
									if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
									{
										File SDCardpath=Environment.getExternalStorageDirectory();
										String strSDPath=SDCardpath.getAbsolutePath();
										if(!Tcpservice.strExternalFilesDir.equals(""))
											strSDPath=Tcpservice.strExternalFilesDir;
										
										// The path is plain concatenation with no separators
										// added, so SDPath and the directory constants must carry
										// their own slashes.
										File file=new File(strSDPath+Tcpservice.SDPath+Tcpservice.History_Order_Dir+strFileName);  
									    if(file.exists())
									    {
									    	file.delete();
									    	// The row is removed only when the file existed,
									    	// keeping the list in step with the files on disk.
									    	listItem.remove(intPosition);
							        	    listView.invalidateViews();
									    }
									    
									    // Fee records saved under the same file name in each fee
									    // directory are removed too, even when the order file
									    // itself was already gone.
									    for(String strDir:Tcpservice.FeeDirArray)
									    {
									    	file=new File(strSDPath+Tcpservice.SDPath+strDir+strFileName);
											if(file.exists())
												file.delete();
									    }
									}
									dialogSearch.dismiss();
								}
							}
						});
						
						btnOrderDN.setOnClickListener(new Button.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								getDN(strFileName);
							}
						});
						
						// The whole second button row collapses when both of its buttons are
						// hidden, so no empty space is left.
						if(btOrder.getVisibility()==View.INVISIBLE&&
						   btOrderMoney.getVisibility()==View.INVISIBLE)
						{
							btnGroup2.setVisibility(View.GONE);
						}
					}
					else if(strTitle.equals("預約任務"))
					{
						final View custView; 
						LinearLayout shortMessageLinearLayout;
						TextView txtMsg;
						Button bt1;
						Button bt2;
						
						if(!Tcpservice.isPort)
						{
							custView= factory.inflate(R.layout.shortmessagelayout2, null);
							custView.setMinimumWidth((int)(width*0.9));
						}
						else
							custView= factory.inflate(R.layout.shortmessagelayout, null);
						dialogSearch.setView(custView);
						dialogSearch.setTitle("任務內容");
						
						shortMessageLinearLayout=(LinearLayout) custView.findViewById(R.id.shortMessageLinearLayout);
						txtMsg=(TextView) custView.findViewById(R.id.txtShortMessage);
						txtMsg.setText(strOrderMessage);
						bt1=(Button) custView.findViewById(R.id.btlistbt1);
						bt2=(Button) custView.findViewById(R.id.btlistbt2);
						
						try
						{
			        		boolean blnNight=Helper.isNightMode();
			        		if(blnNight)
			        		{
			        			int intButtonResource=R.drawable.view_dark;
			        			
			        			bt1.setBackgroundResource(intButtonResource);
			        			bt1.setTextColor(text_Light_Gray);
			        			bt2.setBackgroundResource(intButtonResource);
			        			bt2.setTextColor(text_Light_Gray);
			        			txtMsg.setTextColor(text_Light_Gray);
			        			
			        			shortMessageLinearLayout.setBackgroundColor(0xFF111111);
			        		}
			        		else
			        		{
			        			int intButtonResource=R.drawable.view_light;
			        			
			        			bt1.setBackgroundResource(intButtonResource);
			        			bt1.setTextColor(text_Black);
			        			bt2.setBackgroundResource(intButtonResource);
			        			bt2.setTextColor(text_Black);
			        			txtMsg.setTextColor(text_Black);
			        			
			        			shortMessageLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);
			        		}
			        	}
			        	catch(Exception ex)
			        	{
			        		
			        	}
						
						
						bt1.setText("執行");
						bt2.setText("返回");
						
						// Execute is allowed only when TaxiNow is "0", or when it is "1" and
						// nothing is being sent. It is then enabled only while connected.
						if(!Tcpservice.TaxiNow.equals("0")&&
						   !(Tcpservice.TaxiNow.equals("1")&&!Tcpservice.blnSending))
						{
							bt1.setEnabled(false);
						}
						else
						{
							bt1.setEnabled(Tcpservice.Connected);
						}
						
						try
						{
							// Execute stays disabled until the reservation is within
							// ReservationMins of now.
							int intMins=Tcpservice.ReservationMins;
							
							// The message is split on the ideographic space; field 1 must hold the
							// month/day and field 2 the hour:minute. A malformed message throws
							// and is ignored, which skips the time check.
							String[] strArray=strOrderMessage.split("　");
							String Month_Day=strArray[1];
							String Hour_Min=strArray[2];
							
							Date dateNow=new Date();
							// The reservation text carries no year, so the current year is
							// assumed. The current month is read only for the year-rollover check
							// below.
							String Year=new SimpleDateFormat("yyyy").format(dateNow);
							String Month=new SimpleDateFormat("MM").format(dateNow);
							
							SimpleDateFormat simple = new SimpleDateFormat(); 
					        simple.applyPattern("yyyy/MM/dd HH:mm"); 
					        String strTime=Year+"/"+Month_Day+" "+Hour_Min;  
					        Date date=simple.parse(strTime); 
					        
					        Calendar calReservation = Calendar.getInstance(); 
					        calReservation.setTime(date); 
					        
					        Calendar calNow = Calendar.getInstance();
					        
					        // A reservation in month 01 that parses as already past while the
					        // current month is 12 belongs to next year, so one year is added
					        // before comparing.
					        if(Month_Day.startsWith("01")&&Month.equals("12")&&calNow.getTimeInMillis()>calReservation.getTimeInMillis())
					        	calReservation.add(Calendar.YEAR, 1);
					        	
					        // With ReservationMins 30 the limit is 30*60*1000 = 1,800,000 ms; a
					        // reservation 45 minutes away, 2,700,000 ms, is over it and disables
					        // Execute with a warning toast.
					        if((calReservation.getTimeInMillis()-calNow.getTimeInMillis())>(intMins*60*1000))
					        {
					        	bt1.setEnabled(false);
					        	Toast.makeText(TaxiList.this.baseActivity, "注意!!用車前"+intMins+"分鐘才能執行", Toast.LENGTH_LONG).show();
					        }
					        	
						}
						catch(Exception ex)
						{
							
						}
						
						// Any disabled Execute button is hidden as well as disabled, whether the
						// cause was state, connection or time.
						if(!bt1.isEnabled())
							bt1.setVisibility(View.INVISIBLE);
						
						bt1.setOnClickListener(new Button.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								// Execute reads the reservation file and queues a request; when
								// storage is unmounted it only closes the dialog.
								if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
								{
									File SDCardpath=Environment.getExternalStorageDirectory();
									String strSDPath=SDCardpath.getAbsolutePath();
									if(!Tcpservice.strExternalFilesDir.equals(""))
										strSDPath=Tcpservice.strExternalFilesDir;
									
									File file=new File(strSDPath+Tcpservice.SDPath+Tcpservice.Reservation_Case_Dir+strFileName);
								    ByteArrayBufferObj byteArray=new ByteArrayBufferObj(0);
								    try
								    {
								    	FileInputStream input=new FileInputStream(file);
								    	while (true) 
								    	{
								    		// The file is read in 1024-byte chunks until read
								    		// returns -1, so files of any length are collected
								    		// whole.
								    		byte[] readByte=new byte[1024];
								    		int iRead=input.read(readByte);
								    		if(iRead==-1)
								    			break;
								    		byteArray.append(readByte, 0, iRead);
								    	}
							        	input.close();
								    	String strMessage=new String(byteArray.toByteArray());
								    	Tcpservice.ServatioOrderFileName=strFileName;
								    	
								    	// The file content is tab-separated. Field 0 is the
								    	// mission message; in field 1, character 0 is the order
								    	// flag and characters 1 through 14 are the order ID.
								    	// Fields 2 and 3, when present, are the customer latitude
								    	// and longitude.
								    	String[] strMessageArray=strMessage.split("\t");
								    	Tcpservice.ServationMissionMessage=strMessageArray[0];
								    	Tcpservice.ServationTaxiOrder=strMessageArray[1].substring(0,1);
								    	Tcpservice.ServationMissionOrderID=strMessageArray[1].substring(1,15);
								    	// Coordinates are optional; files with only two fields
								    	// leave the previous coordinates in place.
								    	if(strMessageArray.length>2)
								    	{
								    		Tcpservice.ServationCustLat=strMessageArray[2];
								    		Tcpservice.ServationCustLon=strMessageArray[3];
								    	}
								    	
								    	Date dateNow=new Date();
								    	String sendstring=Tcpservice.IMEI;
										sendstring+=Tcpservice.GPSIndex;
										sendstring+=Tcpservice.GPSvalid;
										sendstring+=new SimpleDateFormat("ddMMyy").format(dateNow);
										sendstring+=new SimpleDateFormat("HHmmss").format(dateNow);
										sendstring+=Tcpservice.Lat;
										sendstring+=Tcpservice.Lon;
										sendstring+=Tcpservice.GPSHorn;
										sendstring+=Tcpservice.GPSSpeed;
										
										// rcode is the last digit of the current second, so at
										// second 47 it is "7". It is inserted between fields and
										// mirrored in the fee and DN requests.
										String rcode=new SimpleDateFormat("ss").format(dateNow).substring(1);
										sendstring+=rcode;
										sendstring+=Tcpservice.TaxiNow;//軟體狀況
										sendstring+=rcode;
										// "AB" is the request key in this message; the fee and DN
										// requests put "BT", "BF" or "DN" in the same position.
										sendstring+="AB";
										sendstring+=rcode;
										sendstring+=Tcpservice.ServationTaxiOrder;
										sendstring+=Tcpservice.ServationMissionOrderID;
										sendstring+="\r\n";
										
										Tcpservice.sendstring=sendstring;
										// Message 8 hands the prepared sendstring to MainView;
										// this screen does not send anything itself.
										MainView.handler.sendEmptyMessage(8);
								    }
								    catch(Exception ex)
								    {
								    	// Any failure, including a missing file or too few fields,
								    	// is reported to the user as a canceled task.
								    	Toast.makeText(TaxiList.this.baseActivity, "此任務已被取消", Toast.LENGTH_SHORT).show();
								    }
								    finally
								    {
								    	// Runs whether the request was queued or failed, so this
								    	// screen always closes after Execute while storage is
								    	// mounted.
								    	handler.sendEmptyMessage(0);
								    }
								}
								
								dialogSearch.dismiss();
							}
						});
						
						bt2.setOnClickListener(new Button.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								dialogSearch.dismiss();
							}
						});
					}
					else if(strTitle.equals("查看訊息"))
					{
						final View custView;
						LinearLayout shortMessageLinearLayout;
						TextView txtMsg;
						Button bt1;
						Button bt2;
						
						if(!Tcpservice.isPort)
						{
	        				custView= factory.inflate(R.layout.shortmessagelayout2, null);
							custView.setMinimumWidth((int)(width*0.9));
	        			}
						else
	        				custView= factory.inflate(R.layout.shortmessagelayout, null);
						dialogSearch.setView(custView);
						// Message dialog: bt1 only closes it and bt2 deletes the message file.
						dialogSearch.setTitle("簡訊內容");
						
						shortMessageLinearLayout=(LinearLayout) custView.findViewById(R.id.shortMessageLinearLayout);
						txtMsg=(TextView) custView.findViewById(R.id.txtShortMessage);
						bt1=(Button) custView.findViewById(R.id.btlistbt1);
						bt2=(Button) custView.findViewById(R.id.btlistbt2);
						
						try
						{
			        		boolean blnNight=Helper.isNightMode();
			        		if(blnNight)
			        		{
			        			int intButtonResource=R.drawable.view_dark;
			        			
			        			bt1.setBackgroundResource(intButtonResource);
			        			bt1.setTextColor(text_Light_Gray);
			        			bt2.setBackgroundResource(intButtonResource);
			        			bt2.setTextColor(text_Light_Gray);
			        			txtMsg.setTextColor(text_Light_Gray);
			        			
			        			shortMessageLinearLayout.setBackgroundColor(0xFF111111);
			        		}
			        		else
			        		{
			        			int intButtonResource=R.drawable.view_light;
			        			
			        			bt1.setBackgroundResource(intButtonResource);
			        			bt1.setTextColor(text_Black);
			        			bt2.setBackgroundResource(intButtonResource);
			        			bt2.setTextColor(text_Black);
			        			txtMsg.setTextColor(text_Black);
			        			
			        			shortMessageLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);
			        		}
			        	}
			        	catch(Exception ex)
			        	{
			        		
			        	}
						
						txtMsg.setText(strOrderMessage);
						bt1.setText("返回");
						bt2.setText("刪除");
						
						bt1.setOnClickListener(new Button.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								dialogSearch.dismiss();
							}
						});
						
						bt2.setOnClickListener(new Button.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								// Same deletion pattern as for orders, but only in the message
								// directory, with no fee copies.
								synchronized(item_Obj)
								{
									if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
									{
										File SDCardpath=Environment.getExternalStorageDirectory();
										String strSDPath=SDCardpath.getAbsolutePath();
										if(!Tcpservice.strExternalFilesDir.equals(""))
											strSDPath=Tcpservice.strExternalFilesDir;
										
										File file=new File(strSDPath+Tcpservice.SDPath+Tcpservice.History_Message_Dir+strFileName);  
									    if(file.exists())
									    {
									    	file.delete();
									    	listItem.remove(intPosition);
							        	    listView.invalidateViews();
									    }
									}
									dialogSearch.dismiss();
								}
							}
						});
					}
					
					dialogSearch.show();
				}
				else
				{
					handler.sendEmptyMessage(0);
				}
			}
		});
		
		// The long-press menu is registered here; onCreateContextMenu adds items only for the
		// message and order titles.
		if(!getTitle().equals("預約任務"))
			registerForContextMenu(listView);
		
		// Local lock for the handler; it guards only the finish call inside handleMessage.
		final Object obj=new Object();
		handler= new Handler()
		{
			public void handleMessage(Message msg) 
			{
				synchronized(obj)
				{
					// Message 0 is the only message handled, and it ends this activity.
					if(msg.what==0)
					{
						TaxiList.this.finish();
					}
				}
			}
		};
		
		try
		{
    		// Initial theme; exceptions from the theme check are swallowed, leaving the layout
    		// defaults.
    		boolean blnNight=Helper.isNightMode();
    		if(blnNight)
    			NightMode();
    		else
    			DayMode();
    	}
    	catch(Exception ex)
    	{
    		
    	}
    }
    
    /**
     * Calls the superclass first, then restyles the divider, exit button and background for day
     * mode.
     */
    public void DayMode()
    {
    	super.DayMode();
    	
    	// A 2 sp divider is converted with the stored metrics and truncated; at a scaled density
    	// of 2.0 this gives 4 pixels.
    	int px=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, dm);
    	
    	ColorDrawable Divider = new ColorDrawable(text_Black.getDefaultColor());  
    	listView.setDivider(Divider);
    	listView.setDividerHeight(px);
    	
    	btMyListExit.setBackgroundResource(R.drawable.view_light);
		btMyListExit.setTextColor(text_Black);
		
		taxiListLinearLayout.setBackgroundResource(R.drawable.dialogpic);
    }
    
    public void NightMode()
    {
    	super.NightMode();
    	
    	int px=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, dm);
    	
    	ColorDrawable Divider = new ColorDrawable(text_Light_Gray.getDefaultColor());  
    	listView.setDivider(Divider);
    	listView.setDividerHeight(px);
    	
    	btMyListExit.setBackgroundResource(R.drawable.view_dark);
		btMyListExit.setTextColor(text_Light_Gray);
		
		taxiListLinearLayout.setBackgroundColor(0xFF111111);
    }
    
    /**
     * Leaving the screen tears it down and finishes it, so returning later needs a fresh launch
     * with new extras.
     */
    @Override
    protected void onStop()
    {
    	try
    	{
    		// Guarded by try/catch, so a failing dismiss cannot stop the teardown below.
    		if(dialogSearch!=null)
        	{
        		if(dialogSearch.isShowing())
        		{
        			dialogSearch.dismiss();
        			dialogSearch=null;
        		}
        	}
    	}
    	catch(Exception ex)
    	{
    		
    	}
    	
    	// The adapter is detached before the list is cleared, so the ListView does not redraw from
    	// an emptied list.
    	listView.setAdapter(null);
    	listView.invalidateViews();
    	listItem.clear();
    	adapter.clear();
    	adapter=null;
    	
    	finish();
    	super.onStop();
    }
    
    /**
     * Drops view and bundle references after onStop has already finished the activity; any errors
     * while clearing are ignored.
     */
    protected void onDestroy()
    {
    	try
    	{
    		dialogSearch=null;
        	listView=null;
        	btMyListExit=null;
        	if(bundle!=null)
        	{
        		bundle.clear();
        		bundle=null;
        	}
    	}
    	catch(Exception ex)
    	{
    		
    	}
    	
    	System.gc();
    	super.onDestroy();
    }
    
    /**
     * Only the message and order lists get the "全部刪除" and "取消" items; other titles leave the menu
     * empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo meuninfo)
    {
    	String strTitle=bundle.getString("title");
    	if(strTitle.equals("查看訊息")||strTitle.equals("派遣明細"))
    	{
    		menu.setHeaderTitle("請選擇");
        	menu.setHeaderIcon(R.drawable.onebit_02);
    		menu.add("全部刪除");
        	menu.add("取消");
    	}
    }
    
    /**
     * Always returns true, so every key press is consumed here and no default key handling runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	boolean Return=true;
    	// Only the first back event closes the screen; auto-repeated back events are consumed
    	// without action.
    	if((event.getRepeatCount() == 0) && (keyCode==KeyEvent.KEYCODE_BACK))
		{
    		handler.sendEmptyMessage(0);
		}
    	return Return;
	}
    
    /**
     * Returns false for every item. "取消" has no handler and simply dismisses the menu.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
    	boolean Return=false;
    	if(item.getTitle().toString().equals("全部刪除"))
		{
    		try
    		{
     			// Both branches delete every file in the matching directory, not just the listed
     			// items, and then the screen closes.
     			String strTitle=bundle.getString("title");
				if(strTitle.equals("查看訊息"))
				{
					String strSDPath;
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{
						File SDCardpath=Environment.getExternalStorageDirectory();
						strSDPath=SDCardpath.getAbsolutePath();
						if(!Tcpservice.strExternalFilesDir.equals(""))
							strSDPath=Tcpservice.strExternalFilesDir;
						
						File myDataPath=new File(strSDPath+Tcpservice.SDPath+Tcpservice.History_Message_Dir);//目錄
			        	if(myDataPath.exists())
			        	{
			        		File fileArray[]=myDataPath.listFiles();
			        		for(int i=0;i<fileArray.length;i++)
			        		{
			        			File file=fileArray[i];
			        			if(file.exists())
			        			{
			        				file.delete();
			        			}
			        		}
			        	}
					}
				}
				else if(strTitle.equals("派遣明細"))
				{
					String strSDPath;
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{
						File SDCardpath=Environment.getExternalStorageDirectory();
						strSDPath=SDCardpath.getAbsolutePath();
						if(!Tcpservice.strExternalFilesDir.equals(""))
							strSDPath=Tcpservice.strExternalFilesDir;
						
						File myDataPath=new File(strSDPath+Tcpservice.SDPath+Tcpservice.History_Order_Dir);//目錄
			        	if(myDataPath.exists())
			        	{
			        		File fileArray[]=myDataPath.listFiles();
			        		for(int i=0;i<fileArray.length;i++)
			        		{
			        			File file=fileArray[i];
			        			if(file.exists())
			        			{
			        				file.delete();
			        			}
			        		}
			        	}
			        	
			        	// For orders, every file in each fee directory is deleted as well.
			        	for(String strDir:Tcpservice.FeeDirArray)
			        	{
			        		myDataPath=new File(strSDPath+Tcpservice.SDPath+strDir);//目錄
				        	if(myDataPath.exists())
				        	{
				        		File fileArray[]=myDataPath.listFiles();
				        		for(int i=0;i<fileArray.length;i++)
				        		{
				        			File file=fileArray[i];
				        			if(file.exists())
				        			{
				        				file.delete();
				        			}
				        		}
				        	}
			        	}
					}
				}
    		}
    		catch(Exception ex)
    		{
    			// Any failure during deletion is logged, and the screen still closes below.
    			Tcpservice.Log("Delete file exception:"+ex.getMessage());
    		}
    		handler.sendEmptyMessage(0);
		}
    	return Return;
    }
    
    /**
     * Prompts for an amount for one order and fee type, writes it to that type's fee file, and
     * queues a "BT" or "BF" request. The order ID comes from the order file when possible.
     */
    private void setTaxiFee(final String strFileName,final String strService)
    {
		// Unlike the dialog delete handlers, this does not check that storage is mounted before
		// building the path.
		File SDCardpath=Environment.getExternalStorageDirectory();
		String strSDPath=SDCardpath.getAbsolutePath();
		if(!Tcpservice.strExternalFilesDir.equals(""))
			strSDPath=Tcpservice.strExternalFilesDir;
    	
    	// Fifteen zeros are used when the order file is missing, unreadable, or its second field
    	// is not exactly 15 characters.
    	String strOrderID="000000000000000";
    	File orderFile=new File(strSDPath+Tcpservice.SDPath+Tcpservice.History_Order_Dir+strFileName);
		if(orderFile.exists())
		{
			ByteArrayBufferObj byteArray=new ByteArrayBufferObj(0);
		    try
		    {
		    	FileInputStream input=new FileInputStream(orderFile);
		    	while (true)
		    	{
		    		byte[] readByte=new byte[1024];
		    		int iRead=input.read(readByte);
		    		if(iRead==-1)
		    			break;
		    		byteArray.append(readByte, 0, iRead);
		    	}
	        	input.close();
	        	String strOrder=new String(byteArray.toByteArray());
			    // The order file is trimmed and split on tabs; field 1 is taken as the order ID.
			    String[] strArray=strOrder.trim().split("\t");
			    if(strArray[1].length()==15)
			    	strOrderID=strArray[1];
		    }
		    catch(Exception ex)
		    {
		    	
		    }
		}
	    
		final String strOrder=strService;
		String strButtonKey="";
		String strTitle="";
		// strService is matched back against the two configured labels; if both labels are equal,
		// the later check wins and the key becomes "BF".
		if(strOrder.equals(Tcpservice.ActualTaxiFee))
		{
			strButtonKey="BT";
			strTitle=Tcpservice.ActualTaxiFee;
		}
		if(strOrder.equals(Tcpservice.BillTaxiFee))
		{
			strButtonKey="BF";
			strTitle=Tcpservice.BillTaxiFee;
		}
		// A label that matches neither fee returns here, before any dialog is built.
		if(strButtonKey.equals("")) return;
		
		final String strBtKey=strButtonKey;
		Toast.makeText(baseActivity, "請輸入金額", Toast.LENGTH_SHORT).show();
		
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(baseActivity);
		if(!strTitle.equals("")) 
			builder.setTitle(strTitle);
		
		LayoutInflater  factory  =  LayoutInflater.from(baseActivity);
		View feeView  =  factory.inflate(R.layout.actualtaxifee,null); 
		feeView.setMinimumWidth((int)(dm.widthPixels*0.9));
		builder.setView(feeView);
		
		LinearLayout actualTaxiFeeLinearLayout=(LinearLayout) feeView.findViewById(R.id.actualTaxiFeeLinearLayout);
		
		TextView txtActualTitle=(TextView) feeView.findViewById(R.id.txtActualTitle);
		TextView txtActualOrderID=(TextView) feeView.findViewById(R.id.txtActualOrderID);
		final EditText editActualMoney=(EditText) feeView.findViewById(R.id.editActualMoney);
		Button btActualClear=(Button) feeView.findViewById(R.id.btActualClear);
		Button btActualEnter=(Button) feeView.findViewById(R.id.btActualEnter);
		Button btActualCancel=(Button) feeView.findViewById(R.id.btActualCancel);
		
		txtActualOrderID.setText(strOrderID);
		
		String strFileDir="";
		// Fee directory 0 holds actual-fee records and directory 1 holds bill-fee records.
		if(strBtKey.equals("BT"))
		{
			strFileDir=Tcpservice.FeeDirArray[0];
		}
		else if(strBtKey.equals("BF"))
		{
			strFileDir=Tcpservice.FeeDirArray[1];
		}
		final String strFeeDir=strFileDir;
		File myDataPath=new File(strSDPath+Tcpservice.SDPath+strFeeDir);//目錄
		if(!myDataPath.exists())
        	myDataPath.mkdirs();
		Helper.DeleteFile(myDataPath,Tcpservice.OrderMax);
		
		File feeFile=new File(strSDPath+Tcpservice.SDPath+strFeeDir+strFileName);
		// A previously saved amount, field 0 of the fee file, pre-fills the field and puts the
		// cursor at its end.
		if(feeFile.exists())
		{
			ByteArrayBufferObj byteArray=new ByteArrayBufferObj(0);
		    try
		    {
		    	FileInputStream input=new FileInputStream(feeFile);
		    	while (true) 
		    	{
		    		byte[] readByte=new byte[1024];
		    		int iRead=input.read(readByte);
		    		if(iRead==-1)
		    			break;
		    		byteArray.append(readByte, 0, iRead);
		    	}
	        	input.close();
	        	String strFee=new String(byteArray.toByteArray());
	        	strFee=strFee.trim();
		    	String[] strArray=strFee.split("\t");
		    	editActualMoney.setText(strArray[0]);
		    	editActualMoney.setSelection(strArray[0].length());
		    }
		    catch(Exception ex)
		    {
		    	
		    }
		}
		
		btActualClear.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				editActualMoney.setText("");
			}
		});
		
		final String strFileName_=strFileName;
		final String strSDPath_=strSDPath;
		final String strFeeDir1=strFeeDir;
		final String strBtKey1=strBtKey;
		final TextView txtActualOrderID1=txtActualOrderID;
		// Enter validates the amount, saves it locally, queues the request when MainView is
		// available, then closes both the dialog and this screen.
		btActualEnter.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String strMoney=editActualMoney.getText().toString();
				String strOrderID=txtActualOrderID1.getText().toString();
				
				// An empty amount shows a format error and keeps the dialog open; no other
				// validation is done here.
				if(strMoney.equals(""))
				{
					Toast.makeText(TaxiList.this.baseActivity, "輸入格式錯誤!", Toast.LENGTH_SHORT).show();
					return;
				}
				
				CloseSoftKeybord(editActualMoney);
				
				// Pads on the left to 15 characters and cuts longer IDs to their first 15, so
				// "123" becomes "000000000000123".
				while(strOrderID.length()<15)
				{
					strOrderID="0"+strOrderID;
				}
				strOrderID=strOrderID.substring(0,15);
				
				File taxiFeeFile=new File(strSDPath_+Tcpservice.SDPath+strFeeDir1+strFileName_);
				try
				{
					// The fee file is overwritten with "amount<TAB>orderID<TAB>key", which the
					// pre-fill code above reads back.
					String strWrite=strMoney+"\t"+strOrderID+"\t"+strBtKey1;
					FileOutputStream output=new FileOutputStream(taxiFeeFile);
					try
					{
						byte[] buff=strWrite.getBytes();
			            output.write(buff);
			            output.flush();
					}
					finally
					{
			            output.close();
					}
				}
				catch(Exception ex)
				{
					
				}
				
				// The local file is written even when MainView.handler is null; only the network
				// request is skipped.
				if(MainView.handler!=null)
				{
					Date dateNow=new Date();
					String sendstring=Tcpservice.IMEI;
					sendstring+=Tcpservice.GPSIndex;
					sendstring+=Tcpservice.GPSvalid;
					sendstring+=new SimpleDateFormat("ddMMyy").format(dateNow);
					sendstring+=new SimpleDateFormat("HHmmss").format(dateNow);
					sendstring+=Tcpservice.Lat;
					sendstring+=Tcpservice.Lon;
					sendstring+=Tcpservice.GPSHorn;
					sendstring+=Tcpservice.GPSSpeed;
					String rcode=new SimpleDateFormat("ss").format(dateNow).substring(1);
					sendstring+=rcode;
					sendstring+=Tcpservice.TaxiNow;//軟體狀況
					sendstring+=rcode;
					sendstring+=strBtKey1;
					sendstring+=rcode;
					sendstring+=strOrderID;
					// "!" separates the 15-character order ID from the variable-length amount.
					sendstring+="!";
					sendstring+=strMoney;
					sendstring+="\r\n";
					
					Tcpservice.sendstring=sendstring;
					MainView.handler.sendEmptyMessage(8);
			    }
				
				if(feeDialog!=null)
				{
					feeDialog.dismiss();
					feeDialog=null;
				}
				TaxiList.this.finish();
			}
		});
		
		// Cancel closes only the fee dialog and leaves the list screen open.
		btActualCancel.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				CloseSoftKeybord(editActualMoney);
				
				if(feeDialog!=null)
				{
					feeDialog.dismiss();
					feeDialog=null;
				}
			}
		});
		
    	feeDialog = builder.show();
    	// Touches outside the dialog do not close it, so it can only be closed with Enter or
    	// Cancel.
    	feeDialog.setCanceledOnTouchOutside(false);
    	feeDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event)
			{
				boolean blnReturn=false;
				if(keyCode==KeyEvent.KEYCODE_BACK)
				{
					// The first back event is consumed so back does not close the fee dialog;
					// repeated back events and other keys pass through.
					if(event.getRepeatCount()==0) blnReturn=true;
				}
				else blnReturn=false;
				
				return blnReturn;
			}
		});
    	
    	editActualMoney.requestFocus();
		// The keyboard is shown 300 ms later, after the dialog is on screen and the amount field
		// has focus.
		new Handler().postDelayed(new Runnable()
		{
            public void run() 
            {
            	ShowKeybord();
            }
        }, 300);
		
		// Closes the item dialog behind the fee dialog; the try covers a null dialogSearch.
		try
		{
			dialogSearch.dismiss();
		}
		catch(Exception ex)
		{
			
		}
		
		// The theme is applied after show, to views already inside the visible dialog.
		try
    	{
    		boolean blnNight=Helper.isNightMode();
    		if(!blnNight)
    		{
    			int intButtonResource=R.drawable.view_light;
        		btActualClear.setBackgroundResource(intButtonResource);
        		btActualClear.setTextColor(text_Black);
            	btActualEnter.setBackgroundResource(intButtonResource);
            	btActualEnter.setTextColor(text_Black);
            	btActualCancel.setBackgroundResource(intButtonResource);
            	btActualCancel.setTextColor(text_Black);
    			txtActualTitle.setTextColor(text_Black);
    			txtActualOrderID1.setTextColor(text_Black);
    			
    			actualTaxiFeeLinearLayout.setBackgroundResource(R.drawable.dialogpic);
    		}
    		else
    		{
    			int intButtonResource=R.drawable.view_dark;
    			btActualClear.setBackgroundResource(intButtonResource);
    			btActualClear.setTextColor(text_Light_Gray);
    			btActualEnter.setBackgroundResource(intButtonResource);
    			btActualEnter.setTextColor(text_Light_Gray);
    			btActualCancel.setBackgroundResource(intButtonResource);
    			btActualCancel.setTextColor(text_Light_Gray);
    			txtActualTitle.setTextColor(text_Light_Gray);
    			txtActualOrderID1.setTextColor(text_Light_Gray);
    			
    			actualTaxiFeeLinearLayout.setBackgroundColor(0xFF111111);
    		}
    	}
    	catch(Exception ex)
    	{
    		
    	}
    }
    
    /**
     * Sends a "DN" request for the order named by strFileName, using the same order-ID lookup and
     * the same 15-zero default as setTaxiFee.
     */
    private void getDN(final String strFileName)
    {
		File SDCardpath=Environment.getExternalStorageDirectory();
		String strSDPath=SDCardpath.getAbsolutePath();
		if(!Tcpservice.strExternalFilesDir.equals(""))
			strSDPath=Tcpservice.strExternalFilesDir;
    	
    	String strOrderID="000000000000000";
    	File orderFile=new File(strSDPath+Tcpservice.SDPath+Tcpservice.History_Order_Dir+strFileName);
		if(orderFile.exists())
		{
			ByteArrayBufferObj byteArray=new ByteArrayBufferObj(0);
		    try
		    {
		    	FileInputStream input=new FileInputStream(orderFile);
		    	while (true)
		    	{
		    		byte[] readByte=new byte[1024];
		    		int iRead=input.read(readByte);
		    		if(iRead==-1)
		    			break;
		    		byteArray.append(readByte, 0, iRead);
		    	}
	        	input.close();
	        	String strOrder=new String(byteArray.toByteArray());
			    String[] strArray=strOrder.trim().split("\t");
			    if(strArray[1].length()==15)
			    	strOrderID=strArray[1];
		    }
		    catch(Exception ex_)
		    {
		    		
		    }
		}
		
		// Nothing is queued when MainView.handler is null, and no message is shown to the user in
		// that case.
		if(MainView.handler!=null)
		{
			Date dateNow=new Date();
			String sendstring=Tcpservice.IMEI;
			sendstring+=Tcpservice.GPSIndex;
			sendstring+=Tcpservice.GPSvalid;
			sendstring+=new SimpleDateFormat("ddMMyy").format(dateNow);
			sendstring+=new SimpleDateFormat("HHmmss").format(dateNow);
			sendstring+=Tcpservice.Lat;
			sendstring+=Tcpservice.Lon;
			sendstring+=Tcpservice.GPSHorn;
			sendstring+=Tcpservice.GPSSpeed;
			String rcode=new SimpleDateFormat("ss").format(dateNow).substring(1);
			sendstring+=rcode;
			sendstring+=Tcpservice.TaxiNow;//軟體狀況
			sendstring+=rcode;
			sendstring+="DN";
			sendstring+=rcode;
			sendstring+=strOrderID;
			sendstring+="\r\n";
			
			Tcpservice.sendstring=sendstring;
			MainView.handler.sendEmptyMessage(8);
	    }
    }
}
