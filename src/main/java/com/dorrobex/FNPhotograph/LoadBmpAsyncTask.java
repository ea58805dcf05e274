/*
 * Shows an image file in an ImageView via Glide, with an optional progress bar. The background
 * step only records the first path argument and returns null. onPostExecute, on the main thread,
 * then hands that path to Glide, which loads it resized to 720 by 1280 and center-cropped, and
 * hides the bar.
 */
package com.dorrobex.FNPhotograph;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;

public class LoadBmpAsyncTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView showImage;
	private ProgressBar pb;
	private String path;
	private Context mContext;
	
	public LoadBmpAsyncTask(ImageView showImage,
			ProgressBar pb) {
		this.showImage = showImage;
		this.pb = pb;
	}
	
	public LoadBmpAsyncTask(Context context, ImageView showImage) {
		this.showImage = showImage;
		this.mContext = context;
	}

	@Override
	protected void onPreExecute() {
		if (pb != null) {
			pb.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		if (showImage != null) {
			Glide.with(mContext).load(path).override(720, 1280).centerCrop().into(showImage);
		}
		if (pb != null) {
			pb.setVisibility(View.GONE);
		}
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		if (params != null && params.length > 0) {
			path = params[0];
		}
		return null;
	}

}
