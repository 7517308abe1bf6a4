/*
 * Displays the user's profile settings (a masked phone number, the nickname and the avatar) from
 * stored preferences, and lets the user replace the avatar. A tap on a row opens the number or
 * nickname screen, or a bottom dialog with two choices: the gallery or the camera.
 * onActivityResult then chains the steps by request code. A gallery pick goes to cropping. A
 * camera shot goes first to a preview, then to cropping. The cropped file is shown at once and
 * uploaded as a multipart form, and any error from the upload reaches the main thread through the
 * handler as a toast.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.tool.PreferenceClass;
import com.dl.kycfdc_android.url.HttpURL;
import com.thinkcool.circletextimageview.CircleTextImageView;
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

/**
 * 个人设置界面
 */
public class PersonalSettingActivity extends BaseActivity {

    private ImageView imageBack;            //返回键
    private TextView textNumber;            //用户手机号
    private LinearLayout linearNumber;      //设置修改用户手机号
    private TextView textNickName;          //用户昵称
    private CircleTextImageView profileImage;       //用户头像
    private LinearLayout linearPortrait;    //头像区域
    private LinearLayout linearNickName;    //用户昵称区域

    private final int CHOOSE_PICTURE = 0;   //去用户相册
    private final int TAKE_PICTURE = 1;     //打开相机
    /**
     * The request codes below select the case in onActivityResult, so each must differ from the
     * others and from the codes of the other screens started here.
     */
    private final int HEAD_PORTRAIT_ALBUM = 999;    //请求开启本地相册
    private final int HEAD_PORTRAIT_CAMERA_FEEDBACK = 555;  //相机拍摄后的结果
    private final int HEAD_PORTRAIT_CAMERA = 666;       //直接调用相机
    private final int HEAD_PORTRAIT_CUT = 200;          //图片裁剪
    /**
     * Turns a message with what 1 into a toast of msg.obj. The upload callbacks post here because
     * OkHttp runs them on a background thread, where a toast cannot be shown directly.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages with any other what, or with no text, are dropped.
            if (msg.what == 1 && msg.obj != null) {
                Toast.makeText(PersonalSettingActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_setting);
        initView();
    }

    private void initView() {
        imageBack = (ImageView) findViewById(R.id.image_back);
        textNumber = (TextView) findViewById(R.id.text_number);
        linearNumber = (LinearLayout) findViewById(R.id.linear_number);
        textNickName = (TextView) findViewById(R.id.text_nick_name);
        profileImage = (CircleTextImageView) findViewById(R.id.profile_image);
        linearPortrait = (LinearLayout) findViewById(R.id.linear_portrait);
        linearNickName = (LinearLayout) findViewById(R.id.linear_nick_name);

        imageBack.setOnClickListener(this);
        linearNumber.setOnClickListener(this);
        linearPortrait.setOnClickListener(this);
        linearNickName.setOnClickListener(this);

        // An empty stored nickname shows the placeholder "未设置" instead of a blank row.
        if (PreferenceClass.getInstance(this).getNickName("").equals("")) {
            textNickName.setText("未设置");
        } else {
            textNickName.setText(PreferenceClass.getInstance(this).getNickName(""));
        }
        // Masks the middle four of eleven digits, e.g. "13812345678" becomes "138****5678". A
        // value with no run of eleven digits is shown unchanged.
        textNumber.setText(PreferenceClass.getInstance(this).getUserPn("").replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
        // If the stored picture URL fails to load, Glide shows the default head_portrait drawable
        // instead.
        Glide.with(this).load(PreferenceClass.getInstance(PersonalSettingActivity.this).getPicUrl(""))
                .error(R.drawable.head_portrait)
                .into(profileImage);
    }

    @Override
    public void onClick(View v) {
        // Only the four views registered in initView send clicks here. Ids that match no case do
        // nothing.
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.linear_number:
                Intent settingNumberIntent = new Intent(this, SettingNumberActivity.class);
                startActivity(settingNumberIntent);
                break;
            case R.id.linear_nick_name:
                Intent settingNickNameIntent = new Intent(this, SettingNickNameActivity.class);
                startActivity(settingNickNameIntent);
                break;
            case R.id.linear_portrait:
                showChoosePicDialog();
                break;
        }
    }

    /**
     * 选择照片对话框
     */
    private void showChoosePicDialog() {

        // A titleless dialog anchored to the bottom with a transparent window background, so only
        // the photograph_dialog layout is visible.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.photograph_dialog);
        TextView customerHaerbin = (TextView) window.findViewById(R.id.customer_haerbin);
        TextView customerDalian = (TextView) window.findViewById(R.id.customer_dalian);
        // customerHaerbin opens a single-choice gallery in two columns with its camera entry
        // turned off. The picked path returns under HEAD_PORTRAIT_ALBUM.
        customerHaerbin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Album.albumRadio(PersonalSettingActivity.this)
                        .title("图库")
                        .columnCount(2)
                        .camera(false)
                        .start(HEAD_PORTRAIT_ALBUM);
                dialog.dismiss();
            }
        });
        // customerDalian opens the camera directly. The shot returns under HEAD_PORTRAIT_CAMERA.
        customerDalian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Album.camera(PersonalSettingActivity.this)
                        .start(HEAD_PORTRAIT_CAMERA);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Picks from the gallery go ALBUM → CUT. Camera shots go CAMERA → CAMERA_FEEDBACK → CUT.
        // Results that are not RESULT_OK, such as a cancel, end the chain with no change.
        switch (requestCode) {
            case HEAD_PORTRAIT_ALBUM:       //本地图库
                if (resultCode == RESULT_OK) {
                    // 选择图片回调
                    final ArrayList<String> imagePathList = Album.parseResult(data);

                    // Only the first path of the list is cropped.
                    setDurban(imagePathList);
                }
                break;
            case HEAD_PORTRAIT_CAMERA_FEEDBACK:         //拍照完成
                if (resultCode == RESULT_OK) {
                    final ArrayList<String> mImageList = Album.parseResult(data);

                    setDurban(mImageList);
                }
                break;
            case HEAD_PORTRAIT_CAMERA:      //调用相机
                if (resultCode == RESULT_OK) {
                    final ArrayList<String> CameraList = Album.parseResult(data);

                    // Shows the new photo in a preview with its check function on, so the user
                    // confirms it before cropping. The confirmed list returns under
                    // HEAD_PORTRAIT_CAMERA_FEEDBACK.
                    Album.gallery(this)
                            .checkedList(CameraList)
                            .currentPosition(0)
                            .checkFunction(true)
                            .start(HEAD_PORTRAIT_CAMERA_FEEDBACK);
                }
                break;
            case HEAD_PORTRAIT_CUT:         //图片裁剪完成返回
                if (resultCode == RESULT_OK) {

                    // The first path is the cropped output file written by setDurban.
                    final ArrayList<String> mImagesList = Durban.parseResult(data);
                    Log.d("PersonalSetting", "image path: " + mImagesList.get(0));
                    final File file = new File(mImagesList.get(0));
                    // If the cropped file is missing, neither the displayed avatar nor the server
                    // is updated.
                    if (file.exists()) {

                        final Uri picUri = Uri.fromFile(file);

                        // The new avatar is displayed before the upload finishes. A later upload
                        // error only shows a toast and does not restore the old picture.
                        Glide.with(this).load(picUri)
                                .error(R.drawable.head_portrait)
                                .into(profileImage);
                        try {
                            // Any exception thrown while the request is being built is only
                            // printed. The user sees no message for it.
                            uploadfileThread(file);     //调用上传头像接口
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
    }

    /**
     * 上传头像
     */
    public void uploadfileThread(final File file) throws Exception {
        // Posts a multipart form with three parts: the image as part "file" (file name head_image,
        // type image/jpeg), file_type "1", and the stored token.
        final String requestUrl = HttpURL.URL_COMM + HttpURL.URL_UPLOAD_FILE;
        OkHttpClient client = new OkHttpClient();
        final RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
        final RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "head_image", fileBody)
                .addFormDataPart("file_type", "1")
                .addFormDataPart("token", PreferenceClass.getInstance(PersonalSettingActivity.this).getToken(""))
                .build();
        final Request request = new Request.Builder()
                .url(requestUrl)
                .post(requestBody)
                .build();
        final Call call = client.newCall(request);
        // enqueue returns at once. Both callbacks run on an OkHttp worker thread, so they reach
        // the UI only through handler.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {

                handler.obtainMessage(1, "网络异常").sendToTarget();
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                // The body can be read only once, so it is kept in a string for both the log and
                // the parse.
                String responseString = response.body().string();
                Log.e("PersonalSetting", responseString);
                try {
                    JSONObject object = new JSONObject(responseString);
                    // Only a state other than URL_ISOK shows a toast, with the server's
                    // state_info. On success nothing is shown or saved here.
                    if (!object.optString("state").equals(HttpURL.URL_ISOK)) {
                        Message messageInfo = handler.obtainMessage(1, object.optString("state_info"));
                        messageInfo.sendToTarget();
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON is reported to the user as a network error.
                    e.printStackTrace();
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }
            }
        });
    }

    /**
     * 定制头像大小
     */
    public void setDurban(final ArrayList<String> pathList) {
        // Crops pathList.get(0) to a 1:1 square of at most 150×150 pixels and saves it as JPEG at
        // quality 90 under the external storage directory. pathList needs at least one entry. The
        // result returns under HEAD_PORTRAIT_CUT.
        Durban.with(this)
                .title("图片处理")  //标题
                //原图
                .inputImagePaths(pathList.get(0))
                //图片输出目录
                .outputDirectory(Environment.getExternalStorageDirectory() + "/Cfmbike/")
                //输出图片最大宽高（单位像素）
                .maxWidthHeight(150, 150)
                //宽高比
                .aspectRatio(1, 1)
                //裁剪后的图片输出格式
                .compressFormat(Durban.COMPRESS_JPEG)
                //裁剪后的图片质量：取值范围[0,100]
                .compressQuality(90)
                //可用的手势
                .gesture(Durban.GESTURE_ALL)
                .controller(Controller.newBuilder()
                        .enable(false)
                        .rotation(true)
                        .rotationTitle(true)
                        .scale(true)
                        .scaleTitle(true)
                        .build())
                .requestCode(HEAD_PORTRAIT_CUT)
                .start();
    }

    @Override
    public void onRestart() {
        // Reads the stored nickname again whenever the activity returns to the front, so a value
        // saved while another screen was open is shown.
        super.onRestart();
        // The same placeholder as initView for an empty nickname.
        String nickName = PreferenceClass.getInstance(this).getNickName("");
        textNickName.setText(nickName.equals("") ? "未设置" : nickName);
    }
}
