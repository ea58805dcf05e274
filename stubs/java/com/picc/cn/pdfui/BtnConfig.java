package com.picc.cn.pdfui;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Stand-in for the vendored reader's back button description, read from the call's backBtn
 * object ({title, size, marginLeft, marginTop, bg, color}; sizes in dp, colours as css) and passed
 * to DocumentActivity as an intent extra.
 */
public class BtnConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	public String title;
	public int size;
	public int marginLeft;
	public int marginTop;
	public int bgColor;
	public int titleColor;

	public BtnConfig(UZModuleContext uzContext) {
		JSONObject backBtn = uzContext.optJSONObject("backBtn");
		if (backBtn == null) {
			backBtn = new JSONObject();
		}
		title = backBtn.optString("title", "返回");
		size = backBtn.optInt("size", 40);
		marginLeft = backBtn.optInt("marginLeft", 10);
		marginTop = backBtn.optInt("marginTop", 10);
		bgColor = UZUtility.parseCssColor(backBtn.optString("bg", "#88000000"));
		titleColor = UZUtility.parseCssColor(backBtn.optString("color", "#ffffff"));
	}
}
