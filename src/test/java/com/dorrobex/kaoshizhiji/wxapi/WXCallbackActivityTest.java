/*
 * Launches the two callback activities of the wxapi package through Robolectric, each with an
 * intent carrying the int extra "_wxapi_command_type", and checks that each finishes right after
 * setup. The sign-in entry keeps the intent it was started with, and the pay entry sets
 * RESULT_CANCELED with a "paid" extra of false.
 */
package com.dorrobex.kaoshizhiji.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivityTest {

	@Test
	public void signInCallbackOpensFromItsIntentAndCloses() {
		Intent intent = new Intent().putExtra("_wxapi_command_type", 1);
		Activity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(1, activity.getIntent().getIntExtra("_wxapi_command_type", 0));
	}

	@Test
	public void paymentCallbackAnswersUnpaidAndCloses() {
		Intent intent = new Intent().putExtra("_wxapi_command_type", 5);
		Activity activity = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// The default of true makes this fail if the extra is absent, so it proves "paid" was set,
		// and set to false.
		assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("paid", true));
	}
}
