/*
 * Performs HTTP requests and hands back the reply as a string, byte array or saved file. Form
 * posts go from getParamsList, which turns the map into name-value pairs, to
 * getInputStreamUsePost, which returns a stream only on status 200, and then to getStringUsePost,
 * which joins the lines. Plain GETs use getStringWithoutParams, or getInputStreamWithoutParams,
 * whose stream downloadFile hands to FileUtil.write2SDFromInput. sendTongJi builds a device and
 * user parameter map and posts it through the form path. getDataFromNetwork posts a pre-encoded
 * body and reads the whole reply with readInputStream. Failures are logged and show up as null, an
 * empty string or -1, except in getDataFromNetwork, which throws.
 */
package com.hj.utils;

import android.content.Context;

import com.quavivik.widget.registration.RegConst;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP操作工具类
 */
public class HttpUtil {
	private static final String TAG = "HttpUtil";

	/**
	 * 功能:执行post URL访问，HTTP返回数据
	 * 
	 * @param urlStr
	 *            URL地址
	 * @param paramsMap
	 *            URL参数Map
	 * @return 返回数据
	 */
	public static String getStringUsePost(String urlStr, Map<String, String> paramsMap) {
		// Stays null when the post gave no status-200 stream, so callers must tell null (no reply)
		// apart from an empty string (empty body).
		String jsString = null;

		InputStream is = getInputStreamUsePost(urlStr, paramsMap);
		if (is != null) {
			StringBuffer sb = new StringBuffer();

			// Lines are joined without their separators, so a body of "a\nb" comes back as "ab";
			// decoding uses the platform default charset.
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line = null;
			try {
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
			} catch (IOException e) {
				// A read failure keeps the lines read so far, and that partial text is still
				// returned.
				LogUtil.e(TAG, e.toString());
			}
			jsString = sb.toString();
		}

		return jsString;
	}

	/**
	 * 功能:执行不带参数URL访问，HTTP返回数据
	 * 
	 * @param urlStr
	 *            URL地址
	 * @return 返回数据
	 */
	public static String getStringWithoutParams(String urlStr) {
		// Starts empty, so a failed connection or read returns an empty string, never null.
		StringBuffer sb = new StringBuffer();
		InputStream is = null;
		BufferedReader reader = null;
		try {
			URL url = new URL(urlStr);

			// Open a connection to that URL.
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			// Connecting times out after 5 seconds and each read after 10; a timeout lands in the
			// catch and returns whatever was read before it.
			urlConn.setConnectTimeout(5000);
			urlConn.setReadTimeout(10000);
			is = urlConn.getInputStream();

			reader = new BufferedReader(new InputStreamReader(is));
			String temp;
			while ((temp = reader.readLine()) != null) {
				sb.append(temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the BufferedReader also closes the connection's input stream beneath it.
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * 描述：下载远程文件操作
	 * 
	 * @param urlStr
	 *            下载文件URL地址
	 * @param saveDir
	 *            对应SD卡存储路径
	 * @param fileName
	 *            保存文件名字
	 * @return 下载成功返回0 其他为-1
	 */
	public static int downloadFile(String urlStr, String saveDir, String fileName) {
		InputStream inputStream = null;
		// Stays -1 unless FileUtil.write2SDFromInput returns a non-null File, which sets it to 0.
		int result = -1;
		try {
			// An existing file of that name, under Const.APP_ROOT_PATH, is deleted first so the
			// download replaces it.
			if (FileUtil.isFileExist(saveDir, fileName)) {
				File file = new File(FileUtil.getFilePath(Const.APP_ROOT_PATH, saveDir, fileName));
				file.delete();
			}

			// This path sets no timeouts; a null stream, from a blank URL or a connection error,
			// returns -1 before any file is written.
			inputStream = getInputStreamWithoutParams(urlStr);
			LogUtil.d(TAG, "downFile()->urlStr:" + urlStr);
			if (inputStream == null) {
				LogUtil.e(TAG, "downFile()->inputstream null");
				return result;
			}

			File file = FileUtil.write2SDFromInput(saveDir, fileName, inputStream);
			if (file != null) {
				result = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 发送推广数据.
	 * 
	 * @param ctx
	 * @return 服务器返回数据，未取得时为null或"0"
	 */
	public static String sendTongJi(Context ctx) {
		// Kept only if getStringUsePost throws; otherwise its result replaces it, and that result
		// is null on a non-200 reply.
		String resultStr = "0";

		// 1 获取手机名称
		String phoneName = Utils.getSystemInfo();
		// Blank values are sent as the literal "NULL" rather than left out.
		if (StringUtil.isBlank(phoneName)) {
			phoneName = "NULL";
		}

		// 2 获取MAC地址
		String mac = Utils.getLocalMacAddress(ctx);
		// Only the first 14 characters of the MAC are sent, and shorter or blank values become
		// "NULL"; for example "00:11:22:33:44:55" (17 chars) becomes "00:11:22:33:44".
		if (StringUtil.isBlank(mac) || mac.length() < 14) {
			mac = "NULL";
		} else {
			mac = mac.substring(0, 14);
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		// Blank user name and id fall back to empty strings, so both keys are always posted.
		paramsMap.put("user", StringUtil.isBlank(RegConst.userName) ? "" : RegConst.userName);
		paramsMap.put("userid", StringUtil.isBlank(RegConst.userId) ? "" : RegConst.userId);
		paramsMap.put("phonename", phoneName);
		paramsMap.put("mac", mac);
		paramsMap.put("apptype", Const.APPTYPE);
		paramsMap.put("ostype", "1");
		paramsMap.put("source", Const.SOURCE);
		// nettype is "1" on WLAN and "2" otherwise.
		paramsMap.put("nettype", Utils.isWLAN(ctx) ? "1" : "2");

		try {
			resultStr = getStringUsePost("http://api.example/app/api/client_Utility.ashx", paramsMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultStr;
	}

	// ==============================================================
	// ==============================================================
	// PRIVATE METHODS
	// ==============================================================
	/**
	 * 功能:执行post URL访问，HTTP返回数据
	 * 
	 * @param urlStr
	 *            URL地址
	 * @param paramsMap
	 *            URL参数Map
	 * @return 返回数据
	 */
	private static InputStream getInputStreamUsePost(String urlStr, Map<String, String> paramsMap) {
		InputStream is = null;

		HttpPost httpPost = new HttpPost(urlStr);
		// getParamsList returns null, not an empty list, for a null or empty map.
		List<NameValuePair> params = getParamsList(paramsMap);

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// A new DefaultHttpClient is built on every call, with no timeouts set here.
			HttpResponse response = new DefaultHttpClient().execute(httpPost);

			// Any status other than 200 returns null without reading the body, so error bodies
			// never reach the caller.
			if (response.getStatusLine().getStatusCode() == 200) {
				is = response.getEntity().getContent();
			}
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(TAG, e.toString());
		} catch (ClientProtocolException e) {
			LogUtil.e(TAG, e.toString());
		} catch (IOException e) {
			LogUtil.e(TAG, e.toString());
		}
		// The caller owns the returned stream and must read it through or close it.
		return is;
	}

	/**
	 * 功能:执行不带参数URL访问，HTTP返回数据
	 * 
	 * @param urlLink
	 *            URL地址
	 * @return 返回数据
	 */
	private static InputStream getInputStreamWithoutParams(String urlLink) {
		URL url = null;
		URLConnection con = null;
		InputStream is = null;

		// A blank URL skips the request and returns null.
		if (!StringUtil.isBlank(urlLink)) {
			try {
				url = new URL(urlLink);
				con = url.openConnection();
				is = con.getInputStream();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return is;
	}

	/**
	 * 功能:Map 转 List格式
	 * 
	 * @param paramsMap
	 *            参数Map
	 * @return List<NameValuePair>
	 */
	private static List<NameValuePair> getParamsList(Map<String, String> paramsMap) {
		List<NameValuePair> params = null;
		// Entry order follows the map's iteration order, which a HashMap does not fix.
		if (paramsMap != null && paramsMap.size() != 0) {
			params = new ArrayList<NameValuePair>();
			Iterator<Entry<String, String>> it = paramsMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, String> entry = it.next();
				params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}
		return params;
	}

	/**
	 * 功能:获取网络数据
	 * 
	 * @param url
	 *            POST访问的网址
	 * @param content
	 *            发送到服务器的内容
	 * @return 获取到的网络数据
	 * @throws Exception
	 */
	public static String getDataFromNetwork(String url, String content) throws Exception {
		URL myUrl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
		try {
			// Output must be enabled before connect() so the request body can be written.
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setConnectTimeout(5000); // (单位：毫秒)
			conn.setReadTimeout(5000); // (单位：毫秒)
			conn.setRequestMethod("POST"); // 设置请求方法(POST)
			conn.setUseCaches(false); // Post请求不能使用缓存
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); // 配置请求Content-Type

			conn.connect(); // 建立连接
			// 传递数据
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// writeBytes keeps only the low byte of each char, so content must already be
			// URL-encoded ASCII; any other character is cut to its low byte.
			out.writeBytes(content);
			out.flush();
			out.close();
			// 发送请求，从网络上获取返回信息
			byte[] bytes = HttpUtil.readInputStream(conn.getInputStream());

			// Decoded with the platform default charset.
			String dataString = new String(bytes);

			return dataString;

		} finally {
			// Runs once the return value is built and also when any step throws; the exception
			// still reaches the caller.
			conn.disconnect(); // 断开连接，出错时也断开
		}

	}

	/**
	 * 功能:读取网络返回数据
	 * 
	 * @param inStream
	 *            InputStream
	 * @return byte数据
	 * @throws Exception
	 *             异常
	 */
	private static byte[] readInputStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		// Reads in 16 KB chunks until end of stream, then closes the input stream too, so the
		// caller's stream is used up and closed.
		byte[] buffer = new byte[16 * 1024];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outSteam.write(buffer, 0, len);
		}
		outSteam.close();
		inStream.close();
		return outSteam.toByteArray();
	}

}
