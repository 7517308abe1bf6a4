/*
 * Lets the user mark vehicle parts as faulty by tapping toggle images, optionally attach a cropped
 * photo, and submit a fault report for a vehicle code. The code is set from outside through
 * setrepairView, and the static repairActivity field exposes the live instance for that call. On
 * submit, onClick turns the toggle flags into a comma-separated fault_code. With a photo,
 * uploadfileThread runs first and its success posts message 3, so the handler then calls
 * errorThread; without a photo, errorThread runs directly. OkHttp callbacks never touch views and
 * pass every outcome to the handler, which shows a toast or closes the screen.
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

public class RepairActivity extends BaseActivity {
    private ImageView imageBack;
    private ImageView imageShacheHou;
    private ImageView imageZuodie;
    private ImageView imageLiantiao;
    private ImageView imageLuntaiHou;
    private ImageView imageCheti;
    private ImageView imageTaban;
    private ImageView imageErweima;
    private ImageView imageShacheQian;
    private ImageView imageCheling;
    private ImageView imageChekuang;
    private ImageView imageChelunQian;
    private ImageView imageDianJi;
    private ImageView imageCheDeng;
    /**
     * Opens the photo chooser when tapped and later shows the cropped photo; unlike the thirteen
     * part images it has no selection flag.
     */
    private ImageView imageYiJian;

    private LinearLayout linearScan;
    private TextView textScan;
    private Button buttonOk;
    private EditText editText;

    /**
     * Vehicle code; empty until setrepairView receives a non-empty code, and submit is refused
     * while it stays empty.
     */
    private String bickCode;
    /**
     * Image address returned by a successful upload; errorThread adds it to the report only when
     * it is neither empty nor the text "null".
     */
    private String url;
    /**
     * Comma-separated fault numbers rebuilt from the toggle flags on each submit press.
     */
    private String fault_code;
    /**
     * Cropped photo, assigned only after the crop step returns; while null, submit skips the
     * upload.
     */
    private File file;

    /**
     * Request codes that onActivityResult uses to route album, camera, gallery-confirmation and
     * crop results; they must stay distinct.
     */
    private final int HEAD_PORTRAIT_ALBUM = 999;
    private final int HEAD_PORTRAIT_CAMERA_FEEDBACK = 555;
    private final int HEAD_PORTRAIT_CAMERA = 666;
    private final int HEAD_PORTRAIT_CUT = 200;
    /**
     * Set in initView and cleared in onDestroy, so it is null whenever no instance of this screen
     * is alive.
     */
    public static RepairActivity repairActivity;
    /**
     * Each flag is true while its part is unselected (base drawable) and false once marked faulty
     * (the drawable whose name ends in 2); the button_ok branch reads only these flags.
     */
    private boolean isShacheHou = true;
    private boolean isZuodie = true;
    private boolean isLiantiao = true;
    private boolean isLuntaiHou = true;
    private boolean isCheti = true;
    private boolean isTaban = true;
    private boolean isErweima = true;
    private boolean isShacheQian = true;
    private boolean isCheling = true;
    private boolean isChekuang = true;
    private boolean isChelunQian = true;
    private boolean isDianJi = true;
    private boolean isCheDeng = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair);
        // Keeps the soft keyboard hidden when the screen opens even though it contains an
        // EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        repairActivity = null;
    }

    private void initView() {
        bickCode = "";
        fault_code = "";
        // Publishes this instance through the static field before any view is looked up.
        repairActivity = this;
        imageCheti = (ImageView) findViewById(R.id.image_cheti);
        imageTaban = (ImageView) findViewById(R.id.image_taban);
        imageZuodie = (ImageView) findViewById(R.id.image_zuodie);
        imageDianJi = (ImageView) findViewById(R.id.image_dianji);
        imageCheDeng = (ImageView) findViewById(R.id.image_chedeng);
        imageErweima = (ImageView) findViewById(R.id.image_erweima);
        imageCheling = (ImageView) findViewById(R.id.image_cheling);
        imageLiantiao = (ImageView) findViewById(R.id.image_liantiao);
        imageChekuang = (ImageView) findViewById(R.id.image_chekuang);
        imageShacheHou = (ImageView) findViewById(R.id.image_shache_hou);
        imageLuntaiHou = (ImageView) findViewById(R.id.image_luntai_hou);
        imageShacheQian = (ImageView) findViewById(R.id.image_shache_qian);
        imageChelunQian = (ImageView) findViewById(R.id.image_chelun_qian);
        imageCheti.setOnClickListener(this);
        imageTaban.setOnClickListener(this);
        imageZuodie.setOnClickListener(this);
        imageDianJi.setOnClickListener(this);
        imageCheDeng.setOnClickListener(this);
        imageErweima.setOnClickListener(this);
        imageCheling.setOnClickListener(this);
        imageChekuang.setOnClickListener(this);
        imageLiantiao.setOnClickListener(this);
        imageShacheHou.setOnClickListener(this);
        imageLuntaiHou.setOnClickListener(this);
        imageShacheQian.setOnClickListener(this);
        imageChelunQian.setOnClickListener(this);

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
    }

    /**
     * Each of the thirteen part images flips its own flag and swaps its background between the two
     * drawables, so a second tap undoes the first.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_chedeng:
                if (isCheDeng) {
                    isCheDeng = false;
                    imageCheDeng.setBackgroundResource(R.drawable.image_chedeng2);
                } else {
                    isCheDeng = true;
                    imageCheDeng.setBackgroundResource(R.drawable.image_chedeng);
                }
                break;
            case R.id.image_chekuang:
                if (isChekuang) {
                    isChekuang = false;
                    imageChekuang.setBackgroundResource(R.drawable.image_chekuang2);
                } else {
                    isChekuang = true;
                    imageChekuang.setBackgroundResource(R.drawable.image_chekuang);
                }
                break;
            case R.id.image_cheling:
                if (isCheling) {
                    isCheling = false;
                    imageCheling.setBackgroundResource(R.drawable.image_cheling2);
                } else {
                    isCheling = true;
                    imageCheling.setBackgroundResource(R.drawable.image_cheling);
                }
                break;
            case R.id.image_chelun_qian:
                if (isChelunQian) {
                    isChelunQian = false;
                    imageChelunQian.setBackgroundResource(R.drawable.image_chelun_qian2);
                } else {
                    isChelunQian = true;
                    imageChelunQian.setBackgroundResource(R.drawable.image_chelun_qian);
                }
                break;
            case R.id.image_cheti:
                if (isCheti) {
                    isCheti = false;
                    imageCheti.setBackgroundResource(R.drawable.image_cheti2);
                } else {
                    isCheti = true;
                    imageCheti.setBackgroundResource(R.drawable.image_cheti);
                }
                break;
            case R.id.image_dianji:
                if (isDianJi) {
                    isDianJi = false;
                    imageDianJi.setBackgroundResource(R.drawable.image_dianji2);
                } else {
                    isDianJi = true;
                    imageDianJi.setBackgroundResource(R.drawable.image_dianji);
                }
                break;
            case R.id.image_erweima:
                if (isErweima) {
                    isErweima = false;
                    imageErweima.setBackgroundResource(R.drawable.image_erweima2);
                } else {
                    isErweima = true;
                    imageErweima.setBackgroundResource(R.drawable.image_erweima);
                }
                break;
            case R.id.image_liantiao:
                if (isLiantiao) {
                    isLiantiao = false;
                    imageLiantiao.setBackgroundResource(R.drawable.image_liantiao2);
                } else {
                    isLiantiao = true;
                    imageLiantiao.setBackgroundResource(R.drawable.image_liantiao);
                }
                break;
            case R.id.image_luntai_hou:
                if (isLuntaiHou) {
                    isLuntaiHou = false;
                    imageLuntaiHou.setBackgroundResource(R.drawable.image_luntai_hou2);
                } else {
                    isLuntaiHou = true;
                    imageLuntaiHou.setBackgroundResource(R.drawable.image_luntai_hou);
                }
                break;
            case R.id.image_shache_hou:
                if (isShacheHou) {
                    isShacheHou = false;
                    imageShacheHou.setBackgroundResource(R.drawable.image_shache_hou2);
                } else {
                    isShacheHou = true;
                    imageShacheHou.setBackgroundResource(R.drawable.image_shache_hou);
                }
                break;
            case R.id.image_shache_qian:
                if (isShacheQian) {
                    isShacheQian = false;
                    imageShacheQian.setBackgroundResource(R.drawable.image_shache_qian2);
                } else {
                    isShacheQian = true;
                    imageShacheQian.setBackgroundResource(R.drawable.image_shache_qian);
                }
                break;
            case R.id.image_taban:
                if (isTaban) {
                    isTaban = false;
                    imageTaban.setBackgroundResource(R.drawable.image_taban2);
                } else {
                    isTaban = true;
                    imageTaban.setBackgroundResource(R.drawable.image_taban);
                }
                break;
            case R.id.image_zuodie:
                if (isZuodie) {
                    isZuodie = false;
                    imageZuodie.setBackgroundResource(R.drawable.image_zuodie2);
                } else {
                    isZuodie = true;
                    imageZuodie.setBackgroundResource(R.drawable.image_zuodie);
                }
                break;
            case R.id.image_yijian:
                showChoosePicDialog();
                break;
            case R.id.image_back:
                finish();
                break;
            case R.id.linear_scan:
                Intent intentScanning = new Intent(this, ScanningActivity.class);
                intentScanning.putExtra("activity", "repair");
                startActivity(intentScanning);
                break;
            case R.id.button_ok:
                // A vehicle code is required before any fault or photo is checked.
                if (!bickCode.equals("")) {
                    // Rebuild the fault list from the current selection on every submit
                    fault_code = "";
                    // The two shache images share fault 3, so marking either or both adds 3 only
                    // once.
                    if (!isShacheQian || !isShacheHou) {
                        fault_code = "3";
                    }
                    // Numbers are appended in a fixed order (3, 4, 5, 6, 7, 2, 99) whatever order
                    // the images were tapped; for example, marking shache_hou, dianji and cheti
                    // gives "3,7,99".
                    if (!isLuntaiHou || !isChelunQian) {
                        if (fault_code.equals("")) {
                            fault_code = "4";
                        } else {
                            fault_code = fault_code + ",4";
                        }
                    }
                    if (!isZuodie) {
                        if (fault_code.equals("")) {
                            fault_code = "5";
                        } else {
                            fault_code = fault_code + ",5";
                        }
                    }
                    if (!isLiantiao) {
                        if (fault_code.equals("")) {
                            fault_code = "6";
                        } else {
                            fault_code = fault_code + ",6";
                        }
                    }
                    if (!isDianJi) {
                        if (fault_code.equals("")) {
                            fault_code = "7";
                        } else {
                            fault_code = fault_code + ",7";
                        }
                    }
                    if (!isCheDeng) {
                        if (fault_code.equals("")) {
                            fault_code = "2";
                        } else {
                            fault_code = fault_code + ",2";
                        }
                    }
                    // These five images all collapse into the single number 99.
                    if (!isCheti || !isTaban || !isErweima || !isCheling || !isChekuang) {
                        if (fault_code.equals("")) {
                            fault_code = "99";
                        } else {
                            fault_code = fault_code + ",99";
                        }
                    }
                    Log.e("fault_code", fault_code);
                    // With a photo the report is not sent here: uploadfileThread only uploads, and
                    // the report follows from the handler after the upload succeeds.
                    if (file != null && !file.equals("")) {
                        try {
                            if (!fault_code.equals("")) {
                                uploadfileThread(file);
                            } else {
                                Toast.makeText(this, "请选择车辆故障类型！", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Without a photo the report goes out at once; an empty fault list only
                        // shows a toast and sends nothing.
                        if (!fault_code.equals("")) {
                            errorThread();
                        } else {
                            Toast.makeText(this, "请选择车辆故障类型！", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(this, "请扫描车辆二维码或者手动输入正确编号", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Builds a title-less dialog pinned to the bottom on a transparent background; each entry
     * dismisses it after starting its picker.
     */
    private void showChoosePicDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window windows = dialog.getWindow();
        windows.setGravity(Gravity.BOTTOM);
        windows.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.photograph_dialog);
        TextView customerHaerbin = (TextView) windows
                .findViewById(R.id.customer_haerbin);
        TextView customerDalian = (TextView) windows
                .findViewById(R.id.customer_dalian);

        customerHaerbin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Single-choice album in two columns with its camera button turned off; the result
                // returns under HEAD_PORTRAIT_ALBUM.
                Album.albumRadio(RepairActivity.this)
                        .title("图库")
                        .columnCount(2)
                        .camera(false)
                        .start(HEAD_PORTRAIT_ALBUM);
                dialog.dismiss();
            }
        });
        customerDalian.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Captured photo returns under HEAD_PORTRAIT_CAMERA and is confirmed in the
                // gallery before cropping.
                Album.camera(RepairActivity.this).start(HEAD_PORTRAIT_CAMERA);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Album picks go straight to cropping; camera shots go first to the Album gallery for
     * confirmation, then to cropping; only the crop result sets file and the preview. Results
     * other than RESULT_OK are ignored, so cancelling at any step keeps the previous photo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case HEAD_PORTRAIT_ALBUM:
                if (resultCode == RESULT_OK) {
                    ArrayList<String> pathList = Album.parseResult(data);
                    setDurban(pathList);
                }
                break;
            case HEAD_PORTRAIT_CAMERA:
                if (resultCode == RESULT_OK) {
                    ArrayList<String> pathList = Album.parseResult(data);
                    // Shows the new photo with a check box starting at position 0; the confirmed
                    // list returns under HEAD_PORTRAIT_CAMERA_FEEDBACK.
                    Album.gallery(RepairActivity.this)
                            .checkedList(pathList)
                            .currentPosition(0)
                            .checkFunction(true)
                            .start(HEAD_PORTRAIT_CAMERA_FEEDBACK);
                }
                break;
            case HEAD_PORTRAIT_CAMERA_FEEDBACK:
                if (resultCode == RESULT_OK) {
                    ArrayList<String> mImageList = Album.parseResult(data);
                    setDurban(mImageList);
                }
                break;
            case HEAD_PORTRAIT_CUT:
                if (resultCode == RESULT_OK) {
                    ArrayList<String> mImageList = Durban.parseResult(data);
                    Log.d("Reginer", "image path: " + mImageList.get(0));
                    // The first cropped path becomes the photo that submit will upload, even if
                    // the file turns out not to exist.
                    file = new File(mImageList.get(0));
                    if (file.exists()) {
                        Uri fileUri = Uri.fromFile(file);
                        // Preview falls back to the head_portrait drawable if loading fails.
                        Glide.with(this).load(fileUri).error(R.drawable.head_portrait).into(imageYiJian);
                    }
                }
                break;
        }
    }

    /**
     * Only the first path of the list is cropped; the output is a square JPEG of at most 150 by
     * 150 at quality 90, written to a Cfmbike folder on external storage, and it returns under
     * HEAD_PORTRAIT_CUT.
     */
    public void setDurban(ArrayList<String> pathList) {
        Durban.with(this)
                .title("图片处理")
                .inputImagePaths(pathList.get(0))
                .outputDirectory(Environment.getExternalStorageDirectory() + "/Cfmbike/")
                .maxWidthHeight(150, 150)
                .aspectRatio(1, 1)
                .compressFormat(Durban.COMPRESS_JPEG)
                .compressQuality(90)
                .gesture(Durban.GESTURE_ALL)
                .controller(
                        Controller.newBuilder()
                                .enable(false)
                                .rotation(true)
                                .rotationTitle(true)
                                .scale(true)
                                .scaleTitle(true)
                                .build()
                )
                .requestCode(HEAD_PORTRAIT_CUT)
                .start();
    }

    /**
     * Created with no looper argument during field initialisation on the main thread, so
     * handleMessage runs there and may touch views. It is the only route from the network
     * callbacks to the UI.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 1 carries the text to toast in obj; a null obj shows nothing.
                case 1:
                    if (msg.obj != null) {
                        Toast.makeText(RepairActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    // Message 2 marks a successful report and closes the screen.
                    Toast.makeText(RepairActivity.this, "提交成功！", Toast.LENGTH_SHORT).show();
                    RepairActivity.this.finish();
                    break;
                case 3:
                    // Message 3 follows a successful upload; errorThread then reads bickCode,
                    // fault_code and url as they are at that moment.
                    errorThread();
                    break;
            }
        }
    };

    /**
     * Posts the photo as multipart with part name file and file name head_image, declared as
     * image/jpeg, the format Durban writes it in. It also sends file_type 2 and the stored token. On
     * success this only stores url and posts message 3; the report itself is sent from the
     * handler.
     */
    public void uploadfileThread(File file) throws Exception {
        String requestUrl = HttpURL.URL_COMM + HttpURL.URL_UPLOAD_FILE;
        OkHttpClient client = new OkHttpClient();
        RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "head_image", fileBody)
                .addFormDataPart("file_type", "2")
                .addFormDataPart("token", PreferenceClass.getInstance(this).getToken(""))
                .build();
        Request request = new Request.Builder().url(requestUrl).post(requestBody).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Any transport failure becomes message 1 with a fixed network-error text.
                handler.obtainMessage(1, "网络异常").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on an OkHttp worker thread, which is why results go through the handler
                // instead of touching views here.
                String responseText = response.body().string();
                Log.e("Reginer", responseText);
                try {
                    JSONObject jsonObject = new JSONObject(responseText);
                    String code = jsonObject.optString("state");
                    // Success is a state field equal to HttpURL.URL_ISOK; otherwise state_info is
                    // toasted.
                    if (code.equals(HttpURL.URL_ISOK)) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        // getString throws when data or url is missing, which lands in the
                        // JSONException branch below.
                        url = dataObject.getString("url");
                        // Strips quotes, then backslashes, then square brackets: ["a\/b.jpg"]
                        // becomes [a\/b.jpg], then [a/b.jpg], then a/b.jpg.
                        if (!url.equals("null") && !url.equals("")) {
                            url = url.replaceAll("\"", "");
                            url = url.replace("\\", "");
                            url = url.replaceAll("[\\[\\]]", "");
                        }
                        Log.e("Reginer", url);
                        handler.sendEmptyMessage(3);
                    } else {
                        String info = jsonObject.optString("state_info");
                        handler.obtainMessage(1, info).sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }
            }
        });
    }

    /**
     * Sends the report as a JSON body with token, bike_qr, fault_code, mark and, when present,
     * url; success posts message 2 and any error posts message 1.
     */
    private void errorThread() {
        String requestUrl = HttpURL.URL_COMM + HttpURL.URL_BIKE_FAULTREPORT;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("token", PreferenceClass.getInstance(this).getToken(""));
            jsonObj.put("bike_qr", bickCode);
            jsonObj.put("fault_code", fault_code);
            // The typed note goes in mark; mark is always present in the body, even when empty.
            if (editText.getText() != null && !editText.getText().equals("")) {
                jsonObj.put("mark", editText.getText().toString());
            } else {
                jsonObj.put("mark", "");
            }
            // url is left out when no upload has produced a usable address.
            if (url != null && !url.equals("") && !url.equals("null")) {
                jsonObj.put("url", url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());
        Request request = new Request.Builder().url(requestUrl).post(requestBody).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                handler.obtainMessage(1, "网络异常").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText = response.body().string();
                Log.e("http~~~errorThread", responseText);
                try {
                    JSONObject jsonObject = new JSONObject(responseText);
                    String code = jsonObject.optString("state");
                    if (code.equals(HttpURL.URL_ISOK)) {
                        // Only this reply closes the screen; every failure leaves it open for
                        // another try.
                        handler.sendEmptyMessage(2);
                    } else {
                        String info = jsonObject.optString("state_info");
                        handler.obtainMessage(1, info).sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }
            }
        });
    }

    /**
     * Changes view visibility, so it must run on the main thread.
     */
    public void setrepairView(String code) {
        // A non-empty code is stored and textScan shown; an empty code hides textScan, shows a
        // toast and keeps any earlier bickCode.
        if (!code.equals("")) {
            bickCode = code;
            textScan.setVisibility(View.VISIBLE);
        } else {
            textScan.setVisibility(View.GONE);
            Toast.makeText(this, "车辆编号有误", Toast.LENGTH_SHORT).show();
        }
    }
}
