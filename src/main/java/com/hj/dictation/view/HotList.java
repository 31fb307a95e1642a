/*
 * Shows a paged list of items fetched over the network, filtered by language and one of five
 * difficulty levels, with a footer button that loads the next page and an empty view with a retry
 * button. Every load (first start, retry, level tap, footer tap, language or refresh broadcast)
 * goes through getMoreData. getMoreData sets the shared action and page fields, cancels any
 * running GetHotListTask and starts a new one. The task fetches a page through JsonProvider in
 * doInBackground, and onPostExecute either replaces the list, shows the empty view, or appends
 * rows. The action, page and isUseNet fields are read by both the UI thread and the task, so
 * getMoreData must set them before the task starts.
 */
package com.hj.dictation.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.dictation.bean.ItemDetail;
import com.hj.dictation.data.ItemDetailAdapter;
import com.hj.dictation.json.JsonProvider;
import com.hj.dictation_news.R;
import com.hj.utils.Const;
import com.hj.utils.LogUtil;
import com.hj.utils.PrefsUtil;
import com.hj.utils.Utils;
import com.quavivik.widget.registration.RegConst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HotList extends BaseListActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = "HotList";
	
	private ProgressBar pb;
	private ProgressBar pb_getMore_progress;
	
	private View v_getMoreDataView;
	
	private Button btn_getMore;
	private Button btn_retry;
	
	private ListView hotListView;
	
	private LinearLayout ll_empty;
	
	private TextView tv_empty;
	
	/**
	 * Stays null until a reload or next-page result creates one through setAdapter; each such call
	 * replaces it with a new adapter.
	 */
	private ItemDetailAdapter itemDetailAdapter = null;
	
	// 分页标志，用于获取更多数据时标志请求第几页
	private int page = 0;    
	
	/**
	 * Both start at -1 and are overwritten by every getMoreData call; onCreate makes one call
	 * before any button can be tapped, so the footer and level buttons always pass back a real
	 * language index.
	 */
	private int previousLang = -1;                                     // 当前采用的语种
	private int previousLevel = -1;                                    // 当前采用的难度级别
	
	/**
	 * The background task reads this field while it runs and again when it finishes. A newer
	 * getMoreData call cancels the task still running, so only the newest task's result is shown.
	 */
	private String action = Const.ACTION_RELOAD;                       // 用于判断此次是拉取数据还是加载更多
	
	/**
	 * Kept so the next getMoreData call can cancel the task that is still running.
	 */
	private GetHotListTask getHotListTask;
	
	// 判断是否使用了网络 -1--未知；0--无网络；1--有数据
	private int isUseNet = -1;
	
	// 语种切换的广播接收器
	private BroadcastReceiver changeLangReceiver;                      
	
	/**
	 * Reloads the list with the language stored in preferences whenever a refresh broadcast
	 * arrives.
	 */
	private BroadcastReceiver refreshReceiver;
	
	private Resources res;                        
	
	private LinearLayout ll_difftab;
	
	private RadioButton rbtn_level1;
	private RadioButton rbtn_level2;
	private RadioButton rbtn_level3;
	private RadioButton rbtn_level4;
	private RadioButton rbtn_level5;
	
	// 存放Radiobutton数据的集合
	private List<RadioButton> rbtnArray = new ArrayList<RadioButton>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById below, or those lookups find nothing.
		setContentView(R.layout.content_list);

		hotListView = getListView();
		hotListView.setCacheColorHint(Color.TRANSPARENT);
		hotListView.setOnItemClickListener(this);

		pb = (ProgressBar) findViewById(R.id.pb_listpb);
		ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
		tv_empty = (TextView) findViewById(R.id.tv_empty);
		btn_retry = (Button) findViewById(R.id.btn_list_retry);

		// Retry reloads with the language read from preferences, not previousLang, and keeps the
		// current level.
		btn_retry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getMoreData(
						PrefsUtil.getLangIndex(HotList.this),
						previousLevel,
						Const.ACTION_RELOAD);
			}
		});

		// footer view for loading more data
		v_getMoreDataView = LayoutInflater.from(this).inflate(
				R.layout.footview_more_data, null);
		pb_getMore_progress = (ProgressBar) v_getMoreDataView
				.findViewById(R.id.pb_footview_progress);
		btn_getMore = (Button) v_getMoreDataView
				.findViewById(R.id.btn_footview_getMoreData);

		// The spinner replaces the button while a page loads; onPostExecute hides the spinner and
		// shows the button again whatever the result.
		btn_getMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pb_getMore_progress.setVisibility(View.VISIBLE);
				btn_getMore.setVisibility(View.GONE);
				getMoreData(
						previousLang,
						previousLevel,
						Const.ACTION_NEXTPAGE);
			}
		});

		res = getResources();

		ll_difftab = (LinearLayout) findViewById(R.id.ll_difftab);
		ll_difftab.setVisibility(View.VISIBLE);

		rbtn_level1 = (RadioButton) findViewById(R.id.rbtn_contentlist_level1);
		rbtn_level2 = (RadioButton) findViewById(R.id.rbtn_contentlist_level2);
		rbtn_level3 = (RadioButton) findViewById(R.id.rbtn_contentlist_level3);
		rbtn_level4 = (RadioButton) findViewById(R.id.rbtn_contentlist_level4);
		rbtn_level5 = (RadioButton) findViewById(R.id.rbtn_contentlist_level5);

		rbtn_level1.setOnClickListener(rbtn_listener);
		rbtn_level2.setOnClickListener(rbtn_listener);
		rbtn_level3.setOnClickListener(rbtn_listener);
		rbtn_level4.setOnClickListener(rbtn_listener);
		rbtn_level5.setOnClickListener(rbtn_listener);

		rbtnArray.add(rbtn_level1);
		rbtnArray.add(rbtn_level2);
		rbtnArray.add(rbtn_level3);
		rbtnArray.add(rbtn_level4);
		rbtnArray.add(rbtn_level5);

		// Level 1 is preselected and previousLevel is set to 1 before the first load, so tapping
		// level 1 right away only recolours the buttons and does not reload.
		rbtn_level1.setChecked(true);
		setRbtnTextColor(0);
		// Shared static value in Const, updated again on every level tap.
		Const.SEARCH_LEVEL_FROMINDEX = 1;
		previousLevel = 1;

		changeLangReceiver = new ChangeLangReceiver();
		// Both receivers are registered here and unregistered in onDestroy; the two must stay
		// paired.
		registerReceiver(changeLangReceiver, getIntentFilter());
		
		refreshReceiver = new RefreshReceiver();
		registerReceiver(refreshReceiver, Utils.getRefreshIntentFilter());

		getMoreData(
				PrefsUtil.getLangIndex(this),
				previousLevel,
				Const.ACTION_RELOAD);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unregisters the receivers registered in onCreate, so broadcasts stop triggering loads
		// after the activity is destroyed.
		unregisterReceiver(changeLangReceiver);
		unregisterReceiver(refreshReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Rows carry their ItemDetail as a view tag.
		ItemDetail itemDetail = (ItemDetail) view.getTag(R.id.tagkey_itemDetail);
		if (itemDetail == null) return; // the footer row has no item
		
		LogUtil.d(TAG, "被点击的是：" + itemDetail.toString());

		Intent i_goDictationDetail = new Intent(this, DictationDetail.class);

		Bundle bundle = new Bundle();
		bundle.putSerializable(Const.BUNDLE_ITEM_DETAIL, itemDetail);

		i_goDictationDetail.putExtras(bundle);
		startActivity(i_goDictationDetail);
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (RegConst.getIsLogin()) {
			// The login entry's title is set again on every opening so it follows the current login
			// state.
			menu.findItem(Const.MENU_LOGIN).setTitle(getString(R.string.menu_logout));
		} else {
			menu.findItem(Const.MENU_LOGIN).setTitle(getString(R.string.menu_login));
		}
		return super.onMenuOpened(featureId, menu);
	}
	
	/**
	 * 执行网络请求获取更多数据
	 * 
	 * @param langIndex - 语言
	 * @param level - 难度
	 * @param _action - 拉取数据或加载更多
	 */
	private void getMoreData(int langIndex, int level, String _action) {
		// Must be set before the task starts, because doInBackground and onPostExecute read this
		// field to decide how to fetch and how to show the result.
		this.action = _action;
		if (this.action.equals(Const.ACTION_RELOAD)) {
			// Reload restarts at page 1; next-page adds one, and onPostExecute takes one off again
			// on a null result. Example: page 1 loaded, footer tap asks for 2, no network gives
			// null, page goes back to 1, so the next tap asks for 2 again.
			page = 1;
			if (itemDetailAdapter != null) {
				itemDetailAdapter.clear();
			}
			showLoadingView();
		} else if (this.action.equals(Const.ACTION_NEXTPAGE)) {
			page++;
		}

		previousLang = langIndex;
		previousLevel = level;
		if (getHotListTask != null) {
			// cancel(true) also interrupts the old task's background work.
			getHotListTask.cancel(true);
		}
		getHotListTask = new GetHotListTask();
		// langIndex indexes Const.langParams directly, so it must be a valid index into that
		// array; the three strings are unpacked by position in doInBackground.
		getHotListTask.execute(new String[] { Const.langParams[langIndex],
				Integer.toString(level),
				Integer.toString(page) });
	}

	private void showLoadingView() {
		pb.setVisibility(View.VISIBLE);
		hotListView.setVisibility(View.GONE);
		ll_empty.setVisibility(View.GONE);
		// The footer is added at most once, and only if the network is up at reload time;
		// onPostExecute removes it when a page is short.
		if (hotListView.getFooterViewsCount() == 0 && Utils.isNetwork(this)) {
			hotListView.addFooterView(v_getMoreDataView);
		}
	}

	/**
	 * 设置ListView的Adapter
	 * 
	 * @param itemList - 传递给Adapter的列表数据
	 */
	private void setAdapter(List<ItemDetail> itemList) {
		// A new adapter is built for each full list instead of refilling the old one.
		itemDetailAdapter = new ItemDetailAdapter(this, itemList, hotListView);
		setListAdapter(itemDetailAdapter);
	}

	/**
	 * 获取语种切换广播的IntentFilter
	 * 
	 * @return IntentFilter
	 */
	private IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Const.ACTION_LANGS_CHANGE);
		return intentFilter;
	}

	/**
	 * 监听难度Radio点击事件
	 */
	private View.OnClickListener rbtn_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every case follows the same pattern: store the level, recolour the buttons, and
			// reload only if the level changed. Tapping the level already selected only recolours.
			switch (v.getId()) {
			case R.id.rbtn_contentlist_level1:
				Const.SEARCH_LEVEL_FROMINDEX = 1;
				setRbtnTextColor(0);
				if (previousLevel != 1) {
					getMoreData(
							previousLang, 
							1, 
							Const.ACTION_RELOAD);
				}
				break;
			case R.id.rbtn_contentlist_level2:
				Const.SEARCH_LEVEL_FROMINDEX = 2;
				setRbtnTextColor(1);
				if (previousLevel != 2) {
					getMoreData(
							previousLang, 
							2, 
							Const.ACTION_RELOAD);
				}
				break;
			case R.id.rbtn_contentlist_level3:
				Const.SEARCH_LEVEL_FROMINDEX = 3;
				setRbtnTextColor(2);
				if (previousLevel != 3) {
					getMoreData(
							previousLang, 
							3, 
							Const.ACTION_RELOAD);
				}
				break;
			case R.id.rbtn_contentlist_level4:
				Const.SEARCH_LEVEL_FROMINDEX = 4;
				setRbtnTextColor(3);
				if (previousLevel != 4) {
					getMoreData(
							previousLang, 
							4, 
							Const.ACTION_RELOAD);
				}
				break;
			case R.id.rbtn_contentlist_level5:
				Const.SEARCH_LEVEL_FROMINDEX = 5;
				setRbtnTextColor(4);
				if (previousLevel != 5) {
					getMoreData(
							previousLang, 
							5, 
							Const.ACTION_RELOAD);
				}
				break;
			default:
				break;
			}
		}
	};

	class GetHotListTask extends AsyncTask<String, Void, List<ItemDetail>> {

		/**
		 * Sends language, level and page as query parameters; the JsonProvider result may be null,
		 * and callers check for that.
		 */
		private List<ItemDetail> queryNetData(String lang, String level, String page) {
			Map<String, String> queryParams = new HashMap<String, String>();
			queryParams.put("Lang", lang);
			queryParams.put("level", level);
			queryParams.put("page", page);
			
			return JsonProvider.getItemData(
					"http://api.dictation.example/listen/api/Mobile.ashx/?op=GetListenList", queryParams);
		}
		
		@Override
		protected List<ItemDetail> doInBackground(String... params) {
			List<ItemDetail> result = new ArrayList<ItemDetail>();
			// Any other number of arguments yields null, which onPostExecute treats like a failed
			// fetch.
			if (params.length == 3) {
				String lang = params[0];
				String level = params[1];
				String page = params[2];
				// On reload with no network the task returns null. isUseNet is set to 0 only when
				// this happens while it is still -1, and set to 1 once any reload returns at least
				// one item. Next-page requests never change it.
				if (action.equals(Const.ACTION_RELOAD)) { // 拉取
					if (isUseNet == -1) {
						if (!Utils.isNetwork(HotList.this)) {
							isUseNet = 0;
							return null;
						}
						
						result = queryNetData(lang, level, page);
						
						if (result != null) {
							if (result.size() != 0) {
								isUseNet = 1;
							}
						}
					} else {
						if (!Utils.isNetwork(HotList.this)) {
							return null;
						}
						
						result = queryNetData(lang, level, page);
						
						if (result != null) {
							if (result.size() != 0) {
								isUseNet = 1;
							}
						}
					}
				} else if (action.equals(Const.ACTION_NEXTPAGE)) { // 更多
					if (!Utils.isNetwork(HotList.this)) {
						// The toast is sent as a broadcast because this code runs on the
						// background thread.
						Utils.sendToastBroadcast(HotList.this, R.string.no_network, Toast.LENGTH_SHORT);
						return null;
					}
					
					result = queryNetData(lang, level, page);
				}
				return result;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(List<ItemDetail> result) {
			
			// Both spinners are hidden and the footer button restored for every result before
			// deciding what to show.
			pb.setVisibility(View.GONE);
			pb_getMore_progress.setVisibility(View.GONE);
			btn_getMore.setVisibility(View.VISIBLE);
			
			if (action.equals(Const.ACTION_RELOAD)) {
				if (result != null && result.size() != 0) {
					hotListView.setVisibility(View.VISIBLE);
					if (itemDetailAdapter != null) {
						itemDetailAdapter.clear();
					}
					setAdapter(result);
				} else {
					// The empty view appears only if nothing is already listed. A null result (no
					// network or failed fetch) shows no_data with retry; an empty list shows
					// no_data_from_net without retry.
					if (itemDetailAdapter == null || itemDetailAdapter.getCount() == 0) {
						tv_empty.setText(R.string.no_data);
						btn_retry.setVisibility(View.VISIBLE);
						if (result != null && result.size() == 0) {
							tv_empty.setText(R.string.no_data_from_net);
							btn_retry.setVisibility(View.GONE);
						}
						ll_empty.setVisibility(View.VISIBLE);
					}
				}
			} else if (action.equals(Const.ACTION_NEXTPAGE)) {
				if (result != null) {
					hotListView.setVisibility(View.VISIBLE);
					// Rows are appended only when an adapter exists and a reload has already
					// returned data; otherwise the page becomes the whole list.
					if (itemDetailAdapter != null && isUseNet == 1) {
						for (ItemDetail item : result) {
							itemDetailAdapter.add(item);
						}
						// A page of fewer than 10 items is taken as the last one, so the footer is
						// removed; for example, 7 items removes it and 10 keeps it.
						if (result.size() < 10) {
							hotListView.removeFooterView(v_getMoreDataView);
						}
						itemDetailAdapter.notifyDataSetChanged();
					} else {
						setAdapter(result);
					}
				} else {
					page--; // the page that failed is asked for again on the next tap
				}
			}

			// Shared flag in Const, cleared after every task that finishes.
			Const.isRefresh = false;
		}
	}

	class ChangeLangReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Falls back to language index 1 when the broadcast carries no extra.
			int langs = intent.getIntExtra(Const.LANGS_CHANGE_EXTRA_LANGS, 1);
			getMoreData(
					langs,     
					previousLevel, 
					Const.ACTION_RELOAD);		
		}
	}
	
	class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			getMoreData(
					PrefsUtil.getLangIndex(HotList.this),     
					previousLevel, 
					Const.ACTION_RELOAD);		
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * index counts from 0 in rbtnArray order, so level n uses index n-1; the chosen button turns
	 * white and the others black.
	 */
	private void setRbtnTextColor(int index) {
		for (int i = 0; i < rbtnArray.size(); i++) {
			if (i == index) {
				rbtnArray.get(i).setTextColor(res.getColor(R.color.white));
			} else {
				rbtnArray.get(i).setTextColor(res.getColor(R.color.black));
			}
		}
	}
	
}
