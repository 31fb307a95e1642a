/*
 * Shows two grids of program shelves. One grid is built from a program list in a bundled JSON
 * asset. The other holds the signed-in user's programs, fetched on a background task and always
 * ending with an add cell. Both grids share one click listener, which opens the program detail
 * screen with the program and its cover bitmap, or calls Dictation.show for the add cell; a long
 * press offers unsubscribing. Subscribe and unsubscribe requests run as background POSTs and, on
 * success, send a refresh broadcast that this activity itself receives, so the user grid is
 * rebuilt.
 */
package com.hj.dictation.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.hj.dictation.bean.Program;
import com.hj.dictation.bean.Shelf;
import com.hj.dictation.json.JsonProvider;
import com.hj.dictation.view.widget.NoScrollbarGridView;
import com.hj.dictation_news.R;
import com.hj.utils.AsyncImageLoader;
import com.hj.utils.Const;
import com.hj.utils.FileUtil;
import com.hj.utils.HttpUtil;
import com.hj.utils.LogUtil;
import com.hj.utils.StringUtil;
import com.hj.utils.Utils;
import com.quavivik.widget.registration.RegConst;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShelvesActivity extends BaseActivity {
	private ImageButton ibtn_enter;
	private NoScrollbarGridView gridViewSystem;
	private NoScrollbarGridView gridViewUser;
	private BroadcastReceiver refreshReceiver;
	
	/**
	 * Each grid cell carries its Shelf under tagkey_itemDetail, set in getView, so the click is
	 * resolved from the view rather than from the position. A null program marks the add cell.
	 */
	private AdapterView.OnItemClickListener onProClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Shelf shelf = (Shelf) view.getTag(R.id.tagkey_itemDetail);
			Program program = shelf.pro;
			if(program != null) {
				ImageView iv_shelf_item_cover  = (ImageView)view.findViewById(R.id.iv_shelf_item_cover);
				// This is null when the cell still shows the default logo; the detail screen
				// receives it as it is and opens at show index 0.
				Bitmap bitmap = (Bitmap) iv_shelf_item_cover.getTag(R.id.tagkey_logo);
				
				Intent i_goProgramDetail = new Intent(ShelvesActivity.this, ProgramDetail.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable(Const.BUNDLE_ITEM_DETAIL, program);
				bundle.putParcelable(Const.BUNDLE_ITEM_BITMAP, bitmap);  
				bundle.putInt(Const.BUNDLE_ITEM_SHOWINDEX, 0);
				i_goProgramDetail.putExtras(bundle);
				startActivity(i_goProgramDetail);
			} else {
				Dictation.show(ShelvesActivity.this);
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener onProLongClick = new AdapterView.OnItemLongClickListener(){
		// Returns true in every case, so the long press is consumed and no click follows; the add
		// cell, whose program is null, gets no dialog.
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final Shelf shelf = (Shelf) view.getTag(R.id.tagkey_itemDetail);
			if(shelf.pro != null) 
				showItemLongClickDialog(shelf);
			return true;
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shelves_activity);
		LogUtil.d("Shelves", RegConst.isLogin + "");
		initData();
		initView();
		// initView must run first, because both refresh methods set adapters on the grids it looks
		// up.
		refreshSystemData();
		refreshMyData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initData; one unregister removes the receiver from both
		// of the filters it was registered with.
		unregisterReceiver(refreshReceiver);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is always consumed and turned into a confirm dialog, so the activity finishes only
		// through that dialog's confirm button.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			exitDialog();
			flag = true; 
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	private void initData() {
		refreshReceiver = new RefreshReceiver();
		// One receiver listens to both the my-programs refresh filter and the login filter, so
		// either a subscription change or a login rebuilds the user grid.
		registerReceiver(refreshReceiver, Utils.getRefreshMyProgramIntentFilter());
		registerReceiver(refreshReceiver, Utils.getLoginIntentFilter());
	}
	
	private void initView() {
		gridViewSystem = (NoScrollbarGridView) this.findViewById(R.id.gv_shelves_system);
        gridViewSystem.setOnItemClickListener(onProClick);
        gridViewSystem.setOnItemLongClickListener(onProLongClick);
        
		gridViewUser = (NoScrollbarGridView) this.findViewById(R.id.gv_shelves_user);
        gridViewUser.setOnItemClickListener(onProClick);
        gridViewUser.setOnItemLongClickListener(onProLongClick);
        
		ibtn_enter = (ImageButton) this.findViewById(R.id.ibtn_shelves_entercenter);
		ibtn_enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Dictation.show(ShelvesActivity.this);
			}
		});
	}
	
	/**
	 * 刷新系统数据
	 */
	private void refreshSystemData() {
		List<Shelf> systemShelves = getSystemShelves();
		setAdapter(systemShelves, gridViewSystem, false);
	}
	
	/**
	 * 刷新我的数据
	 */
	private void refreshMyData() {
		// Without a login and a non-blank user id no request is made: the user grid gets an empty
		// list, which the adapter turns into a single add cell.
		if(!RegConst.isLogin || StringUtil.isBlank(RegConst.userId)) {
			setAdapter(new ArrayList<Shelf>(), gridViewUser, true);
		} else {
			// The task swaps in a new adapter from onPostExecute, on the UI thread.
			new GetMyProListTask().execute(RegConst.userId);
		}
	}
	
	/**
	 * A new adapter, with its own image loader, is built on every refresh; when addCover is set,
	 * the given list is changed in place by appending the add cell.
	 */
	private void setAdapter(List<Shelf> shelves, GridView gridView, boolean addCover) {
		PictureAdapter adapter = new PictureAdapter(shelves, gridView, this, addCover);
		gridView.setAdapter(adapter);
	}
	
	private List<Shelf> getSystemShelves() {
		List<Shelf> shelfList = new ArrayList<Shelf>();
		try {
			// An IOException from opening or reading the asset is only logged, and the system grid
			// is then shown empty.
			InputStream is = getAssets().open(Const.JSON_NAME);
			String json = FileUtil.readInputStreamToString(is);
			List<Program> pros = JsonProvider.getProgramDataFromJson(json);
			for(Program pro:pros) {
				// System shelves are created locked, which subscriptions checks in order to refuse
				// unsubscribing them.
				Shelf shelf = new Shelf(true,pro);
				shelfList.add(shelf); 
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return shelfList;
	}
	
	private void exitDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(R.string.exit).setPositiveButton(R.string.button_confirm,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNegativeButton(R.string.button_cancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		alertDialog.show();
	}
	
	private void showItemLongClickDialog(final Shelf shelf) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.dialog_progress);
		ad.setItems(R.array.array_shelves_longclick,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the first entry of the long-press list does anything: it
						// unsubscribes the shelf's program.
						switch (which) {
						case 0:
							subscriptions(false, shelf);
							break;
						default:
							break;
						}
					}
				});
		ad.show();
	}
	
	/**
	 * 订阅
	 * 
	 * @param isSub 是否订阅
	 */
	private void subscriptions(boolean isSub, Shelf shelf) {
		// The request type is chosen by the argument count given to Subscriptions: three strings,
		// including the user name, subscribe, and two unsubscribe. Login is checked here by user
		// name, while refreshMyData checks the user id.
		String proId = shelf.pro.ID;
		if(!RegConst.isLogin || StringUtil.isBlank(RegConst.userName)){
			Utils.showToastShort(this, R.string.need_login_to_subscripts);
			return;
		}
		if (Utils.isNetwork(this)) {
			if (isSub) {
				new Subscriptions().execute(RegConst.userId, proId, RegConst.userName);
			} else {
				// Locked shelves, that is the system ones, stop here with a toast before any
				// request is sent.
				if(shelf.isLocked) {
					Utils.showToastShort(this, R.string.system_pro_cant_unsub);
					return;
				}
				new Subscriptions().execute(RegConst.userId, proId);
			}
		} else {
			Utils.showToastShort(this, R.string.no_network);
		}
	}

	/**
	 * Keeps a cell's views so that a recycled convertView skips the findViewById lookups.
	 */
	class ViewHolder {
        public TextView title;
        public ImageView image;
	}

	class PictureAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private AsyncImageLoader asyncImageLoader;
		private List<Shelf> shelves;
        private GridView gridView;

		/**
		 * The add cell is a locked Shelf with a null program appended last, so a list of 3
		 * programs yields 4 cells.
		 */
		public PictureAdapter(List<Shelf> shelves, GridView gridView, Context context, boolean addCover) {
			this.inflater = LayoutInflater.from(context);
			if(addCover) {
				shelves.add(new Shelf(true, null));
			}
			this.shelves = shelves;
			this.gridView = gridView;
			this.asyncImageLoader = new AsyncImageLoader();
        }
		
		@Override
		public int getCount() {
			return (shelves != null ? shelves.size() : 0);
		}
		
		@Override
		public Shelf getItem(int position) {
			return this.shelves.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.shelf_item, null);
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView.findViewById(R.id.tv_shelf_item_title);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.iv_shelf_item_cover);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Shelf shelf = getItem(position);
			Program programItem = shelf.pro;
			if(programItem != null) {
				viewHolder.title.setText(programItem.Name);
				ImageView imageView = viewHolder.image;
				String imageUrl = programItem.Logo;
				// The URL becomes the plain view tag so the load callback can find the cell with
				// findViewWithTag; once a recycled cell is rebound to another URL, the old load no
				// longer finds it.
				imageView.setTag(imageUrl);
				// A non-null return is treated as an image that is already available and is shown
				// at once; on null the default logo stays until the callback applies the loaded
				// image.
				Drawable cachedImage = asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						ImageView imageViewByTag = (ImageView) gridView.findViewWithTag(imageUrl);
                        if(imageViewByTag != null && imageDrawable != null) {
                        	imageViewByTag.setImageDrawable(imageDrawable);
                        	// The bitmap is stored under tagkey_logo here, in the load callback, or
                        	// below from the cache; a cell still showing the default logo has none.
                        	imageViewByTag.setTag(R.id.tagkey_logo, Utils.drawableToBitmap(imageDrawable));
                        }
					}
				});
				if (cachedImage == null) {
					imageView.setImageResource(R.drawable.logo_default);
				} else {
					imageView.setImageDrawable(cachedImage);
				}
				imageView.setTag(R.id.tagkey_logo, Utils.drawableToBitmap(cachedImage));
			} else {
				viewHolder.title.setText(R.string.add_pro);
				viewHolder.image.setImageResource(R.drawable.add_pro);
				viewHolder.image.setTag(null); // 回收的格子不再接收封面加载回调
				viewHolder.image.setTag(R.id.tagkey_logo, null);
			}
			
			// Set on every bind, recycled or not, so the click listeners always read the shelf now
			// shown.
			convertView.setTag(R.id.tagkey_itemDetail, shelf);
			return convertView;
		}
	}
	
	private class GetMyProListTask extends AsyncTask<String, Void, List<Program>> {
		@Override
		protected List<Program> doInBackground(String... params) {
			List<Program> list = null;
			if(params.length == 1) {
				String userId = params[0];
				
				Map<String, String> queryParams = new HashMap<String, String>();
				queryParams.put("UserID", userId);
				
				list = JsonProvider.getProgramData("http://app.dictation-service.example/listen/api/Mobile.ashx/?op=GetMyMenuList",
						queryParams);
			}
			return list;
		}
		
		@Override
		protected void onPostExecute(List<Program> result) {
			List<Shelf> shelves = new ArrayList<Shelf>();
			// A null result and an empty list are treated alike: the user grid shows only the add
			// cell.
			if(result != null && result.size() != 0) {
				for(Program pro : result) {
					Shelf shelf = new Shelf(false, pro);
					shelves.add(shelf);
				}
			}
			setAdapter(shelves, gridViewUser, true);
		}
	}

	/**
	 * 订阅异步线程
	 * 
	 */
	class Subscriptions extends AsyncTask<String, Void, String> {
		/**
		 * Set in doInBackground from the argument count and read afterwards in onPostExecute to
		 * choose the success message.
		 */
		private boolean isSub = true;

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			if (params.length == 2) { // unsubscribe
				isSub = false;
				String userID = params[0];
				String menuID = params[1];
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("userID", userID);
				paramsMap.put("menuID", menuID);
				try {
					result = HttpUtil.getStringUsePost("http://app.dictation-service.example/listen/api/Mobile.asmx/DisSubMenu",
							paramsMap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (params.length == 3) { // subscriptions
				isSub = true;
				String userID = params[0];
				String menuID = params[1];
				String userName = params[2];
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("userID", userID); 
				paramsMap.put("menuID", menuID);
				paramsMap.put("UserName", userName); 
				try {
					result = HttpUtil.getStringUsePost("http://app.dictation-service.example/listen/api/Mobile.asmx/SubMenu",
							paramsMap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A blank result covers both a caught exception, which leaves result null, and an
			// argument count that matched neither branch; both are reported as no network.
			if (StringUtil.isBlank(result)) {
				Utils.showToastShort(ShelvesActivity.this, R.string.no_network);
			} else {
				if (isSub) {
					// The response is matched by substring, so any body that contains true counts
					// as success.
					if (result.contains("true")) {
						Utils.showToastShort(ShelvesActivity.this, R.string.subscriptions_success);
						// 刷新我的订阅
						Utils.sendRefreshMyProgramBroadcast(ShelvesActivity.this);
					} else if (result.contains("false")) {
					}
				} else {
					if (result.contains("true")) {
						Utils.showToastShort(ShelvesActivity.this, R.string.unsubscriptions_success);
						// 刷新我的订阅
						Utils.sendRefreshMyProgramBroadcast(ShelvesActivity.this);
					} else if (result.contains("false")) {
					}
				}
			}

		}
	}
	
	class Picture {
		private int imageId;
		private String title;

		public Picture() {

		}

		public Picture(String title, int imageId) {
			super();
			this.title = title;
			this.imageId = imageId;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getImageId() {
			return imageId;
		}

		public void setImageId(int imageId) {
			this.imageId = imageId;
		}

	}
	
	/**
	 * Rebuilds only the user grid; the system grid comes from the bundled asset and is not
	 * reloaded here.
	 */
	private class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshMyData();
		}
	}
}
