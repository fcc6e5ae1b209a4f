/*
 * Checks StoreApi.fetch against a local HTTP server that gives a fixed status and body, covering
 * the messages for failed replies and how a decrypted list becomes items. Each fetch first points
 * the store.endpoint system property at TestSupport.answer's server. TestSupport.settle then waits
 * out the background work, so a callback has run before its value is read.
 */
package com.rallator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** StoreApi 的错误分支与列表解析规则。 */
@RunWith(RobolectricTestRunner.class)
public class StoreApiTest {

    /** 以 status/body 应答一次拉取，返回 Result 或错误描述 */
    private static Object fetch(int status, String body) throws Exception {
        System.setProperty("store.endpoint", TestSupport.answer(status, body));
        // A one-element array lets the anonymous callback hand back either a Result or an error
        // String; it stays null if neither callback ran.
        final Object[] out = new Object[1];
        StoreApi.fetch(new StoreApi.Callback() {
            @Override
            public void onSuccess(StoreApi.Result result) {
                out[0] = result;
            }

            @Override
            public void onError(String message) {
                out[0] = message;
            }
        });
        // Without this wait, out[0] would be read before the background request finished.
        TestSupport.settle();
        return out[0];
    }

    @Test
    public void errorResponsesGiveReadableMessages() throws Exception {
        // A non-200 status is reported by number. Code 0 passes msg through. Any other code
        // without msg names the code. Code 1 with empty data gets its own message.
        assertEquals("服务器返回 500", fetch(500, "{}"));
        assertEquals("维护中", fetch(200, "{\"code\":0,\"msg\":\"维护中\"}"));
        assertEquals("接口返回 code=2", fetch(200, "{\"code\":2}"));
        assertEquals("响应 data 为空", fetch(200, "{\"code\":1,\"msg\":\"\",\"data\":\"\"}"));
    }

    @Test
    public void parseSkipsNamelessEntriesAndMatchesPagesByNameAndPrefix() throws Exception {
        // The list is encrypted with the same response key that StoreApi decrypts with, so it
        // passes through the normal decoding path.
        String data = TestSupport.encrypt("{\"list\":{\"title\":\"常用\",\"data\":["
                + "{\"name\":\" \",\"url\":\"u\"},"
                + "{\"name\":\" 驿站掌柜 \",\"url\":\"u1\"},"
                + "{\"name\":\"驿站掌柜极速版\",\"url\":\"u2\"}]}}");
        StoreApi.Result r = (StoreApi.Result) fetch(200, "{\"code\":1,\"data\":\"" + data + "\"}");

        // The blank-name entry is dropped, so the section row counts 2 apps and the apps follow at
        // indexes 1 and 2. A trimmed exact name gets the official page, while a name that only
        // starts with it gets none but shares the forgot URL.
        assertEquals("常用  ·  2", r.items.get(0).section);
        MarketApp exact = r.items.get(1);
        MarketApp prefixed = r.items.get(2);
        assertEquals("驿站掌柜", exact.name);
        assertEquals("https://page.cainiao.com/cn-yz/yz-single-h5/downloadapp.html", exact.officialPageUrl);
        assertNull(prefixed.officialPageUrl);
        assertEquals("https://i.cainiao.com/accountfind/account_find.htm?tenantId=21&lang=zh_CN", prefixed.forgotUrl);
        assertEquals(exact.forgotUrl, prefixed.forgotUrl);
    }
}
