/*
 * Tests the scan screen by pushing built scan results into every registered LE scan callback and
 * checking the list adapter's items and row views. advert() builds the raw advertising bytes from
 * which the screen reads a reading, a battery value and a valve state. Tests that look meters up
 * log in with loggedinplain(), seed database rows through exec(), and poll with waitFor() because
 * those results arrive off the main thread. scanCode() drives the barcode capture screen and feeds
 * its result back to the screen that started it.
 */
package com.example.bluetoothlegatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest extends AppTestBase {

	/** Advertising data as a meter sends it: flags, then the 0xFF structure of length 9, zero padded. */
	static byte[] advert(int ton, int batv, int tipnibble) {
		// 31 bytes is the legacy advertising payload size, and the zero padding after the two
		// structures ends parsing.
		byte[] b = new byte[31];
		// Worked example: ton 1234 (0x4D2) gives D2 04 00 00 and batv 3600 (0xE10) gives 10 0E;
		// the length 9 counts the type byte plus 4 + 2 + 1 + 1 data bytes.
		byte[] head = { 2, 1, 6, 9, (byte) 0xFF, (byte) ton, (byte) (ton >> 8), (byte) (ton >> 16), (byte) (ton >> 24),
				(byte) batv, (byte) (batv >> 8), (byte) tipnibble, 0 };
		System.arraycopy(head, 0, b, 0, head.length);
		return b;
	}

	private BluetoothDevice scanned(DeviceScanActivity scan, String address, String name, int rssi, byte[] adv) {
		BluetoothDevice device = adapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, 0);
		// A result only reaches the screen through registered callbacks, so once scanning stops it
		// is dropped.
		for (ScanCallback cb : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())
			cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		idle();
		return device;
	}

	private static ListAdapter list(Activity scan) {
		return ((ListView) scan.findViewById(R.id.lv_scanmeter)).getAdapter();
	}

	private static btmeter row(Activity scan, int i) {
		return (btmeter) list(scan).getItem(i);
	}

	private static String rowText(Activity scan, int i, int id) {
		ListView lv = (ListView) scan.findViewById(R.id.lv_scanmeter);
		View v = lv.getAdapter().getView(i, null, lv);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The scanner stand-in answers a scan with the typed code. */
	private void scanCode(Activity from, int button, String code) {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		click(from, button);
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		// The capture screen's content root holds an edit text first and a button second; typing
		// the code and clicking makes the screen set its result.
		ViewGroup root = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) root.getChildAt(0)).setText(code);
		assertTrue(root.getChildAt(1).performClick());
		// Passes the capture result back to the starting screen's onActivityResult.
		shadowOf(from).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	@Test
	public void launcherStartsLoginForResult() {
		DeviceScanActivity scan = launch().get();
		ShadowActivity.IntentForResult started = shadowOf(scan).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
		// Launching starts the login screen with request code 1.
		assertEquals(1, started.requestCode);
	}

	@Test
	public void scanListsMetersWithTheirAdvertisedValues() {
		DeviceScanActivity scan = launch().get();
		scanned(scan, "11:22:33:44:55:66", "B000123456789012", -60, advert(1234, 3600, 2));
		assertEquals(1, list(scan).getCount());
		assertEquals("B000123456789012", rowText(scan, 0, R.id.device_name));
		assertEquals("1234", rowText(scan, 0, R.id.device_ton));
		assertEquals(scan.getString(R.string.str_tip_on), rowText(scan, 0, R.id.device_tip));
		assertEquals("3600", rowText(scan, 0, R.id.device_batv));
		assertEquals(scan.getString(R.string.str_counts) + "1", textOf(scan, R.id.label_counts));
		// a negative reading and a closed valve
		scanned(scan, "11:22:33:44:55:66", "B000123456789012", -61, advert(9999990, 3600, 1));
		// A reading of 9999990 is shown as -10, that is, 10,000,000 less.
		assertEquals("-10", rowText(scan, 0, R.id.device_ton));
		// Tip nibble 1 is shown as off and 2 as on.
		assertEquals(scan.getString(R.string.str_tip_off), rowText(scan, 0, R.id.device_tip));
		// a name that is no meter's is not listed
		scanned(scan, "11:22:33:44:55:77", "Phone", -50, advert(1, 1, 1));
		assertEquals(1, list(scan).getCount());
	}

	@Test
	public void bluetoothOffAsksToTurnItOnThenScans() {
		// Bluetooth off, and no BLE scanning while it is off: the phone gives no scanner
		shadowOf(adapter()).setEnabled(false);
		shadowOf(adapter()).setBleScanAlwaysAvailable(false);
		ActivityController<DeviceScanActivity> c = launch();
		DeviceScanActivity scan = c.get();
		assertFalse(scan.isFinishing());
		ShadowActivity.IntentForResult enable = shadowOf(scan).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		shadowOf(adapter()).setEnabled(true);
		shadowOf(scan).receiveResult(enable.intent, Activity.RESULT_OK, null);
		// After the enable request returns RESULT_OK, a pause and resume starts a scan, leaving
		// exactly one registered callback.
		c.pause().resume();
		idle();
		assertEquals(1, shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().size());
	}

	@Test
	public void baseTableFilterAndMenuStop() {
		ActivityController<DeviceScanActivity> c = launch();
		DeviceScanActivity scan = c.get();
		// The base table text 5566 keeps 11:22:33:44:55:66 and drops 11:22:33:44:77:88.
		text(scan, R.id.edt_basetableid, "5566");
		scanned(scan, "11:22:33:44:55:66", "B000000000000001", -60, advert(1, 1, 2));
		scanned(scan, "11:22:33:44:77:88", "B000000000000002", -60, advert(1, 1, 2));
		assertEquals(1, list(scan).getCount());
		assertEquals("11:22:33:44:55:66", row(scan, 0).getAddress());
		assertEquals(1, shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().size());
		// Stopping from the menu unregisters the scan callback.
		shadowOf(scan).clickMenuItem(R.id.menu_stop);
		assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
	}

	@Test
	public void sortClearAndDeleteTheSelectedRow() {
		DeviceScanActivity scan = launch().get();
		scanned(scan, "11:22:33:44:55:03", "B000000000000002", -70, advert(1, 1, 2));
		scanned(scan, "11:22:33:44:55:01", "B000000000000003", -50, advert(1, 1, 2));
		scanned(scan, "11:22:33:44:55:02", "B000000000000001", -60, advert(1, 1, 2));
		click(scan, R.id.btn_name_sort);
		assertEquals("B000000000000001", row(scan, 0).getName());
		click(scan, R.id.btn_address_sort);
		assertEquals("11:22:33:44:55:01", row(scan, 0).getAddress());
		click(scan, R.id.btn_rssi_sort);
		assertEquals("-50", row(scan, 0).getRssi());
		ListView lv = (ListView) scan.findViewById(R.id.lv_scanmeter);
		// After the RSSI sort, row 1 is the -60 meter, which becomes the selection.
		lv.performItemClick(null, 1, 1);
		// the click also looks the meter up; no one is logged in, so the stand-in refuses it
		waitFor(() -> toast() != null);
		assertEquals("not logged in", toast());
		// the selection follows its row through a sort
		click(scan, R.id.btn_name_sort);
		// In name order the rows are -60, -70, -50; deleting the selected -60 row leaves -70 and
		// then -50.
		shadowOf(scan).clickMenuItem(R.id.menu_del);
		assertEquals(2, list(scan).getCount());
		assertEquals("-70", row(scan, 0).getRssi());
		assertEquals("-50", row(scan, 1).getRssi());
		// Toasts are reset so that the wait below sees only the toast from the next click.
		ShadowToast.reset();
		lv.performItemClick(null, 0, 0);
		waitFor(() -> toast() != null);
		click(scan, R.id.device_clear);
		assertEquals(0, list(scan).getCount());
		// a cleared list has no selection left to delete
		shadowOf(scan).clickMenuItem(R.id.menu_del);
		assertEquals(0, list(scan).getCount());
	}

	@Test
	public void preMeterToggleKeepsTheListOnPause() {
		ActivityController<DeviceScanActivity> c = launch();
		DeviceScanActivity scan = c.get();
		text(scan, R.id.edt_mac_addr, "123456789012");
		click(scan, R.id.device_add);
		c.pause();
		idle();
		// Without pre-meter mode, the added row is gone after a pause; with the mode toggled, it
		// stays.
		assertEquals(0, list(scan).getCount());
		c.resume();
		shadowOf(scan).clickMenuItem(R.id.menu_premeter);
		click(scan, R.id.device_add);
		c.pause();
		idle();
		assertEquals(1, list(scan).getCount());
	}

	@Test
	public void baseTableQueryAddsTheMeterFromTheServer() {
		DeviceScanActivity scan = launch().get();
		click(scan, R.id.qry_basetableid);
		assertToast(scan, R.string.str_input_basetableid);

		scan = loggedinplain();
		// conv(...,16,10) stores the hex MAC as decimal; deleting first makes every run start from
		// the same rows.
		exec("delete from customer where basetable_id = 'BT777'",
				"delete from emac.watermeter_info where mac_addr = conv('123456789012',16,10)",
				"insert into customer(watermeter_mac,watermeter_logic,basetable_id) values (conv('123456789012',16,10),'123456789012','BT777')",
				"insert into emac.watermeter_info(mac_addr,serialno) values (conv('123456789012',16,10),'a1b2c3d4e5f6')");
		text(scan, R.id.edt_basetableid, "BT777");
		click(scan, R.id.qry_basetableid);
		DeviceScanActivity s = scan;
		waitFor(() -> list(s).getCount() == 1);
		assertEquals("B000123456789012", row(scan, 0).getName());
		// The serial number a1b2c3d4e5f6 is listed upper case in colon-separated pairs, and the
		// name is B000 followed by the MAC digits.
		assertEquals("A1:B2:C3:D4:E5:F6", row(scan, 0).getAddress());
		assertEquals("123456789012", textOf(scan, R.id.edt_mac_addr));
	}

	@Test
	public void scannedCodesLandInTheirFields() {
		DeviceScanActivity scan = launch().get();
		scanCode(scan, R.id.device_scancode, "123456789012");
		assertEquals("123456789012", textOf(scan, R.id.edt_mac_addr));
		// A scanned 12-digit code fills the address field and adds a row named B000 followed by
		// those digits.
		assertEquals("B000123456789012", row(scan, 0).getName());
		scanCode(scan, R.id.dev_scancode, "BT777;other");
		// Only the text before the semicolon goes into the base table field.
		assertEquals("BT777", textOf(scan, R.id.edt_basetableid));
	}

	@Test
	public void typedAddressIsAddedOrOpened() {
		DeviceScanActivity scan = launch().get();
		// Clearing earlier starts means the null check below sees only what this test starts.
		shadowOf(app).clearNextStartedActivities();
		text(scan, R.id.edt_mac_addr, "123456789012");
		click(scan, R.id.device_add);
		// An address that no scan has found is added as a row with a not-discovered toast, and no
		// screen is opened.
		assertToast(scan, R.string.str_device_nodiscover);
		assertEquals("B000123456789012", row(scan, 0).getName());
		assertNull(shadowOf(scan).getNextStartedActivity());

		scanned(scan, "12:34:56:78:90:13", "B000123456789013", -60, advert(1, 1, 2));
		text(scan, R.id.edt_mac_addr, "123456789013");
		click(scan, R.id.device_add);
		Intent started = shadowOf(scan).getNextStartedActivity();
		assertEquals(DeviceControlActivity.class.getName(), started.getComponent().getClassName());
		// Once that address has been scanned, the typed digits map to the colon form and open the
		// control screen.
		assertEquals("12:34:56:78:90:13", started.getStringExtra("DEVICE_ADDRESS"));
	}

	@Test
	public void clickedMeterIsLookedUpThenOpened() {
		DeviceScanActivity scan = loggedinplain();
		exec("delete from customer where basetable_id = 'BT888'",
				"insert into customer(watermeter_mac,watermeter_logic,basetable_id) values (conv('123456789014',16,10),'123456789014','BT888')");
		// The customer id is taken from the query result's text by keeping only its digits.
		int id = Integer.parseInt(commondata("select id from customer where basetable_id = 'BT888'", "id").obj.toString()
				.replaceAll("[^0-9]", ""));
		scanned(scan, "12:34:56:78:90:14", "B000123456789014", -60, advert(1, 1, 2));
		((ListView) scan.findViewById(R.id.lv_scanmeter)).performItemClick(null, 0, 0);
		// The lookup finishes off the main thread, and the control screen is started through the
		// application, so the test polls there.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(DeviceControlActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("B000123456789014", started.getStringExtra("DEVICE_NAME"));
		assertEquals("12:34:56:78:90:14", started.getStringExtra("DEVICE_ADDRESS"));
		assertEquals("BT888", started.getStringExtra("DEVICE_BASEID"));
		assertEquals(id, started.getIntExtra("DEVICE_ID", -1));
	}

	@Test
	public void savedLanguageIsTheOneShown() {
		// The languagexm and countryxm preferences choose the locale the screen is shown in at
		// launch.
		app.getSharedPreferences("SP", 0).edit().putString("languagexm", "en").putString("countryxm", "").commit();
		assertEquals("Add", textOf(launch().get(), R.id.device_add));
		app.getSharedPreferences("SP", 0).edit().putString("languagexm", "zh").putString("countryxm", "CN").commit();
		assertEquals("添加", textOf(launch().get(), R.id.device_add));
	}

	@Test
	public void barcodeScreenScansAndMakesQrCodes() throws Exception {
		DeviceScanActivity scan = launch().get();
		shadowOf(app).clearNextStartedActivities();
		text(scan, R.id.edt_mac_addr, "B000123456789012");
		click(scan, R.id.code_add);
		BarCodeTestActivity bc = Robolectric.buildActivity(BarCodeTestActivity.class,
				shadowOf(scan).getNextStartedActivity()).setup().get();
		assertEquals("B000123456789012", textOf(bc, R.id.et_qr_string));
		click(bc, R.id.btn_add_qrcode);
		Bitmap bmp = ((BitmapDrawable) ((ImageView) bc.findViewById(R.id.iv_qr_image)).getDrawable()).getBitmap();
		int[] px = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		BinaryBitmap bin = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)));
		// Decoding the generated bitmap with ZXing checks that the QR code holds the typed text.
		assertEquals("B000123456789012", new QRCodeReader().decode(bin).getText());

		scanCode(bc, R.id.btn_scan_barcode, "XYZ");
		assertEquals("XYZ", textOf(bc, R.id.tv_scan_result));

		// Started without an intent extra, the text field is empty, so making a code shows the
		// must-not-be-empty toast and sets no image.
		BarCodeTestActivity empty = Robolectric.buildActivity(BarCodeTestActivity.class).setup().get();
		click(empty, R.id.btn_add_qrcode);
		assertToast(empty, R.string.str_infoinput_nonull);
		assertNull(((ImageView) empty.findViewById(R.id.iv_qr_image)).getDrawable());
	}
}
