package com.example.bluetoothlegatt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest extends AppTestBase {

	@Test
	public void launcherStartsLoginForResult() {
		DeviceScanActivity scan = launch().get();
		ShadowActivity.IntentForResult started = shadowOf(scan).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.requestCode);
	}
}
