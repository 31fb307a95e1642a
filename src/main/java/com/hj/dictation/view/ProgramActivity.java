/*
 * Shows a paged list of programs, filtered by language and difficulty level and loaded from a web
 * service, and opens a detail screen when a row is tapped. Every load goes through getMoreData,
 * which sets the shared page, language, level and action fields and then starts one
 * GetProgramListTask. The task fetches in the background, and onPostExecute either replaces the
 * list or appends a page. Level radio buttons, the retry button, the footer "more" button and two
 * broadcast receivers all trigger loads. The receivers are registered in onCreate and unregistered
 * in onDestroy, so they only act while the activity exists.
 */
package com.hj.dictation.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.dictation.bean.Program;
import com.hj.dictation.data.ProgramAdapter;
import com.hj.dictation.json.JsonProvider;
import com.hj.dictation_news.R;
import com.hj.utils.Const;
import com.hj.utils.LogUtil;
import com.hj.utils.PrefsUtil;
import com.hj.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgramActivity extends BaseListActivity {
	private static final String TAG = "ProgramActivity";
	private ListView programListView;

	private ProgramAdapter programAdapter;

	private Button btn_retry;
	private LinearLayout ll_empty;
	private TextView tv_empty;
	private ProgressBar pb;
	/**
	 * Page number sent to the server. A reload sets it to 1 and each next-page request adds one. A
	 * failed next page takes it back, so the next tap asks for the same page again.
	 */
	private int page = 0;
	/**
	 * Language index and level of the last request, reused by next-page and level taps. The level
	 * stays -1 until a level button is tapped, so the first load sends "-1" as the level.
	 */
	private int previousLang = -1;
	private int previousLevel = -1;
	private BroadcastReceiver changeLangReceiver, refreshReceiver;

	/**
	 * Which kind of request is current. The background task and onPostExecute read this field to
	 * choose between replacing and appending.
	 */
	private String action = Const.ACTION_RELOAD;
	private GetProgramListTask getProgramListTask;
	private View v_getMoreDataView;
	private ProgressBar pb_getMore_progress;
	private Button btn_getMore;
	/**
	 * This is -1 until the first reload runs, and 0 if that first reload found no network. It
	 * becomes 1 once any reload returns a non-empty list, and onPostExecute appends a next page
	 * only when it is 1.
	 */
	private int isUseNet = -1;
	private Resources res;
	private LinearLayout ll_difftab;
	private RadioButton rbtn_level1;
	private RadioButton rbtn_level2;
	private RadioButton rbtn_level3;
	private RadioButton rbtn_level4;
	private RadioButton rbtn_level5;
	private List<RadioButton> rbtnArray = new ArrayList<RadioButton>();

	public interface ReloadDrawable {
		public void setDrawable(Drawable d);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_list);

		initView();

		setListener();

		// Each receiver registered here has its matching unregister in onDestroy; the two must
		// stay paired.
		changeLangReceiver = new ChangeLangReceiver();
		registerReceiver(changeLangReceiver, getIntentFilter());
		refreshReceiver = new RefreshReceiver();
		registerReceiver(refreshReceiver, Utils.getRefreshIntentFilter());

		// The initial load uses the stored language and the unset level -1.
		getMoreData(PrefsUtil.getLangIndex(ProgramActivity.this), previousLevel, Const.ACTION_RELOAD);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(changeLangReceiver);
		unregisterReceiver(refreshReceiver);
	}

	private void initView() {
		programListView = getListView();
		// A transparent hint stops the list from drawing a solid background while scrolling.
		programListView.setCacheColorHint(Color.TRANSPARENT);
		programListView.setFooterDividersEnabled(false);
		pb = (ProgressBar) findViewById(R.id.pb_listpb);
		ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
		tv_empty = (TextView) findViewById(R.id.tv_empty);
		btn_retry = (Button) findViewById(R.id.btn_list_retry);
		btn_retry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				getMoreData(PrefsUtil.getLangIndex(ProgramActivity.this), previousLevel, Const.ACTION_RELOAD);

			}
		});

		// The footer is inflated once and reused. showLoadingView adds it back only when the list
		// has no footer, so it is never attached twice.
		v_getMoreDataView = LayoutInflater.from(this).inflate(R.layout.footview_more_data, null);
		pb_getMore_progress = (ProgressBar) v_getMoreDataView.findViewById(R.id.pb_footview_progress);
		btn_getMore = (Button) v_getMoreDataView.findViewById(R.id.btn_footview_getMoreData);

		btn_getMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A progress bar replaces the button until onPostExecute, which restores the
				// button whatever the result.
				pb_getMore_progress.setVisibility(View.VISIBLE);
				btn_getMore.setVisibility(View.GONE);
				getMoreData(previousLang, previousLevel, Const.ACTION_NEXTPAGE);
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

		// Level 1 starts selected; index 0 in setRbtnTextColor stands for level 1.
		rbtn_level1.setChecked(true);
		setRbtnTextColor(0);
	}

	/**
	 * Button N loads level N and colours index N-1. Tapping the level already loaded only
	 * recolours, so no request is repeated: tapping level 3 while previousLevel is 3 sends
	 * nothing.
	 */
	private View.OnClickListener rbtn_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rbtn_contentlist_level1:
				setRbtnTextColor(0);
				if (previousLevel != 1)
					getMoreData(previousLang, 1, Const.ACTION_RELOAD);
				break;
			case R.id.rbtn_contentlist_level2:
				setRbtnTextColor(1);
				if (previousLevel != 2)
					getMoreData(previousLang, 2, Const.ACTION_RELOAD);
				break;
			case R.id.rbtn_contentlist_level3:
				setRbtnTextColor(2);
				if (previousLevel != 3)
					getMoreData(previousLang, 3, Const.ACTION_RELOAD);
				break;
			case R.id.rbtn_contentlist_level4:
				setRbtnTextColor(3);
				if (previousLevel != 4)
					getMoreData(previousLang, 4, Const.ACTION_RELOAD);
				break;
			case R.id.rbtn_contentlist_level5:
				setRbtnTextColor(4);
				if (previousLevel != 5)
					getMoreData(previousLang, 5, Const.ACTION_RELOAD);
				break;

			default:
				break;
			}
		}
	};

	private void setListener() {
		programListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows carry their Program under tagkey_itemDetail, and a row without one is
				// ignored.
				Program program = (Program) view.getTag(R.id.tagkey_itemDetail);
				if (program == null) return; // the footer row has no program
				Bitmap logoBitmap = null;
				// The logo bitmap is read from the image view's tag. If the lookup or cast fails,
				// the error is logged and a null bitmap is passed on, so the detail screen still
				// opens.
				try {
					logoBitmap = (Bitmap) ((ImageView) view.findViewById(R.id.iv_item_programImg)).getTag(R.id.tagkey_logo);
				}catch (Exception e) {
					LogUtil.e(TAG, e.toString());
				}
				Intent i_goProgramDetail = new Intent(ProgramActivity.this, ProgramDetail.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable(Const.BUNDLE_ITEM_DETAIL, program);
				bundle.putParcelable(Const.BUNDLE_ITEM_BITMAP, logoBitmap);
				bundle.putInt(Const.BUNDLE_ITEM_SHOWINDEX, 1);
				i_goProgramDetail.putExtras(bundle);
				startActivity(i_goProgramDetail);
			}
		});
	}

	private void setAdapter(List<Program> proList) {
		// A new adapter replaces the old one rather than reusing it.
		programAdapter = new ProgramAdapter(this, proList, programListView);
		setListAdapter(programAdapter);
	}

	/**
	 * @param langIndex
	 * @param level
	 * @param _action
	 *            Const.ACTION_RELOAD or Const.ACTION_NEXTPAGE
	 */
	private void getMoreData(int langIndex, int level, String _action) {
		// A reload resets to page 1, empties the current rows and shows the spinner. A next page
		// only advances the counter and leaves the rows visible. Any other action string changes
		// neither.
		action = _action;
		if (action.equals(Const.ACTION_RELOAD)) {
			page = 1;
			if (programAdapter != null)
				programAdapter.clear();
			showLoadingView();
		} else if (action.equals(Const.ACTION_NEXTPAGE)) {
			page++;
		}
		previousLang = langIndex;
		previousLevel = level;
		// The task reads the action field when it runs, not the value passed here, so a newer call
		// cancels an older task still in flight, and only the newest result is shown.
		if (getProgramListTask != null)
			getProgramListTask.cancel(true);
		getProgramListTask = new GetProgramListTask();
		// langIndex must be a valid index into Const.langParams, or this throws. Level and page go
		// as strings; for example, the third page of level 2 sends {lang, "2", "3"}.
		getProgramListTask.execute(new String[] { Const.langParams[langIndex], Integer.toString(level), Integer.toString(page) });
	}

	class GetProgramListTask extends AsyncTask<String, Void, List<Program>> {

		@Override
		protected List<Program> doInBackground(String... params) {
			List<Program> result = null;
			List<Program> dataList = new ArrayList<Program>();
			// Anything other than three parameters yields null, which is treated as a failed load.
			if (params.length == 3) {
				String lang = params[0];
				String level = params[1];
				String page = params[2];
				// On a reload, no network returns null without calling the server, and the very
				// first such case records isUseNet as 0. A non-empty answer sets isUseNet to 1,
				// while an empty one leaves it unchanged.
				if (action.equals(Const.ACTION_RELOAD)) {
					if (isUseNet == -1) {
						if (!Utils.isNetwork(ProgramActivity.this)) {
							isUseNet = 0;
							return result;
						}
						dataList = queryNetData(lang, level, page);
						if (null != dataList && dataList.size() != 0) {
							isUseNet = 1;
						}
					} else {
						if (!Utils.isNetwork(ProgramActivity.this)) {
							return result;
						}
						dataList = queryNetData(lang, level, page);
						if (null != dataList && dataList.size() != 0) {
							isUseNet = 1;
						}
					}
				} else if (action.equals(Const.ACTION_NEXTPAGE)) {
					// For a next page, no network is reported through a toast broadcast and
					// returns null, which makes onPostExecute step the page back.
					if (!Utils.isNetwork(ProgramActivity.this)) {
						Utils.sendToastBroadcast(ProgramActivity.this, R.string.no_network, Toast.LENGTH_SHORT);
						return result;
					}
					dataList = queryNetData(lang, level, page);
				}
				// An empty list is returned as it is, distinct from null, so onPostExecute can
				// tell "server had none" from "no answer".
				result = dataList;
			}
			return result;
		}

		/**
		 * Sends language, level and page as query parameters under the keys Lang, level and page.
		 */
		private List<Program> queryNetData(String lang, String level, String page) {
			Map<String, String> queryParams = new HashMap<String, String>();
			queryParams.put("Lang", lang);
			queryParams.put("level", level);
			queryParams.put("page", page);
			return JsonProvider.getProgramData("http://api.dictation.example/listen/api/Mobile.ashx/?op=GetMenuList", queryParams);
		}

		@Override
		protected void onPostExecute(List<Program> result) {

			// The spinners are hidden and the more button restored for every outcome, before the
			// action is checked.
			pb_getMore_progress.setVisibility(View.GONE);
			btn_getMore.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
			if (action.equals(Const.ACTION_RELOAD)) {
				if (null != result && result.size() != 0) {
					programListView.setVisibility(View.VISIBLE);
					if (programAdapter != null)
						programAdapter.clear();
					setAdapter(result);
					// Fewer than 10 rows is taken as the last page: 7 rows removes the more
					// footer, while 10 keeps it.
					if (result.size() < 10) {
						if (programListView.getFooterViewsCount() == 1)
							programListView.removeFooterView(v_getMoreDataView);
					}
				} else if (null == programAdapter || programAdapter.getCount() == 0) {
					// As on the hot list: no answer offers retry, an empty answer says the server has none.
					tv_empty.setText(null == result ? R.string.no_data : R.string.no_data_from_net);
					btn_retry.setVisibility(null == result ? View.VISIBLE : View.GONE);
					ll_empty.setVisibility(View.VISIBLE);
				}
			} else if (action.equals(Const.ACTION_NEXTPAGE)) {
				if (null != result) {
					programListView.setVisibility(View.VISIBLE);
					// Rows are appended to the existing adapter only after a reload has succeeded
					// from the network. Otherwise this page becomes the whole list through a new
					// adapter.
					if (programAdapter != null && isUseNet == 1) {
						for (Program mProgram : result) {
							programAdapter.add(mProgram);
						}
						if (result.size() < 10)
							programListView.removeFooterView(v_getMoreDataView);
						programAdapter.notifyDataSetChanged();
					} else
						setAdapter(result);
				} else
					page--; // the page that failed is asked for again on the next tap
			}
			// Cleared after every result, success or failure.
			Const.isRefresh = false;
		}

	}

	class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A refresh reloads from page 1, with the stored language and the current level.
			getMoreData(PrefsUtil.getLangIndex(ProgramActivity.this), previousLevel, Const.ACTION_RELOAD);
		}

	}

	class ChangeLangReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra falls back to language index 1.
			int langs = intent.getIntExtra(Const.LANGS_CHANGE_EXTRA_LANGS, 1);
			getMoreData(langs, previousLevel, Const.ACTION_RELOAD);
		}
	}

	/**
	 * Hides the list and the empty message while a reload runs, and puts the more footer back if
	 * an earlier short result removed it.
	 */
	private void showLoadingView() {
		pb.setVisibility(View.VISIBLE);
		programListView.setVisibility(View.GONE);
		ll_empty.setVisibility(View.GONE);
		if (programListView.getFooterViewsCount() == 0) {
			programListView.addFooterView(v_getMoreDataView);
		}
	}

	/**
	 * Only language-change broadcasts match this filter.
	 */
	private IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Const.ACTION_LANGS_CHANGE);
		return intentFilter;
	}
	
	/**
	 * Colours the button at index white and all others black; indexes 0 to 4 stand for levels 1 to
	 * 5.
	 */
	private void setRbtnTextColor(int index) {
		for (int i = 0; i < rbtnArray.size(); i++) {
			if (i==index) 
				rbtnArray.get(i).setTextColor(res.getColor(R.color.white));
			else
				rbtnArray.get(i).setTextColor(res.getColor(R.color.black));
		}	
	}

	/**
	 * Every key is passed on to the base class unchanged.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
