/*
 * Shows the signed-in user's listening history, fetched page by page from a web service.
 * getMoreData is the single entry point for the first load, the footer's load-more button, the
 * retry button and the login broadcast. When the user is signed out it shows a login prompt.
 * Otherwise it uses previousUserId and the current adapter to decide between fetching the next
 * page and restarting at page 1, then runs GetHistListTask with the user id and page.
 * onPostExecute creates the adapter, appends rows to it, or shows an empty panel, and it drops the
 * footer once a page returns fewer than 10 rows. Tapping a row broadcasts its article id instead
 * of opening a screen.
 */
package com.hj.dictation.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hj.dictation.bean.History;
import com.hj.dictation.data.MyHistAdapter;
import com.hj.dictation.json.JsonProvider;
import com.hj.dictation_news.R;
import com.hj.utils.Const;
import com.hj.utils.LogUtil;
import com.hj.utils.StringUtil;
import com.hj.utils.Utils;
import com.quavivik.widget.registration.RegConst;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MyHistory extends BaseListActivity implements AdapterView.OnItemClickListener {
	private ListView myHistListView;
	private TextView tv_empty;
	private LinearLayout ll_empty;
	private LinearLayout ll_empty_alert;
	private Button btn_login;
	private ProgressBar pb_gettingList;
	private MyHistAdapter histAdapter = null;
	private BroadcastReceiver loginCompleteReceiver;
	private ProgressBar pb_getMore_progress;
	private Button btn_getMore;
	private View v_getMoreDataView;
	/**
	 * The last page requested. It stays 0 until the first request and is 1-based after that.
	 */
	private int page = 0;
	/**
	 * The user id of the last request. While it is blank nothing has been loaded, which forces
	 * page 1.
	 */
	private String previousUserId = "";
	private static final String TAG = "MyHistory";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_list);
		myHistListView = getListView();
		myHistListView.setOnItemClickListener(this);

		pb_gettingList = (ProgressBar) findViewById(R.id.pb_listpb);
		tv_empty = (TextView) findViewById(R.id.tv_empty);
		ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
		ll_empty_alert = (LinearLayout) findViewById(R.id.ll_empty_alert);

		// One button serves as both login and retry; getMoreData and onPostExecute swap its label
		// and listener to match the state.
		btn_login = (Button) findViewById(R.id.btn_list_retry);
		v_getMoreDataView = LayoutInflater.from(this).inflate(
				R.layout.footview_more_data, null);
		pb_getMore_progress = (ProgressBar) v_getMoreDataView
				.findViewById(R.id.pb_footview_progress);
		btn_getMore = (Button) v_getMoreDataView
				.findViewById(R.id.btn_footview_getMoreData);
		// The load-more click hides the button and shows the footer spinner until onPostExecute
		// restores them.
		btn_getMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pb_getMore_progress.setVisibility(View.VISIBLE);
				btn_getMore.setVisibility(View.GONE);
				getMoreData();
			}
		});

		loginCompleteReceiver = new LoginCompleteReceiver();
		registerReceiver(loginCompleteReceiver,
				Utils.getLoginIntentFilter());
		getMoreData();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(loginCompleteReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		History history = (History) view
				.getTag(R.id.tagkey_itemDetail);
		if (history == null) return; // the footer row has no record
		LogUtil.d(TAG, history.toString());
		// The row is not opened here; another component receiving this action gets the ArticleID
		// extra.
		Intent i_sendArticleId = new Intent();
		i_sendArticleId.setAction(Const.ACTION_GET_LISTEN_DETAIL);
		i_sendArticleId.putExtra("ArticleID", history.getArticleId());
		sendBroadcast(i_sendArticleId);
	}

	private void getMoreData() {
		// When signed out, the rows are cleared and the login prompt replaces the list, so one
		// user's history is not left on screen.
		if (!RegConst.getIsLogin()) {
			btn_login.setText(R.string.login_or_register);
			btn_login.setOnClickListener(showLoginListener);
			btn_login.setVisibility(View.VISIBLE);
			tv_empty.setText(R.string.need_login);
			tv_empty.setVisibility(View.VISIBLE);
			ll_empty_alert.setVisibility(View.GONE);
			ll_empty.setVisibility(View.VISIBLE);
			pb_gettingList.setVisibility(View.GONE);
			myHistListView.setVisibility(View.GONE);
			if(histAdapter!=null){
				histAdapter.clear();
			}
		} else {

			// 同一账号且当前已有item：分页，page++
			// 第一次显示或切换账号：page = 1，并显示加载界面
			if (!StringUtil.isBlank(previousUserId)) {
				// Example: the same user with 10 rows shown moves from page 1 to 2, while a
				// different user id clears the rows, shows the spinner and restarts at page 1.
				if (previousUserId.equals(RegConst.userId)
						&& histAdapter != null
						&& histAdapter.getCount() != 0) {
					page++;
				} else {
					page = 1;
					if(histAdapter!=null){
						histAdapter.clear();
					}
					showLoadingView();
				}
			} else {
				page = 1;
				showLoadingView();
			}
			// The id is recorded before the task finishes, so a second call made while a request
			// is pending is treated as the same user.
			previousUserId = RegConst.userId;

			GetHistListTask getHistListTask = new GetHistListTask();
			// The task reads the parameters in this order: user id, then page number.
			getHistListTask.execute(RegConst.userId, Integer.toString(page));
		}
	}

	private void showLoadingView() {
		pb_gettingList.setVisibility(View.VISIBLE);
		myHistListView.setVisibility(View.GONE);
		ll_empty.setVisibility(View.GONE);

		// The footer is added only once, guarded by the count, and only if the network is
		// reachable at that moment.
		if (myHistListView.getFooterViewsCount() == 0) {
			if (Utils.isNetwork(this)) {
				myHistListView.addFooterView(v_getMoreDataView);
			}
		}
	}

	private void setAdapter(List<History> itemList) {
		histAdapter = new MyHistAdapter(this,
				itemList, myHistListView);
		setListAdapter(histAdapter);
		// A page holds at most 10 rows here, so a first page of 7 rows means there is no more data
		// and the footer is removed.
		if (itemList.size() < 10) {
			if (myHistListView.getFooterViewsCount() != 0) {
				myHistListView.removeFooterView(v_getMoreDataView);
			}
		}
	}

	class GetHistListTask extends
			AsyncTask<String, Void, List<History>> {
		/**
		 * Separates a request that reached the network and returned nothing from the offline case,
		 * where no request was made.
		 */
		private boolean isFromNet = false;

		@Override
		protected List<History> doInBackground(String... params) {
			List<History> result = null;
			// Any other number of parameters returns null without a request.
			if (params.length == 2) {
				String userId = params[0];
				String page = params[1];
				if (Utils.isNetwork(MyHistory.this)) {
					Map<String, String> queryParams = new HashMap<String, String>();
					queryParams.put("UserID", userId);
					queryParams.put("page", page);
					// The request sends the user id and page number as query parameters.
					result = JsonProvider
							.getHistData("http://app.dictation.example/listen/api/Mobile.ashx/?op=GetUserListenList", queryParams);
					isFromNet = true;
				} else {
					isFromNet = false;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<History> result) {
			pb_gettingList.setVisibility(View.GONE);
			pb_getMore_progress.setVisibility(View.GONE);
			btn_getMore.setVisibility(View.VISIBLE);
			// The list stays visible if there are new rows or if earlier pages are still shown.
			if ((result != null && result.size() != 0)
					|| (histAdapter != null && histAdapter
							.getCount() != 0)) {
				myHistListView.setVisibility(View.VISIBLE);
				// A fresh adapter replaces the list; otherwise network rows are appended as the
				// next page. A next page that failed keeps the rows and is asked for again.
				if (histAdapter == null) {
					// When histAdapter is null, the condition above guarantees that result is
					// non-empty.
					setAdapter(result);
				} else if (result == null) {
					// Example: a failed page 3 sets page back to 2, so the next getMoreData
					// increments it and asks for page 3 again.
					page--;
				} else {
					Iterator<History> it = result
							.iterator();
					while (it.hasNext()) {
						histAdapter.add(it.next());
					}
					// A short page is the last one, so the load-more footer is dropped.
					if (result.size() < 10) {
						myHistListView.removeFooterView(v_getMoreDataView);
					}
					histAdapter.notifyDataSetChanged();
				}

			} else {
				// The empty state defaults to a no-data message with the shared button switched to
				// retry.
				tv_empty.setText(R.string.no_data);
				btn_login.setText(R.string.retry);
				btn_login.setOnClickListener(retryListener);
				// The alert layout replaces the text and the retry button is hidden only if a
				// request was made and the user is still online and signed in.
				if (isFromNet) {
					if (Utils.isNetwork(MyHistory.this)
							&& RegConst.isLogin) {

						tv_empty.setVisibility(View.GONE);
						ll_empty_alert.setVisibility(View.VISIBLE);
						btn_login.setVisibility(View.GONE);
					}
				}
				ll_empty.setVisibility(View.VISIBLE);
			}
		}
	}

	private View.OnClickListener retryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getMoreData();
		}
	};

	private View.OnClickListener showLoginListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i_startLogin = new Intent();
			i_startLogin.setAction(Const.ACTION_START_LOGIN);
			sendBroadcast(i_startLogin);
		}
	};

	/**
	 * Any broadcast this receiver gets reloads through getMoreData, which keeps the paging rules.
	 */
	class ReloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.w("MyHistory", "我的听写界面-reload数据");
			getMoreData();
		}
	}

	/**
	 * After a login, a blank or changed previousUserId makes getMoreData restart at page 1.
	 */
	class LoginCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.w("登录成功", "我的听写界面-login success");
			getMoreData();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
