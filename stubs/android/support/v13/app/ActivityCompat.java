// Stand-in for support-v13's ActivityCompat (support-v13 is not served): the v4 one does the work.
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {
}
