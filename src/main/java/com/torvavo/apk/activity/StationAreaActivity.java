/*
 * Shows one station's areas on a Google map and reports whether the device's last known location
 * lies inside them. onCreate wires the views and requests the map, and onMapReady then parses the
 * "Data" extra. It builds one invisible polyline per area, fits the camera, places a name marker
 * at the centre and, when Tcpservice holds a location, adds a car marker whose snippet lists the
 * areas that contain it. drawStationArea rebuilds the outlines from the stored polylines and runs
 * again whenever a colour label is tapped. listPolylineOptions, listAreaObject and listPolygon are
 * kept index-aligned, and the inside test depends on that.
 */
package com.torvavo.apk.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvavo.apk.BaseMapActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

public class StationAreaActivity extends BaseMapActivity implements OnMapReadyCallback {
	
	private GoogleMap mMap=null;
	TextView txtStationAreaTime=null;
	Button btStationAreaBack=null;
	Bundle bundle=null;
	String strStationName="";
	String strCenter="";
	String strPoint="";
	String strTime="";
	
	/**
	 * Point lists of the accepted areas in parse order; drawStationArea turns each one into an
	 * outlined polygon.
	 */
	List<PolylineOptions> listPolylineOptions = new ArrayList<PolylineOptions>();
	/**
	 * Collects every point of the accepted areas so onMapReady can fit the camera to them.
	 */
	LatLngBounds.Builder builder = new LatLngBounds.Builder();
	Marker centerMarker=null;
	Marker carMarker=null;
	/**
	 * Polygons currently on the map, in the same order as listAreaObject; drawStationArea replaces
	 * the whole list.
	 */
	List<Polygon> listPolygon=new ArrayList<Polygon>();
	List<AreaObject> listAreaObject=new ArrayList<AreaObject>();
	String strData="";
	
	TextView txtStationColor1=null;
	TextView txtStationColor2=null;
	TextView txtStationColor3=null;
	
	/**
	 * The tag holds a Boolean visibility flag per label, and a missing tag counts as true. The
	 * first tap stores false and hides that colour's outlines, the next stores true again, and the
	 * map is redrawn after each tap.
	 */
	private View.OnClickListener colorClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object objTag=v.getTag();
			boolean bln=true;
			if(objTag!=null)
				bln=(Boolean)objTag;
			v.setTag(!bln);	
			drawStationArea();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stationarea_layout);
		txtStationAreaTime=(TextView)findViewById(R.id.txtStationAreaTime);
		btStationAreaBack=(Button)findViewById(R.id.btStationAreaBack);
		txtStationColor1=(TextView)findViewById(R.id.txtStationColor1);
		txtStationColor2=(TextView)findViewById(R.id.txtStationColor2);
		txtStationColor3=(TextView)findViewById(R.id.txtStationColor3);
		
		txtStationColor1.setVisibility(View.INVISIBLE);
		txtStationColor2.setVisibility(View.INVISIBLE);
		txtStationColor3.setVisibility(View.INVISIBLE);
		
		txtStationColor1.setOnClickListener(colorClick);
		txtStationColor2.setOnClickListener(colorClick);
		txtStationColor3.setOnClickListener(colorClick);
		
		txtStationAreaTime.getBackground().setAlpha(120);
		btStationAreaBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		getSharedPreferences("StationArea", MODE_PRIVATE);
		
		// Extras are read here but parsed only in onMapReady, once the map exists.
		bundle=getIntent().getExtras();
		SupportMapFragment mapFragment=(SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap=googleMap;
		UiSettings mapSetting=mMap.getUiSettings();
		mapSetting.setCompassEnabled(true);
		mapSetting.setRotateGesturesEnabled(false);
		mapSetting.setTiltGesturesEnabled(false);
		mapSetting.setScrollGesturesEnabled(true);
		mapSetting.setZoomGesturesEnabled(true);
		mapSetting.setMyLocationButtonEnabled(false);
		mapSetting.setZoomControlsEnabled(true);
		mapSetting.setMapToolbarEnabled(false);

    	SupportMapFragment mapFragment=(SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
    	// If the child found this way sits in a RelativeLayout, it is moved to the top with a 10
    	// dp margin on each side, which is 30 px at density 3.0.
    	View zoomControls=mapFragment.getView().findViewById(1);
	    if (zoomControls != null && zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
	        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();
	        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        int dimensionInDp = 10;
	        int dimensionInDp2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dimensionInDp, getResources().getDisplayMetrics());
	        params.setMargins(dimensionInDp2, dimensionInDp2, dimensionInDp2, dimensionInDp2);
	    }
		
		if(bundle!=null){
			if(bundle.containsKey("Data"))
				strData=bundle.getString("Data");
			
			// Data is expected as name!center!areas[!time]. With fewer than three parts every
			// field stays empty and nothing is drawn. A missing key leaves strData empty, which
			// splits into a single part.
			String[] strDataArray=strData.split("!");
			if(strDataArray.length>=3){
				strStationName=strDataArray[0];
				strCenter=strDataArray[1];
				strPoint=strDataArray[2];
				if(strDataArray.length>=4)
					strTime=strDataArray[3];
			}
		}
		
		if(!strPoint.equals("")){
			// Areas are separated by '*'. An area is kept only with at least three points, so the
			// polyline, area and polygon lists grow together.
			String[] strAreaArray=strPoint.split("\\*");
			int intIndex=0;
			for(String strArea:strAreaArray){
				AreaObject areaObject=new AreaObject(strArea);
				List<LatLng> latLngList=areaObject.listLatLng;
				if(latLngList.size()>=3){
					listAreaObject.add(areaObject);
					
					PolylineOptions rectOptions=new PolylineOptions();
					for(LatLng latlng:latLngList){
						try {
							rectOptions.add(latlng);
							builder.include(latlng);
						} catch (Exception e) {
						}						
					}

					// The polyline is invisible; it only stores the points that drawStationArea
					// reads.
					rectOptions.color(Color.TRANSPARENT);
					rectOptions.width(0);
					LatLng latLngStart=latLngList.get(0);
					LatLng latLngEnd=latLngList.get(latLngList.size()-1);
					// Closes the ring when the last point differs from the first, so A,B,C becomes
					// A,B,C,A. pointInArea expects that repeated end point and drops it.
					if(!latLngStart.equals(latLngEnd)){
						rectOptions.add(latLngStart);
						builder.include(latLngStart);
					}
					mMap.addPolyline(rectOptions);
					listPolylineOptions.add(rectOptions);
					// Runs after each accepted area; the final call leaves one polygon per area.
					drawStationArea();
				}
				intIndex++;
			}
			if(!strTime.equals("")){
				// Each ';'-separated time entry goes on its own line below the existing text. With
				// no time the box is hidden.
				String[] strTimeArray=strTime.split(";");
				for(String str:strTimeArray)
					txtStationAreaTime.append("\n"+str);
			}else{
				txtStationAreaTime.setVisibility(View.GONE);
			}
		}
		
		// build() throws IllegalStateException when no point was included, so the camera is only
		// fitted when an area was added.
    	DisplayMetrics dm = getResources().getDisplayMetrics();
		if(!listPolylineOptions.isEmpty()){
			LatLngBounds bounds = builder.build();
	        int width = dm.widthPixels;
	        int height = dm.heightPixels;
	        // The padding is 10% of the screen width, for example 108 px on a 1080 px-wide screen,
	        // and the bounds are fitted to the full screen size.
	        int padding = (int) (width * 0.10);
	        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
	        mMap.moveCamera(cu);
		}

		LatLng latLng = null;
        if(!strCenter.equals("")){
        	// The center is given as "lng,lat", so index 1 is the latitude, and a non-numeric part
        	// throws NumberFormatException. Without a usable center the marker goes to the camera
        	// target.
        	String[] strCenterArray=strCenter.split(",");
        	if(strCenterArray.length>=2){
        		double dLat=Double.parseDouble(strCenterArray[1]);
        		double dLng=Double.parseDouble(strCenterArray[0]);
        		latLng=new LatLng(dLat, dLng);
        	}
        }
        if(latLng==null)
        	latLng=mMap.getCameraPosition().target;

        
    	// The station name is rendered into a bitmap so it can serve as the marker icon.
    	TextView textView=new TextView(baseActivity);
    	textView.setTextAppearance(baseActivity, R.style.font3);
    	textView.setText(strStationName);
    	textView.setTextColor(Color.BLACK);
    	textView.setBackgroundColor(Color.WHITE);
    	textView.setTextSize(24);
    	textView.getBackground().setAlpha(160);
    	LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	textView.setPadding(2, 2, 2, 2);
    	textView.setLayoutParams(lp);
    	double dDensity=dm.density;
    	// The icon is 24 dp high and its width keeps the aspect ratio: at density 2.0 a 200x60
    	// bitmap is requested as 160x48.
    	int intSize=(int)(24*dDensity);
    	Bitmap bitmap=createDrawableFromView(baseActivity, textView);
    	bitmap=getResizedBitmap(bitmap, (int)(bitmap.getWidth()/(double)bitmap.getHeight()*intSize), intSize);
    	
		MarkerOptions markerOptions=new MarkerOptions().position(latLng);
		markerOptions.draggable(false);
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
		centerMarker=mMap.addMarker(markerOptions);
		
		// elocation takes priority over mlocation.
		if(Tcpservice.elocation!=null || Tcpservice.mlocation!=null){
        	double dLat=0,dLng=0;
        	if(Tcpservice.elocation!=null){
        		dLat=Tcpservice.elocation.getLatitude();
        		dLng=Tcpservice.elocation.getLongitude();
        	}else if(Tcpservice.mlocation!=null){
        		dLat=Tcpservice.mlocation.getLatitude();
        		dLng=Tcpservice.mlocation.getLongitude();
        	}
        	
        	LatLng carLatlng=new LatLng(dLat, dLng);
			MarkerOptions markerOptions1=new MarkerOptions().position(carLatlng);
			markerOptions1.draggable(false);
			markerOptions1.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_car));
			markerOptions1.title("我的位置");
			
			String strText="";
			int intIndex=0;
			for(AreaObject areaObject:listAreaObject){
				// listPolygon.get(intIndex) matches areaObject because both lists hold the
				// accepted areas in the same order.
				boolean bln=pointInPolygon(carLatlng, listPolygon.get(intIndex));
				if(bln){
					// The names of all containing areas are joined with '.'.
					if(!strText.equals(""))
						strText+=".";
					strText+=areaObject.strName;
				}
				// Only the first three areas get a label, showing the area name. A fourth area
				// shares label 1's toggle in drawStationArea.
				TextView textView1=null;
				if(intIndex==0)
					textView1=txtStationColor1;
				else if(intIndex==1)
					textView1=txtStationColor2;
				else if(intIndex==2)
					textView1=txtStationColor3;
				if(textView1!=null){
					textView1.setVisibility(View.VISIBLE);
					textView1.setText(areaObject.strName);
				}
				intIndex++;
			}
			// With no containing area the snippet is a not-inside message; otherwise it wraps the
			// joined names in an inside phrase.
			if(strText.equals(""))
				strText="您目前不在範圍內";
			else
				strText="在"+strText+"範圍內";
			markerOptions1.snippet(strText);
			carMarker=mMap.addMarker(markerOptions1);
			// The info window opens at once, so the result shows without a tap.
			carMarker.showInfoWindow();			
        }
	}
	
	private void drawStationArea(){
		// Old polygons are removed first so that repeated calls never stack outlines.
		for(Polygon polygon:listPolygon){
			if(polygon!=null)
				polygon.remove();
		}
		
		listPolygon.clear();
		int intIndex=0;
		List<PolygonOptions> listPolygonOptions=new ArrayList<PolygonOptions>();
		for(PolylineOptions rectOptions:listPolylineOptions){
			// Areas cycle through three colours and labels by index mod 3: area 0 is blue, 1 red,
			// 2 black, and 3 blue again using label 1.
			intIndex%=3;
			List<LatLng> listPoint=rectOptions.getPoints();
        	PolygonOptions polygonOptions=new PolygonOptions();
        	polygonOptions.addAll(listPoint);
        	if(intIndex==0)
        		polygonOptions.strokeColor(Color.BLUE);
        	else if(intIndex==1)
        		polygonOptions.strokeColor(Color.RED);
        	else
        		polygonOptions.strokeColor(Color.BLACK);
        	
			TextView textView=null;
			switch(intIndex){
		    case 0:
		    	textView=txtStationColor1;
		    	break;
		    case 1:
		    	textView=txtStationColor2;
		    	break;
		    case 2:
		    	textView=txtStationColor3;
		    	break;
			}
			// A false tag hides the outline and dims its label to alpha 64, and true restores full
			// opacity. A missing tag keeps the colour set above.
			if(textView!=null){
				Object objTag=textView.getTag();
				if(objTag!=null){
					boolean bln=(Boolean)objTag;
					if(!bln){
						polygonOptions.strokeColor(Color.TRANSPARENT);
						int intAlpha=64;
						textView.setTextColor(Color.argb(intAlpha, 0, 0, 0));
						textView.getBackground().setAlpha(intAlpha);
					}else{
						textView.setTextColor(Color.BLACK);
						textView.getBackground().setAlpha(255);
					}
				}
			}
        	
        	polygonOptions.strokeWidth(3);
        	polygonOptions.fillColor(Color.TRANSPARENT);
        	listPolygonOptions.add(polygonOptions);
        	intIndex++;
		}
		
		// Adding from the last area backwards while inserting at index 0 leaves listPolygon in the
		// same order as listPolylineOptions.
		for(int i=listPolygonOptions.size()-1;i>=0;i--){
        	PolygonOptions polygonOptions=listPolygonOptions.get(i);
        	Polygon polygon=mMap.addPolygon(polygonOptions);
        	listPolygon.add(0, polygon);
        	
        	// Logs each polygon's spherical area in square metres.
        	Tcpservice.LogE("Area", String.valueOf(SphericalUtil.computeArea(polygon.getPoints())));
		}
	}

	private boolean pointInPolygon(LatLng p, Polygon poly) { 
		return pointInArea(p, poly.getPoints());
	}

	/**
	* Point in Polygon
	*/
	public boolean pointInArea(LatLng point, List<LatLng> path) {
		// Counts how many edges a ray from the point crosses; an odd count means inside. The last
		// vertex is removed first as a repeat of the first, and this changes path in place. j
		// wraps to 0 so the closing edge is still tested.
		int crossings = 0;
		path.remove(path.size()-1);
		for (int i=0; i < path.size(); i++) {
			LatLng a = path.get(i);
			int j = i + 1;
			if (j >= path.size()) {
				j = 0;
			}

			LatLng b = path.get(j);
			if (rayCrossesSegment(point, a, b)) {
				crossings++;
			}
		}
		// odd number of crossings?
		return (crossings % 2 == 1);
	}

	/**
	* Ray Casting algorithm
	*/
	public boolean rayCrossesSegment(LatLng point, LatLng a, LatLng b) {
		// Longitude serves as x and latitude as y, and the ray runs east from the point.
		double px = point.longitude;
		double py = point.latitude;
		double ax = a.longitude;
		double ay = a.latitude;
		double bx = b.longitude;
		double by = b.latitude;
		// Swaps the ends so that a is the lower one by latitude, which the band test and the slope
		// comparison assume.
		if (ay > by) {
			ax = b.longitude;
			ay = b.latitude;
			bx = a.longitude;
			by = a.latitude;
		}
		// alter longitude to cater for 180 degree crossings
		if (px < 0 || ax < 0 || bx < 0) {
			px += 360;
			ax += 360;
			bx += 360;
		}
		// if the point has the same latitude as a or b, increase slightly py
		if (py == ay || py == by) py += 0.00000001;
		// if py > by || py < ay || px > Math.max(ax, bx), not possible intersection
		if ((py > by || py < ay) || (px > Math.max(ax, bx))) {
			return false;
		}
		// if px < min(ax, bx), certain intersection
		if (px < Math.min(ax, bx)) {
			return true;
		}

		// Inside the band and between the ends in x, the point lies left of the edge when its
		// slope from a is at least the edge slope. For a (0,0), b (1,1) and a point at x 0.2, y
		// 0.5, blue 2.5 ≥ red 1, so the ray crosses; at x 0.8 blue is 0.625 and it does not. Equal
		// x gives infinity, the steepest slope.
		double red = (ax != bx) ? ((by - ay) / (bx - ax)) : Double.POSITIVE_INFINITY;
		double blue = (ax != px) ? ((py - ay) / (px - ax)) : Double.POSITIVE_INFINITY;

		return (blue >= red);

	}
	
	/**
	 * Lays the view out against the screen size and draws it into an ARGB_8888 bitmap of its
	 * measured size. The context must be an Activity because of the cast.
	 */
	private Bitmap createDrawableFromView(Context context, View view) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

    /**
     * Parses one area written as name;lng,lat;lng,lat and so on. The first part is the name, and
     * each later part with at least two comma parts becomes a point. With fewer than two parts no
     * point is added, so onMapReady's three-point check skips the area.
     */
    class AreaObject{
    	String strText="";
    	public String strName="";
    	public List<LatLng> listLatLng = new ArrayList<>();
    	public AreaObject(String strText) {
    		this.strText=strText;
			
    		String[] strArray=strText.split(";");
        	if(strArray.length>=2){
        		int intIndex=0;
        		for(String str:strArray){
        			if(intIndex==0)
        				strName=str;
        			else{
        				String[] strPointArray=str.split(",");
        	        	if(strPointArray.length>=2){
        	        		double dLat=Double.parseDouble(strPointArray[1]);
        	        		double dLng=Double.parseDouble(strPointArray[0]);
        	        		LatLng latLng=new LatLng(dLat, dLng);
        	        		listLatLng.add(latLng);
        	        	}
        			}
        			intIndex++;
        		}
        	}
		}
    }
    
    /**
     * Sorts in place by ascending spherical area, recomputing both areas on every comparison;
     * equal areas are never swapped.
     */
    public void bubbleSort (PolygonOptions[] number) {// 泡沬排序法
    	for(int s=number.length-1 ; s>0 ; s--){
	    	for(int i=0 ; i<s ; i++){
	    		double dArea_i=SphericalUtil.computeArea(number[i].getPoints());
	    		double dArea_i_next=SphericalUtil.computeArea(number[i+1].getPoints());
	    		if(dArea_i > dArea_i_next){
	    			PolygonOptions tmp=number[i];
	    			number[i]=number[i+1];
	    			number[i+1]=tmp;
	    		}
	    	}
    	}
    }
    
    /**
     * Bottom-up merge sort by ascending area. Runs of size 1, 2, 4 and so on are merged from aux
     * into arr, then copied back so the next pass reads the merged runs. For five items the sizes
     * are 1, 2 and 4, and the last pass merges items 0–3 with item 4.
     */
    public void mergeSortIterative(PolygonOptions[] arr)
    {
        int l=0;
        int h=arr.length;
 
        int length = h - l;
 
        PolygonOptions[] aux = arr.clone();
        for (int size = 1; size < length; size = size + size)
        {
            for (int leftStart = 0; leftStart < length - size; leftStart += size + size)
            {
                int leftEnd = leftStart + size;
                int rightEnd = leftEnd + size;
                // The last right run may be short, so it is clipped at the array end.
                if (rightEnd > length)
                {
                    rightEnd = length;
                }
                int k = leftStart;
                int i = leftStart;
                int j = leftEnd;
                while (i < leftEnd && j < rightEnd)
                {
                	double dArea_ls=SphericalUtil.computeArea(aux[i].getPoints());
                	double dArea_r=SphericalUtil.computeArea(aux[j].getPoints());
                    // When the areas are equal, the element from the right run is taken first.
                    if ( dArea_ls -dArea_r >=0)  // change sorting order using this
                    {
                        arr[k] = aux[j];
                        k++;
                        j++;
                    }
                    else
                    {
                        arr[k] = aux[i];
                        k++;
                        i++;
                    }
                }
                while (i < leftEnd)
                {
                    arr[k] = aux[i];
                    k++;
                    i++;
                }
                while (j < rightEnd)
                {
                    arr[k] = aux[j];
                    k++;
                    j++;
                }
                System.arraycopy(arr, leftStart, aux, leftStart, rightEnd - leftStart);
            }
        }
    }

}
