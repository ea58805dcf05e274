package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the payment service's callback screen: it takes the callback intent and closes,
 * always answering unpaid. Payment itself is not rebuilt.
 */
public class AbsWXPayCallbackActivity extends Activity {
	public static final String EXTRA_PAID = "paid";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent answer = new Intent(getIntent());
		answer.putExtra(EXTRA_PAID, false);
		setResult(RESULT_CANCELED, answer);
		finish();
	}
}
