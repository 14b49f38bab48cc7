// Stand-in for the ANT+ sample collector service (a device, served by no registry): only the
// types the app declares fields of.
package com.dsi.ant.antplus.pluginsampler.heartrate;

public class HrCollectorService {
    public static class HrCollectorSrvcBinder {
    }
}
