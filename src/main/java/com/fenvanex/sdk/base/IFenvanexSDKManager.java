package com.fenvanex.sdk.base;

import com.fenvanex.sdk.conf.SdkConf;

/**
 * Lifecycle contract: call sdkInit first, then sdkStart. sdkStop returns the SDK to the ready
 * state so sdkStart can run again, and sdkFinal releases everything. Every int result is 0 on
 * success or a FenvanexCode error.
 */
public interface IFenvanexSDKManager {

    /**
     * 启动服务，调用之前必须保证已经调用了sdkInit函数
     *
     * @return: 成功返回：0; 出错返回错误码
     */
    int sdkStart();

    /**
     * 设置差分GGA信息
     * 格式规定：$xxGGA,...*CC
     *
     * @param: gga -string类型,直接放入一串gga信息
     * @return: 成功返回：0; 出错返回错误码
     */
    int sdkSendGGAStr(String gga);

    /**
     * 设置差分GGA信息
     *
     * @param: lat - 纬度，单位（度）
     * @param: lng - 经度，单位（度）
     * @param: height - 海拔高度，单位（米）
     * @return: 成功返回：0; 出错返回错误码
     */
    int sdkSendGGA(double lat, double lng, double height);

    /**
     * 停止服务，此时SDK还处于就绪状态（可重新调用sdkStart启动服务）
     *
     * @return: 成功返回：0; 出错返回错误码
     */
    int sdkStop();

    /**
     * 释放全部SDK占用资源
     *
     * @return: 成功返回：0; 出错返回错误码
     */
    int sdkFinal();

    /**
     * 获取SDK当前版本
     *
     * @return: SDK版本信息
     */
    String sdkGetVer();

    /**
     * SDK配置（必须在SDK方法之前调用，否则SDK不能正常工作）
     *
     * @param: conf - SDK 配置选项
     * @return: 成功返回：0; 出错返回错误码
     */
    int sdkInit(SdkConf conf);

}
