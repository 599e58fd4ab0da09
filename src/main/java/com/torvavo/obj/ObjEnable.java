/*
 * Disables views for a while and then restores them. The constructor disables one view at once, or
 * hides and disables each visible view in a list. run, on this background thread, sleeps intSleep
 * milliseconds and then posts the restoration through a Handler. The Handler is created in the
 * constructor, so the object must be built on a thread with a Looper, normally the UI thread, and
 * then started.
 */
package com.torvavo.obj;

import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ObjEnable extends Thread
{	
	Handler handler = null;
	 
	View view = null;
	Calendar cal = null;
	List<View> listView = new ArrayList<View>();
	int intSleep = 1000;
	
	public ObjEnable(View view){
		
		handler = new Handler(); 
		
		this.view = view;
		
		if(this.view != null)
		{
			cal = Calendar.getInstance();		
			this.view.setClickable(false);
			this.view.setEnabled(false);
			// The Calendar tag marks this instance's claim on the view. If a later ObjEnable tags
			// the same view, the earlier one finds a different tag and leaves the view for the
			// newer one to restore.
			this.view.setTag(cal);
		}
	}
	
	public ObjEnable(List<View> listView){
		
		handler = new Handler(); 
				
		for(View view : listView)
		{
			if(view != null && view.getVisibility() == View.VISIBLE)
			{
				view.setVisibility(View.INVISIBLE);
				view.setEnabled(false);					
				this.listView.add(view);
			}
		}
	}
	
	public void setSleep(int intSleep)
	{
		// Zero or negative values are ignored and the one-second default stays.
		if(intSleep > 0)
		this.intSleep =  intSleep;
	}
	
	public void run()
	{
		// With no single view and no visible views from a list, the thread ends at once without
		// posting anything.
		if(listView.size() > 0 || view != null)
		{
			try 
			{
				sleep(intSleep);
			} 
			catch (Exception e){}
			
			if(handler != null)
			{
	    		handler.post(new Runnable() 
				{	    				    			 
			        @Override
			        public void run() 
			        {
			        		if(view != null)
			        		{
			        			if(view.getTag().equals(cal))
			        			{
			        				try {
			        					view.setClickable(true);
			        					view.setEnabled(true);
			        				} catch (Exception e) {}
			        				view = null;
			        			}
			        		}
			        		
			        		if(listView != null)
			        		{
			        			for(View view : listView)
			    				{
			    					if(view != null)
			    					{
			    						try 
			    						{
			    							view.setVisibility(View.VISIBLE);
					        				view.setEnabled(true);
			    						} catch (Exception e){}			    						
			    					}
			    				}
			    				listView.clear();
			    				listView = null;	
			        		}			    				
						}			        		
				});							    			
	    	}
			
			handler = null;
		}	
	}
}
