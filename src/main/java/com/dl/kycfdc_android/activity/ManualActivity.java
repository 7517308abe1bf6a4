/*
 * Lets the user type a bike code into BickView and passes it to the screen named by the "activity"
 * extra: "main" opens GetRidingRecordActivity with the code, while "unlock", "illegal" and
 * "repair" hand it to that screen's static instance and close this one. The same screen works a
 * flashlight by holding a Camera and switching its flash mode to torch or off. The camera is
 * opened once camera permission allows, released in onPause and onDestroy, and reopened in
 * onResume. manualString holds the finished code, and the delete key clears it.
 */
package com.dl.kycfdc_android.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.view.BickView;

public class ManualActivity extends BaseActivity {

	private BickView bickView;
	private String manualString;
	private Button buttonOk;
	
	private ImageView imageBack, imgManual;
	
	/**
	 * Null means no camera is held. It is opened in initView, onRequestPermissionsResult, onResume
	 * or openLightOn, and set back to null by releaseCamera.
	 */
	private Camera mCamera;
	private Camera.Parameters mParameters;
	/**
	 * Tracks whether the torch is on; onPause resets it because releasing the camera turns the
	 * light off.
	 */
	private Boolean isLamp = false;
	
	private String whereActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual);
		initView();
	}

	private void initView() {
		
		manualString = "";
		whereActivity = "";
		whereActivity = getIntent().getStringExtra("activity");
		
		bickView = (BickView) findViewById(R.id.bick_view);
		buttonOk = (Button) findViewById(R.id.button_ok);
		imgManual = (ImageView) findViewById(R.id.img_manual);
		imageBack = (ImageView) findViewById(R.id.image_back);
		bickView.initStyle(R.drawable.edit_num_bg, 12, 1f, R.color.orange, R.color.black, 20);
		bickView.setShowPwd(false);
		
		buttonOk.setOnClickListener(this);
		imgManual.setOnClickListener(this);
		imageBack.setOnClickListener(this);
		
		// 根据来源界面显示按钮文字
		if (whereActivity.equals("main")) {
			buttonOk.setText("立即开锁");
		}else {
			buttonOk.setText("确定");
		}
		
		// Called with the complete code; the orange background only signals readiness, since the
		// button stays clickable either way.
		bickView.setOnTextFinishListener(new BickView.OnTextFinishListener() {
			
			@Override
			public void onFinish(String str) {
				buttonOk.setBackgroundResource(R.color.orange);
				manualString = str;
			}
		});
		
		// isCamera starts true, so this block runs on the first initView only.
		if (isCamera) {
			isCamera = false;
			// From API 23 the camera permission must be granted at runtime; request code 1 is
			// matched in onRequestPermissionsResult.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
				} else {
					if(mCamera == null){
						mCamera = Camera.open();
					}
				}
			} else {
				if(mCamera == null){
					mCamera = Camera.open();
				}
			}
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_ok:
			// Only the "main" route refuses an empty code. The other routes pass even an empty
			// code on, which IllegalParkingActivity answers with its error toast. When the target
			// instance is null, this screen stays open.
			if (whereActivity.equals("main")) {
				if (!manualString.equals("")) {
					Intent intent = new Intent(this, GetRidingRecordActivity.class);
					intent.putExtra("bike_qr", manualString);
					startActivity(intent);
					finish();
				}else {
					Toast.makeText(ManualActivity.this, "请将信息填写完整后再试", Toast.LENGTH_SHORT).show();
				}
				
			}else if (whereActivity.equals("unlock")){
				if (UnlockActivity.unlockActivity!=null) {
					UnlockActivity.unlockActivity.setUnlockView(manualString);
					finish();
				}
			}else if (whereActivity.equals("illegal")){
				if (IllegalParkingActivity.illegalParkingActivity!=null) {
					IllegalParkingActivity.illegalParkingActivity.setillegalParkingView(manualString);
					finish();
				}
			}else if (whereActivity.equals("repair")){
				if ( RepairActivity.repairActivity!=null) {
					RepairActivity.repairActivity.setrepairView(manualString);
					finish();
				}
			}
			
			break;
		case R.id.image_back:
			finish();
    	break;
		case R.id.img_manual:
			//判断是否支持闪光灯 不支持进入不执行
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
				Toast.makeText(ManualActivity.this, "您的设备没有闪光灯!", Toast.LENGTH_SHORT).show();
			} else if (mCamera != null) {
				// The icon and the flash mode are switched together, so the icon shows the action
				// the next tap will take.
				if (isLamp) {
					isLamp = false;
					imgManual.setBackgroundResource(R.drawable.img_manual_lamp);
					offLightOn();
				}else {
					isLamp = true;
					imgManual.setBackgroundResource(R.drawable.img_manual_lamp_close);
					openLightOn();
				}
			}
    	break;
		default:
			break;
		}
	}
	
	/**
	 * Field initializer runs before onCreate, so initView sees true on its first run.
	 */
	private boolean isCamera = true;
	
	/**
	 * 用于判断闪光灯权限
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1){//1 为相机权限的请求码
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){//判断是否已经赋权成功
				// Opens the camera as soon as permission is granted, so the torch works without
				// leaving the screen.
				mCamera = Camera.open();
			}else {//用户不同意,自行处理即可
				Toast.makeText(ManualActivity.this, "无此权限将无法打开闪光灯，如需此功能请到手机设置中心打开！", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any delete key press clears the whole stored code and grays the button; returning true
		// stops the key from reaching the default handling.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			// 当前为删除
			buttonOk.setBackgroundResource(R.color.gray);
			manualString = "";
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clears the preview callback and stops the preview before releasing; nulling mCamera lets
	 * onResume and openLightOn open the camera again.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null); 
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Opens the camera again after onPause released it.
		if (mCamera == null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
			mCamera = Camera.open();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Released while this screen is hidden so other apps or the next screen can open the
		// camera. The torch goes off with it.
		isLamp = false;
		imgManual.setBackgroundResource(R.drawable.img_manual_lamp);
		releaseCamera();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseCamera();
	}

	/**
	 * Opens the camera if none is held and starts the preview before setting FLASH_MODE_TORCH.
	 */
	private void openLightOn(){
		if(mCamera == null){
			mCamera = Camera.open();
		}
		mCamera.startPreview();
		mParameters = mCamera.getParameters();
		mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		mCamera.setParameters(mParameters);
	}

	/**
	 * Turns only the flash off; the camera stays held until releaseCamera.
	 */
	private void offLightOn(){
		if (mCamera != null) {
			mParameters = mCamera.getParameters();
			mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(mParameters);
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Coming back to this screen closes it unless both MainActivity.PlaceholderFragment.isSeq
		// and myWebSocket are non-null.
		if(!(MainActivity.PlaceholderFragment.isSeq != null && MainActivity.PlaceholderFragment.myWebSocket != null)) {
			this.finish();
		}
	}
}
