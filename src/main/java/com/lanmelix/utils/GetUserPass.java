/*
 * Shows a login dialog for a named fitness service and, when the user presses Ok, tries to log in
 * to that service and records the outcome. The short get overload loads stored credentials and
 * hands them to the full overload, which builds the dialog. The Ok handler copies the typed text
 * into the static login and password, then picks one connect method by the exact app string. Each
 * connect method reads those statics and ctx, sets its service flag on the application instance,
 * and saves credentials plus a status boolean. All state is static, so every caller and instance
 * shares one login, password, context and result.
 */
package com.lanmelix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelix.bluetooth.MyApplication;
import com.lanmelix.endomondo.EndomondoData;
import com.lanmelix.endomondo.EndomondoFunctions;
import com.lanmelix.garmin.GarminData;
import com.lanmelix.garmin.GarminFunctions;
import com.lanmelix.mapmyrun.MapMyRunData;
import com.lanmelix.mapmyrun.MapMyRunFunctions;
import com.lanmelix.runtastic.RuntasticData;
import com.lanmelix.runtastic.RuntasticFunctions;

public class GetUserPass {

    /**
     * Shared by the dialog handler and the connect methods; they hold "unset" until a get call
     * assigns them.
     */
    private static String login="unset";
    private static String password="unset";
    /**
     * Last value set by a dialog button: true only after a successful connect, false on Cancel or
     * on a failed connect.
     */
    private static boolean connected;
    /**
     * Context from the latest get call; the connect methods use it for login calls and toasts.
     */
    private static Context ctx = null;
	/**
	 * Application singleton, fetched once when the class loads; it holds the shared preferences, a
	 * shared editor and the per-service flags.
	 */
	private static MyApplication AGV = MyApplication.getInstance();

    /**
     * Construtor padrão.
     */
    public GetUserPass(){

    }

    /**
     * Returns the static login, so any instance sees the value from the latest get call.
     */
    public String GetUser() {
        return login;
    }

    public String GetPass() {
        return password;
    }

    /**
     * Key example: app "garmin" reads "garminUser" and "garminPass"; a missing key yields "unset",
     * which then appears in the dialog field.
     */
    public static boolean get(Context _ctx,String app ) {
        login = AGV.sharedPrefs.getString(app+"User", "unset");
        password = AGV.sharedPrefs.getString(app+"Pass", "unset");
        return get( _ctx, login, password, app);
    }


    /**
     * Builds and shows the dialog, then returns connected; the buttons of this dialog set that
     * field later, inside their click listeners.
     */
    public static boolean get(Context _ctx,String _login, String _password,final String app) {
        ctx = _ctx;
		final AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        // Not cancelable, so the dialog closes only through Ok or Cancel, and each of them sets
        // connected.
        alert.setCancelable(false);
		alert.setTitle("Your "+app+" Login information");

        final LinearLayout layout1 = new LinearLayout(ctx);
        final LinearLayout layout2 = new LinearLayout(ctx);
        final LinearLayout layout = new LinearLayout(ctx);
        layout1.setOrientation(LinearLayout.HORIZONTAL);
        layout2.setOrientation(LinearLayout.HORIZONTAL);
        layout.setOrientation(LinearLayout.VERTICAL);

        final TextView label_input1 = new TextView(ctx);
        final TextView label_input2 = new TextView(ctx);

        final EditText input1 = new EditText(ctx);
        input1.setText(_login);
        final EditText input2 = new EditText(ctx);
        input2.setText(_password);

        input1.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        label_input1.setText("Login: ");
        // The password variation masks the characters typed into the second field.
        input2.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        label_input2.setText("Password: ");

        layout1.addView(label_input1);
        layout1.addView(input1);
        layout2.addView(label_input2);
        layout2.addView(input2);

        layout.addView(layout1);
        layout.addView(layout2);
        layout.setPadding(20, 20, 20, 20);

        alert.setView(layout);
		// Seeds the statics with the passed values, so they are set even before a button is
		// pressed.
		login = _login;
		password = _password;
		alert.setPositiveButton("Ok",
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		                // Read at click time, so text edited in the dialog replaces the seeded
		                // values.
		                login = input1.getText().toString();
		                password = input2.getText().toString();
		                // The match is exact and case-sensitive; only one branch can match, and
		                // any other app string leaves connected unchanged.
		                if (app.equals("runtastic"))
		                	connected = connect_runtastic();
		                if (app.equals("endomondo"))
		                	connected =  connect_endomondo();
                        if (app.equals("garmin"))
                            connected =  connect_garmin();
		                if (app.equals("mapmyrun"))
		                	connected = connect_mapmyrun();
                        
		            }
		        });

		alert.setNegativeButton("Cancel",
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		                connected = false;
		            }
		        });
		alert.show();
        return connected;
	}

	// try to connect to Runtastic
	private static boolean connect_runtastic() {
        // start runtastic connect class
        new RuntasticFunctions(login, password);
        // A null result means the login failed.
        RuntasticData RD = RuntasticFunctions.connectRuntastic(ctx);
        // init sharedPrefs Editor
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appcontext);
		// Uses a fresh editor on the default preferences, not the shared AGV._prefsEditor.
		SharedPreferences.Editor _prefsEditor = sharedPrefs.edit();
        // status is now false
        AGV.runtasticok = false;
        // did we get a runtastic ?
        if (RD != null) {
        	// Built only for the success message.
        	String M = RD.getUserId() + ":" + RD.getCompleteUserName();
                Toast.makeText(ctx, "iMax is now Connected to Runtastic userid:" + M, Toast.LENGTH_LONG).show();
                AGV.runtasticok = true;
            // set global var
            AGV.runtasticuser = RD.getCompleteUserName();
            // These key names match what get(ctx, "runtastic") reads, so the next dialog is
            // prefilled with these credentials.
            _prefsEditor.putString("runtasticUser", login);
            _prefsEditor.putString("runtasticPass", password);
            _prefsEditor.putString("runtasticuser", AGV.runtasticuser);
        }
        else {
                Toast.makeText(ctx, "Unable to connect ! Check user and password", Toast.LENGTH_LONG).show();
            }
        // update status
		_prefsEditor.putBoolean("prefRuntasticOk", AGV.runtasticok);
        // The status is written even on failure, so a failed attempt replaces an earlier true.
        _prefsEditor.commit();
        return AGV.runtasticok;
	};

    // try to connect to Mapmyrun
    private static boolean connect_mapmyrun() {
        // Used to build the keys "mapmyrunUser" and "mapmyrunPass", which match what the short get
        // reads for "mapmyrun".
        final String app = "mapmyrun";
        // start MapMyRun connect class
        new MapMyRunFunctions(login, password);
        // A null result means the login failed.
        MapMyRunData MD = MapMyRunFunctions.connect(ctx);
        // status is now false
        AGV.mapmyrunok = false;
        // did we get a MapMyRun connect ?
        if (MD != null) {
                Toast.makeText(ctx, "iMax is now Connected to "+app, Toast.LENGTH_LONG).show();
                AGV.mapmyrunok = true;
            // set global var
            AGV.mapmyrunuser = MD.getUserId();
            // Writes through the shared editor on AGV rather than a fresh one.
            AGV._prefsEditor.putString(app+"User", login);
            AGV._prefsEditor.putString(app+"Pass", password);
            AGV._prefsEditor.putString(app+"user", login);
        }
        else {
                Toast.makeText(ctx, "Unable to connect ! Check user and password", Toast.LENGTH_LONG).show();
            }
        // update status
		AGV._prefsEditor.putBoolean("prefMapmyrunOk", AGV.mapmyrunok);
        // This commit also saves any other changes still pending in that shared editor.
        AGV._prefsEditor.commit();
        return AGV.mapmyrunok;
	};

    // try to connect to ENDOMONDO
    private static boolean connect_endomondo() {
        // start ENDOMONDO connect class
        new EndomondoFunctions(login, password);
        // A null result means the login failed; the flag is cleared next, before the result is
        // checked.
        EndomondoData ED = EndomondoFunctions.connectEndomondo(ctx);
        // status is now false
        AGV.endomondook = false;
        // init sharedPrefs Editor
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appcontext);
		SharedPreferences.Editor _prefsEditor = sharedPrefs.edit();
        // did we get a ENDOMONDO connect ?
        if (ED != null) {
        	// Built only for the success message.
        	String M = ED.getUsername() + ":" + ED.getUserId();
                Toast.makeText(ctx, "iMax is now Connected to Endomondo userid " + M, Toast.LENGTH_LONG).show();
                AGV.endomondook = true;
            // set global var
            AGV.endomondouser = ED.getUserId();
            // The key names match what get(ctx, "endomondo") reads, so the next dialog is
            // prefilled.
            _prefsEditor.putString("endomondoUser", login);
            _prefsEditor.putString("endomondoPass", password);
            _prefsEditor.putString("endomondouser", AGV.endomondouser);
        }
        else {
                Toast.makeText(ctx, "Unable to connect ! Check user and password", Toast.LENGTH_LONG).show();
            }
        // update status
	    _prefsEditor.putBoolean("prefEndomondoOk", AGV.endomondook);
        // The status is committed whether or not the login worked.
        _prefsEditor.commit();
        
        return AGV.endomondook;
	};

    // try to connect to Garmin
    private static boolean connect_garmin() {
        // start Garmin connect class
        new GarminFunctions(login, password);
        // Gets the application context rather than ctx; a null result means the login failed.
        GarminData GD = GarminFunctions.connectGarmin(MyApplication.appcontext);
        // init sharedPrefs Editor
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appcontext);
		SharedPreferences.Editor _prefsEditor = sharedPrefs.edit();
        // status is now false
        AGV.garminok = false;
        // did we get a Garmin connect ?
        if (GD != null) {
        	String M = GD.getUserId() + ":" + GD.getCompleteUserName();
                Toast.makeText(MyApplication.appcontext, "iMax is now Connected to Garmin userid:" + M, Toast.LENGTH_LONG).show();
                AGV.garminok = true;
            // set global var
            AGV.garminuser = GD.getUserId();
            // Unlike the other services, no third name key is stored here, only the two credential
            // keys.
            _prefsEditor.putString("garminUser", login);
            _prefsEditor.putString("garminPass", password);
        }
        else {
                Toast.makeText(ctx, "Unable to connect ! Check user and password at connect.garmin.com", Toast.LENGTH_LONG).show();
            }
        // update status
		_prefsEditor.putBoolean("prefGarminOk", AGV.garminok);
        // The status boolean is committed whether or not the login worked.
        _prefsEditor.commit();
        return AGV.garminok;
	};

    }
