/*
 * Shows one program's detail screen: a header with name, level and logo, a summary tab and a paged
 * episode list, plus a subscribe button. onCreate reads the Program from the intent, binds views,
 * fills the header and starts the first page load; the order matters because later steps use the
 * program and the bound views. GetMenuListTask fetches pages into the shared page, isAsc and
 * itemDetailAdapter state, and its first result also fills a short latest-updates list.
 * GetSubStatus and Subscriptions read and change subscription state on a background thread, and
 * subHandler switches the button and its progress bar on the main thread.
 */
package com.hj.dictation.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hj.dictation.bean.ItemDetail;
import com.hj.dictation.bean.Program;
import com.hj.dictation.data.ItemDetailAdapter;
import com.hj.dictation.data.OnDialogButtonClick;
import com.hj.dictation.json.JsonProvider;
import com.hj.dictation_news.R;
import com.hj.utils.AsyncImageLoader;
import com.hj.utils.Const;
import com.hj.utils.HttpUtil;
import com.hj.utils.ImgUtil;
import com.hj.utils.LogUtil;
import com.hj.utils.StringUtil;
import com.hj.utils.Utils;
import com.quavivik.widget.registration.Login;
import com.quavivik.widget.registration.RegConst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 节目详情界面
 */
public class ProgramDetail extends BaseListActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = "ProgramDetail";

	/** 声明本级界面要用到的UI变量 */
	private ImageButton ibtn_ab_up;
	private ImageView iv_logo;
	private TextView tv_name;
	private TextView tv_diff;
	private Button btn_subsc;
	private ProgressBar pb_loadSubStatus;
	private TextView tv_summary;
	private TextView tv_summaryDetail;
	private TextView tv_list;
	private RelativeLayout rl_listArea;// 列表区域
	private RelativeLayout rl_detailArea;// 简介区域
	private RadioGroup rg_order;// 排序方式
	private RadioButton rbtn_asc;// 正序
	private RadioButton rbtn_desc;// 倒叙
	private ProgressBar pb_loadList;
	private LinearLayout ll_empty;
	private Button btn_retry;

	private ListView proLatestList;//最新更新列表
	private ListView proListenList;//课程列表
	private LinearLayout ll_latestArea;//最新更新列表区域容器
	private ProgressBar pb_loadLatestList;//加载最新更新列表等待图标
	/**
	 * Maximum number of rows copied from the first loaded page into the latest-updates list.
	 */
	private int latestItemCount = 3;//最新更新区域显示课程的个数
	private View v_getMoreDataView;// 自定义footView布局
	private ProgressBar pb_getMore_progress = null;
	private Button btn_getMore = null;// 加载更多按钮
	private Button btn_GotoList = null;// 查看全部

	/** 声明业务逻辑需要的变量 */
	private ItemDetailAdapter itemDetailAdapter;
	private ItemDetailAdapter latestListAdapter;//最新更新列表的adapter
	private Program program;
	/** 请求参数：是否正序 */
	private String isAsc = "false";
	/** 请求参数：第n页 */
	private int page = 0;
	/**
	 * Only the newest list task is kept; getMoreData cancels the previous one before starting
	 * another, so a slow response for an old page or sort order cannot land in the list.
	 */
	private GetMenuListTask getMenuListTask;// 正在加载的列表任务，新的加载开始时取消
	/** 上一个界面传递过来的选择 */
	private int showIndex = 1;
	/** 最新更新列表是否以加载 */
	private boolean latestListLoaded = false;

	/**
	 * 与订阅按钮有关的Handler，用于控制订阅按钮的显示状态
	 */
	private Handler subHandler = new Handler() {
		// The Handler is built while the activity is constructed on the main thread, so it is tied
		// to the main Looper; the background tasks send these codes from doInBackground and the
		// view changes still run on the UI thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 隐藏按钮显示进度条
			case 0:
				btn_subsc.setVisibility(View.GONE);
				pb_loadSubStatus.setVisibility(View.VISIBLE);
				break;
			// 显示按钮隐藏进度条
			case 1:
				btn_subsc.setVisibility(View.VISIBLE);
				pb_loadSubStatus.setVisibility(View.GONE);
				break;
			// 显示进度条
			case 2:
				pb_loadSubStatus.setVisibility(View.VISIBLE);
				break;
			// 隐藏进度条
			case 3:
				pb_loadSubStatus.setVisibility(View.GONE);
				break;
			// 清空列表数据
			case 4:
				if (itemDetailAdapter != null) {
					itemDetailAdapter.clear();
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.program_detail);
		// Must run first: initData, getMoreData and initSubButton all dereference program, and
		// initView must bind the views before initData and setListener use them.
		getIntentData();
		initView();
		initData();
		setListener();
		// A reload sets page to 1, shows the loading view and starts the first GetMenuListTask.
		getMoreData(true);
		initSubButton();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 进入课程详情页获取传递过来的值
	 * 
	 * @see #initView()
	 */
	private void getIntentData() {
		// Extras are required here: program must be present, and Bundle.getInt returns 0 when the
		// showIndex key is absent, which opens the list tab instead of the summary.
		Bundle bundle = getIntent().getExtras();
		program = (Program) bundle.getSerializable(Const.BUNDLE_ITEM_DETAIL);
		showIndex = bundle.getInt(Const.BUNDLE_ITEM_SHOWINDEX);
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		// top区域的相关控件
		ibtn_ab_up = (ImageButton) findViewById(R.id.ibtn_ab_up);
		iv_logo = (ImageView) findViewById(R.id.iv_proDetail_logo);
		tv_name = (TextView) findViewById(R.id.tv_proDetail_proName);
		tv_diff = (TextView) findViewById(R.id.tv_proDetail_proDiff);
		btn_subsc = (Button) findViewById(R.id.btn_proDetail_subscriptions);
		pb_loadSubStatus = (ProgressBar) findViewById(R.id.pb_proDetail_loadSubStatus);

		// content区域的相关控件
		tv_summary = (TextView) findViewById(R.id.tv_proDetail_summary);
		tv_summaryDetail = (TextView) findViewById(R.id.tv_proDetail_summaryDetail);
		tv_list = (TextView) findViewById(R.id.tv_proDetail_list);
		rl_listArea = (RelativeLayout) findViewById(R.id.rl_proDetail_listArea);
		rl_detailArea = (RelativeLayout) findViewById(R.id.rl_proDetail_detailArea);

		pb_loadList = (ProgressBar) findViewById(R.id.pb_proDetail_loadingList);
		ll_empty = (LinearLayout) findViewById(R.id.ll_proDetail_empty);
		btn_retry = (Button) findViewById(R.id.btn_proDetail_retry);
		btn_retry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				page = 0;
				// getMoreData(true) resets page to 1 itself, so the retry always restarts from the
				// first page with the loading view shown.
				getMoreData(true);
			}
		});

		rg_order = (RadioGroup) findViewById(R.id.rg_proDetail_order);

		rbtn_asc = (RadioButton) findViewById(R.id.rbtn_proDetail_asc);
		rbtn_desc = (RadioButton) findViewById(R.id.rbtn_proDetail_desc);
		rbtn_asc.setOnClickListener(this);
		rbtn_desc.setOnClickListener(this);
		// Descending is checked at start to match the initial isAsc value of "false"; index 0 of
		// setTextColor highlights the descending button.
		rbtn_desc.setChecked(true);
		setTextColor(0);

		proListenList = getListView();
		proLatestList = (ListView) findViewById(R.id.lv_proDetail_latest);
		ll_latestArea = (LinearLayout) findViewById(R.id.ll_proDetail_latestListAre);
		pb_loadLatestList = (ProgressBar) findViewById(R.id.pb_proDetail_loadingLatestList);

		// The footer is inflated once and reused; showLoadingView adds it again and the list code
		// removes it when no further page exists.
		v_getMoreDataView = LayoutInflater.from(this).inflate(R.layout.footview_more_data, null);
		pb_getMore_progress = (ProgressBar) v_getMoreDataView.findViewById(R.id.pb_footview_progress);
		btn_getMore = (Button) v_getMoreDataView.findViewById(R.id.btn_footview_getMoreData);
		btn_getMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The spinner replaces the button while loading; GetMenuListTask.onPostExecute
				// hides the spinner and shows the button again.
				pb_getMore_progress.setVisibility(View.VISIBLE);
				btn_getMore.setVisibility(View.GONE);
				getMoreData(false);
			}
		});

		// This lookup searches the activity layout. The inflated footer is not attached until
		// showLoadingView runs, so this is a separate button with the same id, used to jump to the
		// list tab.
		btn_GotoList = (Button) findViewById(R.id.btn_footview_getMoreData);
		btn_GotoList.setVisibility(View.VISIBLE);
		btn_GotoList.setText(getText(R.string.button_more));
		btn_GotoList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeDisplayContent(0);
			}
		});
	}

	/**
	 * 填充数据
	 */
	private void initData() {
		// top区域数据更新
		tv_name.setText(program.getName());
		// levelToDiff maps the program level to a string resource id, which is appended to the
		// level title text.
		tv_diff.setText(getText(R.string.title_level).toString() + getText(StringUtil.levelToDiff(program.getLevel())).toString());
		// content区域数据更新
		tv_summaryDetail.setText(program.getSummary());
		// 0 selects the list tab and 1 the summary tab; any other value leaves both areas as the
		// layout defines them.
		changeDisplayContent(showIndex);

		// The default logo stays in place if the async load produces no bitmap.
		iv_logo.setImageResource(R.drawable.logo_default);
		AsyncImageLoader imageLoader = new AsyncImageLoader();
		imageLoader.loadDrawable(program.getLogo(), new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				Bitmap bitmap = ImgUtil.drawableToBitmap(imageDrawable);
				if (bitmap != null) {
					iv_logo.setImageBitmap(bitmap);
				}
			}
		});

	}

	private void setListener() {
		btn_subsc.setOnClickListener(this);
		tv_list.setOnClickListener(this);
		tv_summary.setOnClickListener(this);
		ibtn_ab_up.setOnClickListener(this);
		// Both lists share onItemClick, which reads the ItemDetail from the tapped row's tag.
		proListenList.setOnItemClickListener(this);
		proLatestList.setOnItemClickListener(this);
	}

	/**
	 * 加载更多数据
	 * 
	 * @see GetMenuListTask
	 * @param isReload
	 */
	private void getMoreData(boolean isReload) {
		// Example: a reload sets page to 1; each "more" click then raises it to 2, 3 and so on,
		// and onPostExecute lowers it by one again when that page could not be fetched.
		if (isReload) {
			page = 1;
			showLoadingView();
			if (itemDetailAdapter != null) {
				itemDetailAdapter.clear();
			}
		} else {
			page++;
		}
		// cancel(true) makes AsyncTask skip onPostExecute for the old task, so only the newest
		// task updates the views.
		if (getMenuListTask != null) {
			getMenuListTask.cancel(true);
		}
		getMenuListTask = new GetMenuListTask();
		// The argument order (id, page, sort flag) must match the three positions read in
		// doInBackground, which returns null for any other count.
		getMenuListTask.execute(program.getId(), Integer.toString(page), isAsc);
	}

	/**
	 * 初始化订阅按钮状态
	 * 
	 * @see GetSubStatus
	 */
	private void initSubButton() {
		// A logged-in user gets the real status from the server; otherwise the button simply
		// offers to subscribe.
		if (RegConst.isLogin) {
			new GetSubStatus().execute(RegConst.userId, program.getId());
		} else {
			btn_subsc.setText(R.string.subscriptions);
			btn_subsc.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 显示登录对话窗口
	 */
	private void showLoginDialog() {
		Login login = new Login(this);
		login.setLoginListener(new Login.LoginCompleteListener() {

			@Override
			public void loginSuccess() {
				Utils.sendLoginBroadcast(ProgramDetail.this);
				// After a successful login the button state is queried again for the new user.
				initSubButton();
			}

			@Override
			public void logoutSuccess() {
				Utils.sendLoginBroadcast(ProgramDetail.this);
			}
		});
		login.showLoginDialog();
	}

	/**
	 * 展开加载框
	 * 
	 * @see #proListenList
	 * @see #ll_empty
	 * @see #pb_loadList
	 */
	private void showLoadingView() {
		pb_loadList.setVisibility(View.VISIBLE);
		proListenList.setVisibility(View.GONE);
		ll_empty.setVisibility(View.GONE);

		// A previous load may have removed the footer as the last page, so a reload adds it back
		// once, avoiding a duplicate footer.
		if (proListenList.getFooterViewsCount() == 0) {
			// 在加载更多数据前，先增加加载更多布局
			proListenList.addFooterView(v_getMoreDataView);
		}
	}

	/**
	 * 初始化列表数据
	 * 
	 * @param itemList
	 */
	private void setAdapter(List<ItemDetail> itemList) {
		itemDetailAdapter = new ItemDetailAdapter(ProgramDetail.this, itemList, proListenList);
		setListAdapter(itemDetailAdapter);

		// 小于一页数据时，移出底部view
		if (itemList.size() < 10 && proListenList.getFooterViewsCount() != 0) {
			proListenList.removeFooterView(v_getMoreDataView);
		}
	}

	/**
	 * 设置排序的文字颜色
	 * 
	 * @param index 选中的索引
	 * @see #initView()
	 * @see #onClick(View)
	 */
	private void setTextColor(int index) {
		switch (index) {
		case 0:
			rbtn_desc.setTextColor(getResources().getColor(R.color.white));
			rbtn_asc.setTextColor(getResources().getColor(R.color.black));
			break;
		case 1:
			rbtn_desc.setTextColor(getResources().getColor(R.color.black));
			rbtn_asc.setTextColor(getResources().getColor(R.color.white));
			break;
		default:
			break;
		}
	}

	/**
	 * 设置最新更新列表
	 * @param itemList
	 * @see #setListViewHeightBasedOnChildren(ListView)
	 */
	private void setLatestListAdapter(List<ItemDetail> itemList) {
		List<ItemDetail> tempList = new ArrayList<ItemDetail>();
		try {
			// Rows are copied until latestItemCount is reached or get() runs past the end; with a
			// 2-item list, get(2) throws, the exception is only logged and tempList keeps 2 rows.
			for (int i = 0; i < latestItemCount; i++) {
				tempList.add(itemList.get(i));
			}
		} catch (IndexOutOfBoundsException e) {
			LogUtil.e(TAG, e.toString());
		}

		latestListAdapter = new ItemDetailAdapter(this, tempList, proLatestList);
		proLatestList.setAdapter(latestListAdapter);

		pb_loadLatestList.setVisibility(View.GONE);
		ll_latestArea.setVisibility(View.VISIBLE);

		// Runs after setAdapter so the height can be measured from the rows just attached.
		setListViewHeightBasedOnChildren(proLatestList);
		
		latestListLoaded = true;
	}

	/**
	 * 设置只有N个节目时listView的高度
	 * @param listView
	 */
	private void setListViewHeightBasedOnChildren(ListView listView) {
		// Sizes the list to show every row without scrolling: the measured row heights plus
		// dividers between rows. Example: 3 rows of 60px with a 1px divider give 60*3 + 1*2 =
		// 182px.
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {
			int totalHeight = 0;
			int len = listAdapter.getCount();
			for (int i = 0; i < len; i++) {
				View listItem = listAdapter.getView(i, null, listView);
				// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			totalHeight += (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			params.height = totalHeight;
			listView.setLayoutParams(params);
		}
	}

	/**
	 * 在简介和列表之间进行切换
	 * 
	 * @param index
	 */
	private void changeDisplayContent(int index) {
		// Index 0 shows the list area and the sort options; index 1 shows the summary and hides
		// the sort options, because sorting only applies to the list.
		if (index == 0) {
			tv_summary.setTextColor(getResources().getColor(R.color.item_detail_color));
			tv_list.setTextColor(getResources().getColor(R.color.black));
			tv_summary.setBackgroundDrawable(null);
			tv_list.setBackgroundResource(R.drawable.selected_bg);
			// Setting a background resource can replace the view's padding with the drawable's
			// padding, so the same vertical padding is set on both tabs after every switch.
			tv_summary.setPadding(0, 8, 0, 8);
			tv_list.setPadding(0, 8, 0, 8);
			rg_order.setVisibility(View.VISIBLE);
			rl_detailArea.setVisibility(View.GONE);
			rl_listArea.setVisibility(View.VISIBLE);
		} else if (index == 1) {
			tv_summary.setTextColor(getResources().getColor(R.color.black));
			tv_list.setTextColor(getResources().getColor(R.color.item_detail_color));
			tv_list.setBackgroundDrawable(null);
			tv_summary.setBackgroundResource(R.drawable.selected_bg);
			tv_summary.setPadding(0, 8, 0, 8);
			tv_list.setPadding(0, 8, 0, 8);
			rg_order.setVisibility(View.GONE);
			rl_listArea.setVisibility(View.GONE);
			rl_detailArea.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 订阅或取消订阅
	 * @param isSubscriptions
	 * @see Subscriptions
	 */
	private void subscriptions(boolean isSubscriptions) {
		if (!RegConst.isLogin) {
			Utils.showToastShort(this, R.string.need_login_to_subscripts);
		} else {
			if (Utils.isNetwork(ProgramDetail.this)) {
				// The argument count tells Subscriptions what to do: three values (with user name)
				// subscribe, two unsubscribe.
				if (isSubscriptions) {
					new Subscriptions().execute(RegConst.userId, program.getId(), RegConst.userName);
				} else {
					new Subscriptions().execute(RegConst.userId, program.getId());
				}
			} else {
				Utils.showToastShort(this, R.string.no_network);
			}
		}
	}
	
	/**
	 * 列表条目点击事件的处理
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter stores the ItemDetail as a tag on each row view; a row without that tag is
		// ignored instead of opening an empty detail screen.
		ItemDetail itemDetail = (ItemDetail) view.getTag(R.id.tagkey_itemDetail);
		LogUtil.d(TAG, itemDetail == null ? "ProgramDetail line 157 : itemDetail==null" : itemDetail.toString());
		if (itemDetail == null) return;
		Intent i_goDictationDetail = new Intent(ProgramDetail.this,DictationDetail.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable(Const.BUNDLE_ITEM_DETAIL, itemDetail);
		i_goDictationDetail.putExtras(bundle);
		startActivity(i_goDictationDetail);
	}

	/**
	 * 各UI控件的事件处理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// 返回按钮
		case R.id.ibtn_ab_up:
			finish();
			break;

		// 订阅和取消订阅
		case R.id.btn_proDetail_subscriptions:
			if (RegConst.isLogin) {
				// The action is chosen from the button's current text, which GetSubStatus and
				// Subscriptions set; text that matches neither string does nothing.
				if (btn_subsc.getText().equals(getText(R.string.subscriptions))) {
					subscriptions(true);
				} else if (btn_subsc.getText().equals(getText(R.string.unsubscriptions))) {
					subscriptions(false);
				}
			} else {
				// 未登录，提示需要登录
				Utils.AlertDialog("提示", "订阅节目需要登录", this, new OnDialogButtonClick() {

					@Override
					public void onPositiveButtonClick() {
						showLoginDialog();
					}

					@Override
					public void onNegativeButtonClick() {
					}
				});
			}
			break;

		// 切换布局（list）
		case R.id.tv_proDetail_list:
			changeDisplayContent(0);
			break;

		// 切换布局（summary）
		case R.id.tv_proDetail_summary:
			changeDisplayContent(1);
			break;

		// 排序方式（desc）
		case R.id.rbtn_proDetail_desc:
			// Changing the sort order discards the loaded rows and reloads from page 1 with the
			// new isAsc value.
			isAsc = "false";
			setTextColor(0);
			getMoreData(true);
			break;

		// 排序方式（asc）
		case R.id.rbtn_proDetail_asc:
			isAsc = "true";
			setTextColor(1);
			getMoreData(true);
			break;
		default:
			break;
		}

	}

	// ================以下为异步线程=================//

	/**
	 * 类名称：GetMenuListTask
	 * 类描述：加载更多的异步线程（实际完成分页功能）
	 */
	class GetMenuListTask extends AsyncTask<String, Void, List<ItemDetail>> {
		
		/**
		 * Marks whether the result came from a network request; an empty list from an offline
		 * device must not be read as "no more pages".
		 */
		private boolean isFromNet = false;

		@Override
		protected List<ItemDetail> doInBackground(String... params) {
			List<ItemDetail> itemList = new ArrayList<ItemDetail>();
			// Returns null when the argument count is not three; onPostExecute handles that like a
			// failed page.
			if (params.length != 3) return null;
			String menuId = params[0];
			String page = params[1];
			String isAsc = params[2];
			// When offline, an empty list is returned with isFromNet false, so onPostExecute
			// retries the same page later instead of ending paging.
			if (Utils.isNetwork(ProgramDetail.this)) {
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("page", page);
				requestParams.put("menuid", menuId);
				requestParams.put("isASC", isAsc);
				LogUtil.w(TAG, "POST参数" + requestParams.toString());
				itemList = JsonProvider.getItemData("http://app.example/listen/api/Mobile.ashx/?op=GetMenuListenList2", requestParams);
				isFromNet = true;
			} else {
				isFromNet = false;
			}
			return itemList;
		}

		@Override
		protected void onPostExecute(List<ItemDetail> itemList) {
			// Both the first-load spinner and the footer spinner are reset, since this task serves
			// reloads and "more" clicks alike.
			pb_loadList.setVisibility(View.GONE);
			pb_getMore_progress.setVisibility(View.GONE);
			btn_getMore.setVisibility(View.VISIBLE);
			// Example: with rows already shown, a request for page 3 that comes back empty from
			// the network removes the footer. The same request made offline sets page back to 2,
			// so the next click asks for page 3 again. With no rows at all, the empty view is
			// shown.
			if (itemList == null || itemList.size() == 0) {
				if (itemDetailAdapter == null || itemDetailAdapter.getCount() == 0) {
					ll_empty.setVisibility(View.VISIBLE);	
				} else if (itemList == null || !isFromNet) {
					page--;// 这一页没取到，下次再取同一页
				} else {
					proListenList.removeFooterView(v_getMoreDataView);// 已无更多
				}
			} else {
				proListenList.setVisibility(View.VISIBLE);
				//如果列表已加载，并且是从网上获取的数据，则将最新数据追加到原始数据的后面，并更新listView
				if (itemDetailAdapter != null && isFromNet) {
					for (ItemDetail item : itemList) {
						itemDetailAdapter.add(item);
					}
					// A partial page, fewer than 10 items, is taken as the last one and the footer
					// is removed.
					if (itemList.size() < 10 && proListenList.getFooterViewsCount() != 0) {
						proListenList.removeFooterView(v_getMoreDataView);
					}
					itemDetailAdapter.notifyDataSetChanged();
				//否则，填充列表、并填充最新更新列表
				} else {
					setAdapter(itemList);
					// The latest-updates list is built once, from the first page loaded in the
					// sort order active at that time.
					if (!latestListLoaded) {
						setLatestListAdapter(itemList);						
					}
				}
			}
		}
	}

	/**
	 * 类名称：Subscriptions
	 * 类描述：订阅和取消订阅
	 * 
	 */
	class Subscriptions extends AsyncTask<String, Void, String> {

		/**
		 * 是否是订阅的标志（true：订阅，false：取消订阅）<br>
		 * 这个标志用来在更改按钮状态时提供判定依据
		 * 
		 * @see #onPostExecute(String)
		 */
		private boolean isSub = true;

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			// Sent from the background thread; subHandler hides the button and shows the progress
			// bar on the main thread.
			subHandler.sendEmptyMessage(0);
			// 取消订阅
			if (params.length == 2) {
				// Two arguments mean unsubscribe; isSub tells onPostExecute which toast, label and
				// background to apply.
				isSub = false;
				String userID = params[0];
				String menuID = params[1];

				Map<String, String> map = new HashMap<String, String>();
				map.put("userID", userID);
				map.put("menuID", menuID);

				try {
					// Any exception leaves result null, which onPostExecute reports as a network
					// problem.
					result = HttpUtil.getStringUsePost("http://app.example/listen/api/Mobile.asmx/DisSubMenu", map);
				} catch (Exception e) {
					e.printStackTrace();
				}

				LogUtil.d(TAG, "取消订阅，参数：" + map.toString() + ",返回结果" + result);

			// 订阅节目
			} else if (params.length == 3) {
				// Three arguments (user id, program id, user name) mean subscribe.
				isSub = true;
				String userID = params[0];
				String menuID = params[1];
				String userName = params[2];

				Map<String, String> map = new HashMap<String, String>();
				map.put("userID", userID);
				map.put("menuID", menuID);
				map.put("UserName", userName);

				try {
					result = HttpUtil.getStringUsePost("http://app.example/listen/api/Mobile.asmx/SubMenu", map);
				} catch (Exception e) {
					e.printStackTrace();
				}

				LogUtil.d(TAG, "订阅节目，参数：" + map.toString() + ",返回结果" + result);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A blank reply is reported as no network. A reply without "true" changes nothing, so
			// the button keeps its old label and action.
			if (StringUtil.isBlank(result)) {
				Utils.showToastShort(ProgramDetail.this, R.string.no_network);
			} else {
				int toastId = R.string.subscriptions_success;
				int btnTextId = R.string.unsubscriptions;
				int btnBgResId = R.drawable.btn_common_bg;
				if (!isSub) {
					toastId = R.string.unsubscriptions_success;
					btnTextId = R.string.subscriptions;
					btnBgResId = R.drawable.btn_sub_bg;
				}
				// Success is detected by the substring "true" in the raw reply; only then are the
				// label and background flipped and other screens told to refresh.
				if (result.contains("true")) {
					Utils.showToastShort(ProgramDetail.this, toastId);
					btn_subsc.setText(btnTextId);
					btn_subsc.setBackgroundResource(btnBgResId);
					Utils.sendRefreshMyProgramBroadcast(ProgramDetail.this);//我的节目按钮更新
				}
			}
			// Always sent, whatever the outcome, so the button reappears and the progress bar
			// hides after every attempt.
			subHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * 类名称：GetSubStatus
	 * 类描述：获取订阅按钮的状态
	 * @see #subHandler
	 * @see RegConst#isLogin
	 * @see #initSubButton()
	 */
	class GetSubStatus extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Sent before the argument check, so the progress bar appears even when the task
			// returns null; onPostExecute always hides it and shows the button.
			subHandler.sendEmptyMessage(0);
			if (params.length != 2) return null;
			String result = null;
			String userId = params[0];
			String menuId = params[1];
			if (Utils.isNetwork(ProgramDetail.this)) {
				Map<String, String> requestParams = new HashMap<String, String>();
				LogUtil.w(TAG, "POST参数：UserID=" + userId + ",menuId=" + menuId);
				requestParams.put("userID", userId);
				requestParams.put("menuID", menuId);
				try {
					result = HttpUtil.getStringUsePost("http://app.example/listen/api/Mobile.asmx/MenuIsSub", requestParams);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			subHandler.sendEmptyMessage(3);
			btn_subsc.setText(R.string.subscriptions);
			// A blank or failed reply falls to the else branch, so the button shows "subscribe"
			// whenever the status could not be read.
			if (!StringUtil.isBlank(result) && result.contains("true")) {
				btn_subsc.setText(R.string.unsubscriptions);
				btn_subsc.setBackgroundResource(R.drawable.btn_common_bg);
			} else {
				btn_subsc.setText(R.string.subscriptions);
				btn_subsc.setBackgroundResource(R.drawable.btn_sub_bg);
			}
			btn_subsc.setVisibility(View.VISIBLE);
		}
	}
}
