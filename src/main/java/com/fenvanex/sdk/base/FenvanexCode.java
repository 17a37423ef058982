package com.fenvanex.sdk.base;

//接口返回错误码
public class FenvanexCode {
    /**
     * Call return codes are 0 for success and negative for errors, grouped by their hundreds
     * digit.
     */
    public static final int FENVANEX_RET_OK = 0; ///< FENVANEX SDK成功状态
    public static final int FENVANEX_RET_FAILED = -1; ///< FENVANEX SDK错误状态
    public static final int FENVANEX_RET_NULL_PTR = -2; ///< FENVANEX SDK空指针错误
    public static final int FENVANEX_RET_INVALID_PARAM = -3; ///< FENVANEX SDK参数错误
    public static final int FENVANEX_RET_INVALID_STATUS = -11; ///< FENVANEX SDK非法状态
    public static final int FENVANEX_RET_NOT_INITIALIZED = -12; ///< FENVANEX SDK未初始化状态

    /**
     * -1xx codes are network, socket and DNS failures.
     */
    public static final int FENVANEX_RET_SOCKET_DISCONNECTED = -101; ///< FENVANEX SDK 服务器异常断开错误
    public static final int FENVANEX_RET_SOCKET_CREATE_ERROR = -102; ///< FENVANEX SDK socket 创建错误
    public static final int FENVANEX_RET_SOCKET_BIND_ERROR = -103; ///< FENVANEX SDK socket 绑定错误
    public static final int FENVANEX_RET_SOCKET_CONNECT_ERROR = -104; ///< FENVANEX SDK socket 连接错误
    public static final int FENVANEX_RET_SOCKET_SEND_ERROR = -105; ///< FENVANEX SDK socket 发送数据错误
    public static final int FENVANEX_RET_SOCKET_RECV_ERROR = -106; ///< FENVANEX SDK socket 接收错误
    public static final int FENVANEX_RET_SOCKET_TIMEOUT_ERROR = -107; ///< FENVANEX SDK socket 响应超时错误
    public static final int FENVANEX_RET_DNS_ERROR = -108; ///< FENVANEX SDK 域名解析错误

    /**
     * -2xx codes are GGA failures.
     */
    public static final int FENVANEX_RET_GGA_OUT_OF_SERVICE_AREA = -201; ///< FENVANEX SDK GGA超出服务区域
    public static final int FENVANEX_RET_INVALID_GGA = -202; ///< FENVANEX SDK GGA信息错误

    /**
     * -3xx codes are authentication failures.
     */
    public static final int FENVANEX_RET_AUTH_FAILED = -301; ///< FENVANEX SDK 鉴权失败错误

    /**
     * -4xx codes are service start failures.
     */
    public static final int FENVANEX_RET_START_FAILED = -401; ///< FENVANEX SDK 启动服务失败错误

    /**
     * -5xx codes are memory, thread and mutex failures.
     */
    public static final int FENVANEX_RET_OUT_OF_MEMORY = -501; ///< FENVANEX SDK 内存耗尽错误
    public static final int FENVANEX_RET_START_THREAD_ERROR = -502; ///< FENVANEX SDK 启动线程失败
    public static final int FENVANEX_RET_MUTEX_INIT_ERROR = -503; ///< FENVANEX SDK 互斥变量初使化失败
    public static final int FENVANEX_RET_MUTEX_DESTROY_ERROR = -504; ///< FENVANEX SDK 互斥变量销毁失败
    public static final int FENVANEX_RET_MUTEX_LOCK_ERROR = -505; ///< FENVANEX SDK 互斥变量加锁失败
    public static final int FENVANEX_RET_MUTEX_UNLOCK_ERROR = -506; ///< FENVANEX SDK 互斥变量解锁失败

    /**
     * This is the catch-all for anything outside the groups above.
     */
    public static final int FENVANEX_RET_UNKNOWN = -999; ///< FENVANEX SDK 其他未知错误

    /**
     * Positive 1xxx values are state codes rather than error returns. They are grouped by
     * hundreds: 10xx device network info, 12xx authentication, 13xx network connection, 14xx RTCM,
     * 15xx GGA quality.
     */
    public static final int FENVANEX_STATE_NET_REQUEEST_OK = 1001; ///< 申请厂商服务端可用设备网络信息成功
    public static final int FENVANEX_STATE_NET_REQUEEST_FAIL = 1002; ///< 申请厂商服务端可用设备网络信息失败
    public static final int FENVANEX_STATE_NET_DISABLE = 1003; ///< SIM卡信息除了电信，移动，联通还应该具有流量管家等流量移动设备


    /**
     * Authentication states run from 1201 to 1217 with no gaps. Only 1201 means success.
     */
    public static final int FENVANEX_STATE_AUTHENTICATE_OK = 1201; ///< 鉴权成功
    public static final int FENVANEX_STATE_AUTHENTICATE_AKORAS_INVALID = 1202; ///< Akoras 无效错误
    public static final int FENVANEX_STATE_AUTHENTICATE_AS_INVALID = 1203; ///< As无效错误
    public static final int FENVANEX_STATE_AUTHENTICATE_ACCOUNT_PASS_LIMIT = 1204; ///< 帐户用户达到限制
    public static final int FENVANEX_STATE_AUTHENTICATE_ACCOUNT_INVALID = 1205; ///< 帐户无效
    public static final int FENVANEX_STATE_AUTHENTICATE_FAIL = 1206; ///< 鉴权失败
    public static final int FENVANEX_STATE_AUTHENTICATE_ACCOUNT_NOT_ACTIVE = 1207; ///< AK未激活
    public static final int FENVANEX_STATE_AUTHENTICATE_ACCOUNT_OVERDUE = 1208; ///< AK过期
    public static final int FENVANEX_STATE_AUTHENTICATE_SERVER_EXCEPTION = 1209; ///< 平台服务器异常
    public static final int FENVANEX_STATE_AUTHENTICATE_LOADING = 1210; ///< 鉴权正在进行中
    public static final int FENVANEX_STATE_A_AUTHENTICATE_ACCOUNT_EXCEPTION = 1211; ///< 鉴权账号异常
    public static final int FENVANEX_STATE_AUTHENTICATE_BINDING_FAILURE = 1212; ///< 绑定失败
    public static final int FENVANEX_STATE_AUTHENTICATE_UNSUPPORTED_PROTOCOL = 1213; ///< 不支持协议
    public static final int FENVANEX_STATE_AUTHENTICATE_DEVICE_NO_BINDING = 1214; ///< 设备未绑定
    public static final int FENVANEX_STATE_AUTHENTICATE_ACTIVED_FAILURE = 1215; ///< 激活失败
    public static final int FENVANEX_STATE_HAVE_LOGIN_FAILURE = 1216; ///< 异地登录
    public static final int FENVANEX_STATE_INSTANCE_UNUSED_FAILURE = 1217; ///< 实例未使用


    /**
     * 1301 and 1307 are the success states in this group. 1303 means the connection is still in
     * progress.
     */
    public static final int FENVANEX_STATE_NW_CONNECT_SUCCESS = 1301; ///< 网络连接成功
    public static final int FENVANEX_STATE_NW_CONNECT_FAIL = 1302; ///< 网络连接失败
    public static final int FENVANEX_STATE_NW_CONNECT_LOADING = 1303; ///< 网络连接中
    public static final int FENVANEX_STATE_NW_CONNECT_TIMEOUT = 1304; ///< 网络连接超时
    public static final int FENVANEX_STATE_NW_ACCOUNT_OUT = 1305; ///< 网络账号不足
    public static final int FENVANEX_STATE_SERVER_AUTHENTICATE_FAIL = 1306; ///< 服务器鉴权失败
    public static final int FENVANEX_STATE_SERVER_AUTHENTICATE_SUCCESS = 1307; ///< 服务器鉴权成功
    public static final int FENVANEX_STATE_SERVER_DOMAIN_ERROR = 1308; ///< 服务器域名解析错误


    /**
     * No code is assigned to 1403. The numbering goes from 1402 straight to 1404.
     */
    public static final int FENVANEX_STATE_RTCM_GET_SUCCESS = 1401; ///< RTCM获取成功
    public static final int FENVANEX_STATE_RTCM_GGA_INVALID = 1402; ///< GGA无效
    public static final int FENVANEX_STATE_RTCM_GGA_GET_TIMEOUT = 1404; ///< GGA获取超时
    public static final int FENVANEX_STATE_RTCM_GGA_SEND_EXCEPTION = 1405; ///< GGA发送异常
    public static final int FENVANEX_STATE_RTCM_GET_RTCM_TIMEOUT = 1406; ///< RTCM获取超时
    public static final int FENVANEX_STATE_RTCM_SERVER_ERR = 1407; ///< RTCM 服务器异常
    public static final int FENVANEX_STATE_RTCM_UNKNOWN_ERR = 1408; ///< RTCM 未知错误


    /**
     * 1502 covers GGA that is well formed but unusable, for example because of too few satellites.
     */
    public static final int FENVANEX_STATE_GGA_SUCCESS = 1501; ///< GGA信息正常
    public static final int FENVANEX_STATE_GGA_INVALID = 1502; ///< GGA信息无效，由于卫星数等原因
}
