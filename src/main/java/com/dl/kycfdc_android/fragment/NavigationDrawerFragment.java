/*
 * Supplies the contents of a navigation drawer and reacts to taps on it. onCreateView picks one of
 * two layouts from the stored phone number and token: a login-only layout when either is empty,
 * otherwise a full layout whose entries each close the drawer and open another activity. The host
 * activity must implement NavigationDrawerCallbacks and must call setUp once its layout holds this
 * fragment. setUp links the fragment to the DrawerLayout and to an ActionBarDrawerToggle that
 * rebuilds the options menu on every open and close. onResume and stopCharging POST the token to a
 * user-info endpoint. The OkHttp callback copies the reply into fields and preferences on a worker
 * thread, then posts a code to the handler, which fills the views, shows a toast or sends the user
 * back to login.
 */
package com.dl.kycfdc_android.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dl.kycfdc_android.R;
import com.dl.kycfdc_android.activity.AboutActivity;
import com.dl.kycfdc_android.activity.CouponActivity;
import com.dl.kycfdc_android.activity.CreditActivity;
import com.dl.kycfdc_android.activity.FeedbackActivity;
import com.dl.kycfdc_android.activity.FriendActivity;
import com.dl.kycfdc_android.activity.IntegralActivity;
import com.dl.kycfdc_android.activity.LoginActivity;
import com.dl.kycfdc_android.activity.MainActivity;
import com.dl.kycfdc_android.activity.MyWalletActivity;
import com.dl.kycfdc_android.activity.PersonalSettingActivity;
import com.dl.kycfdc_android.activity.SystemSettingActivity;
import com.dl.kycfdc_android.activity.TripActivity;
import com.dl.kycfdc_android.activity.UserGuideActivity;
import com.dl.kycfdc_android.tool.PreferenceClass;
import com.dl.kycfdc_android.url.HttpURL;
import com.thinkcool.circletextimageview.CircleTextImageView;

import java.io.IOException;
import java.text.DecimalFormat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for every drawer entry and its own touch listener for the
 * root view, so onClick dispatches on view id and onTouch applies to both layouts.
 */
public class NavigationDrawerFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Shared preference that tracks whether the user has opened the drawer manually.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * These view fields are assigned only in the logged-in branch of onCreateView and stay null
     * with the login-only layout. Code that touches them must therefore run only when a phone
     * number and token were present at view creation.
     */
    private LinearLayout linearCoupon, linearFeedback, linearFriend, linearIntegral,
            linearMyWallet, linearSystem, linearTitle, linearTrip;
    private TextView textAbout, textCredit, textIntegral, textUsePrice, textDistance,
            textCalories, textReduceCo2, textUseIntegral, textLogin, textUser, textName, textRed;
    private CircleTextImageView profileImage;
    /**
     * Written by the OkHttp callback on a worker thread and read by the handler's message 2, which
     * is sent only after all of them are set. strCredit is also passed to CreditActivity, and it
     * is null until the first successful reply.
     */
    private String strCoupon, strCredit, picUrl, strUsePrice, strUseIntegral;
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private LinearLayout drawerLay;
    private View mFragmentContainerView;

    /**
     * Saved in onSaveInstanceState and read back in onCreate, so the selection survives
     * recreation; it starts at 0 on a fresh start.
     */
    private int mCurrentSelectedPosition = 0;
    private boolean mFromSavedInstanceState;
    /**
     * Loaded from default shared preferences in onCreate and set to true, in memory and on disk,
     * the first time the drawer is opened.
     */
    private boolean mUserLearnedDrawer;
    /**
     * pn and token are read once in onCreateView and decide the layout. The request body sends
     * this token field, even though onResume and stopCharging check the stored preference values
     * again before requesting.
     */
    private String pn = "";
    private String token = "";
    private String strDistance, strCalories, strReduceCo2, strRed;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them from
     * saved state.
     */
    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated
        // awareness of the drawer. See PREF_USER_LEARNED_DRAWER for details.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // The bundle is non-null only when the fragment is being recreated, so the saved position
        // is restored only then.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
        // onAttach has already run, so mCallbacks is set and the activity hears about the restored
        // position, or 0 on a fresh start. mDrawerLayout stays null until setUp runs, and in that
        // case selectItem skips closing the drawer.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this flag, the framework would not call onCreateOptionsMenu or
        // onOptionsItemSelected on this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pn = PreferenceClass.getInstance(getActivity()).getUserPn("");
        token = PreferenceClass.getInstance(getActivity()).getToken("");
        // If either value is empty, the login-only layout is used with just the login text wired
        // up. If both are non-empty, the full layout is inflated and its entries are looked up.
        if (pn.equals("") || token.equals("")) {
            // attachToRoot is false because the framework adds the returned view to the container
            // itself.
            drawerLay = (LinearLayout) inflater.inflate(R.layout.drawer_main2, container, false);
            textLogin = (TextView) drawerLay.findViewById(R.id.text_login);
            textLogin.setOnClickListener(this);
        } else {
            drawerLay = (LinearLayout) inflater.inflate(R.layout.drawer_main, container, false);
            linearTrip = (LinearLayout) drawerLay.findViewById(R.id.linear_trip);
            linearTitle = (LinearLayout) drawerLay.findViewById(R.id.linear_title);
            linearFriend = (LinearLayout) drawerLay.findViewById(R.id.linear_friend);
            linearSystem = (LinearLayout) drawerLay.findViewById(R.id.linear_system);
            linearCoupon = (LinearLayout) drawerLay.findViewById(R.id.linear_coupon);
            linearMyWallet = (LinearLayout) drawerLay.findViewById(R.id.linear_my_wallet);
            linearIntegral = (LinearLayout) drawerLay.findViewById(R.id.linear_integral);
            linearFeedback = (LinearLayout) drawerLay.findViewById(R.id.linear_feedback);
            profileImage = (CircleTextImageView) drawerLay.findViewById(R.id.profile_image);
            textRed = (TextView) drawerLay.findViewById(R.id.text_red);
            textUser = (TextView) drawerLay.findViewById(R.id.text_user);
            textName = (TextView) drawerLay.findViewById(R.id.text_name);
            textAbout = (TextView) drawerLay.findViewById(R.id.text_about);
            textCredit = (TextView) drawerLay.findViewById(R.id.text_credit);
            textIntegral = (TextView) drawerLay.findViewById(R.id.text_integral);
            textUsePrice = (TextView) drawerLay.findViewById(R.id.text_use_price);
            textDistance = (TextView) drawerLay.findViewById(R.id.text_distance);
            textCalories = (TextView) drawerLay.findViewById(R.id.text_calories);
            textReduceCo2 = (TextView) drawerLay.findViewById(R.id.text_reduce_co2);
            textUseIntegral = (TextView) drawerLay.findViewById(R.id.text_use_integral);

            // Twelve entries are registered here. Each id has a matching case in onClick, which
            // launches that entry's activity.
            textUser.setOnClickListener(this);
            textAbout.setOnClickListener(this);
            linearTrip.setOnClickListener(this);
            textCredit.setOnClickListener(this);
            linearCoupon.setOnClickListener(this);
            textIntegral.setOnClickListener(this);
            profileImage.setOnClickListener(this);
            linearFriend.setOnClickListener(this);
            linearSystem.setOnClickListener(this);
            linearFeedback.setOnClickListener(this);
            linearIntegral.setOnClickListener(this);
            linearMyWallet.setOnClickListener(this);


        }
        // Set on the root of whichever layout was inflated, so touches on empty drawer space never
        // reach the content behind it.
        drawerLay.setOnTouchListener(this);
        return drawerLay;
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp has run, because mDrawerLayout is still null then.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The lookup goes through the activity, so setUp only works once the activity's content
        // view contains this fragment's container. The same view is later passed to closeDrawer
        // and isDrawerOpen.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The anonymous subclass adds menu invalidation and the learned-drawer flag on top of the
        // toggle's normal icon handling.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment has been removed, when getActivity
                // would be null, so the callback stops here in that case.
                if (!isAdded()) {
                    return;
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // The check makes the preference write happen only once; apply stores it
                // asynchronously, and the in-memory flag is updated first.
                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // syncState matches the toggle's indicator to the drawer's actual open or closed
                // state once the layout has settled.
                mDrawerToggle.syncState();
            }
        });

        // Registering the toggle as the drawer's listener is what routes open and close events to
        // the overrides above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Records the position, closes the drawer if setUp has run, and forwards the position to the
     * activity if one is attached.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }
    /**
     * Depends on setUp having run first, because mDrawerLayout is null until then.
     */
    public void open(){
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Refreshes the drawer's user data the same way onResume does. When either stored value is
     * empty, the empty branch leaves everything unchanged and no request is sent.
     */
    public void stopCharging(){
        if (PreferenceClass.getInstance(getActivity()).getUserPn("").equals("") ||
                PreferenceClass.getInstance(getActivity()).getToken("").equals("")){

        }else {
            personalCenterThread();
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a ClassCastException
            // that carries a clearer message.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a later selectItem call does not reach an activity the fragment has
        // left; selectItem checks for null.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Lets the toggle adjust its indicator after a configuration change. This depends on setUp
        // having created mDrawerToggle.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle handles taps on the drawer indicator in the action bar and returns true for
        // them, so those taps never reach the checks below.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Any other item falls through to the superclass and returns its result.
        if (item.getItemId() == R.id.action_example) {
            Toast.makeText(getActivity(), "Example action.", Toast.LENGTH_SHORT).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app 'context',
     * rather than just what's in the current screen.
     */
    private void showGlobalContextActionBar() {
        // Puts the action bar back to standard navigation with the app name as its title while the
        // drawer is showing.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    private ActionBar getActionBar() {
        return getActivity().getActionBar();
    }
    @Override
    public void onClick(View v) {
        // Most entries close the drawer before starting their activity, so the drawer is already
        // shut when the user comes back. text_integral and linear_integral both open
        // IntegralActivity.
        switch (v.getId()) {
            case R.id.profile_image:
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                Intent personalSettingIntent = new Intent(getActivity(), PersonalSettingActivity.class);
                startActivity(personalSettingIntent);
                break;
            case R.id.text_user:
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                Intent userIntent = new Intent(getActivity(), UserGuideActivity.class);
                startActivity(userIntent);
                break;
            case R.id.linear_title:
                // pn is the value captured in onCreateView. The login screen is started only when
                // it was empty, and the host activity is finished so Back does not return to it.
                if (pn.equals("")){
                    Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(loginIntent);
                    getActivity().finish();
                }
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                break;
            case R.id.linear_system:
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                Intent systemIntent = new Intent(getActivity(), SystemSettingActivity.class);
                startActivity(systemIntent);
                break;
            case R.id.linear_trip:
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                Intent tripIntent = new Intent(getActivity(), TripActivity.class);
                startActivity(tripIntent);
                break;
            case R.id.text_about:
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
                startActivity(aboutIntent);

                break;
            case R.id.text_credit:
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                Intent creditIntent = new Intent(getActivity(), CreditActivity.class);
                // The credit string from the last successful reply is handed over as an extra, and
                // it is null if no reply has arrived yet.
                creditIntent.putExtra("strCredit", strCredit);
                startActivity(creditIntent);

                break;
            case R.id.linear_coupon:
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                Intent couponIntent = new Intent(getActivity(), CouponActivity.class);
                startActivity(couponIntent);
                break;
            case R.id.text_integral:
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                Intent integralIntent = new Intent(getActivity(), IntegralActivity.class);
                startActivity(integralIntent);
                break;
            case R.id.linear_friend:
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                Intent friendIntent = new Intent(getActivity(), FriendActivity.class);
                startActivity(friendIntent);
                break;
            case R.id.linear_feedback:
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                Intent feedbackIntent = new Intent(getActivity(), FeedbackActivity.class);
                startActivity(feedbackIntent);
                break;
            case R.id.linear_my_wallet:
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                Intent walletIntent = new Intent(getActivity(), MyWalletActivity.class);
                startActivity(walletIntent);
                break;
            case R.id.linear_integral:
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                Intent integralIntent2 = new Intent(getActivity(), IntegralActivity.class);
                startActivity(integralIntent2);
                break;
            case R.id.text_login:
                // Opens the login screen and finishes the host activity, so Back from login does
                // not come back to the logged-out drawer.
                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                startActivity(loginIntent);
                getActivity().finish();
                break;

        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // This handler is created when the fragment is constructed, so handleMessage runs on
            // that thread's looper, normally the UI thread. The OkHttp callback only stores values
            // in fields and posts a message code: 1 shows msg.obj as a toast, 2 fills the
            // logged-in drawer views, and 3 discards the token and returns to login. A reply that
            // comes after the fragment has left its activity is dropped.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    // Without a nickname, show the phone number with its middle four digits masked
                    if (PreferenceClass.getInstance(getActivity()).getNickName("").equals("")) {
                        // The regex keeps three digits, masks four and keeps four, for example
                        // "12345678901" becomes "123****8901". A string without eleven consecutive
                        // digits is left unchanged.
                        textName.setText(PreferenceClass.getInstance(getActivity()).getUserPn("").replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
                    } else {
                        textName.setText(PreferenceClass.getInstance(getActivity()).getNickName(""));
                    }
                    if (strUsePrice != null && !strUsePrice.equals("")){
                        // The amount and the gift amount are each divided by 100 separately with
                        // integer division, so fractions are dropped before adding. For example,
                        // "1250" and "399" give 12 + 3 = 15, not 16. An empty strRed counts as 0.
                        textUsePrice.setText(Integer.parseInt(strUsePrice) / 100 + (strRed.equals("") ? 0 : Integer.parseInt(strRed) / 100) + "元");
                    }else {
                        textUsePrice.setText("0元");
                    }
                    // Glide loads the URL from the latest reply into the avatar and shows the
                    // fallback drawable if the load fails.
                    Glide.with(getActivity()).load(picUrl).error(R.drawable.head_portrait).into(profileImage);
                    textRed.setText(strCoupon + "张");
                    if (strUseIntegral != null){
                        textUseIntegral.setText(strUseIntegral + "积分");
                    }else {
                        textUseIntegral.setText("0积分");
                    }
                    if (strDistance != null && !strDistance.equals("")){
                        // Integer division drops the remainder, so "2500" shows as "2" and "999"
                        // shows as "0".
                        textDistance.setText(Integer.parseInt(strDistance) / 1000 + "");
                    }else {
                        textDistance.setText("0");
                    }
                    textCredit.setText(strCredit+ "分");
                    DecimalFormat df = new DecimalFormat("#0.00");
                    // The "#0.00" pattern always keeps two decimals and at least one integer
                    // digit. For example, "1234" / 1000 = 1.234 shows as "1.23", and a reduce_co2
                    // of "0.5" shows as "0.50". An empty value shows as "0.00".
                    textCalories.setText(df.format(strCalories.equals("") ? 0 : Float.parseFloat(strCalories)/1000)+"");
                    textReduceCo2.setText(df.format(strReduceCo2.equals("") ? 0 : Float.parseFloat(strReduceCo2))+"");

                    if (!PreferenceClass.getInstance(getActivity()).getNickName("").equals("")){
                        textName.setText(PreferenceClass.getInstance(getActivity()).getNickName(""));
                    }else {
                        textName.setText(PreferenceClass.getInstance(getActivity()).getUserPn("").replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
                    }
                    // imgHome is a static view held by another class. It is reloaded from the
                    // picture URL that the callback stored in preferences, and only when it
                    // exists.
                    if (MainActivity.PlaceholderFragment.imgHome!=null){
                        Glide.with(getActivity()).load(PreferenceClass.getInstance(getActivity()).getPicUrl(""))
                                .error(R.drawable.head_portrait).into(MainActivity.PlaceholderFragment.imgHome);
                    }
                    break;
                case 3:
                    // The shared socket is closed and its static references reset only when both
                    // are non-null, before the token is cleared.
                    if (MainActivity.PlaceholderFragment.isSeq!=null && MainActivity.PlaceholderFragment.myWebSocket!=null){
                        MainActivity.PlaceholderFragment.isSeq = false;
                        MainActivity.PlaceholderFragment.myWebSocket.close();
                        MainActivity.PlaceholderFragment.myWebSocket = null;
                    }
                    // With the token empty, the next onResume or stopCharging skips the request,
                    // and a new drawer view would use the login-only layout.
                    PreferenceClass.getInstance(getActivity()).setToken("");
                    Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(loginIntent);
                    getActivity().finish();
                    break;
            }
        }
    };

    /**
     * Sends {"token": token} as a JSON POST on a new OkHttpClient and returns at once; enqueue
     * runs the call asynchronously. The callbacks run on an OkHttp worker thread, so they touch
     * only fields and preferences and leave all view work to the handler.
     */
    private void personalCenterThread() {
        String requestUrl = HttpURL.URL_COMM + HttpURL.URL_USER_GETINFO;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("token", token);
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
            public void onFailure(Call call, IOException e) {
                // A connection failure or timeout only produces a toast; the views keep their
                // previous values.
                handler.obtainMessage(1, "网络异常").sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read into one string; it can be read only once. HTTP error
                // statuses also arrive in onResponse, so a non-JSON error body ends in the catch
                // below.
                String str = response.body().string();
                Log.e("http~~~~~~~~~~~",str);
                try {
                    JSONObject object = new JSONObject(str);
                    // optString returns an empty string when "state" is missing, so a reply
                    // without it takes the else branch, like any state other than
                    // HttpURL.URL_ISOK.
                    if (object.optString("state").equals(HttpURL.URL_ISOK)) {
                        JSONObject objectdata = object.getJSONObject("data");
                        // getString and getJSONObject throw JSONException when a key is missing.
                        // Fields set before the missing key keep their new values, but message 2
                        // is never sent.
                        PreferenceClass.getInstance(getActivity()).setNickName(objectdata.getString("nick_name"));
                        picUrl = objectdata.getString("pic_url");
                        strCredit = objectdata.getString("credit");
                        strCoupon = objectdata.getString("coupon");
                        PreferenceClass.getInstance(getActivity()).setPicUrl(picUrl);
                        PreferenceClass.getInstance(getActivity()).setAuthStatus(objectdata.getString("auth_status"));
                        // The same variable steps into the nested "amount" object and then the
                        // "Ride" object, so each read below uses the object most recently
                        // assigned.
                        object = objectdata.getJSONObject("amount");
                        strUsePrice = object.getString("amount");
                        strRed = object.getString("gift_amount");
                        object = objectdata.getJSONObject("Ride");
                        strDistance = object.getString("distance");
                        strCalories = object.getString("calories");
                        strReduceCo2 = object.getString("reduce_co2");
                        // Sent only after every field above is assigned, so the handler never
                        // reads a half-filled reply.
                        handler.sendEmptyMessage(2);
                    }else {
                        // Messages are queued in this order, so the logout of code 3 is handled
                        // before the toast of code 1 carrying the server's state_info.
                        handler.sendEmptyMessage(3);
                        handler.obtainMessage(1, object.optString("state_info")).sendToTarget();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that cannot be parsed gets the same toast as a network failure.
                    handler.obtainMessage(1, "网络异常").sendToTarget();
                }
            }
        });
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Runs each time the fragment resumes, including after an activity opened from the drawer
     * returns, so the drawer data is refreshed then. When either stored value is empty, nothing is
     * requested.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (PreferenceClass.getInstance(getActivity()).getUserPn("").equals("") ||
                PreferenceClass.getInstance(getActivity()).getToken("").equals("")){

        }else {
            personalCenterThread();
        }
    }

    // Consume all touches so they don't pass through the drawer to the content behind it
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Child views get the event first, so clicks on entries still work. Only touches that no
        // child takes reach this listener.
        return true;
    }
}
