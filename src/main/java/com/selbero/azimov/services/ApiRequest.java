/*
 * Builds one configurable HTTP request through a chain of with/as calls, each of which sets a
 * field and returns the same instance. startRequest then hands the request to a task queue. When
 * it runs, the inherited hooks read those fields: uri() adds query parameters, onWrite() and
 * getPost() choose the POST body, onSendHeaders() sets headers, and onConfigureConnection()
 * applies the user agent and SSL pinning. The JSON listener setters wrap the response string so it
 * is parsed, unwrapped by a root key and checked for a version to store in Prefs. On success,
 * onFinish can also record a UTC timestamp.
 */
package com.selbero.azimov.services;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.pritelor.core.util.HttpRequest;
import com.facebook.HttpMethod;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.listeners.BooleanRunnableInt;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest extends StringDownloader {

    private static final String TAG = "ApiRequest";


    protected Context mContext;
    /**
     * Set by withRequestAsJSON, withJSONObject and withJSONArray; it makes getPost serialise JSON
     * and adds a JSON Content-Type header.
     */
    private boolean mRequestAsJSON = false;
    /**
     * Set by either JSON listener setter, so that an Accept: application/json header is sent.
     */
    private boolean mResponseAsJSON = false;

    //  Withs.
    private String mVersionPrefKey;
    private String mLastSuccessfulTimestampPrefKey;
    private boolean mWithPid = false;
    private File mFile;
    private JSONObject mJSONObject;
    private JSONArray mJSONArray;
    private HashMap<String, String> mHeaders = new HashMap<>();
    /**
     * Stays POST unless asGet or asDelete is called; it decides the method name, whether values go
     * in the query string or the body, and whether getPost runs.
     */
    protected HttpMethod mHttpMethod = HttpMethod.POST;
    /**
     * The same key names the version sent in the request values and the version read back from a
     * JSON object response.
     */
    private String mVersionJSONKey = "version";
    private String mVersion;
    /**
     * Holds the very map passed to withValues, so getValues adds the version and pid keys into the
     * caller's map; when no map was passed, an empty one is created on first use.
     */
    private Map<String, Object> mValues;
    private boolean mRequestAsPng;
    private BooleanRunnableInt mOnResponseCodeListener;
    private boolean mCastArrayToObject = false;
    private String mSslPublicKey;

    /**
     * Extra query arguments appended to the URI for every method, after any GET or DELETE values.
     */
    private ContentValues mQueryArgs;
    private String mRootObjectKey;
    private String mPostString;
    /**
     * The last body computed by getPost, kept in a field so subclasses can read it.
     */
    protected Object mPost;

    private ApiRequestTaskQueue mTaskQueue = new DefaultApiRequestQueue();

    protected ApiRequest(Context context, String url) {
        super(url);
        mContext = context;
    }

    /**
     * Entry point of the builder; every with/as call belongs before startRequest, because the
     * fields are only read when the queued request runs.
     */
    public static ApiRequest with(Context context, String url) {
        return new ApiRequest(context, url);
    }

    public ApiRequest withStringListener(OnStringListener onStringListener) {
        mOnStringListener = onStringListener;
        return this;
    }

    public ApiRequest withJsonObjectListener(final OnJsonObjectListener onJsonObjectListener) {

        mResponseAsJSON = true;

        // Replaces any listener set by withStringListener or withJsonArrayListener, since all
        // three share the one inherited listener field.
        mOnStringListener = new OnStringListener() {
            @Override
            public void onStringReady(boolean success, String jsonString, boolean newThread) {

                JSONObject jsonObject = null;
                if (!TextUtils.isEmpty(jsonString)) {

                    try {
                        // check if we should retrieve a json object from an array
                        if (mCastArrayToObject && jsonString.startsWith("[")) {
                            jsonObject = new JSONArray(jsonString).getJSONObject(0);
                        } else {
                            jsonObject = new JSONObject(jsonString);
                        }

                        // check for the root key
                        if (mRootObjectKey != null && !TextUtils.isEmpty(mRootObjectKey) && jsonObject.has(mRootObjectKey)) {
                            jsonObject = jsonObject.getJSONObject(mRootObjectKey);
                        }

                        // A response carrying the version key stores it under the pref key, so the
                        // next withVersionPrefKey call sends that version.
                        if (!TextUtils.isEmpty(mVersionPrefKey)) {
                            if (jsonObject.has(mVersionJSONKey)) {
                                try {


                                    Prefs.getInstance().put(mVersionPrefKey, jsonObject.getString(mVersionJSONKey));
                                } catch (JSONException je) {
                                    Log.e(TAG, "Error when parsing the new version", je);
                                    success = false;
                                }
                            }
                        }
                    } catch (JSONException je) {
                        Log.e(TAG, "Error when parsing JSON Object: " + jsonString, je);
                        success = false;
                    }
                }


                // An empty body skips parsing, so the listener gets a null object with the success
                // flag unchanged.
                if (onJsonObjectListener != null) {
                    final JSONObject finalJsonObject = jsonObject;

                    final boolean finalSuccess = success;
                    // Delivered through Util.runOnUiThread, which is why final copies of the
                    // locals are captured.
                    Util.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onJsonObjectListener.onJsonObjectReady(finalSuccess, finalJsonObject);
                        }
                    });

                }
            }
        };

        return this;
    }

    public ApiRequest withJsonArrayListener(final OnJsonArrayListener onJsonArrayListener) {

        mResponseAsJSON = true;

        mOnStringListener = new OnStringListener() {
            @Override
            public void onStringReady(boolean success, final String jsonString, boolean newThread) {

                JSONArray jsonArray = null;
                if (!TextUtils.isEmpty(jsonString)) {

                    try {
                        // Unlike the object listener, a missing root key here throws, so failure
                        // is reported with a null array.
                        if (!TextUtils.isEmpty(mRootObjectKey)) {
                            JSONObject jsonObject = new JSONObject(jsonString);
                            jsonArray = jsonObject.getJSONArray(mRootObjectKey);
                        } else {
                            jsonArray = new JSONArray(jsonString);
                        }
                    } catch (JSONException je) {
                        Log.e(TAG, "Error when parsing JSON Array: " + jsonString, je);
                        success = false;
                    }
                }

                if (onJsonArrayListener != null) {

                    // Called directly on whichever thread delivered the string, with no UI-thread
                    // hop.
                    onJsonArrayListener.onJsonArrayReady(success, jsonArray);
                }

            }
        };

        return this;
    }

    public ApiRequest withRequestAsPng() {
        mRequestAsPng = true;
        return this;
    }

    public ApiRequest withVersion(String version) {
        mVersion = version;

        return this;
    }

    public ApiRequest withVersionPrefKey(String prefKey) {
        mVersionPrefKey = prefKey;
        // Reads the stored version at once, so it overwrites an earlier withVersion, and a later
        // withVersion overwrites it; the value is null when nothing is stored, and getValues then
        // skips it.
        mVersion = Prefs.getInstance().get(mVersionPrefKey, null);

        return this;
    }

    public ApiRequest withLastSuccessfulTimestampPrefKey(String prefKey) {

        mLastSuccessfulTimestampPrefKey = prefKey;
        return this;
    }

    public ApiRequest withVersionJSONKey(String key) {
        mVersionJSONKey = key;

        return this;
    }

    public ApiRequest withValues(Map<String, Object> values) {
        mValues = values;

        return this;
    }

    /**
     * Sent as the POST body only when neither JSON nor PNG mode is on, and in that case it takes
     * precedence over the values map.
     */
    public ApiRequest withPostString(String postString) {
        mPostString = postString;

        return this;
    }

    public ApiRequest asGet() {
        mHttpMethod = HttpMethod.GET;
        return this;
    }

    public ApiRequest asDelete() {
        mHttpMethod = HttpMethod.DELETE;

        return this;
    }

    public ApiRequest withPid() {
        mWithPid = true;

        return this;
    }

    public ApiRequest withRequestAsJSON() {
        mRequestAsJSON = true;

        return this;
    }

    public ApiRequest withJSONObject(JSONObject jsonObject) {
        mRequestAsJSON = true;
        mJSONObject = jsonObject;

        return this;
    }

    public ApiRequest withJSONArray(JSONArray jsonArray) {
        mRequestAsJSON = true;
        mJSONArray = jsonArray;

        return this;
    }

    public ApiRequest withHeader(String name, String value) {
        mHeaders.put(name, value);

        return this;
    }

    public ApiRequest withBasicAuth(String username, String password) {

        String userPass = username + ":" + password;

        // NO_WRAP keeps line breaks out of the header value; username "a" and password "b" give
        // "Basic YTpi". The result replaces any Authorization header set earlier through
        // withHeader.
        String credentials = Base64.encodeToString(userPass.getBytes(), Base64.NO_WRAP);
        String headerValue = "Basic " + credentials;

        mHeaders.put("Authorization", headerValue);

        return this;
    }

    public ApiRequest withSslPublicKeyPinning(String pinnedSslPublicKey) {
        mSslPublicKey = pinnedSslPublicKey;
        return this;
    }

    public ApiRequest withRootObjectKey(String rootObjectKey) {
        mRootObjectKey = rootObjectKey;

        return this;
    }

    public ApiRequest withCastArrayToObject(boolean castToObject) {
        mCastArrayToObject = castToObject;

        return this;
    }

    public ApiRequest withTaskQueue(ApiRequestTaskQueue taskQueue) {
        mTaskQueue = taskQueue;

        return this;
    }

    public ApiRequest withOnResponseCode(BooleanRunnableInt codeListener) {
        mOnResponseCodeListener = codeListener;
        return this;
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
        super.onSendHeaders(conn);

        if (mRequestAsJSON) {
            conn.setRequestProperty("Content-Type", "application/json");
        }

        if (mResponseAsJSON) {
            conn.setRequestProperty("Accept", "application/json");
        }

        // Set after the JSON type, so PNG mode wins when both flags are on.
        if (mRequestAsPng) {
            conn.setRequestProperty("Content-Type", "image/png");
        }

        // Custom headers are written last and therefore override the Content-Type and Accept
        // values set above.
        for (String name : mHeaders.keySet()) {
            conn.setRequestProperty(name, mHeaders.get(name));
        }

        return false;
    }

    @Override
    protected void onConfigureConnection(HttpURLConnection conn) {
        super.onConfigureConnection(conn);
        HttpRequest.setEventbaseUserAgent(conn);
        // Passes the key given to withSslPublicKeyPinning, or null when that was never called.
        HttpRequest.setupSslPinning(conn, mSslPublicKey);
    }

    public void startRequest() {
        // Uses the HttpQueue-backed default unless withTaskQueue supplied another queue; the
        // request runs later, not inside this call.
        mTaskQueue.enqueue(this);
    }

    @Override
    protected String writeMethod() {

        return mHttpMethod.name();
    }

    /**
     * Called from both uri() and getPost(), so the version and pid are put into the same map each
     * time, which simply overwrites the same keys.
     */
    protected Map<String, Object> getValues() {

        initValuesIfNull();

        if (!TextUtils.isEmpty(mVersion)) {
            mValues.put(mVersionJSONKey, mVersion);
        }

        if (mWithPid) {
            mValues.put("pid", mPid);
        }

        return mValues;
    }

    private void initValuesIfNull() {

        if (mValues == null) {
            mValues = new HashMap<>();
        }
    }

    /**
     * @return the entries as encoded query parameters to append to the uri, opening the query
     * string when the uri has none
     */
    private static String queryParams(String uri, Iterable<Map.Entry<String, Object>> entries) {
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, Object> entry : entries) {
            // Only the first parameter opens with "?", and only when the uri has none: uri "/a"
            // with x=1, y=2 gives "?x=1&y=2", while "/a?z=0" gives "&x=1&y=2".
            params.append(params.length() == 0 && !uri.contains("?") ? "?" : "&");
            params.append(Uri.encode(entry.getKey()));
            params.append("=");
            // String.valueOf turns a null value into the text "null" rather than failing.
            params.append(Uri.encode(String.valueOf(entry.getValue())));
        }
        return params.toString();
    }

    @Override
    public String uri() {

        String uriStr = null;
        if (!TextUtils.isEmpty(mUri)) {
            uriStr = mUri;

            // GET and DELETE carry the values in the URI; POST reaches the default branch and
            // sends them in the body through getPost.
            switch (mHttpMethod) {
                case GET:
                case DELETE:
                    uriStr += queryParams(uriStr, getValues().entrySet());
                default:
                    break;
            }

            if (mQueryArgs != null) {
                // Appended after the values, so the "?" check sees any query string already added
                // and continues with "&".
                uriStr += queryParams(uriStr, mQueryArgs.valueSet());
            }

            Log.dev(TAG, "uri()=" + uriStr);
        }


        // Null when no base URI was given.
        return uriStr;
    }

    public void addQueryArgs(ContentValues contentValues) {

        mQueryArgs = contentValues;
    }

    @Override
    protected Object onWrite() throws IOException {
        // Only POST builds a body here; other methods leave writing to the superclass.
        return mHttpMethod == HttpMethod.POST ? getPost() : super.onWrite();
    }

    protected Object getPost() {
        Map<String, Object> values = getValues();

        // Precedence: a JSON array is sent as it is and the values are ignored; otherwise the
        // values are merged into the given JSON object or a new one.
        if (mRequestAsJSON) {
            if (mJSONArray != null) {
                mPost = mJSONArray.toString();
            } else {
                JSONObject jsonObject;
                if (mJSONObject != null) {
                    // The caller's object is changed in place, and values overwrite keys with the
                    // same name.
                    jsonObject = mJSONObject;
                } else {
                    jsonObject = new JSONObject();

                }
                try {
                    for (Map.Entry<String, Object> entry : values.entrySet()) {
                        jsonObject.put(entry.getKey(), entry.getValue());
                    }
                } catch (JSONException je) {
                    // A failing put is logged, and the object is still sent with the entries added
                    // before it.
                    Log.e(TAG, "onWrite", je);
                }

                mPost = jsonObject.toString();
            }
        } else if (mRequestAsPng) {
            // PNG mode sends the file from withFile, which is null if withFile was never called.
            mPost = mFile;
        } else {
            if (mPostString != null) {
                mPost = mPostString;
            } else {
                // The plain values map, with version and pid added, is left for the superclass to
                // encode.
                mPost = values;
            }
        }

        Log.dev(TAG, "getPost()=" + mPost);

        return mPost;
    }

    @Override
    protected boolean onResponseCode(int responseCode, HttpURLConnection conn) throws IOException {

        // Default will return what super returns, if the user of this api didn't provide an output.
        boolean output = false;
        if (mOnResponseCodeListener != null) {
            // A listener that returns true marks the code as handled and skips the superclass;
            // false or no listener defers to super.
            output = mOnResponseCodeListener.run(responseCode);
        }
        return output ? true : super.onResponseCode(responseCode, conn);
    }

    @Override
    protected void onFinish(boolean success) {

        // The timestamp is written only on success and only when a key was set, before
        // super.onFinish runs.
        if (success && !TextUtils.isEmpty(mLastSuccessfulTimestampPrefKey)) {
            Prefs.getInstance().put(mLastSuccessfulTimestampPrefKey, DateUtil.DateBuilder.withDateNow().getUtcIsoString());
        }
        super.onFinish(success);
    }

    public ApiRequest withFile(File file) {

        mFile = file;
        return this;
    }

    /**
     * Lets startRequest send requests somewhere other than HttpQueue; withTaskQueue installs an
     * implementation.
     */
    public interface ApiRequestTaskQueue {

        void enqueue(Task task);
    }

    public static class DefaultApiRequestQueue implements ApiRequestTaskQueue {

        @Override
        public void enqueue(Task task) {

            HttpQueue.addTask(task);
        }
    }

    public interface OnResponseCodeListener {

        public boolean onResponseCode(int responseCode);
    }

    public interface OnJsonObjectListener {

        public void onJsonObjectReady(boolean success, @Nullable JSONObject jsonObject);
    }

    public interface OnJsonArrayListener {

        public void onJsonArrayReady(boolean success, @Nullable JSONArray jsonArray);
    }
}
