/*
 * Posts one signed request to the Serve/applist endpoint through xUtils and reports the outcome to
 * a Callback. Network failures, replies that are not a JSON array, and replies with a nonzero code
 * or a wrong nonce each go to onError; good replies go to onResponse. A single shared instance
 * holds the latest pending request so that reset can cancel it, and a cancelled request calls
 * neither method.
 */
package com.nordetor.dmyygjyb.http;

import com.alibaba.fastjson.JSON;
import com.nordetor.dmyygjyb.application.MyApplication;
import com.nordetor.dmyygjyb.util.Transformfunc;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.common.Callback.Cancelable;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Sends the same signed JsonData request as AsyncHttpPost and hands the reply array
 * [errcode, errmsg, function id, nonce, payload] to a Callback instead of a Handler.
 */
public class HttpClient {
	public enum HttpError { NETWORK, PARSE, SERVER }

	public interface Callback {
		void onError(HttpError err, String msg);

		void onResponse(int resultCode, String errMsg, JSONArray jsonData, String filePath, byte[] jsonContent);
	}

	private static HttpClient instance;
	/**
	 * Only the most recent request; set by request and cleared in onFinished or reset.
	 */
	private Cancelable pending;

	public static HttpClient getInstance() {
		if (instance == null) {
			instance = new HttpClient();
		}
		return instance;
	}

	/** Cancels a request still under way, so its reply reaches no callback. */
	public void reset() {
		if (pending != null) {
			pending.cancel();
			pending = null;
		}
	}

	public void request(String funcid, final Callback callback) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("marketid", "C");
		map.put("userid", String.valueOf(MyApplication.m_User.m_ID));
		map.put("appid", MyApplication.getInstance().getPackageName());
		map.put("appversion", String.valueOf(Transformfunc.getAppVersionCode(MyApplication.applicationContext)));
		map.put("api", "2");
		// Seconds since the epoch, as an int.
		map.put("time", String.valueOf((int) (System.currentTimeMillis() / 1000)));
		map.put("funcid", funcid);
		final String nonce = Transformfunc.getNumSmallLetter(8);
		map.put("nonce", nonce);
		// Computed over the map before signal itself is added, so the signature covers every other
		// field, the nonce included.
		map.put("signal", Transformfunc.Signal(map, 0));

		RequestParams params = new RequestParams(AsyncHttpPost.serverUrl(AsyncHttpPost.ApirootUrl + "Serve/applist"));
		params.addBodyParameter("JsonData", JSON.toJSONString(map));
		params.setConnectTimeout(30000);
		params.setReadTimeout(30000);
		pending = x.http().post(params, new CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				JSONArray ary;
				try {
					ary = new JSONArray(result);
				} catch (JSONException e) {
					callback.onError(HttpError.PARSE, "解析数据错误。");
					return;
				}
				// A missing or unparsable code counts as -1 and fails. The reply must echo this
				// request's nonce at index 3, so a reply carrying another nonce is refused.
				if (ary.optInt(0, -1) != 0 || !nonce.equals(ary.optString(3, ""))) {
					callback.onError(HttpError.SERVER, ary.optString(1, ""));
					return;
				}
				// Index 2 becomes resultCode and index 1 becomes errMsg. The payload is null when
				// index 4 is missing or is not an array, and the raw text is passed as bytes in
				// the platform charset, with no file path.
				callback.onResponse(ary.optInt(2, 0), ary.optString(1, ""), ary.optJSONArray(4), null, result.getBytes());
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// ex.getMessage() may be null.
				callback.onError(HttpError.NETWORK, ex.getMessage());
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
				pending = null;
			}
		});
	}
}
