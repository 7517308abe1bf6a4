package com.dl.kycfdc_android.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.dl.kycfdc_android.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;

/**
 * 扫码. Preview frames of the back camera are decoded as QR codes; the text is the bike number and
 * goes where ManualActivity sends a typed one (the "activity" extra: main, unlock, illegal, repair).
 */
public class ScanningActivity extends BaseActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

	private ImageView imageBack;
	private Button buttonManual;
	private SurfaceView surfaceView;

	private Camera mCamera;
	private boolean hasSurface = false;
	private final QRCodeReader qrCodeReader = new QRCodeReader();

	private String whereActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanning);
		initView();
	}

	private void initView() {
		// The caller must pass the "activity" extra, as for ManualActivity.
		whereActivity = getIntent().getStringExtra("activity");

		imageBack = (ImageView) findViewById(R.id.image_back);
		buttonManual = (Button) findViewById(R.id.button_manual);
		surfaceView = (SurfaceView) findViewById(R.id.surface_view);

		imageBack.setOnClickListener(this);
		buttonManual.setOnClickListener(this);
		surfaceView.getHolder().addCallback(this);

		// Request code 1 must match onRequestPermissionsResult; when granted, onResume opens the camera.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.button_manual:
			Intent intentManual = new Intent(this, ManualActivity.class);
			intentManual.putExtra("activity", whereActivity);
			startActivity(intentManual);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1) {//1 为相机权限的请求码
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openCamera();
			} else {
				Toast.makeText(this, "无此权限将无法扫码，请手动输入或到手机设置中心打开！", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		}
	}

	/**
	 * Opens the back camera. Without one (Camera.open() gives null or throws) the screen stays
	 * usable through manual entry.
	 */
	private void openCamera() {
		if (mCamera != null) {
			return;
		}
		try {
			mCamera = Camera.open();
			if (mCamera != null) {
				Camera.Parameters parameters = mCamera.getParameters();
				List<String> focusModes = parameters.getSupportedFocusModes();
				if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					mCamera.setParameters(parameters);
				}
				mCamera.setDisplayOrientation(90);
				mCamera.setPreviewCallback(this);
			}
		} catch (RuntimeException e) {
			releaseCamera();
		}
		if (mCamera == null) {
			Toast.makeText(this, "无法打开相机，请手动输入车辆编号", Toast.LENGTH_SHORT).show();
		} else {
			startPreview();
		}
	}

	private void startPreview() {
		if (mCamera != null && hasSurface) {
			try {
				mCamera.setPreviewDisplay(surfaceView.getHolder());
				mCamera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames that arrive after a code was handed on are ignored.
		if (isFinishing() || data == null || camera == null) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		decodeFrame(data, size.width, size.height);
	}

	/**
	 * Decodes one NV21 frame (its Y plane is the luminance) as a QR code; a frame without one is
	 * skipped.
	 */
	void decodeFrame(byte[] data, int width, int height) {
		String code;
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			code = qrCodeReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText().trim();
		} catch (ReaderException | IllegalArgumentException e) {
			return;
		} finally {
			qrCodeReader.reset();
		}
		setBickCode(code);
	}

	/**
	 * Sends the number where ManualActivity sends a typed one. If the target screen no longer
	 * exists, nothing happens and scanning goes on.
	 */
	private void setBickCode(String code) {
		if (whereActivity.equals("main")) {
			Intent intent = new Intent(this, GetRidingRecordActivity.class);
			intent.putExtra("bike_qr", code);
			startActivity(intent);
			finish();
		} else if (whereActivity.equals("unlock")) {
			if (UnlockActivity.unlockActivity != null) {
				UnlockActivity.unlockActivity.setUnlockView(code);
				finish();
			}
		} else if (whereActivity.equals("illegal")) {
			if (IllegalParkingActivity.illegalParkingActivity != null) {
				IllegalParkingActivity.illegalParkingActivity.setillegalParkingView(code);
				finish();
			}
		} else if (whereActivity.equals("repair")) {
			if (RepairActivity.repairActivity != null) {
				RepairActivity.repairActivity.setrepairView(code);
				finish();
			}
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Released here so that ManualActivity (flashlight) or the next screen can open the camera.
		releaseCamera();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseCamera();
	}
}
