/*
 * Reads a GPX file through GPXParser and turns it into totals, point lists and fixed-distance
 * splits. GpxParser walks each track point by point. For each pair of neighbours it builds
 * Locations, adds the metres between them to a running track distance, and stores every point with
 * that cumulative distance. It also feeds the 1 km, 5 km and 10 km splits and adds up elevation
 * gain. GpxParser reads the File set by a File or String constructor. GpxToString reads the path
 * string, which only the String constructor sets.
 */
package com.lanmelix.utils;

import android.content.Context;
import android.location.Location;

import com.lanmelix.bluetooth.MyApplication;
import com.lanmelix.gpxparser.GPXParser;
import com.lanmelix.gpxparser.TrackPoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MyGPXParser {

    public GPXParser mygpxparser;
    /**
     * After parsing, lat1/lon1 hold the first point of the last track, and lat2/lon2 hold that
     * track's last point.
     */
    public String lat1, lon1, lat2, lon2;
    public Long time1, time2;
    /**
     * Each list holds closed splits plus one trailing partial split per track.
     */
    public List <split> split1k = new ArrayList<split>();
    public List <split> split5k = new ArrayList<split>();
    public List <split> split10k = new ArrayList<split>();
    public String mname = null;
    public Double distance  = 0.0;
    public Long duration  = 0l;
    public Double elevation  = 0.0;
    /**
     * Parallel to locations, with each point tagged by its cumulative distance within its track.
     */
    public ArrayList<MyApplication.MyLocation> mylocations = new ArrayList<MyApplication.MyLocation>();
    public List <Location> locations = new ArrayList<Location>();
    MyApplication AGV = MyApplication.getInstance();
    Context ctx;
    private String gpxfile;
    private File gpxfile_;

    public MyGPXParser() {
        ctx = MyApplication.appcontext;

        gpxfile = "";
    }

    public MyGPXParser(String workout) {
        ctx = MyApplication.appcontext;

        gpxfile = MyApplication.ExtDir + "/" + workout;
        gpxfile_ = new File(gpxfile);
    }

    public MyGPXParser(File gpxfile) {
        ctx = MyApplication.appcontext;

        gpxfile_ = gpxfile;
    }

    /**
     * Parses the file given to the File or String constructor. Returns false if parsing fails;
     * totals and lists accumulate across calls rather than being reset.
     */
    public boolean GpxParser(){

        Double split_distance = 0.0;

        Double split_elevation = 0.0;

        Integer total_points = 0;

        mygpxparser=new GPXParser(gpxfile_);


        boolean result = false;
        if(mygpxparser.parse()==true) {
            result = true;
            GPXParser.Track [] mytracks=mygpxparser.getTracks();
            // The workout name comes from the first track only.
            mname = mytracks[0].getName();


            for(int T=0; T<mytracks.length; T++){
                Double ltn2, ltn1, lgt1, lgt2;
                TrackPoint [] mytp=mytracks[T].getPoints();

                ltn1 = mytp[0].getLatitude();
                lat1 = String.valueOf(ltn1);

                lgt1 = mytp[0].getLongitude();
                lon1 = String.valueOf(lgt1);

                time1 = mytracks[T].getFirstPointTime();
                time2 = mytracks[T].getLastPointTime();

                // Track duration is the time from the first point to the last, not a sum of the
                // gaps between points.
                Long track_duration = time2 - time1;
                double track_distance = 0.0;

                Double ele1, ele2;
                Double track_elevation = 0.0;
                int hr;
                // Prepare the splits
                MyGPXParser.split split1ktmp = new MyGPXParser.split();
                MyGPXParser.split split5ktmp = new MyGPXParser.split();
                MyGPXParser.split split10ktmp = new MyGPXParser.split();

                Location loc1 = new Location("network");
                loc1.setLongitude(lgt1);
                loc1.setLatitude(ltn1);
                loc1.setTime(time1);
                locations.add(loc1);
                // The first point gets distance 0 and 0 in the slot the loop uses for heart rate.
                mylocations.add(new MyApplication.MyLocation("GPS", loc1, time1, 0, (float)track_distance));
                // Each step rereads points TP-1 and TP, so every segment is measured between
                // neighbouring points.
                for(int TP=1; TP<mytp.length; TP++){
                    Location loc11 = new Location("network");
                    Location loc2 = new Location("network");
                    ltn2 = mytp[TP].getLatitude();
                    lgt2 = mytp[TP].getLongitude();
                    time2 = mytp[TP].getTime();
                    ltn1 = mytp[TP-1].getLatitude();
                    lgt1 = mytp[TP-1].getLongitude();
                    time1 = mytp[TP-1].getTime();

                    if ( mytp[TP].getExtension() != null ) {
                        hr = mytp[TP].getExtension().getHeartrate();
                    }
                    else hr = 0;
                    loc11.setLongitude(lgt1);
                    loc11.setLatitude(ltn1);
                    loc11.setTime(time1);

                    loc2.setLongitude(lgt2);
                    loc2.setLatitude(ltn2);
                    loc2.setTime(time2);

                    // Location.distanceTo returns metres, so all distances and splits are in
                    // metres.
                    track_distance += loc2.distanceTo(loc11);

                    locations.add(loc2);
                    mylocations.add(new MyApplication.MyLocation("GPS", loc2, time2, hr, (float)track_distance));
                    total_points++;

                    // A split is checked before the segment is added, so it closes one step after
                    // reaching its length. That step's segment goes into no split. For example, a
                    // 1k split at 995 m gains 10 m to reach 1005 m; on the next step it is stored,
                    // and a new split starts at 0 without that step's metres.
                    if (split1ktmp.sdistance >= 1000) {
                        split1k.add(split1ktmp);
                        split1ktmp = new MyGPXParser.split();
                    } else {
                        split1ktmp.sdistance += loc2.distanceTo(loc11);
                        split1ktmp.sduration += time2 - time1;
                    }
                    if (split5ktmp.sdistance >= 5000) {
                        split5k.add(split5ktmp);
                        split5ktmp = new MyGPXParser.split();
                    } else {
                        split5ktmp.sdistance += loc2.distanceTo(loc11);
                        split5ktmp.sduration += time2 - time1;
                    }
                    if (split10ktmp.sdistance >= 10000) {
                        split10k.add(split10ktmp);
                        split10ktmp = new MyGPXParser.split();
                    } else {
                        split10ktmp.sdistance += loc2.distanceTo(loc11);
                        split10ktmp.sduration += time2 - time1;
                    }

                    // Only rises count toward climb. A step is counted only when the current point
                    // has elevation.
                    if(mytp[TP].hasElevation()) {
                        ele1 = mytp[TP-1].getElevation();
                        ele2 = mytp[TP].getElevation();
                        if(ele2.compareTo(ele1) > 0) {
                            track_elevation += ele2 - ele1;
                        }
                    }
                    // Carrying the current point forward lets lat2/lon2 pick up the track's last
                    // point after the loop.
                    ltn1 = ltn2;
                    lgt1 = lgt2;
                }
                // The trailing split is added even when it is empty, as happens for a one-point
                // track.
                split1k.add(split1ktmp);
                split5k.add(split5ktmp);
                split10k.add(split10ktmp);
                lat2 = String.valueOf(ltn1);
                lon2 = String.valueOf(lgt1);
                // Totals add up across tracks and across repeated GpxParser calls.
                distance += track_distance;
                elevation += track_elevation;
                duration += track_duration;
            }
            // These overwrite the per-track times with the whole file's first and last point
            // times.
            time1 = mytracks[0].getFirstPointTime();
            time2= mytracks[mytracks.length-1].getLastPointTime();
        }

        return result;
    }


    public  String GpxToString() {
        FileInputStream fis;
        String gpxline = "";
        try {

            fis = new FileInputStream(new File(gpxfile));
            InputStreamReader inputreader = new InputStreamReader(fis);
            BufferedReader buffreader = new BufferedReader(inputreader);

            String line = buffreader.readLine();
            while (line != null) {
                // Lines are joined with no separator. On an error, whatever was read so far is
                // returned.
                gpxline += line;
                line = buffreader.readLine();
            }
            fis.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return gpxline;

    }



    public class split {
        /**
         * sduration is in milliseconds and sdistance in metres.
         */
        long sduration = 0;
        double sdistance = 0.0;
        public split() {
        }

        public double getSpeed() {
            double speed = 0.0;
            // Metres over seconds, e.g. 1000 m over 60000 ms gives 1000 / 60 * 3.6 = 60 km/h; an
            // empty split has speed 0.
            if (sduration > 0) speed = sdistance / (sduration / 1000d);
            return speed * 3.6d;
        }
    }

}
