/*
 * Downloads an image on a background thread and passes it to DisplayUtil to be compressed and
 * saved; a failed download is reported to a Handler. doInBackground builds a URL from the first
 * parameter with ImageUtils.toImageUrl, then fetches and decodes the image with loadBitmap.
 * onPostExecute runs on the main thread and sends message 1110 only when the result is false.
 */
package com.jalrarex.chufaba.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;

import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BitmapLoadTask extends AsyncTask<String, Integer, Boolean> {

	private Context context;
	private Handler handler;

	public BitmapLoadTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Returns null on any failure: a bad URL, a connection error, or data that BitmapFactory
	 * cannot decode. Callers treat null as failure.
	 */
	public static Bitmap loadBitmap(String url) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		try {
			URL myFileUrl = new URL(url);
			conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return loadAndCache(params);
	}

	protected Boolean loadAndCache(String... params) {
		String url = ImageUtils.toImageUrl(params[0], false);
		Bitmap bitmap = loadBitmap(url);
		// On a failed download the method returns false before saving, and that result triggers
		// the message in onResult.
		if (bitmap == null) {
			return false;
		}
		DisplayUtil.compressAndSaveBitmap(context, bitmap, 500, handler, 1000);
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onResult(result);
	}

	protected void onResult(Boolean result) {
		if (!result) {
			handler.sendEmptyMessage(1110);
		}
	}

}
