/*
 * Maps GATT UUID strings to readable names, and exposes the UUID strings that the rest of the
 * program uses for services and characteristics. The static block fills one private map when the
 * class loads, and lookup reads from it. Standard entries use the Bluetooth base UUID, with the
 * 16-bit assigned number in the first group.
 */
package com.lanmelix.bluetooth;

import java.util.HashMap;

/**
 * This class includes a small subset of standard GATT attributes for demonstration purposes.
 */
public class SampleGattAttributes {

    /**
     * Declared before the static block, so the map exists when the block starts filling it; Java
     * runs static initializers in text order.
     */
    private static HashMap<String, String> attributes = new HashMap<>();
    /**
     * HEART_RATE_MEASUREMENT is an alias of UUID_CHAR_HRMEASUREMENT and holds the same string.
     * Several constants here, such as the battery UUIDs, are never put in the map, so lookup
     * returns the default for them.
     */
    public static String GENERIC_ACCESS_SERVICE_UUID = "00001800-0000-1000-8000-00805f9b34fb", HEART_RATE_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb",
    	   CSC_SERVICE = "00001816-0000-1000-8000-00805f9b34fb", POWER_SERVICE = "00001818-0000-1000-8000-00805f9b34fb",
    	   RSC_SERVICE="00001814-0000-1000-8000-00805f9b34fb",
           UUID_CHAR_HRMEASUREMENT= "00002a37-0000-1000-8000-00805f9b34fb", HEART_RATE_MEASUREMENT = UUID_CHAR_HRMEASUREMENT,
    	   UUID_CHAR_CSCMEASUREMENT="00002a5b-0000-1000-8000-00805f9b34fb", UUID_CHAR_CSCFEATURE = "00002a5c-0000-1000-8000-00805f9b34fb",
    	   UUID_CHAR_POWERMEASUREMENT="00002a63-0000-1000-8000-00805f9b34fb", UUID_CHAR_POWERFEATURE = "00002a65-0000-1000-8000-00805f9b34fb",
    	   UUID_CHAR_CSCSENSORLOCATION="00002a5d-0000-1000-8000-00805f9b34fb",
    	   UUID_CHAR_RSCMEASUREMENT="00002a53-0000-1000-8000-00805f9b34fb", UUID_CHAR_RSCFEATURE="00002a54-0000-1000-8000-00805f9b34fb",
           CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb",
           UUID_CHAR_BATTERY="0000180F-0000-1000-8000-00805f9b34fb", UUID_CHAR_BATTERY_LEVEL="00002A19-0000-1000-8000-00805f9b34fb", UUID_CHAR_BATTERY_STATE="00002A1B-0000-1000-8000-00805f9b34fb";
    
    static {
           // Sample Services and Characteristics.
           attributes.put("00002a39-0000-1000-8000-00805f9b34fb", "Heart Rate Control Point");
           attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
           attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");

           //Mi Band Characteristics
           attributes.put("00000006-0000-3512-2118-0009af100700", "Battery");
           attributes.put("00000007-0000-3512-2118-0009af100700", "Steps");
           attributes.put("00001802-0000-1000-8000-00805f9b34fb", "Vibration");
           attributes.put("0000fee0-0000-1000-8000-00805f9b34fb", "Milli");
           attributes.put("0000ff01-0000-1000-8000-00805f9b34fb", "DevInfo");
           attributes.put("0000ff02-0000-1000-8000-00805f9b34fb", "DevName");
           attributes.put("0000ff04-0000-1000-8000-00805f9b34fb", "UserInfo");
           attributes.put("0000ff06-0000-1000-8000-00805f9b34fb", "RealTimeSteps");
           
           // Sample Services.
           attributes.put(HEART_RATE_SERVICE, "Heart Rate Service");
           attributes.put(UUID_CHAR_HRMEASUREMENT, "Heart Rate Measurement");

           attributes.put(CSC_SERVICE, "Cycling Speed and Cadence");
           attributes.put(POWER_SERVICE, "Cycling Power");

           attributes.put(UUID_CHAR_CSCMEASUREMENT, "CSC Measurement");
           attributes.put(UUID_CHAR_POWERMEASUREMENT, "POWER Measurement");
           attributes.put(UUID_CHAR_CSCFEATURE, "CSC Feature");
           attributes.put(UUID_CHAR_POWERFEATURE, "POWER Feature");
           attributes.put(UUID_CHAR_CSCSENSORLOCATION, "CSC Location");

           attributes.put(UUID_CHAR_RSCFEATURE, "RSC Feature");
           attributes.put(RSC_SERVICE, "RC Service");
           attributes.put(UUID_CHAR_RSCMEASUREMENT, "RSC Measurement");

    }

    /**
     * Exact, case-sensitive string match: a UUID given in uppercase misses a lowercase key and
     * returns defaultName, as does any unknown or null uuid.
     */
    public static String lookup(String uuid, String defaultName) {
           String name = attributes.get(uuid);
           return name == null ? defaultName : name;
    }
}
