package com.dl.kycfdc_android.url;

public class HttpURL {

    //公用 (the server setting: system property kycfdc.server, e.g. http://127.0.0.1:8080)
    public static final String URL_COMM = System.getProperty("kycfdc.server", "https://api.bikeshare.example");

    //公共标识
    public static final String URL_ISOK = "00";

    //获取验证码
    public static final String URL_CODE = "/auth/requestsmsvc";
    //登出
    public static final String URL_USER_OUT = "/auth/logout";
    //登录
    public static final String URL_LOGIN = "/auth/register";
    //注册
    public static final String URL_REGISTER = "/auth/register";
    //实名认证
    public static final String URL_REAL_NAME = "/auth/realname";
    //更新信息
    public static final String URL_USER_UPDATE = "/user/updateinfo";
    //获取用户信息
    public static final String URL_USER_GETINFO = "/user/getinfo";
    //余额查询
    public static final String URL_USER_BALANCE = "/account/amount";
    //账单详情
    public static final String URL_BILLLIST = "/account/billlist";
    //信用分详情
    public static final String URL_USER_CREDIT = "/user/creditlist";
    //用户行程列表查询
    public static final String URL_USER_TRIP = "/user/trip";
    //红包
    public static final String URL_USER_REDENVELOPE = "/user/redenvelope";
    //上传图片
    public static final String URL_UPLOAD_FILE = "/upload/file";
    //广告
    public static final String URL_ADVERTISEMENT = "/advertisement/advertisementinfo";
    //获取各城区电子围栏信息
    public static final String URL_FENCE = "/fence/companyinfo";
    //获得手机版版本信息(判断是否更新)
    public static final String URL_APP_INFO = "/app/info";
    //获得活动列表信息
    public static final String URL_ACTIVITY_QUERY = "/activity/queryactivityinfo";
    //单车信息
    public static final String URL_MAP_GETINFO = "/bike/getinfo";
    //申请退款
    public static final String URL_ACCOUNT_REFUND = "/account/refund";
    //充值
    public static final String URL_ACCOUNT_CHARGE = "/account/charge";
    //查询充值活动列表(只查有效充值活动)
    public static final String URL_GETCHARGELIST = "/account/getactivitychargelist";
    //充值回调接口
    public static final String URL_ACCOUNT_CHARGECB = "/account/chargecb";
    //查询兑换码是否合法
    public static final String URL_EXCHANGECODE = "/raffle/exchangecode";
    //生成奖券
    public static final String URL_FLECODE = "/raffle/generaterafflecode";

    //校验是否中奖，发送通知
    public static final String URL_QUERYCONFIG = "/raffle/queryconfig";
    //查询用户优惠券
    public static final String URL_QUERYUSERRAFFLELIST="/raffle/queryuserrafflelist";

    //保存JPUSH信息
    public static final String URL_MESSAGE_JPUSHINFO = "/message/savejpushinfo";
    //获取消息列表
    public static final String URL_MESSAGE_QUERYMESSAGE = "/message/querymessage";
    //删除消息
    public static final String URL_MESSAGE_DELETMESSAGE = "/message/deletemessage";

    //临时封锁
    public static final String URL_BIKE_USINGLOCA = "/bike/usingloca";
    //结束使用
    public static final String URL_BIKE_FORCERETURN = "/bike/forcereturn";
    //车辆故障上报
    public static final String URL_BIKE_FAULTREPORT = "/bike/faultreport";

    //地图界面接口进行上传用户位置信息
    public static final String URL_MAP_DEVICELOCA = "/map/deviceloca";
    //附近的车
    public static final String URL_MAP_NEARBIKE = "/map/nearbike";
    //查找附近收藏夹
    public static final String URL_MAP_NEARFAV = "/map/nearfav";


    //静态
    public static final String WEB_SOCKER = System.getProperty("kycfdc.socket", "wss://ws.bikeshare.example/socket/conn?token=");
    /**
     * The protocol (Sec-WebSocket-Protocol header) asked for when connecting to WEB_SOCKER.
     * WEB_SOCKER ends with "token=", so the token is appended directly to it.
     */
    public static final String WEB_AGREEMENT= "wss";

}
