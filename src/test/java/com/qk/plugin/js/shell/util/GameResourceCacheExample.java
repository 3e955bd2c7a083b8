/*
 * Stands in for a WebView. For each URL given on the command line it builds a GET request, asks
 * GameResourceCache whether to handle it, and prints either "network" or the intercepted
 * response's type, encoding, status and byte count. The test class also imports its request and
 * readAll helpers.
 */
package com.qk.plugin.js.shell.util;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 本库的示例：替 WebView 做它那一份事。对 -Durls="URL URL ..." 中的每个 URL 构造一个 GET 请求，先问 shouldCache，
 * 是则调用 intercept，读出响应并打印一行。缓存目录在两次运行之间保留（-DcacheDir=DIR，默认 target/example-cache），
 * 所以第二次运行同样的 URL 由磁盘命中。mvn test 不会运行它，用法见 README。
 */
@RunWith(RobolectricTestRunner.class)
public class GameResourceCacheExample {

    @Test
    public void run() throws IOException {
        // The property is trimmed first so that splitting on whitespace never yields an empty
        // leading URL. Blank or absent input only prints usage.
        String urls = System.getProperty("urls", "").trim();
        if (urls.isEmpty()) {
            System.out.println("usage: mvn -q test -Dtest=GameResourceCacheExample -Durls=\"URL URL ...\""
                    + " [-DcacheDir=DIR] [-Drobolectric.logging=stdout]");
            return;
        }
        // The default path is relative, so it resolves against the working directory, and repeated
        // runs from the same place reuse one cache.
        GameResourceCache cache = new GameResourceCache(new File(System.getProperty("cacheDir", "target/example-cache")));
        for (String url : urls.split("\\s+")) {
            WebResourceRequest request = request("GET", url, new HashMap<String, String>());
            // Only requests that pass shouldCache reach intercept. A null from either path is
            // reported as going to the network, just as a WebView would then load the URL itself.
            WebResourceResponse resp = cache.shouldCache(request) ? cache.intercept(request) : null;
            if (resp == null) {
                System.out.println(url + " network");
                continue;
            }
            System.out.println(url + " mime=" + resp.getMimeType() + " encoding=" + resp.getEncoding()
                    + " status=" + resp.getStatusCode() + " bytes=" + readAll(resp.getData()).length);
        }
    }

    /** The request that a WebView hands to shouldInterceptRequest. */
    static WebResourceRequest request(final String method, final String url, final Map<String, String> headers) {
        // Every request is treated as a subresource, with no redirect and no user gesture. Only
        // the method, URL and headers vary.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return false;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return headers;
            }
        };
    }

    /**
     * Drains the stream in 16 KiB chunks until read returns -1. The finally block closes the
     * stream even if a read throws.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[16384];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
