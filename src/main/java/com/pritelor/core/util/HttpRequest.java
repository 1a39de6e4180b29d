package com.pritelor.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Prefs;
import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.PublicKeyPinningTrustManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * Holds one request's settings and, after exec, its response. Redirects, resume retries and cache
 * hits all write into this same object.
 */
public final class HttpRequest {
  public static final String REQUEST_METHOD_POST = "POST";
  public static final String REQUEST_METHOD_GET = "GET";
  public static final String REQUEST_METHOD_PUT = "PUT";
  public static final String REQUEST_METHOD_DELETE = "DELETE";
  public static final String MIME_TYPE_IMAGE_JPEG = "image/jpeg";
  public static final String MIME_TYPE_APPLICATION_PDF = "application/pdf";
  public static final String MIME_TYPE_APPLICATION_JSON = "application/json";
  public static final String HEADER_ACCEPT = "Accept";
  public static final String HEADER_CACHE_CONTROL = "Cache-Control";
  public static final String HEADER_ETAG = "ETag";
  public static final String HEADER_CONTENT_LENGTH = "Content-Length";
  public static final String HEADER_CONTENT_TYPE = "Content-Type";
  public static final String HEADER_CONTENT_MD5 = "Content-MD5";
  public static final String HEADER_LAST_MODIFIED = "Last-Modified";
  public static final String HEADER_EXPIRES = "Expires";
  public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
  public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
  public static final String HEADER_USER_AGENT = "User-Agent";
  public static final String HEADER_RANGE = "Range";
  public static final String HEADER_LOCATION = "Location";
  public static final String ENCODING_GZIP = "gzip";
  public static final String ACCEPT_ALL = "*/*";
  public static final String CACHE_CONTROL_NO_CACHE = "no-cache";
  public static final String CACHE_CONTROL_NO_STORE = "no-store";
  public static final String CACHE_CONTROL_MAX_AGE = "max-age";
  private static final String TWO_HYPHENS = "--";
  private static final String BOUNDARY = "**********";
  private static final String LINEEND = "\r\n";
  private static final String TAG = "eb.HttpRequest";
  private static final String AUTH = "auth";
  private static final String ID = "id";
  private static final String TOKEN = "token";
  private static final String CL = "cl";


  private URL mUrl;

  private Map<String, String> mRequestHeaders = new HashMap<>();

  private RedirectHandler mRedirectHandler;

  private ResponseHeadersHandler mResponseHeadersHandler;

  private DataHandler mDataHandler;

  private ProgressHandler mProgressHandler;

  private String mRequestMethod;

  private Object mPostData = null;

  private Map<String, String> mPostValues = new HashMap<>();

  private String mSslPublicKey;

  private RSAPublicKey mSslPinningPublicKey;

  private int mTimeout;

  private int mCachePolicy;

  private File mOutputPath;

  private String mExpectedEtag;

  private HttpCache mCache;

  private URL mRedirectUrl;

  private int mResponseCode;

  private String mResponseMessage;

  private byte[] mResponseData;

  private Map<String, String> mResponseHeaders = new HashMap<>();

  private String mChecksumAlgorithm;

  private String mChecksum;

  private long mSizeTotal;

  private long mSizeRead;

  private boolean mIsFromCache;

  private File mTempOutputPath;

  public HttpRequest(@NonNull final URL url, final int timeout) {
    mUrl = url;
    mTimeout = timeout;
  }

  public HttpRequest(@NonNull final URL url) {
    // 15000 ms is used for both the connect and read timeouts.
    this(url, 15000);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ": " + mUrl;
  }

  public URL getUrl() {
    return mUrl;
  }

  public void setResponseHeadersHandler(@Nullable final ResponseHeadersHandler responseHeadersHandler) {
    mResponseHeadersHandler = responseHeadersHandler;
  }

  public void setRedirectHandler(@Nullable final RedirectHandler redirectHandler) {
    mRedirectHandler = redirectHandler;
  }

  public void setDataHandler(@Nullable final DataHandler dataHandler) {
    mDataHandler = dataHandler;
  }

  public void setProgressHandler(@Nullable final ProgressHandler progressHandler) {
    mProgressHandler = progressHandler;
  }

  public void addRequestHeader(@NonNull final String header, @Nullable final String value) {
    // A null value removes the header, so a default such as Accept or User-Agent applies again.
    if (value == null) {
      mRequestHeaders.remove(header);
    } else {
      mRequestHeaders.put(header, value);
    }
  }

  @SuppressWarnings("UnusedDeclaration")
  public void setTimeoutSeconds(final int seconds) {
  }

  public void setRequestMethod(@Nullable final String method) {
    mRequestMethod = method;
  }

  public void setSslPublicKey(@Nullable final String publicKey) {
    mSslPublicKey = publicKey;
  }

  public void setSslPinningPublicKey(@Nullable final RSAPublicKey sslPinningPublicKey) {
    mSslPinningPublicKey = sslPinningPublicKey;
  }

  /**
   * Set data to post to URL.
   * <ul>
   * <li>Uses POST unless another request method is set
   * <li>If HttpEntity then set with Content-Type from the entity and streamed.
   * <li>If File it is streamed. Content-Type is application/octet-stream unless set by the caller
   * <li>If String the data is encoded to bytes; bytes are sent as they are
   * <li>If Map it is sent as multipart/form-data with its String and Bitmap values
   * </ul>
   */
  public void setPostData(@Nullable final Object postData) {
    mPostData = postData;
  }

  /**
   * Set post value.
   * <p/>
   * Post values are sent as {@link #postValuesString} only when the post data is not an HttpEntity, File, String
   * or Map. The values are encoded with {@link StringUtil#urlEncode}.
   *
   * @param key The key
   * @param val The value
   */
  public void setPostValue(@NonNull final String key, @Nullable final String val) {
    if (val == null) {
      mPostValues.remove(key);
    } else {
      mPostValues.put(key, val);
    }
  }

  /**
   * Set the checksum algorithm used on the response data. Null or empty disables the checksum.
   */
  public void setChecksumAlgorithm(@Nullable final String checksumAlgorithm) {
    mChecksumAlgorithm = (checksumAlgorithm == null || checksumAlgorithm.length() == 0) ? null : checksumAlgorithm;
  }

  /**
   * Set the expected etag on response. Only used for file download.
   */
  public void setExpectedEtag(@Nullable final String etag) {
    mExpectedEtag = (etag == null || etag.length() == 0) ? null : etag;
  }

  public HttpCache getCache() {
    return mCache;
  }

  public void setCache(final HttpCache cache) {
    mCache = cache;
  }

  public int getCachePolicy() {
    // Bits from the cache's policy are OR'd with this request's own.
    return (mCache == null) ? mCachePolicy : (mCache.getPolicy() | mCachePolicy);
  }

  public void setCachePolicy(final int policy) {
    mCachePolicy = policy;
  }


  public boolean isFromCache() {
    return mIsFromCache;
  }

  /**
   * Set for local file cache. Not needed for memory
   */
  @Nullable
  public File getOutputPath() {
    return mOutputPath;
  }

  public void setOutputPath(@Nullable final File outputPath) {
    mOutputPath = outputPath;
  }

  @NonNull
  public static File calcTempOutputPath(@NonNull final File outputPath) {
    // For example "/x/f.bin" becomes "/x/f.bin.tmp".
    return new File(outputPath + ".tmp");
  }

  @NonNull
  public String postValuesString() {
    final StringBuilder sb = new StringBuilder();
    for (final String key : mPostValues.keySet()) {
      // Only values are encoded, keys are appended as given. The pairs follow HashMap order, e.g.
      // "a=1&b=2" or "b=2&a=1".
      final String val = StringUtil.urlEncode(mPostValues.get(key));
      if (sb.length() > 0) {
        sb.append("&");
      }
      sb.append(key).append("=").append(val);
    }
    return sb.toString();
  }

  public int getResponseCode() {
    return mResponseCode;
  }

  @Nullable
  public String getResponseMessage() {
    return mResponseMessage;
  }

  @Nullable
  public byte[] getResponseData() {
    return mResponseData;
  }

  @Nullable
  public String getResponseString() {
    return StringUtil.utf8(mResponseData);
  }

  public boolean hasResponseHeaders() {
    return mResponseHeaders != null && mResponseHeaders.size() > 0;
  }

  @Nullable
  public String getResponseHeader(final String key) {
    // header names are case-insensitive: servers may send "Content-type" or "content-type"
    for (final Map.Entry<String, String> header : mResponseHeaders.entrySet()) {
      if (key != null && key.equalsIgnoreCase(header.getKey())) {
        return header.getValue();
      }
    }
    return mResponseHeaders.get(key);
  }

  @NonNull
  public Map<String, String> copyResponseHeaders() {
    return new HashMap<>(mResponseHeaders);
  }

  /**
   * Returns the URL the last response redirected to, if any.
   */
  @Nullable
  public URL getRedirectUrl() {
    return mRedirectUrl;
  }

  /**
   * If content, total bytes to read
   */
  public long getContentLength() {
    final String length = getResponseHeader(HEADER_CONTENT_LENGTH);
    // A missing or empty header gives 0. A non-numeric value throws NumberFormatException.
    return (length == null || length.length() == 0) ? 0 : Long.parseLong(length);
  }

  @Nullable
  public String getMaxAge() {
    String ret = null;
    final String cacheControl = getResponseHeader(HEADER_CACHE_CONTROL);
    if (cacheControl == null) {
      return null;
    }
    final String cache = cacheControl.toLowerCase();
    // Everything after the first "=" that follows "max-age" is returned. For example "max-age=60,
    // public" gives "60, public".
    final int maxPos = cache.indexOf(CACHE_CONTROL_MAX_AGE);
    if (maxPos != -1) {
      final int eqPos = cache.indexOf("=", maxPos);
      if (eqPos != -1) {
        ret = cache.substring(eqPos + 1);
      }
    }
    return ret;
  }

  public Date getExpiryDateForMaxAge(@Nullable String maxAge) {
    if (maxAge == null || maxAge.length() == 0) {
      maxAge = getMaxAge();
    }
    Date expiry = null;
    if (maxAge != null && maxAge.length() != 0) {
      // max-age is in seconds from now, e.g. "60, public" expires in one minute.
      expiry = new Date(System.currentTimeMillis() + 1000L * Long.parseLong(maxAge.split(",")[0].trim()));
    } else {
      final String expStr = getResponseHeader("Expires");
      if (expStr != null && expStr.length() > 0) {
        expiry = DateUtil.dateFromRFC1123(expStr);
      }
    }
    return expiry;
  }

  @Nullable
  public String getChecksum() {
    return mChecksum;
  }

  private void readToResponseData(@NonNull final HttpURLConnection conn) throws Exception {
    // If handled by data handler then start with that
    if (mDataHandler != null) {
      mDataHandler.handleData(this, conn);
    } else {
      // Read input stream to cache location or memory
      // An error body (4xx/5xx) comes from the error stream and is kept in memory only.
      final boolean isError = mResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST;
      InputStream input = isError ? conn.getErrorStream() : conn.getInputStream();
      if (input != null) {
        final boolean isGzip = ENCODING_GZIP.equals(conn.getHeaderField(HttpRequest.HEADER_CONTENT_ENCODING));
        // Does not unzip to tempfile (gzip will be unzipped when moving it to the output path)
        final boolean unzipToTmp = mTempOutputPath != null && !isError;
        // The network stream is gunzipped here only when writing straight to the final
        // destination. With a temp file, the raw compressed bytes go to disk so that a resumed
        // range continues the same stream, and they are gunzipped later, in the copy to
        // mOutputPath.
        if (isGzip && !unzipToTmp) {
          input = new GZIPInputStream(input);
        }
        OutputStream output = null;
        try {
          if (mTempOutputPath == null || isError) {
            // download directly to internal storage
            if (mOutputPath == null || isError) {
              output = new ByteArrayOutputStream();
            } else {
              output = new FileOutputStream(mOutputPath);
            }
          } else {
            // Download to internal storage the internal resume storage
            // A partial response continues the bytes already in the temp file.
            output = new FileOutputStream(mTempOutputPath, mResponseCode == HttpURLConnection.HTTP_PARTIAL);
          }
          MessageDigest digest = null;
          // Create the digest
          if (mChecksumAlgorithm != null) {
            try {
              digest = MessageDigest.getInstance(mChecksumAlgorithm);
              digest.reset();
            } catch (final NoSuchAlgorithmException nsae) {
              com.selbero.azimov.util.Log.e(TAG, mChecksumAlgorithm, nsae);
            }
          }

          // A partial response continues the temp file, so its existing bytes are part of the checksum.
          if (digest != null && mTempOutputPath != null && !isError
              && mResponseCode == HttpURLConnection.HTTP_PARTIAL && mTempOutputPath.exists()) {
            final InputStream existing = new FileInputStream(mTempOutputPath);
            try {
              final byte[] prev = new byte[1024];
              int n;
              while ((n = existing.read(prev)) > 0) {
                digest.update(prev, 0, n);
              }
            } finally {
              existing.close();
            }
          }
          // The total comes from Content-Length and is 0 when it is absent. Progress is reported
          // only when the total is known, e.g. 512 of 2048 bytes reports 0.25.
          mSizeRead = 0;
          mSizeTotal = getContentLength();
          final byte[] buf = new byte[1024];
          int len;
          while ((len = input.read(buf)) > 0) {
            output.write(buf, 0, len);
            if (digest != null) {
              digest.update(buf, 0, len);
            }
            // Send progress if set.
            mSizeRead += len;
            if (mProgressHandler != null && mSizeTotal != 0) {
              mProgressHandler.handleProgress(this, (float) mSizeRead / (float) mSizeTotal);
            }
          }
          // If output is ByteArrayOutputStream, set the response data here.
          if (output instanceof ByteArrayOutputStream) {
            mResponseData = ((ByteArrayOutputStream) output).toByteArray();
          }
          // Without a Content-Length, the total becomes the byte count actually read.
          if (mSizeTotal == 0) {
            mSizeTotal = mSizeRead;
          }
          if (digest != null) {
            mChecksum = StringUtil.hex(digest.digest());
          }
          // The cache is called only after mResponseData and mChecksum are set, so it sees both.
          if (mCache != null) {
            mCache.cacheResponseForRequest(this);
          }
        } finally {
          try {
            input.close();
          } catch (IOException e) {
            Log.w(TAG, "read input close", e);
          }
          if (output != null) {
            try {
              output.close();
            } catch (IOException e) {
              Log.w(TAG, "read output close", e);
            }
          }
        }
        // Download finished. Move temp file to mOutputPath.
        // Uncompress (gunzip) on the fly now if needed.
        if (mTempOutputPath != null && mOutputPath != null && !isError) {
          if (mOutputPath.exists()) {
            FileUtil.delete(mOutputPath);
          }
          InputStream in = null;
          OutputStream output2 = null;
          try {
            in = new FileInputStream(mTempOutputPath);
            // unzipToTmp is always true inside this block, because mTempOutputPath is non-null
            // here, so only isGzip decides.
            if (isGzip && unzipToTmp) {
              in = new GZIPInputStream(in);
            }
            output2 = new FileOutputStream(mOutputPath);
            final byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
              output2.write(buf, 0, len);
            }
          } finally {
            if (in != null) {
              try {
                in.close();
              } catch (final Exception e) {
                Log.e(TAG, "close " + mTempOutputPath, e);
              }
            }
            if (output2 != null) {
              try {
                output2.close();
              } catch (final Exception e) {
                Log.e(TAG, "close " + mOutputPath, e);
              }
            }
          }
          // The download is complete, so there is nothing left to resume.
          FileUtil.deleteQuietly(mTempOutputPath);
        }
      }
    }
  }

  /**
   * Allows for cache access by HttpCache
   */
  void loadFromCachedResponse(final int responseCode, final URL redirectUrl, final Map<String, String> responseHeaders,
      final File outputPath, final byte[] data) {
    mResponseCode = responseCode;
    mRedirectUrl = redirectUrl;
    mResponseHeaders = responseHeaders;
    mOutputPath = outputPath;
    mResponseData = data;
    // The checksum is recomputed only for in-memory data. A cached file gets none. The headers map
    // is stored as passed.
    if (data != null && mChecksumAlgorithm != null) {
      try {
        final MessageDigest digest = MessageDigest.getInstance(mChecksumAlgorithm);
        digest.reset();
        digest.update(data, 0, data.length);
        mChecksum = StringUtil.hex(digest.digest());
      } catch (final NoSuchAlgorithmException e) {
        com.selbero.azimov.util.Log.e(TAG, mChecksumAlgorithm, e);
      }
    }
  }

  /**
   * exec request
   */
  private void exec(@Nullable final URL url) {
    // Do nothing on null url
    if (url == null) {
      Log.e(TAG, Log.currentMethodName() + " tried to exec null url");
    } else {
      // Check cache
      mIsFromCache = mCache != null && mCache.loadRequest(this, true);
      if (!mIsFromCache) {
        HttpURLConnection conn = null;

        mRedirectUrl = null;
        try {
          // A CookieManager becomes the process-wide default only when no handler is installed yet,
          // so cookies are kept across execs, redirects and concurrent requests.
          synchronized (HttpRequest.class) {
            if (CookieHandler.getDefault() == null) {
              CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
              CookieHandler.setDefault(manager);
            }
          }
          conn = (HttpURLConnection) url.openConnection();
          // The connection does not follow redirects itself, so a 3xx reaches the switch below.
          // There the redirect handler may veto it, and the follow-up goes back through exec with
          // the same pinning, headers and cache.
          conn.setInstanceFollowRedirects(false);
          conn.setConnectTimeout(mTimeout);
          conn.setReadTimeout(mTimeout);

          // SSL Public Key
          setupSslPinning(conn, mSslPublicKey);
          // Each call returns without changes when its key is empty or null. If both keys are set,
          // this second call's socket factory replaces the first.
          setupSslPinning(conn, mSslPinningPublicKey);

          // Set headers now
          for (final String header : mRequestHeaders.keySet()) {
            final String value = mRequestHeaders.get(header);
            conn.setRequestProperty(header, value);
          }
          // Make sure we have Accept
          if (!mRequestHeaders.containsKey(HttpRequest.HEADER_ACCEPT)) {
            conn.setRequestProperty(HttpRequest.HEADER_ACCEPT, HttpRequest.ACCEPT_ALL);
          }

          // EB User agent unless set by the caller
          if (!mRequestHeaders.containsKey(HttpRequest.HEADER_USER_AGENT)) {
            conn.setRequestProperty(HttpRequest.HEADER_USER_AGENT, getEventbaseUserAgent());
          }

          // Handle resume. Only needed if an etag is expected
          File outputPath = mOutputPath;
          if (mCache != null && outputPath == null) {
            outputPath = mCache.dataPathForUrl(url);
          }
          if (outputPath != null && mExpectedEtag != null) {
            mTempOutputPath = calcTempOutputPath(outputPath);
            if (mTempOutputPath.exists()) {
              // Use a range header
              conn.setRequestProperty(HEADER_RANGE, "bytes=" + mTempOutputPath.length() + "-");
            }
          }

          // Set post data if set (defaults to POST)
          if (mPostData != null || !mPostValues.isEmpty()) {
            conn.setRequestMethod((mRequestMethod == null) ? REQUEST_METHOD_POST : mRequestMethod);
            conn.setDoOutput(true);
            // If this is a HttpEntity pass all data as stream
            if (mPostData instanceof HttpEntity) {
              final HttpEntity entity = (HttpEntity) mPostData;
              // Mime type
              final String data_type = entity.getContentType().getValue();
              conn.setRequestProperty(HttpRequest.HEADER_CONTENT_TYPE, data_type);
              // Stream
              InputStream data = entity.getContent();
              StreamUtil.streamFromStream(conn.getOutputStream(), data);
            } else if (mPostData instanceof File) {
              File file = (File) mPostData;
              // Mime type if not set (caller normally sets this)
              if (conn.getRequestProperty(HEADER_CONTENT_TYPE) == null) {
                conn.setRequestProperty(HEADER_CONTENT_TYPE, "application/octet-stream");
              }
              // Stream
              InputStream data = new BufferedInputStream(new FileInputStream(file));
              StreamUtil.streamFromStream(conn.getOutputStream(), data);
            } else {
              byte[] data = null;
              if (mPostData instanceof byte[]) {
                data = (byte[]) mPostData;
              } else if (mPostData instanceof String) {
                data = ((String) mPostData).getBytes();
              } else if (mPostData instanceof Map) {
                // Shape of the body for one String entry a=b: "--B", then
                // "\r\nContent-Disposition: form-data; name=\"a\";\r\n\r\nb\r\n--B", then
                // "--\r\n". B is the boundary. Entries that are neither Bitmap nor String are
                // skipped.
                conn.setRequestProperty(HEADER_CONTENT_TYPE,
                    "multipart/form-data; charset=UTF-8; boundary=" + BOUNDARY);

                final DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

                Object val;
                final Map<String, Object> mapPostData = (Map<String, Object>) mPostData;
                outputStream.writeBytes(TWO_HYPHENS);
                outputStream.writeBytes(BOUNDARY);
                for (final String key : mapPostData.keySet()) {
                  val = mapPostData.get(key);

                  if (val instanceof Bitmap) {
                    val = (Bitmap) val;
                    outputStream.write(getBitmapMultipartBytes(key, (Bitmap) val));
                  } else if (val instanceof String) {
                    val = (String) val;
                    outputStream.write(getStringMultipartBytes(key, (String) val));
                  }
                }

                outputStream.writeBytes(TWO_HYPHENS);
                outputStream.writeBytes(LINEEND);
                outputStream.flush();
                outputStream.close();
              } else if (!mPostValues.isEmpty()) {
                // Post values are sent only when mPostData is null or of another type. They are
                // encoded as UTF-8, while a String body uses the platform charset.
                data = postValuesString().getBytes("UTF-8");
              }
              if (data != null) {
                conn.getOutputStream().write(data);
              }
            }
          }
          conn.connect();
          mResponseCode = conn.getResponseCode();
          mResponseMessage = conn.getResponseMessage();
          // For a key with several values, getHeaderField returns only the last one. The status
          // line comes back under the null key and is stored too.
          for (final String key : conn.getHeaderFields().keySet()) {
            final String value = conn.getHeaderField(key);
            mResponseHeaders.put(key, value);
          }
          // Check cache again with the response headers.
          // This may set mIsFromCache to true now.
          if (mCache != null) {
            mIsFromCache = mCache.loadRequest(this, false);
          }
          // At this point the body data is not yet read from the stream.
          // The response headers handler may stop it from being read.
          boolean doReadData = true;
          if (mResponseHeadersHandler != null) {
            doReadData = mResponseHeadersHandler.handleResponseHeaders(this, conn);
          }
          // Only process data if needed
          if (doReadData && !mIsFromCache) {
            switch (mResponseCode) {
              case HttpURLConnection.HTTP_OK:
              case HttpURLConnection.HTTP_CREATED:
                readToResponseData(conn);
                break;
              // Partial content if we got the ETAG.
              case HttpURLConnection.HTTP_PARTIAL:
                final String etag = conn.getHeaderField(HttpRequest.HEADER_ETAG);
                // A 206 is kept only when resume was set up and the server's ETag is missing or
                // equals the expected one. Otherwise the temp file is deleted and exec runs again
                // on the same URL. That pass finds no temp file, so it sends no Range header and
                // fetches the whole body.
                if (mTempOutputPath != null && (etag == null || etag.equals(mExpectedEtag))) {
                  readToResponseData(conn);
                } else {
                  // Redirect to open the full request.
                  mRedirectUrl = mUrl;
                  Log.d(TAG, "Resume expected etag '" + mExpectedEtag + "' Got '" + etag + "'");
                  // Delete the temp local file because it is now unusable.
                  if (mTempOutputPath != null) {
                    FileUtil.delete(mTempOutputPath);
                  }
                }
                break;
              case HttpURLConnection.HTTP_MULT_CHOICE:
              case HttpURLConnection.HTTP_MOVED_PERM:
              case HttpURLConnection.HTTP_MOVED_TEMP:
                boolean doRedirect = true;
                if (mRedirectHandler != null) {
                  doRedirect = mRedirectHandler.handleRedirect(this, conn);
                }
                if (doRedirect) {
                  String location = getResponseHeader(HEADER_LOCATION);
                  if (location != null) {
                    mRedirectUrl = new URL(url, location);
                  }
                }
                break;
              // Other responses might have data that must be read.
              // Examples includes HTTP_BAD_REQUEST and HTTP_FORBIDDEN
              // where the message detailing the encountered error is most likely in the data
              // If you want to filter out specific HTTP response codes
              // here is a place to do it.
              default:
                readToResponseData(conn);
                Log.w(TAG, "Accessing " + mUrl + ": HTTP Error " + mResponseCode + " - " + mResponseMessage);
                break;
            }
          }
        } catch (final SocketTimeoutException se) {
          Log.w(TAG, "msg: timed out runRequest( " + mUrl + " ), throw: " + se);
          mResponseMessage = "Connection timed out";
        } catch (final MalformedURLException malforedUrlException) {
          Log.w(TAG, "msg: malformed URL: " + mUrl + ", throw: " + malforedUrlException);
          mResponseMessage = "Connection timed out";
        } catch (final IOException ioe) {
          Log.w(TAG, "msg: error runRequest( " + mUrl + " ), throw: " + ioe);

          // If we get a response code, get it here.
          if (conn != null) {
            try {
              mResponseCode = conn.getResponseCode();
            } catch (IOException e) {
              Log.e(TAG, Log.currentMethodName(), e);
            }
          }
          mResponseMessage = ioe.getMessage();
          // The body is read only when the failure produced a response code or a message. Errors
          // while reading it are logged and dropped.
          if (mResponseCode != 0 || !TextUtils.isEmpty(mResponseMessage)) {
            // Some exceptions may provide a response stream.
            // For example FileNotFoundException may provide an HTML page explaining what happened.
            if (conn != null) {
              try {
                readToResponseData(conn);
              } catch (Exception e) {
                Log.e(TAG, Log.currentMethodName(), e);
              }
            }
          }
        } catch (final Throwable t) {
          Log.e(TAG, "Error", t);
          Log.w(TAG, "exec( " + url + " )", t);
          mResponseMessage = t.getMessage();
          // A timeout message is substituted only when no connection was opened and the throwable
          // carried no message.
          if (conn == null && mResponseMessage == null) {
            mResponseMessage = "Connection timed out";
          }
        } finally {
          if (conn != null) {
            conn.disconnect();
          }
        }
      }
      // Redirects and resume retries recurse on this same object, so the code and data left
      // afterwards belong to the last hop. Header entries from earlier hops stay in
      // mResponseHeaders unless a later hop puts the same key.
      if (mRedirectUrl != null) {
        exec(mRedirectUrl);
      }
    }
  }

  public void exec() {
    exec(mUrl);
  }

  /**
   * gets an multipart image part content bytes
   *
   * @param pKey    the key
   * @param pBitmap the image
   */
  protected byte[] getBitmapMultipartBytes(final String pKey, final Bitmap pBitmap) throws IOException {
    String res = "Content-Disposition: form-data; " +
        "name=\"" + pKey + "\"; " +
        "filename=\"" + pKey + ".jpg\"";

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    bytes.write(LINEEND.getBytes());
    bytes.write(res.getBytes());
    bytes.write(LINEEND.getBytes());
    bytes.write(LINEEND.getBytes());

    pBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

    bytes.write(LINEEND.getBytes());
    bytes.write(TWO_HYPHENS.getBytes());
    bytes.write(BOUNDARY.getBytes());

    return bytes.toByteArray();
  }

  protected byte[] getStringMultipartBytes(final String pKey, final String pValue)
      throws UnsupportedEncodingException {
    String res = "Content-Disposition: form-data; name=\"" + pKey + "\";";

    return (LINEEND + res + LINEEND + LINEEND + pValue + LINEEND + TWO_HYPHENS +
        BOUNDARY).getBytes("UTF-8");
  }

  public static void setupSslPinning(@Nullable final HttpURLConnection connection, @Nullable String publicKey) {
    if (connection instanceof HttpsURLConnection) {
      final HttpsURLConnection conn = (HttpsURLConnection) connection;
      try {
        SSLContext context = SSLContext.getInstance("TLS");
        TrustManager[] tm;
        // Pinning is skipped when no key is given, or when debug mode and the disable-pinning flag
        // are both on. Any failure is logged only, and the connection keeps its default socket
        // factory.
        if (TextUtils.isEmpty(publicKey) || (Prefs.sharedInstance().getDebugModeOrBuild() && Prefs.sharedInstance()
            .getDebugDisableSslPinning())) {
          // No pinning: keep the platform's default certificate and host name checks
          return;
        } else {
          tm = new TrustManager[]{new PublicKeyPinningTrustManager(publicKey)};
        }
        // No key managers are passed, so no client certificate is offered. The null SecureRandom
        // selects the default.
        context.init(null, tm, null);
        conn.setSSLSocketFactory(context.getSocketFactory());
      } catch (Exception e) {
        Log.e(TAG, "onConfigureConnection", e);
      }
    }
  }

  static public void setupSslPinning(@Nullable final HttpURLConnection conn, @Nullable final RSAPublicKey publicKey) {
    if (conn instanceof HttpsURLConnection) {
      final HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
      try {
        final SSLContext context = SSLContext.getInstance("TLS");
        final TrustManager[] tm;
        if (publicKey == null || (Prefs.sharedInstance().getDebugModeOrBuild() && Prefs.sharedInstance()
            .getDebugDisableSslPinning())) {
          // No pinning: keep the platform's default certificate and host name checks
          return;
        } else {
          tm = new TrustManager[]{new SslPinningTrustManager(publicKey)};
        }
        context.init(null, tm, null);
        httpsConn.setSSLSocketFactory(context.getSocketFactory());
      } catch (final Exception e) {
        Log.e(TAG, "onConfigureConnection", e);
      }
    }
  }

  static public interface ResponseHeadersHandler {
    /**
     * Response code and headers are handled here, before the response data is read.
     *
     * @return true to let the request read the response data
     */
    public boolean handleResponseHeaders(final HttpRequest request, final HttpURLConnection connection)
        throws IOException;
  }

  static public interface DataHandler {
    public void handleData(final HttpRequest request, final HttpURLConnection connection) throws IOException;
  }

  static public interface ProgressHandler {
    /**
     * Reports download progress.
     *
     * @param fraction 0 - 1
     */
    public void handleProgress(final HttpRequest request, float fraction);
  }

  static public interface RedirectHandler {
    public boolean handleRedirect(final HttpRequest request, final HttpURLConnection connection) throws IOException;
  }

  private static class SslPinningTrustManager implements X509TrustManager {

    private RSAPublicKey mPublicKey;

    public SslPinningTrustManager(@NonNull final RSAPublicKey publicKey) {
      mPublicKey = publicKey;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      // A null or empty chain throws IllegalArgumentException rather than CertificateException.
      if (chain == null) {
        throw new IllegalArgumentException(
            "PublicKeyPinningTrustManager.checkServerTrusted: X509Certificate array is null");
      }
      if (!(chain.length > 0)) {
        throw new IllegalArgumentException(
            "PublicKeyPinningTrustManager.checkServerTrusted: X509Certificate is empty");
      }
      try {
        // This is the system default trust manager.
        // This will also take the Android CA store into account.
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init((KeyStore) null);
        // Every default trust manager must accept the chain, and any failure becomes a
        // CertificateException.
        for (TrustManager trustManager : tmf.getTrustManagers()) {
          X509TrustManager tm = (X509TrustManager) trustManager;
          tm.checkServerTrusted(chain, authType);
        }
      } catch (final Exception e) {
        throw new CertificateException(e);
      }
      // Only the leaf certificate's RSA modulus is compared with the pinned key, and only after
      // every platform trust manager accepted the chain.
      RSAPublicKey key = (RSAPublicKey) chain[0].getPublicKey();
      if (!mPublicKey.getModulus().equals(key.getModulus())) {
        throw new CertificateException("SslPinningTrustManager.checkServerTrusted: the given public key is not matching " +
            "the expected one. ");
      }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }

  /**
   * Moves the request to the secured endpoint and signs it.
   * <p>
   * The session info of the current credentials holds {algorithmId}:::{salt}. With a known algorithm, a salt and the
   * url encryption secret an hmac of the original url file is added as the "auth" url parameter.
   */
  public void secureWithAESH() throws Exception {
    final URL baseUrl = mUrl;
    // String.replace rewrites every "/v1/" in the URL, not only the first.
    String urlStr = baseUrl.toString().replace("/v1/", "/v1s/");
    URL secureUrl = new URL(urlStr);
    final HashMap<String, Object> params = new HashMap<>();
    params.put(ID, StringUtil.secureUuid()); // always send an id

    // Attach the body post length.
    if (mPostData instanceof String) {
      JSONObject jso = new JSONObject((String) mPostData);
      if (jso.length() > 0) {
        // Move the token from the body to the parameters
        final String token = JsonUtil.nullString(jso, TOKEN);
        if (!TextUtils.isEmpty(token)) {
          jso.remove(TOKEN);
          params.put(TOKEN, token);
        }
        mPostData = jso.toString();
      }
      // The length is taken after the body is rewritten by JSONObject.toString(), so it matches
      // the bytes exec sends. A "{}" body is left as given, and a non-JSON string throws
      // JSONException to the caller.
      params.put(CL, ((String) mPostData).getBytes().length);
    } else if (mPostValues.size() > 0) {
      // Move the token from the post values to the parameters
      final String token = mPostValues.get(TOKEN);
      if (!TextUtils.isEmpty(token)) {
        mPostValues.remove(TOKEN);
        params.put(TOKEN, token);
      }
      params.put(CL, postValuesString().getBytes().length);
    }

    // Algorithm and salt come from the session info
    final String credentialsString = Auth.sharedInstance().getDefaultAuthority().currentCredentials().getSessionInfo();
    String salt = null;
    String algorithm = null;
    int algorithmType = 0;
    // Session info must split into exactly two parts. For example "1:::abc" gives type 1 and salt
    // "abc", which selects HmacSHA256. Any other type leaves the URL unsigned.
    final String[] values = credentialsString == null ? null : credentialsString.split(":::");
    if (values != null && values.length == 2) {
      algorithmType = StringUtil.intValue(values[0], 0);
      salt = values[1];
    }

    switch (algorithmType) {
      case 1:
        algorithm = "HmacSHA256";
        break;
    }

    // Build the secure url
    String authKey = Product.getInstance().getUrlEncryptionSecret();
    if (algorithm == null || salt == null || TextUtils.isEmpty(authKey)) {
      mUrl = UrlUtil.urlWithParams(secureUrl, params);
    } else {
      secureUrl = UrlUtil.urlWithParams(secureUrl, params);
      // The key is salt plus secret. The signed message is the original URL's path and query,
      // before the "/v1s/" rewrite and before id, token and cl are added. Those added parameters
      // are therefore not covered by the hmac.
      String secure = StringUtil.hmac(salt + authKey, baseUrl.getFile(), algorithm);

      // The auth parameter is added last
      final HashMap<String, Object> pAuth = new HashMap<>();
      pAuth.put(AUTH, secure);
      mUrl = UrlUtil.urlWithParams(secureUrl, pAuth);
    }
  }

  public void addEventbaseHmacHeaders(@NonNull String uuid) {
    final String secret = Product.sharedInstance().getImageUploadEncryptionSecret();
    final String signString = uuid + ":" + Model.sharedInstance().getLoadedPid();
  }

  private static String sEventbaseUserAgent = null;

  @NonNull
  public static String getEventbaseUserAgent() {
    // The device part is built once; ids and versions are added on each call
    final Context context = Controller.getContext();
    // The device part is built once per process and ends in "; ". CID, PID and database versions
    // are appended on every call and then closed with ")".
    if (sEventbaseUserAgent == null) {
      sEventbaseUserAgent =
          "Eventbase (" +
              "DeviceID=" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "; " +
              "Platform=Android; " +
              "PlatformVersion=" + Build.VERSION.RELEASE + "; " +
              "Device=" + Build.DEVICE + "; " +
              "AppID=" + context.getPackageName() + "; " +
              "ProductVersion=" + context.getString(R.string.product_version) + "; " +
              "Build=" + Util.version(context) + "; " +
              "";
    }
    final String cid = com.selbero.azimov.model.Model.getCID(context);
    final String pid = com.selbero.azimov.model.Model.getPid();
    final String userAgent =
        sEventbaseUserAgent +
            "CID=" + cid + "; " +
            "PID=" + pid + "; " +
            "Schedule=" + Database.getDatabaseVersion(context) + "; " +
            "Attendees=" + AttendeeApi.getInstance().getCurrentDBVersion(context) + "; " +
            ")";
    return userAgent;
  }

  public static void setEventbaseUserAgent(@NonNull final HttpURLConnection connection) {
    connection.setRequestProperty(HttpRequest.HEADER_USER_AGENT, getEventbaseUserAgent());
  }
}
