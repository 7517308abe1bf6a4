/*
 * Lets the user send written feedback, optionally with one picture, to the server. The picture is
 * taken with the camera or chosen from the album, then cropped by Durban to a 1:1 JPEG of at most
 * 150x150. It is shown in imageYiJian and uploaded at once, and the address the server returns is
 * kept in url. Submitting posts the text, plus that address when one is held, as a fault report.
 * Both network calls run on OkHttp's background threads and report back only through handler,
 * which closes the loading dialog, shows toasts and finishes the screen on success.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class FeedbackActivity extends BaseActivity {

    // 控件
    private ImageView   imageBack;
    private ImageView   imageYiJian;
    private EditText    editFeedback;
    private Button      buttonOk;

    private Dialog      loadDialog;

    /**
     * Address of the last uploaded picture. It is empty until an upload succeeds and is reset to
     * empty when a new crop starts its upload. errorThread sends it only when it is neither empty
     * nor "null".
     */
    private String      url;

    private final int   CHOOSE_PICTURE   = 0;
    private final int   TAKE_PICTURE     = 1;
    /**
     * Request codes for the picture flow. A camera shot returns under 666 and is previewed in the
     * Album gallery, which returns under 555. An album pick returns under 999. Both 555 and 999
     * lead to setDurban, whose result comes back under 200.
     */
    private final int   HEAD_PORTRAIT_ALBUM = 999;       // 从相册返回裁剪
    private final int   HEAD_PORTRAIT_CAMERA_FEEDBACK = 555; // 拍照后用此属性返回裁剪，带展示界面
    private final int   HEAD_PORTRAIT_CAMERA = 666;      // 拍照后用此属性返回展示界面
    private final int   HEAD_PORTRAIT_CUT = 200;         // 图库照相裁剪

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        initView();
    }

    // 实例化控件
    private void initView() {
        url = "";
        buttonOk = (Button) findViewById(R.id.button_ok);
        imageBack = (ImageView) findViewById(R.id.image_back);
        imageYiJian = (ImageView) findViewById(R.id.image_yijian);
        editFeedback = (EditText) findViewById(R.id.edit_feedback);

        // Starts disabled because the edit box begins empty; the watcher below enables it once any
        // text is present.
        buttonOk.setEnabled(false);
        editFeedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // Only an empty box greys out the button, so 1 to 4 characters still enable it;
                // the length rule is enforced again on click.
                if (arg0.length() == 0) {
                    buttonOk.setBackgroundResource(R.color.gray);
                    buttonOk.setEnabled(false);
                } else {
                    buttonOk.setBackgroundResource(R.color.orange);
                    buttonOk.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

            @Override
            public void afterTextChanged(Editable arg0) {}
        });

        buttonOk.setOnClickListener(this);
        imageBack.setOnClickListener(this);
        imageYiJian.setOnClickListener(this);
    }

    /**
     * Created as a field on the main thread, so handleMessage runs on the UI thread. what=1 shows
     * the optional text as a toast, and what=2 reports success and closes the screen. Any other
     * value, such as the 3 sent after an upload, only closes the dialog.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // loadDialog is only made on submit or after a crop, so a message
                            // could otherwise arrive before any dialog exists.
                            if (loadDialog != null) {
                                DialogUtils.closeDialog(loadDialog);
                            }

                            switch (msg.what) {
                                case 1:
                                    if (msg.obj != null) {
                                        Toast.makeText(FeedbackActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                case 2:
                                    Toast.makeText(FeedbackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                                    finish();
                                    break;
                                default:
                                    break;
                            }
                        }
                    };

    // 按钮事件监听事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        // 关闭页面
            case R.id.image_back:
                finish();
                break;
            case R.id.button_ok:

                // Example: "abcd" has length 4, so only the "at least 5" toast appears; "abcde"
                // shows the loading dialog and sends the report.
                if (editFeedback.getText().length() >= 5) {
                    loadDialog = DialogUtils.createLoadingDialog(FeedbackActivity.this, "加载中...");
                    errorThread();
                } else {
                    Toast.makeText(FeedbackActivity.this, "请输入至少5个字", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.image_yijian:
                showChoosePicDialog();
                break;
            default:
                break;
        }
    }

    // 拍照选择提示图片
    private void showChoosePicDialog() {
        // A new untitled dialog for each tap, pinned to the bottom of the screen with a
        // transparent window background so only the layout's own views show.
        final Dialog dialog = new Dialog(FeedbackActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.photograph_dialog);

        TextView customer_haerbin = (TextView) window.findViewById(R.id.customer_haerbin);
        TextView customer_dalian = (TextView) window.findViewById(R.id.customer_dalian);

        // The first option opens single-choice album selection with the in-album camera turned
        // off, so its result arrives under HEAD_PORTRAIT_ALBUM.
        customer_haerbin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 图库选取后，进入图片裁剪
                Album.albumRadio(FeedbackActivity.this)// Image selection.
                        .title("图库")// Title.
                        .columnCount(2)// Number of columns.
                        .camera(false)
                        .start(HEAD_PORTRAIT_ALBUM);
                dialog.dismiss();

            }
        });
        // The second option opens the camera directly; its result goes through a preview before
        // cropping.
        customer_dalian.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 照相选择后，返回展示界面
                Album.camera(FeedbackActivity.this)
                        .start(HEAD_PORTRAIT_CAMERA);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    // 处理拍照后响应问题
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 照相后进入展示界面
        if (requestCode == HEAD_PORTRAIT_CAMERA) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> mImageList = Album.parseResult(data);
                // The taken photo is shown in the gallery with its check function on, so the user
                // confirms it before it is cropped.
                Album.gallery(FeedbackActivity.this)
                        .checkedList(mImageList)
                        .currentPosition(0)
                        .checkFunction(true)
                        .start(HEAD_PORTRAIT_CAMERA_FEEDBACK);
            }
        } else if (requestCode == HEAD_PORTRAIT_CAMERA_FEEDBACK) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> mImageList = Album.parseResult(data);

                // Only the first path in the list is passed on to the crop step.
                setDurban(mImageList);
            }
        } else if (requestCode == HEAD_PORTRAIT_ALBUM) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> mImageList = Album.parseResult(data);
                setDurban(mImageList);
            }
        } else if (requestCode == HEAD_PORTRAIT_CUT) {
            if (resultCode != RESULT_OK) {
                return;
            }
            // Durban returns the paths of the cropped output files; only the first is used.
            ArrayList<String> mImageList = Durban.parseResult(data);
            // 存储图片的path
            String imagePath = mImageList.get(0);
            Log.d("FeedbackImage", "image path: " + imagePath);
            File file = new File(imagePath);
            // If the cropped file is missing, nothing is shown or uploaded, and url keeps its
            // earlier value.
            if (file.exists()) {
                Uri imageUri = Uri.fromFile(file);
                // Shows the local crop at once; if it can't be loaded, the head_portrait drawable
                // is shown in its place.
                Glide.with(FeedbackActivity.this).load(imageUri).error(R.drawable.head_portrait).into(imageYiJian);

                // 上传图片
                try {
                    loadDialog = DialogUtils.createLoadingDialog(FeedbackActivity.this, "加载中...");
                    // The previous picture's address no longer belongs to the one shown.
                    url = "";
                    // The cropped file is uploaded straight away, so a later submit can include
                    // its address only after the reply has arrived.
                    uploadfileThread(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** 调用第三方库Durban裁剪 */
    public void setDurban(ArrayList<String> mImageList) {
        // Crops the first path at a fixed 1:1 ratio, no larger than 150x150, as JPEG at quality
        // 90. The output goes to a folder under external storage. The control panel is disabled,
        // but all gestures stay on. The result comes back to onActivityResult under
        // HEAD_PORTRAIT_CUT.
        Durban.with(FeedbackActivity.this)
                .title("图片处理") // 标题
                .inputImagePaths(mImageList.get(0))// 输入图片路径
                .outputDirectory(Environment.getExternalStorageDirectory() + "/Cfmbike/")
                .maxWidthHeight(150, 150)// 图片输出的宽高
                .aspectRatio(1, 1)// 比例 1:1
                .compressFormat(Durban.COMPRESS_JPEG)// 剪切图片的压缩方式
                .compressQuality(90)// 压缩质量为90%
                .gesture(Durban.GESTURE_ALL)// 手势
                .controller(
                        Controller.newBuilder()// 所有的图片控制,非必需参数
                                .enable(false)// 是否开启控制面板
                                .rotation(true)// 旋转按钮
                                .rotationTitle(true)// 旋转文字提示
                                .scale(true)// 缩放按钮
                                .scaleTitle(true)// 缩放文字提示
                                .build())// 创建图片控制
                .requestCode(HEAD_PORTRAIT_CUT)
                .start();// 开始裁剪
    }

    // 上传图片
    public void uploadfileThread(File data) throws Exception {
        String requestUrl = HttpURL.URL_COMM + HttpURL.URL_UPLOAD_FILE;

        OkHttpClient okHttpClient = new OkHttpClient();
        final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
        // The file is streamed as the body with type image/jpeg, which matches the JPEG format
        // chosen for the crop.
        RequestBody image = RequestBody.create(MEDIA_TYPE_JPEG, data);

        // Multipart form carrying the picture under the part name "file" with a fixed file name,
        // plus "file_type" and the stored token.
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "head_image", image)
                .addFormDataPart("file_type", "2")
                .addFormDataPart("token", PreferenceClass.getInstance(FeedbackActivity.this).getToken(""))
                .build();
        Request request = new Request.Builder().url(requestUrl).post(requestBody).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Shows the network-error toast and closes the dialog; url stays empty after the
                // reset done before the upload.
                handler.obtainMessage(1, "网络异常").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                Log.e("FeedbackImage", str);
                try {
                    JSONObject jsonObject = new JSONObject(str);

                    if (jsonObject.optString("state").equals(HttpURL.URL_ISOK)) {
                        // getJSONObject and getString throw if "data" or "url" is missing, which
                        // ends in the catch below as a network error.
                        JSONObject jsonObject2 = jsonObject.getJSONObject("data");
                        url = jsonObject2.getString("url");
                        // Strips quotes and square brackets. For example, if "url" holds the array
                        // ["a.jpg"], getString gives the text ["a.jpg"], and this step leaves
                        // a.jpg.
                        if (!url.equals("null") && !url.equals("")) {
                            url = url.replaceAll("\"", "");
                            url = url.replaceAll("[\\[\\]]", "");
                        }
                        // Sent after url is stored; message 3 only closes the loading dialog.
                        handler.sendEmptyMessage(3);
                    } else {
                        handler.obtainMessage(1, jsonObject.optString("state_info")).sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }
            }
        });
    }

    // 意见反馈接口
    private void errorThread() {
        // Posts the token, "fault_code" "9", the picture address when one is held, and the text as
        // "mark". The reply is reported to handler.
        String requestUrl = HttpURL.URL_COMM + HttpURL.URL_BIKE_FAULTREPORT;

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("token", PreferenceClass.getInstance(FeedbackActivity.this).getToken(""));
            jsonObj.put("fault_code", "9");
            // The "url" key is left out while no upload has succeeded, or after an upload failed
            // since the last crop.
            if (!url.equals("") && !url.equals("null")) {
                jsonObj.put("url", url);
            }
            jsonObj.put("mark", editFeedback.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpClient okHttpClient = new OkHttpClient();
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        final RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());
        final Request request = new Request.Builder().url(requestUrl).post(requestBody).build();
        Call call = okHttpClient.newCall(request);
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
                    // Success sends message 2, which toasts and finishes; any other state shows
                    // the server's state_info text instead.
                    if (jsonObject.optString("state").equals(HttpURL.URL_ISOK)) {
                        handler.sendEmptyMessage(2);
                    } else {
                        handler.obtainMessage(1, jsonObject.optString("state_info")).sendToTarget();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }
            }
        });
    }
}
