/*
 * Imports a TCX workout file into the shared state held by the MyApplication singleton. The file
 * name sits in a static field set by the constructor or setmFileName. parse reads that file with
 * DOM, records the sport and the first lap's start time, then walks every Lap and its Trackpoints.
 * Each lap becomes a LAP entry in MyLocationILap at the distance covered before it, and each
 * trackpoint with a heart rate becomes an HR entry in MyLocationIHR. All state is static, so
 * successive parses append to the same lists and share the running distance.
 */
package com.lanmelix.gpxparser;

import android.widget.Toast;

import com.lanmelix.bluetooth.MyApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReadTCX {
	
	/**
	 * Singleton whose lists, LastDist, LastHR, lastKnownLocation and appcontext are read and
	 * updated by parse.
	 */
	static MyApplication  MyApp=MyApplication.getInstance();
	
	// file name should be set before calling parse function.
	static String mFileName=null;
	static String Sport=null;
	/**
	 * Running distance across laps, in the units of the file's DistanceMeters; parse resets it at
	 * the first lap and adds each lap's length after recording that lap.
	 */
	public static float distance=0;
	static String Distance=null;
	static String Duration=null;
	static String StartTime=null;

    // Pattern for ISO8601 timestamps.
    private static final Pattern ISO8601_TIME = Pattern.compile(
            "(\\d{4})-(\\d\\d)-(\\d\\d)T(\\d\\d):(\\d\\d):(\\d\\d)(?:(\\.\\d+))?(Z)?");

	/**
     * Extract GMT time from formatted timestamp.
     *
     * @param timeString Time in ISO8601 format.
     * @return Millisecond-based time since the Epoch, preserving precision to
     *         the millisecond; the current time if the timestamp cannot be
     *         parsed, or -1 if it is not in ISO8601 format.
     */
    private static long computeTime(String timeString) {
        Matcher m = ISO8601_TIME.matcher(timeString);
    	
    	// The regex allows an optional fractional part, so two formatters are needed: the
    	// millisecond pattern is tried first, and a string without a fraction makes it throw, so
    	// the plain pattern is used instead. Both expect a literal Z, so a matching string without
    	// one falls through to the current time.
    	SimpleDateFormat df_gpx = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    	SimpleDateFormat df_gpx2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        
    	
    	// Both formatters parse in GMT, because the trailing Z marks UTC rather than the device's
    	// zone.
    	df_gpx.setTimeZone(TimeZone.getTimeZone("GMT"));
    	df_gpx2.setTimeZone(TimeZone.getTimeZone("GMT"));
    	
        if (m.matches()) {
            	 Date mydate;
            	 long time;
                 try {
                	 mydate =df_gpx2.parse(timeString);
                	 mydate.getTimezoneOffset();
                     time = mydate.getTime();
                                               
                 } 
                 catch (Exception e) {
                     try {
                    	 mydate =df_gpx.parse(timeString);
                    	 time = mydate.getTime();
                     }
                     catch (Exception parseError) {
                    	 time=System.currentTimeMillis();
                     }
                    
                 }
                 
                 return time;
        }
        return -1;
    }
	
	public static String getmFileName() {
		return mFileName;
	}

	public static void setmFileName(String mFileName) {
		ReadTCX.mFileName = mFileName;
	}	
	
	public static String getDuration() {
		return Duration;
	}

	public static void setDuration(String duration) {
		Duration = duration;
	}
	
	public static String getDistance() {
		return Distance;
	}

	public static void setDistance(String distance) {
		Distance = distance;
	}
	
	public static String getSport() {
		return Sport;
	}


	public static void setSport(String sport) {
		Sport = sport;
	}
	
	public static String getStartTime() {
		return StartTime;
	}


	public static void setStartTime(String startTime) {
		StartTime = startTime;
	}
	
	public ReadTCX(String TCXName){
		setmFileName(TCXName);		
	}
	
	/**
	 * Returns false when no name is set, when the name lacks .tcx anywhere in it, or when any
	 * exception occurs; the exception case also shows its message in a toast. The check is a
	 * substring test, so a name such as run.tcx.bak also passes.
	 */
	public static boolean parse(){
		// Check that a file name is set and that it is a TCX file
    	if(getmFileName()==null) {
    		return false;
    	}
    	else if(!getmFileName().contains(".tcx")){
    		return false;
    	}
    	else{
    		try {
    				File fXmlFile = new File(getmFileName());
    				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    				// Refuse DOCTYPE declarations so that external entities are never resolved
    				try {
    					dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    				} catch (ParserConfigurationException unsupported) {
    					// the parser does not support this feature
    				}
    				DocumentBuilder dBuilder;
    		
					dBuilder = dbFactory.newDocumentBuilder();
    		
    				Document doc = dBuilder.parse(fXmlFile);
    								
    				//optional, but recommended
    				doc.getDocumentElement().normalize();

    				System.out.println("Root element :" + doc.getDocumentElement().getNodeName());
    		
    				System.out.println("Id : " + doc.getElementsByTagName("Id").item(0).getTextContent());
    		
    				// Only the first Activity is read, and its Sport attribute becomes the stored
    				// sport.
    				Node Act = doc.getElementsByTagName("Activity").item(0);
    		
    				Element eAct = (Element) Act;
    				
    				setSport(eAct.getAttribute("Sport"));
    				    				
    				NodeList Lap = doc.getElementsByTagName("Lap");
    				
    				System.out.println("----------------------------");
    		 
    				// Laps are handled in document order, which lets the running distance place
    				// each lap's entry at the end of the previous lap.
    				for (int nlaps = 0; nlaps < Lap.getLength(); nlaps++) {
    			 
    					Node CurLap = Lap.item(nlaps);
    			 
    					System.out.println("\nCurrent Element :" + CurLap.getNodeName());
    			 
    					// Reset for each lap; it stays 0 when the lap has no direct DistanceMeters
    					// child, which also makes every interpolated trackpoint distance in that
    					// lap 0.
    					float lapdistance=0;
    					if (CurLap.getNodeType() == Node.ELEMENT_NODE) {
    			 
    						Element LapElement = (Element) CurLap;
    						NodeList nTracks=LapElement.getElementsByTagName("Track");
    						
    						NodeList tempElement=LapElement.getElementsByTagName("TotalTimeSeconds");
    						if(tempElement.getLength()>0) Float.parseFloat(tempElement.item(0).getTextContent());
    						
    						// The lap's own DistanceMeters is its direct child; the trackpoints' ones,
    						// which come first in the app's files, hold the distance so far.
    						tempElement=LapElement.getElementsByTagName("DistanceMeters");
    						// If several direct children match, the last one wins.
    						for(int d=0;d<tempElement.getLength();d++)
    							if(tempElement.item(d).getParentNode()==LapElement) lapdistance=Float.parseFloat(tempElement.item(d).getTextContent());
    						
    						// Adds each lap's length to the app-wide total, separately from the
    						// local running distance.
    						MyApp.LastDist+=lapdistance;
    						
    						String lapstarttime=LapElement.getAttribute("StartTime");
    						if(lapstarttime!=null){
    							long laptime=computeTime(lapstarttime);
    							//store the lap based on its starttime, at the distance covered before it
    							if(nlaps==0){
    								setStartTime(lapstarttime);
    								// On the first lap, the running distance continues from the
    								// last HR entry already held, or from 0 when there is none, so
    								// a second import lands after the earlier data.
    								if(MyApp.MyLocationIHR.size()==0)
    									distance=0;
    								else 
    									distance=MyApp.MyLocationIHR.get(MyApp.MyLocationIHR.size()-1).distance;
    								
    								// The LAP entry carries the lap's start time, the last known
    								// location and heart rate, and the distance reached before
    								// this lap; the lap's own length is added only afterwards.
    								MyApp.MyLocationILap.add(new MyApplication.MyLocation( "LAP", MyApp.lastKnownLocation, laptime,MyApp.LastHR,distance));
    								distance+=lapdistance;
    							}
    							else{
    								//the distance for the lap is the end distance of the previous lap
    								MyApp.MyLocationILap.add(new MyApplication.MyLocation( "LAP", MyApp.lastKnownLocation, laptime,MyApp.LastHR,distance));
    								distance+=lapdistance;
    							}
    							
    		
    							// getElementsByTagName searches all descendants, so every Track
    							// anywhere under the lap is visited.
    							for (int k = 0; k < nTracks.getLength(); k++) {
    					    			Node Track = nTracks.item(k);    						    			
    					    			Element eTrack = (Element) Track;
    					    			NodeList nTrackPoints = eTrack.getElementsByTagName("Trackpoint");
    					    			for (int j = 0; j < nTrackPoints.getLength(); j++) {
    					    				Node TrackPoint = nTrackPoints.item(j);
    					    				Element eTrackPoint=(Element) TrackPoint;
    					    				
    					    				NodeList dist=eTrackPoint.getElementsByTagName("DistanceMeters");
    					    				float dt;
    					    				// Example of the fallback: a lap of 1000 with 4
    					    				// trackpoints gives 0, 250, 500 and 750 for j from 0
    					    				// to 3, measured from the lap start rather than
    					    				// cumulatively.
    					    				if(dist.getLength()>0)
    					    					dt=Float.parseFloat(dist.item(0).getTextContent());
    					    				else{
    					    					//if distance is not available, then it is interpolated from the lap distance
    					    					dt=(lapdistance/nTrackPoints.getLength())*j;
    					    				}
    					    				
    					    				NodeList time=eTrackPoint.getElementsByTagName("Time");
    					    				String stime=null;
    					    				if(time.getLength()>0)
    					    					stime=time.item(0).getTextContent();
    					    				// Only trackpoints that carry HeartRateBpm produce an
    					    				// entry; the distance and time worked out for the
    					    				// others are dropped.
    					    				if (eTrackPoint.getElementsByTagName("HeartRateBpm").getLength() > 0)  {
    						    					NodeList hr=eTrackPoint.getElementsByTagName("HeartRateBpm").item(0).getChildNodes();
    						    					String shr=null;
    						    					if(hr.getLength()>0){
    						    						// Each child that has children of its own overwrites
    						    						// shr, so the text of the last such child is used;
    						    						// whitespace text nodes have no children and are
    						    						// skipped.
    						    						for(int l=0;l<hr.getLength();l++){
	    						    						Node nhr=hr.item(l);
	        						    					if(nhr.hasChildNodes()){
	        						    					 shr=nhr.getFirstChild().getTextContent();
	        						    					}
    						    						}
    						    					}
    						    					
    						    					// The trackpoint's Time becomes epoch milliseconds
    						    					// through computeTime and is stored with the parsed
    						    					// heart rate and the distance dt.
    						    					long ts=computeTime(stime);
    						    					MyApp.MyLocationIHR.add(new MyApplication.MyLocation( "HR",MyApp.lastKnownLocation,ts,Integer.valueOf(shr),dt));
    						    					
    						    			}
    					    			}
    								}
    						}
    			 		}
    			 	}
    				// The counts shown are the sizes of the shared lists, so they include entries
    				// from earlier imports.
    				Toast.makeText(MyApp.appcontext,"Imported "+String.valueOf(MyApp.MyLocationILap.size())+" Laps",Toast.LENGTH_SHORT).show();
    				Toast.makeText(MyApp.appcontext,"Imported "+String.valueOf(MyApp.MyLocationIHR.size())+" HR",Toast.LENGTH_SHORT).show();
    		} catch (Exception e) {
    				Toast.makeText(MyApp.appcontext,"Error : "+e.getMessage(),Toast.LENGTH_SHORT).show();
    				e.printStackTrace();
    				return false;
    		}
    	}
    	return true;
	}
}
