/*
 * Screen listing recommended apps fetched from a remote service. onCreate picks the icon density,
 * finds the views and starts GetAppThread only when an active network is available; otherwise it
 * shows a toast and loads nothing. GetAppThread shows the progress layout and downloads and parses
 * the JSON list off the UI thread. It then hides the progress layout and either installs a
 * RecommendAdapter or shows a failure toast.
 */
package com.quavivik.widget.moreapp;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hj.dictation_news.R;
import com.hj.utils.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 推荐更多应用的列表页面
 * */
public class RecommendMoreActivity extends Activity {

	ListView listView;
	RelativeLayout recommend_progressBar;
	
	/**
	 * Only a density of exactly DENSITY_HIGH sets this; RecommendAdapter then asks for the _120
	 * icon files.
	 */
	boolean high_density = false;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or requestWindowFeature throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recommend_more);

		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 判断是否是高清手机
	    if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH){
            high_density = true;
	    }
	    
		listView = (ListView) findViewById(R.id.recommend_listView);
		recommend_progressBar = (RelativeLayout)findViewById(R.id.recommend_progressBar);
		
		ConnectivityManager cManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getActiveNetworkInfo();
		// 必须判断info不为空，否则出错
		if (info != null && info.isAvailable()) {
			// An AsyncTask instance can run only once, so each load creates a new one.
			GetAppThread gat = new GetAppThread();
			gat.execute();
		} else {
			Toast.makeText(this, "网络链接不可用", Toast.LENGTH_SHORT).show();
		}
	} // end of method onCreate

	/**
	 * The three callbacks run in order: onPreExecute on the UI thread, doInBackground on a worker
	 * thread, then onPostExecute on the UI thread.
	 */
	public class GetAppThread extends AsyncTask<Void, Void, List<AppInfo>> {

		// 在后台获取推荐应用列表
		@Override
		protected List<AppInfo> doInBackground(Void... params) {
			String dataString = "";
			AppInfo appInfo;
			try {
				// Any failure in fetching or parsing is logged and ends in a null return, which
				// onPostExecute treats as a failed request.
				dataString = HttpUtil.getDataFromNetwork(ConfigMoreApp.MOREAPP_URL, ConfigMoreApp.ARGUMENT);
				try {
					JSONArray jsonArray = new JSONArray(dataString);

					List<AppInfo> list = new ArrayList<AppInfo>();

					// Every field is read with getString, so one object missing any of the six
					// keys throws JSONException and the whole list is dropped, not just that
					// entry.
					for (int i = 0; i < jsonArray.length(); i++) {
						appInfo = new AppInfo();
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						appInfo.setAppName(jsonObject.getString("appname"));
						appInfo.setAppIcon(jsonObject.getString("appicon"));
						appInfo.setDesc(jsonObject.getString("desc"));
						appInfo.setVer(jsonObject.getString("ver"));
						appInfo.setDownUrl(jsonObject.getString("downurl"));
						appInfo.setLinkUrl(jsonObject.getString("linkurl"));
						// 添加到数组里面
						list.add(appInfo);
					}// end of for
					return list;
				} catch (JSONException e) {
					Log.e("error", e.toString());
				} catch (Exception e) {
					Log.e("error", e.toString());
				}

			} catch (Exception e) {
				Log.e("error", e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<AppInfo> result) {
			super.onPostExecute(result);
			// The progress layout is hidden whether or not the load worked, before the result is
			// checked.
			recommend_progressBar.setVisibility(View.GONE);
	        if (result != null) {		         
				RecommendAdapter recommendAdapter = new RecommendAdapter(
						RecommendMoreActivity.this, result,listView,high_density);
				// Assign adapter to ListView
				listView.setAdapter(recommendAdapter);
	        } else {
	            Toast.makeText(RecommendMoreActivity.this, "请求失败，请稍后重试", 1000).show();
	        }
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs before doInBackground, so the progress layout is visible for the whole fetch.
			recommend_progressBar.setVisibility(View.VISIBLE);
		}

	} // end of class

}
