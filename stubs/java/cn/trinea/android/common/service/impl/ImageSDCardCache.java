// Stand-in for the trinea common library's ImageSDCardCache: images fetched over HTTP into files under the app's
// cache folder; which url lies in which file is kept in SharedPreferences under a tag.
package cn.trinea.android.common.service.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import cn.trinea.android.common.entity.FailedReason;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageSDCardCache {

	/** Told what happens to each get; the success and failure calls come on the main thread. */
	public interface OnImageSDCallbackListener extends Serializable {
		void onPreGet(String imageUrl, View view);

		void onGetNotInCache(String imageUrl, View view);

		void onGetSuccess(String imageUrl, String imagePath, View view, boolean isInCache);

		void onGetFailed(String imageUrl, String imagePath, View view, FailedReason failedReason);
	}

	/**
	 * Keeps every pair with no size limit and never deletes a file, whereas the library's cache is
	 * built with a maximum size.
	 */
	private final Map<String, String> files = new ConcurrentHashMap<String, String>();
	private OnImageSDCallbackListener listener;
	private Context context;

	public void setOnImageSDCallbackListener(OnImageSDCallbackListener listener) {
		this.listener = listener;
	}

	/** A cached file answers at once; otherwise the image is downloaded off the main thread. */
	public void get(final String imageUrl, final View view) {
		final OnImageSDCallbackListener l = listener;
		String path = imageUrl == null ? null : files.get(imageUrl);
		if (path != null && new File(path).isFile()) {
			if (l != null) l.onGetSuccess(imageUrl, path, view, true);
			return;
		}
		if (l != null) {
			l.onGetNotInCache(imageUrl, view);
			l.onPreGet(imageUrl, view);
		}
		Context c = view != null ? view.getContext() : context;
		final File dir = c == null ? null : new File(c.getCacheDir(), "image_sdcard_cache");
		// Each miss runs on a new thread of its own, whereas the library's cache runs gets on a
		// thread pool.
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = null;
				Throwable error = null;
				try {
					if (dir == null || imageUrl == null) throw new IOException("no cache folder or url");
					file = new File(dir, Integer.toHexString(imageUrl.hashCode()));
					download(imageUrl, dir, file);
					files.put(imageUrl, file.getAbsolutePath());
				} catch (Exception e) {
					error = e;
				}
				final String path = file == null ? null : file.getAbsolutePath();
				final FailedReason reason = error == null ? null : new FailedReason(error);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (l == null) return;
						if (reason == null) l.onGetSuccess(imageUrl, path, view, false);
						else l.onGetFailed(imageUrl, path, view, reason);
					}
				});
			}
		}).start();
	}

	private static void download(String imageUrl, File dir, File file) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(imageUrl).openConnection();
		con.setConnectTimeout(10000);
		con.setReadTimeout(10000);
		try {
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + con.getResponseCode() + " for " + imageUrl);
			}
			dir.mkdirs();
			File tmp = new File(dir, file.getName() + ".part");
			InputStream in = con.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
			} finally {
				out.close();
				in.close();
			}
			if (!tmp.renameTo(file)) throw new IOException("cannot write " + file);
		} finally {
			con.disconnect();
		}
	}

	/** Restores the url to file pairs kept under tag, skipping files that are gone. */
	public void initData(Context context, String tag) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		for (Map.Entry<String, ?> e : context.getSharedPreferences(tag, Context.MODE_PRIVATE).getAll().entrySet()) {
			if (e.getValue() instanceof String && new File((String) e.getValue()).isFile()) {
				files.put(e.getKey(), (String) e.getValue());
			}
		}
	}

	/** Keeps the current url to file pairs under tag. */
	public void saveDataToDb(Context context, String tag) {
		SharedPreferences.Editor editor = context.getSharedPreferences(tag, Context.MODE_PRIVATE).edit().clear();
		for (Map.Entry<String, String> e : files.entrySet()) {
			editor.putString(e.getKey(), e.getValue());
		}
		editor.commit();
	}
}
