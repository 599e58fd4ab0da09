/*
 * Lets the user build a list of highway segments and shows their summed distance and a charge
 * derived from it. Each segment's start and end points are picked from the line list read from a
 * raw resource for the chosen highway. Segments are stored as Bundles in the static list
 * Tcpservice.listHighway. Adding, clearing and per-row deleting each change that list and then
 * call UpdateView, which rebinds HighwayAdapter and recomputes the totals through TotalMoney. The
 * add dialog opens three picker dialogs that fill in its buttons' text, and its confirm handler
 * parses those texts into a new Bundle. onCreate applies DayMode or NightMode once, based on
 * Helper.isNightMode.
 */
package com.torvavo.apk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.helper.Helper;
import com.torvavo.obj.ByteArrayBufferObj;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HighwayCal extends BaseActivity {
	LinearLayout highwayLinearLayout = null;
	TextView txtTotalDistanceTitle = null;
	TextView txtTotalMoneyTitle = null;
	TextView txtTotalDistance = null;
	TextView txtTotalMoney = null;
	Button btHighwayAdd = null;
	Button btHighwayClear = null;
	Button btHighwayBack = null;
	ListView lstHighway = null;
	
	/**
	 * These hold the open add dialog and the open picker dialog; each open handler dismisses a
	 * still-showing instance first, so at most one of each is kept.
	 */
	AlertDialog dialog_add = null;
	AlertDialog dialog_select = null;
	
	/**
	 * Order matters: getPointList maps each index to its own raw resource, and the highway
	 * picker's which index reads from this array.
	 */
	String[] strArray_Highway = new String[]{"國道1","國道1高架","國道3","國道3甲","國道5"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Either layout needs every id looked up below, because each findViewById result is cast
		// and used without a null check.
		if(Tcpservice.isPort)
			setContentView(R.layout.highwaylayout);
		else
			setContentView(R.layout.highwaylayout2);
		setTitle("國道幫手");
		
		
		highwayLinearLayout = (LinearLayout)findViewById(R.id.highwayLinearLayout);
		txtTotalDistanceTitle = (TextView)findViewById(R.id.txtTotalDistanceTitle);
		txtTotalMoneyTitle = (TextView)findViewById(R.id.txtTotalMoneyTitle);
		txtTotalDistance = (TextView)findViewById(R.id.txtTotalDistance);
		txtTotalMoney = (TextView)findViewById(R.id.txtTotalMoney);
		btHighwayAdd = (Button)findViewById(R.id.btHighwayAdd);
		btHighwayClear = (Button)findViewById(R.id.btHighwayClear);
		btHighwayBack = (Button)findViewById(R.id.btHighwayBack);
		lstHighway = (ListView)findViewById(R.id.lstHighway);
		
		btHighwayAdd.setOnClickListener(this.btHighwayAdd_Click);
		btHighwayClear.setOnClickListener(this.btHighwayClear_Click);
		btHighwayBack.setOnClickListener(this.btHighwayBack_Click);
		
		// The list is bound before theming so segments already in the static list show on entry;
		// row colors are set separately in getView.
		UpdateView();
		
		// An exception from Helper.isNightMode or from the theming is swallowed, leaving the
		// layout's default look.
		try {
			boolean blnNight = Helper.isNightMode();
		
			if(blnNight ) {
				NightMode();
			}
			else {
				DayMode();
			}
		
		}
		catch(Exception ex){}
	}

	@Override
	public void DayMode() {
		super.DayMode();
		
		int intButtonResource = R.drawable.view_light;
		int intTextColor = text_Black.getDefaultColor();
		DisplayMetrics dm = getResources().getDisplayMetrics(); 
		// The divider height is 2 sp converted to pixels with the display's scaled density; at a
		// scaled density of 3.0 this gives 6 px.
		int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, dm);
		ColorDrawable Divider = new ColorDrawable(intTextColor);
		
		lstHighway.setDivider(Divider);
		lstHighway.setDividerHeight(px);
		
		btHighwayAdd.setBackgroundResource(intButtonResource);
		btHighwayAdd.setTextColor(text_Black);
		btHighwayBack.setBackgroundResource(intButtonResource);
		btHighwayBack.setTextColor(text_Black);
		btHighwayClear.setBackgroundResource(intButtonResource);
		btHighwayClear.setTextColor(text_Black);
		txtTotalDistanceTitle.setTextColor(text_Black);
		txtTotalMoneyTitle.setTextColor(text_Black);
		txtTotalDistance.setTextColor(text_Black);
		txtTotalMoney.setTextColor(text_Black);
		
		highwayLinearLayout.setBackgroundResource(R.drawable.carnumbackpic);
	}
	@Override
	public void NightMode() {
		super.NightMode();
		
		int intButtonResource = R.drawable.view_dark;
		int intTextColor = text_Light_Gray.getDefaultColor();
		DisplayMetrics dm = getResources().getDisplayMetrics(); 
		int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, dm);
		ColorDrawable Divider = new ColorDrawable(intTextColor);
		
		lstHighway.setDivider(Divider);
		lstHighway.setDividerHeight(px);
		
		btHighwayAdd.setBackgroundResource(intButtonResource);
		btHighwayAdd.setTextColor(text_Light_Gray);
		btHighwayBack.setBackgroundResource(intButtonResource);
		btHighwayBack.setTextColor(text_Light_Gray);
		btHighwayClear.setBackgroundResource(intButtonResource);
		btHighwayClear.setTextColor(text_Light_Gray);
		txtTotalDistanceTitle.setTextColor(text_Light_Gray);
		txtTotalMoneyTitle.setTextColor(text_Light_Gray);
		txtTotalDistance.setTextColor(text_Light_Gray);
		txtTotalMoney.setTextColor(text_Light_Gray);
		
		// Night mode uses a fixed opaque near-black background color in place of the day
		// background image.
		highwayLinearLayout.setBackgroundColor(0xff111111);
	}
	
	/**
	 * Builds a fresh adapter over the shared list on every call instead of notifying the old one,
	 * then recomputes totals; the null check covers only the list, so TotalMoney still runs.
	 */
	private void UpdateView() {
		if(lstHighway != null) {
			HighwayAdapter adapter = new HighwayAdapter(baseActivity,Tcpservice.listHighway);			
			lstHighway.setAdapter(adapter);
			lstHighway.invalidateViews();
		}
		
		TotalMoney();
	}
	
	//新增按鈕
	View.OnClickListener btHighwayAdd_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(dialog_add != null && dialog_add.isShowing()) {
				dialog_add.dismiss();
				dialog_add = null;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
			final View custView = LayoutInflater.from(baseActivity).inflate(R.layout.highwayselectlayout, null);
			builder.setView(custView);
			builder.setTitle("新增起訖點");
			final Button btSelectHighway = (Button)custView.findViewById(R.id.btSelectHighway);
			final Button btSelectStartPoint = (Button)custView.findViewById(R.id.btSelectStartPoint);
			final Button btSelectEndPoint = (Button)custView.findViewById(R.id.btSelectEndPoint);
			
			// The picker buttons always get the light style, whatever the night-mode setting.
			int intButtonResource = R.drawable.view_light;
			btSelectHighway.setBackgroundResource(intButtonResource);
			btSelectHighway.setTextColor(text_Black);
			btSelectStartPoint.setBackgroundResource(intButtonResource);
			btSelectStartPoint.setTextColor(text_Black);
			btSelectEndPoint.setBackgroundResource(intButtonResource);
			btSelectEndPoint.setTextColor(text_Black);
			
			// Each point button's text is the raw resource line, including its tab and number, and
			// the confirm handler later splits that same text.
			btSelectHighway.setSingleLine(true);
			btSelectStartPoint.setSingleLine(true);
			btSelectEndPoint.setSingleLine(true);
			
			btSelectHighway.setGravity(Gravity.LEFT);
			btSelectStartPoint.setGravity(Gravity.LEFT);
			btSelectEndPoint.setGravity(Gravity.LEFT);
			
			btSelectHighway.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(dialog_select != null && dialog_select.isShowing()) {
						dialog_select.dismiss();
						dialog_select = null;
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(baseActivity,
							android.R.layout.simple_dropdown_item_1line, strArray_Highway);
					
					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							// Choosing a different highway clears both points, since they came
							// from the previous highway's list; choosing the same highway again
							// keeps them.
							if(!btSelectHighway.getText().equals(strArray_Highway[which])) {
								btSelectStartPoint.setText("");
								btSelectEndPoint.setText("");
							}
							
							btSelectHighway.setText(strArray_Highway[which]);
						}
					});
				
					builder.setTitle("請選擇國道");
					builder.setNegativeButton("取消",null);
					dialog_select = builder.show();
				}
			});
			
			btSelectStartPoint.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(dialog_select != null && dialog_select.isShowing()) {
						dialog_select.dismiss();
						dialog_select = null;
					}
					
					String strHighway = btSelectHighway.getText().toString();
					// Points can't be listed without a highway label, because getPointList selects
					// its resource by that label.
					if(strHighway.equals("")) {
						Toast.makeText(baseActivity, "請選擇國道", Toast.LENGTH_SHORT).show();
						return ;
					}
					
					// The point list is read again from the raw resource on each tap.
					final List<String> listPoint = getPointList(strHighway);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(baseActivity,
							android.R.layout.simple_dropdown_item_1line, listPoint);
					
					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {	
							if(listPoint.size() >= which)
								btSelectStartPoint.setText(listPoint.get(which));
						}
					});
				
					builder.setTitle("請選擇起點");
					builder.setNegativeButton("取消",null);
					dialog_select = builder.show();
				}
			});
			
			btSelectEndPoint.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(dialog_select != null && dialog_select.isShowing()) {
						dialog_select.dismiss();
						dialog_select = null;
					}
					
					String strHighway = btSelectHighway.getText().toString();
					if(strHighway.equals("")) {
						Toast.makeText(baseActivity, "請選擇國道", Toast.LENGTH_SHORT).show();
						return ;
					}
					
					final List<String> listPoint = getPointList(strHighway);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(baseActivity,
							android.R.layout.simple_dropdown_item_1line, listPoint);
					
					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							if(listPoint.size() >= which)
								btSelectEndPoint.setText(listPoint.get(which));
						}
					});
				
					builder.setTitle("請選擇訖點");
					builder.setNegativeButton("取消",null);
					dialog_select = builder.show();
				}
			});
			
			builder.setPositiveButton("新增", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String strStart = btSelectStartPoint.getText().toString();
					String strEnd = btSelectEndPoint.getText().toString();
					
					// Rejects a missing start or end and a segment whose start and end texts are
					// identical.
					if(strStart.equals("") || strEnd.equals("") || strStart.equals(strEnd)) {
						Toast.makeText(baseActivity, "新增失敗", Toast.LENGTH_SHORT).show();
						return ;
					}
					
					// Each point text has the form name, tab, number; for example "A\t12.5" gives
					// the name "A" and the value 12.5. A text with no tab or a non-numeric second
					// part throws here.
					double StartNum = Double.parseDouble(strStart.split("\t")[1]);
					double EndNum = Double.parseDouble(strEnd.split("\t")[1]);
					
					Bundle _bundle = new Bundle();
					_bundle.putString("StartName", strStart.split("\t")[0]);
					_bundle.putString("EndName", strEnd.split("\t")[0]);
					_bundle.putDouble("StartNum", StartNum);
					_bundle.putDouble("EndNum", EndNum);
					
					// TotalMoney and getView read the keys StartName, EndName, StartNum and
					// EndNum.
					Tcpservice.listHighway.add(_bundle);
					UpdateView();
				}
			});
			builder.setNegativeButton("取消",null);
			dialog_add = builder.create();
			// Touches outside the dialog don't close it, so a stray tap doesn't lose the points
			// already picked.
			dialog_add.setCanceledOnTouchOutside(false);
			dialog_add.show();
		}
	};
	//清空按鈕
	View.OnClickListener btHighwayClear_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Empties the shared list itself, not just this screen's view of it.
			Tcpservice.listHighway.clear();
			UpdateView();
		}
	};
	//回上頁按鈕
	View.OnClickListener btHighwayBack_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * Maps the label to a raw resource by its index in strArray_Highway and reads the whole stream
	 * in 1024-byte chunks. It decodes the bytes as UTF-8, trims them and splits on newlines,
	 * giving one entry per line. An unknown label returns an empty list. Entries are added only
	 * after the full read, so a read error also yields an empty list.
	 */
	private List<String> getPointList(String strHighway) {
		List<String> list = new ArrayList<String>();
		
		InputStream input = null;
		int intID = -1;
		
		if(strHighway.equals(strArray_Highway[0]))
			intID = R.raw.highway1;
		else if(strHighway.equals(strArray_Highway[1]))
			intID = R.raw.highway2;
		else if(strHighway.equals(strArray_Highway[2]))
			intID = R.raw.highway3;
		else if(strHighway.equals(strArray_Highway[3]))
			intID = R.raw.highway4;
		else if(strHighway.equals(strArray_Highway[4]))
			intID = R.raw.highway5;
		
		if(intID != -1) {
			input = getResources().openRawResource(intID);
			
			ByteArrayBufferObj byteArray = new ByteArrayBufferObj(0);
	        try {
	            byte[] readByte = new byte[1024];
	            int i;
	            while(true){
	                i = input.read(readByte);
	                if(i==-1) break;
	                byteArray.append(readByte,0,i);
	            }
	            
	            // Trimming drops trailing whitespace, so a final newline doesn't leave an empty
	            // last entry.
	            String strList = new String(byteArray.toByteArray(), "UTF-8").trim();
	            String strArray[] = strList.split("\n");
					
				for(String str : strArray)
					list.add(str);
	        } catch (Exception e) {}
	        finally {
	            // input is always set before the try, so this close runs whether or not reading
	            // failed.
	            try { input.close(); } catch (Exception e) {}
	        }
		}
		
		return list;
	}
	
	//刪除item
	private void RemoveData(int position) {
		// position comes from the row's delete button; the list is rebuilt afterwards, so later
		// rows shift up by one.
		Tcpservice.listHighway.remove(position);
		UpdateView();
	}
	
	//計算價錢
	private void TotalMoney() {
		double totalDistance = 0;
		double totalMoney = 0;
		for(Bundle bundle : Tcpservice.listHighway) {
			if(bundle.containsKey("StartNum") && bundle.containsKey("EndNum")) {
				// Each segment adds the absolute difference, so direction doesn't matter; a
				// segment from 30.5 to 12 adds 18.5.
				totalDistance += Math.abs(bundle.getDouble("StartNum") - bundle.getDouble("EndNum"));
			}
		}
		
		// For a total of 18.5: 1.2 × 18.5 = 22.2, plus 0.5 gives 22.7, and floor gives 22. The
		// distance shown is truncated to 18.
		totalMoney = Math.floor(((1.2 * totalDistance) + 0.5)); //四捨五入
		txtTotalDistance.setText(String.valueOf((int)totalDistance));
		txtTotalMoney.setText(String.valueOf((int)totalMoney));
	}
	
	//Holder
	class HighwayDialogObj {	
		/**
		 * Holds a row's three views and is stored as the row's tag, so a recycled row skips
		 * findViewById.
		 */
		TextView txtStartPoint = null;
		TextView txtEndPoint = null;
		Button btDataDel = null;
		
		public HighwayDialogObj(TextView txtStartPoint,TextView txtEndPoint,Button btDataDel) {
			this.txtStartPoint = txtStartPoint;
			this.txtEndPoint = txtEndPoint;
			this.btDataDel = btDataDel;
		}
		
		public TextView getTxtStartPoint() {
			return this.txtStartPoint;
		}
		
		public TextView getTxtEndPoint() {
			return this.txtEndPoint;
		}
		
		public Button getBtDataDel() {
			return this.btDataDel;
		}
	}
	
	/**
	 * Wraps the same list instance it is given. The three view fields are scratch values that each
	 * getView call reassigns for the row being bound.
	 */
	class HighwayAdapter extends ArrayAdapter<Bundle> {
		TextView txtStartPoint = null;
		TextView txtEndPoint = null;
		Button btDataDel = null;
		List<Bundle> list = null;
		private LayoutInflater inflater;

	    public HighwayAdapter(Activity activity, List<Bundle> list) {
	        super(activity,R.layout.highwaybody, list);
        	inflater = LayoutInflater.from(activity);
        	
        	this.list = list;
	    }
	    
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent){
	    	// A new row is inflated and gets a holder, while a recycled row takes its views from
	    	// the holder in its tag.
	    	if(convertView == null){
        		convertView = inflater.inflate(R.layout.highwaybody, null);
        		txtStartPoint = (TextView)convertView.findViewById(R.id.txtStartPoint);
        		txtEndPoint = (TextView)convertView.findViewById(R.id.txtEndPoint);
        		btDataDel = (Button)convertView.findViewById(R.id.btDataDel);

        		HighwayDialogObj dialog_obj = new HighwayDialogObj(txtStartPoint,txtEndPoint,btDataDel);
        		convertView.setTag(dialog_obj);
        	}
        	else {
        		HighwayDialogObj dialog_obj = (HighwayDialogObj)convertView.getTag();
        		txtStartPoint = dialog_obj.getTxtStartPoint();
        		txtEndPoint = dialog_obj.getTxtEndPoint();
        		btDataDel = dialog_obj.getBtDataDel();
        	}
	    	
        	txtStartPoint.setSelected(true);
        	txtEndPoint.setSelected(true);
	    	Bundle bundle = list.get(position);
	    	String startName = "";
	    	String endName = "";
	    	
	    	if(bundle.containsKey("StartName"))
	    		startName = bundle.getString("StartName");
	    	if(bundle.containsKey("EndName"))
	    		endName = bundle.getString("EndName");
	    	// Point values are shown truncated to whole numbers, so "A" with 12.5 shows as
	    	// "A(12)".
	    	if(bundle.containsKey("StartNum")) {
	    		double startPoint = bundle.getDouble("StartNum");
	    		startName += "(" + String.valueOf((int)startPoint) + ")";
	    	}
	    	if(bundle.containsKey("EndNum")) {
	    		double endPoint = bundle.getDouble("EndNum");
	    		endName += "(" + String.valueOf((int)endPoint) + ")";
	    	}
	    	
	    	txtStartPoint.setText(startName);
	    	txtEndPoint.setText(endName);
	    	
	    	// The listener is replaced on every bind, so a recycled row deletes the position it
	    	// currently shows.
	    	btDataDel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					RemoveData(position);
				}
			});
	    	
	    	// Row colors follow the night-mode setting at bind time; an exception leaves the row's
	    	// previous colors.
	    	try {
				boolean blnNight = Helper.isNightMode();
				
	    		if(blnNight) {
					int intButtonResource = R.drawable.view_dark;
					btDataDel.setBackgroundResource(intButtonResource);
					btDataDel.setTextColor(text_Light_Gray);
					txtStartPoint.setTextColor(text_Light_Gray);
					txtEndPoint.setTextColor(text_Light_Gray);
				}
				else {
					int intButtonResource = R.drawable.view_light;
					btDataDel.setBackgroundResource(intButtonResource);
					btDataDel.setTextColor(text_Black);
					txtStartPoint.setTextColor(text_Black);
					txtEndPoint.setTextColor(text_Black);
				}
	    	}
			catch(Exception ex){}
	        
    		return convertView;
    	}
	}
	
	@Override
    protected void onDestroy() {
        System.gc();
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only an initial back press (repeat count zero) finishes the activity. Returning true
        // consumes every key, including those the switch ignores, so no other key gets default
        // handling.
        if (event.getRepeatCount() == 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                break;
            }
        }
        
        return true;
    }
}
