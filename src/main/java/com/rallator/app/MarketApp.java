/*
 * Holds one row of the market list, either a section header or a downloadable app. The row type is
 * fixed through the two factory methods, because the constructor is private. Header rows carry
 * only section, while app rows carry every field. The caller sets officialPageUrl and forgotUrl
 * after of(). The helper methods build the saved file name and a subtitle from name, version and
 * content, trimming each value and skipping blank ones.
 */
package com.rallator.app;

import java.util.Locale;

/**
 * 应用中心列表项。同一个类型承载「分组标题」和「应用条目」两种行，
 * 通过 {@link #itemType} 区分。
 */
public class MarketApp {

    /** 列表项类型：分组标题 */
    public static final int TYPE_HEADER = 0;
    /** 列表项类型：应用条目 */
    public static final int TYPE_APP = 1;

    /** 行类型，取值 {@link #TYPE_HEADER} / {@link #TYPE_APP} */
    public final int itemType;

    // 以下字段除 section 外仅 TYPE_APP 行有意义
    public String section;
    public String name;
    public String icon;
    public String version;
    /** APK 下载直链 */
    public String url;
    public String content;
    /** 该应用的官方网页地址（按名称映射到已登记的官网），无则为 null，用于「官网」入口。 */
    public String officialPageUrl;
    /** 该应用的找回密码/账号网页地址（按名称映射），无则为 null，用于「忘记密码」入口。 */
    public String forgotUrl;

    private MarketApp(int itemType) {
        this.itemType = itemType;
    }

    /** 分组标题行 */
    public static MarketApp header(String section) {
        MarketApp m = new MarketApp(TYPE_HEADER);
        m.section = section;
        return m;
    }

    /** 应用条目行 */
    public static MarketApp of(String section, String name, String icon,
                               String version, String url, String content) {
        MarketApp m = new MarketApp(TYPE_APP);
        m.section = section;
        m.name = name;
        m.icon = icon;
        m.version = version;
        m.url = url;
        m.content = content;
        return m;
    }

    /** 是否配置了可用的官方网页地址（决定「官网」入口是否显示）。 */
    public boolean hasOfficialPage() {
        // A value made only of whitespace counts as absent, the same as null.
        return officialPageUrl != null && !officialPageUrl.trim().isEmpty();
    }

    /** 是否配置了找回密码/账号网页地址（决定「忘记密码」入口是否显示）。 */
    public boolean hasForgotPage() {
        return forgotUrl != null && !forgotUrl.trim().isEmpty();
    }

    /** 下载后保存的文件名（剔除非法字符），如「驿小店_v5.4.2.apk」 */
    public String fileName() {
        String n = name == null ? "app" : name.trim();
        // Replaces each of \ / : * ? " < > | with an underscore. For example, name "a/b" with
        // version " 1.2 " gives "a_b_v1.2.apk", and a null name starts from "app".
        n = n.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (version != null && !version.trim().isEmpty()) {
            n += "_v" + version.trim();
        }
        return n + ".apk";
    }

    /** 副标题：版本号 + 说明，缺省项自动省略 */
    public String subtitle() {
        StringBuilder sb = new StringBuilder();
        if (version != null && !version.trim().isEmpty()) {
            sb.append('v').append(version.trim());
        }
        if (content != null && !content.trim().isEmpty()) {
            // The separator is added only when a version was appended first, so a row with only
            // content shows just the content. For example, version "2" with content "x" gives "v2
            // ·  x".
            if (sb.length() > 0) sb.append("  ·  ");
            sb.append(content.trim());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "MarketApp(%s, %s)", name, version);
    }
}
