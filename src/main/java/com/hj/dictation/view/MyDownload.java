/*
 * Lists the downloaded audio items that are present on local storage. A background task scans the
 * media directory for .mp3 files, turns each file name without its extension into an item id, and
 * asks DBManager for the matching ItemDetail records, which then back a new ItemDetailAdapter. Two
 * receivers, registered in onCreate and unregistered in onDestroy, keep the list current: a
 * download-complete broadcast triggers a full rescan, and a delete broadcast carrying a row
 * position removes that row and its file. Tapping a row opens DictationDetail with that row's
 * ItemDetail, while a long press only broadcasts the position.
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

import com.hj.dictation.bean.ItemDetail;
import com.hj.dictation.data.ItemDetailAdapter;
import com.hj.dictation.db.DBManager;
import com.hj.dictation_news.R;
import com.hj.utils.Const;
import com.hj.utils.FileUtil;
import com.hj.utils.LogUtil;
import com.hj.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click and long-click listener, so onCreate can register it on the list
 * directly.
 */
public class MyDownload extends BaseListActivity implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {
	private ListView myDownloadListView;
	private TextView tv_empty;
	private LinearLayout ll_empty;
	private Button btn_retry;
	private ProgressBar pb_gettingList;
	private ItemDetailAdapter itemDetailAdapter = null;
	private BroadcastReceiver downloadCompleteReceiver;
	private BroadcastReceiver deleteReceiver;
	private ProgressBar pb_getMore_progress;
	private Button btn_getMore;
	private View v_getMoreDataView;

	private static final String TAG = "MyDownload";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_list);
		myDownloadListView = getListView();
		myDownloadListView.setOnItemClickListener(this);
		myDownloadListView.setOnItemLongClickListener(this);
		pb_gettingList = (ProgressBar) findViewById(R.id.pb_listpb);
		tv_empty = (TextView) findViewById(R.id.tv_empty);
		ll_empty = (LinearLayout) findViewById(R.id.ll_empty);

		btn_retry = (Button) findViewById(R.id.btn_list_retry);
		// The footer is inflated with no parent; its button hides itself, shows the footer spinner
		// and starts a full rescan, and onPostExecute restores the button.
		v_getMoreDataView = LayoutInflater.from(this).inflate(
				R.layout.footview_more_data, null);
		pb_getMore_progress = (ProgressBar) v_getMoreDataView
				.findViewById(R.id.pb_footview_progress);
		btn_getMore = (Button) v_getMoreDataView
				.findViewById(R.id.btn_footview_getMoreData);
		btn_getMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pb_getMore_progress.setVisibility(View.VISIBLE);
				btn_getMore.setVisibility(View.GONE);
				getMoreData();
			}
		});



		// Each receiver registered here must be unregistered in onDestroy, because Android flags a
		// receiver that is left registered when the activity is destroyed.
		downloadCompleteReceiver = new DownloadCompleteReceiver();
		registerReceiver(downloadCompleteReceiver,
				Utils.getDownloadCompleteIntentFilter());

		deleteReceiver = new DeleteReceiver();
		registerReceiver(deleteReceiver,
				Utils.getMyDownloadDeleteIntentFilter(this));

		// The first scan runs as soon as the views and receivers are ready.
		getMoreData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(downloadCompleteReceiver);
		unregisterReceiver(deleteReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The record comes from a tag on the row view rather than from the position, so it matches
		// what that row actually shows.
		ItemDetail itemDetail = (ItemDetail) view
				.getTag(R.id.tagkey_itemDetail);
		LogUtil.d(TAG, itemDetail.toString());
		Intent i_goDictationDetail = new Intent(this, DictationDetail.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable(Const.BUNDLE_ITEM_DETAIL, itemDetail);
		i_goDictationDetail.putExtras(bundle);
		startActivity(i_goDictationDetail);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning true consumes the long press, so onItemClick is not also called for the same
		// touch.
		Utils.sendMyDownloadItemLongClickBroadcast(this, position);
		return true;
	}

	/**
	 * Reloads the whole list rather than appending: it shows the spinner, empties the current
	 * adapter and scans the directory again.
	 */
	private void getMoreData() {
		showLoadingView();
		if(itemDetailAdapter!=null){
			itemDetailAdapter.clear();
		}
		GetLocalMediaTask getLocalMediaTask = new GetLocalMediaTask();
		getLocalMediaTask.execute();
	}

	private void showLoadingView() {
		pb_gettingList.setVisibility(View.VISIBLE);
		myDownloadListView.setVisibility(View.GONE);
		ll_empty.setVisibility(View.GONE);
		// The empty text is preset here, so if the scan finds nothing the empty panel already
		// carries the no-local-media message.
		tv_empty.setText(R.string.no_local_media);




	}

	/**
	 * Each call builds a new adapter over the given list and replaces the one the list held
	 * before.
	 */
	private void setAdapter(List<ItemDetail> itemList) {
		itemDetailAdapter = new ItemDetailAdapter(this,
				itemList, myDownloadListView);
		setListAdapter(itemDetailAdapter);
	}

	private void deleteItem(int position) {
		// Positions arrive by broadcast and may be stale; with 3 rows, a position of -1 or 3
		// returns without deleting anything.
		if (itemDetailAdapter == null || position < 0
				|| position >= itemDetailAdapter.getCount()) {
			return;
		}
		ItemDetail itemDetail = itemDetailAdapter.getItem(position);
		// The file is deleted by the item's id first, then the row is removed from the adapter.
		FileUtil.delFile(itemDetail.getId());
		itemDetailAdapter.remove(itemDetail);
	}

	class GetLocalMediaTask extends AsyncTask<String, Void, List<ItemDetail>> {
		@Override
		protected List<ItemDetail> doInBackground(String... params) {
			List<ItemDetail> result = new ArrayList<ItemDetail>();
			List<String> itemIds = new ArrayList<String>();
			File dir = new File(Const.APP_ROOT_PATH
					+ Const.APP_MEDIA_DIRNAME + File.separator);
			// If the media directory is missing, the empty result list is returned and
			// onPostExecute shows the empty panel.
			if(dir.isDirectory()){
				DBManager dm = new DBManager(MyDownload.this);

				for (File file : dir.listFiles()) {
					if (file.isFile()
							&& file.getName().endsWith(".mp3")) {
						LogUtil.d(TAG,
								"循环，文件名" + file.getName());
						// For example "1234.mp3" becomes "1234"; replace removes every ".mp3" in
						// the name, not only the suffix.
						String itemId = file.getName().replace(
								".mp3", "");
						itemIds.add(itemId);
					}
				}
				// All ids are looked up in one query, so which records come back and in what order
				// depends on DBManager.
				result = dm.getItemsByIds(itemIds);
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<ItemDetail> result) {
			pb_gettingList.setVisibility(View.GONE);
			pb_getMore_progress.setVisibility(View.GONE);
			btn_getMore.setVisibility(View.VISIBLE);
			// A null or empty result shows the empty panel with the retry button hidden, because
			// rescanning would find the same files.
			if (result != null && result.size() != 0) {
				myDownloadListView.setVisibility(View.VISIBLE);
				
				if(itemDetailAdapter!=null){
					itemDetailAdapter.clear();
				}
				setAdapter(result);
			} else {
				btn_retry.setVisibility(View.GONE);
				ll_empty.setVisibility(View.VISIBLE);
			}
		}
	}

	class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(TAG, "本地音频界面接收到下载广播");
			getMoreData();
		}
	}

	class DeleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing position extra falls back to -1 and is ignored.
			int position = intent.getIntExtra(Const.POSITON, -1);
			if (position != -1) {
				deleteItem(position);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
