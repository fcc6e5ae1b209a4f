/*
 * Fetches the store catalogue. fetch() runs request() on a new thread. request() AES-encrypts the
 * client version as the POST body, checks the HTTP status and the JSON envelope's code, decrypts
 * the data field with the response key, and passes the plaintext to parse(). parse() fills a
 * Result with version info, carousel banners and a flat list of MarketApp rows. Along the way
 * appendSection drops unusable and locally hidden entries and attaches official-page and
 * password-recovery links from the static name tables. Success, or the exception message, is
 * posted back to the main thread through Callback.
 */
package com.rallator.app;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用商店接口对接。
 *
 * 接口：  POST {@link #ENDPOINT}
 * 加密：  AES/CBC/PKCS5Padding，IV = Key
 *
 *   请求：  body = AES( CLIENT_VERSION, KEY_REQUEST )
 *   响应：  { "code":1, "msg":"", "data":"<base64>" }
 *          data 解密后 = 版本信息 + 应用列表（见 {@link Result}）
 *
 * 关键点：
 *  - 网络在后台线程执行，{@link Callback} 回调投递到主线程；调用方可直接更新 UI。
 *  - 明确的连接/读取超时，异常以可读描述回调。
 */
public class StoreApi {

    /** 接口地址（系统属性 store.endpoint 设置时以其为准） */
    private static final String ENDPOINT = "https://store-api.example/api/store";

    /** 客户端版本号（参与请求加密） */
    private static final String CLIENT_VERSION = "1.0.0";

    /** 加密密钥：发送用的请求密钥 / 接收用的响应密钥（不可互换） */
    private static final String KEY_REQUEST  = "REQUEST_KEY_HERE";
    /**
     * The UTF-8 bytes of each key string are used both as the AES key and as the CBC IV, so each
     * key must encode to exactly 16 bytes to satisfy both.
     */
    private static final String KEY_RESPONSE = "RESPONSEKEY_HERE";

    private static final String UA =
            "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 "
          + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    /**
     * 各应用的「官方网页」地址（按名称匹配，匹配不到则该项不显示「官网」入口）。
     */
    private static final Map<String, String> OFFICIAL_PAGE = new HashMap<>();
    static {
        // Looked up by exact name with get(), unlike the forgot-password table, so a name with any
        // extra suffix gets no official link.
        OFFICIAL_PAGE.put("驿站掌柜", "https://page.cainiao.com/cn-yz/yz-single-h5/downloadapp.html");
        OFFICIAL_PAGE.put("多多买菜", "https://mdkd.pinduoduo.com/cm/downloadApp");
        OFFICIAL_PAGE.put("韵达超市", "https://wutong.yundasys.com:35530/?appGroupId=55&version=1");
        OFFICIAL_PAGE.put("兔喜生活", "https://zmas.zto.com/download/com.zto.families.ztofamilies");
        OFFICIAL_PAGE.put("妈妈驿站", "https://xcinfo.yto.net.cn/web/MMYZ2023.html");
        OFFICIAL_PAGE.put("驿小店", "https://ant.yshoufa.com/yshoufa-h5/#/transferPages");
    }

    /**
     * 各应用的「找回密码/账号」或登录网页地址（按应用名前缀匹配）。
     * 匹配不到则该项不显示「忘记密码」。
     */
    private static final Map<String, String> FORGOT_PAGE = new LinkedHashMap<>();
    static {
        // Insertion order is kept, and findForgotUrl returns the first key that the name starts
        // with. If one key were a prefix of another, the earlier entry here would win.
        FORGOT_PAGE.put("多多买菜", "https://mdkd.pinduoduo.com/login");
        FORGOT_PAGE.put("驿站掌柜", "https://i.cainiao.com/accountfind/account_find.htm?tenantId=21&lang=zh_CN");
        FORGOT_PAGE.put("兔喜生活", "https://kdcs.tuxi.com/#/login");
        FORGOT_PAGE.put("韵达超市", "https://ydcspcs.dongputech.com/#/login");
    }

    /**
     * 接口下发但需本地排除不显示的条目（按名称精确匹配）。
     */
    private static final Set<String> HIDDEN_APPS = new HashSet<>();
    static {
        // Matched exactly against the trimmed name, so a name with any added text is still shown.
        HIDDEN_APPS.add("大屏专用版");
        HIDDEN_APPS.add("新系统内核");
    }

    /** 按名称找到「找回密码/账号」地址；名称为空或无登记条目时返回 null。 */
    private static String findForgotUrl(String name) {
        if (TextUtils.isEmpty(name)) return null;
        String n = name.trim();
        for (Map.Entry<String, String> e : FORGOT_PAGE.entrySet()) {
            // Prefix match on the trimmed name: a registered key followed by any suffix still maps
            // to that key's URL.
            if (n.startsWith(e.getKey())) return e.getValue();
        }
        return null;
    }

    /** UTF-8 Charset 常量 */
    private static final Charset UTF8 =
            Charset.forName("UTF-8");

    /**
     * Bound to the main looper so the worker thread in fetch() can post callbacks back to the UI
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 请求结果解析后的聚合数据 */
    public static class Result {
        public String versionMsg;        // version.msg
        public String editionDescribe;   // version.describe
        public String editionUrl;        // version.edition_url
        public final List<String> banners = new ArrayList<>();
        /**
         * Kept when the response has no list section or an empty data array. appendSection
         * overwrites it whenever data is non-empty, even if every entry is later filtered out.
         */
        public String listTitle = "官方软件";
        /** 混合列表：分组标题 + 应用条目 */
        public final List<MarketApp> items = new ArrayList<>();

        /** 实际应用条目数量（不含分组标题行） */
        public int appCount() {
            int n = 0;
            // Counts only TYPE_APP rows. One section with three kept apps gives 3, while items
            // holds 4 rows.
            for (MarketApp m : items) if (m.itemType == MarketApp.TYPE_APP) n++;
            return n;
        }
    }

    /** 结果回调：成功返回数据，失败返回可读的错误描述 */
    public interface Callback {
        void onSuccess(Result result);
        void onError(String message);
    }

    /**
     * 异步拉取应用信息。
     *
     * @param cb 回调在主线程执行，UI 可直接在 {@code onSuccess} 中直接操作无需 runOnUiThread。
     */
    public static void fetch(final Callback cb) {
        // Each call starts its own thread and nothing merges calls, so overlapping fetches each
        // deliver their own callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Result r = request();
                    MAIN.post(new Runnable() { @Override public void run() { cb.onSuccess(r); } });
                } catch (Exception e) {
                    // Falls back to the exception's simple class name when it has no message, so
                    // onError never receives null.
                    final String msg = e.getMessage() == null
                            ? e.getClass().getSimpleName() : e.getMessage();
                    MAIN.post(new Runnable() { @Override public void run() { cb.onError(msg); } });
                }
            }
        }, "store-api").start();
    }

    /** 同步请求：发送加密 → 解析响应 → 解密 → 解析结果。内部可抛出，调用方负责 try/catch。*/
    private static Result request() throws Exception {
        String body = aesEncrypt(CLIENT_VERSION, KEY_REQUEST);

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(System.getProperty("store.endpoint", ENDPOINT)).openConnection();
            conn.setRequestMethod("POST");
            // Connecting may take up to 12 s and each read up to 20 s. A timeout throws, and fetch
            // turns that into onError.
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", UA);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json, text/plain, */*");

            // 固定长度流式传输
            byte[] postData = body.getBytes(UTF8);
            // Must be set before getOutputStream(). It sends a Content-Length equal to the UTF-8
            // byte count instead of buffering or chunking the body.
            conn.setFixedLengthStreamingMode(postData.length);

            OutputStream os = conn.getOutputStream();
            os.write(postData);
            os.flush();
            os.close();

            int status = conn.getResponseCode();
            // Only 200 is accepted. Any other status, including other 2xx codes, fails with the
            // status in the message.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("服务器返回 " + status);
            }

            String respStr = readAll(conn.getInputStream());
            if (TextUtils.isEmpty(respStr)) {
                throw new IllegalStateException("服务端返回空内容");
            }

            JSONObject resp = new JSONObject(respStr);
            // A missing code reads as 0 and fails. The server's msg becomes the error text when it
            // is non-empty; otherwise the message names the code, for example 0.
            if (resp.optInt("code", 0) != 1) {
                String msg = resp.optString("msg", "");
                throw new IllegalStateException(
                        TextUtils.isEmpty(msg) ? ("接口返回 code=" + resp.optInt("code")) : msg);
            }

            String encrypted = resp.optString("data", "");
            if (TextUtils.isEmpty(encrypted)) {
                throw new IllegalStateException("响应 data 为空");
            }
            // Base64, decryption and JSON errors all propagate as exceptions and reach onError
            // through fetch.
            String payload = aesDecrypt(encrypted, KEY_RESPONSE);
            return parse(payload);
        } finally {
            if (conn != null) {
                // Runs on every path, including failures, so the connection is released even when
                // parsing throws.
                try { conn.disconnect(); } catch (Exception ignore) {}
            }
        }
    }

    private static String readAll(InputStream is) throws Exception {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) > 0) bos.write(buf, 0, len);
            // The bytes are decoded once, after all chunks are collected, so a multi-byte UTF-8
            // character split across 8 KB buffers is not corrupted.
            return new String(bos.toByteArray(), UTF8);
        } finally {
            try { is.close(); } catch (Exception ignore) {}
        }
    }

    private static Result parse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        Result r = new Result();

        JSONObject version = root.optJSONObject("version");
        // Without a version object, all three fields stay null. An empty edition_url leaves
        // editionUrl null, while msg and describe become empty strings.
        if (version != null) {
            r.versionMsg = version.optString("msg", "");
            r.editionDescribe = version.optString("describe", "");
            String edition = version.optString("edition_url", "");
            if (!TextUtils.isEmpty(edition)) r.editionUrl = edition;
        }

        JSONObject carousel = root.optJSONObject("carousel");
        // Banners load only when carousel.show is true, and blank entries in imgs are skipped.
        if (carousel != null && carousel.optBoolean("show", false)) {
            JSONArray imgs = carousel.optJSONArray("imgs");
            if (imgs != null) {
                for (int i = 0; i < imgs.length(); i++) {
                    String u = imgs.optString(i, "");
                    if (!TextUtils.isEmpty(u)) r.banners.add(u);
                }
            }
        }

        // Only the single list object is read, so items holds at most one header row.
        appendSection(root.optJSONObject("list"), r);
        return r;
    }

    /** 把同一分组下的应用平铺进 items（分组标题行 + 条目行）。 */
    private static void appendSection(JSONObject section, Result r) {
        if (section == null) return;
        String title = section.optString("title", "官方软件");
        JSONArray data = section.optJSONArray("data");
        if (data == null || data.length() == 0) return;

        r.listTitle = title;
        List<MarketApp> apps = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            if (o == null) continue;

            String url = o.optString("url", "");
            // The name is trimmed before the checks, so whitespace-only names are skipped and
            // HIDDEN_APPS and both link tables see the trimmed form. The url is not trimmed.
            String name = o.optString("name", "").trim();
            // 没有下载地址或名称的条目直接跳过
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(name)) continue;
            // 过滤需本地排除的条目（见 HIDDEN_APPS）
            if (HIDDEN_APPS.contains(name)) continue;
            MarketApp m = MarketApp.of(
                    title,
                    name,
                    o.optString("icon", ""),
                    o.optString("version", ""),
                    url,
                    o.optString("content", ""));
            // Null when there is no exact entry, which makes hasOfficialPage() false and hides
            // that entry point.
            m.officialPageUrl = OFFICIAL_PAGE.get(m.name);
            m.forgotUrl = findForgotUrl(m.name);
            apps.add(m);
        }
        // 全分组为空（条目全被过滤）时不留一个只剩标题的空分组
        if (apps.isEmpty()) return;

        // The header text is the title followed by the count of kept apps. For example, three kept
        // apps under title T give "T  ·  3".
        r.items.add(MarketApp.header(title + "  ·  " + apps.size()));
        r.items.addAll(apps);
    }

    // ====================================================================
    // AES/CBC/PKCS5Padding，IV = Key（两端必须一致）
    // ====================================================================

    private static String aesEncrypt(String plain, String key) throws Exception {
        // The same key bytes serve as the IV here and in decryption, so encrypting the same
        // version string always produces the same body.
        byte[] k = key.getBytes(UTF8);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
        byte[] enc = c.doFinal(plain.getBytes(UTF8));
        // NO_WRAP keeps the Base64 body on one line. Decoding below uses DEFAULT, which also
        // tolerates line breaks in the response data.
        return Base64.encodeToString(enc, Base64.NO_WRAP);
    }

    private static String aesDecrypt(String encoded, String key) throws Exception {
        byte[] k = key.getBytes(UTF8);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
        byte[] dec = c.doFinal(Base64.decode(encoded, Base64.DEFAULT));
        return new String(dec, UTF8);
    }
}
