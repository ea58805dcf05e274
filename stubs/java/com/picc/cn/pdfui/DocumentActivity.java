package com.picc.cn.pdfui;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.uzmap.pkg.uzkit.UZUtility;

/**
 * Stand-in for the vendored full-screen reader: shows the intent's file in a ReaderView at its
 * "page" extra (0-based), with the back button that the "backBtn" BtnConfig extra describes, when
 * there is one. Its layout is built in code.
 */
public class DocumentActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.DKGRAY);
		Uri uri = getIntent().getData();
		if (uri != null && uri.getPath() != null) {
			MuPDFCore core = new MuPDFCore(uri.getPath());
			ReaderView reader = new ReaderView(this);
			reader.setAdapter(new PageAdapter(this, core));
			reader.setDisplayedViewIndex(getIntent().getIntExtra("page", 0));
			reader.resetupChildren();
			root.addView(reader, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		BtnConfig config = (BtnConfig) getIntent().getSerializableExtra("backBtn");
		if (config != null) {
			Button back = new Button(this);
			back.setText(config.title);
			back.setTextColor(config.titleColor);
			back.setBackgroundColor(config.bgColor);
			back.setPadding(0, 0, 0, 0);
			back.setMinWidth(0);
			back.setMinHeight(0);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(UZUtility.dipToPix(config.size * 2), UZUtility.dipToPix(config.size), Gravity.TOP | Gravity.LEFT);
			params.leftMargin = UZUtility.dipToPix(config.marginLeft);
			params.topMargin = UZUtility.dipToPix(config.marginTop);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			root.addView(back, params);
		}
		setContentView(root);
	}
}
