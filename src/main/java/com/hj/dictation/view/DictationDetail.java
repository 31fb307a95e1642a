/*
 * Shows one dictation item passed in through the launching intent, with its titles, summary and
 * login-gated source, translation and annotation tabs, and drives a StreamingMediaPlayer for it.
 * onCreate must run getItemDetail, initView, initData and setListener in that order: the views
 * read itemDetail, and the listeners use the player created in initData. Playback chooses between
 * a local mp3 and the network stream, and an A-B repeat range is kept in the static STATUS field
 * and set by dragging two flag buttons over the seek bar. Download, delete and login results come
 * back as broadcasts that update the buttons and text, and a phone-state listener pauses and
 * resumes playback around calls.
 */
package com.hj.dictation.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hj.dictation.bean.ItemDetail;
import com.hj.dictation.db.DBManager;
import com.hj.dictation.media.StreamingMediaPlayer;
import com.hj.dictation_news.R;
import com.hj.utils.Const;
import com.hj.utils.FileUtil;
import com.hj.utils.HttpUtil;
import com.hj.utils.LogUtil;
import com.hj.utils.StringUtil;
import com.hj.utils.Utils;
import com.quavivik.widget.registration.Login;
import com.quavivik.widget.registration.RegConst;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 听写详情页
 * 
 */
public class DictationDetail extends BaseActivity {
	
	/**
	 * Log tag used by the download task and both broadcast receivers.
	 */
	private static final String TAG = "DictationDetail";
	
	private TextView tv_ab_title;
	private ImageButton ibtn_up;
	private ImageButton ibtn_search;
	
	// 播放区控件
	private SeekBar sb_progress;
	private TextView tv_totalTime;
	private TextView tv_currTime;
	private TextView tv_flagATime;
	private TextView tv_flagBTime;
	private ImageButton ibtn_flagA;
	private ImageButton ibtn_flagB;
	private ImageButton ibtn_download;
	private ImageButton ibtn_delete;
	private ProgressBar pb_download;
	private ImageButton ibtn_ctrl;
	private ImageButton ibtn_repeater;
	private TextView tv_cTitle;
	private TextView tv_sTitle;
	private ImageView iv_banner;
	private LinearLayout ll_playerArea;
	private ImageView iv_hidePlayer;
	
	//　详情区
	private TextView tv_summary;
	private TextView tv_summaryDetail;
	private TextView tv_source;
	private TextView tv_sourceDetail;
	private TextView tv_trans;
	private TextView tv_transDetail;
	private TextView tv_zhujie;
	private TextView tv_zhujieDetail;
	private LinearLayout line_source;
	private LinearLayout line_trans;
	private LinearLayout line_zhujie;
	private Button btn_login;

	/**
	 * Repeater state shared through a static field: FLAG_DISENABLED until a local file exists or
	 * play is first pressed, then FLAG_NONE, FLAG_ONE (A set) and FLAG_TWO (A and B set); initView
	 * resets it each time the screen is built.
	 */
	public static String STATUS = Const.FLAG_DISENABLED;
	
	/**
	 * Horizontal bounds for a dragged flag's left edge, recomputed by setLeftRightLimit on every
	 * touch because the seek bar's position is only known after layout.
	 */
	private int leftLimit;
	private int rightLimit;
	/**
	 * Smallest gap in pixels kept between the left edges of flags A and B, both when dragging and
	 * when placing B.
	 */
	private int minimumDistance = 10;
	
	private StreamingMediaPlayer streamPlayer;

	private boolean waitingOnCall = false;//电话事件
	/**
	 * While true, startPlayer streams from the network even if a partial local file already
	 * exists.
	 */
	private boolean isDownloading = false;//是否在下载
	private BroadcastReceiver downloadReceiver;//下载状态接收广播
	private BroadcastReceiver loginCompleteReceiver;//登录状态接收广播
	
	private ItemDetail itemDetail;
	
	/**
	 * Kept in a field so onDestroy can pass the same instance with LISTEN_NONE.
	 */
	private Mp3ListenPhoneStateListener phoneListener;//电话状态监听，onDestroy时注销
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Layout must be set before initView looks up any views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dictation_detail);
		
		
		// Call-state events arrive through this listener so playback can pause for incoming or
		// active calls.
		phoneListener = new Mp3ListenPhoneStateListener();
		TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		//将自定义事件加入到PhoneStateListener中进行监听
		telManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Order matters: initView reads itemDetail, and setListener calls streamPlayer, which
		// initData creates.
		getItemDetail();
		initView();
		initData();
		setListener();
	}

	@Override
	protected void onDestroy() {
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		// The player is stopped before the receivers go away so no late download or playback
		// callback touches this screen.
		streamPlayer.stop();
		Const.isLoading = false; //在stop之后而且反注册之前，设置全局变量
		unregisterReceiver(downloadReceiver);
		unregisterReceiver(loginCompleteReceiver);
		// Resets the global search language and level that setSearchInfo filled in for this item.
		clearSearchInfo();
		super.onDestroy();
	}
	

	/** 获得传过来的对象 */
	private void getItemDetail(){
		// Expects the intent to carry a serialized ItemDetail under Const.BUNDLE_ITEM_DETAIL, and
		// copies its language and level into the global search settings straight away.
		Bundle bundle = getIntent().getExtras();
		itemDetail = (ItemDetail) bundle.getSerializable(Const.BUNDLE_ITEM_DETAIL);
		setSearchInfo();
	}
	
	/** 初始化控件 */
	private void initView(){
		tv_ab_title = (TextView) findViewById(R.id.tv_ab_title);
		tv_ab_title.setText(R.string.ab_details);
		ibtn_up = (ImageButton) findViewById(R.id.ibtn_ab_up);
		ibtn_search = (ImageButton) findViewById(R.id.ibtn_ab_search);
		
		sb_progress = (SeekBar) findViewById(R.id.sb_dictationDetail_progress);
		tv_totalTime = (TextView) findViewById(R.id.tv_dictationDetail_totalTime);
		// Duration must be a decimal string of whole seconds; Integer.parseInt throws
		// NumberFormatException on anything else.
		tv_totalTime.setText(StringUtil.secondToTime(Integer.parseInt(itemDetail.getDuration())));
		tv_currTime = (TextView) findViewById(R.id.tv_dictationDetail_playTime);
		
		ibtn_flagA = (ImageButton) findViewById(R.id.ibtn_dictationDetail_flagA);
		ibtn_flagB = (ImageButton) findViewById(R.id.ibtn_dictationDetail_flagB);
		
		iv_hidePlayer = (ImageView) findViewById(R.id.iv_dictationDetail_hidePlayer);
		// Clearing the drawable first makes setImageResource load the hide icon afresh.
		iv_hidePlayer.setImageDrawable(null);
		iv_hidePlayer.setImageResource(R.drawable.btn_hide_player);
		ll_playerArea = (LinearLayout) findViewById(R.id.ll_dictationDetail_playerArea);
		
		tv_flagATime = (TextView) findViewById(R.id.tv_dictationDetail_flagATime);
		tv_flagBTime = (TextView) findViewById(R.id.tv_dictationDetail_flagBTime);
		
		ibtn_ctrl = (ImageButton) findViewById(R.id.ibtn_dictationDetail_control);
		ibtn_repeater = (ImageButton) findViewById(R.id.ibtn_dictationDetail_repeater);
		ibtn_download = (ImageButton) findViewById(R.id.ibtn_dictationDetail_download);
		ibtn_delete = (ImageButton) findViewById(R.id.ibtn_dictationDetail_delete);
		// A downloaded file enables the repeater at once (FLAG_NONE) and offers delete; with no
		// file, download is offered and the repeater stays disabled until play is pressed.
		if(getMediaFile() != null){
			ibtn_download.setVisibility(View.GONE);
			ibtn_delete.setVisibility(View.VISIBLE);
			STATUS = Const.FLAG_NONE;
		}
		else{
			ibtn_download.setVisibility(View.VISIBLE);
			ibtn_delete.setVisibility(View.GONE);
			STATUS = Const.FLAG_DISENABLED;
		}
		
		pb_download = (ProgressBar) findViewById(R.id.pb_dictationDetail_download);
		tv_cTitle = (TextView) findViewById(R.id.tv_dictationDetail_cTitle);
		tv_cTitle.setText(itemDetail.getcTitle());
		tv_sTitle = (TextView) findViewById(R.id.tv_dictationDetail_sTitle);
		if(StringUtil.isBlank(itemDetail.getsTitle())){
			tv_sTitle.setVisibility(View.GONE);
		}else{
			tv_sTitle.setText(itemDetail.getsTitle());
		}
		iv_banner = (ImageView) findViewById(R.id.iv_dictationDetail_banner);
		iv_banner.setVisibility(View.GONE);
		
		tv_summary = (TextView) findViewById(R.id.tv_dictationDetail_summary);
		tv_summaryDetail = (TextView) findViewById(R.id.tv_dictationDetail_summaryDetail);
		// The summary tab shows the listener count on one line, then the trimmed summary.
		tv_summaryDetail.setText("听写人数："+itemDetail.getListenCount()+"\n"
				+itemDetail.getSummary().trim());
		
		tv_source = (TextView) findViewById(R.id.tv_dictationDetail_source);
		tv_sourceDetail = (TextView) findViewById(R.id.tv_dictationDetail_sourceDetail);
		tv_trans = (TextView) findViewById(R.id.tv_dictationDetail_trans);
		tv_transDetail = (TextView) findViewById(R.id.tv_dictationDetail_transDetail);
		
		tv_zhujie = (TextView) findViewById(R.id.tv_dictationDetail_zhujie);
		tv_zhujieDetail = (TextView) findViewById(R.id.tv_dictationDetail_zhujieDetail);
		
		line_source = (LinearLayout) findViewById(R.id.line_dictationDetail_source);
		line_trans = (LinearLayout) findViewById(R.id.line_dictationDetail_trans);
		line_zhujie = (LinearLayout) findViewById(R.id.line_dictationDetail_zhujie);
		
		btn_login = (Button) findViewById(R.id.btn_dictationDetail_login);
		btn_login.setOnClickListener(getLoginOnClickListener());
		
		// Fills the three gated tabs from the login state, then selects the summary tab as the
		// default.
		reloadTextViewContent();
		changeDisplayContent(0);
	}
	
	/** 初始化数据 */
	private void initData(){
		// The player writes position updates directly into the seek bar and the current-time label
		// given here.
		streamPlayer = new StreamingMediaPlayer(this, sb_progress, tv_currTime, itemDetail.getId());
		
		downloadReceiver = new DownloadReceiver();
		// Both receivers are registered here and unregistered in onDestroy; Utils supplies the
		// intent filters.
		registerReceiver(downloadReceiver, Utils.getDownloadCompleteIntentFilter());
		loginCompleteReceiver = new LoginCompleteReceiver();
		registerReceiver(loginCompleteReceiver, Utils.getLoginIntentFilter());
	}
	
	/** 设置监听 */
	private void setListener(){
		iv_hidePlayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the player area and swaps the icon so it shows the action the next tap
				// will take.
				if(ll_playerArea.getVisibility()==View.VISIBLE){
					ll_playerArea.setVisibility(View.GONE);
					iv_hidePlayer.setImageResource(R.drawable.btn_show_player);
				}else{
					ll_playerArea.setVisibility(View.VISIBLE);
					iv_hidePlayer.setImageResource(R.drawable.btn_hide_player);
				}
				
			}
		});
		ibtn_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ibtn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});
		sb_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Keeps the last user-chosen progress so a seek happens only once, when the drag ends,
			// not on every change.
			private int tempProgress = 0;
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setCurrentPos(tempProgress);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress changes made by the player itself are ignored here so they never
				// trigger a seek.
				if (fromUser) {
					tempProgress = progress;
				}
			}
		});
		ibtn_ctrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while Const.isLoading is set; the first tap also moves the
				// repeater from disabled to FLAG_NONE.
				if(!Const.isLoading){
					if (STATUS.equals(Const.FLAG_DISENABLED)) {
						STATUS = Const.FLAG_NONE;
					}
					if (streamPlayer.getMediaPlayer() != null && streamPlayer.getMediaPlayer().isPlaying()) {
						pausePlayer();
					} else {
						startPlayer();
					}
				}
			}
		});
		ibtn_repeater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap moves one step through the cycle NONE -> place A -> ONE -> place B ->
				// TWO -> clear both -> NONE; the disabled state ignores taps.
				if (!STATUS.equals(Const.FLAG_DISENABLED)) {
					if (STATUS.equals(Const.FLAG_NONE)) {
						setFlag(ibtn_flagA);
						ibtn_repeater.setBackgroundResource(R.drawable.player_repeater_a);
						STATUS = Const.FLAG_ONE;
					} else if (STATUS.equals(Const.FLAG_ONE)) {
						setFlag(ibtn_flagB);
						ibtn_repeater.setBackgroundResource(R.drawable.player_repeater_a_b);
						STATUS = Const.FLAG_TWO;
					} else if (STATUS.equals(Const.FLAG_TWO)) {
						clearFlag();
						ibtn_repeater.setBackgroundResource(R.drawable.player_repeater_none);
						STATUS = Const.FLAG_NONE;
					}
				}
			}
		});

		
		ibtn_flagA.setOnTouchListener(new View.OnTouchListener() {
			int lastX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false below lets the button's own touch handling run as well; limits
				// are refreshed first so clamping uses the current seek bar position.
				setLeftRightLimit(v);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					tv_flagATime.setVisibility(View.VISIBLE);
					lastX = (int) event.getRawX();
					break;
				case MotionEvent.ACTION_UP:
					tv_flagATime.setVisibility(View.INVISIBLE);
					break;
				case MotionEvent.ACTION_MOVE:
					int dx = (int) event.getRawX() - lastX;
					int left = v.getLeft() + dx;
					// A点不能靠近或越过B点
					if ((isVisible(ibtn_flagB) && ((left - ibtn_flagB.getLeft()) > minimumDistance * -1))) {
						break;
					}

					int top = v.getTop();
					int right = left + v.getWidth();
					int bottom = v.getBottom();
					
					// Clamps the flag so its centre stays within the seek bar's padded track.
					if (left < leftLimit) {
						left = leftLimit;
						right = left + v.getWidth();
					}
					if (right > rightLimit) {
						right = rightLimit;
						left = right - v.getWidth();
					}

					v.layout(left, top, right, bottom);
					setFlagTimePos(tv_flagATime, left, top, right, bottom);
					// The new left edge is turned back into a fraction of the seek bar and becomes
					// the player's start point.
					changeStartPos(left);

					lastX = (int) event.getRawX();
					break;
				case MotionEvent.ACTION_OUTSIDE:
					break;
				}
				return false;
			}
		});

		ibtn_flagB.setOnTouchListener(new View.OnTouchListener() {
			int lastX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setLeftRightLimit(v);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					tv_flagBTime.setVisibility(View.VISIBLE);
					lastX = (int) event.getRawX();
					break;
				case MotionEvent.ACTION_UP:
					tv_flagBTime.setVisibility(View.INVISIBLE);
					break;
				case MotionEvent.ACTION_MOVE:
					int dx = (int) event.getRawX() - lastX;
					int left = v.getLeft() + dx;

					// B only moves when its left edge stays at least minimumDistance right of A's;
					// e.g. A.left 100 allows B.left 110 but not 105.
					if ((left - ibtn_flagA.getLeft()) >= minimumDistance) {
						int top = v.getTop();
						int right = left + v.getWidth();
						int bottom = v.getBottom();
						
						if (left < leftLimit) {
							left = leftLimit;
							right = left + v.getWidth();
						}
						if (right > rightLimit) {
							right = rightLimit;
							left = right - v.getWidth();
						}

						v.layout(left, top, right, bottom);
						setFlagTimePos(tv_flagBTime, left, top, right, bottom);
						changeEndPos(left);

						lastX = (int) event.getRawX();
					}
					break;
				case MotionEvent.ACTION_OUTSIDE:
					break;
				}
				return false;
			}
		});

		ibtn_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Utils.isNetwork(DictationDetail.this)){
					Utils.showToastShort(DictationDetail.this, R.string.no_network);
				}
				else if(!Utils.isSDCardEnabled()){
					Utils.showToastShort(DictationDetail.this, R.string.no_sdcard);
				}
				else{
					// The item is saved to the database before the audio download starts.
					DBManager dbManager = new DBManager(DictationDetail.this);
					List<ItemDetail> tempList = new ArrayList<ItemDetail>();
					tempList.add(itemDetail);
					dbManager.insertItems(tempList);
					isDownloading  = true;
					
					if(streamPlayer!=null){
						// The file name is the item id with .mp3, the same name getMediaFile looks
						// for.
						streamPlayer.downloadAudio(itemDetail.getId()+".mp3");
					}
				}
			}
		});
		ibtn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Utils.isSDCardEnabled()){
					Utils.showToastShort(DictationDetail.this, R.string.no_sdcard);
				}else{
					// Only a successful delete swaps the buttons; the -2 result in the broadcast
					// is what DownloadReceiver reads as a deletion.
					if(FileUtil.delFile(itemDetail.getId())){
						Utils.showToastShort(DictationDetail.this, R.string.clear_success);
						ibtn_delete.setVisibility(View.GONE);
						ibtn_download.setVisibility(View.VISIBLE);
						Utils.sendDownloadCompleteBroadcast(DictationDetail.this, -2, itemDetail.getId());
					}
				}
			};
		});
		
		// Connects the player's callbacks to this screen: start and pause update the control
		// button, and downloadMedia starts a DownloadMediaTask with the audio URL and item id.
		streamPlayer.setActionListener(new StreamingMediaPlayer.ActionListener() {
			@Override
			public void mediaStart() {
				mediaPlayUpdater();
			}
			@Override
			public void mediaPause() {
				mediaPauseUpdater();
			}
			@Override
			public void downloadMedia() {
				DownloadMediaTask downloadMediaTask = new DownloadMediaTask();
				downloadMediaTask.execute(itemDetail.getAudioUrl(), itemDetail.getId()); 
			}
		});
		
		// Tabs map to indexes 0 summary, 1 source, 2 translation, 3 annotation in
		// changeDisplayContent.
		tv_summary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeDisplayContent(0);
			}
		});
		tv_source.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeDisplayContent(1);
			}
		});
		tv_trans.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeDisplayContent(2);
			}
		});
		tv_zhujie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeDisplayContent(3);
			}
		});
		
		
	}
	
	/**
	 * 设置左右移动的限制
	 * @param v
	 */
	private void setLeftRightLimit(View v){
		// Lets a flag's centre reach the ends of the padded track; e.g. seek bar left 20,
		// paddingLeft 10, flag width 30 gives leftLimit 20+10-15 = 15, putting the centre at 30,
		// the track start.
		leftLimit = sb_progress.getLeft() + sb_progress.getPaddingLeft() - (int) (v.getWidth() * 0.5);
		rightLimit = sb_progress.getRight() - sb_progress.getPaddingRight() + (int) (v.getWidth() * 0.5);
	}
	
	/**
	 * 暂停播放
	 */
	private void pausePlayer(){
		streamPlayer.pause();
	}
	
	/**
	 * 开始播放
	 */
	private void startPlayer(){
		// With no MediaPlayer yet, the source is chosen now; otherwise the existing player just
		// resumes.
		if (streamPlayer.getMediaPlayer() == null) { 
			File mediaFile = getMediaFile();
			// While a download is running, or with no local file, audio is streamed from the item
			// URL using the parsed duration; a NumberFormatException or IOException is only
			// printed.
			if (isDownloading || mediaFile == null) {
				LogUtil.v("开始播放", "使用网络音频，STATUS改变");
				try {
					streamPlayer.playStreamMedia(itemDetail.getAudioUrl(), Integer.parseInt(itemDetail.getDuration()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
			else {
				LogUtil.v("开始播放", "使用本地音频，STATUS改变");
				streamPlayer.playLocalMedia(mediaFile, false);
			}
		} 
		else {
			streamPlayer.play();
		}
	}

	/**
	 * 判断是否存在SD卡本地媒体文件
	 * @return
	 */
	private File getMediaFile(){
		// Looks for <app root>/<media dir>/<id>.mp3 and returns null when it does not exist.
		File mediaFile = new File(FileUtil.getFilePath(Const.APP_ROOT_PATH,Const.APP_MEDIA_DIRNAME,itemDetail.getId()+".mp3"));
		if(!mediaFile.exists()){
			mediaFile = null;
		}
		return mediaFile;
	}
	
	/**
	 * 设置AB点标志
	 * @param ibtn_flag
	 */
	private void setFlag(ImageButton ibtn_flag) {
		// Puts the flag's centre over the current progress; e.g. progress 300 of max 600, width
		// 400, left 20, flag width 30 gives 0.5*400+20-15 = 205.
		int left = (int) (((float) sb_progress.getProgress() / sb_progress.getMax()) * sb_progress.getWidth() + sb_progress.getLeft() - 0.5 * ibtn_flag.getWidth());
		if(ibtn_flag.getId() == R.id.ibtn_dictationDetail_flagA){
			changeStartPos(left);
		}
		// When B lands within minimumDistance of a visible A it is pushed 10 pixels away on the
		// side it already lies; e.g. distance 4 moves B from 214 to 224.
		if (ibtn_flag.getId() == R.id.ibtn_dictationDetail_flagB && isVisible(ibtn_flagA)) {
			int distance = left - ibtn_flagA.getLeft();
			if (distance >= 0 && distance < minimumDistance) {
				left += minimumDistance;
			} else if (distance < 0 && distance > minimumDistance * -1) {
				left -= minimumDistance;
			}
		}
		int right = left + ibtn_flag.getWidth();
		int top = ibtn_flag.getTop();
		int bottom = ibtn_flag.getBottom();
		ibtn_flag.setVisibility(View.VISIBLE);
		ibtn_flag.layout(left, top, right, bottom);
		// With both flags shown, they are swapped if A ended up right of B, so A is always the
		// start and B the end sent to the player.
		if (isVisible(ibtn_flagA) && isVisible(ibtn_flagB)) {
			if(ibtn_flagA.getLeft() > ibtn_flagB.getLeft()){
				exchangeFlag();
			}
			changeStartPos(ibtn_flagA.getLeft());
			changeEndPos(ibtn_flagB.getLeft());
		}
	}

	/**
	 * Swaps the layout rectangles of the two flags so the left one becomes A.
	 */
	private void exchangeFlag() {
		int tempLeft = ibtn_flagA.getLeft();
		int tempRight = ibtn_flagA.getRight();
		int tempTop = ibtn_flagA.getTop();
		int tempBottom = ibtn_flagB.getBottom();

		ibtn_flagA.layout(ibtn_flagB.getLeft(), ibtn_flagB.getTop(), ibtn_flagB.getRight(), ibtn_flagB.getBottom());
		ibtn_flagB.layout(tempLeft, tempTop, tempRight, tempBottom);
	}

	/**
	 * 改变播放器的开始点
	 * @param left
	 */
	private void changeStartPos(int left) {
		// Turns a flag's left edge into the fraction of the seek bar under its centre; the 0.5f
		// keeps the division in float, e.g. (205+15-20)/400 = 0.5.
		float percent = (left + 0.5f * ibtn_flagA.getWidth() - sb_progress.getLeft()) / sb_progress.getWidth();
		streamPlayer.setStartMillisecond(percent);
	}

	/**
	 * 改变播放器的结束点
	 * @param left
	 */
	private void changeEndPos(int left) {
		float percent = (left + 0.5f * ibtn_flagB.getWidth() - sb_progress.getLeft()) / sb_progress.getWidth();
		streamPlayer.setEndMillisecond(percent);
	}


	/**
	 * 清除AB点
	 */
	private void clearFlag() {
		// Hides both flags and clears the range held by the player; STATUS is reset by the caller.
		ibtn_flagA.setVisibility(View.INVISIBLE);
		ibtn_flagB.setVisibility(View.INVISIBLE);
		streamPlayer.clearFlag();
	}

	/**
	 * 跳转当前播放时间
	 * @param progress
	 */
	private void setCurrentPos(int progress) {
		streamPlayer.setCurrentPos(progress);
	}

	private boolean isVisible(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	/** 加载TextView */
	private void reloadTextViewContent(){
		// For each gated field (source, translation, annotation): blank hides the tab, text and
		// divider; logged in shows the text left aligned; otherwise a centred login prompt appears
		// with 40 pixels of top padding.
		if(StringUtil.isBlank(itemDetail.getSource())){
			tv_sourceDetail.setVisibility(View.GONE);
			tv_source.setVisibility(View.GONE);
			line_source.setVisibility(View.GONE);
		}else{
			if(RegConst.isLogin){
				tv_sourceDetail.setPadding(0, 0, 0, 0);
				tv_sourceDetail.setText(itemDetail.getSource());
				tv_sourceDetail.setGravity(Gravity.LEFT);
				tv_sourceDetail.setTextColor(getResources().getColor(R.color.black));
			}else{
				tv_sourceDetail.setPadding(0, 40, 0, 0);
				tv_sourceDetail.setGravity(Gravity.CENTER);
				tv_sourceDetail.setText(R.string.need_login);
				tv_sourceDetail.setTextColor(getResources().getColor(R.color.black));
			}
		}
		if(StringUtil.isBlank(itemDetail.getTrans())){
			tv_transDetail.setVisibility(View.GONE);
			tv_trans.setVisibility(View.GONE);
			line_trans.setVisibility(View.GONE);
		}else{
			if(RegConst.isLogin){
				tv_transDetail.setPadding(0, 0, 0, 0);
				tv_transDetail.setText(itemDetail.getTrans());
				tv_transDetail.setGravity(Gravity.LEFT);
				tv_transDetail.setTextColor(getResources().getColor(R.color.black));
			}else{
				tv_transDetail.setPadding(0, 40, 0, 0);
				tv_transDetail.setGravity(Gravity.CENTER);
				tv_transDetail.setText(R.string.need_login);
				tv_transDetail.setTextColor(getResources().getColor(R.color.black));
			}
			
		}
		if(StringUtil.isBlank(itemDetail.getAnnotation())){
			tv_zhujieDetail.setVisibility(View.GONE);
			tv_zhujie.setVisibility(View.GONE);
			line_zhujie.setVisibility(View.GONE);
		}else{
			if(RegConst.isLogin){
				tv_zhujieDetail.setPadding(0, 0, 0, 0);
				tv_zhujieDetail.setText(itemDetail.getAnnotation());
				tv_zhujieDetail.setGravity(Gravity.LEFT);
				tv_zhujieDetail.setTextColor(getResources().getColor(R.color.black));
			}else{
				tv_zhujieDetail.setPadding(0, 40, 0, 0);
				tv_zhujieDetail.setGravity(Gravity.CENTER);
				tv_zhujieDetail.setText(R.string.need_login);
				tv_zhujieDetail.setTextColor(getResources().getColor(R.color.black));
			}
		}

	}
	
	/**
	 * Highlights the chosen tab and shows only its text; the summary never shows the login button,
	 * and the other tabs show it only when not logged in. Indexes outside 0 to 3 only reset the
	 * padding.
	 */
	private void changeDisplayContent(int index){
		setTextViewPadding();
		if(index==0){
			tv_summary.setBackgroundResource(R.drawable.selected_bg);
			tv_source.setBackgroundDrawable(null);
			tv_trans.setBackgroundDrawable(null);
			tv_zhujie.setBackgroundDrawable(null);
			
			tv_summaryDetail.setVisibility(View.VISIBLE);
			tv_sourceDetail.setVisibility(View.GONE);
			tv_transDetail.setVisibility(View.GONE);
			tv_zhujieDetail.setVisibility(View.GONE);
			
			btn_login.setVisibility(View.GONE);
		}else if(index==1){
			tv_summary.setBackgroundDrawable(null);
			tv_source.setBackgroundResource(R.drawable.selected_bg);
			tv_trans.setBackgroundDrawable(null);
			tv_zhujie.setBackgroundDrawable(null);

			tv_summaryDetail.setVisibility(View.GONE);
			tv_sourceDetail.setVisibility(View.VISIBLE);
			tv_transDetail.setVisibility(View.GONE);
			tv_zhujieDetail.setVisibility(View.GONE);
			
			isNeedShowLoginButton();
			
		}else if(index==2){
			tv_summary.setBackgroundDrawable(null);
			tv_source.setBackgroundDrawable(null);
			tv_trans.setBackgroundResource(R.drawable.selected_bg);
			tv_zhujie.setBackgroundDrawable(null);

			tv_summaryDetail.setVisibility(View.GONE);
			tv_sourceDetail.setVisibility(View.GONE);
			tv_transDetail.setVisibility(View.VISIBLE);
			tv_zhujieDetail.setVisibility(View.GONE);
			
			isNeedShowLoginButton();
			
		}else if(index==3){
			tv_summary.setBackgroundDrawable(null);
			tv_source.setBackgroundDrawable(null);
			tv_trans.setBackgroundDrawable(null);
			tv_zhujie.setBackgroundResource(R.drawable.selected_bg);
			
			tv_summaryDetail.setVisibility(View.GONE);
			tv_sourceDetail.setVisibility(View.GONE);
			tv_transDetail.setVisibility(View.GONE);
			tv_zhujieDetail.setVisibility(View.VISIBLE);
	
			isNeedShowLoginButton();
		}
	}
	
	/**
	 * 设置TextView的单独的Padding
	 */
	private void setTextViewPadding(){
		tv_summary.setPadding(0, 5, 0, 5);
		tv_source.setPadding(0, 5, 0, 5);
		tv_trans.setPadding(0, 5, 0, 5);
	}
	
	/**
	 * 需要显示登录按钮的逻辑判断
	 */
	private void isNeedShowLoginButton(){
		if(RegConst.isLogin){
			btn_login.setVisibility(View.GONE);
		}else{
			btn_login.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Login and logout both send the same login broadcast, which LoginCompleteReceiver handles by
	 * refreshing the gated tabs.
	 */
	private View.OnClickListener getLoginOnClickListener(){
		View.OnClickListener onClick = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Login login = new Login(DictationDetail.this);
				login.setLoginListener(new Login.LoginCompleteListener() {
					@Override
					public void loginSuccess() {
						Utils.sendLoginBroadcast(DictationDetail.this);
					}
					@Override
					public void logoutSuccess() {
						Utils.sendLoginBroadcast(DictationDetail.this);
					}
				});
				login.showLoginDialog();
			}};
	
			return onClick;
	}
	
	
	/**
	 * 设置AB点时间标签的位置，并显示对应的时间
	 * @param tv
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	private void setFlagTimePos(TextView tv,int left,int top,int right,int bottom){
		
		//时间标签应该出现的位置
		int l = left - (tv.getWidth() - right + left)/2;
		// Keeps the label fully on screen by clamping its left margin to the range 0 to screen
		// width minus label width.
		if(l < 0){
			l = 0;
		}
		if(l > getScreenWidth()-tv.getWidth())
		{
			l = getScreenWidth()-tv.getWidth();
		
		}
		
		//时间
		float percent = 0;//百分比
		if(tv.getId() == R.id.tv_dictationDetail_flagATime){
			percent = (left + ibtn_flagA.getWidth()*0.5f - sb_progress.getLeft()) / sb_progress.getWidth();
		}
		else if(tv.getId() == R.id.tv_dictationDetail_flagBTime){
			percent = (left + ibtn_flagB.getWidth()*0.5f - sb_progress.getLeft()) / sb_progress.getWidth();
		}
		tv.setText(StringUtil.secondToTime((int)(sb_progress.getMax() * percent)));
		
		// Fresh layout params pin the label to the bottom of its RelativeLayout parent, with the
		// computed left margin placing it horizontally.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.setMargins(l, 0, 0, 0);
		tv.setLayoutParams(lp);		
	}
	
	/**
	 * 获取当前屏幕宽度
	 * @return
	 */
	private int getScreenWidth(){
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
	
	/** 设置搜索条件 */
	private void setSearchInfo(){
		// Maps the language code to the search index 0 to 4; any other code leaves
		// Const.SEARCH_LANG unchanged.
		String lang = itemDetail.getLang();
		if(lang.equals("en")){
			Const.SEARCH_LANG = 0;
		}
		else if(lang.equals("jp")){
			Const.SEARCH_LANG =1;
		}
		else if(lang.equals("fr")){
			Const.SEARCH_LANG =2;
		}
		else if(lang.equals("kr")){
			Const.SEARCH_LANG =3;
		}
		else if (lang.equals("all")){
			Const.SEARCH_LANG = 4;
		}
		
		Const.SEARCH_LEVEL = itemDetail.getListenLevel();
	}
	
	/**
	 * 清除搜索信息
	 */
	private void clearSearchInfo() {
		Const.SEARCH_LANG=-1;
		Const.SEARCH_LEVEL="-1";
	}
	
	/** 搜索前暂停播放 */
	@Override
	public boolean onSearchRequested() {
		// Playback is paused before the search UI opens.
		pausePlayer();
		return super.onSearchRequested();
	}

	/**
	 * 更新播放器
	 */
	public void mediaPauseUpdater() {
		// Run by the player's mediaPause callback.
		ibtn_ctrl.setBackgroundResource(R.drawable.pause_button_bg);
	}
	
	/**
	 * 更新暂停状态
	 */
	public void mediaPlayUpdater() {
		// Run by the player's mediaStart callback.
		ibtn_ctrl.setBackgroundResource(R.drawable.play_button_bg);
	}
	
	/**
	 * Downloads the audio off the main thread; params are the URL then the item id, and the
	 * integer from HttpUtil is broadcast instead of shown here, so DownloadReceiver handles the UI
	 * for every result.
	 */
	class DownloadMediaTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			String mediaUrl = params[0];
			String fileName = params[1];
			return HttpUtil.downloadFile(mediaUrl, Const.APP_MEDIA_DIRNAME, fileName+".mp3");
		}

		@Override
		protected void onPostExecute(Integer result) {
			LogUtil.d(TAG, "下载动作结束，结果是:"+result+"，发送广播");
			Utils.sendDownloadCompleteBroadcast(DictationDetail.this, result, itemDetail.getId());
		}
		@Override
		protected void onPreExecute() {
			// Hides both buttons while the progress bar is shown, so no second download or delete
			// can start during the transfer.
			pb_download.setVisibility(View.VISIBLE);
			ibtn_download.setVisibility(View.GONE);
			ibtn_delete.setVisibility(View.GONE);
		}
	}
	
	class DownloadReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The progress bar is hidden before the id check, so a broadcast for any item hides
			// it.
			pb_download.setVisibility(View.GONE);
			int result = intent.getIntExtra(Const.ACTION_DOWNLOAD_EXTRA_NAME, -3);
			String id = intent.getStringExtra(Const.ACTION_DOWNLOAD_EXTRA_ID);
			if(StringUtil.isBlank(id) || !id.equals(itemDetail.getId())){
				return ;
			}
			LogUtil.d(TAG, "接收到下载结束广播，得到的值是："+result);
			// -2 comes from this screen's own delete. -1 means failure, and any other value,
			// including the -3 default when the extra is missing, takes the success branch.
			if(result == -2){//删除成功，什么也不做
				return;
			}
			if(result == -1){//下载失败
				ibtn_download.setVisibility(View.VISIBLE);
				ibtn_delete.setVisibility(View.GONE);
				Utils.showToastShort(DictationDetail.this, R.string.download_failed);
				isDownloading = false;
			}else{//下载成功
				ibtn_download.setVisibility(View.GONE);
				ibtn_delete.setVisibility(View.VISIBLE);
				Utils.showToastShort(DictationDetail.this, R.string.download_success);
				isDownloading = false;
			}
		}
	}
	
	/**
	 * 登录完成广播接收器，在initData中注册一次
	 */
	class LoginCompleteReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.w(TAG, "login success");
			// Re-renders the gated tabs with the new login state and hides the login button.
			reloadTextViewContent();
			btn_login.setVisibility(View.GONE);
		}
	}
	
	/**
	 *  电话状态监听器
	 */
	public class Mp3ListenPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Ringing or off-hook while playing pauses and sets waitingOnCall; back to idle
			// resumes only if a pause was recorded and the player reports a position other than
			// -1.
			super.onCallStateChanged(state, incomingNumber);
			try {
				MediaPlayer mediaPlayer = null;
				if (streamPlayer != null) {
					mediaPlayer = streamPlayer.getMediaPlayer();
				}

				if (state == TelephonyManager.CALL_STATE_IDLE) {
					if (waitingOnCall) {
						if (mediaPlayer != null && mediaPlayer.getCurrentPosition() != -1) {
							waitingOnCall = false;
							startPlayer();
						}
					}
				} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						waitingOnCall = true;
						pausePlayer();
					}
				} else if (state == TelephonyManager.CALL_STATE_RINGING) {
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						waitingOnCall = true;
						pausePlayer();
					}
				}

			} catch (Exception e) {
				// Any exception from the player is caught and printed so it does not escape the
				// telephony callback.
				e.printStackTrace();
			}
		}
	}
	
}
