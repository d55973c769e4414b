package com.example.bluetoothlegatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardWriteActivityTest extends AppTestBase {

	static final String READER = "12:34:56:78:90:12";
	static final String LOGIC = "123456789015";

	@Before
	public void plainProfile() {
		Myapplication.setisotherop(0);
		Myapplication.setisfirstcharge(0);
	}

	/** A customer with its meter: 50 tons charged, 10 exchanged, 2 at month start, meter at 123.45, rate 100. */
	void customer(String logic) {
		exec("delete from customer where watermeter_logic = '" + logic + "'",
				"delete from emac.watermeter_info where mac_addr = conv('" + logic + "',16,10)",
				"insert into customer(watermeter_mac,watermeter_logic,charge_id,name,rate,sum_charge_tons,exchange_meter_sum,month_start_ton)"
						+ " values (conv('" + logic + "',16,10),'" + logic + "','C015','Zhang',100,50,1000,200)",
				"insert into emac.watermeter_info(mac_addr,serialno,ton) values (conv('" + logic + "',16,10),'SN015',12345)");
	}

	/** The card write screen as the meter control screen opens it. */
	CardWriteActivity cardwrite(int button, String baseid) {
		Intent intent = new Intent(app, DeviceControlActivity.class).putExtra("DEVICE_ADDRESS", READER)
				.putExtra("DEVICE_BASEID", baseid);
		DeviceControlActivity control = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
		click(control, button);
		Intent started = shadowOf(control).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(CardWriteActivity.class, started).setup().get();
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) {
		waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
		Intent started = shadowOf(from).peekNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	static void back(Activity to, Activity from) {
		ShadowActivity.IntentForResult started = shadowOf(to).getNextStartedActivityForResult();
		shadowOf(to).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	static String result(CardWriteActivity cw) {
		waitFor(cw::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(cw).getResultCode());
		return shadowOf(cw).getResultIntent().getStringExtra("value_01");
	}

	/** Checks the frame's header, check bytes and trailer; gives back the 24-byte command inside it. */
	static byte[] command(String value01, String macaddr) {
		byte[] f = HexUtil.hexStringToBytes(value01);
		assertEquals(34, f.length);
		if (Myapplication.getprofileid() == 0) {// the whole frame is coded with the reader's address
			byte[] key = HexUtil.hexStringToBytes(READER.replace(":", "").substring(4));
			for (int i = 0, j = 3; i < 34; i++, j = j == 0 ? 3 : j - 1)
				f[i] ^= key[j];
		}
		assertEquals("7F7F7F", HexUtil.encodeHexStrByLength(f, 3));
		assertEquals("6F6F6F", HexUtil.encodeHexStr(f).substring(62));
		assertEquals((byte) 0xAA, f[29]);
		assertEquals(HexUtil.calc_crc(f, 3, 29), f[30]);
		byte[] cmd = new byte[24];
		System.arraycopy(f, 3, cmd, 0, 24);
		byte[] mac = HexUtil.hexStringToBytes(macaddr);
		for (int i = 1; i <= 15; i++)
			cmd[i] ^= mac[(i - 1) % 4];
		assertEquals(HexUtil.calc_crc(cmd, 1, 23), cmd[23]);
		return cmd;
	}

	static int int32(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	@Test
	public void queryFillsTheReadingsAndTheFrameIsWritten() {
		loggedinplain();
		customer(LOGIC);
		CardWriteActivity cw = cardwrite(R.id.device_writecard, LOGIC);
		click(cw, R.id.cw_btnQry12);
		waitFor(() -> !textOf(cw, R.id.cw_edtSyncTon).isEmpty());
		assertEquals("42.00", textOf(cw, R.id.cw_edtSyncTon));
		assertEquals("123.45", textOf(cw, R.id.cw_edtTon));
		assertEquals(LOGIC, textOf(cw, R.id.cw_edtChangeAddr));

		check(cw, R.id.cw_chkTon);
		text(cw, R.id.cw_edtTon, "");
		click(cw, R.id.cw_write_ok);
		assertTrue(ShadowToast.showedToast("初始读数输入不正确!"));
		assertFalse(cw.isFinishing());

		text(cw, R.id.cw_edtTon, "123.45");
		check(cw, R.id.cw_chkSyncTon);
		check(cw, R.id.cw_chktipctrl);
		check(cw, R.id.cw_chkReboot);
		click(cw, R.id.cw_write_ok);
		byte[] cmd = command(result(cw), LOGIC);
		assertEquals(0x68, cmd[0]);
		assertEquals(0x08 | 0x02 | 0x40 | 0x04, cmd[1] & 0xff);
		assertEquals(12345, int32(cmd, 4));
		assertEquals(4200, int32(cmd, 8));
		assertEquals(2, cmd[22]);
		assertEquals("159078563412", HexUtil.encodeHexStr(cmd).substring(32, 44));
	}

	@Test
	public void queryChecksTheAddressFirst() {
		Myapplication.setprofileid(3);
		CardWriteActivity cw = cardwrite(R.id.device_writecard, "");
		click(cw, R.id.cw_btnQry12);
		assertEquals("未输入地址!", toast());
		text(cw, R.id.cw_edtBaseID11, "1234");
		click(cw, R.id.cw_btnQry12);
		assertEquals("1234是错误地址", toast());
		// the profile's common address needs no query; the card takes the pass-through header of the card settings
		text(cw, R.id.cw_edtBaseID11, "050505050505");
		click(cw, R.id.cw_btnQry12);
		assertEquals("050505050505通用账户无须查询...", toast());
		CardConfigActivity cc = Robolectric.buildActivity(CardConfigActivity.class).setup().get();
		check(cc, R.id.cc_chk_other_op);
		click(cc, R.id.config_ok);
		click(cw, R.id.cw_write_ok);
		assertEquals(0x67, command(result(cw), "050505050505")[0]);
	}

	@Test
	public void customerSelectPicksTheCustomer() {
		loggedinplain();
		customer(LOGIC);
		CardWriteActivity cw = cardwrite(R.id.device_writecard, "");
		click(cw, R.id.cw_btnSelect);
		CustomerQueryActivity cq = next(cw, CustomerQueryActivity.class);
		check(cq, R.id.chk_Id_P);
		text(cq, R.id.et_Id_P, LOGIC);
		click(cq, R.id.ok);
		back(cw, cq);
		waitFor(() -> "SN015".equals(textOf(cw, R.id.cw_edtBaseID11)));
		assertTrue(toast().startsWith("水表选取成功:"));
	}

	@Test
	public void chargeButtonChargesTheQueriedCustomer() {
		String logic15 = "000123456789016";// the 15-character form of a logic address
		loggedinplain();
		customer(logic15);
		CardWriteActivity cw = cardwrite(R.id.device_writecard, logic15);
		click(cw, R.id.cw_btnQry12);
		waitFor(() -> !textOf(cw, R.id.cw_edtSyncTon).isEmpty());
		text(cw, R.id.cw_edtChargeMoney, "30");
		click(cw, R.id.cw_btnCharge);
		byte[] cmd = command(result(cw), logic15.substring(3));
		assertEquals(0x10 | 0x40, cmd[1]);
		assertEquals(7200, int32(cmd, 8));
	}

	@Test
	public void chargeNeedsACustomerAndAnAmount() {
		CardWriteActivity cw = cardwrite(R.id.device_writecard, "");
		click(cw, R.id.cw_btnCharge);
		assertEquals("未选择水表或未填充值金额！", toast());
	}

	@Test
	public void newAccountAddsMeterAndCustomerAndGivesTheFrame() {
		loggedinplain();
		CardWriteActivity cw = cardwrite(R.id.device_writecard, "");
		click(cw, R.id.cw_btnaccount);
		AccountInfoActivity ai = next(cw, AccountInfoActivity.class);
		String logic = textOf(ai, R.id.aiet_Id_P);
		assertTrue(logic, logic.matches("10001\\d{7}"));
		Spinner groups = (Spinner) ai.findViewById(R.id.aispin_priceitem);
		waitFor(() -> groups.getAdapter() != null);
		assertEquals("standard", groups.getSelectedItem());
		text(ai, R.id.aiet_FirstName, "Li");
		click(ai, R.id.aiok);
		waitFor(ai::isFinishing);
		back(cw, ai);
		byte[] cmd = command(result(cw), logic);
		assertEquals(0x67, cmd[0]);
		assertEquals(0x80 | 0x10, cmd[1] & 0xff);
		assertTrue(commondata("select a.name from customer as a inner join emac.watermeter_info as b on (a.watermeter_mac = b.mac_addr)"
				+ " where b.vendor_id = 1 and b.company_id = 1 and a.watermeter_logic = '" + logic + "'", "name").obj.toString()
				.contains("Li"));

		DeviceScanActivity vendor = loggedin(R.id.radiobutton2, "vendor", "vendor123", "vd1");
		CardWriteActivity cw2 = cardwrite(R.id.device_writecard, "");
		click(cw2, R.id.cw_btnaccount);
		assertEquals("普通用户才能开户!", toast());
		vendor.finish();
	}

	@Test
	public void newAccountRefusesBadInput() {
		// the payment groups can't be read: no one is logged in yet
		AccountInfoActivity ai = Robolectric.buildActivity(AccountInfoActivity.class,
				new Intent().putExtra("WMMacAddr", "100010000001").putExtra("OPState", 1)).setup().get();
		waitFor(() -> toast() != null);
		loggedinplain();
		text(ai, R.id.aiet_money, "");
		click(ai, R.id.aiok);
		assertToast(ai, R.string.msg_invalid_value);
		text(ai, R.id.aiet_money, "0");
		text(ai, R.id.aiet_Id_P, "10001XYZ");
		click(ai, R.id.aiok);
		assertEquals("地址参数不正确", toast());
		text(ai, R.id.aiet_Id_P, "100010000001");
		click(ai, R.id.aiok);
		assertEquals("存在参数空", toast());
		assertFalse(ai.isFinishing());
	}

	@Test
	public void accountChargeRunsTheChargeAndGivesTheFrame() {
		loggedinplain();
		customer(LOGIC);
		CardWriteActivity cw = cardwrite(R.id.device_accountcharge, LOGIC);
		AccountInfoActivity ai = next(cw, AccountInfoActivity.class);
		waitFor(() -> "Zhang".equals(textOf(ai, R.id.aiet_FirstName)));
		assertEquals("C015", textOf(ai, R.id.aiet_charge_id));
		text(ai, R.id.aiet_money, "30");
		click(ai, R.id.aiok);
		back(cw, ai);
		byte[] cmd = command(result(cw), LOGIC);
		assertEquals(0x68, cmd[0]);
		assertEquals(0x10 | 0x40, cmd[1]);
		assertEquals(7200, int32(cmd, 8));
		assertTrue(commondata("select sumcharge from customer where watermeter_logic = '" + LOGIC + "'", "sumcharge").obj
				.toString().contains("30.00"));
	}
}
