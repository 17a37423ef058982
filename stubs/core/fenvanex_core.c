/*
 * Stand-in for the vendor's native core, libfenvanex-core-sdk.so, which can't be had here.
 * It implements JNICall's eight natives as a plain NTRIP (rev 1) client over a TCP socket:
 * log in to the mount point named in the SdkConf, send GGA sentences, hand the RTCM bytes that
 * arrive to IDiffDataCallBack, states (FenvanexCode 1xxx) to IStatusCallBack and log lines to
 * ILogCallBack. JNICall calls it from one thread at a time, so it keeps its state in statics.
 */
#include <jni.h>

#include <errno.h>
#include <math.h>
#include <netdb.h>
#include <poll.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

/* FenvanexCode return codes */
#define RET_OK 0
#define RET_NULL_PTR (-2)
#define RET_INVALID_PARAM (-3)
#define RET_INVALID_STATUS (-11)
#define RET_SOCKET_CONNECT_ERROR (-104)
#define RET_SOCKET_SEND_ERROR (-105)
#define RET_SOCKET_RECV_ERROR (-106)
#define RET_SOCKET_TIMEOUT_ERROR (-107)
#define RET_DNS_ERROR (-108)
#define RET_INVALID_GGA (-202)
#define RET_AUTH_FAILED (-301)
#define RET_START_FAILED (-401)

/* FenvanexCode states */
#define STATE_NW_CONNECT_SUCCESS 1301
#define STATE_NW_CONNECT_FAIL 1302
#define STATE_NW_CONNECT_TIMEOUT 1304
#define STATE_SERVER_AUTHENTICATE_FAIL 1306
#define STATE_SERVER_AUTHENTICATE_SUCCESS 1307
#define STATE_SERVER_DOMAIN_ERROR 1308
#define STATE_RTCM_GET_SUCCESS 1401
#define STATE_RTCM_GGA_INVALID 1402
#define STATE_RTCM_GGA_SEND_EXCEPTION 1405
#define STATE_RTCM_SERVER_ERR 1407

/* SdkConf.LogPrintLevel */
#define LL_ERROR 1
#define LL_INFO 3
#define LL_DEBUG 4

static char host[256], mount[256], user[256], password[256];
static int port, timeout_ms, log_level;
static jobject diff_cb, status_cb, log_cb;
static int sock = -1;

static void conf_string(JNIEnv *env, jobject conf, const char *getter, char *out, size_t size) {
    jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, conf), getter,
                                       "()Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallObjectMethod(env, conf, id);
    out[0] = '\0';
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(out, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

static int conf_int(JNIEnv *env, jobject conf, const char *getter) {
    jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, conf), getter, "()I");
    return (*env)->CallIntMethod(env, conf, id);
}

static jobject conf_callback(JNIEnv *env, jobject conf, const char *getter, const char *type) {
    jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, conf), getter, type);
    jobject value = (*env)->CallObjectMethod(env, conf, id);
    return value == NULL ? NULL : (*env)->NewGlobalRef(env, value);
}

static void drop_callbacks(JNIEnv *env) {
    jobject *refs[] = {&diff_cb, &status_cb, &log_cb};
    for (int i = 0; i < 3; i++) {
        if (*refs[i] != NULL) {
            (*env)->DeleteGlobalRef(env, *refs[i]);
            *refs[i] = NULL;
        }
    }
}

static void report_status(JNIEnv *env, int status) {
    if (status_cb == NULL) return;
    jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, status_cb), "onStatus", "(I)V");
    (*env)->CallVoidMethod(env, status_cb, id, status);
}

static void report_log(JNIEnv *env, int level, const char *format, ...) {
    if (log_cb == NULL || level > log_level) return;
    char line[512];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, log_cb), "onLog",
                                       "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, log_cb, id, text);
    (*env)->DeleteLocalRef(env, text);
}

static void report_diff_data(JNIEnv *env, const char *data, int length) {
    if (diff_cb == NULL) return;
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) data);
    jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, diff_cb), "onDiffData", "([B)V");
    (*env)->CallVoidMethod(env, diff_cb, id, bytes);
    (*env)->DeleteLocalRef(env, bytes);
}

static void close_socket(void) {
    if (sock >= 0) {
        close(sock);
        sock = -1;
    }
}

/* HTTP Basic authorization wants key:secret in Base64. */
static void base64(const char *in, char *out) {
    static const char table[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t length = strlen(in);
    for (size_t i = 0; i < length; i += 3) {
        unsigned long triple = (unsigned char) in[i] << 16;
        if (i + 1 < length) triple |= (unsigned char) in[i + 1] << 8;
        if (i + 2 < length) triple |= (unsigned char) in[i + 2];
        *out++ = table[(triple >> 18) & 63];
        *out++ = table[(triple >> 12) & 63];
        *out++ = i + 1 < length ? table[(triple >> 6) & 63] : '=';
        *out++ = i + 2 < length ? table[triple & 63] : '=';
    }
    *out = '\0';
}

/* Reads the server's first line; a timeout of 0 or less waits without limit. */
static int read_status_line(char *line, size_t size) {
    size_t n = 0;
    while (n + 1 < size) {
        struct pollfd pfd = {sock, POLLIN, 0};
        int ready = poll(&pfd, 1, timeout_ms > 0 ? timeout_ms : -1);
        if (ready == 0) return RET_SOCKET_TIMEOUT_ERROR;
        char c;
        if (ready < 0 || recv(sock, &c, 1, 0) != 1) return RET_SOCKET_RECV_ERROR;
        if (c == '\n') break;
        if (c != '\r') line[n++] = c;
    }
    line[n] = '\0';
    return RET_OK;
}

/* A sentence of the form $xxGGA,...*CC, with CC the XOR of the characters between $ and *. */
static int gga_valid(const char *gga) {
    size_t length = strlen(gga);
    while (length > 0 && (gga[length - 1] == '\r' || gga[length - 1] == '\n')) length--;
    if (length < 10 || gga[0] != '$' || strncmp(gga + 3, "GGA,", 4) != 0 || gga[length - 3] != '*') {
        return 0;
    }
    unsigned checksum = 0, given;
    for (size_t i = 1; i < length - 3; i++) checksum ^= (unsigned char) gga[i];
    char hex[3] = {gga[length - 2], gga[length - 1], '\0'};
    char *end;
    given = (unsigned) strtoul(hex, &end, 16);
    return *end == '\0' && given == checksum;
}

static int send_gga(JNIEnv *env, const char *gga) {
    if (sock < 0) return RET_INVALID_STATUS;
    if (!gga_valid(gga)) {
        report_status(env, STATE_RTCM_GGA_INVALID);
        report_log(env, LL_ERROR, "invalid GGA: %s", gga);
        return RET_INVALID_GGA;
    }
    char line[256];
    int length = snprintf(line, sizeof line, "%.*s\r\n", (int) strcspn(gga, "\r\n"), gga);
    if (send(sock, line, length, MSG_NOSIGNAL) != length) {
        report_status(env, STATE_RTCM_GGA_SEND_EXCEPTION);
        report_log(env, LL_ERROR, "GGA send failed: %s", strerror(errno));
        return RET_SOCKET_SEND_ERROR;
    }
    report_log(env, LL_DEBUG, "GGA sent: %.*s", length - 2, line);
    return RET_OK;
}

JNIEXPORT jint JNICALL Java_com_fenvanex_sdk_base_JNICall_c(JNIEnv *env, jclass cls, jobject conf) {
    if (conf == NULL) return RET_NULL_PTR;
    conf_string(env, conf, "getServerHost", host, sizeof host);
    conf_string(env, conf, "getMountPoint", mount, sizeof mount);
    conf_string(env, conf, "getKey", user, sizeof user);
    conf_string(env, conf, "getSecret", password, sizeof password);
    port = conf_int(env, conf, "getServerPort");
    timeout_ms = conf_int(env, conf, "getTimeout");
    log_level = conf_int(env, conf, "getLogPrintLevel");
    drop_callbacks(env);
    diff_cb = conf_callback(env, conf, "getDiffDataCallBack", "()Lcom/fenvanex/sdk/base/IDiffDataCallBack;");
    status_cb = conf_callback(env, conf, "getStatusCallBack", "()Lcom/fenvanex/sdk/base/IStatusCallBack;");
    log_cb = conf_callback(env, conf, "getLogCallBack", "()Lcom/fenvanex/sdk/base/ILogCallBack;");
    return RET_OK;
}

JNIEXPORT jint JNICALL Java_com_fenvanex_sdk_base_JNICall_b(JNIEnv *env, jclass cls) {
    if (sock >= 0) return RET_INVALID_STATUS;
    char service[16];
    snprintf(service, sizeof service, "%d", port);
    struct addrinfo hints = {0}, *addresses;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, service, &hints, &addresses) != 0) {
        report_status(env, STATE_SERVER_DOMAIN_ERROR);
        report_log(env, LL_ERROR, "cannot resolve %s", host);
        return RET_DNS_ERROR;
    }
    for (struct addrinfo *a = addresses; a != NULL && sock < 0; a = a->ai_next) {
        sock = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (sock >= 0 && connect(sock, a->ai_addr, a->ai_addrlen) != 0) close_socket();
    }
    freeaddrinfo(addresses);
    if (sock < 0) {
        report_status(env, STATE_NW_CONNECT_FAIL);
        report_log(env, LL_ERROR, "cannot connect to %s:%d", host, port);
        return RET_SOCKET_CONNECT_ERROR;
    }
    report_status(env, STATE_NW_CONNECT_SUCCESS);
    report_log(env, LL_INFO, "connected to %s:%d", host, port);

    char credentials[512], authorization[700], request[1024], answer[256];
    snprintf(credentials, sizeof credentials, "%s:%s", user, password);
    base64(credentials, authorization);
    int length = snprintf(request, sizeof request,
                          "GET /%s HTTP/1.0\r\nUser-Agent: NTRIP FenvanexCoreStandIn\r\n"
                          "Authorization: Basic %s\r\n\r\n", mount, authorization);
    if (send(sock, request, length, MSG_NOSIGNAL) != length) {
        close_socket();
        return RET_SOCKET_SEND_ERROR;
    }
    int ret = read_status_line(answer, sizeof answer);
    if (ret == RET_SOCKET_TIMEOUT_ERROR) report_status(env, STATE_NW_CONNECT_TIMEOUT);
    if (ret != RET_OK) {
        report_log(env, LL_ERROR, "no login answer from %s:%d", host, port);
        close_socket();
        return ret;
    }
    report_log(env, LL_INFO, "login answer: %s", answer);
    if (strncmp(answer, "ICY 200 OK", 10) == 0) {
        report_status(env, STATE_SERVER_AUTHENTICATE_SUCCESS);
        return RET_OK;
    }
    close_socket();
    if (strstr(answer, " 401") != NULL) {
        report_status(env, STATE_SERVER_AUTHENTICATE_FAIL);
        return RET_AUTH_FAILED;
    }
    report_status(env, STATE_RTCM_SERVER_ERR);
    return RET_START_FAILED;
}

JNIEXPORT jint JNICALL Java_com_fenvanex_sdk_base_JNICall_r(JNIEnv *env, jclass cls, jstring gga) {
    if (gga == NULL) return RET_NULL_PTR;
    const char *chars = (*env)->GetStringUTFChars(env, gga, NULL);
    int ret = send_gga(env, chars);
    (*env)->ReleaseStringUTFChars(env, gga, chars);
    return ret;
}

/* ddmm.mmmm (or dddmm.mmmm) and the hemisphere letter, rounded to 1/10000 minute. */
static void nmea_angle(double degrees, int degree_digits, char positive, char negative, char *out) {
    long long ten_thousandths = llround(fabs(degrees) * 600000.0);
    snprintf(out, 32, "%0*lld%02lld.%04lld,%c", degree_digits, ten_thousandths / 600000,
             ten_thousandths % 600000 / 10000, ten_thousandths % 10000,
             degrees < 0 ? negative : positive);
}

JNIEXPORT jint JNICALL Java_com_fenvanex_sdk_base_JNICall_f(JNIEnv *env, jclass cls, jdouble lat,
                                                            jdouble lon, jdouble he) {
    if (!(lat >= -90 && lat <= 90) || !(lon >= -180 && lon <= 180)) return RET_INVALID_PARAM;
    char latitude[32], longitude[32], body[160], gga[200];
    nmea_angle(lat, 2, 'N', 'S', latitude);
    nmea_angle(lon, 3, 'E', 'W', longitude);
    time_t now = time(NULL);
    struct tm utc;
    gmtime_r(&now, &utc);
    snprintf(body, sizeof body, "GPGGA,%02d%02d%02d.00,%s,%s,1,08,1.0,%.3f,M,0.0,M,,",
             utc.tm_hour, utc.tm_min, utc.tm_sec, latitude, longitude, he);
    unsigned checksum = 0;
    for (const char *p = body; *p; p++) checksum ^= (unsigned char) *p;
    snprintf(gga, sizeof gga, "$%s*%02X", body, checksum);
    return send_gga(env, gga);
}

JNIEXPORT void JNICALL Java_com_fenvanex_sdk_base_JNICall_k(JNIEnv *env, jclass cls) {
    char buffer[4096];
    while (sock >= 0) {
        ssize_t n = recv(sock, buffer, sizeof buffer, MSG_DONTWAIT);
        if (n > 0) {
            report_diff_data(env, buffer, (int) n);
            report_status(env, STATE_RTCM_GET_SUCCESS);
            report_log(env, LL_DEBUG, "RTCM received: %d bytes", (int) n);
        } else if (n < 0 && (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR)) {
            break;
        } else {
            report_status(env, STATE_RTCM_SERVER_ERR);
            report_log(env, LL_ERROR, "server closed the connection");
            close_socket();
        }
    }
}

JNIEXPORT jint JNICALL Java_com_fenvanex_sdk_base_JNICall_e(JNIEnv *env, jclass cls) {
    if (sock < 0) return RET_INVALID_STATUS;
    close_socket();
    report_log(env, LL_INFO, "disconnected from %s:%d", host, port);
    return RET_OK;
}

JNIEXPORT jint JNICALL Java_com_fenvanex_sdk_base_JNICall_x(JNIEnv *env, jclass cls) {
    close_socket();
    drop_callbacks(env);
    return RET_OK;
}

JNIEXPORT jstring JNICALL Java_com_fenvanex_sdk_base_JNICall_v(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "1.1.1");
}
