/*
 * Shows the programs the signed-in user subscribes to, fetched from a web service in a single
 * request with no paging. getMoreData shows a login prompt when the user is signed out, or starts
 * GetMyProListTask with the user id. onPostExecute always discards the previous adapter before
 * showing the new rows or an empty panel. The login and refresh receivers, registered in onCreate
 * and unregistered in onDestroy, both trigger a full reload. Tapping a row opens ProgramDetail
 * with the program, its logo bitmap and a show index of 0.
 */
package com.hj.dictation.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hj.dictation.bean.Program;
import com.hj.dictation.data.ProgramAdapter;
import com.hj.dictation.json.JsonProvider;
import com.hj.dictation_news.R;
import com.hj.utils.Const;
import com.hj.utils.LogUtil;
import com.hj.utils.Utils;
import com.quavivik.widget.registration.RegConst;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyProgram extends BaseListActivity implements
		AdapterView.OnItemClickListener {
	private ListView myProListView;
	private TextView tv_empty;
	private LinearLayout ll_empty;
	private Button btn_login;
	private ProgressBar pb_gettingList;
	private ProgramAdapter programAdapter = null;
	private BroadcastReceiver loginCompleteReceiver;
	private BroadcastReceiver refreshReceiver;// 刷新我的订阅

	private static final String TAG = "MyProgram";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_list);
		myProListView = getListView();
		myProListView.setOnItemClickListener(this);

		pb_gettingList = (ProgressBar) findViewById(R.id.pb_listpb);
		tv_empty = (TextView) findViewById(R.id.tv_empty);
		ll_empty = (LinearLayout) findViewById(R.id.ll_empty);

		// One button serves as both login and retry; its label and listener change with the state.
		btn_login = (Button) findViewById(R.id.btn_list_retry);

		// Both receivers must be unregistered in onDestroy, because Android flags a receiver that
		// is left registered when the activity is destroyed.
		loginCompleteReceiver = new LoginCompleteReceiver();
		registerReceiver(loginCompleteReceiver,
				Utils.getLoginIntentFilter()); // 登录成功Receiver
		refreshReceiver = new RefreshReceiver();
		registerReceiver(refreshReceiver,
				Utils.getRefreshMyProgramIntentFilter()); // 刷新我的订阅Receiver
		getMoreData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(loginCompleteReceiver);
		unregisterReceiver(refreshReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Program program = (Program) view
				.getTag(R.id.tagkey_itemDetail);
		
		// The logo bitmap is read from the row's image view tag and passed on as is; getTag
		// returns null when no bitmap is stored.
		Bitmap bitmap = (Bitmap)((ImageView)(view.findViewById(R.id.iv_item_programImg))).getTag(R.id.tagkey_logo);
		
		Intent i_goProgramDetail = new Intent(this, ProgramDetail.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable(Const.BUNDLE_ITEM_DETAIL, program);
		bundle.putParcelable(Const.BUNDLE_ITEM_BITMAP, bitmap);
		bundle.putInt(Const.BUNDLE_ITEM_SHOWINDEX, 0);
		i_goProgramDetail.putExtras(bundle);
		startActivity(i_goProgramDetail);
	}

	private void getMoreData() {
		// When signed out, the rows are cleared and the login prompt replaces the list, so no
		// subscriptions stay visible.
		if (!RegConst.getIsLogin()) { // 未登录
			btn_login.setText(R.string.login_or_register);
			btn_login.setVisibility(View.VISIBLE);
			btn_login.setOnClickListener(showLoginListener);
			tv_empty.setText(R.string.need_login); // 所有未登录该显示的东西
			ll_empty.setVisibility(View.VISIBLE);
			pb_gettingList.setVisibility(View.GONE);
			myProListView.setVisibility(View.GONE);
			
			if (programAdapter != null) { // 清空item
				programAdapter.clear();
			}
		} else { // 已登录
			// Each signed-in call reloads the whole list; nothing is appended.
			showLoadingView();
			GetMyProListTask getMyProListTask = new GetMyProListTask();
			getMyProListTask.execute(RegConst.userId);
		}
	}

	private void showLoadingView() {
		pb_gettingList.setVisibility(View.VISIBLE);
		myProListView.setVisibility(View.GONE);
		ll_empty.setVisibility(View.GONE);

	}

	private void setAdapter(List<Program> itemList) {
		programAdapter = new ProgramAdapter(this, itemList,
				myProListView);
		setListAdapter(programAdapter);
	}

	class GetMyProListTask extends
			AsyncTask<String, Void, List<Program>> {

		private boolean isFromNet = false;

		@Override
		protected List<Program> doInBackground(String... params) {
			List<Program> result = null;
			// Any other number of parameters returns null without a request.
			if (params.length == 1) {
				String userId = params[0];
				if (Utils.isNetwork(MyProgram.this)) {
					Map<String, String> queryParams = new HashMap<String, String>();
					queryParams.put("UserID", userId);

					result = JsonProvider
							.getProgramData("http://app.dictation.example/listen/api/Mobile.ashx/?op=GetMyMenuList", queryParams);
					// Records that a request was made, so an empty result can be read as no
					// subscriptions rather than as offline.
					isFromNet = true;
				} else {
					isFromNet = false;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<Program> result) {
			pb_gettingList.setVisibility(View.GONE);
			// The old adapter is cleared and detached first, so stale rows are gone even when the
			// new result is empty.
			if(programAdapter!=null){
				programAdapter.clear();
				myProListView.setAdapter(null);
			}
			
			if (result != null && result.size() != 0) {
				myProListView.setVisibility(View.VISIBLE);
				setAdapter(result);
			} else {
				tv_empty.setText(R.string.no_data);
				btn_login.setText(R.string.retry);
				btn_login.setOnClickListener(retryListener);
				// If the request reached the server and the user is signed in, an empty result
				// means no subscriptions: a message replaces the retry button. Offline, the retry
				// button stays.
				if (isFromNet) {
					if (RegConst.isLogin) {
						tv_empty.setText(R.string.user_no_program);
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
	 * A refresh broadcast reloads the subscriptions through getMoreData.
	 */
	class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.w(TAG, "我的订阅界面-刷新数据");
			getMoreData();
		}
	}

	/**
	 * After a login, getMoreData sees the signed-in state and fetches that user's subscriptions.
	 */
	class LoginCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.w("登录成功", "login success");
			getMoreData();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
