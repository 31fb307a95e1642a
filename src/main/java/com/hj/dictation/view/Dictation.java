/*
 * Runs the app's main screen: a three-page ViewPager with a sliding cursor under the tab headers,
 * a language picker, an options menu, and dialogs for sharing, login, cache clearing and exit.
 * Each page is the decor view of a child activity (HotList, ProgramActivity, MyDictation) started
 * through a LocalActivityManager. onCreate wires everything in a fixed order: initData picks the
 * start page from network state and registers five broadcast receivers, then the views, cursor,
 * tab headers and pager are built. Other screens reach this activity mostly by broadcast, and it
 * answers with dialogs, toasts or a detail fetch done in an AsyncTask. The main-thread handler is
 * where the progress dialog is shown or hidden and the login dialog opened, so background work
 * posts numbered messages to it.
 */
package com.hj.dictation.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.share2sns.share.Share2Kaixin;
import com.hj.app.share2sns.share.Share2QQWeibo;
import com.hj.app.share2sns.share.Share2Qzone;
import com.hj.app.share2sns.share.Share2RenRen;
import com.hj.app.share2sns.share.Share2Sina;
import com.hj.app.share2sns.utils.IsTokenExpired;
import com.hj.app.share2sns.utils.KaixinHelper;
import com.hj.app.share2sns.utils.QQHelper;
import com.hj.app.share2sns.utils.QzoneHelper;
import com.hj.app.share2sns.utils.RenRenHelper;
import com.hj.app.share2sns.utils.SinaHelper;
import com.hj.dictation.bean.ItemDetail;
import com.hj.dictation.json.JsonProvider;
import com.hj.dictation_news.R;
import com.hj.utils.Const;
import com.hj.utils.FileUtil;
import com.hj.utils.ImgUtil;
import com.hj.utils.LogUtil;
import com.hj.utils.PrefsUtil;
import com.hj.utils.StringUtil;
import com.hj.utils.UpdateApk;
import com.hj.utils.Utils;
import com.quavivik.widget.registration.Login;
import com.quavivik.widget.registration.RegConst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dictation extends Activity {

	private static final String TAG = "Dictation";

	/**
	 * Set to this activity in initData; showShareEditDialog builds its dialog and inflates its
	 * view with it.
	 */
	private Context ctx;
	private List<View> viewsList;
	private ViewPager mPager;// 页卡内容
	private ImageView cursor;// 动画图片
	private TextView t1, t2, t3;// 页卡头标

	/**
	 * Page the cursor currently sits under (0, 1 or 2). initData presets it to the pager's start
	 * page, so the first onPageSelected animates from the right place.
	 */
	private int currIndex;//当前页卡编号
	/**
	 * Stays 0, yet it is part of every cursor step formula (offset * 2 + bmpW) and is the start x
	 * of the animations.
	 */
	private int offset = 0;//动画图片偏移量
	/**
	 * Width of the scaled cursor bitmap; with offset 0 it is also the distance between two tab
	 * slots.
	 */
	private int bmpW;//动画图片宽度

	private TextView tv_changelang;// 换语种TextView
	private ImageButton ibtn_ab_up, ibtn_ab_refresh, ibtn_ab_search;

	/**
	 * Index into R.array.array_lang. It is loaded from prefs in initData and overwritten by each
	 * choice in the language picker.
	 */
	private int langIndex = 4;// 当前语种下标
	/**
	 * Shared by the menu's login entry and handler message 2; its listener broadcasts any login or
	 * logout.
	 */
	private Login login;
	/**
	 * All five receivers are registered in initData and unregistered in onDestroy, so adding one
	 * means changing both places.
	 */
	private BroadcastReceiver exitReceiver;
	private BroadcastReceiver loginReceiver;
	private BroadcastReceiver getItemReceiver;
	private BroadcastReceiver showToastReceiver;
	private BroadcastReceiver myDownloadLongClickReceiver;
	/**
	 * Owns the child activities behind the pager pages; create and destroy must be forwarded to
	 * it.
	 */
	private LocalActivityManager manager = null;
	/**
	 * One progress dialog shared by cache clearing and the detail fetch; it is only shown or
	 * dismissed through the handler.
	 */
	private ProgressDialog pd;

	// 分享
	private int[] iconsId = new int[] { R.drawable.share_sinaweibo_logo,
			R.drawable.share_qqweibo_logo, R.drawable.share_qzone_logo,
			R.drawable.share_renren_logo, R.drawable.share_kaixin_logo };

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread even when messages come from worker threads. Codes: 0 shows the progress dialog, 1
	 * dismisses it and toasts success, 2 opens the login dialog, 3 only dismisses.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 显示进度对话框
				pd.show();
				break;
			case 1:// 隐藏对话框, 显示提示
				pd.dismiss();
				Utils.showToastShort(Dictation.this, R.string.clear_success);
				break;
			case 2:// 启动登陆界面
				login.showLoginDialog();
				break;
			case 3:// 隐藏对话框
				pd.dismiss();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Only logs and passes the event on to the default handling.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		LogUtil.d(TAG, "");
		return super.onTouchEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.launch_page);
		// initData must run first: it sets isNet and currIndex, which initImageView and
		// initViewPager read.
		initData(savedInstanceState);
		findView();
		// Must precede initViewPager, because MyOnPageChangeListener computes its step sizes from
		// offset and bmpW when it is constructed.
		initImageView(getScreenWidth());
		initTextView();
		initViewPager();
		new WorkTheard().start();
	}

	/** The update check runs on a thread of its own, which ends once the offer closes, so no used Looper is prepared again. */
	class WorkTheard extends Thread {
		@Override
		public void run() {
			UpdateApk.autoUpdate(Dictation.this);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Lets the child activities be destroyed with this one; isFinishing() tells them whether
		// the destroy is final.
		manager.dispatchDestroy(isFinishing());
		unregisterReceiver(exitReceiver);
		unregisterReceiver(loginReceiver);
		unregisterReceiver(getItemReceiver);
		unregisterReceiver(showToastReceiver);
		unregisterReceiver(myDownloadLongClickReceiver);
	}

	/**
	 * The login entry's title depends on the current login state. The item ids come from Const and
	 * must match the switch in onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// 根据是否登陆加载不同的menu
		if (RegConst.getIsLogin()) {
			menu.addSubMenu(0, Const.MENU_LOGIN, 1, getString(R.string.menu_logout))
					.setIcon(android.R.drawable.ic_menu_myplaces); // 注销
		} else {
			menu.addSubMenu(0, Const.MENU_LOGIN, 1, getString(R.string.menu_login)).setIcon(
					android.R.drawable.ic_menu_myplaces); // 登录
		}
		menu.addSubMenu(0, Const.MENU_SHARE, 2, getString(R.string.menu_share)).setIcon(
				android.R.drawable.ic_menu_share); // 分享
		menu.addSubMenu(0, Const.MENU_CLEAR, 3, getString(R.string.menu_clear)).setIcon(
				android.R.drawable.ic_menu_delete); // 清除缓存
		menu.addSubMenu(0, Const.MENU_MORE, 4, getString(R.string.menu_moreapp)).setIcon(
				android.R.drawable.star_big_on); // 更多应用
		menu.addSubMenu(0, Const.MENU_FEEDBACK, 5, getString(R.string.menu_feedback)).setIcon(
				android.R.drawable.ic_menu_directions); // 意见反馈
		menu.addSubMenu(0, Const.MENU_ABOUT, 6, getString(R.string.menu_about)).setIcon(
				android.R.drawable.ic_menu_info_details); // 关于
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Const.MENU_LOGIN: // 登录注销
			// Reads the RegConst.isLogin field directly, while the menu builders call
			// RegConst.getIsLogin().
			if (RegConst.isLogin) {
				login.logout();

				// 提示注销成功
				Utils.showToastShort(this, getString(R.string.logout_success));
			} else {
				// Routed through handler message 2, which calls login.showLoginDialog() on the
				// main thread.
				handler.sendEmptyMessage(2);
			}
			break;
		case Const.MENU_CLEAR:// 清除缓存
			clearDialog();
			break;
		case Const.MENU_SHARE:// 分享
			showShareDialog();
			break;
		case Const.MENU_MORE:// 更多应用
			Utils.enterMoreActivity(this);
			break;
		case Const.MENU_ABOUT:// 关于
			Utils.enterAboutActivity(this);
			break;
		case Const.MENU_FEEDBACK:// 意见反馈
			Utils.goFeedbackPage(this);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so the login title follows state changes made after
		// onCreateOptionsMenu built the menu.
		if (RegConst.getIsLogin()) {
			menu.findItem(Const.MENU_LOGIN).setTitle(getString(R.string.menu_logout));
		} else {
			menu.findItem(Const.MENU_LOGIN).setTitle(getString(R.string.menu_login));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * 初始化数据
	 */
	private void initData(Bundle savedInstanceState) {
		ctx = this;
		// Single mode is on. dispatchCreate hands the saved state to the manager so child
		// activities can restore from it.
		manager = new LocalActivityManager(this, true);
		manager.dispatchCreate(savedInstanceState);

		login = new Login(this);
		// Login and logout send the same broadcast, so receivers refresh on either change.
		login.setLoginListener(new Login.LoginCompleteListener() {

			@Override
			public void loginSuccess() {
				Utils.sendLoginBroadcast(Dictation.this);
			}

			@Override
			public void logoutSuccess() {
				Utils.sendLoginBroadcast(Dictation.this);
			}
		});
		// 初始化语种下标
		langIndex = PrefsUtil.getLangIndex(this);

		// 注册广播检测点击"退出"按钮
		exitReceiver = new ExitReceiver();
		// Registered here while the activity is alive; the matching unregisterReceiver calls are
		// in onDestroy.
		registerReceiver(exitReceiver, Utils.getExitIntentFilter(this));

		// 注册广播, 监听启动登陆界面的动作
		loginReceiver = new StartLoginReceiver();
		registerReceiver(loginReceiver, getIntentFilter());

		// 注册广播, 监听获取听写详细内容的动作
		getItemReceiver = new GetItemReceiver();
		registerReceiver(getItemReceiver, getGetItemIntentFilter());

		// 注册广播, 监听弹出各种Toast的动作
		showToastReceiver = new ShowToastReceiver();
		registerReceiver(showToastReceiver, Utils.getToastIntentFilter(this));

		// 注册广播, 监听我的下载界面下载列表长按事件
		myDownloadLongClickReceiver = new MyDownloadLongClickReceiver();
		registerReceiver(myDownloadLongClickReceiver,
				Utils.getMyDownloadItemLongClickIntentFilter(this));

		// 进度对话框
		pd = Utils.createLoadingDialog(this, R.string.processing);

		// 检测网络
		isNet = Utils.isNetwork(this);
		// Chooses the start page: 1 (program) when a network is available, 2 (my dictation) when
		// not. initImageView and initViewPager repeat the same choice for the cursor and the
		// pager.
		if (isNet)
			currIndex = 1;
		else
			currIndex = 2;
	}

	/**
	 * 注册组件
	 */
	private void findView() {
		ibtn_ab_up = (ImageButton) this.findViewById(R.id.ibtn_ab_up);
		ibtn_ab_up.setBackgroundDrawable(null);

		// 显示当前语种
		tv_changelang = (TextView) this.findViewById(R.id.tv_ab_changeLang);
		// The stored language index must be a valid position in array_lang, or this lookup throws.
		tv_changelang.setText(getResources().getStringArray(R.array.array_lang)[PrefsUtil
				.getLangIndex(this)]);

		// 换语种对话框
		tv_changelang.setOnClickListener(tv_changeLangListener);

		// 刷新按钮
		ibtn_ab_refresh = (ImageButton) this.findViewById(R.id.ibtn_ab_refresh);
		ibtn_ab_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 刷新数据
				Utils.sendRefreshBroadcast(Dictation.this);
			}
		});

		// 搜索
		ibtn_ab_search = (ImageButton) this.findViewById(R.id.ibtn_ab_search);
		ibtn_ab_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtil.d(TAG, "搜索按钮被点击");
				// onSearchRequested reports whether a search was launched; the result is only
				// logged.
				boolean b = onSearchRequested();
				LogUtil.d(TAG, "搜索是否成功调用:" + b);
			}
		});
	}

	/**
	 * 初始化动画
	 */
	private void initImageView(int screenW) {
		cursor = (ImageView) findViewById(R.id.cursor);
		// The cursor image is stretched to a third of the screen width at its own height, giving
		// one slot per tab.
		Bitmap bmpCursor = BitmapFactory.decodeResource(getResources(),
				R.drawable.cursor);
		// 拉伸光标
		bmpCursor = ImgUtil.zoomBitmap(bmpCursor, (screenW / 3),
				bmpCursor.getHeight());

		cursor.setImageBitmap(bmpCursor);

		// For example, a 720 px wide screen gives a 240 px cursor, so the slots start at x = 0,
		// 240 and 480.
		bmpW = bmpCursor.getWidth();// 获取图片宽度
		offset = 0; // 初始图片偏移量

		LogUtil.d(TAG, "图片宽度=" + bmpW + ",屏幕宽度=" + screenW + ",offset=" + offset);

		// Places the image at the offset, which is 0, before the jump to the start slot below.
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);// 设置动画初始位置

		// Snaps the cursor under the same start page that initData chose for currIndex.
		if (isNet)
			setCursorToIndex(1);
		else
			setCursorToIndex(2);
	}

	/**
	 * 设置动画初始位置
	 * 
	 * @param index
	 */
	private void setCursorToIndex(int index) {
		// one is the step between adjacent tabs. With offset 0 and bmpW 240, index 2 translates to
		// 480. Duration 0 together with fillAfter makes the cursor jump there and stay.
		int one = offset * 2 + bmpW;// 动画图片偏移量
		Animation animation = new TranslateAnimation(offset, one * index, 0, 0);
		animation.setFillAfter(true);// True:图片停在动画结束位置
		animation.setDuration(0);
		cursor.startAnimation(animation);
	}

	/**
	 * Width in pixels of the default display, read through DisplayMetrics.
	 */
	private int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * 初始化标题栏
	 */
	private void initTextView() {
		t1 = (TextView) findViewById(R.id.tv_launch_tab_featured);
		t2 = (TextView) findViewById(R.id.tv_launch_tab_program);
		t3 = (TextView) findViewById(R.id.tv_launch_tab_personal);
		// Header k selects page k, so the header order must match the page order in initViewPager.
		t1.setOnClickListener(new MyOnClickListener(0));
		t2.setOnClickListener(new MyOnClickListener(1));
		t3.setOnClickListener(new MyOnClickListener(2));
	}

	/**
	 * 初始化切换页卡
	 */
	private void initViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		viewsList = new ArrayList<View>();
		// Page order is fixed: 0 hot list, 1 program, 2 my dictation. Tab headers, cursor slots
		// and the page-2 check in changeLangsTextView all depend on it.
		Intent i_goHotList = new Intent(this, HotList.class);
		viewsList.add(getView("hotlist", i_goHotList));
		Intent i_goProgram = new Intent(this, ProgramActivity.class);
		viewsList.add(getView("program", i_goProgram));
		Intent i_goMyDictation = new Intent(this, MyDictation.class);
		viewsList.add(getView("mydictation", i_goMyDictation));

		// The branches differ only in the start page. The listener is attached after
		// setCurrentItem, so the initial selection does not run onPageSelected.
		if (isNet) {
			mPager.setAdapter(new MyPagerAdapter(viewsList));
			mPager.setCurrentItem(1);
			mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		} else {
			mPager.setAdapter(new MyPagerAdapter(viewsList));
			mPager.setCurrentItem(2);
			mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		}
		LogUtil.e("是否登录", RegConst.isLogin + "");
	}

	/**
	 * Starts the child activity under the given id and returns its window's decor view; each page
	 * needs a distinct id.
	 */
	private View getView(String id, Intent intent) {
		return manager.startActivity(id, intent).getDecorView();
	}

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Computed once, when the listener is built. If bmpW were still 0 at that point, every
		 * cursor move would have zero length.
		 */
		int one = offset * 2 + bmpW;// 页卡1->页卡2偏移量
		int two = one * 2;// 页卡1 -> 页卡3偏移量

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Animates from the slot of the previous page to the slot of the newly selected one. For
		 * example, with bmpW 240 and currIndex 2, selecting 0 slides from two = 480 to 0 over 300
		 * ms. It then records the new index and updates the language label.
		 */
		public void onPageSelected(int indext) {
			Animation animation = null;
			switch (indext) {
			case 0:
				if (currIndex == 1)
					animation = new TranslateAnimation(one, 0, 0, 0);
				else if (currIndex == 2)
					animation = new TranslateAnimation(two, 0, 0, 0);
				break;
			case 1:
				if (currIndex == 0)
					animation = new TranslateAnimation(offset, one, 0, 0);
				else if (currIndex == 2)
					animation = new TranslateAnimation(two, one, 0, 0);
				break;
			case 2:
				if (currIndex == 0)
					animation = new TranslateAnimation(offset, two, 0, 0);
				else if (currIndex == 1)
					animation = new TranslateAnimation(one, two, 0, 0);
				break;
			default:
				break;
			}
			currIndex = indext;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
			changeLangsTextView(currIndex);
		}

		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * 定义页卡头标点击监听
	 *
	 */
	public class MyOnClickListener implements View.OnClickListener {
		/**
		 * The default value is always replaced by the constructor argument.
		 */
		private int index = 1;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			mPager.setCurrentItem(index);
		}
	};

	/**
	 *ViewPager适配器
	 * 
	 */
	public class MyPagerAdapter extends PagerAdapter {
		/**
		 * Holds views built in advance. instantiateItem adds the view and returns it as its own
		 * key, so isViewFromObject is an identity check. destroyItem only detaches the view from
		 * the pager, so the same view is re-added later.
		 */
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		public void finishUpdate(View container) {
		}

		public int getCount() {
			return mListViews.size();
		}

		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View container) {
		}
	}

	/**
	 * 刷新数据
	 * 
	 * @param langIndex
	 *            当前选择的语种
	 */
	private void refresh(int langIndex) {
		// Acts only when the shared static Const.isRefresh flag is false, and then sets it.
		// Nothing in this class clears the flag, so later calls are skipped until another part of
		// the app resets it.
		if (!Const.isRefresh) {
			Const.isRefresh = true;
			// 保存当前所选语种
			PrefsUtil.saveLangIndex(this, langIndex);
			// 刷新数据
			Intent i_refresh = new Intent();
			// The broadcast carries the chosen language index and level 0; the language index is
			// saved to prefs before it is sent.
			i_refresh.setAction(Const.ACTION_LANGS_CHANGE);
			i_refresh.putExtra(Const.LANGS_CHANGE_EXTRA_LANGS, langIndex);
			i_refresh.putExtra(Const.LANGS_CHANGE_EXTRA_LEVEL, 0);
			sendBroadcast(i_refresh);
		}
	}

	/**
	 * 显示当前语种的TextView的监听器
	 */
	private View.OnClickListener tv_changeLangListener = new View.OnClickListener() {
		// A separate field from the activity's langs. It holds the name of the picked language and
		// is reset from langIndex each time the dialog opens.
		private String langs = "";

		public void onClick(View v) {
			langs = Dictation.this.getResources().getStringArray(R.array.array_lang)[langIndex]; // 未选择时即当前所选
			AlertDialog.Builder ad = new AlertDialog.Builder(Dictation.this);
			ad.setTitle(R.string.dialog_choose_lang);
			ad.setSingleChoiceItems(R.array.array_lang, langIndex,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Each tap in the list writes to the activity's langIndex immediately,
							// before any button is pressed.
							langIndex = which;
							langs = Dictation.this
									.getResources()
									.getStringArray(R.array.array_lang)[langIndex];
						}
					});
			ad.setPositiveButton(R.string.button_confirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							LogUtil.w("所选语种", langs);
							// A refresh is sent only when the picked name differs from the label
							// shown; the label is updated either way.
							if (!tv_changelang.getText().toString().equals(
									langs))
								refresh(langIndex);
							tv_changelang.setText(langs); // 更改显示的语种
						}
					});
			ad.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			ad.show();
		}
	};

	/**
	 * Used by changeLangsTextView. isFromPersonal records that page 2 was the last page shown, and
	 * langs keeps the label text that was hidden there.
	 */
	private boolean isFromPersonal = false;
	private String langs = "";
	private boolean isNet;

	/**
	 * 更改显示当前语种的TextView
	 * 
	 * @param index
	 */
	private void changeLangsTextView(int index) {
		// On page 2 the language selector is switched off: its text is stored, then cleared along
		// with its background and click listener. Leaving page 2 restores them. A blank stored
		// text leaves the label as it is.
		if (index == 2) { // 进入个人
			isFromPersonal = true;
			langs = tv_changelang.getText().toString();
			tv_changelang.setText("");
			tv_changelang.setBackgroundDrawable(null);
			tv_changelang.setOnClickListener(null);
		} else {
			if (isFromPersonal) {
				isFromPersonal = false;
				if (!StringUtil.isBlank(langs)) { // 显示之前选择的语种
					tv_changelang.setText(langs);
					langs = "";
				}
				tv_changelang.setBackgroundResource(R.drawable.tv_ab_lang_selector); // 设置背景
				tv_changelang.setOnClickListener(tv_changeLangListener); // 点击进入换语种界面
			}
		}
	}

	/**
	 * 显示分享选项对话框
	 */
	private void showShareDialog() {
		// List entries 0–4 are the five networks and entry 5 is system sharing. The entry index is
		// also the shareId given to showLicenseDialog.
		AlertDialog.Builder ad = new AlertDialog.Builder(Dictation.this);
		ad.setTitle(R.string.menu_share);
		ad.setItems(R.array.array_share_list,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						final String shareContent = getResources().getString(
								R.string.share_content);
						// For each network, expiredOrNot is called with that network's key. Only a
						// return of 1 opens the edit dialog; any other value leads to the
						// authorisation prompt.
						IsTokenExpired isTokenExpired = new IsTokenExpired(
								Dictation.this);
						String WhoGetToken = "";
						switch (which) {
						case 0: // 新浪微博
							LogUtil.w(TAG, "新浪微博");
							WhoGetToken = "sina";

							int reSina = isTokenExpired
									.expiredOrNot(WhoGetToken);
							if (reSina == 1) {
								showShareEditDialog(shareContent,
										new ConfirmListener() {

											@Override
											public void confirm(String content) {
												new SinaHelper(Dictation.this)
														.sendWeibo(content);
												// The toast appears right after the helper call
												// returns; no result is checked.
												Toast.makeText(Dictation.this,
														"分享成功！",
														Toast.LENGTH_SHORT)
														.show();
											}
										});
							} else {
								showLicenseDialog("新浪微博", which);
							}
							break;
						case 1: // 腾讯微博
							LogUtil.w(TAG, "腾讯微博");
							WhoGetToken = "qq";
							int reQQ = isTokenExpired.expiredOrNot(WhoGetToken);
							if (reQQ == 1) {
								showShareEditDialog(shareContent,
										new ConfirmListener() {
											@Override
											public void confirm(String content) {
												new QQHelper(Dictation.this)
														.sendWeibo(content);
												Toast.makeText(Dictation.this,
														"分享成功！",
														Toast.LENGTH_SHORT)
														.show();
											}
										});
							} else {
								showLicenseDialog("腾讯微博", which);
							}
							break;
						case 2: // QQZone
							LogUtil.w(TAG, "Qzone");
							WhoGetToken = "qzone";
							int reQzone = isTokenExpired
									.expiredOrNot(WhoGetToken);
							if (reQzone == 1) {
								showShareEditDialog(shareContent,
										new ConfirmListener() {

											@Override
											public void confirm(String content) {
												new QzoneHelper(Dictation.this)
														.sendZone(content);
												Toast.makeText(Dictation.this,
														"分享成功！",
														Toast.LENGTH_SHORT)
														.show();
											}
										});
							} else {
								showLicenseDialog("QQ空间", which);
							}
							break;
						case 3: // 人人网
							LogUtil.w(TAG, "人人网");
							WhoGetToken = "renren";
							int reRenRen = isTokenExpired
									.expiredOrNot(WhoGetToken);
							if (reRenRen == 1) {
								showShareEditDialog(shareContent,
										new ConfirmListener() {

											@Override
											public void confirm(String content) {
												new RenRenHelper(Dictation.this)
														.updateStatus(content);
												Toast.makeText(Dictation.this,
														"分享成功！",
														Toast.LENGTH_SHORT)
														.show();
											}
										});
							} else {
								showLicenseDialog("人人网", which);
							}
							break;
						case 4: // 开心网
							LogUtil.w(TAG, "开心网");
							WhoGetToken = "kaixin";
							int reKaixin = isTokenExpired
									.expiredOrNot(WhoGetToken);
							if (reKaixin == 1) {
								showShareEditDialog(shareContent,
										new ConfirmListener() {

											@Override
											public void confirm(String content) {
												new KaixinHelper(Dictation.this)
														.sendRecord(content);
												Toast.makeText(Dictation.this,
														"分享成功！",
														Toast.LENGTH_SHORT)
														.show();
											}
										});
							} else {
								showLicenseDialog("开心网", which);
							}
							break;
						case 5: // 系统分享
							LogUtil.w(TAG, "系统分享");
							// A plain-text ACTION_SEND intent opened through the system chooser.
							Intent i_share = new Intent(Intent.ACTION_SEND);
							i_share.putExtra(Intent.EXTRA_TEXT, shareContent);
							i_share.setType("text/plain");
							startActivity(Intent.createChooser(i_share, "分享到哪里？"));
							break;
						default:
							break;
						}
					}
				});
		ad.show();
	}

	/**
	 * Receives the text as it stands when the user confirms the edit dialog.
	 */
	private interface ConfirmListener {
		public void confirm(String content);
	}

	/**
	 * 弹出分享编辑对话框
	 */
	private void showShareEditDialog(final String content,
			final ConfirmListener confirmListener) {
		// The edit box is prefilled with the default share text. Confirm passes on the edited
		// text; cancel only closes the dialog.
		AlertDialog shareEditDialog = new AlertDialog.Builder(ctx).create();
		View shareEditView = View.inflate(ctx,
				R.layout.widget_share_edit_dialog, null);
		final EditText et_content = (EditText) shareEditView
				.findViewById(R.id.et_share_content);
		et_content.setText(content);
		shareEditDialog.setView(shareEditView);
		shareEditDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				ctx.getText(R.string.button_confirm),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmListener.confirm(et_content.getText().toString());
					}
				});
		shareEditDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				ctx.getText(R.string.button_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		shareEditDialog.show();
	}

	/**
	 * shareId picks both the icon and the authorisation activity, so it must be 0–4 to fit
	 * iconsId.
	 */
	private void showLicenseDialog(String sns, final int shareId) {
		StringBuffer msg = new StringBuffer();
		msg.append("确定前往").append(sns).append("认证?");
		new AlertDialog.Builder(this)
				.setTitle("应用未授权或已经过期，请重新授权.")
				.setIcon(iconsId[shareId])
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						switch (shareId) {
						case 0:
							intent.setClass(Dictation.this, Share2Sina.class);
							break;

						case 1:
							intent.setClass(Dictation.this, Share2QQWeibo.class);
							break;

						case 2:
							intent.setClass(Dictation.this, Share2Qzone.class);
							break;

						case 3:
							intent.setClass(Dictation.this, Share2RenRen.class);
							break;

						case 4:
							intent.setClass(Dictation.this, Share2Kaixin.class);
							break;
						default:
							break;
						}
						startActivity(intent);
					}
				}).show();
	}

	/**
	 * 弹出是否退出应用对话框
	 */
	private void exitDialog() {
		// Opened by ExitReceiver; confirming finishes this activity.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog
				.setMessage(R.string.exit)
				// 点击确定按钮事件
				.setPositiveButton(R.string.button_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						})
				// 点击取消按钮事件
				.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		alertDialog.show();
	}

	/**
	 * 提示是否清除缓存
	 */
	private void clearDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog
				.setMessage(R.string.clear_verify)
				.setPositiveButton(R.string.button_confirm,
						new DialogInterface.OnClickListener() {
							// 点击确定按钮事件
							public void onClick(DialogInterface dialog,
									int which) {
								clearCache(); // 清缓存
							}
						})
				.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							// 点击取消按钮事件
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		alertDialog.show();
	}

	/**
	 * 清空缓存
	 */
	private void clearCache() {

		// The deletion runs on a worker thread. Messages 0 and 1 bracket FileUtil.delAllFile(), so
		// the progress dialog covers the deletion. Only then is the download-complete broadcast
		// sent with the values -2 and "".
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				handler.sendEmptyMessage(0);
				FileUtil.delAllFile();
				handler.sendEmptyMessage(1);
				// 发送下载广播
				Utils.sendDownloadCompleteBroadcast(Dictation.this,
						-2, "");
			}
		});

		t.start();
	}

	/**
	 * 监听下载列表长按事件
	 * 
	 * @param position
	 */
	private void showMyDownloadLongClickDialog(final int position) {
		// Only item 0 acts: it broadcasts a delete request for the given position.
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.dialog_progress);
		ad.setItems(R.array.array_progress_item,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							Utils.sendMyDownloadDeleteBroadcast(Dictation.this,
									position);
							break;
						default:
							break;
						}
					}
				});
		ad.show();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 监听启动登陆界面的广播
	 */
	private IntentFilter getIntentFilter() {
		// Matches only Const.ACTION_START_LOGIN, which StartLoginReceiver answers.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Const.ACTION_START_LOGIN);
		return intentFilter;
	}

	private IntentFilter getGetItemIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Const.ACTION_GET_LISTEN_DETAIL);
		return intentFilter;
	}

	/**
	 * 开启广播接收器, 接受启动登陆界面的动作
	 */
	private class StartLoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Each broadcast gets a new Login instance, separate from the login field, with the
			// same broadcasting listener.
			Login login = new Login(Dictation.this);
			login.setLoginListener(new Login.LoginCompleteListener() {

				@Override
				public void loginSuccess() {
					Utils.sendLoginBroadcast(Dictation.this);
				}

				@Override
				public void logoutSuccess() {
					Utils.sendLoginBroadcast(Dictation.this);
				}
			});

			login.showLoginDialog();
		}
	}

	/**
	 * 启动广播接收器, 接收点击"退出"按钮的事件
	 */
	class ExitReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			exitDialog(); // 弹出对话框
		}
	}

	/**
	 * 接收获取听写对象详情数据的广播
	 */
	private class GetItemReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The progress dialog is shown before the task starts and hidden in onPostExecute,
			// whatever the outcome.
			String articleId = intent.getStringExtra("ArticleID");
			// 显示进度对话框
			handler.sendEmptyMessage(0);
			// 异步获取数据
			GetListenDetail getListenDetail = new GetListenDetail();
			getListenDetail.execute(articleId);
		}
	}

	/**
	 *  获取详细数据
	 */
	class GetListenDetail extends AsyncTask<String, Void, List<ItemDetail>> {

		@Override
		protected List<ItemDetail> doInBackground(String... params) {
			List<ItemDetail> result = new ArrayList<ItemDetail>();
			// Returns null unless exactly one id is given, and an empty list when there is no
			// network. onPostExecute treats both as no data.
			if (params.length != 1) {
				return null;
			}

			String articleId = params[0];
			LogUtil.d(TAG, "获取到的articleId=" + articleId);
			if (Utils.isNetwork(Dictation.this)) {
				Map<String, String> queryParams = new HashMap<String, String>();
				queryParams.put("ID", articleId);
				result = JsonProvider.getItemData("http://api.example/listen/api/Mobile.ashx/?op=GetListen",
						queryParams);
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<ItemDetail> result) {

			// 隐藏进度对话框
			handler.sendEmptyMessage(3);
			// Only the first returned item is passed to DictationDetail, as a Serializable in the
			// extras bundle.
			if (result != null && result.size() != 0) {
				ItemDetail item = result.get(0);
				Intent i_goDictationDetail = new Intent(Dictation.this,
						DictationDetail.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable(Const.BUNDLE_ITEM_DETAIL, item);
				i_goDictationDetail.putExtras(bundle);
				startActivity(i_goDictationDetail);
			} else {
				Toast.makeText(Dictation.this, R.string.no_data,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 接收弹出各种toast的广播
	 */
	class ShowToastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 marks a missing extra; both the message id and the duration must be present, or
			// nothing is shown.
			int messageId = intent.getIntExtra(Const.MESSAGEID, -1);
			int duration = intent.getIntExtra(Const.DURATION, -1);
			if (messageId == -1 || duration == -1) {
				return;
			}

			Utils.showToast(Dictation.this, messageId, duration);
		}

	}

	private class MyDownloadLongClickReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing position arrives as -1 and is passed on unchanged to the dialog and its
			// delete broadcast.
			int position = intent.getIntExtra(Const.POSITON, -1);
			showMyDownloadLongClickDialog(position);
		}
	}

	/**
	 * 启动本界面
	 * @param context app上下文
	 */
	public static void show(Context context) {
		// Starts this activity from any context, with no extras.
		Intent intent = new Intent(context, Dictation.class);
		context.startActivity(intent);
	}

}
