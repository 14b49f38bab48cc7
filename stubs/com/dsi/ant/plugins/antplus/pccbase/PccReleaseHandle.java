// Stand-in for the ANT+ device SDK (a device, served by no registry): only the type the app
// declares fields of.
package com.dsi.ant.plugins.antplus.pccbase;

public class PccReleaseHandle<T> {
}
