/*
 * Base for typed HTTP queries. Each doGetQuery, doPostQuery or uploadIcon call signs the URL,
 * records it, and enqueues an OkHttp call with a MyCallBack. MyCallBack moves failures,
 * non-success statuses and response bodies to the main thread, where notifyQueryFinish parses the
 * body into the bean class T and reports to the OnQueryFinishListener through onFinish or onError.
 * Every send path first checks connectivity; when offline it shows a toast and reports onError
 * instead of sending. The last URL, raw body, parsed result and signing scratch data are instance
 * fields that each request overwrites.
 */
package com.jalrarex.chufaba.moudles.custom.protocol;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.moudles.custom.utils.MD5Util;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.utils.AndroidPlatformUtil;
import com.jalrarex.common.utils.NetUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.Util;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class BaseHttpQuery<T extends BaseBean> {
    /**
     * Serves both as the generic code passed to onError and as the "no error" value that
     * notifyQueryFinish compares _errCode against; any other value in _errCode sends that method
     * to its error branch.
     */
    private static final int ERROR_CODE_DEFAULT = 1234;
    private static final int ERROR_CODE_TIMEOUT = 1235;

    private static final int NETWORK_TIMEOUT = 15000;

    private static final String TIPS_TEXT = "你好像真的到了喵星球\n请尽快连接地球网络";
    private static final String SECRET = "YOUR_SIGN_SECRET";

    /**
     * Sorted, duplicate-free set of "key=value" strings filled by doGetSecret; the sorting gives
     * the signed text a fixed order whatever order the parameters arrived in.
     */
    private TreeSet<String> urlTreeSet = new TreeSet<String>();
    private static final MediaType MediaType_JSON = MediaType
            .parse("application/json;charset=utf-8");

    protected Context _context;
    protected Class<T> _TClass;
    protected String _url;
    protected OnQueryFinishListener<T> _queryFinishListener;
    public T _queryResult;
    protected BaseHttpClient _httpClient;
    public String _content;

    protected int _errCode = ERROR_CODE_DEFAULT;
    protected String _errMsg;

    protected boolean isCompleted = false;
    protected boolean isTimeout = false;

    protected Handler mainHandler;

    public BaseHttpQuery(Context context, Class<T> cls,
                         BaseHttpClient httpclient, OnQueryFinishListener<T> finishListener) {
        _context = context;
        _TClass = cls;
        _httpClient = httpclient;
        _queryFinishListener = finishListener;
        // Bound to the application's main looper rather than the passed context, so listener
        // callbacks reach the UI thread whichever thread built the query.
        mainHandler = new Handler(ChufabaApplication.getContext().getMainLooper());
    }

    public BaseHttpQuery(Context context, Class<T> cls,
                         OnQueryFinishListener<T> finishListener) {
        this(context, cls, BaseHttpClient.getDefaultInstance(), finishListener);
    }

    /**
     * Deserializes the body into the bean class given at construction; the method's own type
     * parameter hides the class's T, so the result is an unchecked cast to whatever the caller
     * assigns it to.
     */
    public <T extends BaseBean> T parseData(String json) {
        return BaseBean.fromJson(json, _TClass);
    }

    /**
     * Hook run on the main thread in the no-error branch, just before onFinish or the "unknown
     * error" report; empty here.
     */
    protected void onQueryFinish() {
    }

    protected void setQueryUrl(String url) {
        _url = url;
    }

    /**
     * Appends each map entry as an encoded query parameter, tags the request with the final URL,
     * and enqueues it; the callback then runs on an OkHttp worker thread.
     */
    protected void asyncGet(String url, HashMap<String, String> paramMap,
                            Callback callback) {
        if (!NetUtil.detect(_context)) {
            ToastUtils.showMessage(TIPS_TEXT);
            if (_queryFinishListener != null) {
                _queryFinishListener.onError(ERROR_CODE_DEFAULT, "");
            }
        } else {
            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
            if (paramMap != null) {
                for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                    uriBuilder.appendQueryParameter(entry.getKey(),
                            entry.getValue());
                }
            }
            String urlString = uriBuilder.build().toString();
            Request request = new Request.Builder().url(urlString).tag(urlString)
                    .build();
            _httpClient.newCall(request).enqueue(callback);

            setTimeout(urlString);
        }
    }

    /**
     * Same as the three-argument form except that setTimeout is reached only when showMask is
     * true.
     */
    protected void asyncGet(String url, HashMap<String, String> paramMap,
                            boolean showMask, Callback callback) {
        if (!NetUtil.detect(_context)) {
            ToastUtils.showMessage(TIPS_TEXT);
            if (_queryFinishListener != null) {
                _queryFinishListener.onError(ERROR_CODE_DEFAULT, "");
            }
        } else {
            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
            if (paramMap != null) {
                for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                    uriBuilder.appendQueryParameter(entry.getKey(),
                            entry.getValue());
                }
            }
            String urlString = uriBuilder.build().toString();
            Request request = new Request.Builder().url(urlString).tag(urlString)
                    .build();
            _httpClient.newCall(request).enqueue(callback);

            if (showMask) {
                setTimeout(urlString);
            }
        }
    }

    // Timeout handling is disabled
    private void setTimeout(String url) {
    }

    protected void asyncGet(String url, Callback callback) {
        asyncGet(url, null, callback);
    }

    protected void asyncGet(String url, boolean showMask, Callback callback) {
        asyncGet(url, null, showMask, callback);
    }

    /**
     * Form-encodes the map, sending empty values and the literal string "null" as empty strings;
     * doGetSecret applies the same rule, so the signed text matches the fields actually sent.
     */
    protected void asyncPost(String url, Map<String, String> paramMap,
                             Callback callback) {
        if (!NetUtil.detect(_context)) {
            ToastUtils.showMessage(TIPS_TEXT);
            if (_queryFinishListener != null) {
                _queryFinishListener.onError(ERROR_CODE_DEFAULT, "");
            }
        } else {
            FormEncodingBuilder formBodyBuilder = new FormEncodingBuilder();
            if (paramMap != null) {
                for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                    if (TextUtils.isEmpty(entry.getValue())
                            || "null".equals(entry.getValue()))
                        formBodyBuilder.add(entry.getKey(), "");
                    else
                        formBodyBuilder.add(entry.getKey(), entry.getValue());
                }
            }

            RequestBody formBody = formBodyBuilder.build();

            Request request = new Request.Builder().url(url)
                    .tag(url).post(formBody).build();
            request.method();

            _httpClient.newCall(request).enqueue(callback);

            setTimeout(url);
        }
    }

    /**
     * Sends the string as a UTF-8 application/json body; the JSON content is not part of the
     * signature.
     */
    protected void asyncPost(String url, String json, Callback callback) {
        if (!NetUtil.detect(_context)) {
            ToastUtils.showMessage(TIPS_TEXT);
            if (_queryFinishListener != null) {
                _queryFinishListener.onError(ERROR_CODE_DEFAULT, "");
            }
        } else {
            RequestBody body = RequestBody.create(MediaType_JSON, json);
            Request request = new Request.Builder().url(url).post(body).build();
            _httpClient.newCall(request).enqueue(callback);

            setTimeout(url);
        }
    }


    /**
     * Sends the raw bytes under the same JSON media type.
     */
    protected void asyncPost(String url, byte[] body, Callback callback) {
        if (!NetUtil.detect(_context)) {
            ToastUtils.showMessage(TIPS_TEXT);
            if (_queryFinishListener != null) {
                _queryFinishListener.onError(ERROR_CODE_DEFAULT, "");
            }
        } else {
            RequestBody body1 = RequestBody.create(MediaType_JSON, body);
            Request request = new Request.Builder().url(url).post(body1).build();
            _httpClient.newCall(request).enqueue(callback);

            setTimeout(url);
        }
    }

    public void doGetQuery(String url) {
        doGetQuery(url, false);
    }

    /**
     * The dialog is shown only when the network is up, because offline asyncGet enqueues nothing
     * whose callback would hide it. The signature is computed over the URL's own query string and
     * appended with "&", so it forms a separate parameter only when the URL already contains "?".
     */
    public void doGetQuery(String url, boolean showMask) {
        if (showMask && NetUtil.detect(_context)) ProgressDialog.show(_context);
        url = url += ("&sign=" + doGetSecret(url, null));
        setQueryUrl(url);
        asyncGet(url, new MyCallBack());
    }

    /**
     * Merges the map into the URL first so the signature covers those parameters as part of the
     * query string; asyncGet is then given no map.
     */
    public void doGetQuery(String url, Map<String, String> paramMap) {
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        if (paramMap != null) {
            for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        url = uriBuilder.build().toString();
        url = url += ("&sign=" + doGetSecret(url, null));
        setQueryUrl(url);
        asyncGet(url, new MyCallBack());
    }

    public void doPostQuery(String url, Map<String, String> paramMap) {
        doPostQuery(url, paramMap, false);
    }

    /**
     * The map travels in the form body, not the URL, yet doGetSecret signs it together with the
     * URL's query parameters, so the signature covers both sets.
     */
    public void doPostQuery(String url, Map<String, String> paramMap, boolean showMask) {
        if (showMask && NetUtil.detect(_context)) ProgressDialog.show(_context);
        url += ("&sign=" + doGetSecret(url, paramMap));
        setQueryUrl(url);
        asyncPost(url, paramMap, new MyCallBack());
    }

    public void doPostQuery(String url, String json) {
        url += ("&sign=" + doGetSecret(url, null));
        setQueryUrl(url);
        asyncPost(url, json, new MyCallBack());

    }

    public void doPostQuery(String url, byte[] body) {
        url += ("&sign=" + doGetSecret(url, null));
        setQueryUrl(url);
        asyncPost(url, body, new MyCallBack());

    }

    /**
     * Runs on the main thread. A parse failure leaves _queryResult null, which with the default
     * _errCode ends in onError(ERROR_CODE_DEFAULT, "unknown error"). A non-default _errCode goes
     * straight to onError with _errMsg and skips onQueryFinish.
     */
    protected void notifyQueryFinish(String content) {
        _content = content;

        if (content != null) {
            try {
                _queryResult = parseData(content);
            } catch (Exception e) {
                e.printStackTrace(System.err);

                _queryResult = null;
            }

        }

        if (_errCode != ERROR_CODE_DEFAULT) {
            if (_queryFinishListener != null) {
                _queryFinishListener.onError(_errCode, _errMsg);
            }
        } else {
            onQueryFinish();

            if (_queryResult != null && _queryFinishListener != null) {
                _queryFinishListener.onFinish(_queryResult);
            } else if (_queryFinishListener != null) {

                _queryFinishListener.onError(ERROR_CODE_DEFAULT, "unknown error");
            }
        }
    }

    /**
     * OkHttp calls these methods on its worker thread; each one posts to mainHandler so the
     * listener and ProgressDialog are touched only on the UI thread.
     */
    public class MyCallBack implements Callback {

        @Override
        public void onFailure(Request request, IOException e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_queryFinishListener != null) {
                        // The dialog is hidden here only when a listener is set.
                        ProgressDialog.hideMe();
                        _queryFinishListener.onError(ERROR_CODE_DEFAULT, "");
                    }
                }
            });
        }

        @Override
        public void onResponse(Response response) throws IOException {
            if (!response.isSuccessful()) {
                final String msg = response.message();
                // The unread body is closed so the connection is released; only the status message
                // is carried over to the main thread.
                response.body().close();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_queryFinishListener != null) {
                            ProgressDialog.hideMe();
                            _queryFinishListener.onError(ERROR_CODE_DEFAULT, msg);
                        }
                    }
                });
            } else {
                // string() does blocking I/O and consumes the body, so it is read here on the
                // worker thread and only the resulting text is posted.
                final String content = response.body().string();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialog.hideMe();
                        notifyQueryFinish(content);
                    }
                });
            }


        }

    }

    /**
     * Puts _errCode back to the default so the next notifyQueryFinish takes the no-error branch.
     */
    protected void resetErrCode() {
        _errCode = ERROR_CODE_DEFAULT;
    }

    public static interface OnQueryFinishListener<T extends BaseBean> {
        void onFinish(T result);

        void onError(int errCode, String errMsg);
    }

    /**
     * Scratch fields overwritten by each doGetSecret call.
     */
    String params;
    String[] paramStrings;
    StringBuilder urlPre;

    /**
     * Builds the request signature: MD5 of the secret followed by the sorted
     * parameters, plus the device model.
     */
    protected String doGetSecret(String url, Map<String, String> paramMap) {
        // The set is an instance field, so it is cleared first; otherwise parameters from an
        // earlier request would enter this signature.
        urlTreeSet.clear();
        urlPre = new StringBuilder();

        if (!TextUtils.isEmpty(url) && url.contains("?")) {
            // Index 1 is the text between the first and second "?". The -1 limit keeps a trailing
            // empty piece, so a URL ending in "?" gives an empty string instead of an index error.
            params = url.split("[?]", -1)[1];
            if (!TextUtils.isEmpty(params)) {
                paramStrings = params.split("&");
                if (paramStrings != null && paramStrings.length > 0) {
                    for (int i = 0; i < paramStrings.length; i++) {
                        // Pieces are kept whole, so they sort by their full "key=value" text, and
                        // an exact repeat such as "a=1&a=1" counts once.
                        urlTreeSet.add(paramStrings[i]);
                    }
                }
            }
        }

        // Example: the URL "...?b=2&a=1" with the map {c: null} gives the set {a=1, b=2, c=},
        // which is joined below as "a=1&b=2&c=".
        if (paramMap != null && paramMap.size() > 0) {
            for (Map.Entry entry : paramMap.entrySet()) {
                if (TextUtils.isEmpty((String) entry.getValue())
                        || "null".equals(entry.getValue()))
                    urlTreeSet.add((String) entry.getKey() + "=");
                else
                    urlTreeSet.add((String) entry.getKey() + "="
                            + (String) entry.getValue());
            }
        }

        Iterator<String> iterator = urlTreeSet.iterator();
        boolean isZero = true;
        while (iterator.hasNext()) {
            if (isZero) {
                urlPre.append(iterator.next());
                isZero = false;
            } else {
                urlPre.append("&").append(iterator.next());
            }
        }

        // The result holds a second parameter: the MD5 of SECRET plus the joined text, then
        // "&mfr=" and the URL-encoded device model. Callers that append "&sign=" plus this result
        // therefore add both sign and mfr, and mfr is not part of the hashed text.
        return MD5Util.toMD5(SECRET + urlPre.toString()) + "&mfr="
                + URLEncoder.encode(AndroidPlatformUtil.getSysModel());
    }

    /**
     * 上传头像
     */
    public void uploadIcon(String url, String path) {
        // The file content is not signed; the part is named "file" and typed image/jpeg. If the
        // path does not exist the method only logs, so no call is made and the listener hears
        // nothing.
        if (!NetUtil.detect(_context)) {
            ToastUtils.showMessage(TIPS_TEXT);
            if (_queryFinishListener != null) {
                _queryFinishListener.onError(ERROR_CODE_DEFAULT, "");
            }
        } else {
            File file = new File(path);
            if (file.exists()) {
                url += ("&sign=" + doGetSecret(url, null));
                setQueryUrl(url);
                MultipartBuilder requestBody = new MultipartBuilder();
                requestBody.type(MultipartBuilder.FORM);
                requestBody.addFormDataPart("file", file.getName(), RequestBody.create(MediaType
                        .parse("image/jpeg;charset=utf-8"), file));
                RequestBody postBody = requestBody.build();

                Request request = new Request.Builder().url(url)
                        .post(postBody).build();
                _httpClient.newCall(request).enqueue(new MyCallBack());
            } else {
                Log.i("out", "文件不存在");
            }
        }
    }

    /**
     * 上传头像
     */
    public void uploadIcon(String urlpath, String path, UploadProgressListener listener) {
        // Same as the two-argument upload, except that the file part comes from createRequestBody,
        // so the listener receives progress as OkHttp writes the body.
        if (!NetUtil.detect(_context)) {
            ToastUtils.showMessage(TIPS_TEXT);
            if (_queryFinishListener != null) {
                _queryFinishListener.onError(ERROR_CODE_DEFAULT, "");
            }
        } else {
            File file = new File(path);
            if (file.exists()) {
                String url = urlpath;
                url += ("&sign=" + doGetSecret(url, null));
                setQueryUrl(url);
                MultipartBuilder requestBody = new MultipartBuilder();
                requestBody.type(MultipartBuilder.FORM);
                requestBody.addFormDataPart("file", file.getName(), createRequestBody(MediaType
                        .parse("image/jpeg;charset=utf-8"), file, listener));
                RequestBody postBody = requestBody.build();

                Request request = new Request.Builder().url(url)
                        .post(postBody).build();
                _httpClient.newCall(request).enqueue(new MyCallBack());
            } else {
                Log.i("out", "文件不存在");
            }
        }
    }

    /**
     * 实现监听上传进度
     */
    public static RequestBody createRequestBody(final MediaType contentType,
                                               final File file, final UploadProgressListener listener) {
        // Only file is checked; a null listener just turns progress reports off.
        if (file == null)
            throw new NullPointerException("content == null");

        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                // The file's length at the moment of the call; each progress report passes it as
                // totalSize.
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    source = Okio.source(file);
                    long total = 0;
                    long read;

                    Buffer buffer = new Buffer();
                    // Reads at most 2048 bytes per pass and forwards exactly what was read. For a
                    // 5000-byte file read in full 2048-byte pieces, the listener sees (5000,
                    // 2048), (5000, 4096), (5000, 5000).
                    while ((read = source.read(buffer, 2048)) != -1) {
                        total += read;
                        sink.write(buffer, read);

                        if (listener != null) {
                            listener.onProgress(contentLength(), total);
                        }
                    }
                } finally {
                    // Closes the file source even when a sink write throws, without hiding that
                    // exception.
                    Util.closeQuietly(source);
                }
            }
        };
    }

    /**
     * 上传图片进度监听接口
     */
    public interface UploadProgressListener {
        /**
         * totalSize is the whole file length; currentSize is the number of bytes written so far.
         */
        void onProgress(long totalSize, long currentSize);
    }
}
