/*
 * Test helpers for the app's network code. They start the store server from stubs/StoreServer.java
 * once as a child process, and run an in-process HTTP server whose reply changes with each answer
 * call. They also encrypt payloads through StoreApi's private method and mark Robolectric's
 * network as online. answer must be called before a request starts; settle then blocks until the
 * worker threads named in WORKERS have ended and the main looper has nothing left to run.
 */
package com.rallator.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** 测试辅助：stubs/ 中的商店替身、固定应答的服务、等后台线程与主线程消息处理完。 */
final class TestSupport {

    /**
     * settle only joins threads with exactly these names.
     */
    private static final List<String> WORKERS = List.of("store-api", "time-check", "icon", "download");

    private static String standIn;
    private static HttpServer fixed;
    /**
     * Volatile because the test thread writes these in answer while the server's handler threads
     * read them.
     */
    private static volatile int status;
    private static volatile byte[] body;

    /** 启动（仅一次）商店替身子进程，返回其接口地址 */
    static synchronized String standIn() throws IOException {
        // The child process is started once per test JVM and reused; port 0 lets it pick a free
        // port, and the shutdown hook destroys it when the JVM exits.
        if (standIn == null) {
            final Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/StoreServer.java", "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    p.destroy();
                }
            });
            // The first output line is the server's announcement; cutting from "http" drops its
            // leading label and keeps the address.
            String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            standIn = line.substring(line.indexOf("http"));
        }
        return standIn;
    }

    /** 对每个请求都以 code 与 text 应答的服务，返回其地址 */
    static synchronized String answer(int code, String text) throws IOException {
        status = code;
        body = text.getBytes(StandardCharsets.UTF_8);
        // The server is created on the first call only, so later calls only swap the reply and
        // every call returns the same port.
        if (fixed == null) {
            fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            fixed.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    // For an empty text, a length of 0 makes the exchange use chunked encoding,
                    // and close then ends the empty body.
                    ex.sendResponseHeaders(status, body.length);
                    ex.getResponseBody().write(body);
                    ex.close();
                }
            });
            fixed.start();
        }
        return "http://127.0.0.1:" + fixed.getAddress().getPort() + "/";
    }

    /** 用 StoreApi 自己的响应密钥加密 json，作 data 字段 */
    static String encrypt(String json) throws Exception {
        // Reflection reaches the private static aesEncrypt, which is why invoke passes null as the
        // receiver.
        Method m = StoreApi.class.getDeclaredMethod("aesEncrypt", String.class, String.class);
        m.setAccessible(true);
        return (String) m.invoke(null, json, "RESPONSEKEY_HERE");
    }

    /** 让 Robolectric 的当前网络能上网（其默认网络没有 INTERNET 能力） */
    static void online() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A fresh capabilities object has no capabilities, so INTERNET is added before it is
        // attached to the active network.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** 等应用的后台线程结束，并执行它们投递到主线程的消息 */
    static void settle() throws InterruptedException {
        // Each pass joins one named worker if any is alive, and returns only when none is alive
        // and the main looper is idle. Otherwise it runs the queued main-thread messages and
        // checks again, because those messages can start further work.
        while (true) {
            Thread busy = worker();
            if (busy != null) {
                busy.join();
            } else if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * getAllStackTraces lists only live threads, so this returns the first live worker by name, or
     * null when none are running.
     */
    private static Thread worker() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (WORKERS.contains(t.getName())) return t;
        }
        return null;
    }
}
