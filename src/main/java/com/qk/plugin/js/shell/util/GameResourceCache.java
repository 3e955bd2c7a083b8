/*
 * Serves static GET resources to a WebView from a disk cache and fetches and stores them when they
 * are missing. shouldCache and isStaticResource filter requests by method, Range header, scheme,
 * payment-related substrings and file extension. intercept hashes the URL, with its query and
 * fragment removed, into a key. Under a per-key lock it either opens the stored file or calls
 * downloadAndStore, which follows redirects itself through openGet, writes a .tmp file that is
 * then moved into place, and records the mime type and encoding in a sibling .meta file. After
 * each miss, evictIfNeeded deletes data files, oldest modification time first, until their total
 * is at or under 200 MiB; because hits refresh that time, eviction follows last use.
 */
package com.qk.plugin.js.shell.util;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 仅拦截静态资源的 GET 请求做本地磁盘持久缓存，其余请求一律走网络。
 * 按去掉查询串与片段后的 URL 的 MD5 存盘；下载与重定向由本类自行完成。
 */
public class GameResourceCache {

    public static final String TAG = "qk.cache";
    public static final String DIR_NAME = "h5_res";

    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes, compared only against the summed size of data files;
     * .meta and .tmp files are not counted.
     */
    private static final long MAX_BYTES = 200L * 1024L * 1024L;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 20000;
    /**
     * openGet opens at most five connections; if all five answer with a redirect, it throws an
     * IOException instead of opening a sixth.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Lower-case extensions accepted by isStaticResource. getExtension lower-cases before the
     * lookup, so entries added here must be lower-case too.
     */
    private static final Set<String> CACHEABLE_EXTS = new HashSet<String>();
    static {
        addExts("js", "mjs", "cjs", "css", "json", "txt", "csv", "map");
        addExts("png", "jpg", "jpeg", "gif", "webp", "svg", "bmp", "ico", "astc", "pvr", "ktx", "pkm");
        addExts("woff", "woff2", "ttf", "otf", "eot");
        addExts("mp3", "wav", "ogg", "m4a", "aac", "opus", "mp4", "webm");
        addExts("wasm", "bin", "bytes", "plist", "atlas", "fnt", "skel", "dbbin", "ccon", "cconb", "pac", "pack", "exportjson", "zip", "br");
    }

    private static void addExts(String... exts) {
        for (String ext : exts) {
            CACHEABLE_EXTS.add(ext);
        }
    }

    private final File cacheDir;
    /**
     * One monitor per cache key, so concurrent requests for the same resource wait on a single
     * download while different keys proceed in parallel. Entries are never removed.
     */
    private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<String, Object>();
    /**
     * Sent only when the forwarded request headers carry no User-Agent; while null or empty, no
     * User-Agent is added.
     */
    private String userAgent;

    /**
     * The directory is created eagerly, but a failure is only logged; downloadAndStore tries
     * mkdirs again before writing.
     */
    public GameResourceCache(File baseDir) {
        cacheDir = new File(baseDir, DIR_NAME);
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Log.e(TAG, "mkdir failed " + cacheDir.getAbsolutePath());
        }
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public File getCacheDir() {
        return cacheDir;
    }

    /**
     * The method and Range checks run only on Lollipop and later. Range requests are refused
     * because the cache stores whole files and always answers with status 200.
     */
    public boolean shouldCache(WebResourceRequest request) {
        if (request == null || request.getUrl() == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!"GET".equalsIgnoreCase(request.getMethod())) {
                Log.d(TAG, "skip method=" + request.getMethod() + " " + request.getUrl());
                return false;
            }
            if (hasRange(request)) {
                Log.d(TAG, "skip Range " + request.getUrl());
                return false;
            }
        }

        return isStaticResource(request.getUrl().toString());
    }

    public boolean isStaticResource(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String u = url.toLowerCase(Locale.US);
        if (u.startsWith("blob:") || u.startsWith("data:")) {
            Log.d(TAG, "skip scheme " + url);
            return false;
        }
        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            Log.d(TAG, "skip scheme " + url);
            return false;
        }

        // The payment check runs on the whole lower-cased URL, so a matching substring anywhere,
        // including the query, excludes the request.
        if (isPayUrl(u)) {
            Log.d(TAG, "skip pay " + url);
            return false;
        }

        String ext = getExtension(url);
        if (!TextUtils.isEmpty(ext) && CACHEABLE_EXTS.contains(ext)) {
            return true;
        }
        Log.d(TAG, "skip ext=" + ext + " " + url);
        return false;
    }

    /**
     * @return 命中或下载成功返回伪造响应；返回 null 表示交给系统原样请求。
     */
    public WebResourceResponse intercept(WebResourceRequest request) {
        if (request == null || request.getUrl() == null) {
            return null;
        }

        String url = request.getUrl().toString();
        if (!isStaticResource(url)) {
            return null;
        }

        // The query and fragment are dropped, so "a.js?v=1" and "a.js?v=2" share one file.
        // Whichever version is stored first is served until it is evicted.
        String identity = cacheIdentity(url);
        String key = md5(identity);

        // The lock is held across the network download. A second caller for the same key blocks,
        // then finds the stored file and takes the hit path.
        synchronized (lockFor(key)) {
            File cached = getCachedFile(key);
            // Zero-length files count as missing. If the file exists but cannot be opened, control
            // falls through to a fresh download that replaces it.
            if (cached.exists() && cached.length() > 0L) {
                WebResourceResponse resp = createCachedResponse(cached, url);
                if (resp != null) {
                    Log.i(TAG, "hit " + cached.length() + "B key=" + key.substring(0, 8) + " id=" + identity);
                    // Refreshing the modification time on each hit is what makes evictIfNeeded
                    // remove the least recently used files first.
                    cached.setLastModified(System.currentTimeMillis());
                    return resp;
                }
                Log.w(TAG, "hit-open-fail, re-download " + identity);
            }
            Log.i(TAG, "miss key=" + key.substring(0, 8) + " id=" + identity);

            // The page's own request headers are forwarded to the download after applyHeaders
            // filters them.
            Map<String, String> reqHeaders = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                reqHeaders = request.getRequestHeaders();
            }
            WebResourceResponse stored = downloadAndStore(url, key, cached, reqHeaders);
            // Eviction runs after every miss, including failed downloads. It scans the whole
            // directory while holding only this key's lock.
            evictIfNeeded();
            return stored;
        }
    }

    private File getCachedFile(String md5) {
        return new File(cacheDir, md5);
    }

    /**
     * The plain get avoids allocating on the common path. putIfAbsent makes two threads racing on
     * a new key both receive the object that was inserted first.
     */
    private Object lockFor(String key) {
        Object o = locks.get(key);
        if (o != null) {
            return o;
        }
        Object created = new Object();
        Object existed = locks.putIfAbsent(key, created);
        return existed != null ? existed : created;
    }

    /**
     * Returns null on a non-2xx status, an empty body or any exception, which leaves the WebView
     * to load the URL itself.
     */
    private WebResourceResponse downloadAndStore(String url, String key, File cached, Map<String, String> requestHeaders) {
        File tmp = new File(cacheDir, key + ".tmp");
        File meta = new File(cacheDir, key + ".meta");
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection conn = null;
        try {
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                Log.e(TAG, "mkdir failed " + cacheDir.getAbsolutePath());
                return null;
            }

            conn = openGet(url, requestHeaders);
            int code = conn.getResponseCode();
            // Redirects are already resolved inside openGet, so only a final 2xx response is
            // stored; for example, a 404 or a 304 is not cached.
            if (code < 200 || code >= 300) {
                Log.d(TAG, "skip http " + code + " " + url);
                return null;
            }

            final String contentType = conn.getContentType();
            final String mime = parseMime(contentType, url);
            // Text types are always tagged utf-8, because parseMime drops any charset parameter;
            // for example, "text/css; charset=gbk" becomes mime "text/css" with encoding "utf-8".
            // Binary types get an empty encoding.
            final String encoding = isTextMime(mime) ? "utf-8" : "";

            in = new BufferedInputStream(conn.getInputStream());
            // The body goes to key.tmp first, so a half-written download never appears under the
            // key name that intercept checks.
            out = new BufferedOutputStream(new FileOutputStream(tmp));
            byte[] buf = new byte[16384];
            long total = 0L;
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                total += len;
            }
            out.flush();
            out.close();
            out = null;

            // An empty body is discarded along with its temp file, so intercept never sees a
            // zero-length entry from this path.
            if (total <= 0L) {
                Log.d(TAG, "skip empty " + url);
                tmp.delete();
                return null;
            }

            // The metadata is written before the data file is moved into place.
            writeMeta(meta, mime, encoding, url);
            // The old file is removed so the rename targets a free name. If the rename still
            // fails, the bytes are copied and the temp file is deleted.
            if (cached.exists()) {
                cached.delete();
            }
            if (!tmp.renameTo(cached)) {
                copyFile(tmp, cached);
                tmp.delete();
            }
            cached.setLastModified(System.currentTimeMillis());
            Log.i(TAG, "store " + cached.length() + "B key=" + key.substring(0, Math.min(8, key.length())) + " id=" +
                    cacheIdentity(url));

            // The response is built from the stored file because the network stream has already
            // been fully read.
            return createCachedResponse(cached, url, mime, encoding);
        } catch (Exception e) {
            Log.e(TAG, "download fail " + url + " " + e);
            // On failure the temp file is removed so that no partial body lingers in the
            // directory.
            try {
                if (tmp != null) {
                    tmp.delete();
                }
            } catch (Exception ignored) {
            }
            return null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection openGet(String urlString, Map<String, String> requestHeaders) throws IOException {
        String currentUrl = stripFragment(urlString);
        for (int hop = 0; hop < MAX_REDIRECTS; hop++) {
            URL url = new URL(currentUrl);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            c.setRequestMethod("GET");
            // HttpURLConnection's own response cache is bypassed, so every miss reaches the
            // network.
            c.setUseCaches(false);
            applyHeaders(c, requestHeaders);

            int code = c.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_TEMP ||
                    code == HttpURLConnection.HTTP_MOVED_PERM ||
                    code == HttpURLConnection.HTTP_SEE_OTHER ||
                    code == 307 || code == 308) {
                String location = c.getHeaderField("Location");
                c.disconnect();
                if (TextUtils.isEmpty(location)) {
                    throw new IOException("redirect without Location");
                }
                URL next = new URL(url, location);
                currentUrl = next.toString();
                Log.d(TAG, "redirect " + code + " -> " + currentUrl);
                continue;
            }
            return c;
        }
        throw new IOException("too many redirects");
    }

    /**
     * Accept-Encoding is left to the connection, which on Android then decompresses gzip
     * transparently, so the stored bytes are the plain body. Content-Length, Host and Connection
     * are also set by the connection itself.
     */
    private void applyHeaders(HttpURLConnection c, Map<String, String> headers) {
        boolean hasUa = false;
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                String k = e.getKey();
                String v = e.getValue();
                if (TextUtils.isEmpty(k) || v == null) {
                    continue;
                }
                if ("Accept-Encoding".equalsIgnoreCase(k)
                        || "Content-Length".equalsIgnoreCase(k)
                        || "Host".equalsIgnoreCase(k)
                        || "Connection".equalsIgnoreCase(k)) {
                    continue;
                }
                c.setRequestProperty(k, v);
                if ("User-Agent".equalsIgnoreCase(k)) {
                    hasUa = true;
                }
            }
        }
        if (!hasUa && !TextUtils.isEmpty(userAgent)) {
            c.setRequestProperty("User-Agent", userAgent);
        }
    }

    /**
     * When the .meta file or its mime entry is missing, the mime type is guessed from the URL
     * extension. The encoding is derived only when its line is absent; an empty "encoding=" value
     * stays empty.
     */
    private WebResourceResponse createCachedResponse(File cached, String url) {
        Map<String, String> meta = readMeta(new File(cacheDir, cached.getName() + ".meta"));
        String mime = meta.get("mime");
        if (TextUtils.isEmpty(mime)) {
            mime = guessMime(getExtension(url));
        }
        String encoding = meta.get("encoding");
        if (encoding == null) {
            encoding = isTextMime(mime) ? "utf-8" : "";
        }
        return createCachedResponse(cached, url, mime, encoding);
    }

    /**
     * The opened stream is handed to the response for the WebView to read. Returning null here
     * sends intercept to the download path.
     */
    private WebResourceResponse createCachedResponse(File cached, String url, String mime, String encoding) {
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(cached), 16384);
            return buildResponse(mime, encoding, is);
        } catch (Exception e) {
            Log.e(TAG, "open local fail " + url + " " + e);
            return null;
        }
    }

    /**
     * The synthetic response would otherwise carry no headers. The wildcard CORS headers let
     * cross-origin fetch or XHR calls read the cached bytes, and the status is always 200 OK.
     */
    private WebResourceResponse buildResponse(String mime, String encoding, InputStream data) {
        WebResourceResponse resp = new WebResourceResponse(mime, encoding, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Map<String, String> h = new HashMap<String, String>();
            h.put("Access-Control-Allow-Origin", "*");
            h.put("Access-Control-Allow-Methods", "GET");
            resp.setStatusCodeAndReasonPhrase(200, "OK");
            resp.setResponseHeaders(h);
        }
        return resp;
    }

    /**
     * Writes one key=value line per field and overwrites any earlier file, because append is
     * false.
     */
    private void writeMeta(File meta, String mime, String encoding, String url) throws IOException {
        FileWriter fw = new FileWriter(meta, false);
        try {
            fw.write("mime=" + (mime == null ? "" : mime) + "\n");
            fw.write("encoding=" + (encoding == null ? "" : encoding) + "\n");
            fw.write("url=" + (url == null ? "" : url) + "\n");
            fw.write("time=" + System.currentTimeMillis() + "\n");
        } finally {
            fw.close();
        }
    }

    /**
     * Each line is split at its first '=', so a value such as the url may itself contain '='.
     * Lines with no '=' or a leading '=' are skipped. A missing file yields an empty map, and a
     * read error returns whatever was parsed before it.
     */
    private Map<String, String> readMeta(File meta) {
        Map<String, String> m = new HashMap<String, String>();
        if (meta == null || !meta.exists()) {
            return m;
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(meta));
            String line;
            while ((line = br.readLine()) != null) {
                int i = line.indexOf('=');
                if (i > 0) {
                    m.put(line.substring(0, i), line.substring(i + 1));
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "read meta fail " + e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ignored) {
            }
        }
        return m;
    }

    /**
     * Example: data totals 210 MB and the oldest file is 5 MB. Deleting it leaves 205 MB, still
     * over the limit, so the loop goes on to the next-oldest file.
     */
    private void evictIfNeeded() {
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        List<File> data = new ArrayList<File>();
        long total = 0L;
        for (File f : files) {
            String n = f.getName();
            // Metadata and in-progress temp files are excluded from both the total and deletion;
            // each .meta file is removed alongside its data file.
            if (n.endsWith(".meta") || n.endsWith(".tmp")) {
                continue;
            }
            data.add(f);
            total += f.length();
        }
        if (total <= MAX_BYTES) {
            return;
        }
        Collections.sort(data, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long ta = a.lastModified();
                long tb = b.lastModified();
                if (ta < tb) {
                    return -1;
                }
                if (ta == tb) {
                    return 0;
                }
                return 1;
            }
        });
        for (File f : data) {
            if (total <= MAX_BYTES) {
                break;
            }
            long len = f.length();
            File meta = new File(cacheDir, f.getName() + ".meta");
            // The total drops only when the delete succeeds, so a file that cannot be removed
            // keeps counting and the loop moves on to the next one.
            boolean ok = f.delete();
            meta.delete();
            if (ok) {
                total -= len;
                Log.d(TAG, "evict " + f.getName());
            }
        }
    }

    /**
     * Header names are compared ignoring case, because the case of the map keys comes from the
     * request.
     */
    private static boolean hasRange(WebResourceRequest request) {
        Map<String, String> headers = request.getRequestHeaders();
        if (headers == null) {
            return false;
        }
        for (String name : headers.keySet()) {
            if (name != null && "Range".equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Receives the lower-cased URL from isStaticResource, so a plain contains check covers any
     * letter case.
     */
    private static boolean isPayUrl(String u) {
        return u.contains("alipay") || u.contains("alipays")
                || u.contains("tenpay") || u.contains("weixin")
                || u.contains("wx.tenpay");
    }

    private static void copyFile(File src, File dst) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(src));
        OutputStream out = new BufferedOutputStream(new FileOutputStream(dst));
        try {
            byte[] buf = new byte[16384];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    static String cacheIdentity(String url) {
        return stripQueryAndFragment(url);
    }

    /**
     * The fragment is cut before the query check, so a '?' inside the fragment is never mistaken
     * for a query.
     */
    private static String stripFragment(String url) {
        int hash = url.indexOf('#');
        return hash >= 0 ? url.substring(0, hash) : url;
    }

    private static String stripQueryAndFragment(String url) {
        String s = stripFragment(url);
        int q = s.indexOf('?');
        return q >= 0 ? s.substring(0, q) : s;
    }

    static String getExtension(String urlStr) {
        String path = stripQueryAndFragment(urlStr);
        int slash = path.lastIndexOf('/');
        if (slash >= 0) {
            path = path.substring(slash + 1);
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot >= path.length() - 1) {
            return "";
        }
        return path.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * "text/plain" and "application/octet-stream" are treated as uninformative and replaced by the
     * extension guess; for example, main.js served as text/plain is stored as
     * "application/javascript". Parameters after ';' are dropped.
     */
    private static String parseMime(String contentType, String url) {
        if (!TextUtils.isEmpty(contentType)) {
            int semi = contentType.indexOf(';');
            String mime = semi >= 0 ? contentType.substring(0, semi) : contentType;
            mime = mime.trim();
            if (!TextUtils.isEmpty(mime) && !"text/plain".equalsIgnoreCase(mime) && !"application/octet-stream".equalsIgnoreCase(mime)) {
                return mime;
            }
        }
        return guessMime(getExtension(url));
    }

    /**
     * Extensions not named below, such as mp4 or ktx, fall through to application/octet-stream,
     * the same result as the explicit binary group.
     */
    private static String guessMime(String ext) {
        if (TextUtils.isEmpty(ext)) {
            return "application/octet-stream";
        }
        if ("js".equals(ext) || "mjs".equals(ext) || "cjs".equals(ext)) {
            return "application/javascript";
        }
        if ("css".equals(ext)) {
            return "text/css";
        }
        if ("json".equals(ext) || "map".equals(ext)) {
            return "application/json";
        }
        if ("txt".equals(ext)) {
            return "text/plain";
        }
        if ("csv".equals(ext)) {
            return "text/csv";
        }
        if ("png".equals(ext)) {
            return "image/png";
        }
        if ("jpg".equals(ext) || "jpeg".equals(ext)) {
            return "image/jpeg";
        }
        if ("webp".equals(ext)) {
            return "image/webp";
        }
        if ("gif".equals(ext)) {
            return "image/gif";
        }
        if ("svg".equals(ext)) {
            return "image/svg+xml";
        }
        if ("woff".equals(ext)) {
            return "font/woff";
        }
        if ("woff2".equals(ext)) {
            return "font/woff2";
        }
        if ("ttf".equals(ext)) {
            return "font/ttf";
        }
        if ("otf".equals(ext)) {
            return "font/otf";
        }
        if ("mp3".equals(ext)) {
            return "audio/mpeg";
        }
        if ("wav".equals(ext)) {
            return "audio/wav";
        }
        if ("ogg".equals(ext)) {
            return "audio/ogg";
        }
        if ("m4a".equals(ext)) {
            return "audio/mp4";
        }
        if ("wasm".equals(ext)) {
            return "application/wasm";
        }
        if ("bin".equals(ext) || "plist".equals(ext) || "atlas".equals(ext)
                || "ccon".equals(ext) || "cconb".equals(ext)
                || "pac".equals(ext) || "pack".equals(ext)
                || "br".equals(ext) || "fnt".equals(ext)
                || "astc".equals(ext) || "pvr".equals(ext)) {
            return "application/octet-stream";
        }
        return "application/octet-stream";
    }

    private static boolean isTextMime(String mime) {
        if (TextUtils.isEmpty(mime)) {
            return false;
        }
        // The "svg" match means "image/svg+xml" is treated as text and gets utf-8.
        return mime.startsWith("text/")
                || mime.contains("javascript")
                || mime.contains("json")
                || mime.contains("svg");
    }

    /**
     * Produces 32 lower-case hex characters, used directly as the file name. If the digest is
     * unavailable, the key becomes "k" followed by the hex of String.hashCode.
     */
    private static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // Masking with 0xff keeps negative bytes to two hex digits; for example, -1 prints
                // as "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "k" + Integer.toHexString(s.hashCode());
        }
    }
}
