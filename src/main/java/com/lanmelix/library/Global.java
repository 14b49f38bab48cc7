/*
 * Process-wide static state shared by the picker activities: per-key minute and second values with
 * a "set" flag, plus workout start and end times and workout summary text fields.
 */
package com.lanmelix.library;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class Global {
    /**
     * Keyed by the "preference" or "type" extra passed to the pickers; numberpickerdialog fills
     * all three maps, numberpickerdialog1 only minutes and the flag.
     */
    public static HashMap<String, Integer> map_min = new HashMap<String, Integer>();
    public static HashMap<String, Integer> map_sec = new HashMap<String, Integer>();
    public static HashMap<String, Boolean> map_set = new HashMap<String, Boolean>();

    public static Calendar workout_start_time;
    public static Calendar workout_end_time;
    public static Date workout_start_time_date;
    public static Date workout_end_time_date;
    public static Long workout_start_time_mils;
    public static Long workout_end_time_mils;

    public static String PrefExercice = "Run";

    public static String WorkoutSet = "";
    public static String WorkoutTime = "";
    public static String WorkoutDistance = "";
    public static String WorkoutLapTime = "";
}
