package com.rallator.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 各项功能从入口 MainActivity 走通，商店为 stubs/ 中的替身。 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A loopback port where no store is expected to listen, so loads against it end in onError.
     */
    private static final String CLOSED = "http://127.0.0.1:1/api/store";
    /**
     * The MIME type the install intent must carry.
     */
    private static final String APK = "application/vnd.android.package-archive";

    /**
     * Captured at construction and restored in tearDown, because tests change the JVM default
     * zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private String store;
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // A Beijing zone keeps TimeChecker from raising its dialog, so getLatestAlertDialog only
        // returns dialogs the test itself causes.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        store = TestSupport.standIn();
        // Tests that need another endpoint override this before start() or before the next load.
        System.setProperty("store.endpoint", store);
        TestSupport.online();
        // FileProvider 静态缓存各根目录，而 Robolectric 每个测试换一套目录
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.market_list);
        // Settling after setup lets the catalogue fetch finish before any row is read.
        TestSupport.settle();
    }

    private View row(int position) {
        // A null convertView builds a fresh row on each call, so a row fetched after a download
        // shows the current button label.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog(String title) {
        // Fails unless the newest dialog has the expected title; earlier dialogs are not checked.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(d).getTitle().toString());
        return d;
    }

    @Test
    public void catalogueShowsTitleHeaderAndRows() throws Exception {
        start();
        assertEquals("驿站常用软件", text(activity.getWindow().getDecorView(), R.id.market_title));
        assertEquals(View.VISIBLE, list.getVisibility());
        // Row 0 is the header, with the app count in its title; rows 1 to 6 are the apps.
        assertEquals("驿站常用软件  ·  6", text(row(0), R.id.section_title));
        List<String> names = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) names.add(text(row(i), R.id.app_name));
        assertEquals(List.of("驿站掌柜", "多多买菜", "兔喜生活", "妈妈驿站", "韵达超市", "快递柜助手"), names);
        assertEquals("v6.2.0  ·  出入库与取件管理", text(row(1), R.id.app_subtitle));
        assertEquals("已加载 6 个应用", ShadowToast.getTextOfLatestToast());
        // 北京时区、在线：没有提示框
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A second settle lets the icon threads post their bitmaps before the row is rebuilt.
        TestSupport.settle();
        ImageView icon = (ImageView) row(1).findViewById(R.id.app_icon);
        assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
    }

    @Test
    public void errorShowsMessageAndRetryLoadsAgain() throws Exception {
        System.setProperty("store.endpoint", CLOSED);
        start();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.market_error).getVisibility());
        assertTrue(text(activity.findViewById(R.id.market_error), R.id.market_error_text).startsWith("加载失败\n"));

        // The working endpoint is restored before clicking retry, so the reload succeeds.
        System.setProperty("store.endpoint", store);
        activity.findViewById(R.id.market_retry).performClick();
        // Immediately after the click, load() has already switched to the loading view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.market_loading).getVisibility());
        TestSupport.settle();
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void catalogueWithNothingLeftShowsEmpty() throws Exception {
        // The store answers with a one-entry list wrapped in a code 1 response. The empty message
        // is expected because appCount() is 0 even though the request succeeded.
        String data = TestSupport.encrypt("{\"list\":{\"data\":[{\"name\":\"大屏专用版\",\"url\":\"u\"}]}}");
        System.setProperty("store.endpoint", TestSupport.answer(200, "{\"code\":1,\"data\":\"" + data + "\"}"));
        start();
        assertEquals("暂无可用应用", text(activity.findViewById(R.id.market_error), R.id.market_error_text));
    }

    @Test
    public void officialPageAndForgotOpenTheirUrls() throws Exception {
        start();
        View zhanggui = row(1);
        // Tapping the first app row opens its official page and shows the hint toast.
        list.performItemClick(zhanggui, 1, 1);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://page.cainiao.com/cn-yz/yz-single-h5/downloadapp.html", page.getDataString());
        assertEquals("正在打开官网", ShadowToast.getTextOfLatestToast());

        zhanggui.findViewById(R.id.app_forgot).performClick();
        Intent find = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, find.getAction());
        assertEquals("https://i.cainiao.com/accountfind/account_find.htm?tenantId=21&lang=zh_CN",
                find.getDataString());
        assertEquals("正在打开找回密码页面", ShadowToast.getTextOfLatestToast());

        // Row 6 has neither a forgot page nor an official page, so its button is hidden and a tap
        // starts nothing.
        View plain = row(6);
        assertEquals(View.GONE, plain.findViewById(R.id.app_forgot).getVisibility());
        list.performItemClick(plain, 6, 6);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installDownloadsFileStartsInstallerAndOffersItAgain() throws Exception {
        start();
        assertEquals("安装", text(row(2), R.id.app_action));
        row(2).findViewById(R.id.app_action).performClick();
        // Settling lets the download thread finish and post finished() to the UI thread.
        TestSupport.settle();

        File downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        byte[] served = Files.readAllBytes(Paths.get("stubs/files/app.apk"));
        // The saved bytes must equal the served file, stored under the name from fileName().
        assertArrayEquals(served, Files.readAllBytes(new File(downloads, "多多买菜_v3.8.1.apk").toPath()));
        // A single entry shows the .part file was renamed and not left beside the final file.
        assertEquals(1, downloads.list().length);
        dialog("下载完成");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        assertEquals("com.rallator.app.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content URI shows FileProvider resolves it to the downloaded file.
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(served, in.readAllBytes());
        }

        // A freshly built row now reads as downloaded.
        View again = row(2);
        assertEquals("已下载", text(again, R.id.app_action));
        again.findViewById(R.id.app_action).performClick();
        AlertDialog exists = dialog("已下载");
        assertEquals("重新下载", exists.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button installs the existing file, so the started intent carries the same
        // URI as before.
        exists.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(install.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void failedDownloadShowsRetryAndLeavesNoFile() throws Exception {
        start();
        MarketApp app = (MarketApp) list.getAdapter().getItem(3);
        app.url = app.url.replace("app.apk", "missing.apk");
        row(3).findViewById(R.id.app_action).performClick();
        TestSupport.settle();

        AlertDialog failed = dialog("下载失败");
        assertTrue(shadowOf(failed).getMessage().toString().contains("404"));
        assertEquals("重试", failed.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The download directory stays empty because the .part file is deleted on failure.
        assertEquals(0, activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).list().length);
        // No installer starts after a failed download.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offlineDialogClosesAndReloadsWhenBackOnline() throws Exception {
        // With the closed endpoint the initial list does not load, so a visible list later shows
        // that the restored network triggered a reload.
        System.setProperty("store.endpoint", CLOSED);
        start();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        // The network is marked inactive before the callbacks fire, so an online check agrees with
        // the lost event.
        shadowOf(cm).setDefaultNetworkActive(false);
        // Every callback registered with the shadow ConnectivityManager receives the loss.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(network);
        TestSupport.settle();
        AlertDialog offline = dialog("网络不可用");
        assertTrue(offline.isShowing());

        // The endpoint is restored before onAvailable, because that callback calls load().
        System.setProperty("store.endpoint", store);
        shadowOf(cm).setDefaultNetworkActive(true);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(network);
        TestSupport.settle();
        assertFalse(offline.isShowing());
        // showedToast searches every toast shown, not only the latest.
        assertTrue(ShadowToast.showedToast("网络已恢复"));
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void offlineAtStartShowsOfflineDialog() throws Exception {
        // The network is set inactive before start(), so onStart's check finds no connection.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setDefaultNetworkActive(false);
        start();
        assertTrue(dialog("网络不可用").isShowing());
    }

    @Test
    public void wrongTimeZoneShowsTimeDialog() throws Exception {
        // A zone outside +8 fails isBeijingTimezone, and the dialog message carries the wrong-zone
        // description.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        start();
        assertTrue(shadowOf(dialog("时间异常")).getMessage().toString().contains("时区错误"));
    }
}
