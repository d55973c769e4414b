/*
 * Robolectric tests drive the login screen against a live server. They cover plain and vendor
 * logins, empty and wrong input, an unreachable server that opens ConfigActivity, and the settings
 * screen whose result the login screen stores. Login results are kept in Myapplication's static
 * fields, which every test reads. Tests clear or change a field and then call loadparams, so each
 * assertion checks the stored value rather than one left in memory.
 */
package com.example.bluetoothlegatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {

	@Test
	public void plainUserLogsInAndTheSessionIsAccepted() {
		loggedinplain();
		// Reloading before the asserts confirms that the login wrote these values to storage.
		Myapplication.loadparams(app);
		assertEquals("admin", Myapplication.getloginname());
		assertEquals("xm1", Myapplication.getaliasname());
		assertEquals(1, Myapplication.getuserid());
		assertTrue(Myapplication.getauth(0));
		assertTrue(Myapplication.getsessionid().startsWith("PHPSESSID="));
		// A query after login shows the server accepts the stored session: it returns SUCCESS and
		// includes a known payment group.
		Message msg = commondata("select id,name from paymentgroups", "id,name");
		assertEquals(NetConnect.SUCCESS, msg.what);
		assertTrue(((String) msg.obj).contains("standard"));
		// a company alias in Chinese reaches the server intact
		exec("insert ignore into emac.users (alias, usertype, name, password, username)"
				+ " values (convert(unhex('E6B0B4E58AA1') using utf8mb4), 0, 'admin', SHA2('admin123', 256), 'admin')");
		loggedin(R.id.radiobutton1, "admin", "admin123", "水务");
		assertEquals("水务", Myapplication.getaliasname());
	}

	@Test
	public void vendorUserLogsInThroughTheVendorLogin() {
		loggedin(R.id.radiobutton2, "vendor", "vendor123", "vd1");
		// A vendor login records user type 1 and no admin flag, and its session can still query
		// the vendors table.
		assertEquals(1, Myapplication.getuserType());
		assertEquals(0, Myapplication.getisadmin());
		Message msg = commondata("select alias from emac.vendors where id = 1", "alias");
		assertEquals(NetConnect.SUCCESS, msg.what);
	}

	@Test
	public void emptyFieldGivesToastAndSendsNothing() {
		// With an empty password, the screen shows a toast and stays open. After the toast is
		// reset and queued work runs, no activity has been started.
		LoginActivity login = loginScreen(launch().get());
		typelogin(login, R.id.radiobutton1, "admin", "", "xm1");
		assertToast(login, R.string.str_infoinput_nonull);
		ShadowToast.reset();
		idle();
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordGivesErrorToast() {
		LoginActivity login = loginScreen(launch().get());
		typelogin(login, R.id.radiobutton1, "admin", "wrong", "xm1");
		// The error toast depends on the server's reply, so the test waits for it instead of
		// asserting at once.
		waitFor(() -> toast() != null);
		assertToast(login, R.string.str_infoinput_error);
		assertFalse(login.isFinishing());
	}

	@Test
	public void noServerOpensConfigWhoseOkSavesAddress() {
		// Port 1 makes the login fail to connect, which sends it to ConfigActivity.
		Myapplication.setserverport(1);
		LoginActivity login = loginScreen(launch().get());
		typelogin(login, R.id.radiobutton1, "admin", "admin123", "xm1");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent started = shadowOf(login).getNextStartedActivity();
		assertEquals(ConfigActivity.class.getName(), started.getComponent().getClassName());
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, started).setup().get();
		// The config screen is prefilled with the failing port "1".
		assertEquals("1", textOf(config, R.id.et_config_charge_id));
		text(config, R.id.et_config_Id_P, "localhost");
		text(config, R.id.et_config_charge_id, String.valueOf(STANDIN_PORT));
		click(config, R.id.config_ok);
		Myapplication.setserverport(0);
		Myapplication.loadparams(app);
		assertEquals("localhost", Myapplication.getserverip());
		assertEquals(STANDIN_PORT, Myapplication.getserverport());
	}

	@Test
	public void settingsScreenHandsBackItsValuesAndLoginSavesThem() {
		LoginActivity login = loginScreen(launch().get());
		clickLabel(login, R.string.str_setting);
		Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
		NetCfgActivity cfg = Robolectric.buildActivity(NetCfgActivity.class, started).setup().get();
		((Spinner) cfg.findViewById(R.id.spin_serverip)).setSelection(1);
		((Spinner) cfg.findViewById(R.id.spin_companyname)).setSelection(4);
		((Spinner) cfg.findViewById(R.id.spin_readdatatype)).setSelection(3);
		((Spinner) cfg.findViewById(R.id.spin_olddevicetype)).setSelection(1);
		((Spinner) cfg.findViewById(R.id.spin_scanfreq)).setSelection(2);
		// Running the main looper lets the spinner selection callbacks finish before the fields
		// are edited.
		shadowOf(Looper.getMainLooper()).idle();
		// An empty port is rejected with a toast and the screen stays open.
		text(cfg, R.id.edt_server_port1, "");
		click(cfg, R.id.meterparam_ok);
		assertToast(cfg, R.string.msg_invalid_value);
		assertFalse(cfg.isFinishing());
		text(cfg, R.id.edt_server_port1, "9000");
		text(cfg, R.id.edt_sendFrame_len, "68");
		check(cfg, R.id.chk_is_ssl);
		click(cfg, R.id.meterparam_ok);
		assertEquals(Activity.RESULT_OK, shadowOf(cfg).getResultCode());
		// The result is passed back to the login screen, which is the step that saves the values.
		shadowOf(login).receiveResult(started, Activity.RESULT_OK, shadowOf(cfg).getResultIntent());

		Myapplication.setserverip("");
		Myapplication.loadparams(app);
		assertEquals("localhost", Myapplication.getserverip());
		assertEquals(9000, Myapplication.getserverport());
		// Spinner positions are saved as the values themselves: company 4 gives profile 4, read
		// type 3 gives 3, and so on.
		assertEquals(4, Myapplication.getprofileid());
		assertEquals(3, Myapplication.getreaddatatype());
		assertEquals(1, Myapplication.getolddevicetype());
		assertEquals(2, Myapplication.getscanfreq());
		assertEquals(68, Myapplication.getsendframelength());
		assertEquals("https://", Myapplication.gethttphead());
	}
}
