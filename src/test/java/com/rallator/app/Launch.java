package com.rallator.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 启动器（不是测试，常规测试不运行它）：以 Robolectric 为宿主启动 MainActivity，
 * 商店为 stubs/ 中的替身（未给 -Dstore.endpoint 时自动启动），打印屏幕上可见的文字。
 * 运行：mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        if (System.getProperty("store.endpoint") == null) {
            System.setProperty("store.endpoint", TestSupport.standIn());
        }
        TestSupport.online();
        // setup() takes the activity through create, start and resume, so the first load and the
        // network check have already begun.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();

        StringBuilder out = new StringBuilder("======== 屏幕 ========\n");
        ListView list = (ListView) activity.findViewById(R.id.market_list);
        show(activity.getWindow().getDecorView(), out);
        // show skips the ListView, so each row is built from the adapter with no recycled view and
        // written on an indented line. Nothing is listed while the error view is up.
        for (int i = 0; list.isShown() && i < list.getAdapter().getCount(); i++) {
            show(list.getAdapter().getView(i, null, list), out.append("\n  "));
        }
        out.append("\n提示：").append(ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\n对话框：").append(shadowOf(dialog).getTitle())
                    .append(" —— ").append(shadowOf(dialog).getMessage());
        }
        System.out.println(out);
    }

    /** 依次写出 v 中可见的文字（列表各行另行写出） */
    private static void show(View v, StringBuilder out) {
        // Invisible views and their whole subtrees are skipped.
        if (v.getVisibility() != View.VISIBLE || v instanceof ListView) return;
        if (v instanceof TextView) out.append("[").append(((TextView) v).getText()).append("] ");
        // The walk is depth-first, so the text appears in layout order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            show(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
