/*
 * Shows each entry of Tcpservice.listLog as a string in a list, when the screen opens and each
 * time the update button is tapped.
 */
package com.torvavo.apk.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;

import java.util.ArrayList;
import java.util.List;

public class LogActivity extends BaseActivity {
	Button btnLogUpdate = null;
	ListView listviewLog = null;	
	
	Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("LOG");
		setContentView(R.layout.loglayout);
		
		btnLogUpdate = (Button)findViewById(R.id.btnLogUpdate);
		listviewLog = (ListView)findViewById(R.id.listviewLog);
		
		btnLogUpdate.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				LogUpdate();
			}
		});		
		
		
		LogUpdate();
	}	
	
	private void LogUpdate() {
		List<String> list = new ArrayList<String>();
		
		Object[] strArray;
		// toArray takes a snapshot, so entries added later appear only after another update.
		strArray = Tcpservice.listLog.toArray();
		
		for(Object str : strArray) {
			list.add(str.toString());
		}
		
		setListView(list);
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }

	private synchronized void setListView(List<String> list) {
		// An empty list leaves the previous adapter in place, so an emptied log still shows the
		// old entries.
		if(list != null && list.size() > 0) {
			try {
				listviewLog.setAdapter(null); 
				
				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,list);
				listviewLog.setAdapter(arrayAdapter);
				
				listviewLog.setOnItemClickListener(null);
				listviewLog.invalidateViews();
			}
			catch(Exception ex){}
		}
	}	
}
