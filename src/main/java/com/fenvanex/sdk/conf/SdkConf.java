/*
 * Carries the settings an SDK session is given: key type and credentials, device ID and type,
 * open-API and server endpoints, mount point, timeout, log level and three callbacks. Callers fill
 * a nested SdkConfBuilder through chained methods, each of which returns the builder. build() then
 * hands the builder to the private constructor, which copies every field across. The result stays
 * mutable through plain setters, so a built object can still be edited. No value is checked or
 * defaulted anywhere here, and LogPrintLevel supplies the numbers meant for logPrintLevel.
 */
package com.fenvanex.sdk.conf;

import com.fenvanex.sdk.base.IDiffDataCallBack;
import com.fenvanex.sdk.base.ILogCallBack;
import com.fenvanex.sdk.base.IStatusCallBack;

public class SdkConf {

    /**
     * 认证类型
     * 1:AK     access            key
     * 2。DSK   device            ID
     */
    private int keyType;

    /**
     * access key
     */
    private String key;

    /**
     * access secret
     */
    private String secret;


    /**
     * 设备ID
     */
    private String devID;

    /**
     * 设备类型
     */
    private String devType;

    /**
     * Open -API 地址
     */
    private String openApiHost;

    /**
     * open—api端口
     */
    private int openApiPort;

    /**
     * server地址
     */
    private String serverHost;

    /**
     * server端口
     */
    private int serverPort;

    /**
     * 挂载点
     */
    private String mountPoint;

    /**
     * rtk --diff数据 调用超时时间
     */
    private int timeout;

    /**
     * 日志等级
     */
    private int logPrintLevel;

    /**
     * These three callback fields are stored as given and stay null when the matching builder
     * method is never called; nothing in this class checks them.
     */
    private IDiffDataCallBack diffDataCallBack;

    private IStatusCallBack statusCallBack;

    private ILogCallBack logCallBack;

    /**
     * Copies each builder field one to one. Builder fields that were never set arrive with Java
     * defaults: 0 for keyType, ports, timeout and logPrintLevel, and null for strings and
     * callbacks. Only values and references are copied, so changing the builder after build()
     * leaves this object untouched, though a callback object itself is shared with the builder.
     */
    private SdkConf(SdkConfBuilder builder) {
        this.keyType = builder.keyType;
        this.key = builder.key;
        this.secret = builder.secret;
        this.devID = builder.devID;
        this.devType = builder.devType;
        this.openApiHost = builder.openApiHost;
        this.openApiPort = builder.openApiPort;
        this.serverHost = builder.serverHost;
        this.serverPort = builder.serverPort;
        this.mountPoint = builder.mountPoint;
        this.timeout = builder.timeout;
        this.logPrintLevel = builder.logPrintLevel;
        this.diffDataCallBack = builder.diffDataCallBack;
        this.statusCallBack = builder.statusCallBack;
        this.logCallBack = builder.logCallBack;
    }

    /**
     * Expected values follow the field note: 1 for AK and 2 for DSK, the same numbers as
     * APIType.API_TYPE_AK and API_TYPE_DSK. An unset builder leaves 0, which neither code names.
     */
    public int getKeyType() {
        return keyType;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getDevID() {
        return devID;
    }

    public void setDevID(String devID) {
        this.devID = devID;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getOpenApiHost() {
        return openApiHost;
    }

    public void setOpenApiHost(String openApiHost) {
        this.openApiHost = openApiHost;
    }

    /**
     * No default is applied here. APIType.API_ADDRESS and API_PORT exist for callers to pass in,
     * but SdkConf never reads APIType, so an unset port stays 0.
     */
    public int getOpenApiPort() {
        return openApiPort;
    }

    public void setOpenApiPort(int openApiPort) {
        this.openApiPort = openApiPort;
    }

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    /**
     * APIType.ServerParams offers 8001, 8002 and 8003; whichever value is passed is stored
     * unchanged.
     */
    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    /**
     * APIType.ServerParams.MOUNT_PORT_DEFAULT is one value a caller can supply; left unset, this
     * returns null.
     */
    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getLogPrintLevel() {
        return logPrintLevel;
    }

    /**
     * Stored without clamping, so a value above FENVANEX_LL_DEBUG (4) or below 0 passes through
     * unchanged to whatever reads it.
     */
    public void setLogPrintLevel(int logPrintLevel) {
        this.logPrintLevel = logPrintLevel;
    }

    public IDiffDataCallBack getDiffDataCallBack() {
        return diffDataCallBack;
    }

    public void setDiffDataCallBack(IDiffDataCallBack diffDataCallBack) {
        this.diffDataCallBack = diffDataCallBack;
    }

    public IStatusCallBack getStatusCallBack() {
        return statusCallBack;
    }

    public void setStatusCallBack(IStatusCallBack statusCallBack) {
        this.statusCallBack = statusCallBack;
    }

    public ILogCallBack getLogCallBack() {
        return logCallBack;
    }

    public void setLogCallBack(ILogCallBack logCallBack) {
        this.logCallBack = logCallBack;
    }

    /**
     * Holds the same fields as SdkConf, with the same Java defaults. Every method returns this so
     * that calls chain, e.g. new SdkConfBuilder().keyType(1).key(k).secret(s).build(). Calling a
     * method twice keeps only the last value.
     */
    public static class SdkConfBuilder {
        private int keyType;
        private String key;
        private String secret;
        private String devID;
        private String devType;
        private String openApiHost;
        private int openApiPort;
        private String serverHost;
        private int serverPort;
        private String mountPoint;
        private int timeout;
        private int logPrintLevel;

        private IDiffDataCallBack diffDataCallBack;

        private IStatusCallBack statusCallBack;

        private ILogCallBack logCallBack;

        public SdkConfBuilder keyType(int keyType){
            this.keyType = keyType;
            return this;
        }
        public SdkConfBuilder key(String key){
            this.key = key;
            return this;
        }
        public SdkConfBuilder secret(String secret){
            this.secret = secret;
            return this;
        }
        public SdkConfBuilder devID(String devID){
            this.devID = devID;
            return this;
        }
        public SdkConfBuilder devType(String devType){
            this.devType = devType;
            return this;
        }
        public SdkConfBuilder openApiHost(String openApiHost){
            this.openApiHost = openApiHost;
            return this;
        }
        public SdkConfBuilder openApiPort(int openApiPort){
            this.openApiPort = openApiPort;
            return this;
        }
        public SdkConfBuilder serverHost(String serverHost){
            this.serverHost = serverHost;
            return this;
        }
        public SdkConfBuilder serverPort(int serverPort){
            this.serverPort = serverPort;
            return this;
        }
        public SdkConfBuilder mountPoint(String mountPoint){
            this.mountPoint = mountPoint;
            return this;
        }
        /**
         * Named timeOut, unlike the field and the SdkConf getter, yet it sets the same timeout
         * value.
         */
        public SdkConfBuilder timeOut(int timeout){
            this.timeout = timeout;
            return this;
        }
        public SdkConfBuilder logPrintLevel(int logPrintLevel){
            this.logPrintLevel = logPrintLevel;
            return this;
        }
        public SdkConfBuilder diffDataCallBack(IDiffDataCallBack diffDataCallBack){
            this.diffDataCallBack = diffDataCallBack;
            return this;
        }
        public SdkConfBuilder statusCallBack(IStatusCallBack statusCallBack){
            this.statusCallBack = statusCallBack;
            return this;
        }
        public SdkConfBuilder logCallBack(ILogCallBack logCallBack){
            this.logCallBack = logCallBack;
            return this;
        }
        /**
         * Each call builds a fresh SdkConf from the builder's current state, so one builder can
         * produce several configurations, each a snapshot of the values set so far.
         */
        public SdkConf build(){
            return new SdkConf(this);
        }
    }

    /**
     * Runs from 0 to 4, with more output as the number rises. An unset logPrintLevel is 0, the
     * same as FENVANEX_LL_OFF. This is not the LogUtils scale, where VERBOSE to ERROR is 1 to 5
     * with ERROR highest, so values do not carry over between the two.
     */
    public final static class LogPrintLevel{
        public final static int FENVANEX_LL_OFF=0;
        public final static int FENVANEX_LL_ERROR=1;
        public final static int FENVANEX_LL_WARN=2;
        public final static int FENVANEX_LL_INFO=3;
        public final static int FENVANEX_LL_DEBUG=4;
    }
}
