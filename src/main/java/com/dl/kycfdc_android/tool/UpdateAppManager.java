/*
 * Downloads an update file and then launches the package installer. showDownloadDialog is the
 * entry point: it creates the dialog and progress views that the handler later uses, then starts
 * an OkHttp call. The OkHttp callback runs off the UI thread and reports only through messages to
 * the handler. The handler updates the views, dismisses the dialog, and either starts the
 * installer or shows a toast.
 */
package com.dl.kycfdc_android.tool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dl.kycfdc_android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a new app version into app storage with a progress dialog, then hands the file to
 * the package installer. Message 1 carries the percent, 2 means done, 3 failed.
 */
public class UpdateAppManager {

	private final Context context;
	private final String downloadUrl;
	private final File apkFile;
	private AlertDialog dialog;
	private ProgressBar progressBar;
	private TextView textProgress;

	public UpdateAppManager(Context context, String downloadUrl) {
		this.context = context;
		this.downloadUrl = downloadUrl;
		File dir = context.getExternalFilesDir(null);
		// If getExternalFilesDir returns null, internal storage is used instead. The file name is
		// fixed, so each download overwrites the previous one.
		apkFile = new File(dir != null ? dir : context.getFilesDir(), "update.apk");
	}

	public void showDownloadDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);
		progressBar = (ProgressBar) view.findViewById(R.id.dialog_update_progress);
		textProgress = (TextView) view.findViewById(R.id.dialog_update_text);
		dialog = new AlertDialog.Builder(context).setTitle("正在更新").setView(view).setCancelable(false).create();
		dialog.show();
		// The download starts only after the views are assigned, because even an immediate failure
		// message dismisses the dialog.
		downloadThread();
	}

	private void downloadThread() {
		Request request = new Request.Builder().url(downloadUrl).build();
		new OkHttpClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				handler.sendEmptyMessage(3);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (!response.isSuccessful()) {
					response.close();
					handler.sendEmptyMessage(3);
					return;
				}
				// contentLength is -1 when the server sends no length. In that case no progress
				// messages go out, and the bar stays at 0 until done.
				long total = response.body().contentLength();
				long sum = 0;
				byte[] buf = new byte[8192];
				// try-with-resources closes both streams, including the body stream, on success
				// and on error.
				try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(apkFile)) {
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
						sum += len;
						if (total > 0) {
							// The product is a long, so large files do not overflow before the
							// division. Example: 4096 of 8192 bytes gives 409600 / 8192 = 50.
							handler.obtainMessage(1, (int) (sum * 100 / total), 0).sendToTarget();
						}
					}
				} catch (IOException e) {
					handler.sendEmptyMessage(3);
					return;
				}
				// Sent only after both streams are closed, so the installer reads a complete file.
				handler.sendEmptyMessage(2);
			}
		});
	}

	/**
	 * Created without a Looper argument, so it binds to the thread that builds the manager; the
	 * view updates here need that to be the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					progressBar.setProgress(msg.arg1);
					textProgress.setText(msg.arg1 + "%");
					break;
				case 2:
					dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// From Android 7 a file: uri may not leave the app; the installer reads it through the FileProvider.
					Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
							? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile)
							: Uri.fromFile(apkFile);
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					// NEW_TASK lets a non-Activity context start the installer, and the read grant
					// lets it open the content uri.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					context.startActivity(intent);
					break;
				case 3:
					dialog.dismiss();
					Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
}
