package com.picc.cn.pdfui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Stand-in for the vendored MuPDF page adapter: one item a page of the core. Pages are not drawn;
 * each page's view is a plain white sheet with its number.
 */
public class PageAdapter extends BaseAdapter {
	private final Context context;
	private final MuPDFCore core;

	public PageAdapter(Context context, MuPDFCore core) {
		this.context = context;
		this.core = core;
	}

	@Override
	public int getCount() {
		return core.countPages();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView page = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		page.setBackgroundColor(Color.WHITE);
		page.setTextColor(Color.DKGRAY);
		page.setGravity(Gravity.CENTER);
		page.setText((position + 1) + " / " + getCount());
		return page;
	}
}
