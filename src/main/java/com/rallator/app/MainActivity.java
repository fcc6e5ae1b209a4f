/*
 * Shows the store catalogue as a list of section headers and app rows, and lets each app row open
 * its official page or forgot-password page, or download and install its package. load() fetches
 * the list through StoreApi and switches between the loading, list and error views. MarketAdapter
 * binds rows from the shared items list and pulls icons on background threads into the icons map.
 * A download runs on a worker thread that writes a .part file, renames it on success and hands it
 * to the system installer through FileProvider. NetworkMonitor and TimeChecker raise dialogs for a
 * lost connection or a wrong clock, and a restored network reloads the list.
 */
package com.rallator.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 入口：应用中心列表（官网 / 忘记密码 / 下载安装），并提示断网与系统时间异常。
 */
public class MainActivity extends Activity {

    /**
     * Rows in display order, headers included. The adapter and the item click listener both index
     * into this list by position, and only load(), on the UI thread, replaces its contents.
     */
    private final List<MarketApp> items = new ArrayList<>();
    /** 图标缓存：url → 位图（拉取中或失败时为 null） */
    private final Map<String, Bitmap> icons = new HashMap<>();
    private final MarketAdapter adapter = new MarketAdapter();

    private TextView titleView;
    private View loadingView;
    private ListView listView;
    private View errorView;
    private TextView errorText;
    private File downloadDir;
    private NetworkMonitor monitor;
    private AlertDialog offlineDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        titleView = (TextView) findViewById(R.id.market_title);
        loadingView = findViewById(R.id.market_loading);
        listView = (ListView) findViewById(R.id.market_list);
        errorView = findViewById(R.id.market_error);
        errorText = (TextView) findViewById(R.id.market_error_text);
        // Downloads and the adapter's "already downloaded" check both resolve file names against
        // this directory.
        downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MarketApp app = items.get(position);
                // Taps on header rows, and on apps without an official page, do nothing.
                if (app.itemType == MarketApp.TYPE_APP && app.hasOfficialPage()) {
                    openPage(app.officialPageUrl, R.string.market_page_hint);
                }
            }
        });
        // The retry button on the error view and the refresh button share one reload.
        View.OnClickListener reload = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        };
        findViewById(R.id.market_retry).setOnClickListener(reload);
        findViewById(R.id.market_refresh).setOnClickListener(reload);

        // While started, a lost network shows the blocking offline dialog. A regained network
        // closes it, shows a toast and reloads, so a list that failed while offline comes back
        // without user action.
        monitor = new NetworkMonitor(this, new NetworkMonitor.Listener() {
            @Override
            public void onNetworkAvailable() {
                if (offlineDialog != null) offlineDialog.dismiss();
                Toast.makeText(MainActivity.this, R.string.net_restored, Toast.LENGTH_SHORT).show();
                load();
            }

            @Override
            public void onNetworkLost() {
                showOffline();
            }
        });

        new TimeChecker().check(new TimeChecker.Callback() {
            @Override
            public void onResult(TimeChecker.Result r) {
                // The dialog appears only when the check reports a problem. The isDestroyed test
                // drops a result that arrives after the activity is gone. r.describe() fills in
                // the message, for example the wrong-zone text.
                if (r.isOk() || isDestroyed()) return;
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.time_title)
                        .setMessage(getString(R.string.time_message, r.describe()))
                        .setPositiveButton(R.string.time_btn_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                            }
                        })
                        .setNegativeButton(R.string.time_btn_ignore, null)
                        .show();
            }
        });
        // The first load starts here; onStart does not load again.
        load();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The monitor runs only while the activity is visible, paired with stop() in onStop.
        monitor.start();
        // Starting with no connection shows the offline dialog at once instead of waiting for a
        // network change.
        if (!NetworkMonitor.isOnline(this)) showOffline();
    }

    @Override
    protected void onStop() {
        monitor.stop();
        super.onStop();
    }

    /** 拉取应用列表：加载中 → 列表 / 空 / 错误 */
    private void load() {
        // The spinner shows before the fetch, so a retry gives immediate feedback.
        showState(loadingView);
        StoreApi.fetch(new StoreApi.Callback() {
            @Override
            public void onSuccess(StoreApi.Result result) {
                // The title and rows are replaced even when no apps come back. The count comes
                // from result.appCount() rather than items.size(), because items also holds header
                // rows: one header plus six apps gives seven rows but a toast count of 6.
                titleView.setText(result.listTitle);
                items.clear();
                items.addAll(result.items);
                adapter.notifyDataSetChanged();
                int count = result.appCount();
                // With zero apps the error view shows the empty message instead of a list that
                // would hold only headers.
                if (count == 0) {
                    showError(getString(R.string.market_empty));
                    return;
                }
                showState(listView);
                Toast.makeText(MainActivity.this, getString(R.string.market_loaded_fmt, count),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String message) {
                // The error title is on the first line and StoreApi's message is below it.
                showError(getString(R.string.market_error_title) + "\n" + message);
            }
        });
    }

    private void showError(String text) {
        errorText.setText(text);
        showState(errorView);
    }

    /** 加载中 / 列表 / 错误 三者只显示一个 */
    private void showState(View shown) {
        // Each call hides the other two views, so exactly one of loading, list and error is
        // visible afterwards.
        for (View v : new View[] { loadingView, listView, errorView }) {
            v.setVisibility(v == shown ? View.VISIBLE : View.GONE);
        }
    }

    private void openPage(String url, int hint) {
        Toast.makeText(this, hint, Toast.LENGTH_SHORT).show();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** 后台拉取图标，完成后刷新列表 */
    private void loadIcon(ImageView view, final String url) {
        // Setting the cached value first (null when not loaded) clears or fills a recycled
        // ImageView, so a reused row never keeps another app's icon.
        view.setImageBitmap(icons.get(url));
        // An empty URL fetches nothing. A URL already present as a key is not fetched again,
        // whether its value is a bitmap, an in-flight null or the null left by a failed fetch.
        if (url.isEmpty() || icons.containsKey(url)) return;
        // The null placeholder marks the fetch as started. getView runs on the UI thread, so this
        // put and the one posted back below keep all map access on that thread.
        icons.put(url, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap b = null;
                try {
                    InputStream in = new URL(url).openStream();
                    try {
                        // If decodeStream returns null because the data cannot be decoded, that
                        // null is stored just like a failed fetch.
                        b = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception ignore) {
                    // 图标拉取失败时留空
                }
                final Bitmap bitmap = b;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Storing the result and notifying the adapter rebinds the rows, and the
                        // next loadIcon call for this URL finds the bitmap.
                        icons.put(url, bitmap);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }, "icon").start();
    }

    private void showOffline() {
        // A second loss while the dialog is still showing does not stack another dialog.
        if (offlineDialog != null && offlineDialog.isShowing()) return;
        // The dialog is not cancelable, so the user must either open Wi-Fi settings or exit.
        // onNetworkAvailable dismisses it when the connection returns.
        offlineDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.offline_title)
                .setMessage(R.string.offline_message)
                .setCancelable(false)
                .setPositiveButton(R.string.offline_btn_wifi, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.offline_btn_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        finish();
                    }
                })
                .show();
    }

    /** 已下载过：直接安装或重新下载 */
    private void confirmExisting(final MarketApp app, final File file) {
        // The positive button installs the file already on disk; the negative button starts a
        // fresh download under the same name.
        new AlertDialog.Builder(this)
                .setTitle(R.string.exists_title)
                .setMessage(getString(R.string.exists_message, file.getName()))
                .setPositiveButton(R.string.exists_btn_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        install(file);
                    }
                })
                .setNegativeButton(R.string.exists_btn_redownload, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        download(app);
                    }
                })
                .show();
    }

    /** 后台下载到 .part 文件，完成后改名为 fileName() 并交给安装程序 */
    private void download(final MarketApp app) {
        // The adapter labels a row as downloaded as soon as this final file exists. Writing to a
        // separate .part file keeps a partial transfer from looking finished.
        final File file = new File(downloadDir, app.fileName());
        final File part = new File(downloadDir, app.fileName() + ".part");
        final View v = getLayoutInflater().inflate(R.layout.dialog_progress, null);
        ((TextView) v.findViewById(R.id.dl_filename)).setText(file.getName());
        // The non-cancelable progress dialog blocks other taps until the download ends or Cancel
        // is pressed.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(v).setCancelable(false).show();
        // This flag is shared between the Cancel button on the UI thread and the worker thread,
        // which checks it before every read.
        final AtomicBoolean cancelled = new AtomicBoolean();
        v.findViewById(R.id.dl_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelled.set(true);
                dialog.dismiss();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(app.url).openConnection();
                    // The connection fails after 15 s without connecting, and a read fails after
                    // 30 s without data.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    int status = conn.getResponseCode();
                    // Any status other than 200, such as 404, becomes the error text with the code
                    // included.
                    if (status != HttpURLConnection.HTTP_OK) {
                        conn.disconnect();
                        throw new IOException("服务器返回 " + status);
                    }
                    // The length is -1 when the server sends none. The percentage then stays 0,
                    // and the final length check is skipped.
                    long total = conn.getContentLengthLong();
                    long start = System.nanoTime();
                    long done = 0;
                    long shown = 0;
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buf = new byte[16384];
                        int n;
                        while (!cancelled.get() && (n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            done += n;
                            long now = System.nanoTime();
                            // Progress updates are throttled to one per 0.3 s (300,000,000 ns).
                            // The chunk that brings the count to the announced length is always
                            // shown, so the bar ends at 100%.
                            if (now - shown < 300000000L && done != total) continue;
                            shown = now;
                            // Speed is bytes per second averaged over the whole transfer:
                            // 3,000,000 bytes after 1,500,000,000 ns gives 2,000,000. Math.max
                            // keeps the divisor at least 1.
                            progress(v, done, total, done * 1000000000L / Math.max(1, now - start));
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    // A stream that ends early against a known length counts as a failure, for
                    // example 600,000 of 1,000,000 bytes.
                    if (!cancelled.get() && total >= 0 && done != total) {
                        throw new IOException("传输中断");
                    }
                    // The rename happens only when not cancelled. A failed rename is reported with
                    // the target file name.
                    if (!cancelled.get() && !part.renameTo(file)) {
                        throw new IOException("无法保存 " + file.getName());
                    }
                } catch (Exception e) {
                    // When an exception has no message, its simple class name is reported instead.
                    error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                }
                // Cancelled or failed runs delete the .part file, so the directory only gains
                // completed files.
                if (cancelled.get() || error != null) part.delete();
                final String failure = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After a cancel the dialog is already gone and nothing more is shown; a
                        // destroyed activity gets no dialog either.
                        if (!cancelled.get() && !isDestroyed()) finished(app, file, dialog, failure);
                    }
                });
            }
        }, "download").start();
    }

    /** 在进度框 v 中显示已下载字节、总字节与速度 */
    private void progress(final View v, final long got, final long total, final long speed) {
        // This is called from the download thread, so the view updates are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The percentage is an integer share of the known total: 512 of 2048 bytes gives
                // 25. An unknown or zero total shows 0.
                int pct = total > 0 ? (int) (got * 100 / total) : 0;
                ((ProgressBar) v.findViewById(R.id.dl_progress)).setProgress(pct);
                ((TextView) v.findViewById(R.id.dl_percent)).setText(getString(R.string.dl_progress_fmt, pct));
                ((TextView) v.findViewById(R.id.dl_bytes)).setText(
                        getString(R.string.dl_speed_fmt, size(got), size(total), size(speed)));
            }
        });
    }

    private String size(long bytes) {
        // Byte counts are formatted as a localized size string for the progress text.
        return Formatter.formatFileSize(this, bytes);
    }

    /** 下载结束：失败可重试；成功刷新按钮并打开安装程序 */
    private void finished(final MarketApp app, File file, AlertDialog progress, String error) {
        // The progress dialog closes on both outcomes.
        progress.dismiss();
        if (error != null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dl_failed_title)
                    .setMessage(getString(R.string.dl_failed_message, file.getName(), error))
                    .setPositiveButton(R.string.dl_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // A retry reruns the whole download from byte zero into a new .part
                            // file.
                            download(app);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        // Rebinding makes the row's button read as downloaded now that the final file exists.
        adapter.notifyDataSetChanged();
        new AlertDialog.Builder(this)
                .setTitle(R.string.dl_done_title)
                .setMessage(getString(R.string.dl_done_message, file.getName()))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        // The installer is started right after the completion dialog is shown.
        install(file);
    }

    /** 交给系统安装程序，经 FileProvider 授权读取 */
    private void install(File file) {
        // getUriForFile throws IllegalArgumentException when no configured provider root covers
        // the file. The tests check this same authority on the install intent.
        Uri uri = FileProvider.getUriForFile(this, "com.rallator.app.fileprovider", file);
        // The grant flag lets the receiving installer read the content URI.
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /** 混合列表：分组标题行 + 应用行 */
    private class MarketAdapter extends BaseAdapter {

        /**
         * Header and app rows are counted alike.
         */
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Two view types let ListView recycle header and app rows separately. getItemViewType
         * returns itemType directly, so TYPE_HEADER and TYPE_APP must be 0 and 1.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).itemType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MarketApp app = items.get(position);
            // Header rows only set their section text and skip the icon and buttons.
            if (app.itemType == MarketApp.TYPE_HEADER) {
                View v = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.item_market_header, parent, false);
                ((TextView) v.findViewById(R.id.section_title)).setText(app.section);
                return v;
            }
            View v = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_market_app, parent, false);
            ((TextView) v.findViewById(R.id.app_name)).setText(app.name);
            ((TextView) v.findViewById(R.id.app_subtitle)).setText(app.subtitle());
            loadIcon((ImageView) v.findViewById(R.id.app_icon), app.icon);

            Button forgot = (Button) v.findViewById(R.id.app_forgot);
            // The visibility and listener are set on every bind, because a recycled row may have
            // shown another app.
            forgot.setVisibility(app.hasForgotPage() ? View.VISIBLE : View.GONE);
            forgot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPage(app.forgotUrl, R.string.market_forgot_hint);
                }
            });

            // The label reflects whether the file exists at bind time. The click checks again, so
            // a file deleted since then is downloaded afresh.
            final File file = new File(downloadDir, app.fileName());
            Button action = (Button) v.findViewById(R.id.app_action);
            action.setText(file.exists() ? R.string.market_btn_downloaded : R.string.market_btn_install);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (file.exists()) {
                        confirmExisting(app, file);
                    } else {
                        download(app);
                    }
                }
            });
            return v;
        }
    }
}
