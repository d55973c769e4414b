package com.example.bluetoothlegatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as Android does (launcher DeviceScanActivity) with BLE on, and waits for server answers. */
public abstract class AppTestBase {

	// the company server stand-in that stubs/server/start.sh runs
	static final int STANDIN_PORT = Integer.parseInt(System.getProperty("standin.port", "8092"));

	protected Application app;

	@Before
	public void phoneWithBle() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter()).setEnabled(true);
		Myapplication.setserverip("localhost");
		Myapplication.setserverport(STANDIN_PORT);
		Myapplication.sethttphead("http://");
		// a fresh app: the login lives in statics, so no one stays logged in from an earlier test
		Myapplication.setuserType(0);
		Myapplication.setsessionid("");
	}

	protected BluetoothAdapter adapter() {
		return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	protected ActivityController<DeviceScanActivity> launch() {
		return Robolectric.buildActivity(DeviceScanActivity.class).setup();
	}

	/** The login screen that the launcher starts. */
	protected LoginActivity loginScreen(DeviceScanActivity scan) {
		Intent loginIntent = shadowOf(scan).getNextStartedActivityForResult().intent;
		shadowOf(app).clearNextStartedActivities();
		return Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
	}

	/** Fills the login screen as a user does and presses login. */
	protected static void typelogin(LoginActivity login, int radio, String name, String password, String alias) {
		((android.widget.RadioButton) login.findViewById(radio)).setChecked(true);
		text(login, R.id.et_qq, name);
		text(login, R.id.et_pwd, password);
		text(login, R.id.et_companyalias, alias);
		clickLabel(login, R.string.str_login);
	}

	/** Starts the app and logs in to the stand-in; the login result goes back to the launcher. */
	protected DeviceScanActivity loggedin(int radio, String name, String password, String alias) {
		DeviceScanActivity scan = launch().get();
		LoginActivity login = loginScreen(scan);
		typelogin(login, radio, name, password, alias);
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		shadowOf(scan).receiveResult(login.getIntent(), Activity.RESULT_OK, shadowOf(login).getResultIntent());
		return scan;
	}

	protected DeviceScanActivity loggedinplain() {
		return loggedin(R.id.radiobutton1, "admin", "admin123", "xm1");
	}

	private Message answer;

	/** A server call made through the app's NetConnect; waits for its answer. */
	protected Message server(Consumer<Handler> call) {
		answer = null;
		call.accept(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				answer = Message.obtain(msg);
			}
		});
		waitFor(() -> answer != null);
		return answer;
	}

	protected Message commondata(String sql, String fields) {
		return server(h -> new NetConnect().getcommondata(sql, fields, h));
	}

	/** Puts test data in the stand-in's database the way the app changes it (execute_common_cmd.php). */
	protected void exec(String... sqls) {
		for (String sql : sqls)
			assertEquals(sql, NetConnect.SUCCESS, server(h -> new NetConnect().executecmd(sql, h)).what);
	}

	static void text(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	static String textOf(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue(v.performClick());
	}

	static void check(Activity a, int id) {
		((android.widget.CompoundButton) a.findViewById(id)).setChecked(true);
	}

	/** Clicks the button that shows this text, as the layout wires it (android:onClick). */
	static void clickLabel(Activity a, int stringId) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(stringId), View.FIND_VIEWS_WITH_TEXT);
		assertTrue(found.get(0).performClick());
	}

	/** Runs the main looper until the condition holds (server answers come from a worker thread). */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void assertToast(Context c, int resid) {
		assertEquals(c.getString(resid), toast());
	}
}
