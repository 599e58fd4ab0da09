/*
 * Adapts a list of message strings to rows of the myadater_item layout, each row showing a
 * timestamp and a message body. The first line of each string must begin with a yyyyMMddHHmmss
 * stamp, which getView reformats as the date; the remaining lines form the message. Colours follow
 * the app's night mode unless setDayMode(false) is called. In that case the body stays black and
 * the date keeps the layout's colour.
 */
package com.torvavo.obj;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.helper.Helper;

import java.util.List;

public class MyAdapter extends ArrayAdapter<String>
{    
	/**
	 * getCount and getView read this list directly, so rows reflect its current contents whenever
	 * they are redrawn.
	 */
	List<String> list = null;
	private LayoutInflater inflater; 
	
	BaseActivity context = null;
	/**
	 * Defaults to true, so rows follow night mode unless the caller turns this off.
	 */
	boolean blnSetDay_NightMode = true;
	
    public MyAdapter( BaseActivity context,List<String> list)     {
        super(context, R.layout.myadater_item, list);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.list = list;        
    }
    
    public void setDayMode(boolean blnSetDay_NightMode)
    {
    	this.blnSetDay_NightMode = blnSetDay_NightMode;
    }
    
    public int getCount() 
    {
        return list.size();
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {                 
        View MyAdapter_LinearLayout=null;
        
        // New rows cache their inner LinearLayout as the view tag, and recycled rows fetch it back
        // from there, so nothing else may use this tag.
        if (convertView == null){
            convertView = inflater.inflate(R.layout.myadater_item, null);
            MyAdapter_LinearLayout = convertView.findViewById(R.id.MyAdapter_LinearLayout);
            convertView.setTag(MyAdapter_LinearLayout);
        } else {
        	MyAdapter_LinearLayout = (LinearLayout)convertView.getTag();
        }
         
        TextView MyAdapter_TextView_DATE = (TextView)MyAdapter_LinearLayout.findViewById(R.id.MyAdapter_TextView_DATE);
        TextView MyAdapter_TextView_Msg = (TextView)MyAdapter_LinearLayout.findViewById(R.id.MyAdapter_TextView_Msg);
        
        String strMsg = list.get(position);
        
        //split msg
        String[] strArray = strMsg.split("\n");
        
        String strDATE = "";
        strMsg = "";
               
        // A message with fewer than two lines, or with a first line shorter than 14 characters,
        // shows an empty date and an empty body.
        if(strArray.length >= 2)
        {
        	if(strArray[0].length() >= 14)
        	{
        		// Characters 0-13 are cut as yyyy, MM, dd, HH, mm, ss and rejoined as "yyyy-MM-dd
        		// HH:mm:ss", with two spaces between date and time.
        		String name = strArray[0];
        		String strYear = name.substring(0, 4);
        		String strMonth = name.substring(4, 6);
                String strDay = name.substring(6, 8);
                String strHour = name.substring(8, 10);
                String strMIN = name.substring(10, 12);
                String strSec = name.substring(12, 14);
                name = strYear + "-" + strMonth + "-" + strDay + "  " + strHour + ":" + strMIN + ":" + strSec;
                
                strDATE = name;
        		strMsg = strArray[1];
        		
        		// Lines after the second are rejoined with newlines, so the body keeps its
        		// multi-line layout.
        		for(int i=2; i<strArray.length; i++)
        		{
        			strMsg = strMsg + "\n" + strArray[i];
        		}
        	}
        }
                 
        MyAdapter_TextView_DATE.setText(strDATE);
        
        // Black is the body colour when day/night styling is off; the branch below replaces it
        // otherwise.
        MyAdapter_TextView_Msg.setTextColor(context.text_Black);
        MyAdapter_TextView_Msg.setText(strMsg);
        
        // Night mode is checked for each row, so a mode change shows as rows are redrawn.
        if(blnSetDay_NightMode)
        {        
        	boolean blnNight = Helper.isNightMode();
    		if(  blnNight   )
    		{
    			MyAdapter_TextView_DATE.setTextColor( context.text_Light_Gray );
    			MyAdapter_TextView_Msg.setTextColor( context.text_Light_Gray );
    		}		
    			
    		else
    		{
    			MyAdapter_TextView_DATE.setTextColor(context.text_Black);
    			MyAdapter_TextView_Msg.setTextColor(context.text_Black);
    		}         	
        }
        
        return convertView;
    }

}
