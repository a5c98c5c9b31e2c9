/*
 * Sends HTTP requests and returns response bodies. Every call gets a connection from open, with
 * fixed timeouts and the shared User-Agent, and writes any request body. It then passes the
 * connection to read, which accepts only status 200 and copies the body into a stream. Text
 * results are decoded as UTF-8 by utf8. Each public call disconnects its connection in a finally
 * block, and failure turns every IOException into a logged HttpException that carries the URL.
 */
package com.dormevio.zhiyue.android.utils.http;

import com.dormevio.zhiyue.android.utils.IOUtils;
import com.dormevio.zhiyue.android.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpException;

/**
 * HTTP over HttpURLConnection: GET, form POST and multipart file upload. Bodies are UTF-8. Any
 * status other than 200 and any I/O failure come out as HttpException.
 */
public class HttpUtils {

	static final String TAG = "HttpUtils";
	static final int CONNECT_TIMEOUT = 15000;
	static final int READ_TIMEOUT = 30000;

	/** Sent as User-Agent with every request; set once the app's name and version are known. */
	public static String userAgentString = "Zhiyue";

	public static String get(String url) throws HttpException {
		// Buffers the whole body in memory before decoding it.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		get(url, out);
		return utf8(out);
	}

	/** Writes the body of a GET into output. */
	public static void get(String url, OutputStream output) throws HttpException {
		HttpURLConnection conn = open(url);
		try {
			read(conn, output);
		} finally {
			conn.disconnect();
		}
	}

	/** POSTs params as an application/x-www-form-urlencoded body; null values are left out. */
	public static String post(String url, Map<String, String> params) throws HttpException {
		HttpURLConnection conn = open(url);
		try {
			// The body is encoded before streaming mode is set, so its exact length is known.
			byte[] body = encode(params).getBytes("UTF-8");
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The fixed length lets the connection stream the body without buffering it. Writing
			// more or fewer bytes than body.length makes the connection throw.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			// Closing the stream ends the request body; read then waits for the response.
			os.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			read(conn, out);
			return utf8(out);
		} catch (IOException e) {
			throw failure(url, e);
		} finally {
			conn.disconnect();
		}
	}

	/** POSTs params and one file as multipart/form-data; the file goes in the part named fileField. */
	public static String upload(String url, Map<String, String> params, String fileField, File file)
			throws HttpException {
		// Each part is framed by "--" plus this boundary, and the body ends with the boundary
		// followed by "--".
		String boundary = "----zhiyue" + System.currentTimeMillis();
		HttpURLConnection conn = open(url);
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Chunked mode streams the upload in 8192-byte chunks, because the total size is never
			// computed up front.
			conn.setChunkedStreamingMode(8192);
			OutputStream os = conn.getOutputStream();
			StringBuilder head = new StringBuilder();
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (p.getValue() == null)
					continue;
				head.append("--").append(boundary).append("\r\n")
						.append("Content-Disposition: form-data; name=\"").append(p.getKey()).append("\"\r\n\r\n")
						.append(p.getValue()).append("\r\n");
			}
			head.append("--").append(boundary).append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"")
					.append(file.getName()).append("\"\r\n")
					.append("Content-Type: application/octet-stream\r\n\r\n");
			// The field parts and the file part's headers go out before the file bytes, which are
			// copied straight from the file.
			os.write(head.toString().getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			try {
				IOUtils.copy(in, os);
			} finally {
				IOUtils.closeQuietly(in);
			}
			// A CRLF ends the file bytes, then the closing boundary with a trailing "--" ends the
			// whole body.
			os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			os.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			read(conn, out);
			return utf8(out);
		} catch (IOException e) {
			throw failure(url, e);
		} finally {
			conn.disconnect();
		}
	}

	/** key=value pairs joined by '&', URL-encoded as UTF-8; null values are left out. */
	public static String encode(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			// Example: {"q": "a b", "page": "2"} gives q=a+b&page=2, in the map's iteration order.
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (p.getValue() == null)
					continue;
				// The separator goes only between written pairs, so skipped nulls leave no stray
				// '&'.
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	private static HttpURLConnection open(String url) throws HttpException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestProperty("User-Agent", userAgentString);
			return conn;
		} catch (IOException e) {
			throw failure(url, e);
		}
	}

	private static void read(HttpURLConnection conn, OutputStream output) throws HttpException {
		String url = conn.getURL().toString();
		try {
			// getResponseCode sends the request if it has not gone out yet and blocks until the
			// status line arrives.
			int status = conn.getResponseCode();
			// Any status but 200, including other 2xx codes such as 204, is treated as a failure.
			if (status != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "status " + status + " from " + url);
				throw new HttpException("HTTP " + status + " from " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				IOUtils.copy(in, output);
			} finally {
				IOUtils.closeQuietly(in);
			}
		} catch (IOException e) {
			throw failure(url, e);
		}
	}

	private static HttpException failure(String url, IOException e) {
		Log.d(TAG, "request failed: " + url + " - " + e);
		return new HttpException("request failed: " + url, e);
	}

	private static String utf8(ByteArrayOutputStream out) {
		try {
			return out.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
