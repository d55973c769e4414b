/*
 * Tests the meter control screen under Robolectric against a shadowed GATT connection whose one
 * service has a notify and a write characteristic. Each test calls connected() first, and the
 * other helpers depend on the gatt and notify fields it fills. A dialog is opened with dialog() or
 * contextdialog(), filled in, and finished through ok(), which hands the result back and returns
 * the hex the screen wrote, one space-separated piece per write. Meter traffic is injected with
 * meterSends(), which fires the characteristic-changed callback and drains the main looper.
 */
package com.example.bluetoothlegatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest extends AppTestBase {

	/**
	 * The shadow device is fetched by this address, and it is passed as the DEVICE_ADDRESS extra,
	 * so it must also come back as the screen's address text.
	 */
	static final String ADDR = "12:34:56:78:90:12";
	ActivityController<DeviceControlActivity> controller;
	DeviceControlActivity control;
	BluetoothDevice device;
	BluetoothGatt gatt;
	BluetoothGattCharacteristic notify;
	/**
	 * Holds the dialog started by the last dialog() or contextdialog() call; ok() needs its intent
	 * to route the dialog's result back to the control screen.
	 */
	ShadowActivity.IntentForResult started;
	/**
	 * Collects hex pieces inside sent(), which empties it before returning, so each call reports
	 * only new writes.
	 */
	StringBuilder written = new StringBuilder();
	/**
	 * Holds the last array seen from getLatestWrittenBytes; it is compared by reference, so one
	 * write is recorded once however many tasks run after it.
	 */
	byte[] last;

	/** The meter: a discoverable service with a write and a notify characteristic, accepting the connection. */
	DeviceControlActivity connected() {
		// A frame length of 40 bytes means writes of at most 80 hex digits, which
		// typedHexIsWrittenInFrameLengthPieces checks.
		Myapplication.setmaincontext(app);
		Myapplication.setsendframelength(40);
		device = adapter().getRemoteDevice(ADDR);
		// The UUIDs are random on every run, so the screen can only be finding its characteristics
		// by something other than fixed UUIDs for these tests to pass.
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		notify = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		service.addCharacteristic(notify);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		// Runs when the screen opens its GATT connection: it keeps the shadow gatt for the helpers
		// and adds the service so that discovery returns it.
		shadowOf(device).setGattConnectionInterceptor(g -> {
			gatt = g;
			shadowOf(g).addDiscoverableService(service);
		});
		Intent intent = new Intent(app, DeviceControlActivity.class).putExtra("DEVICE_NAME", "B000123456789012")
				.putExtra("DEVICE_ADDRESS", ADDR).putExtra("DEVICE_BASEID", "BT777").putExtra("DEVICE_ID", 5);
		// setup() takes the activity through create, start and resume; gatt is set inside this
		// call, which the next line depends on.
		controller = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
		control = controller.get();
		// Reports the link as connected, then idle() runs the queued callbacks so the state text
		// and service discovery are settled before the test continues.
		gatt.connect();
		idle();
		return control;
	}

	/** Runs the looper one task at a time and keeps every piece written to the meter. */
	String sent() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Reading the latest bytes before each single task catches every piece; draining the whole
		// queue at once would leave only the final piece visible.
		do {
			byte[] b = shadowOf(gatt).getLatestWrittenBytes();
			if (b != null && b != last)
				written.append(HexUtil.encodeHexStr(b)).append(' ');
			last = b;
			if (looper.isIdle())
				break;
			looper.runOneTask();
		} while (true);
		String s = written.toString().trim();
		written.setLength(0);
		return s;
	}

	void meterSends(String hex) {
		byte[] frame = HexUtil.hexStringToBytes(hex);
		// The value is also set on the characteristic so code that reads getValue() sees the same
		// bytes as the callback argument.
		notify.setValue(frame);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, frame);
		idle();
	}

	<T extends Activity> T dialog(int button, Class<T> cls) {
		// Asserts that the button started the expected dialog for a result, then builds that
		// dialog from the same intent so it sees the extras the screen passed.
		click(control, button);
		started = shadowOf(control).getNextStartedActivityForResult();
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started.intent).setup().get();
	}

	<T extends Activity> T contextdialog(int row, int item, Class<T> cls) {
		ListView lv = (ListView) control.findViewById(R.id.recv_meter_list);
		// The long click selects the meter that the context item then acts on; the row is given as
		// both the position and the id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, row);
		control.onContextItemSelected(new RoboMenuItem(item));
		started = shadowOf(control).getNextStartedActivityForResult();
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started.intent).setup().get();
	}

	/** Presses the dialog's OK and hands its result back as Android does. */
	String ok(Activity d, int okId) {
		click(d, okId);
		// Delivers the dialog's result code and intent to the control screen's onActivityResult,
		// then sent() runs the tasks it queued.
		shadowOf(control).receiveResult(started.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		return sent();
	}

	@Test
	public void connectsShowsStateAndClosesOnDestroy() {
		connected();
		assertEquals("B000123456789012", control.getTitle().toString());
		assertEquals(ADDR, textOf(control, R.id.device_address));
		assertEquals("BT777", textOf(control, R.id.edt_base_id));
		assertEquals(control.getString(R.string.connected), textOf(control, R.id.connection_state));
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		assertEquals(control.getString(R.string.disconnected), textOf(control, R.id.connection_state));
		controller.destroy();
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void typedHexIsWrittenInFrameLengthPieces() {
		connected();
		// Worked example: 2 + 100 + 2 = 104 hex digits, or 52 bytes; with 40-byte frames the first
		// write holds 80 digits and the second holds the remaining 24.
		String cmd = "68" + "0102030405060708090A".repeat(5) + "16";
		InputActivity in = dialog(R.id.device_send, InputActivity.class);
		text(in, R.id.inputvalue1, cmd);
		String pieces = ok(in, R.id.input_ok);
		assertEquals(cmd.substring(0, 80) + " " + cmd.substring(80), pieces);
		assertTrue(textOf(control, R.id.data_value).contains("S:" + cmd));
		// the next time the dialog offers the last command
		in = dialog(R.id.device_send, InputActivity.class);
		assertEquals(cmd, textOf(in, R.id.inputvalue1));
	}

	@Test
	public void sendRefusesBadHexAndAMeterNotConnected() {
		connected();
		// Non-hex text, an odd digit count and empty input each produce the invalid-value toast
		// and no write.
		for (String bad : new String[] { "XYZ1", "123", "" }) {
			InputActivity in = dialog(R.id.device_send, InputActivity.class);
			text(in, R.id.inputvalue1, bad);
			assertEquals("", ok(in, R.id.input_ok));
			assertToast(control, R.string.msg_invalid_value);
		}
		// Once disconnected, even valid hex is refused with the connect-first toast.
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		InputActivity in = dialog(R.id.device_send, InputActivity.class);
		text(in, R.id.inputvalue1, "0102");
		assertEquals("", ok(in, R.id.input_ok));
		assertToast(control, R.string.str_op_afterconnected);
	}

	@Test
	public void dialogsReturningValue01WriteIt() {
		connected();
		ReadCfgActivity rc = dialog(R.id.device_writeinterval, ReadCfgActivity.class);
		text(rc, R.id.edt_schedule_time, "3");
		text(rc, R.id.edt_intervalhour, "2");
		text(rc, R.id.edt_intervalminute, "30");
		text(rc, R.id.edt_uploadintervalday, "1");
		text(rc, R.id.edt_uploadintervalhour, "6");
		// touching the style spinner leaves it on screen
		View spinner = rc.findViewById(R.id.schspinner1);
		spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals("050301040" + "21E0106", ok(rc, R.id.meterparam_ok));

		HotDeviceParamActivity hot = dialog(R.id.device_tiponoffcfg, HotDeviceParamActivity.class);
		check(hot, R.id.chk_tip_aperture);
		assertEquals("5A120000000" + "05A" + "00".repeat(11), ok(hot, R.id.btn_tip_ok));
	}

	@Test
	public void dialogsReturningResultStrWriteIt() {
		connected();
		TipActivity tip = dialog(R.id.device_tiponoff, TipActivity.class);
		int[] ids = { R.id.edt_counts, R.id.edt_day1, R.id.edt_hour1, R.id.edt_minute1, R.id.edt_day2, R.id.edt_hour2,
				R.id.edt_minute2, R.id.edt_day3, R.id.edt_hour3, R.id.edt_minute3, R.id.edt_day4, R.id.edt_hour4, R.id.edt_minute4 };
		String[] values = { "2", "1", "8", "0", "15", "20", "30", "0", "0", "0", "0", "0", "0" };
		for (int i = 0; i < ids.length; i++)
			text(tip, ids[i], values[i]);
		// Each field is written as one byte: 2, 1, 8, 0, 15, 20, 30 become 02 01 08 00 0F 14 1E,
		// and the six zero fields give 000000000000.
		assertEquals("020108000F141E000000000000", ok(tip, R.id.meterparam_ok));

		DevParamActivity dp = dialog(R.id.device_devparam, DevParamActivity.class);
		text(dp, R.id.edt_rate, "10");
		text(dp, R.id.edt_testthreshold, "-2");
		text(dp, R.id.edt_offset, "300");
		text(dp, R.id.edt_alarmflows, "0");
		// Each value becomes two bytes, high byte first: 10 gives 000A, -2 gives FFFE in two's
		// complement, 300 gives 012C and 0 gives 0000.
		assertEquals("000AFFFE012C0000", ok(dp, R.id.meterparam_ok));
		dp = dialog(R.id.device_devparam, DevParamActivity.class);
		// Reopening the dialog shows the values last sent.
		assertEquals("-2", textOf(dp, R.id.edt_testthreshold));
		// a field that is no number gives no result
		text(dp, R.id.edt_offset, "x");
		assertEquals("", ok(dp, R.id.meterparam_ok));
		assertToast(dp, R.string.msg_invalid_value);
		// A refused entry keeps the dialog open so it can be corrected.
		assertFalse(dp.isFinishing());
	}

	@Test
	public void dialogsWhoseValuesMakeTheCommand() {
		connected();
		EditFreqActivity ef = dialog(R.id.device_changeaddr, EditFreqActivity.class);
		// With no meter selected the address field shows CCFFFFFF; after a meter is selected it
		// shows that meter's address, as checked at the end of this test.
		assertEquals("CCFFFFFF", textOf(ef, R.id.edt_mac_addr));
		assertEquals("CCFFFFFF125C126601", ok(ef, R.id.meterparam_ok));

		DeviceNetCfgActivity net = dialog(R.id.device_netcfg, DeviceNetCfgActivity.class);
		text(net, R.id.edt_server_ip, "data.example");
		text(net, R.id.edt_server_port, "5000");
		check(net, R.id.chk_issub);
		// Port 5000 is 0x1388, the checked box adds 01, and the server name follows as its bytes
		// in hex.
		assertEquals("138801" + HexUtil.encodeHexStr("data.example".getBytes()), ok(net, R.id.meterparam_ok));
		assertEquals("data.example", textOf(dialog(R.id.device_netcfg, DeviceNetCfgActivity.class), R.id.edt_server_ip));

		// A frame from address A1B2C3D4 creates list row 0, which the context dialogs below act
		// on.
		meterSends("A1B2C3D4");
		MeterScheduleActivity ms = contextdialog(0, DeviceControlActivity.MENU_SCHEDULE, MeterScheduleActivity.class);
		check(ms, R.id.chk_schedule_param1);
		text(ms, R.id.edt_msday1, "1");
		text(ms, R.id.edt_mshour1, "2");
		text(ms, R.id.edt_msminute1, "3");
		// The selected meter's address comes first, then 01010203 for the first slot (its day,
		// hour and minute are 01, 02 and 03), then zeros for the rest.
		assertEquals("A1B2C3D4" + "01010203" + "00".repeat(9), ok(ms, R.id.meterschedule_ok));

		MeasureStyleActivity st = contextdialog(0, DeviceControlActivity.MENU_MEASURESTYLE, MeasureStyleActivity.class);
		check(st, R.id.chk_alertup);
		check(st, R.id.chk_attack_upload);
		assertEquals("A1B2C3D4" + "02FF", ok(st, R.id.measurestyle_ok));

		// the selected meter is the one whose address changes
		ef = dialog(R.id.device_changeaddr, EditFreqActivity.class);
		assertEquals("A1B2C3D4", textOf(ef, R.id.edt_mac_addr));
		assertFalse(((android.widget.CheckBox) ef.findViewById(R.id.chk_is_hub)).isChecked());
	}

	@Test
	public void dialogChecksGiveToastsAndWriteNothing() {
		connected();
		EditFreqActivity ef = dialog(R.id.device_changeaddr, EditFreqActivity.class);
		text(ef, R.id.edt_recv_freq, "4900");
		// Out-of-range frequency: a toast and no write.
		assertEquals("", ok(ef, R.id.meterparam_ok));
		assertEquals("频率超出范围", toast());

		MeterParamActivity mp = dialog(R.id.device_uploadcfg, MeterParamActivity.class);
		text(mp, R.id.edt_serer_ip, "localhost");
		// An interval of 999 is refused, while the UDP test below is accepted with 1000.
		text(mp, R.id.edt_test_interval, "999");
		assertEquals("", ok(mp, R.id.meterparam_ok));
		assertEquals("测试命令间隔时间小于1s!", toast());

		HotDeviceParamActivity hot = dialog(R.id.device_tiponoffcfg, HotDeviceParamActivity.class);
		// With no item checked, the dialog refuses with a toast.
		assertEquals("", ok(hot, R.id.btn_tip_ok));
		assertEquals("未选择命令项", toast());

		// a number field left empty gives a toast and no command
		ef = dialog(R.id.device_changeaddr, EditFreqActivity.class);
		text(ef, R.id.edt_send_freq, "");
		emptyfield(ef, R.id.meterparam_ok);
		mp = dialog(R.id.device_uploadcfg, MeterParamActivity.class);
		text(mp, R.id.edt_server_port, "");
		emptyfield(mp, R.id.meterparam_ok);
		emptyfield(dialog(R.id.device_writeinterval, ReadCfgActivity.class), R.id.meterparam_ok);
		DeviceNetCfgActivity net = dialog(R.id.device_netcfg, DeviceNetCfgActivity.class);
		text(net, R.id.edt_server_port, "");
		emptyfield(net, R.id.meterparam_ok);
		hot = dialog(R.id.device_tiponoffcfg, HotDeviceParamActivity.class);
		check(hot, R.id.chk_tip_sumtime);
		text(hot, R.id.edt_tip_sumtime, "");
		emptyfield(hot, R.id.btn_tip_ok);
		meterSends("A1B2C3D4");
		MeterScheduleActivity ms = contextdialog(0, DeviceControlActivity.MENU_SCHEDULE, MeterScheduleActivity.class);
		check(ms, R.id.chk_schedule_param2);
		emptyfield(ms, R.id.meterschedule_ok);
		// None of the refusals above reached the meter.
		assertNull(shadowOf(gatt).getLatestWrittenBytes());
	}

	/**
	 * Asserts that a refused dialog wrote nothing, showed the invalid-value toast and stayed open.
	 */
	void emptyfield(Activity d, int okId) {
		assertEquals("", ok(d, okId));
		assertToast(d, R.string.msg_invalid_value);
		assertFalse(d.isFinishing());
	}

	@Test
	public void meterFramesFillTheListAndTheDetail() {
		connected();
		// Read little-endian, D2040000 is 0x04D2 = 1234 and 100E is 0x0E10 = 3600; the second
		// frame, from the same address, carries 1235 and a final byte of 01.
		meterSends("A1B2C3D4" + "D2040000" + "100E" + "02");
		meterSends("A1B2C3D4" + "D3040000" + "100E" + "01");
		// A four-byte frame still shows in the log text with an R: prefix.
		meterSends("0000000A");
		ListView lv = (ListView) control.findViewById(R.id.recv_meter_list);
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals(control.getString(R.string.label_detail_address1) + "A1B2C3D4",
				((TextView) row.findViewById(R.id.meter_address)).getText().toString());
		assertEquals(control.getString(R.string.label_detail_tipstatus1) + control.getString(R.string.str_tip_off),
				((TextView) row.findViewById(R.id.meter_switch)).getText().toString());
		// Row 0 counts both A1B2C3D4 frames, and its switch text comes from the later frame's
		// final byte.
		assertEquals(control.getString(R.string.label_detail_msgcount1) + "2",
				((TextView) row.findViewById(R.id.meter_msgcount)).getText().toString());
		assertTrue(textOf(control, R.id.data_value).contains("R:0000000A"));

		// Clicking row 0 opens MeterDetail with that meter's latest values, so the reading is 1235
		// and not 1234.
		lv.performItemClick(null, 0, 0);
		Intent detailIntent = shadowOf(control).getNextStartedActivity();
		MeterDetail detail = Robolectric.buildActivity(MeterDetail.class, detailIntent).setup().get();
		assertEquals("A1B2C3D4", textOf(detail, R.id.tv_detail_address));
		assertEquals("1235", textOf(detail, R.id.tv_detail_ton));
		assertEquals("3600", textOf(detail, R.id.tv_detail_batv));
		assertEquals(control.getString(R.string.str_tip_off), textOf(detail, R.id.tv_detail_tipstatus));
		assertEquals("2", textOf(detail, R.id.tv_detail_msgcount));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_detail_other).getVisibility());
	}

	@Test
	public void errorRegisterAppendsItsLineAndDisplayShowsTheData() throws Exception {
		connected();
		meterSends("A1B2C3D4" + "D2040000" + "100E" + "02");
		ErrorInputActivity err = contextdialog(0, DeviceControlActivity.MENU_ERRORINPUT, ErrorInputActivity.class);
		// The reading 1234 from D2040000 is offered as 123.4.
		assertEquals("123.4", textOf(err, R.id.inputvalue1));
		assertEquals("A1B2C3D4", err.getTitle().toString());
		text(err, R.id.input_realdata, "123.6");
		text(err, R.id.input_memo, "ok");
		ok(err, R.id.input_ok);
		assertToast(control, R.string.str_save_errorlog_success);
		String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "errorlog.txt").toPath()), "utf-8");
		// Each save appends one line: timestamp, address, offered value, real value and memo,
		// separated by commas and ended by a newline.
		assertTrue(log, log.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,A1B2C3D4,123.4,123.6,ok\n"));

		ListView lv = (ListView) control.findViewById(R.id.recv_meter_list);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		control.onContextItemSelected(new RoboMenuItem(DeviceControlActivity.MENU_DISPLAY));
		DisplayActivity disp = Robolectric.buildActivity(DisplayActivity.class, shadowOf(control).getNextStartedActivity()).setup().get();
		// The display screen gets the meter's raw frame as hex.
		assertEquals("A1B2C3D4D2040000100E02", textOf(disp, R.id.inputcaption1));
	}

	@Test
	public void udpRelaySendsMeterFramesAndWritesServerReplies() throws Exception {
		connected();
		// The probe socket only reserves a free port and is then closed, so the relay can bind
		// that port as its local port; the server keeps its own system-chosen port.
		try (DatagramSocket server = new DatagramSocket(0); DatagramSocket probe = new DatagramSocket(0)) {
			int localport = probe.getLocalPort();
			probe.close();
			// A 10 second timeout makes receive() fail instead of hanging when nothing arrives.
			server.setSoTimeout(10000);
			MeterParamActivity mp = dialog(R.id.device_uploadcfg, MeterParamActivity.class);
			text(mp, R.id.edt_serer_ip, "localhost");
			text(mp, R.id.edt_server_port, String.valueOf(server.getLocalPort()));
			text(mp, R.id.edt_local_port, String.valueOf(localport));
			text(mp, R.id.edt_test_interval, "1000");
			check(mp, R.id.chk_is_upload);
			ok(mp, R.id.meterparam_ok);

			int toasts = ShadowToast.shownToastCount();
			// With upload checked, a meter frame is relayed to the server as its raw bytes.
			meterSends("A1B2C3D4D2040000100E02");
			DatagramPacket p = new DatagramPacket(new byte[64], 64);
			server.receive(p);
			// The relay works off the main thread, so the test polls for its toast rather than
			// asserting at once.
			waitFor(() -> ShadowToast.shownToastCount() > toasts);// the relay's notice that it sent
			assertEquals("A1B2C3D4D2040000100E02", HexUtil.encodeHexStrByLength(p.getData(), p.getLength()));

			byte[] reply = { 0x68, 0x01, 0x16 };
			// The reply goes to the socket that sent the frame, and the relay writes it to the
			// meter unchanged.
			server.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			waitFor(() -> shadowOf(gatt).getLatestWrittenBytes() != null);
			assertArrayEquals(reply, shadowOf(gatt).getLatestWrittenBytes());
			// the values are handed back next time
			mp = dialog(R.id.device_uploadcfg, MeterParamActivity.class);
			// The relay settings are kept, so the dialog reopens with the same local port.
			assertEquals(String.valueOf(localport), textOf(mp, R.id.edt_local_port));

			// two quick sends from their own sockets each send their own data
			int sent = ShadowToast.shownToastCount();
			UDPUtils.getInstance().sendControData2(new byte[] { 1 });
			UDPUtils.getInstance().sendControData2(new byte[] { 2 });
			TreeSet<String> got = new TreeSet<String>();
			for (int i = 0; i < 2; i++) {
				server.receive(p);
				got.add(HexUtil.encodeHexStrByLength(p.getData(), p.getLength()));
			}
			// A sorted set makes the check independent of the order in which the two datagrams
			// arrive.
			assertEquals("[01, 02]", got.toString());
			waitFor(() -> ShadowToast.shownToastCount() == sent + 2);
		}
		controller.destroy();
	}

	@Test
	public void settingMenuOpensCardConfig() {
		connected();
		// The settings menu item opens CardConfigActivity.
		shadowOf(control).clickMenuItem(R.id.menu_setting);
		assertEquals(CardConfigActivity.class.getName(), shadowOf(control).getNextStartedActivity().getComponent().getClassName());
	}
}
