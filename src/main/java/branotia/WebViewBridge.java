package branotia;

import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge to a registered WebView.
 *
 * <ul>
 *   <li>{@link #loadUrl(String)} / {@link #postUrl(String, String)} — navigate
 *       the WebView.</li>
 *   <li>{@link #updateIframeSrc(String, String, JSONArray, String)} /
 *       {@link #postDataToIframes(String, String, JSONArray, String)} — push a
 *       new response URL (or document) into matching {@code iframe}s.</li>
 *   <li>{@link #sendCancelCallback(String, SessionInfo, boolean, String, JSONArray)}
 *       /{@link #sendCallbackDetails(String, AlertData, boolean, String, JSONArray)}
 *       — deliver the cancel outcome or callback details to the page, either by
 *       calling the named JS function or via {@code postMessage} to iframes.</li>
 *   <li>{@link #fetchIframeSrcs(String, JsonCallback)} — read iframe {@code src}
 *       values back to the caller.</li>
 *   <li>{@link #isAllowedUrl(JSONArray)} — checks the current URL against an
 *       allowed list (authority, host, scheme and path).</li>
 *   <li>{@link #getWebView()} — returns the currently registered WebView, or
 *       {@code null} if none has been set, its reference is stale, or it is
 *       not attached to a window.</li>
 * </ul>
 * @hide
 */
public final class WebViewBridge {
    public static final String TAG = WebViewBridge.class.getSimpleName() +
            "-WV-" + "-Examplesoft";
    public static final WebViewBridge INSTANCE = new WebViewBridge();

    public WeakReference webViewRef;

    public WebViewBridge() {
        // Only the static instance may be created
        if(INSTANCE!=null){
            throw new RuntimeException("An object is already initialized");
        }
    }

   /**@hide*/
    public static WebViewBridge getInstance() {
        return INSTANCE;
    }

    /**@hide*/
    public static String optJsonString(String json, String key) {
        // Reads the string value for the given key from a JSON string; returns
        // null when the input has no text, the key is missing, or parsing fails
        // (the failure is logged).
        try {
            if (!SdkUtils.hasText(json)) return null;
            JSONObject obj = new JSONObject(json);
            if (JSONObject.NULL.equals(obj)) return null;
            return obj.optString(key, null);
        } catch (Exception e) {
            SdkUtils.logChunked(Log.ERROR, TAG, e.getMessage());
            return null;
        }
    }

   /**@hide*/
    public WebView getWebView() {
        // Returns the registered WebView only if its weak reference is still
        // alive and the view is attached to a window; otherwise returns null.
        WebView wv = this.webViewRef != null
                ? (WebView) this.webViewRef.get()
                : null;
        return (wv != null && wv.isAttachedToWindow()) ? wv : null;
    }

    /**@hide*/
    public void setWebView(WebView webView) {
        // Registers the WebView to use for navigation/communication, replacing
        // any previous reference; the new reference is held weakly to avoid leaks.
        if (this.webViewRef != null) this.webViewRef.clear();
        this.webViewRef = new WeakReference<>(webView);
    }

    /**@hide*/
    public void loadUrl(String respUrl) {
        // Loads the given URL in the registered WebView, but only if it is non-empty,
        // the WebView is available, and the URL is a valid http/https URL; otherwise logs.
        if(SdkUtils.isNullOrBlank(respUrl)){
            SdkUtils.logChunked(Log.ERROR, TAG, "URL is empty or null");
            return;
        }
        WebView wv = getWebView();
        if (wv == null) {
            SdkUtils.logChunked(Log.ERROR, TAG, "Unable to load url in webview");
            return;
        }
        if (!URLUtil.isHttpsUrl(respUrl) && !URLUtil.isHttpUrl(respUrl)) {
            SdkUtils.logChunked(Log.ERROR, TAG, "URL is not http/https");
            return;
        }
        wv.loadUrl(respUrl);
    }

    /**@hide*/
    public void updateIframeSrc(String respUrl, String scriptTemplateJson,
                                 JSONArray allowedUrls, String eventToken) {
        // Builds the iframe `src`-update payload script (an override from the
        // script template or the default), substitutes the URL list, response URL
        // and scent, and evaluates it in the registered WebView; this updates
        // iframes in the page rather than navigating the WebView itself.
        if(SdkUtils.isNullOrBlank(respUrl)){
            SdkUtils.logChunked(Log.ERROR, TAG, "URL is empty or null");
            return;
        }
        WebView wv = getWebView();
        if (wv == null) {
            SdkUtils.logChunked(Log.ERROR, TAG, "Unable to load url to iFrame in webview");
            return;
        }

        String js = optJsonString(scriptTemplateJson, "url");
        if (SdkUtils.isNullOrBlank(js)) {
            js = "(function () { "
                    + "let urls = __URLS__; "
                    + "let url= __RES_URL__;  "
                    + "let data = { mk2fa_update_src: url, mk2fa_scent: __SCENT__, mk2fa_default_tmpl: true }; "
                    + "let iframes = document.getElementsByTagName('iframe'); "
                    + "let matched = 0; "
                    + "if (urls.length > 0) { "
                    + "for (let i = 0; i < iframes.length; i++) { "
                    + "try { "
                    + "let src = iframes[i].src || ''; "
                    + "if (urls.some(u => src.indexOf(u) !== -1)) { "
                    + "iframes[i].src = url; "
                    + "matched++; "
                    + "} "
                    + "} catch (e) { console.log(e.message); } "
                    + "} "
                    + "} "
                    + "if (matched > 0) return matched; "
                    + "let count = 0; "
                    + "for (let i = 0; i < iframes.length; i++) { "
                    + "try { "
                    + "urls.forEach(u => iframes[i].contentWindow.postMessage(data, u)); "
                    + "count++; "
                    + "} catch (e) { console.log(e.message); } "
                    + "} "
                    + "return count; "
                    + "})()";
        }

        String urlsJson = allowedUrls != null && allowedUrls.length() > 0 ? allowedUrls.toString() : "[]";
        js = js.replace("__URLS__", urlsJson)
               .replace("__RES_URL__", JSONObject.quote(respUrl))
               .replace("__SCENT__", JSONObject.quote(eventToken));
        wv.evaluateJavascript(js, value -> SdkUtils.logChunked(Log.ERROR, TAG, "iFrame url src/postMessage count: " + value));
    }

    /**@hide*/
    public void postUrl(String url, String postData) {
        // Posts form data to the given URL in the registered WebView, but only if
        // the URL is non-empty, the WebView exists, and the URL is a valid
        // http/https URL; otherwise logs.
        if(SdkUtils.isNullOrBlank(url)){
            SdkUtils.logChunked(Log.ERROR, TAG, "Post URL is empty or null");
            return;
        }
        WebView wv = getWebView();
        boolean validUrl = URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url);
        if (wv == null || !validUrl) {
            SdkUtils.logChunked(Log.ERROR, TAG, "Unable to post URL to webview " + validUrl);
            return;
        }
        wv.postUrl(url, SdkUtils.hasText(postData) ? postData.getBytes(StandardCharsets.UTF_8) : new byte[0]);
    }

    /**@hide*/
    public void postDataToIframes(String responseDoc, String scriptTemplateJson,
                                   JSONArray allowedUrls, String eventToken) {
        // Builds the iframe `srcdoc`-update payload script, substitutes it with the
        // response document and scent, and evaluates it in the registered
        // WebView to push the page into matching iframes.
        WebView wv = getWebView();
        if (wv == null) {
            SdkUtils.logChunked(Log.ERROR, TAG, "Unable to load post data to iframe in webview");
            return;
        }

        String js = optJsonString(scriptTemplateJson, "post_data");
        if (SdkUtils.isNullOrBlank(js)) {
            js = "(function () { "
                    + "let urls = __URLS__; "
                    + "let content = __POST_DATA__;  "
                    + "let data = { mk2fa_update_doc: content, mk2fa_scent: __SCENT__, mk2fa_default_tmpl: true }; "
                    + "let iframes = document.getElementsByTagName('iframe'); "
                    + "let matched = 0; "
                    + "if (urls.length > 0) { "
                    + "for (let i = 0; i < iframes.length; i++) { "
                    + "try { "
                    + "let src = iframes[i].src || ''; "
                    + "if (urls.some(u => src.indexOf(u) !== -1)) { "
                    + "iframes[i].srcdoc = content; "
                    + "matched++; "
                    + "} "
                    + "} catch (e) { console.log(e.message); } "
                    + "} "
                    + "} "
                    + "if (matched > 0) return matched; "
                    + "let count = 0; "
                    + "for (let i = 0; i < iframes.length; i++) { "
                    + "try { "
                    + "urls.forEach(u => iframes[i].contentWindow.postMessage(data, u)); "
                    + "count++; "
                    + "} catch (e) { console.log(e.message); } "
                    + "} "
                    + "return count; "
                    + "})()";
        }

        String urlsJson = allowedUrls != null && allowedUrls.length() > 0 ? allowedUrls.toString() : "[]";
        js = js.replace("__URLS__", urlsJson)
                .replace("__POST_DATA__", JSONObject.quote(responseDoc))
                .replace("__SCENT__", JSONObject.quote(eventToken));
        wv.evaluateJavascript(js, value -> SdkUtils.logChunked(Log.ERROR, TAG, "iFrame post data srcdoc/postMessage count: " + value));
    }

    /**@hide*/
    public void sendCancelCallback(String callbackName, SessionInfo cancelInfo,
                                    boolean fromIframe, String scriptTemplateJson,
                                    JSONArray allowedUrls) {
        // Delivers the transaction-cancelled outcome to the page: delegates to the
        // generic callback dispatcher with the action, code and reason taken from
        // the SessionInfo.
        if(SdkUtils.isNullOrBlank(callbackName)){
            SdkUtils.logChunked(Log.ERROR, TAG, "Cancel callback is empty or null");
            return;
        }
        WebView wv = getWebView();
        if (wv == null) {
            SdkUtils.logChunked(Log.ERROR, TAG, "Unable to load cancel URL in webview");
            return;
        }

        String code = cancelInfo.getActionCode() == ActionCode.DRABEDOR_AUTH ?
                cancelInfo.getMessage() : String.valueOf(cancelInfo.getErrorCode().getErrorCode());
        dispatchToWebView(wv, scriptTemplateJson, fromIframe, allowedUrls,
                callbackName, String.valueOf(cancelInfo.getActionCode().getActionCode()),code, cancelInfo.getErrorMessage());
    }

    /**@hide*/
    public void sendCallbackDetails(String callbackName, AlertData alertData,
                                     boolean fromIframe, String scriptTemplateJson,
                                     JSONArray allowedUrlList) {
        // Delivers the callback details to the page, using the alert data's
        // action, code and reason.
        if(SdkUtils.isNullOrBlank(callbackName)){
            SdkUtils.logChunked(Log.ERROR, TAG, "Cancel callback is empty or null");
            return;
        }
        WebView wv = getWebView();
        if (wv == null) {
            SdkUtils.logChunked(Log.ERROR, TAG, "Unable to load callback details in webview");
            return;
        }

        String payCode = SdkUtils.hasText(alertData.getReqId()) ? alertData.getReqId() : String.valueOf(alertData.getCode());
        dispatchToWebView(wv, scriptTemplateJson, fromIframe, allowedUrlList,
                callbackName,String.valueOf(alertData.getAction()), payCode, alertData.getReason());
    }

    /**@hide*/
    public String getCurrentUrl() {
        // Returns the URL currently loaded in the registered WebView, or null when
        // no WebView is available.
        WebView webView = getWebView();
        return webView != null ? webView.getUrl() : null;

    }

    /**@hide*/
   public boolean isAllowedUrl(JSONArray allowedUrlList){
        // Checks whether the WebView's current URL matches any entry in the allowed
        // URL list (case-insensitive): a "*" entry decides by whether the current
        // URL is https (with a broad-match log), otherwise the URL's authority,
        // host and scheme, and the path if the entry has one, must match an entry. A URL
        // that java.net.URL cannot parse, such as about:blank, matches none.
        try {
            if (allowedUrlList == null || JSONObject.NULL.equals(allowedUrlList)) return false;
            WebView webView = getWebView();
            if (webView == null) return false;
            String wvUrl = webView.getUrl();
            if (wvUrl == null) return false;

            URL currentUrl = new URL(wvUrl);
            String currentPath = currentUrl.getPath();
            for (int i = 0; i < allowedUrlList.length(); i++) {
                String allowedUrl = allowedUrlList.getString(i);
                if (allowedUrl == null || allowedUrl.trim().isEmpty()) continue;

                if (allowedUrl.equalsIgnoreCase("*")) {
                    String msg = "Wildcard URL validation \u2014 broad match";
                    SdkUtils.logException("MK2FA WS", new Exception(msg));
                    //empty or null wVUrl already handled
                    return "https".equalsIgnoreCase(currentUrl.getProtocol());
                }

                boolean isMatchFound = false;
                if (URLUtil.isValidUrl(allowedUrl)) {
                    URL allowedUrlObj = new URL(allowedUrl);
                    String allowedPath = allowedUrlObj.getPath();
                    String allowedAuthority = allowedUrlObj.getAuthority();
                    String allowedHost = allowedUrlObj.getHost();
                    boolean schemeMatch = currentUrl.getProtocol().equalsIgnoreCase(allowedUrlObj.getProtocol());
                    if (currentUrl.getAuthority().equalsIgnoreCase(allowedAuthority) &&
                            currentUrl.getHost().equalsIgnoreCase(allowedHost) &&
                            schemeMatch) {
                        isMatchFound = SdkUtils.hasText(allowedPath) ?
                                allowedPath.equalsIgnoreCase(currentPath) : true;
                    }
                }
                if (isMatchFound) return true;
            }
            return false;
        } catch (MalformedURLException e) {
            return false;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**@hide*/
    public void fetchIframeSrcs(String scriptTemplateJson, final JsonCallback callback) {
        // Evaluates JavaScript in the registered WebView to collect iframe `src`
        // values (using an override script when one is configured in the script
        // template) and returns them to the caller via the callback, falling back to an
        // empty JSON array on null, the "null" literal, or a parse error.
        WebView wv = getWebView();
        if (wv == null || callback == null) {
            SdkUtils.logChunked(Log.ERROR, TAG, "Unable to get iFrame src list");
            return;
        }

        String js = optJsonString(scriptTemplateJson, "iframe_list");
        if (SdkUtils.isNullOrBlank(js)) {
            js = "(function() { "
                    + " let result = []; "
                    + "let iframes = document.getElementsByTagName('iframe'); "
                    + " for (let i = 0; i < iframes.length; i++) { "
                    + "try { "
                    + "let src = iframes[i].src || ''; "
                    + "result.push(src); "
                    + "} catch(e) { console.log(e.message); } "
                    + " } "
                    + "  return result; "
                    + "})()";
        }

        wv.evaluateJavascript(js, value -> {
                JSONArray iframeList = new JSONArray();
                if (value != null && !"null".equals(value)) {
                    try {
                        iframeList = new JSONArray(value);
                    } catch (JSONException e) {
                        SdkUtils.logChunked(Log.ERROR, TAG, "Failed to parse iFrame src list: " + e.getMessage());
                    }
                }
                callback.onResult(iframeList);
        });
    }
    /**@hide*/
    public final void dispatchToWebView(WebView wv, String scriptTemplateJson,
                                    boolean fromIframe, JSONArray urlList,
                                    String callback, String action,
                                    String code, String reason) {
        // Routes a callback to the page: when fromIframe is set, posts the data
        // to iframes through an iframe-aware script (postMessage); otherwise calls
        // the JS function named by callback directly.
        if (fromIframe) {
            String js = optJsonString(scriptTemplateJson,"cancel");
            if(SdkUtils.isNullOrBlank(js)){
                js = "(function () { "
                        + "let urls = __URLS__; "
                        + "let data = { mk2fa_callback: __CB__, mk2fa_action: __ACTION__, mk2fa_code:__CODE__, mk2fa_reason: __REASON__, mk2fa_default_tmpl: true }; "
                        + "let iframes = document.getElementsByTagName('iframe'); "
                        + "let matched = 0; "
                        + "if (urls.length > 0) { "
                        + "for (let i = 0; i < iframes.length; i++) { "
                        + "try { "
                        + "let src = iframes[i].src || ''; "
                        + "if (urls.some(u => src.indexOf(u) !== -1)) { "
                        + "iframes[i].contentWindow.postMessage(data, '*'); "
                        + "matched++; "
                        + "} "
                        + "} catch (e) { console.log(e.message); } "
                        + "} "
                        + "} "
                        + "if (matched > 0) return matched; "
                        + "let count = 0; "
                        + "for (let i = 0; i < iframes.length; i++) { "
                        + "try { "
                        + "urls.forEach(u => iframes[i].contentWindow.postMessage(data, u)); "
                        + "count++; "
                        + "} catch (e) { console.log(e.message); } "
                        + "} "
                        + "return count; "
                        + "})()";
            }

            String urlsJson = urlList != null && urlList.length() > 0 ? urlList.toString() : "[]";
            js = js.replace("__URLS__", urlsJson)
                   .replace("__CB__", JSONObject.quote(callback))
                   .replace("__ACTION__", JSONObject.quote(action))
                   .replace("__CODE__", JSONObject.quote(code))
                   .replace("__REASON__", JSONObject.quote(reason));

            wv.evaluateJavascript(js, value -> SdkUtils.logChunked(Log.ERROR, TAG, "iFrame cancel postMessage count: " + value));
        } else {
            wv.evaluateJavascript("(function (name, a, c, r) { "
                    + "let owner = window; let fn = window; "
                    + "let parts = name.split('.'); "
                    + "for (let i = 0; i < parts.length; i++) { "
                    + "if (fn === null || fn === undefined) return; "
                    + "owner = fn; fn = fn[parts[i]]; "
                    + "} "
                    + "if (typeof fn === 'function') fn.call(owner, a, c, r); "
                    + "})(" +
                    JSONObject.quote(callback) + "," +
                    JSONObject.quote(action) + "," +
                    JSONObject.quote(code) + "," +
                    JSONObject.quote(reason) + ");", null);
        }
    }

    // Rethrows checked exceptions (malformed URL, JSON) unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**@hide*/
    public interface JsonCallback {
        void onResult(Object value); }
}
