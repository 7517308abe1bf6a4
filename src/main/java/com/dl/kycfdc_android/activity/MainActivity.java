/*
 * Runs the map screen of a bike-sharing app: an activity with a navigation drawer, and a nested
 * map fragment that loads nearby bikes, fixed parking points and fence areas from HTTP endpoints
 * and drives rides over a WebSocket. Each HTTP helper posts a JSON body with OkHttp and passes its
 * results to the fragment's Handler by message code, so view updates run on the Handler's thread.
 * The WebSocket sends a ping 15 seconds after each pong and reconnects with doubling delays after
 * failures. Shared flags steer the map: isOnCick picks bike or parking-point mode, isaMapClean
 * marks a ride in progress, and isLine marks a drawn walking route.
 */
package com.dl.kycfdc_android.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.bumptech.glide.Glide;
import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.bean.BikeRiding;
import com.dl.kycfdc_android.fragment.NavigationDrawerFragment;
import com.dl.kycfdc_android.overlay.WalkRouteOverlay;
import com.dl.kycfdc_android.tool.DialogUtils;
import com.dl.kycfdc_android.tool.LogUtils;
import com.dl.kycfdc_android.tool.PreferenceClass;
import com.dl.kycfdc_android.tool.RCrash;
import com.dl.kycfdc_android.tool.UpdateAppManager;
import com.dl.kycfdc_android.url.AMapUtil;
import com.dl.kycfdc_android.url.HttpURL;
import com.dl.kycfdc_android.view.CourseDialog;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.thinkcool.circletextimageview.CircleTextImageView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the screen in portrait, sets up the drawer, and on each drawer selection swaps a newly
 * built PlaceholderFragment into the container, which reruns the whole map setup.
 */
public class MainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Static so the static nested fragment class, which holds no reference to this activity
     * instance, can call open() and stopCharging() on it; it is reassigned on every onCreate.
     */
    private static NavigationDrawerFragment mNavigationDrawerFragment;

    @Override   //程序首次开启方法
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//禁止横屏
        setContentView(R.layout.activity_main);
        // The drawer fragment and the DrawerLayout both come from activity_main, so this lookup
        // and setUp must follow setContentView; setUp is given the layout it controls.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        /**
         * 应用异常处理机制
         */
        RCrash.install(new RCrash.ExceptionHandler() {
            // The handler only turns the stack trace into text and records it through LogUtils.
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // 记录错误日志
                LogUtils.d(Log.getStackTraceString(throwable));
            }
        });
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Every selection builds a new fragment with a 1-based section number (position 0 becomes
        // 1) and replaces the current one in R.id.container.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
                .commit();
    }

    /**
     * Called from the fragment's onAttach with its section number; every case is empty, so
     * attaching has no effect on the activity.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
        }
    }

    /**
     * Window in milliseconds for a second back press to exit; touchTime holds the time of the last
     * press that showed the hint and starts at 0, so the first press always shows it.
     */
    long waitTime = 2000;//两次时间间隔为2s
    long touchTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {//连续两次点击返回键退出APP
        // Example: a press at time T shows the toast and stores T; a press at T+1500 is under 2000
        // ms and exits; a press at T+2500 shows the toast again and restarts the window. Returning
        // true keeps the system from handling the back key itself.
        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - touchTime) >= waitTime) {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                touchTime = currentTime;
            } else {
                finish();
                System.exit(0);
                onDestroy();
            }
            return true;//返回true,系统则不再处理该事件
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds the whole map screen: it owns the AMap view, listens for camera, marker and map taps,
     * plans walking routes, and changes its views only from Handler messages sent by network and
     * socket callbacks. It also receives route search results as the RouteSearch listener.
     */
    @SuppressLint("ValidFragment")
    public static class PlaceholderFragment extends Fragment implements View.OnClickListener, RouteSearch.OnRouteSearchListener {
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Bike markers from setbikeMarkerIcon and parking-point markers are added here on the
         * handler thread, and clearMarkers removes them and empties the list on that same thread.
         */
        private List<Marker> mapMarkers;//获取到所有的标记点,想要移除所有标记点可以使用此List集合
        private Marker bikeAddMarker;

        /**
         * Status of the first advertisement entry; the marquee row is shown and its click acts
         * only when this equals 1.
         */
        private int strStatus;
        private AMap aMap = null;
        private UiSettings mUiSettings;
        private MapView mMapView = null;
        private MyLocationStyle myLocationStyle;
        private RouteSearch routeSearch;
        /**
         * Start point for walking routes: it follows the camera target while no route is drawn
         * (isLine false) and is frozen once one is, so camera moves caused by zoomToSpan do not
         * shift the start.
         */
        private LatLng gunLatLng;
        /**
         * The pinned centre icon; aMap.clear() removes it too, so every path that clears the map
         * calls addMarkerInScreenCenter again.
         */
        private Marker screenMarker = null;
        private WalkRouteOverlay rideRouteOverlay;
        /**
         * Shared loading dialog; callers create a new one only when this one is not showing, and
         * most handler messages close it.
         */
        private Dialog loadDialog;

        private RelativeLayout relativeLayout;
        private LinearLayout linearBickAnim, linearBikeBottom;
        private LinearLayout linearBikeDetailed, linearPaoma;
        private LinearLayout linearBickTop, linearLamp;
        private LinearLayout linearTingCheDianXinXi;
        private RelativeLayout linearBickInformation;
        private LinearLayout linearTing;
        private LinearLayout linearVoice;
        private LinearLayout linearRed;
        private ImageView imgHelp, imgArrow;
        private ImageView imageLamp;
        private ImageView imgBikeArrow, imageTing;
        private static ImageView imageGift;
        private ImageView imageShuoMing, imageActivity;
        private ImageView imgRefresh, imgService;
        private ImageView imgScanning;
        private ImageView imgLocation, imageVoice, imageSelected;

        /**
         * true shows bikes, false shows fixed parking points; it decides which request camera
         * moves and map resets send.
         */
        private Boolean isOnCick = true;
        /**
         * Records a setImageGift call made before the gift view existed, so initFragmentView can
         * apply the red icon later.
         */
        private static Boolean isImageGift = false;
        /**
         * Gates both the 15 second heartbeat and the reconnect backoff; it is set to false when
         * the socket is shut on purpose, after the server refuses the connection or when the user
         * is logged out.
         */
        public static Boolean isSeq = true;
        /**
         * Cleared by a marker tap so camera moves while a route is shown do not trigger the 500 m
         * bike reload; setInitializationAmap sets it back.
         */
        public static Boolean isOnMarker = true;
        /**
         * Current reconnect delay in milliseconds for the doubling backoff of message 4; 1000
         * after a successful connect or a resume, 0 after the server confirms the connection.
         */
        private int webSeqTime = 0;

        private String bikeQR, bikeStatus, bikeLoca;
        /**
         * true once a marker tap has drawn a route; it freezes gunLatLng and makes the next route
         * start from there.
         */
        private boolean isLine = false;
        /**
         * true until the first camera move finishes, which forces one load no matter how far the
         * camera went.
         */
        private boolean is500 = true;
        private boolean isAnimatorSet = true;
        private boolean isBickAnimatorSet = true;
        /**
         * Set by a marker tap so the next tap on the empty map resets the map and moves the camera
         * back.
         */
        private boolean isOnMarkerClick = false;
        /**
         * true while a ride is in progress: set when the first ride status arrives and cleared
         * from the return success dialog; it blocks bike loads and fence reloads that belong to
         * the normal map.
         */
        private boolean isaMapClean = false;

        /**
         * oldLatLng is the centre of the last bike load, used by the 500 m rule and as the point
         * the camera returns to; newChageLatLng is the latest camera target and stays null until a
         * camera move finishes.
         */
        private LatLng oldLatLng, newChageLatLng;
        private BikeRiding bikeRiding;
        /**
         * Static, so every fragment instance shares the token last read from PreferenceClass; an
         * empty string means not logged in everywhere in this class.
         */
        private static String token;
        private TextView textM, textMin, textLock, textTing;
        private TextView textRed;
        private TextView textBatt, textBatt2;
        private TextView textUseTime;
        private TextView textTemporaryLock;
        private TextView textUsePrice;
        private TextView textDistance;
        private TextView textOmPrice, textOmPriceMin, textBikeBatt;
        private TextView textPaoma;
        private TextView textBikeStatus, textBikeLoca;
        private TextView textTingCheMin, textTingCheM;
        private TextView textBikeDistance;
        private TextView textBikeQr;
        private TextView textTingCheWeiZhi;
        private TextView textSelected;
        private String strWord;
        private String authStatus;

        /**
         * Sequence number put into heartbeat pings; a reconnect from message 4 resets it to 0, and
         * setwebsocket raises it to 1 for the first ping.
         */
        private long webSeq;
        /**
         * Static so a newly built fragment can close the socket of the previous one (see
         * initWebSocket); null while disconnected, which sendRideCommand checks before sending.
         */
        public static WebSocket myWebSocket;
        private String open;
        private String omPrice, omPriceMin;
        private String batt, distance;
        private String download_url;
        private String update_type;
        private String version;
        private String advertisement_url;
        private String statusDes;
        private String activityURL;
        private String useBikeGiveAmount;
        private String useSubAmount;
        private String useAmount;
        private String useBikePay;
        private String useBikeTime;

        private String loca, desc;

        // 定位精度圈的边框色
        private final int STROKE_COLOR = Color.argb(0, 3, 145, 255);
        // 定位精度圈的填充色
        private final int FILL_COLOR = Color.argb(0, 0, 0, 180);
        /**
         * Static and public so the avatar view can be reached without the fragment instance;
         * setIcon loads the avatar into it.
         */
        public static CircleTextImageView imgHome;

        /**
         * Stores the section number in the arguments bundle, which Android keeps when it
         * re-creates the fragment; onAttach reads it back.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Order matters: the loading dialog exists before any callback can touch it, initGPS
         * builds the map before the views are bound, and the token is read before the requests
         * that put it in their bodies. The startup requests then run concurrently and report back
         * through handler.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            try {
                loadDialog = DialogUtils.createLoadingDialog(getActivity(), "加载中...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            initGPS(rootView, savedInstanceState);//请求定位权限，定位图标显示
            initFragmentView(rootView);
            JPushInterface.setDebugMode(false);    //关闭调试日志
            JPushInterface.init(getActivity());    // 初始化 JPush
            token = PreferenceClass.getInstance(getActivity()).getToken("");
            bikeRiding = new BikeRiding();
            fenceThread();
            appInFoThread();
            initWebSocket();
            advertisementThread();
            activityThread();
            // Shows the course dialog once per install for a logged-in user: the Frist2 flag
            // defaults to "0" and is set to "1" just before the dialog appears.
            if (!token.equals("") && !PreferenceClass.getInstance(getActivity()).getFrist2("0").equals("1")) {
                PreferenceClass.getInstance(getActivity()).setFrist2("1");
                final CourseDialog courseDialog = new CourseDialog(getActivity());
                courseDialog.show();
            }
            return rootView;
        }

        /**
         * Posts type 2 and keeps only the first entry of data.list; the word, status and URL are
         * not put on screen here but read later by onResume's delayed check and by the marquee
         * click. A failure, a non-OK state or an empty list leaves the fields unset, since
         * JSONArray.get throws JSONException on a missing index.
         */
        private void advertisementThread() {
            String requestUrl = HttpURL.URL_COMM + HttpURL.URL_ADVERTISEMENT;
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("type", 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");//数据类型为json格式，
            RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());//将json数据封装到requestBody对象中
            Request request = new Request.Builder()
                    .url(requestUrl)//添加URL地址
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {   //请求加入调度,重写回调方法
                @Override
                public void onFailure(Call call, IOException e) {//请求失败执行的方法
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {//请求成功执行方法
                    String str = response.body().string();
                    Log.e("advertisementThread2", str);
                    try {
                        JSONObject object = new JSONObject(str);
                        if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                            object = object.getJSONObject("data");
                            JSONObject advertisementObject = (JSONObject) new JSONArray(object.getString("list")).get(0);
                            strWord = advertisementObject.getString("word");
                            strStatus = advertisementObject.getInt("status");
                            advertisement_url = advertisementObject.getString("advertisement_url");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Fetches update data; on OK the four fields are stored before message 14 is sent, because
         * the update check in the handler reads them. A non-OK state shows state_info, a failure
         * shows a network error.
         */
        private void appInFoThread() {
            String requestUrl = HttpURL.URL_COMM + HttpURL.URL_APP_INFO;
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("type", 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");//数据类型为json格式，
            RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());//将json数据封装到requestBody对象中
            Request request = new Request.Builder()
                    .url(requestUrl)//添加URL地址
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {   //请求加入调度,重写回调方法
                @Override
                public void onFailure(Call call, IOException e) {//请求失败执行的方法
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {//请求成功执行方法
                    String str = response.body().string();
                    Log.e("appInFoThread", str);
                    try {
                        JSONObject object = new JSONObject(str);
                        if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                            download_url = object.getString("download_url");
                            update_type = object.getString("update_type");
                            version = object.getString("version");
                            open = object.getString("open");
                            handler.sendEmptyMessage(14);
                        } else {
                            handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Sends an empty JSON object; the only data kept on success is the "ph" value, saved as
         * the service number that the help button dials.
         */
        private void fenceThread() {
            String requestUrl = HttpURL.URL_COMM + HttpURL.URL_FENCE;
            JSONObject jsonObj = new JSONObject();
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");//数据类型为json格式，
            RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());//将json数据封装到requestBody对象中
            Request request = new Request.Builder()
                    .url(requestUrl)//添加URL地址
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {   //请求加入调度,重写回调方法
                @Override
                public void onFailure(Call call, IOException e) {//请求失败执行的方法
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {//请求成功执行方法
                    String str = response.body().string();
                    Log.e("fenceThread", str);
                    try {
                        JSONObject object = new JSONObject(str);
                        if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                            PreferenceClass.getInstance(getActivity()).setServiceNum(object.optString("ph"));
                        } else {
                            handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        private void initWebSocket() {
            // The socket and push registration run only for a logged-in user. isSeq is set so that
            // failures may retry. A fragment made anew from the drawer first closes the socket of
            // the one before, whose callbacks still reach that fragment; its close callback is
            // dropped so the old fragment does not reconnect.
            if (!token.equals("")) {
                if (myWebSocket != null) {
                    myWebSocket.setClosedCallback(null);
                    myWebSocket.close();
                    myWebSocket = null;
                }
                isSeq = true;
                setwebsocket();

                jpuShInfoThread();
            }
        }

        //上传极光推送注册Id
        private void jpuShInfoThread() {
            // Registers this device for push: sends the token, the JPush registration ID and a
            // device ID made of "android" plus versionName. The reply is only logged, and failures
            // are dropped.
            String requestUrl = HttpURL.URL_COMM + HttpURL.URL_MESSAGE_JPUSHINFO;
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("token", token);
                jsonObj.put("pchannel_id", JPushInterface.getRegistrationID(getActivity()));
                jsonObj.put("dev_id", "android" + getVersion());
            } catch (Exception e) {
                e.printStackTrace();
            }
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");//数据类型为json格式，
            RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());//将json数据封装到requestBody对象中
            Request request = new Request.Builder()
                    .url(requestUrl)//添加URL地址
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {   //请求加入调度,重写回调方法
                @Override
                public void onFailure(Call call, IOException e) {//请求失败执行的方法
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {//请求成功执行方法
                    String str = response.body().string();
                    Log.e("jpuShInfoThread", str);
                    try {
                        JSONObject object = new JSONObject(str);
                        if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * The heavy setup is in onCreateView; this resumes the map, refreshes the token and
         * restarts the socket after a return to the foreground.
         */
        @Override
        public void onResume() {
            super.onResume();
            // MapView needs each lifecycle call forwarded so the map keeps running.
            mMapView.onResume();
            token = PreferenceClass.getInstance(getActivity()).getToken("");
            // When BaseActivity.isAppOnForeground is true and the user is logged in, the flag is
            // cleared, the backoff restarts at 1000 ms, and the socket is reconnected if it is
            // gone.
            if (!token.equals("")) {
                if (isAppOnForeground) {
                    isAppOnForeground = false;
                    webSeqTime = 1000;
                    if (myWebSocket == null) {
                        isSeq = true;
                        setwebsocket();
                    }
                    if (!loadDialog.isShowing()) {
                        loadDialog = DialogUtils.createLoadingDialog(getActivity(), "加载中...");
                    }

                }
            }
            // One second later: close the loading dialog, re-read token and auth status, stop the
            // socket if the user logged out (isSeq false first so the close starts no reconnects),
            // and show the marquee ad once its data has arrived.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loadDialog != null) {
                        DialogUtils.closeDialog(loadDialog);
                    }
                    token = PreferenceClass.getInstance(getActivity()).getToken("");
                    authStatus = PreferenceClass.getInstance(getActivity()).getAuthStatus("");
                    if (token.equals("")) {
                        if (isSeq != null && myWebSocket != null) {
                            isSeq = false;
                            myWebSocket.close();
                            myWebSocket = null;
                        }
                    }

                    if (strWord != null && !strWord.equals("") && strStatus == 1) {
                        if (linearPaoma.getVisibility() == View.GONE) {
                            textPaoma.setText(strWord);
                            linearPaoma.setVisibility(View.VISIBLE);
                            // A marquee TextView only scrolls while selected, so selection is set
                            // 300 ms after the row becomes visible.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    textPaoma.setSelected(true);
                                }
                            }, 300);
                        }
                    }
                }
            }, 1000);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Forwarded so the map pauses together with the fragment.
            mMapView.onPause();
        }

        /**
         * Checks the stored token against the balance endpoint; an OK state opens the socket
         * through initWebSocket, a JSON error shows a network error, and other states are ignored.
         */
        private void tokenVerificationThread() {
            String requestUrl = HttpURL.URL_COMM + HttpURL.URL_USER_BALANCE;
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("token", PreferenceClass.getInstance(getActivity()).getToken(""));
            } catch (Exception e) {
                e.printStackTrace();
            }
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");//数据类型为json格式，
            RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());//将json数据封装到requestBody对象中
            Request request = new Request.Builder()
                    .url(requestUrl)//添加URL地址
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {   //请求加入调度,重写回调方法
                @Override
                public void onFailure(Call call, IOException e) {//请求失败执行的方法
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {//请求成功执行方法
                    String str = response.body().string();
                    Log.e("http", str);
                    try {
                        JSONObject object = new JSONObject(str);
                        if (object.optString("state").equals(HttpURL.URL_ISOK)) {

                            initWebSocket();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.obtainMessage(1, "网络异常").sendToTarget();
                    }
                }
            });
        }

        //初始化Fragment布局
        public void initFragmentView(View view) {
            // Binds every view the handler and the click handler use; the fragment itself listens
            // for clicks on all of them and onClick tells them apart by view ID.
            mapMarkers = new ArrayList<>();
            imgHome = (CircleTextImageView) view.findViewById(R.id.img_home);
            imgHelp = (ImageView) view.findViewById(R.id.img_help);
            imgArrow = (ImageView) view.findViewById(R.id.img_arrow);
            imageLamp = (ImageView) view.findViewById(R.id.image_lamp);
            imageTing = (ImageView) view.findViewById(R.id.image_ting);
            imageGift = (ImageView) view.findViewById(R.id.image_gift);
            imageVoice = (ImageView) view.findViewById(R.id.image_voice);
            imgRefresh = (ImageView) view.findViewById(R.id.img_refresh);
            imgService = (ImageView) view.findViewById(R.id.img_service);
            imgScanning = (ImageView) view.findViewById(R.id.img_scanning);
            imgLocation = (ImageView) view.findViewById(R.id.img_location);
            imgBikeArrow = (ImageView) view.findViewById(R.id.img_bick_arrow);
            imageSelected = (ImageView) view.findViewById(R.id.image_selected);
            imageActivity = (ImageView) view.findViewById(R.id.image_activity);
            imageShuoMing = (ImageView) view.findViewById(R.id.image_shuoming);
            textM = (TextView) view.findViewById(R.id.text_m);
            textRed = (TextView) view.findViewById(R.id.text_red);
            textMin = (TextView) view.findViewById(R.id.text_min);
            textLock = (TextView) view.findViewById(R.id.text_lock);
            textBatt = (TextView) view.findViewById(R.id.text_batt);
            textTing = (TextView) view.findViewById(R.id.text_ting);
            textBatt2 = (TextView) view.findViewById(R.id.text_batt2);
            textPaoma = (TextView) view.findViewById(R.id.text_paoma);
            textBikeQr = (TextView) view.findViewById(R.id.text_bick_qr);
            textUseTime = (TextView) view.findViewById(R.id.text_use_time);
            textOmPrice = (TextView) view.findViewById(R.id.text_om_price);
            textBikeLoca = (TextView) view.findViewById(R.id.text_bickloca);
            textSelected = (TextView) view.findViewById(R.id.text_selected);
            textDistance = (TextView) view.findViewById(R.id.text_distance);
            textUsePrice = (TextView) view.findViewById(R.id.text_use_price);
            textBikeBatt = (TextView) view.findViewById(R.id.text_bick_batt);
            textTingCheM = (TextView) view.findViewById(R.id.text_tingche_m);
            textTingCheMin = (TextView) view.findViewById(R.id.text_tingche_min);
            textBikeStatus = (TextView) view.findViewById(R.id.text_bike_status);
            textOmPriceMin = (TextView) view.findViewById(R.id.text_om_price_min);
            textBikeDistance = (TextView) view.findViewById(R.id.text_bick_distance);
            textTingCheWeiZhi = (TextView) view.findViewById(R.id.text_tingche_weizhi);
            textTemporaryLock = (TextView) view.findViewById(R.id.text_temporary_lock);
            linearRed = (LinearLayout) view.findViewById(R.id.linear_red);
            linearTing = (LinearLayout) view.findViewById(R.id.linear_ting);
            linearLamp = (LinearLayout) view.findViewById(R.id.linear_lamp);
            linearPaoma = (LinearLayout) view.findViewById(R.id.linear_paoma);
            linearVoice = (LinearLayout) view.findViewById(R.id.linear_voice);
            linearBickTop = (LinearLayout) view.findViewById(R.id.linear_bick_top);
            relativeLayout = (RelativeLayout) view.findViewById(R.id.relative_layout);
            linearBickAnim = (LinearLayout) view.findViewById(R.id.linear_bick_anim);
            linearBikeBottom = (LinearLayout) view.findViewById(R.id.linear_bick_bottom);
            linearBikeDetailed = (LinearLayout) view.findViewById(R.id.linear_bick_detailed);

            linearBickInformation = (RelativeLayout) view.findViewById(R.id.linear_bick_information);
            linearTingCheDianXinXi = (LinearLayout) view.findViewById(R.id.linear_tingchedian_xinxi);

            // The activity image stays hidden until message 10 loads a thumbnail into it.
            imageActivity.setVisibility(View.GONE);
            imgHome.setOnClickListener(this);
            imgHelp.setOnClickListener(this);
            textLock.setOnClickListener(this);
            imgArrow.setOnClickListener(this);
            textTing.setOnClickListener(this);
            imageGift.setOnClickListener(this);
            linearLamp.setOnClickListener(this);
            imgRefresh.setOnClickListener(this);
            imgService.setOnClickListener(this);
            linearPaoma.setOnClickListener(this);
            imgScanning.setOnClickListener(this);
            imgLocation.setOnClickListener(this);
            linearVoice.setOnClickListener(this);
            imgBikeArrow.setOnClickListener(this);
            textSelected.setOnClickListener(this);
            linearBickTop.setOnClickListener(this);
            imageShuoMing.setOnClickListener(this);
            imageActivity.setOnClickListener(this);
            relativeLayout.setOnClickListener(this);
            textTemporaryLock.setOnClickListener(this);
            linearBikeDetailed.setOnClickListener(this);
            linearTingCheDianXinXi.setOnClickListener(this);
            // Applies a setImageGift call that came before this view existed.
            if (isImageGift) {
                imageGift.setBackgroundResource(R.drawable.image_gift_red);
            }
        }

        //地图定位初始化参数
        public void initMap(View view, Bundle savedInstanceState) {
            //获取地图控件引用
            mMapView = (MapView) view.findViewById(R.id.map);
            // MapView must get onCreate with the saved state before getMap is used; aMap is
            // fetched once per fragment.
            mMapView.onCreate(savedInstanceState);
            if (aMap == null) {
                aMap = mMapView.getMap();
            }
            mUiSettings = aMap.getUiSettings();
            myLocationStyle = new MyLocationStyle();

            // 定位时间间隔的毫秒数
            myLocationStyle.interval(2000);

            myLocationStyle.showMyLocation(true);
            //设置定位蓝点的Style
            aMap.setMyLocationStyle(myLocationStyle);

            //隐藏默认定位按钮
            aMap.getUiSettings().setMyLocationButtonEnabled(false);
            //开启定位小蓝点图层
            aMap.setMyLocationEnabled(true);
            //隐藏缩放控件
            mUiSettings.setZoomControlsEnabled(false);
            //显示比例尺
            mUiSettings.setScaleControlsEnabled(true);
            //禁用倾斜手势
            mUiSettings.setTiltGesturesEnabled(false);
            //禁用旋转手势
            mUiSettings.setRotateGesturesEnabled(false);
            // After the map loads, the centre icon is added after 500 ms and fence polygons (type
            // 1) are requested after 2500 ms unless a ride is in progress. If no camera move has
            // finished by then, newChageLatLng is null and the fence request returns at once.
            aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addMarkerInScreenCenter();
                        }
                    }, 500);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isaMapClean) {
                                getElectronicFenceThread(newChageLatLng, 1);
                            }
                        }
                    }, 2500);

                }
            });
            aMap.setOnMarkerClickListener(markerClickListener);//单机标志监听
            aMap.setOnMapClickListener(mapClickListener);//地图点击监听
            // Only onCameraChangeFinish acts: it records the new centre and decides whether to
            // load bikes or parking points there.
            aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {

                }

                @Override
                public void onCameraChangeFinish(CameraPosition cameraPosition) {
                    // gunLatLng follows the centre only while no route is drawn, so zooming to a
                    // route keeps the route's start point.
                    newChageLatLng = cameraPosition.target;
                    if (!isLine) {
                        gunLatLng = cameraPosition.target;
                    }
                    // The first finished move always loads, bikes in bike mode or parking points
                    // in parking mode, and stores its centre in oldLatLng; it is skipped during a
                    // ride.
                    if (is500 && !isaMapClean) {
                        is500 = false;
                        oldLatLng = newChageLatLng;
                        clearMarkers();
                        if (isOnCick) {
                            getNearbyVehicleThread(newChageLatLng);
                        } else {
                            getElectronicFenceThread(newChageLatLng, 2);
                        }
                    } else {
                        // When no first load starts, an open loading dialog is closed through
                        // message 13.
                        if (loadDialog.isShowing()) {
                            handler.sendEmptyMessage(13);
                        }
                    }
                    // calculateLineDistance gives metres. Example: after a load at A, panning 300
                    // m keeps the markers, while panning 600 m clears them, reloads bikes around
                    // the new centre and makes it the new oldLatLng. Rides, marker routes and
                    // parking mode block this reload.
                    if (AMapUtils.calculateLineDistance(oldLatLng, newChageLatLng) > 500 && !isaMapClean && isOnMarker && isOnCick) {
                        oldLatLng = newChageLatLng;
                        clearMarkers();
                        if (isOnCick) {
                            getNearbyVehicleThread(newChageLatLng);
                        } else {
                            getElectronicFenceThread(newChageLatLng, 2);
                        }
                    }
                }
            });
            // Walking route results arrive in onWalkRouteSearched on this fragment.
            routeSearch = new RouteSearch(getActivity());
            routeSearch.setRouteSearchListener(this);
        }

        /**
         * Replaces the style set in initMap with the custom icon and a circle whose stroke and
         * fill both have alpha 0, so the accuracy circle is invisible. The type is set to 1 at
         * once and to 6 after 2.5 s, together with zoom level 16.
         */
        public void initLocationStyle() {
            myLocationStyle = new MyLocationStyle();
            // 自定义定位小蓝点
            myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                    .fromResource(R.drawable.my_gps_location));
            // 设置圆形的边框颜色
            myLocationStyle.strokeColor(STROKE_COLOR);
            // 设置圆形的边框粗细
            myLocationStyle.strokeWidth(5.0f);
            // 设置圆形的填充颜色
            myLocationStyle.radiusFillColor(FILL_COLOR);
            // 将自定义的 myLocationStyle 对象添加到地图上
            aMap.setMyLocationStyle(myLocationStyle.myLocationType(1));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    aMap.setMyLocationStyle(myLocationStyle.myLocationType(6));
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
                }
            }, 2500);
            myLocationStyle.showMyLocation(true);//定位显示
        }

        //初始化GPS「定位」
        private void initGPS(final View view, final Bundle savedInstanceState) {
            //判断手机GPS是否可用
            boolean enabled = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
            // Shown only when the GPS provider is off, and the map setup below runs either way. As
            // the listeners are wired, text_ok ends the app and text_cancel opens the system
            // location settings.
            if (!enabled) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Window window = dialog.getWindow();
                window.setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(R.layout.gps_dialog);
                TextView textOk = (TextView) window.findViewById(R.id.text_ok);
                TextView textCancel = (TextView) window.findViewById(R.id.text_cancel);
                textOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        getActivity().finish();
                        System.exit(0);
                        onDestroy();
                    }
                });

                textCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 0);
                    }
                });
                dialog.show();
            }
            // On Android 6.0 and later without the permission, the map is built now but the custom
            // location style waits for a grant in onRequestPermissionsResult (request code 1).
            // Below 6.0 the permission comes with the install, so both run at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//判断Android系统版本是否是6.0以上
                //判断是否已授予定位权限
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    //申请权限
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    initMap(view, savedInstanceState);
                } else {
                    initMap(view, savedInstanceState);
                    initLocationStyle();
                }
            } else {//手机版本在Android6.0版本以下
                initMap(view, savedInstanceState);
                initLocationStyle();
            }


        }

        //「定位」申请权限回调
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Only request code 1 from initGPS is handled; an empty result array, which a
            // cancelled request returns, counts as denied and shows a long toast.
            if (requestCode == 1) {
                //如果请求被取消，那么结果数组为空
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initLocationStyle();//定位图标显示
                } else {//申请被拒绝
                    Toast.makeText(getActivity(), "无此权限将无法定位您的位置，如需此功能请到手机设置中心打开！", Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Reports the section number to the host; the cast means this fragment may only be
         * attached to MainActivity.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }

        /**
         * Login-gated actions treat an empty token as logged out; they open LoginActivity and
         * finish this activity.
         */
        @SuppressLint("ResourceAsColor")
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.image_activity://顶部活动标志
                    Intent BickActivityIntent = new Intent(getActivity(), BickActivityActivity.class);
                    startActivity(BickActivityIntent);
                    break;
                case R.id.image_gift://礼劵
                    // Opening the coupons screen resets the gift icon from its red state.
                    if (!token.equals("")) {
                        imageGift.setBackgroundResource(R.drawable.image_gift);
                        Intent giftIntent = new Intent(getActivity(), CouponActivity.class);
                        startActivity(giftIntent);
                    } else {
                        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                        getActivity().startActivity(loginIntent);
                        getActivity().finish();
                    }
                    break;
                case R.id.image_shuoming://用车说明
                    Intent webIntent = new Intent(getActivity(), WebActivity.class);
                    webIntent.putExtra("activity_url", "https://www.bikeshare.example/wc/userInstructions/userInstructions.html");
                    webIntent.putExtra("activity_title", "用车说明");
                    getActivity().startActivity(webIntent);
                    break;
                case R.id.img_arrow://灰色点击三角形
                    // isAnimatorSet true means the detail panel is at rest. A tap rotates the
                    // arrow 180 degrees and slides the panel up by the height of linearBickAnim
                    // over 500 ms, and the next tap reverses both; with a 300 px linearBickAnim
                    // the panel goes to translationY -300.
                    if (isAnimatorSet) {
                        isAnimatorSet = false;
                        ObjectAnimator anim = ObjectAnimator.ofFloat(imgArrow, "rotation", 0.0F, 180.0F);
                        ObjectAnimator anim2 = ObjectAnimator.ofFloat(linearBikeDetailed, "translationY", 0.0F, -linearBickAnim.getHeight());
                        AnimatorSet animSet = new AnimatorSet();
                        animSet.play(anim).with(anim2);
                        animSet.setDuration(500);
                        animSet.start();
                    } else {
                        isAnimatorSet = true;
                        ObjectAnimator anim = ObjectAnimator.ofFloat(imgArrow, "rotation", 180.0F, 0.0F);
                        ObjectAnimator anim2 = ObjectAnimator.ofFloat(linearBikeDetailed, "translationY", -linearBickAnim.getHeight(), 0.0F);
                        AnimatorSet animSet = new AnimatorSet();
                        animSet.play(anim).with(anim2);
                        animSet.setDuration(500);
                        animSet.start();
                    }
                    break;
                case R.id.img_bick_arrow://用户详细点击三角形
                    // Moves the ride panel up by its own height less the arrow's height, so the
                    // arrow stays on screen to move it back. Example: a 500 px panel with a 60 px
                    // arrow goes to translationY -440.
                    if (isBickAnimatorSet) {
                        isBickAnimatorSet = false;
                        ObjectAnimator anim = ObjectAnimator.ofFloat(imgBikeArrow, "rotation", 0.0F, 180.0F);
                        ObjectAnimator anim2 = ObjectAnimator.ofFloat(linearBikeBottom, "translationY", 0.0F, -linearBikeBottom.getHeight() + imgBikeArrow.getHeight());
                        AnimatorSet animSet = new AnimatorSet();
                        animSet.play(anim).with(anim2);
                        animSet.setDuration(500);
                        animSet.start();

                    } else {
                        isBickAnimatorSet = true;
                        ObjectAnimator anim = ObjectAnimator.ofFloat(imgBikeArrow, "rotation", 180.0F, 0.0F);
                        ObjectAnimator anim2 = ObjectAnimator.ofFloat(linearBikeBottom, "translationY", -linearBikeBottom.getHeight() + imgBikeArrow.getHeight(), 0.0F);
                        AnimatorSet animSet = new AnimatorSet();
                        animSet.play(anim).with(anim2);
                        animSet.setDuration(500);
                        animSet.start();
                    }
                    break;
                case R.id.img_help://客服
                    if (!token.equals("")) {
                        // Dials the number saved by fenceThread, or the PreferenceClass default
                        // when none is stored; ACTION_DIAL only opens the dialer with the number
                        // filled in.
                        Uri uri = Uri.parse("tel:" + PreferenceClass.getInstance(getActivity()).getServiceNum("000-00000000"));
                        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), "您未登录，请先登录！", Toast.LENGTH_SHORT).show();
                        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                        getActivity().startActivity(loginIntent);
                        getActivity().finish();
                    }
                    break;
                case R.id.img_home://头像
                    if (!token.equals("")) {
                        mNavigationDrawerFragment.open();
                    } else {
                        Toast.makeText(getActivity(), "您未登录，请先登录！", Toast.LENGTH_SHORT).show();
                        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                        getActivity().startActivity(loginIntent);
                        getActivity().finish();
                    }
                    break;
                case R.id.img_location://定位
                    // oldLatLng moves to the current centre before the reset, so the 500 m rule
                    // measures from here; initLocationStyle then reapplies the location style and
                    // zoom.
                    oldLatLng = newChageLatLng;
                    setInitializationAmap();//初始化地图
                    initLocationStyle();//地图滑动到我的位置
                    break;
                case R.id.img_scanning: // 扫描
                    if (!token.equals("")) {
                        authStatus = PreferenceClass.getInstance(getActivity()).getAuthStatus("");
                        // Only auth status "0" opens the scanner, after closing an open
                        // parking-point panel and resetting the map. "-1" and "-2" open the
                        // wallet, "-4" opens real-name verification, "-3" only shows a toast, and
                        // any other value does nothing.
                        if (authStatus.equals("0")) {
                            if (linearTingCheDianXinXi.getVisibility() == View.VISIBLE) {
                                oldLatLng = newChageLatLng;
                                setInitializationAmap();
                                linearTingCheDianXinXi.setVisibility(View.GONE);
                            }
                            Intent intentScanning = new Intent(getActivity(), ScanningActivity.class);
                            intentScanning.putExtra("activity", "main");
                            getActivity().startActivity(intentScanning);
                        } else if (authStatus.equals("-1")) {
                            Toast.makeText(getActivity(), "押金未充值（信用分低于100）", Toast.LENGTH_SHORT).show();
                            Intent walletIntent = new Intent(getActivity(), MyWalletActivity.class);
                            startActivity(walletIntent);
                        } else if (authStatus.equals("-4")) {//服务器返回值为-4
                            Toast.makeText(getActivity(), "请实名认证", Toast.LENGTH_SHORT).show();
                            Intent realNameIntent = new Intent(getActivity(), RealNameActivity.class);
                            startActivity(realNameIntent);
                        } else if (authStatus.equals("-2")) {//服务器返回值为-2
                            Toast.makeText(getActivity(), "账户余额不足", Toast.LENGTH_SHORT).show();
                            Intent walletIntent = new Intent(getActivity(), MyWalletActivity.class);
                            startActivity(walletIntent);
                        } else if (authStatus.equals("-3")) {//服务器返回值为-3
                            Toast.makeText(getActivity(), "账户已被冻结，请联系客服！", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(getActivity(), "您未登录，请先登录！", Toast.LENGTH_SHORT).show();
                        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                        getActivity().startActivity(loginIntent);
                        getActivity().finish();
                    }
                    break;
                case R.id.img_refresh://刷新
                    // Reloads everything around the current centre and makes it the reference for
                    // the 500 m rule.
                    oldLatLng = newChageLatLng;
                    setInitializationAmap();
                    break;
                case R.id.img_service://服务
                    if (!token.equals("")) {
                        showServiceDiaLog();
                    } else {
                        Toast.makeText(getActivity(), "您未登录，请先登录！", Toast.LENGTH_SHORT).show();
                        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                        getActivity().startActivity(loginIntent);
                        getActivity().finish();
                    }
                    break;
                case R.id.linear_paoma://轮播广告
                    // Opens the ad page only when a URL arrived and the ad status is 1.
                    if (advertisement_url != null && !advertisement_url.equals("") && strStatus == 1) {
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("activity_url", advertisement_url);
                        startActivity(intent);
                    }
                    break;
                case R.id.linear_lamp://点击灯光
                    if (!token.equals("")) {
                        // The lamp and voice rows both send findbysound with the bike_qr stored by
                        // the last successful bickDetailedThread; the socket reply only shows a
                        // toast when it is not OK.
                        sendRideCommand("{\"url\":\"/socket/bike/findbysound\",\"type\":0,\"seq\":1,\"data\":{ \"bike_qr\":\"" + bikeQR + "\"}}");
                    } else {
                        Toast.makeText(getActivity(), "您未登录，请先登录！", Toast.LENGTH_SHORT).show();
                        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                        getActivity().startActivity(loginIntent);
                        getActivity().finish();
                    }
                    break;
                case R.id.linear_voice://点击声音
                    if (!token.equals("")) {
                        sendRideCommand("{\"url\":\"/socket/bike/findbysound\",\"type\":0,\"seq\":1,\"data\":{ \"bike_qr\":\"" + bikeQR + "\"}}");
                    } else {
                        Toast.makeText(getActivity(), "您未登录，请先登录！", Toast.LENGTH_SHORT).show();
                        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                        getActivity().startActivity(loginIntent);
                        getActivity().finish();
                    }
                    break;
                case R.id.text_lock://停车
                    // Asks the server where the ridden bike is with usinglocaThread(1); the reply
                    // goes to message 7, which opens the end-ride confirmation.
                    if (!loadDialog.isShowing()) {
                        loadDialog = DialogUtils.createLoadingDialog(getActivity(), "加载中...");
                    }
                    usinglocaThread(1);
                    break;
                case R.id.text_selected://活动车辆点击
                    // Switches to bike mode: highlights this tab, clears the parking tab, sets
                    // isOnCick and reloads around the current centre.
                    imageSelected.setVisibility(View.VISIBLE);
                    textSelected.setTextColor(getResources().getColor(R.color.white));
                    imageTing.setVisibility(View.GONE);
                    textTing.setTextColor(getResources().getColor(R.color.black));
                    isOnCick = true;
                    oldLatLng = newChageLatLng;
                    setInitializationAmap();
                    break;
                case R.id.text_temporary_lock://继续用车
                    // Does nothing until a ride status has set a use status. Status "5" sends
                    // tempunlock at once when a bike_qr is known; any other status first fetches
                    // the location with usinglocaThread(2) so message 9 can choose between a
                    // warning and templock.
                    if (bikeRiding.getUseStatus() != null && !bikeRiding.getUseStatus().equals("")) {
                        if (bikeRiding.getUseStatus().equals("5")) {//继续用车
                            if (bikeRiding.getBikeQR() != null && !bikeRiding.getBikeQR().equals("")) {
                                if (!loadDialog.isShowing()) {
                                    loadDialog = DialogUtils.createLoadingDialog(getActivity(), "加载中...");
                                }
                                sendRideCommand("{\"url\":\"/socket/bike/tempunlock\",\"type\":0,\"seq\":1,\"data\":{ \"bike_qr\":\"" + bikeRiding.getBikeQR() + "\",\"type\":1}}");
                            } else {
                                Toast.makeText(getActivity(), "车辆信息有误！请稍后再试", Toast.LENGTH_SHORT).show();
                            }
                        } else {//临时停车
                            if (!loadDialog.isShowing()) {
                                loadDialog = DialogUtils.createLoadingDialog(getActivity(), "加载中...");
                            }
                            usinglocaThread(2);
                        }
                    }
                    break;
                case R.id.text_ting://停车点车辆点击
                    // Switches to parking-point mode and reloads; if the ride panel is visible and
                    // at rest (isBickAnimatorSet true), it is moved the same way an img_bick_arrow
                    // tap moves it.
                    imageTing.setVisibility(View.VISIBLE);
                    textTing.setTextColor(getResources().getColor(R.color.white));
                    imageSelected.setVisibility(View.GONE);
                    textSelected.setTextColor(getResources().getColor(R.color.black));
                    isOnCick = false;
                    oldLatLng = newChageLatLng;
                    setInitializationAmap();
                    if (isBickAnimatorSet) {
                        if (linearBickInformation.getVisibility() == View.VISIBLE) {
                            isBickAnimatorSet = false;
                            ObjectAnimator anim = ObjectAnimator.ofFloat(imgBikeArrow, "rotation", 0.0F, 180.0F);
                            ObjectAnimator anim2 = ObjectAnimator.ofFloat(linearBikeBottom, "translationY", 0.0F, -linearBikeBottom.getHeight() + imgBikeArrow.getHeight());
                            AnimatorSet animSet = new AnimatorSet();
                            animSet.play(anim).with(anim2);
                            animSet.setDuration(500);
                            animSet.start();
                        }
                    }
                    break;
            }
        }

        //在屏幕中心添加一个Marker覆盖物
        private void addMarkerInScreenCenter() {
            // Converts the camera target to screen pixels and pins the marker there with
            // setPositionByPixels, so it stays at the screen centre while the map pans. Z-index
            // 100 keeps it above bike markers, it ignores taps, and gunLatLng starts at this
            // target.
            LatLng latLng = aMap.getCameraPosition().target;
            Point screenPosition = aMap.getProjection().toScreenLocation(latLng);
            screenMarker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.img_location_mynewnearby)));
            //设置Marker在屏幕上,不跟随地图移动
            screenMarker.setPositionByPixels(screenPosition.x, screenPosition.y);
            screenMarker.setZIndex(100);
            screenMarker.setClickable(false);
            gunLatLng = latLng;
        }

        /**
         * Rebuilds the map: aMap.clear() removes every overlay, including the centre icon,
         * polygons and any route, so the icon is re-added and overlays are requested again.
         * isOnMarker and isLine are reset so the 500 m reload and route start points behave as
         * before a marker tap.
         */
        private void setInitializationAmap() {
            aMap.clear();
            isOnMarker = true;
            isLine = false;
            addMarkerInScreenCenter();
            // Parking mode shows the loading dialog and requests parking-point markers (type 2);
            // bike mode requests fence polygons (type 1).
            if (!isOnCick) {
                if (!loadDialog.isShowing()) {
                    loadDialog = DialogUtils.createLoadingDialog(getActivity(), "加载中...");
                }
                clearMarkers();
                getElectronicFenceThread(newChageLatLng, 2);
            } else {
                getElectronicFenceThread(newChageLatLng, 1);
            }
            // Outside a ride, bikes are reloaded in bike mode and both detail panels give way to
            // the mode tabs. During a ride only an open parking-point panel is swapped back for
            // the ride panel.
            if (!isaMapClean) {
                clearMarkers();
                if (isOnCick) {
                    if (!loadDialog.isShowing()) {
                        loadDialog = DialogUtils.createLoadingDialog(getActivity(), "加载中...");
                    }
                    getNearbyVehicleThread(newChageLatLng);
                }
                linearBikeDetailed.setVisibility(View.GONE);
                linearTingCheDianXinXi.setVisibility(View.GONE);
                linearTing.setVisibility(View.VISIBLE);
            } else {
                if (linearTingCheDianXinXi.getVisibility() == View.VISIBLE) {
                    linearTingCheDianXinXi.setVisibility(View.GONE);
                    linearBickInformation.setVisibility(View.VISIBLE);
                }
            }
        }

        //客服弹框
        private void showHelpDiaLog() {
            // Bottom-anchored dialog whose two options only dismiss it.
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(R.layout.customer_dialog);
            TextView customerHaerbin = (TextView) window.findViewById(R.id.customer_haerbin);
            TextView customerDalian = (TextView) window.findViewById(R.id.customer_dalian);
            customerHaerbin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            customerDalian.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        //服务dialog
        private void showServiceDiaLog() {
            // Bottom-anchored service menu; each of the four rows opens its own screen and then
            // dismisses the dialog.
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(R.layout.service_login);

            LinearLayout linearWenTi = (LinearLayout) window.findViewById(R.id.linear_wenti);
            LinearLayout linearKaiSuo = (LinearLayout) window.findViewById(R.id.linear_kaisuo);
            LinearLayout linearBaoXiu = (LinearLayout) window.findViewById(R.id.linear_baoxiu);
            LinearLayout linearWeiTing = (LinearLayout) window.findViewById(R.id.linear_weiting);
            linearKaiSuo.setOnClickListener(new View.OnClickListener() {//开锁
                @Override
                public void onClick(View view) {
                    Intent kaisuoIntent = new Intent(getActivity(), UnlockActivity.class);
                    startActivity(kaisuoIntent);
                    dialog.dismiss();
                }
            });
            linearWeiTing.setOnClickListener(new View.OnClickListener() {//违停
                @Override
                public void onClick(View view) {
                    Intent weitingIntent = new Intent(getActivity(), IllegalParkingActivity.class);
                    startActivity(weitingIntent);
                    dialog.dismiss();
                }
            });
            linearBaoXiu.setOnClickListener(new View.OnClickListener() {//报修
                @Override
                public void onClick(View view) {
                    Intent repairIntent = new Intent(getActivity(), RepairActivity.class);
                    startActivity(repairIntent);
                    dialog.dismiss();
                }
            });
            linearWenTi.setOnClickListener(new View.OnClickListener() {//全部问题
                @Override
                public void onClick(View view) {
                    Intent webIntent = new Intent(getActivity(), WebActivity.class);
                    webIntent.putExtra("activity_url", "https://www.bikeshare.example/wc/userGuide.html");
                    webIntent.putExtra("activity_title", "全部问题");
                    startActivity(webIntent);
                    dialog.dismiss();
                }
            });
            dialog.show();//显示
        }

        //结束用车确认弹框
        private void showParkingDiaLog(String context, final int i) {
            // Confirmation dialog whose OK action depends on i: 1 checks the stored loca code
            // before returning the bike, 2 returns it without checking. Both rely on loca and desc
            // from usinglocaThread and on the order ID from the ride status.
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(R.layout.parking_dialog);
            TextView textOk = (TextView) window.findViewById(R.id.text_ok);
            TextView textCancel = (TextView) window.findViewById(R.id.text_cancel);
            TextView textContext = (TextView) window.findViewById(R.id.text_context);
            textContext.setText(context);

            textOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (i) {
                        case 1:
                            // loca 7, 8, 9 or 4 opens the failure dialog in mode 2 with the
                            // server's desc, which offers a forced return; 10, 11 or 12 opens mode
                            // 1, which only closes; 5 asks again with i = 2; any other value sends
                            // the return command when an order ID is known.
                            if (!loca.equals("7") && !loca.equals("8") && !loca.equals("9") && !loca.equals("4")) {
                                if (!loca.equals("10") && !loca.equals("11") && !loca.equals("12")) {//是否可以还车
                                    if (loca.equals("5")) {//是否在正规停车地点
                                        showParkingDiaLog("您当前还车位置不在固定停车点，结束骑行后无法获得骑行红包，是否继续还车？", 2);
                                    } else {
                                        if (bikeRiding.getBikeOrderId() != null && !bikeRiding.getBikeOrderId().equals("")) {
                                            if (!loadDialog.isShowing()) {
                                                loadDialog = DialogUtils.createLoadingDialog(getActivity(), "加载中...");
                                            }
                                            sendRideCommand("{\"url\":\"/socket/bike/return\",\"type\":0,\"seq\":1,\"data\":{ \"order_id\":\"" + bikeRiding.getBikeOrderId() + "\",\"type\":1}}");
                                        } else {
                                            Toast.makeText(getActivity(), "车辆信息有误！请稍后再试", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else {
                                    showReturnBikeDiaLogFail(1, "服务区域30公里外不可结束骑行。");
                                }
                            } else {
                                showReturnBikeDiaLogFail(2, desc);
                            }
                            // This dialog is dismissed in every loca case, after any follow-up
                            // dialog has been shown.
                            dialog.dismiss();
                            break;
                        case 2:
                            if (bikeRiding.getBikeOrderId() != null && !bikeRiding.getBikeOrderId().equals("")) {
                                if (!loadDialog.isShowing()) {
                                    loadDialog = DialogUtils.createLoadingDialog(getActivity(), "加载中...");
                                }
                                sendRideCommand("{\"url\":\"/socket/bike/return\",\"type\":0,\"seq\":1,\"data\":{ \"order_id\":\"" + bikeRiding.getBikeOrderId() + "\",\"type\":1}}");
                                dialog.dismiss();
                            } else {
                                Toast.makeText(getActivity(), "车辆信息有误！请稍后再试", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                            dialog.dismiss();
                            break;
                    }
                }
            });
            textCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        //获取附近的车辆
        private void getNearbyVehicleThread(LatLng mGetLatLng) {
            // Requests up to 20 bikes around the given point and returns at once while no camera
            // target is known (null). Replies are dropped during a ride (isaMapClean), and every
            // outcome except a JSON error ends in message 13 to close the loading dialog.
            if (mGetLatLng == null || mGetLatLng.equals("")) {
                return;
            }
            String requestUrl = HttpURL.URL_COMM + HttpURL.URL_MAP_NEARBIKE;
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("token", token);
                jsonObj.put("lng", mGetLatLng.longitude);
                jsonObj.put("lat", mGetLatLng.latitude);
                jsonObj.put("scale", "10");
                jsonObj.put("limit", 20);
            } catch (Exception e) {
                e.printStackTrace();
            }
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");//数据类型为json格式，
            RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());//将json数据封装到requestBody对象中
            Request request = new Request.Builder()
                    .url(requestUrl)//添加URL地址
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {   //请求加入调度,重写回调方法
                @Override
                public void onFailure(Call call, IOException e) {//请求失败执行的方法
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {//请求成功执行方法
                    String str = response.body().string();
                    try {
                        JSONObject object = new JSONObject(str);
                        if (object.optString("state").equals(HttpURL.URL_ISOK) && !isaMapClean) {
                            if (!object.getString("data").equals("null")) {
                                JSONArray bickArray = new JSONArray(object.getString("data"));
                                // Walks the array from last to first. Status "2" or "3" gets the
                                // red icon, "1" and "4" get no marker, and any other status gets
                                // the normal icon; the j == 0 branches choose the same icons as
                                // the general ones.
                                for (int j = bickArray.length() - 1; j >= 0; j--) {
                                    JSONObject bikeObject = (JSONObject) bickArray.get(j);
                                    double bikeLng = bikeObject.getDouble("lng");
                                    double bikeLat = bikeObject.getDouble("lat");
                                    String status = bikeObject.optString("status");
                                    String deviceNum = bikeObject.optString("bike_qr");
                                    LatLng latLng = new LatLng(bikeLat, bikeLng);
                                    // This runs on the OkHttp callback thread, so
                                    // setbikeMarkerIcon posts the actual marker creation to the
                                    // handler.
                                    if (aMap != null) {
                                        if (j == 0 && status.equals("0")) {//正常状态
                                            setbikeMarkerIcon(latLng, deviceNum, R.drawable.bike_marker);
                                        } else if (j == 0 && status.equals("2")) {//红包状态
                                            setbikeMarkerIcon(latLng, deviceNum, R.drawable.bike_marker_red);
                                        } else if (j == 0 && status.equals("3")) {//搬运车
                                            setbikeMarkerIcon(latLng, deviceNum, R.drawable.bike_marker_red);
                                        } else if (status.equals("2")) {//红包状态
                                            setbikeMarkerIcon(latLng, deviceNum, R.drawable.bike_marker_red);
                                        } else if (status.equals("3")) {//搬运车
                                            setbikeMarkerIcon(latLng, deviceNum, R.drawable.bike_marker_red);
                                        } else if (!status.equals("4") && !status.equals("1")) {
                                            setbikeMarkerIcon(latLng, deviceNum, R.drawable.bike_marker);
                                        }
                                    }
                                }
                                handler.sendEmptyMessage(13);
                            } else {
                                handler.sendEmptyMessage(13);
                            }
                        } else {
                            handler.sendEmptyMessage(13);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.obtainMessage(1, "网络异常").sendToTarget();
                    }
                }
            });
        }

        //电子围栏
        private void getElectronicFenceThread(LatLng mGetLatLng, final int types) {
            // types chooses the payload: 2 returns fixed parking points shown as markers, 1
            // returns fence areas drawn as polygons. A "null" data string shows that no parking
            // point is near, and a non-OK state shows state_info.
            if (mGetLatLng == null || mGetLatLng.equals("")) {
                return;
            }
            String requestUrl = HttpURL.URL_COMM + HttpURL.URL_MAP_NEARFAV;
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("token", token);
                jsonObj.put("lng", mGetLatLng.longitude);
                jsonObj.put("lat", mGetLatLng.latitude);
                jsonObj.put("scale", "10");
                jsonObj.put("limit", 10);
                jsonObj.put("types", types);
            } catch (Exception e) {
                e.printStackTrace();
            }
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");//数据类型为json格式，
            RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());//将json数据封装到requestBody对象中
            Request request = new Request.Builder()
                    .url(requestUrl)//添加URL地址
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {   //请求加入调度,重写回调方法
                @Override
                public void onFailure(Call call, IOException e) {//请求失败执行的方法
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {//请求成功执行方法
                    String str = response.body().string();
                    Log.e("FenceThread", str);
                    try {
                        JSONObject object = new JSONObject(str);
                        if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                            if (!object.getString("data").equals("null")) {
                                JSONArray bickArray = new JSONArray(object.getString("data"));
                                for (int j = bickArray.length() - 1; j >= 0; j--) {
                                    JSONObject fenceObject = (JSONObject) bickArray.get(j);
                                    double fenceLng = fenceObject.getDouble("fence_mars_lng");
                                    double fenceLat = fenceObject.getDouble("fence_mars_lat");
                                    LatLng latLng = new LatLng(fenceLat, fenceLng);
                                    String weizhi = fenceObject.getString("description");
                                    // Type 2 adds one parking marker per entry, with an empty
                                    // snippet and the description as marker object. The click
                                    // handler relies on both. As in setbikeMarkerIcon, markers are
                                    // added on the main thread.
                                    if (types == 2) {//固定停车点
                                        if (j == 0) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    bikeAddMarker = aMap.addMarker(new MarkerOptions()
                                                            .position(latLng)
                                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.bike_stop))
                                                            .title("")
                                                            .snippet(""));
                                                    bikeAddMarker.setObject(weizhi);
                                                    mapMarkers.add(bikeAddMarker);
                                                }
                                            });
                                        } else {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    bikeAddMarker = aMap.addMarker(new MarkerOptions()
                                                            .position(latLng)
                                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.bike_stop))
                                                            .title("")
                                                            .snippet(""));
                                                    bikeAddMarker.setObject(weizhi);
                                                    mapMarkers.add(bikeAddMarker);
                                                }
                                            });
                                        }
                                    }
                                    if (types == 1) {//电子围栏
                                        // Each fence lists its vertices in mars_gps_list; they are
                                        // added in order and drawn with an opaque red outline of
                                        // width 3 and a translucent light blue fill.
                                        JSONArray listArray = new JSONArray(fenceObject.getString("mars_gps_list"));
                                        PolygonOptions polygonOptions = new PolygonOptions();
                                        for (int i = 0; i < listArray.length(); i++) {
                                            JSONObject pointObject = (JSONObject) listArray.get(i);
                                            double lng = pointObject.getDouble("lng");
                                            double lat = pointObject.getDouble("lat");
                                            LatLng latLnglist = new LatLng(lat, lng);
                                            polygonOptions.add(latLnglist);
                                        }
                                        polygonOptions.strokeWidth(3).strokeColor(Color.argb(255, 255, 0, 0)).fillColor(Color.argb(110, 158, 230, 252));
                                        aMap.addPolygon(polygonOptions);
                                    }
                                }
                                // Closes the loading dialog once every entry has been handled.
                                handler.sendEmptyMessage(13);
                            } else {
                                handler.obtainMessage(1, "附近无停车点").sendToTarget();
                            }
                        } else {
                            handler.obtainMessage(1, object.getString("state_info")).sendToTarget();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.obtainMessage(1, "网络异常").sendToTarget();
                    }
                }
            });
        }

        /**
         * The bike_qr in the snippet is what the click handler passes to bickDetailedThread. The
         * String object lets clearMarkers remove the marker. Called from the network callback, so
         * the marker is added on the main thread, where clearMarkers empties the same list.
         */
        private void setbikeMarkerIcon(final LatLng latLng, final String deviceNum, final int icon) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bikeAddMarker = aMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .icon(BitmapDescriptorFactory.fromResource(icon))
                            .title("")
                            .snippet(deviceNum));
                    bikeAddMarker.setObject("bick");
                    mapMarkers.add(bikeAddMarker);
                }
            });
        }

        //点击车辆获取详细数据
        private void bickDetailedThread(final String bike_qr) {
            // Fetches details for the tapped bike; on OK it stores them in fields and sends
            // message 2, which parses batt, distance, om_price and status as numbers. bikeQR is
            // set only on success and blanked on any error, so the lamp and voice commands carry
            // the last bike whose details loaded.
            String requestUrl = HttpURL.URL_COMM + HttpURL.URL_MAP_GETINFO;
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("token", token);
                jsonObj.put("bike_qr", bike_qr);

            } catch (Exception e) {
                e.printStackTrace();
            }
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");//数据类型为json格式，
            RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());//将json数据封装到requestBody对象中
            Request request = new Request.Builder()
                    .url(requestUrl)//添加URL地址
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {   //请求加入调度,重写回调方法
                @Override
                public void onFailure(Call call, IOException e) {//请求失败执行的方法
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {//请求成功执行方法
                    String str = response.body().string();
                    try {
                        JSONObject object = new JSONObject(str);
                        Log.e("http3", object.toString());
                        if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                            object = object.getJSONObject("data");
                            batt = object.optString("batt");
                            distance = object.optString("distance");
                            bikeStatus = object.optString("status");
                            bikeLoca = object.optString("loca");
                            statusDes = object.optString("status_des");
                            omPrice = object.optString("om_price");
                            omPriceMin = object.optString("om_price_min");
                            bikeQR = bike_qr;
                            handler.sendEmptyMessage(2);
                        } else {//返回值有错
                            bikeQR = "";
                            handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        bikeQR = "";
                        handler.obtainMessage(1, "网络异常").sendToTarget();
                    }
                }
            });
        }

        /**
         * Fetches the location code (loca) and a description for the current ride. in = 1
         * continues with message 7 to end the ride and in = 2 with message 9 for a temporary stop;
         * any other value stores the data and sends nothing.
         */
        private void usinglocaThread(final int in) {
            String requestUrl = HttpURL.URL_COMM + HttpURL.URL_BIKE_USINGLOCA;
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("token", PreferenceClass.getInstance(getActivity()).getToken(""));
            } catch (Exception e) {
                e.printStackTrace();
            }
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");//数据类型为json格式，
            RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());//将json数据封装到requestBody对象中
            Request request = new Request.Builder()
                    .url(requestUrl)//添加URL地址
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {   //请求加入调度,重写回调方法
                @Override
                public void onFailure(Call call, IOException e) {//请求失败执行的方法
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {//请求成功执行方法
                    String str = response.body().string();
                    Log.e("httpusingloca", str);
                    try {
                        JSONObject object = new JSONObject(str);
                        if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                            object = object.getJSONObject("data");
                            loca = object.getString("loca");
                            desc = object.getString("desc");
                            // loca and desc are stored before either message is sent, because the
                            // dialogs that follow read them.
                            switch (in) {
                                case 1://停车
                                    handler.sendEmptyMessage(7);
                                    break;
                                case 2://临时停车
                                    handler.sendEmptyMessage(9);
                                    break;
                            }
                        } else {
                            handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.obtainMessage(1, "网络异常").sendToTarget();
                    }
                }
            });
        }

        /**
         * Before a new bike's details are shown, a panel that is moved up is animated back from a
         * fixed offset of -420 px when the linearRed row is hidden or -585 px when it shows; a
         * panel at rest is only made visible.
         */
        private void setAnimatorInitial() {
            float distance;
            if (linearRed.getVisibility() == View.GONE) {
                distance = -420;
            } else {
                distance = -585;
            }
            if (!isAnimatorSet) {
                isAnimatorSet = true;
                ObjectAnimator anim = ObjectAnimator.ofFloat(imgArrow, "rotation", 180.0F, 0.0F);
                ObjectAnimator anim2 = ObjectAnimator.ofFloat(linearBikeDetailed, "translationY", distance, 0.0F);
                AnimatorSet animSet = new AnimatorSet();
                animSet.play(anim).with(anim2);
                animSet.setDuration(500);
                animSet.start();
            }
            linearBikeDetailed.setVisibility(View.VISIBLE);
        }

        //清除地图Marker
        public void clearMarkers() {
            // Removes only markers that carry a String object, which setbikeMarkerIcon and the
            // parking-point code always set, then empties the list and redraws. The centre icon
            // and polygons are not in the list and stay; an empty list does nothing.
            if (mapMarkers.size() > 0) {
                for (int i = 0; i < mapMarkers.size(); i++) {
                    Marker marker = mapMarkers.get(i);
                    if (marker.getObject() instanceof String) {
                        marker.remove();
                    }
                }
                mapMarkers.clear();
                mMapView.invalidate();
            }
        }

        /**
         * Only walking routes are requested, so the bus, drive and ride callbacks have no work to
         * do.
         */
        @Override
        public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

        }

        @Override
        public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {

        }

        /**
         * Acts only on error code 1000 with at least one path. The first path replaces any earlier
         * overlay, the map zooms to fit it, and its duration and length, formatted by AMapUtil, go
         * to both the bike and the parking-point panels.
         */
        @Override
        public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int errorCode) {
            if (errorCode == 1000) {
                if (walkRouteResult != null && walkRouteResult.getPaths() != null && walkRouteResult.getPaths().size() > 0) {
                    final WalkPath ridePath = walkRouteResult.getPaths().get(0);
                    if (rideRouteOverlay != null) {
                        rideRouteOverlay.removeFromMap();
                    }
                    rideRouteOverlay = new WalkRouteOverlay(getActivity(), aMap, ridePath, walkRouteResult.getStartPos(), walkRouteResult.getTargetPos());
                    rideRouteOverlay.removeFromMap();
                    rideRouteOverlay.addToMap(0);
                    rideRouteOverlay.zoomToSpan();
                    rideRouteOverlay.setNodeIconVisibility(false);
                    int dis = (int) ridePath.getDistance();
                    String mapTime = AMapUtil.getFriendlyTime((int) ridePath.getDuration());
                    String myDistance = AMapUtil.getFriendlyLength(dis);
                    textMin.setText(mapTime);
                    textM.setText(myDistance);
                    textTingCheMin.setText(mapTime);
                    textTingCheM.setText(myDistance);
                }
            }
        }

        @Override
        public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

        }

        /**
         * Handles taps on markers with a snippet: bike markers carry bike_qr, parking markers an
         * empty snippet. The centre icon is removed and the 500 m reload paused, then a walking
         * route is requested to the marker. Returning true consumes every tap.
         */
        AMap.OnMarkerClickListener markerClickListener = new AMap.OnMarkerClickListener() {
            // marker 对象被点击时回调的接口// 返回 true 则表示接口已响应事件，否则返回false
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (marker.getSnippet() != null) {//只处理带snippet的车辆和停车点标记
                    screenMarker.remove();
                    isOnMarker = false;
                    isOnMarkerClick = true;
                    // oldLatLng takes the pre-tap start point so the next map tap can move the
                    // camera back to it.
                    oldLatLng = gunLatLng;
                    LatLonPoint mStartPoint;
                    // The first tap starts the route from the current centre and sets isLine,
                    // which freezes gunLatLng; later taps while the route shows start from that
                    // frozen point.
                    if (isLine) {
                        mStartPoint = new LatLonPoint(gunLatLng.latitude, gunLatLng.longitude);
                    } else {
                        mStartPoint = new LatLonPoint(newChageLatLng.latitude, newChageLatLng.longitude);
                        isLine = true;
                    }
                    // A non-empty snippet is a bike, so its details are fetched; an empty one is a
                    // parking point, whose description comes from the marker object.
                    if (!marker.getSnippet().equals("")) {//点击车辆的通道
                        Log.e("hello", marker.getSnippet());
                        if (!loadDialog.isShowing()) {
                            loadDialog = DialogUtils.createLoadingDialog(getActivity(), "加载中...");
                        }
                        bickDetailedThread(marker.getSnippet());//获取车辆详细信息
                    } else {//点击停车点的通道
                        textTingCheWeiZhi.setText(marker.getObject().toString());
                        linearTingCheDianXinXi.setVisibility(View.VISIBLE);//显示停车点详细布局
                        if (isaMapClean) {
                            linearBickInformation.setVisibility(View.GONE);
                        }
                    }
                    LatLonPoint mEndPoint = new LatLonPoint(marker.getPosition().latitude, marker.getPosition().longitude);//获取标记点经纬度
                    RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(mStartPoint, mEndPoint);//规划线路中的起点和终点。
                    RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, 0);
                    // The route is computed asynchronously, and the result arrives in
                    // onWalkRouteSearched.
                    routeSearch.calculateWalkRouteAsyn(query);//异步请求计算步行路线
                }
                return true;//返回 true 则表示接口已响应事件，否则返回false
            }
        };

        /**
         * Taps on the map do nothing unless a marker was tapped before; then the map is reset and
         * the camera animates back to oldLatLng at zoom 15.
         */
        AMap.OnMapClickListener mapClickListener = new AMap.OnMapClickListener() {//地图单击监听
            @Override
            public void onMapClick(LatLng latLng) {
                if (isOnMarkerClick) {
                    setInitializationAmap();
                    isOnMarkerClick = false;
                    aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(oldLatLng.latitude, oldLatLng.longitude), 15, 0, 0)));//地图视角移回原位置
                }
            }
        };
        /**
         * Uses the looper of the thread that builds the fragment, and network and socket callbacks
         * post here so views change on it. Codes: 1 closes the dialog and toasts obj, 2 bike
         * details, 3 next ping, 4 reconnect with backoff, 5 closes the riding record screen, 6
         * ride status, 7 end-ride confirmation, 8 return result, 9 temporary stop, 10 activity
         * image, 11 and 12 templock and tempunlock results, 13 delayed dialog close, 14 update
         * check.
         */
        @SuppressLint("HandlerLeak")
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        if (loadDialog != null) {
                            DialogUtils.closeDialog(loadDialog);
                        }
                        // Toasts only while attached, since getActivity() returns null after the
                        // fragment is detached.
                        if (msg.obj != null) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case 2://车辆详情数据放置
                        // The lamp and voice icons turn orange only for a logged-in user.
                        if (!token.equals("")) {
                            imageLamp.setBackgroundResource(R.drawable.main_lamp_orange);
                            imageVoice.setBackgroundResource(R.drawable.main_voice_orange);
                        } else {
                            imageLamp.setBackgroundResource(R.drawable.main_lamp);
                            imageVoice.setBackgroundResource(R.drawable.main_voice);
                        }
                        DialogUtils.closeDialog(loadDialog);
                        // batt must be an integer string, and 20 or below shows red. distance is
                        // in metres and is shown in kilometres with up to two decimals ("1234"
                        // gives 1.23), and om_price is divided as an int by 100 ("150" gives 1).
                        if (Integer.parseInt(batt) <= 20) {
                            textBatt.setText(batt);
                            textBatt.setTextColor(getResources().getColor(R.color.red));
                            textBatt2.setTextColor(getResources().getColor(R.color.red));
                        } else {
                            textBatt2.setTextColor(getResources().getColor(R.color.black));
                            textBatt.setText(batt);
                            textBatt.setTextColor(getResources().getColor(R.color.black));
                        }
                        textDistance.setText(new DecimalFormat("#.##").format(Double.parseDouble(distance) / 1000) + "");
                        textBikeLoca.setText(bikeLoca);
                        linearTing.setVisibility(View.GONE);
                        textRed.setText(statusDes);
                        textOmPrice.setText(Integer.parseInt(omPrice) / 100 + "");
                        textOmPriceMin.setText("每" + omPriceMin + "分钟");
                        // Statuses 0 to 4 get a label and show the panel, and 2 and 3 also show
                        // the linearRed row with status_des; any other status leaves the label and
                        // panel unchanged.
                        switch (Integer.parseInt(bikeStatus)) {
                            case 0:
                                textBikeStatus.setText("正常");
                                linearRed.setVisibility(View.GONE);
                                setAnimatorInitial();
                                break;
                            case 1:
                                textBikeStatus.setText("运维车");
                                linearRed.setVisibility(View.GONE);
                                setAnimatorInitial();
                                break;
                            case 2:
                                textBikeStatus.setText("红包车");
                                linearRed.setVisibility(View.VISIBLE);
                                setAnimatorInitial();
                                break;
                            case 3:
                                textBikeStatus.setText("搬运车");
                                linearRed.setVisibility(View.VISIBLE);
                                setAnimatorInitial();
                                break;
                            case 4:
                                textBikeStatus.setText("越界车");
                                linearRed.setVisibility(View.GONE);
                                setAnimatorInitial();
                                break;
                        }
                        break;
                    case 3://心跳
                        // Sends the next ping 15 s after each pong while isSeq holds, with a new
                        // sequence number; the socket is checked again when the delay ends because
                        // it may have closed meanwhile.
                        if (isSeq) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    webSeq++;
                                    if (myWebSocket != null) {
                                        myWebSocket.send("{\"url\":\"/socket/heart/ping\",\"type\":3,\"seq\":" + webSeq + "}");
                                    }
                                }
                            }, 15000);
                        }
                        break;
                    case 4:
                        try {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.closeDialog(loadDialog);
                                }
                            }, 500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (isSeq) {
                            // From 0 the delay becomes 1000, otherwise it doubles, and a reconnect
                            // is scheduled only below 64000 ms. From 0 the tries wait 1, 2, 4, 8,
                            // 16 and 32 s; the next failure gives 64000 and retries stop until a
                            // resume or a successful connect resets the delay.
                            if (webSeqTime == 0) {
                                webSeqTime = 1000;
                            } else {
                                webSeqTime = webSeqTime * 2;
                            }
                            if (webSeqTime < 64000) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        webSeq = 0;
                                        setwebsocket();
                                        Log.e("~~~~~~~~~~~", "onStringAvailable: 断了~~~~~~~~~~~~~" + webSeqTime);
                                    }
                                }, webSeqTime);
                            }
                        }
                        break;
                    case 5://用车成功
                        // Closes the riding record screen through its static reference when one is
                        // open.
                        if (GetRidingRecordActivity.getRidingRecordActivity != null) {
                            GetRidingRecordActivity.getRidingRecordActivity.setFinish();
                        }
                        break;
                    case 6:
                        // The panel text is filled only while attached. use_price is an int
                        // divided by 100 ("250" shows 2), a batt below 20 shows red, and distance
                        // in metres is shown with one decimal ("2345" gives 2.3km). Use status "5"
                        // labels the button 继续用车, other statuses 临时停车.
                        if (getActivity() != null){
                            textBikeQr.setText("" + bikeRiding.getBikeQR());
                            textUseTime.setText("" + bikeRiding.getBikeUseTime());
                            if (bikeRiding.getBikeUsePrice() != null && !bikeRiding.getBikeUsePrice().equals("")) {
                                textUsePrice.setText("" + Integer.parseInt(bikeRiding.getBikeUsePrice()) / 100);
                            } else {
                                textUsePrice.setText("0");
                            }
                            if (bikeRiding.getBikeBatt() != null && !bikeRiding.getBikeBatt().equals("")) {
                                if (Integer.parseInt(bikeRiding.getBikeBatt()) < 20) {
                                    textBikeBatt.setTextColor(getResources().getColor(R.color.red));
                                    textBikeBatt.setText(bikeRiding.getBikeBatt() + "%");
                                } else {
                                    textBikeBatt.setTextColor(getResources().getColor(R.color.green));
                                    textBikeBatt.setText(bikeRiding.getBikeBatt() + "%");
                                }
                            } else {
                                textBikeBatt.setTextColor(getResources().getColor(R.color.red));
                                textBikeBatt.setText("0%");
                            }
                            if (bikeRiding.getUseStatus() != null && !bikeRiding.getUseStatus().equals("")) {
                                if (bikeRiding.getUseStatus().equals("5")) {
                                    textTemporaryLock.setText("继续用车");
                                } else {
                                    textTemporaryLock.setText("临时停车");
                                }
                            }
                            textBikeDistance.setText(new DecimalFormat("#.#").format(Double.parseDouble(bikeRiding.getBikeDistance()) / 1000) + "km");
                        }
                        // The ride panel is shown unless the parking-point panel is open.
                        if (linearBickInformation.getVisibility() == View.GONE && linearTingCheDianXinXi.getVisibility() == View.GONE) {
                            linearBickInformation.setVisibility(View.VISIBLE);
                        }
                        // Only the first status of a ride switches to ride mode: isaMapClean is
                        // set, in bike mode the map is cleared and only the centre icon and fences
                        // return, and the refresh, tab, scan and detail views are hidden. Later
                        // statuses skip this block.
                        if (!isaMapClean) {
                            isaMapClean = true;
                            if (isOnCick) {
                                aMap.clear();//清除地图上所有覆盖物
                                addMarkerInScreenCenter();
                                getElectronicFenceThread(newChageLatLng, 1);

                            }
                            imgRefresh.setVisibility(View.GONE);
                            linearTing.setVisibility(View.GONE);
                            imgScanning.setVisibility(View.GONE);
                            linearBikeDetailed.setVisibility(View.GONE);
                        }
                        break;

                    case 7://确认结束用车
                        DialogUtils.closeDialog(loadDialog);
                        showParkingDiaLog("您确定要结束用车么？", 1);
                        break;
                    case 8://还车成功
                        DialogUtils.closeDialog(loadDialog);
                        showReturnBikeDiaLogSuccess();
                        break;
                    case 9://临时停车
                        DialogUtils.closeDialog(loadDialog);
                        // loca 7, 8 or 9 opens the failure dialog in mode 4, which still allows
                        // templock; 10, 11 or 12 opens mode 3, which only closes. Otherwise, with
                        // a known bike_qr, use status "5" sends tempunlock and any other status
                        // templock.
                        if (loca.equals("7") || loca.equals("8") || loca.equals("9")) {
                            showReturnBikeDiaLogFail(4, "您当前停车位置不在服务范围内，临时停车为您保留1小时。诺1小时后不做操作，将自动还车并额外产生搬运费(10+n)元。");
                        } else if (loca.equals("10") || loca.equals("11") || loca.equals("12")) {
                            showReturnBikeDiaLogFail(3, "服务区域30公里外不可临时停车。");
                        } else {
                            if (bikeRiding.getBikeQR() != null && !bikeRiding.getBikeQR().equals("")) {
                                if (!loadDialog.isShowing()) {
                                    loadDialog = DialogUtils.createLoadingDialog(getActivity(), "加载中...");
                                }
                                if (bikeRiding.getUseStatus().equals("5")) {//继续用车
                                    sendRideCommand("{\"url\":\"/socket/bike/tempunlock\",\"type\":0,\"seq\":1,\"data\":{ \"bike_qr\":\"" + bikeRiding.getBikeQR() + "\",\"type\":1}}");
                                } else {//临时锁车
                                    sendRideCommand("{\"url\":\"/socket/bike/templock\",\"type\":0,\"seq\":1,\"data\":{ \"bike_qr\":\"" + bikeRiding.getBikeQR() + "\",\"type\":1}}");
                                }
                            } else {
                                Toast.makeText(getActivity(), "车辆信息有误！请稍后再试", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case 10:
                        // Loads the thumbnail URL with Glide, using man_discount on error, and
                        // reveals the image only while attached.
                        if (token != null && getActivity() != null && msg.obj != null) {
                            Glide.with(getActivity()).load(msg.obj.toString()).error(R.drawable.man_discount).into(imageActivity);//glide图片加载框架
                            imageActivity.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 11://锁车成功
                        DialogUtils.closeDialog(loadDialog);
                        textTemporaryLock.setText("继续用车");
                        Toast.makeText(getActivity(), "锁车成功", Toast.LENGTH_SHORT).show();
                        break;
                    case 12://解锁成功
                        DialogUtils.closeDialog(loadDialog);
                        textTemporaryLock.setText("临时停车");
                        Toast.makeText(getActivity(), "解锁成功", Toast.LENGTH_SHORT).show();
                        break;
                    case 13:
                        try {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.closeDialog(loadDialog);
                                }
                            }, 500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 14:
                        // Runs only when open is "1", and any difference between the server
                        // version and the local versionName counts, not only a newer one.
                        // update_type "1" shows a notice that cannot be cancelled, "2" starts
                        // UpdateAppManager's download dialog, and other values do nothing.
                        if (open.equals("1")) {
                            if (update_type.equals("1")) {
                                if (!version.equals(getVersion())) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("有新版本请及时更新！").setCancelable(false).setPositiveButton("确定", null);
                                    builder.show();
                                }

                            } else if (update_type.equals("2")) {
                                if (!version.equals(getVersion())) {
                                    UpdateAppManager manager = new UpdateAppManager(getActivity(), download_url);
                                    manager.showDownloadDialog();
                                }
                            }
                        }
                        break;
                }

            }
        };


        /**
         * Sends a command over the ride socket. While the socket is down (a failed connect, or
         * closed and not yet reopened) the loading dialog is closed and the user is told instead.
         */
        private void sendRideCommand(String command) {
            if (myWebSocket != null) {
                myWebSocket.send(command);
            } else {
                DialogUtils.closeDialog(loadDialog);
                Toast.makeText(getActivity(), "网络连接已断开，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Connects to HttpURL.WEB_SOCKER with the token appended, using HttpURL.WEB_AGREEMENT as
         * the protocol. A failed connect sends message 4 for a backoff retry; on success the
         * socket goes into the static field, the delay resets to 1000 ms and a first ping starts
         * the heartbeat.
         */
        private void setwebsocket() {
            AsyncHttpClient.getDefaultInstance().websocket(HttpURL.WEB_SOCKER + token, HttpURL.WEB_AGREEMENT, new AsyncHttpClient.WebSocketConnectCallback() {
                @Override
                public void onCompleted(Exception ex, final WebSocket webSocket) {
                    if (ex != null) {
                        ex.printStackTrace();
                        handler.sendEmptyMessage(4);
                        Log.e("6666666666666", "onStringAvailable: 断了");
                        return;
                    }
                    // The first ping after a reconnect carries seq 1, because message 4 resets
                    // webSeq to 0 before calling this method.
                    webSeq++;
                    webSeqTime = 1000;
                    myWebSocket = webSocket;
                    myWebSocket.send("{\"url\":\"/socket/heart/ping\",\"type\":3,\"seq\":" + webSeq + "}");
                    myWebSocket.setStringCallback(new WebSocket.StringCallback() {
                        public void onStringAvailable(String s) {
                            try {
                                JSONObject object = new JSONObject(s);
                                // Server messages are dispatched on their url field; results that
                                // change views go to the handler, and a non-OK state shows
                                // state_info through message 1. Unknown urls do nothing, and
                                // malformed JSON is only logged.
                                if (object.optString("url").equals("/socket/heart/pong")) {
                                    handler.sendEmptyMessage(3);
                                    //心跳
                                } else if (object.optString("url").equals("/socket/bike/use")) {//用车成功
                                    // Message 5 is sent for every use reply, successful or not.
                                    handler.sendEmptyMessage(5);
                                    if (!object.optString("state").equals(HttpURL.URL_ISOK)) {
                                        handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
                                    }
                                } else if (object.optString("url").equals("/socket/bike/status/using")) {
                                    if (object.optString("state").equals(HttpURL.URL_ISOK)) {//用车状态获取成功
                                        // Each ride status field goes into bikeRiding before
                                        // message 6 reads it; a missing key makes getString throw,
                                        // which drops the rest of the update.
                                        object = object.getJSONObject("data");
                                        bikeRiding.setBikeBatt(object.getString("batt"));
                                        bikeRiding.setBikeQR(object.getString("bike_qr"));
                                        bikeRiding.setBikeUseTime(object.getString("use_time"));
                                        bikeRiding.setBikeOrderId(object.getString("order_id"));
                                        bikeRiding.setUseStatus(object.getString("use_status"));
                                        bikeRiding.setBikeDistance(object.getString("distance"));
                                        bikeRiding.setBikeUsePrice(object.getString("use_price"));
                                        handler.sendEmptyMessage(6);
                                    } else {
                                        handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
                                    }
                                } else if (object.optString("url").equals("/socket/bike/return")) {//还车成功
                                    if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                                        // The return results are stored for
                                        // showReturnBikeDiaLogSuccess, which reads them as integer
                                        // strings.
                                        object = object.getJSONObject("data");
                                        useBikeTime = object.getString("usetime");
                                        useBikePay = object.getString("pay");
                                        useAmount = object.getString("amount");
                                        useBikeGiveAmount = object.getString("give_amount");
                                        useSubAmount = object.getString("sub_amount");
                                        handler.sendEmptyMessage(8);
                                    } else {
                                        handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
                                    }
                                } else if (object.optString("url").equals("/socket/bike/templock")) {//锁车
                                    if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                                        handler.sendEmptyMessage(11);
                                    } else {
                                        handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
                                    }
                                } else if (object.optString("url").equals("/socket/bike/tempunlock")) {//解锁
                                    if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                                        handler.sendEmptyMessage(12);
                                    } else {
                                        handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
                                    }
                                } else if (object.optString("url").equals("/socket/bike/findbysound")) {//响铃
                                    if (!object.optString("state").equals(HttpURL.URL_ISOK)) {
                                        handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
                                    }
                                } else if (object.optString("url").equals("/socket/bike/findbylight")) {//闪烁
                                    if (!object.optString("state").equals(HttpURL.URL_ISOK)) {
                                        handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
                                    }
                                } else if (object.optString("url").equals("/socket/conn")) {//连接结果
                                    // A confirmed connection sets the delay to 0, so the next
                                    // failure starts again at 1 s; a refused one sets isSeq false
                                    // before closing, which stops both the heartbeat and the
                                    // reconnects.
                                    if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                                        webSeqTime = 0;
                                    } else {
                                        if (myWebSocket != null) {
                                            isSeq = false;//断开socket连接
                                            myWebSocket.close();
                                            myWebSocket = null;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.e("~~~~~~~~~~~", "onStringAvailable: " + s);
                        }
                    });

                    // Binary frames carry no data this code uses; recycling the buffer marks its
                    // bytes as read.
                    myWebSocket.setDataCallback(new DataCallback() {
                        public void onDataAvailable(DataEmitter emitter, ByteBufferList byteBufferList) {
                            System.out.println("I got some bytes!");
                            // note that this data has been read
                            byteBufferList.recycle();
                        }
                    });
                    // On close the static socket is cleared, so sendRideCommand reports the
                    // outage. A reconnect is queued here only while BaseActivity.isAppOnForeground
                    // is false; when it is true, onResume clears it and reconnects instead.
                    myWebSocket.setClosedCallback(new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {
                            if (myWebSocket != null) {
                                myWebSocket.close();
                                myWebSocket = null;
                            }
                            if (myWebSocket == null && !BaseActivity.isAppOnForeground) {
                                handler.sendEmptyMessage(4);
                                Log.e("6666666666666", "onStringAvailable: 断了2");
                            }
                        }
                    });
                }
            });
        }

        //还车或临时停车失败弹框，1、2为结束用车，3、4为临时停车
        private void showReturnBikeDiaLogFail(final int in, String str) {
            // Back presses and outside taps cannot cancel it; mode sets the title, the button text
            // and whether logLinear shows. OK closes in modes 1 and 3, sends a return for the
            // current order in mode 2, and sends templock in mode 4 when a bike_qr is known, while
            // the close button always just dismisses.
            final Dialog dialog = new Dialog(getActivity());
            dialog.setCancelable(false); // 设置用户是否能取消
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(R.layout.return_bick_dialog);
            final TextView ok = (TextView) window.findViewById(R.id.return_bick_dialog_ok);//确定、强制还车按钮
            final TextView context = (TextView) window.findViewById(R.id.return_bick_dialog_context);
            final TextView logReturn = (TextView) window.findViewById(R.id.return_bick_dialog_return);//关闭按钮
            final TextView returnBickTitle = (TextView) window.findViewById(R.id.return_bick_title);
            final LinearLayout logLinear = (LinearLayout) window.findViewById(R.id.return_bick_dialog_linear);
            switch (in) {
                case 1:
                    ok.setText("确定");
                    returnBickTitle.setText("结束用车");
                    logLinear.setVisibility(View.GONE);
                    break;
                case 2:
                    ok.setText("强制还车");
                    returnBickTitle.setText("结束用车");
                    logLinear.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    returnBickTitle.setText("临时停车");
                    logLinear.setVisibility(View.GONE);
                    ok.setText("确定");
                    break;
                case 4:
                    returnBickTitle.setText("临时停车");
                    logLinear.setVisibility(View.VISIBLE);
                    ok.setText("确定");

                    break;
            }
            context.setText(str);
            ok.setOnClickListener(new View.OnClickListener() {//确定 ,强制还车
                @Override
                public void onClick(View view) {
                    switch (in) {
                        case 1://点击确定
                            dialog.dismiss();
                            break;
                        case 2://点击强制还车
                            if (!loadDialog.isShowing()) {
                                loadDialog = DialogUtils.createLoadingDialog(getActivity(), "加载中...");
                            }
                            sendRideCommand("{\"url\":\"/socket/bike/return\",\"type\":0,\"seq\":1,\"data\":{ \"order_id\":\"" + bikeRiding.getBikeOrderId() + "\",\"type\":1}}");
                            dialog.dismiss();
                            break;
                        case 3://服务区外，关闭
                            dialog.dismiss();
                            break;
                        case 4:
                            if (bikeRiding.getBikeQR() != null && !bikeRiding.getBikeQR().equals("")) {
                                if (!loadDialog.isShowing()) {
                                    loadDialog = DialogUtils.createLoadingDialog(getActivity(), "加载中...");
                                }
                                sendRideCommand("{\"url\":\"/socket/bike/templock\",\"type\":0,\"seq\":1,\"data\":{ \"bike_qr\":\"" + bikeRiding.getBikeQR() + "\",\"type\":1}}");
                                dialog.dismiss();
                            } else {
                                Toast.makeText(getActivity(), "车辆信息有误！请稍后再试", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                            break;
                    }

                }
            });
            logReturn.setOnClickListener(new View.OnClickListener() {//关闭dialog
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        //结束骑行dialog,还车成功弹框
        private void showReturnBikeDiaLogSuccess() {
            // Cannot be cancelled; the amounts come from the return reply and loca from the last
            // usinglocaThread call.
            final Dialog dialog = new Dialog(getActivity());
            dialog.setCancelable(false); // 设置用户是否能取消
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(R.layout.return_bick_dialog_success);
            final TextView returnBickDialogNum = (TextView) window.findViewById(R.id.return_bick_dialog_num);//车辆编号
            final TextView returnBickDialogPay = (TextView) window.findViewById(R.id.return_bick_dialog_pay);//骑行费用
            final TextView returnBickDialogTime = (TextView) window.findViewById(R.id.return_bick_dialog_time);//用车时间数
            final TextView returnBickDialogReturn = (TextView) window.findViewById(R.id.return_bick_dialog_return);//返回地图
            final TextView returnBickDialogAmount = (TextView) window.findViewById(R.id.return_bick_dialog_amount);//账户明细
            final TextView returnBickDialogCarry = (TextView) window.findViewById(R.id.return_bick_dialog_carry);// 手续费
            final TextView returnBickDialogRed = (TextView) window.findViewById(R.id.return_bick_dialog_red);//里程红包

            final LinearLayout linearRed = (LinearLayout) window.findViewById(R.id.linear_red);//里程红包布局
            final LinearLayout linearBack = (LinearLayout) window.findViewById(R.id.linear_back);
            final LinearLayout linearCarry = (LinearLayout) window.findViewById(R.id.linear_carry);//手续费布局

            // loca 2, 3 or 6 shows the red background and the red-packet row, and 7, 8, 9 or 4
            // shows the fee row; other values show neither.
            if (loca.equals("2") || loca.equals("3") || loca.equals("6")) {
                linearBack.setBackgroundResource(R.drawable.image_end_red);
                linearRed.setVisibility(View.VISIBLE);

            } else if (loca.equals("7") || loca.equals("8") || loca.equals("9") || loca.equals("4")) {
                linearCarry.setVisibility(View.VISIBLE);
            }
            // Integer division drops the part below 100: "150" shows 1元.
            returnBickDialogRed.setText(Integer.parseInt(useBikeGiveAmount) / 100 + "元");
            returnBickDialogCarry.setText(Integer.parseInt(useSubAmount) / 100 + "元");

            returnBickDialogNum.setText(bikeRiding.getBikeQR());
            returnBickDialogPay.setText(Integer.parseInt(useBikePay) / 100 + "元");
            returnBickDialogTime.setText(useBikeTime + "分钟");
            // give_amount and amount are added as floats before the string is appended, so 50 and
            // 300 show 3.5元.
            returnBickDialogAmount.setText(Float.parseFloat(useBikeGiveAmount) / 100 + Float.parseFloat(useAmount) / 100 + "元");

            returnBickDialogReturn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Leaving the dialog ends ride mode: isaMapClean is cleared, the hidden
                    // controls come back, the drawer stops charging and the map is reloaded.
                    isaMapClean = false;
                    imgRefresh.setVisibility(View.VISIBLE);
                    linearTing.setVisibility(View.VISIBLE);
                    imgScanning.setVisibility(View.VISIBLE);
                    linearBickInformation.setVisibility(View.GONE);
                    mNavigationDrawerFragment.stopCharging();//结束计费
                    setInitializationAmap();
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        //强制还车
        private void forcereturnBikeThread() {
            // HTTP form of the return: posts the token and the order ID, and on OK fills the same
            // fields as the socket return before sending message 8.
            String requestUrl = HttpURL.URL_COMM + HttpURL.URL_BIKE_FORCERETURN;
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("token", token);
                jsonObj.put("order_id", bikeRiding.getBikeOrderId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");//数据类型为json格式，
            RequestBody requestBody = RequestBody.create(JSON, jsonObj.toString());//将json数据封装到requestBody对象中
            Request request = new Request.Builder()
                    .url(requestUrl)//添加URL地址
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {   //请求加入调度,重写回调方法
                @Override
                public void onFailure(Call call, IOException e) {//请求失败执行的方法
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {//请求成功执行方法
                    String str = response.body().string();
                    Log.e("forcereturnBikeThread", str);
                    try {
                        JSONObject object = new JSONObject(str);
                        if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                            object = object.getJSONObject("data");
                            useBikeTime = object.getString("usetime");//用车时间
                            useBikePay = object.getString("pay");//用车费用
                            useAmount = object.getString("amount");// 金额
                            useBikeGiveAmount = object.getString("give_amount");//平台赠送
                            useSubAmount = object.getString("sub_amount");
                            handler.sendEmptyMessage(8);
                        } else {
                            handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.obtainMessage(1, "网络异常").sendToTarget();
                    }
                }
            });
        }

        /**
         * Posts an empty body; on OK it keeps the first entry's activity_url and sends its
         * thumbnail URL in message 10, with optString giving "" when no thumbnail is present.
         */
        private void activityThread() {
            String requestUrl = HttpURL.URL_COMM + HttpURL.URL_ACTIVITY_QUERY;
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");//数据类型为json格式，
            RequestBody requestBody = RequestBody.create(JSON, "");//空请求体
            Request request = new Request.Builder()
                    .url(requestUrl)//添加URL地址
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {   //请求加入调度,重写回调方法
                @Override
                public void onFailure(Call call, IOException e) {//请求失败执行的方法
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {//请求成功执行方法
                    String str = response.body().string();
                    Log.e("httpactivity", str);
                    try {
                        JSONObject object = new JSONObject(str);
                        if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                            object = object.getJSONObject("data");
                            object = (JSONObject) new JSONArray(object.getString("list")).get(0);
                            activityURL = object.getString("activity_url");
                            handler.obtainMessage(10, object.optString("activity_thumbnail")).sendToTarget();
                        } else {
                            handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Loads the avatar into the static imgHome with Glide, using head_portrait on error; the
         * fragment must be attached for getActivity().
         */
        public void setIcon(String pic_url) {
            Glide.with(getActivity()).load(pic_url).error(R.drawable.head_portrait).into(imgHome);
        }

        /**
         * Static so it can be called without the fragment instance: it turns the gift icon red at
         * once if the view exists, otherwise it sets isImageGift for initFragmentView.
         */
        public static void setImageGift() {
            if (imageGift != null) {
                imageGift.setBackgroundResource(R.drawable.image_gift_red);
            } else {
                isImageGift = true;
            }
        }

        /**
         * Returns the installed versionName, or "" if the package lookup fails; it feeds the push
         * device ID and the update comparison.
         */
        public String getVersion() {
            try {
                PackageManager manager = getActivity().getPackageManager();
                PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
                return info.versionName;
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * Forwards destruction to the MapView and closes a loading dialog that is still showing.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            mMapView.onDestroy();
            if (loadDialog != null && loadDialog.isShowing()) {
                DialogUtils.closeDialog(loadDialog);
            }
        }
    }
}
