/*
 * Shows keyword search results as a paged list fetched over the network. onCreate reads the query
 * and language, builds the views, then calls getData, which starts a GetResultTask with page,
 * language code, level and keyword. The task's onPostExecute either replaces the list (reload) or
 * appends to it (next page), sets hasNextPage from the page size and clears isRefresh, which
 * onScroll checks before asking for more. The language and difficulty dialogs only change
 * langIndex and level, and the filter button reloads with them.
 */
package com.hj.dictation.view;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hj.dictation.bean.ItemDetail;
import com.hj.dictation.data.ItemDetailAdapter;
import com.hj.dictation.json.JsonProvider;
import com.hj.dictation_news.R;
import com.hj.utils.Const;
import com.hj.utils.LogUtil;
import com.hj.utils.PrefsUtil;
import com.hj.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * @function:	显示检索结果的activity
 * @详细描述: 检索结果，用ItemDetailAdapter作为ListAdapter
 * 无数据时候，显示本地的图片和文字
 * */

public class SearchableActivity extends BaseListActivity implements AbsListView.OnScrollListener{

	private final static String TAG = "SearchableActivity";
	
	private String keywords;	//从设置的搜索中获取到的 搜索词
	
	/**
	 * Set from the size of the last page: a full page of 10 or more rows means more may follow.
	 * onScroll reads it.
	 */
	private boolean hasNextPage = false;
	/**
	 * True from getData until onPostExecute finishes, and while it is set onScroll starts no other
	 * page.
	 */
	private boolean isRefresh = false;
	/**
	 * Kind of load the running task serves; onPreExecute and onPostExecute read it to choose
	 * between replacing and appending rows.
	 */
	private String action = Const.ACTION_RELOAD;
	/**
	 * Page number sent to the server, starting at 1: it is reset to 1 on reload, raised on next
	 * page, and lowered again if that page comes back null.
	 */
	private int page = 1;
	/**
	 * Indexes both R.array.array_lang for display and Const.langParams for the request, so the two
	 * arrays must stay in the same order.
	 */
	private int langIndex = 4;//这里要赋默认值，否则会无语言被选中
	/**
	 * Index into R.array.array_level, also sent as the level parameter; initData sets it to 0.
	 */
	private int level = 0;
	
	private Intent intent;
	private ItemDetailAdapter itemDetailAdapter;
	/**
	 * Latest started task; getData cancels it if it is still running before starting a new one.
	 */
	private GetResultTask getResultTask;
	
	private TextView tv_keywords;	//检索关键词
	private ListView lv_result;
	private ImageButton ibtn_search;//搜索按钮
	private ImageButton ibtn_up;	//向上按钮
	private TextView tv_changeLang;	//change语言
	private TextView tv_changeDiff;
	private Button btn_filter;		//筛选按钮
	private ProgressBar pb_getMore_progress;
	private ProgressBar pb_loading;
	
	private LinearLayout ll_empty;
	private Button btn_getMore;
	
	/**
	 * Footer row holding the more-data button and progress bar; it stays the last list row, which
	 * is what onScroll tests for.
	 */
	private View v_getMoreDataView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		initData();
		initView();
		// initData must run before initView, because initView shows keywords and langIndex set
		// there.
		getData(Const.ACTION_RELOAD);
	}
	/** onCreate()中先执行的，初始化data */
	private void initData(){
		intent = getIntent();

		//获取query
		if(Intent.ACTION_SEARCH.equals(intent.getAction())){
			// Only a search intent sets keywords; started any other way it stays null and null is
			// sent as the keyword.
			keywords = intent.getStringExtra(SearchManager.QUERY).trim();
		}
		//获取语言参数
		if(Const.SEARCH_LANG == -1 || Const.SEARCH_LEVEL.equals("-1")){
			langIndex = PrefsUtil.getLangIndex(this);			
		}
		else {
			langIndex = Const.SEARCH_LANG;
		}
		
		level = 0;
		LogUtil.i(TAG, "获取的level=" + level);
		
		onSearchEnable = false;	//关闭本页面的搜索功能
	}
	/** 加载view的view数据 ，根据keywords显示*/
	private void initView(){
		//显示关键词
		tv_keywords = (TextView) findViewById(R.id.tv_search_keywords);
		tv_keywords.setText(keywords);
		
		ibtn_up = (ImageButton) findViewById(R.id.ibtn_search_up);
		ibtn_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ibtn_search = (ImageButton) findViewById(R.id.ibtn_search_search);
		ibtn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					onSearchRequested();	//显示本页面的搜索框
			}
		
		});
		//显示语言信息，并点击修改语言
		tv_changeLang = (TextView) findViewById(R.id.tv_search_changeLang);
		// Shows the name at langIndex; an index outside array_lang would throw here.
		tv_changeLang.setText(getResources().getStringArray(R.array.array_lang)[langIndex]);
		tv_changeLang.setOnClickListener(tv_changeLangListener);
		
		tv_changeDiff = (TextView) findViewById(R.id.tv_search_changeDiff);
		tv_changeDiff.setText(getText(StringUtil.levelToDiff(level)));
		tv_changeDiff.setOnClickListener(tv_changeDiffListener);
		//按钮按下，重新填充数据，依靠getData()
		btn_filter = (Button) findViewById(R.id.btn_search_filter);
		btn_filter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getData(Const.ACTION_RELOAD);
			}
		});
		
		//显示进度的
		pb_loading = (ProgressBar) findViewById(R.id.pb_search_getResult);
		//更多数据
        v_getMoreDataView = LayoutInflater.from(this).inflate(R.layout.footview_more_data, null);
        pb_getMore_progress = (ProgressBar) v_getMoreDataView.findViewById(R.id.pb_footview_progress);
        btn_getMore = (Button) v_getMoreDataView.findViewById(R.id.btn_footview_getMoreData);
        //初始隐藏底部控件
        pb_getMore_progress.setVisibility(View.GONE);
        btn_getMore.setVisibility(View.GONE);
        lv_result = getListView();
        v_getMoreDataView.setClickable(false);
        // The footer is added here, before the first setListAdapter call in onPostExecute.
        lv_result.addFooterView(v_getMoreDataView);
        lv_result.setOnScrollListener(this);
        //item 点击事件
        lv_result.setOnItemClickListener(lv_onItemClickListener);
        
        ll_empty = (LinearLayout) findViewById(R.id.ll_search_empty);
	}
	/** adapter填充结果数据*/
	private void setAdapter(List<ItemDetail> result){
		//显示从网络来的数据
		itemDetailAdapter = new ItemDetailAdapter(this, result, lv_result);
		// Each call builds a fresh adapter over the given list, so a reload replaces every row.
		setListAdapter(itemDetailAdapter);
	}
	/** 根据关键词从网络获取数据，调用GetResultTask*/
	private void getData(String actionFlag){

		// Cancelling a running task keeps its late result from being shown over the new request's.
		if(isRefresh == true &&
				getResultTask != null && 
				getResultTask.getStatus() != AsyncTask.Status.FINISHED){
			getResultTask.cancel(true);
		}

		isRefresh = true;
		action = actionFlag;		
		// Reload sets page to 1, next page raises it, e.g. from 2 to 3, and any other flag keeps
		// the current page.
		if(action.equals(Const.ACTION_RELOAD)){
			page = 1;
		}
		else if(action.equals(Const.ACTION_NEXTPAGE)){
			page++;
		}
				
		getResultTask = new GetResultTask();
		// Arguments are positional; doInBackground reads them in this order: page, lang, level,
		// keyword.
		getResultTask.execute(Integer.toString(page),		//page
							  Const.langParams[langIndex], 		//lang
							  Integer.toString(level),		//level
							  keywords
							  );
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {	
		// Loads the next page once the last row (the footer) is visible, and only while the last
		// result said more pages exist and no page is loading.
		if(hasNextPage && !isRefresh && (firstVisibleItem + visibleItemCount == totalItemCount)){
			getData(Const.ACTION_NEXTPAGE);
		}

	}
	
	private View.OnClickListener tv_changeLangListener = new View.OnClickListener() {
		// Dialog state kept in the listener between the item click and confirm; langs is reset on
		// each opening, so confirming without a new pick changes nothing.
		private String langs = ""; 
		private int picked;
		@Override
		public void onClick(View v) {
			langs = "";
			AlertDialog.Builder ad = new AlertDialog.Builder(SearchableActivity.this);
			ad.setTitle(R.string.dialog_choose_lang);
			ad.setSingleChoiceItems(R.array.array_lang, langIndex, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The pick takes effect on confirm only. The new language applies on the next
					// getData, for example from the filter button.
					picked = which;
					langs = SearchableActivity.this.getResources().getStringArray(R.array.array_lang)[picked];
				}
			});
			ad.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LogUtil.w("所选语种", langs);
					//未选择时保留原有显示
					if(langs.length() > 0){
						tv_changeLang.setText(langs);
						langIndex = picked;
					}
				}
			});
			
			ad.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			
			ad.show();

		}
	};
	
	private View.OnClickListener tv_changeDiffListener = new View.OnClickListener() {
		// Same state handling as the language dialog: levelName is reset on opening and level
		// changes on confirm only.
		private String levelName = ""; 
		private int picked;
		@Override
		public void onClick(View v) {
			levelName = "";
			AlertDialog.Builder ad = new AlertDialog.Builder(SearchableActivity.this);
			ad.setTitle(R.string.dialog_choose_lang);
			ad.setSingleChoiceItems(R.array.array_level, level, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// As in the language dialog, the pick takes effect on confirm only.
					picked = which;
					levelName = SearchableActivity.this.getResources().getStringArray(R.array.array_level)[picked];
				}
			});
			ad.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LogUtil.w("所选难度", levelName);
					//未选择时保留原有显示
					if(levelName.length() > 0){
						tv_changeDiff.setText(levelName);
						level = picked;
					}
				}
			});
			
			ad.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			
			ad.show();

		}
	};
	
	private AdapterView.OnItemClickListener lv_onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row's item is read from a view tag; a row without that tag is ignored.
			ItemDetail itemDetail = (ItemDetail) view.getTag(R.id.tagkey_itemDetail);
			if(itemDetail != null){
				LogUtil.d(TAG, "被点击的是：" + itemDetail.toString());
				Intent i_goDictationDetail = new Intent(SearchableActivity.this,DictationDetail.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable(Const.BUNDLE_ITEM_DETAIL, itemDetail);
				i_goDictationDetail.putExtras(bundle);
				startActivity(i_goDictationDetail);
			}
		}

	};
	
	/**
	 * Runs one search request off the main thread; onPreExecute and onPostExecute update the
	 * views, chosen by the activity's action field as it is at that moment.
	 */
	class GetResultTask extends AsyncTask<String, Void, List<ItemDetail>>{

		/**
		 * Puts the four values into a parameter map and returns the item list that JsonProvider
		 * fetches and parses.
		 */
		private List<ItemDetail> queryNetData(String page,String lang,String level,String keyword){
			Map<String,String> queryParams = new HashMap<String,String>();
			queryParams.put("Lang", lang);
			queryParams.put("level", level);
			queryParams.put("page", page);
			queryParams.put("keyword", keyword);	

			return JsonProvider.getItemData("http://app.dictation.example/listen/api/Mobile.ashx/?op=SearchListenList",queryParams);
		}
		@Override
		protected void onPreExecute() {
			// A reload hides the list and the empty view behind the central spinner; a next-page
			// load only shows the footer spinner.
			if(action.equals(Const.ACTION_RELOAD)){
				ll_empty.setVisibility(View.GONE);
				lv_result.setVisibility(View.GONE);
				pb_loading.setVisibility(View.VISIBLE);
			}
			else {
				pb_getMore_progress.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected List<ItemDetail> doInBackground(String... params) {
			List<ItemDetail> result = new ArrayList<ItemDetail>();
			// Any argument count other than four yields null, which onPostExecute handles like a
			// failed fetch.
			if(params.length != 4){
				return null;
			}
			else {
				String page = params[0];
				String lang = params[1];
				String level = params[2];
				String keyword = params[3];
				result = queryNetData(page,lang,level,keyword);
				return result;
			}
		}

		@Override
		protected void onPostExecute(List<ItemDetail> result) {
			// Both spinners are hidden whatever the action, so neither stays visible after a
			// failed load.
			pb_loading.setVisibility(View.GONE);
			pb_getMore_progress.setVisibility(View.GONE);
			if(action.equals(Const.ACTION_RELOAD)){
				// A null or empty reload result shows the empty view, and the list stays hidden
				// from onPreExecute.
				if(result != null && result.size() != 0){
					//显示新项
					lv_result.setVisibility(View.VISIBLE);
					//添加更新的Adapter
					if(itemDetailAdapter != null){
						itemDetailAdapter.clear();
					}
					//设置hasnextpage,当少于10条的时候，说明没有下一页
					if(result.size() < 10){
						hasNextPage = false;
					}
					else {
						hasNextPage = true;
					}
					//添加list
					setAdapter(result);
					
				}
				else {//如果无数据
					ll_empty.setVisibility(View.VISIBLE);
				}
			}//刷新
			else if(action.equals(Const.ACTION_NEXTPAGE)){
				// A null page leaves the list and hasNextPage as they were, and the same page is
				// asked for again.
				if(result == null){
					page--;
				}
				else {
					//显示新项
					lv_result.setVisibility(View.VISIBLE);
					//添加更新的Adapter
					if(itemDetailAdapter != null){
						// Appending to the existing adapter keeps earlier pages; a short page such
						// as 4 rows ends paging, while a full page leaves hasNextPage true.
						for (ItemDetail i : result) {
							itemDetailAdapter.add(i);
						}
						//设置hasnextpage,当少于10条的时候，说明没有下一页
						if(result.size() < 10){
							hasNextPage = false;
						}
						itemDetailAdapter.notifyDataSetChanged();
					}
					else {
						// With no adapter yet, this page becomes the whole list.
						setAdapter(result);
					}
				}
			}
			// Cleared last, so onScroll can start the next page only after this result is shown.
			isRefresh = false;
		}

	}

}
