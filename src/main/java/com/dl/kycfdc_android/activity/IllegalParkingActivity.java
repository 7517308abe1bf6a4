/*
 * Lets the user report an illegally parked bike by giving a bike code, an optional note and an
 * optional cropped photo, then submits the report to the server. The bike code arrives through
 * setillegalParkingView, which another screen calls through the static illegalParkingActivity
 * reference; this instance sets that reference in initView and clears it in onDestroy. A photo
 * goes through the Album picker (or the camera followed by a gallery preview) and then the Durban
 * cropper, whose output becomes file. On submit with a photo, uploadfileThread runs first and its
 * success posts message 3, which makes handler start errorThread; without a photo errorThread runs
 * at once. Both network callbacks report only through handler, which closes the loading dialog and
 * then shows a toast or finishes.
 */
package com.dl.kycfdc_android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.tool.DialogUtils;
import com.dl.kycfdc_android.tool.PreferenceClass;
import com.dl.kycfdc_android.url.HttpURL;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.durban.Controller;
import com.yanzhenjie.durban.Durban;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class IllegalParkingActivity extends BaseActivity {

	private Button buttonOk;
	private EditText editText;
	private ImageView imageBack;
	private TextView textScan;
	/**
	 * ManualActivity calls setillegalParkingView through this reference when it is started with
	 * "illegal" under "activity"; it is null whenever no instance is alive.
	 */
	public static IllegalParkingActivity illegalParkingActivity;

	/**
	 * Bike code to report; the empty string means none has been given yet, and submitting is
	 * refused while it stays empty.
	 */
	private String bickCode;
	
	// 上传后返回的图片地址
	private String url;
	private ImageView imageYiJian;
	
	private final int CHOOSE_PICTURE = 0;
	private final int TAKE_PICTURE = 1;
	/**
	 * Request codes that onActivityResult dispatches on; each step of the pick, preview and crop
	 * chain starts the next step under its own code.
	 */
	private final int HEAD_PORTRAIT_ALBUM = 999;
	private final int HEAD_PORTRAIT_CAMERA_FEEDBACK = 555;
	private final int HEAD_PORTRAIT_CAMERA = 666;
	private final int HEAD_PORTRAIT_CUT = 200;

	//图片的存放
	private File file;

	/**
	 * Created just before every request and closed by handler on every message it receives.
	 */
	private Dialog loadDialog;
	
	/**
	 * 扫描入口布局
	 */
	private LinearLayout linearScan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_illegal_parking);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		illegalParkingActivity = null;
	}
	
	private void initView() {
		
		// Starts empty so that a submit tap before any code arrives only shows the toast.
		bickCode = "";
		
		illegalParkingActivity = this;
		
		textScan = (TextView) findViewById(R.id.text_scan);
		
		buttonOk = (Button) findViewById(R.id.button_ok);
		editText = (EditText) findViewById(R.id.edit_text);
		imageBack = (ImageView) findViewById(R.id.image_back);
		linearScan = (LinearLayout) findViewById(R.id.linear_scan);
		imageYiJian = (ImageView) findViewById(R.id.image_yijian);
		
		buttonOk.setOnClickListener(this);
		imageBack.setOnClickListener(this);
		linearScan.setOnClickListener(this);
		imageYiJian.setOnClickListener(this);
		
		// Stays disabled until setillegalParkingView receives a non-empty code.
		buttonOk.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The submit path chosen here decides whether the photo upload runs before the report or
		// is skipped.
		case R.id.button_ok:
			// 提交违停信息
			// 参数：bike_qr,fault_code:故障原因代号,mark,url
			
			if (!bickCode.equals("")) {
				// 有图片时先上传图片
				if (file!=null&&!file.equals("")) {
					try {
						// The loading dialog comes before the request so handler has one to close,
						// whatever the result.
						loadDialog = DialogUtils.createLoadingDialog(this, "加载中...");
						uploadfileThread(file);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else {
					loadDialog = DialogUtils.createLoadingDialog(this, "加载中...");
					errorThread();
				}
			}else {
				Toast.makeText(this, "请扫描车辆二维码或者手动输入正确编号", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.image_back:
			finish();
			break;
		case R.id.linear_scan:
			// 跳转至扫描界面
			Intent intentScanning = new Intent(this, ScanningActivity.class);
			// ManualActivity routes a typed code back to setillegalParkingView when it receives
			// this same "illegal" value under "activity".
			intentScanning.putExtra("activity", "illegal");
			startActivity(intentScanning);
    	break;
		case R.id.image_yijian:
			showChoosePicDialog();
    	break;
		default:
			break;
		}
		
	}

	// 调用相机和本地图库
	private void showChoosePicDialog() {
		// Bottom-anchored, untitled dialog with two choices: customer_haerbin opens the gallery
		// and customer_dalian opens the camera.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
		window.setBackgroundDrawableResource(android.R.color.transparent); // 透明背景
		dialog.setContentView(R.layout.photograph_dialog);
		TextView customerHaerbin = (TextView) window.findViewById(R.id.customer_haerbin);
		TextView customerDalian = (TextView) window.findViewById(R.id.customer_dalian);
		customerHaerbin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
						// Single-choice picker in two columns with its own camera button turned
						// off; the chosen path comes back under HEAD_PORTRAIT_ALBUM.
						Album.albumRadio(IllegalParkingActivity.this) // 参数是Activity或者Fragment。
								.title("图库")
								.columnCount(2) // 比如两列。
								.camera(false)
								.start(HEAD_PORTRAIT_ALBUM);
						dialog.dismiss();
			}
		});
		customerDalian.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The captured photo comes back under HEAD_PORTRAIT_CAMERA and is previewed before
				// cropping.
				Album.camera(IllegalParkingActivity.this) // 参数是Activity或者Fragment。
				.start(HEAD_PORTRAIT_CAMERA);
		dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gallery route: ALBUM, then setDurban, then CUT. Camera route: CAMERA, then a gallery
		// preview, then CAMERA_FEEDBACK, then setDurban, then CUT. A result other than RESULT_OK
		// stops the chain and leaves file as it was.
		switch (requestCode) {
		case HEAD_PORTRAIT_ALBUM:
			if (resultCode == RESULT_OK) {
				// 有图片选中之后会返回这个值。
				ArrayList<String> pathList = Album.parseResult(data);
				// 调用下一步，剪裁图片
				setDurban(pathList);
			}
			break;

			case HEAD_PORTRAIT_CUT:
				if(resultCode == RESULT_OK){
					ArrayList<String> mImageList = Durban.parseResult(data);
					Log.d("IllegalParking", "image path: " + mImageList.get(0));
					// Only the first cropped path is kept; file is set even if the path is missing
					// on disk, but the preview is loaded only when it exists.
					file = new File(mImageList.get(0));
					if (file.exists()) {
						Uri fileUri = Uri.fromFile(file);
						Glide.with(IllegalParkingActivity.this).load(fileUri).error(R.drawable.head_portrait).into(imageYiJian);
					}
				}
				break;
			case HEAD_PORTRAIT_CAMERA_FEEDBACK:
				if(resultCode == RESULT_OK){
					ArrayList<String> mImageList = Album.parseResult(data);
					setDurban(mImageList);
				}
				break;
				case HEAD_PORTRAIT_CAMERA:
					if(resultCode == RESULT_OK){
						ArrayList<String> pathList = Album.parseResult(data);
						// Shows the captured photo as already checked; confirming it returns under
						// HEAD_PORTRAIT_CAMERA_FEEDBACK, which sends it on to cropping.
						Album.gallery(IllegalParkingActivity.this) // 参数是Activity或者Fragment。
						.checkedList(pathList) // 选中状态的图片路径集合。
						.currentPosition(0) // 当前显示的图片位置。
						.checkFunction(true) // 是否显示多选图片的功能选项按钮。
						.start(HEAD_PORTRAIT_CAMERA_FEEDBACK);
				}
				break;
		}

	}
	
	/**
	 * Crops only the first path, so the list must not be empty. Output is a square (1:1) JPEG of
	 * at most 150 by 150 pixels at quality 90, written to the Cfmbike folder on external storage
	 * and returned under HEAD_PORTRAIT_CUT.
	 */
	public void setDurban(ArrayList<String> pathList){
		Durban.with(this)
				// 标题。
				.title("图片处理")
				// 需要剪切的图片列表。
				.inputImagePaths(pathList.get(0))
				// 图片保存目录。
				.outputDirectory(Environment.getExternalStorageDirectory() + "/Cfmbike/")
				// 输出图片大小，如果不设定会不会压缩图片，也不会缩放。
				.maxWidthHeight(150, 150)
				// 剪切框的宽高比例。
				.aspectRatio(1,1)
				.compressFormat(Durban.COMPRESS_JPEG)
				.compressQuality(90)
				.gesture(Durban.GESTURE_ALL)
				.controller(Controller.newBuilder().enable(false).rotation(true).rotationTitle(true).scale(true).scaleTitle(true).build())
				.requestCode(HEAD_PORTRAIT_CUT)
				.start();
	}

	/**
	 * 处理图片上传与违停提交的结果
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// Runs on the main thread. Message 1 shows msg.obj as a toast when it is present; 2
		// reports success and closes the screen; 3 means the photo upload succeeded and the report
		// must now be sent.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Closed for every message, so message 3 below has to open a fresh dialog for the
			// second request.
			if(loadDialog!=null){
				DialogUtils.closeDialog(loadDialog);
			}
			switch (msg.what){
				case 1:
					if (msg.obj!=null){
						Toast.makeText(IllegalParkingActivity.this, msg.obj.toString(),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					Toast.makeText(IllegalParkingActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
					finish();
					break;
				case 3:
					loadDialog = DialogUtils.createLoadingDialog(IllegalParkingActivity.this, "加载中...");
					errorThread();
					break;
				default:
					break;

			}
		}
	};

	/**
	 * 上传图片
	 * @throws Exception
	 */
	public void uploadfileThread(File file)  throws Exception
	{
		// Multipart form: the image as part "file" with file name "head_image", plus file_type "2"
		// and the stored token.
		String requestUrl = HttpURL.URL_COMM + HttpURL.URL_UPLOAD_FILE;
		final OkHttpClient client = new OkHttpClient();
		RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
		RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("file", "head_image", fileBody)
				.addFormDataPart("file_type", "2")
				.addFormDataPart("token", PreferenceClass.getInstance(this).getToken(""))
				.build();
		Request request = new Request.Builder()
				.url(requestUrl)
				.post(requestBody)
				.build();
		Call call = client.newCall(request);
		// enqueue returns at once and runs the callbacks off the main thread, which is why every
		// result reaches the UI through handler.
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				handler.obtainMessage(1, "网络异常").sendToTarget();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Reads the whole response body as text before it is parsed as JSON.
				String str = response.body().string();
				Log.e("IllegalParking", str);
				try {
					JSONObject jsonObject = new JSONObject(str);
					String code = jsonObject.optString("state");
					// A state equal to HttpURL.URL_ISOK means success; any other state shows the
					// server's state_info text.
					if (code.equals(HttpURL.URL_ISOK)) {
						JSONObject jsonObject1 = jsonObject.getJSONObject("data");
						// The returned address has quotes, backslashes and square brackets
						// stripped. For example ["a\/b.jpg"] loses its quotes to give [a\/b.jpg],
						// its backslash to give [a/b.jpg], and its brackets to give a/b.jpg. A
						// literal "null" or an empty string is left untouched.
						url = jsonObject1.getString("url");
						if (!url.equals("null") && !url.equals("")) {
							// 去掉返回地址中的引号、反斜杠和方括号
							url = url.replaceAll("\"", "");
							url = url.replace("\\", "");
							url = url.replaceAll("[\\[\\]]", "");
						}
						Log.e("IllegalParking", url);
						// Chains on to the report submission through handler's case 3.
						handler.sendEmptyMessage(3);
					}else {
						handler.obtainMessage(1, jsonObject.optString("state_info")).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.obtainMessage(1, "网络异常").sendToTarget();
				}
			}
		});
	}
	
	/**
	 * 提交违停上报
	 */
	private void errorThread(){
		// JSON body: token, bike_qr, a fixed fault_code, mark (the note or an empty string) and
		// url when an upload produced one.
		String requestUrl = HttpURL.URL_COMM + HttpURL.URL_BIKE_FAULTREPORT;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("token", PreferenceClass.getInstance(this).getToken(""));// 令牌
			jsonObject.put("bike_qr", bickCode);// 车辆编号
			jsonObject.put("fault_code", "11");// 故障代码
			if (editText.getText()!=null&&!editText.getText().equals("")) {
				jsonObject.put("mark", editText.getText().toString());
			}else {
				jsonObject.put("mark", "");
			}
			// The url is sent only when the upload returned a non-empty value other than the
			// literal "null".
			if (!url.equals("")&&!url.equals("null")) {
				jsonObject.put("url", url);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		
		OkHttpClient client = new OkHttpClient();
		MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		RequestBody body = RequestBody.create(JSON, jsonObject.toString());
		Request request = new Request.Builder()
				.url(requestUrl)
				.post(body)
				.build();
		Call call = client.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				handler.obtainMessage(1, "网络异常").sendToTarget();
			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String str = response.body().string();
				Log.e("http~~~errorThread", str);
				try {
					JSONObject jsonObject = new JSONObject(str);
					String code = jsonObject.optString("state");
					// Success posts message 2, which shows a toast and closes the screen.
					if (code.equals(HttpURL.URL_ISOK)) {
						handler.sendEmptyMessage(2);
					}else {
						handler.obtainMessage(1, jsonObject.optString("state_info")).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.obtainMessage(1, "网络异常").sendToTarget();
				}
			}
		});
	}
	
	/**
	 * A non-empty code is stored, the scan label is shown and the submit button turns orange and
	 * becomes enabled. An empty code hides the label, grays and disables the button and shows an
	 * error toast, but does not clear an earlier stored code.
	 */
	public void setillegalParkingView(String bickCode){
		if (!bickCode.equals("")) {
			this.bickCode = bickCode;
			textScan.setVisibility(View.VISIBLE);
			buttonOk.setBackgroundResource(R.color.orange);
			buttonOk.setEnabled(true);
		}else {
			textScan.setVisibility(View.GONE);
			buttonOk.setBackgroundResource(R.color.gray);
			buttonOk.setEnabled(false);
			Toast.makeText(this, "车辆编号有误", Toast.LENGTH_SHORT).show();
		}
	}
	
}
