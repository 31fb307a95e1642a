/*
 * Shows one dictation item's details and controls its audio playback, including an A-B repeat
 * range that the user sets and drags on the progress bar. onCreate reads the ItemDetail from the
 * intent, binds views, creates the StreamingMediaPlayer and registers two broadcast receivers,
 * then wires listeners; that order matters because setListener calls into streamPlayer. Flag
 * positions in pixels are turned into fractions of the seekbar width and passed to the player as
 * repeat start and end points. Audio comes from a local file if one exists, otherwise from the
 * stream URL. A finished download or login arrives as a broadcast that refreshes the screen.
 */
package com.hj.dictation.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hj.dictation.bean.ItemDetail;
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

public class DictationDetailTest extends BaseActivity {

    /**
     * Log tag, used when the login broadcast arrives.
     */
    private static final String TAG = "DictationDetail";

    /**
     * Item shown by this screen, read from the intent extras before any view is filled.
     */
    private ItemDetail itemDetail;

    private TextView tv_ab_title;
    private ImageButton ibtn_up;

    private SeekBar sb_progress;
    private TextView tv_totalTime;
    private TextView tv_currTime;
    private ImageButton ibtn_flagA;
    private ImageButton ibtn_flagB;
    private TextView tv_flagATime;
    private TextView tv_flagBTime;
    private ImageButton ibtn_ctrl;
    private ImageButton ibtn_repeater;
    private ImageButton ibtn_download;
    private ProgressBar pb_download;

    private TextView tv_cTitle;
    private TextView tv_sTitle;
    private ImageView iv_banner;
    private TextView tv_summary;
    private TextView tv_summaryDetail;
    private TextView tv_source;
    private TextView tv_sourceDetail;
    private TextView tv_trans;
    private TextView tv_transDetail;

    /**
     * Pixel bounds for a flag's left and right edges, recomputed from the seekbar on every touch
     * event.
     */
    private int leftLimit;  // Flag left limit
    private int rightLimit; // Flag right limit
    /**
     * Gap in pixels kept between the left edges of flag A and flag B while setting or dragging
     * them.
     */
    private int minimumDistance = 10; // The minimum distance between flag A and flag B.

    /**
     * Repeat state, static and public so it is shared by every instance of this screen. The
     * repeater cycles NONE -> ONE -> TWO -> NONE, while DISENABLED ignores the repeater until a
     * local file is found or the play button is pressed.
     */
    public static String STATUS = Const.FLAG_DISENABLED;  // FLAG_DISENABLED, FLAG_NONE, FLAG_ONE or FLAG_TWO

    private BroadcastReceiver receiver;
    private BroadcastReceiver loginCompleteReceiver;

    /**
     * Created in initData; setListener, onDestroy and every player action use it, so it must not
     * be read before initData runs.
     */
    private StreamingMediaPlayer streamPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dictation_detail);
        getItemDetail();
        initView();
        initData();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are registered in initData, so each is unregistered exactly once here.
        streamPlayer.stop();
        unregisterReceiver(receiver);
        unregisterReceiver(loginCompleteReceiver);
    }

    /**
     * Requires the launching intent to carry an ItemDetail under Const.BUNDLE_ITEM_DETAIL; all
     * later setup reads itemDetail.
     */
    private void getItemDetail() {
        Bundle bundle = this.getIntent().getExtras();
        itemDetail = (ItemDetail) bundle.getSerializable(Const.BUNDLE_ITEM_DETAIL);
    }

    private void initView() {
        // Initialize title bar
        tv_ab_title = (TextView) this.findViewById(R.id.tv_ab_title);
        tv_ab_title.setText(R.string.ab_details);
        ibtn_up = (ImageButton) this.findViewById(R.id.ibtn_ab_up);

        sb_progress = (SeekBar) this.findViewById(R.id.sb_dictationDetail_progress);
        tv_totalTime = (TextView) this.findViewById(R.id.tv_dictationDetail_totalTime);
        // The duration string must parse as an int here; the value is also reused by startPlayer
        // for streaming.
        tv_totalTime.setText(StringUtil.secondToTime(Integer.parseInt(itemDetail.getDuration())));
        tv_currTime = (TextView) this.findViewById(R.id.tv_dictationDetail_playTime);
        ibtn_flagA = (ImageButton) this.findViewById(R.id.ibtn_dictationDetail_flagA);
        ibtn_flagB = (ImageButton) this.findViewById(R.id.ibtn_dictationDetail_flagB);
        tv_flagATime = (TextView) this.findViewById(R.id.tv_dictationDetail_flagATime);
        tv_flagBTime = (TextView) this.findViewById(R.id.tv_dictationDetail_flagBTime);
        ibtn_ctrl = (ImageButton) this.findViewById(R.id.ibtn_dictationDetail_control);
        ibtn_repeater = (ImageButton) this.findViewById(R.id.ibtn_dictationDetail_repeater);
        ibtn_download = (ImageButton) this.findViewById(R.id.ibtn_dictationDetail_download);
        // A file already saved for this item hides the download button and enables the repeater
        // right away; otherwise the repeater stays off until playback starts.
        if (getMediaFile() != null) {
            ibtn_download.setVisibility(View.GONE);
            STATUS = Const.FLAG_NONE;
        } else {
            STATUS = Const.FLAG_DISENABLED;
        }
        pb_download = (ProgressBar) this.findViewById(R.id.pb_dictationDetail_download);
        tv_cTitle = (TextView) this.findViewById(R.id.tv_dictationDetail_cTitle);
        tv_cTitle.setText(itemDetail.getcTitle());
        tv_sTitle = (TextView) this.findViewById(R.id.tv_dictationDetail_sTitle);
        tv_sTitle.setText(itemDetail.getsTitle());
        iv_banner = (ImageView) this.findViewById(R.id.iv_dictationDetail_banner);
        iv_banner.setVisibility(View.GONE);
        tv_summary = (TextView) this.findViewById(R.id.tv_dictationDetail_summary);
        tv_summaryDetail = (TextView) this.findViewById(R.id.tv_dictationDetail_summaryDetail);
        tv_summaryDetail.setText(itemDetail.getSummary().trim());
        tv_source = (TextView) this.findViewById(R.id.tv_dictationDetail_source);
        tv_sourceDetail = (TextView) this.findViewById(R.id.tv_dictationDetail_sourceDetail);
        tv_trans = (TextView) this.findViewById(R.id.tv_dictationDetail_trans);
        tv_transDetail = (TextView) this.findViewById(R.id.tv_dictationDetail_transDetail);
        // Fills source and translation according to the current login state; rerun by
        // LoginCompleteReceiver after login or logout.
        reloadTextViewContent();

        setTextViewPadding();
        // Opens with the summary tab selected.
        changeDisplayContent(0);
    }

    /**
     * Each of the two fields has three cases: blank content shows a fixed message, a logged-in
     * user sees the text and the login click handler is removed, and a logged-out user sees a
     * prompt that opens the login dialog when tapped.
     */
    private void reloadTextViewContent() {
        if (StringUtil.isBlank(itemDetail.getSource())) {
            tv_sourceDetail.setTextColor(getResources().getColor(R.color.black));
            tv_sourceDetail.setText(R.string.no_source);
        } else if (RegConst.isLogin) {
            tv_sourceDetail.setText(itemDetail.getSource());
            tv_sourceDetail.setOnClickListener(null);
        } else {
            tv_sourceDetail.setText(R.string.need_login);
            tv_sourceDetail.setOnClickListener(getLoginOnClickListener());
        }
        if (StringUtil.isBlank(itemDetail.getTrans())) {
            tv_transDetail.setTextColor(getResources().getColor(R.color.black));
            tv_transDetail.setText(R.string.no_trans);
        } else if (RegConst.isLogin) {
            tv_transDetail.setText(itemDetail.getTrans());
            tv_transDetail.setOnClickListener(null);
        } else {
            tv_transDetail.setText(R.string.need_login);
            tv_transDetail.setOnClickListener(getLoginOnClickListener());
        }
    }

    private void initData() {
        streamPlayer = new StreamingMediaPlayer(this, sb_progress,
                tv_currTime,itemDetail.getId());

        // Initialize broadcast|receiver.
        receiver = new DownloadReceiver();
        // Both receivers are kept in fields so onDestroy can unregister the same objects.
        registerReceiver(receiver, Utils.getDownloadCompleteIntentFilter());
        //Receiver for user login
        loginCompleteReceiver = new LoginCompleteReceiver();
        registerReceiver(loginCompleteReceiver, Utils.getLoginIntentFilter());
    }

    private void setListener() {
        ibtn_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sb_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only seeks on user drags; progress updates made by the player itself come with
                // fromUser false and are ignored.
                if (fromUser) {
                    setCurrentPos(progress);
                }
            }
        });

        ibtn_ctrl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Presses are ignored while Const.isLoading is set. The first press also moves
                // STATUS out of DISENABLED so the repeater works during streaming.
                if (!Const.isLoading) {
                    if (STATUS.equals(Const.FLAG_DISENABLED)) {
                        STATUS = Const.FLAG_NONE;
                    }
                    // A null media player means nothing has been prepared yet, so startPlayer
                    // decides between local and streamed audio.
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
                // Each press advances one step: place flag A at the current progress, then flag B,
                // then clear both and reset the player's range.
                if (STATUS.equals(Const.FLAG_DISENABLED)) {
                    // Disabled
                } else if (STATUS.equals(Const.FLAG_NONE)) {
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
        });

        ibtn_flagA.setOnTouchListener(new View.OnTouchListener() {
            // Raw screen X of the last applied touch position; dx is measured from it.
            int lastX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Limits are recomputed on each event because the seekbar's layout may change
                // between touches.
                setLeftRightLimit(v);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();
                        tv_flagATime.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) event.getRawX() - lastX;
                        int left = v.getLeft() + dx;
                        // Flag A must stay at least minimumDistance left of a visible flag B.
                        // Example: B.left 300, proposed A.left 295 gives -5 > -10, so the move is
                        // dropped; at 290, -10 > -10 is false and it moves. A dropped move leaves
                        // lastX unchanged, so the finger offset keeps adding up until it is valid
                        // again.
                        if (isVisible(ibtn_flagB)
                                && left - ibtn_flagB.getLeft() > minimumDistance * -1) {   // DO NOT ALLOW TOO CLOSE
                            break;
                        }
                        int top = v.getTop();
                        int right = left + v.getWidth();
                        int bottom = v.getBottom();
                        // Clamps while keeping the flag width; the right clamp runs second, so it
                        // wins if both apply.
                        if (left < leftLimit) { // DO NOT EXCEED LEFT LIMIT
                            left = leftLimit;
                            right = left + v.getWidth();
                        }
                        if (right > rightLimit) {   // DO NOT EXCEED RIGHT LIMIT
                            right = rightLimit;
                            left = right - v.getWidth();
                        }
                        v.layout(left, top, right, bottom);
                        setFlagTimePos(tv_flagATime, left, top, right, bottom);
                        // Passes the new left edge to the player as the repeat start fraction.
                        changeStartPos(left);
                        lastX = (int) event.getRawX();
                        break;
                    case MotionEvent.ACTION_UP:
                        tv_flagATime.setVisibility(View.INVISIBLE);
                        break;
                }
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs.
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
                        lastX = (int) event.getRawX();
                        tv_flagBTime.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) event.getRawX() - lastX;
                        int left = v.getLeft() + dx;
                        // Mirror of flag A's rule: flag B moves only if its left edge would stay
                        // at least minimumDistance to the right of flag A's left edge; otherwise
                        // the event is skipped and lastX is kept.
                        if (left - ibtn_flagA.getLeft() >= minimumDistance) {   // DO NOT ALLOW TOO CLOSE
                            int top = v.getTop();
                            int right = left + v.getWidth();
                            int bottom = v.getBottom();
                            if (left < leftLimit) { // DO NOT EXCEED LEFT LIMIT
                                left = leftLimit;
                                right = left + v.getWidth();
                            }
                            if (right > rightLimit) {   // DO NOT EXCEED RIGHT LIMIT
                                right = rightLimit;
                                left = right - v.getWidth();
                            }
                            v.layout(left, top, right, bottom);
                            setFlagTimePos(tv_flagBTime, left, top, right, bottom);
                            // Passes the new left edge to the player as the repeat end fraction.
                            changeEndPos(left);
                            lastX = (int) event.getRawX();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        tv_flagBTime.setVisibility(View.INVISIBLE);
                        break;
                }
                return false;
            }

        });

        ibtn_download.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (streamPlayer != null) {
                    // The file name matches the one getMediaFile looks for, id plus ".mp3".
                    streamPlayer.downloadAudio(itemDetail.getId() + ".mp3");
                }
            }
        });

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
                // Params are passed in order: URL, then item id, which DownloadMediaTask turns
                // into the file name.
                DownloadMediaTask downloadMediaTask = new DownloadMediaTask();
                downloadMediaTask.execute(itemDetail.getAudioUrl(), itemDetail.getId());

            }
        });

        tv_summary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab indices 0, 1 and 2 select summary, source and translation in
                // changeDisplayContent.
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

    }

    /**
     * Lets the flag's center run from the start to the end of the seekbar track. Example: seekbar
     * left 20, padding 16, flag width 30 gives leftLimit 20+16-15 = 21, centre 36. Seekbar right
     * 700, padding 16 gives rightLimit 699, so the flag's left edge is at most 669 and its centre
     * at most 684.
     */
    private void setLeftRightLimit(View v) {
        leftLimit = sb_progress.getLeft()
                + sb_progress.getPaddingLeft()
                - (int) (v.getWidth() * 0.5);
        rightLimit = sb_progress.getRight()
                - sb_progress.getPaddingRight()
                + (int) (v.getWidth() * 0.5);
    }

    private void pausePlayer() {
        streamPlayer.pause();
    }

    private void startPlayer() {
        // The player has not been set up yet.
        if (streamPlayer.getMediaPlayer() == null) {//没有初始化

            File mediaFile = getMediaFile();
            // A saved file is preferred over streaming.
            if (mediaFile != null) {//存在本地音频文件
                streamPlayer.playLocalMedia(mediaFile,false);
                LogUtil.v("开始播放", "使用本地音频，STATUS改变");
            } else {//不存在本地音频文件，尝试使用网络音频
                LogUtil.v("开始播放", "使用网络音频，STATUS改变");

                try {
                    // The duration is passed along with the URL. If it does not parse or the
                    // stream fails with IOException, the error is only printed and the player
                    // stays unset, so the next press tries again.
                    streamPlayer.playStreamMedia(itemDetail.getAudioUrl(), Integer.parseInt(itemDetail.getDuration()));
                } catch(NumberFormatException e){
                    e.printStackTrace();
                } catch (IOException e){
                    e.printStackTrace();
                }

            }
        } else {//已经初始化
            // The player is already prepared, so this only resumes it.
            streamPlayer.play();
        }
    }

    /**
     * Looks for <id>.mp3 in the app media directory and returns null when it is absent; the
     * download button, playback choice and download receiver all rely on this check.
     */
    private File getMediaFile() {
        File mediaFile = new File(FileUtil.getFilePath(Const.APP_ROOT_PATH, Const.APP_MEDIA_DIRNAME, itemDetail.getId() + ".mp3"));
        if (!mediaFile.exists())
            mediaFile = null;
        return mediaFile;
    }

    private void setFlag(ImageButton ibtn_flag) {
        // Maps progress to the flag's left edge so its center sits over the current position.
        // Example: progress 30 of max 120, seekbar width 600 and left 20, flag width 30 gives
        // 0.25*600 + 20 - 15 = 155, centre 170.
        int left = (int) (sb_progress.getProgress() / (float) sb_progress.getMax()
                * sb_progress.getWidth() + sb_progress.getLeft() - 0.5 * ibtn_flag.getWidth());
        if (ibtn_flag.getId() == R.id.ibtn_dictationDetail_flagA) {
            changeStartPos(left);
        }
        // If flag B would land within minimumDistance of flag A, it is pushed minimumDistance
        // further away on the side it already lies. Example: A.left 155 and B at 160 gives
        // distance 5, so B moves to 170; B at 150 gives -5, so B moves to 140.
        if (ibtn_flag.getId() == R.id.ibtn_dictationDetail_flagB
                && isVisible(ibtn_flagA)) {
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

        // Once both flags show, A is kept as the earlier one by swapping if needed, and the
        // player's range is then set from both final positions.
        if (isVisible(ibtn_flagA) && isVisible(ibtn_flagB)) {
            if (ibtn_flagA.getLeft() > ibtn_flagB.getLeft()) { // Exchange flag A and flag B.
                exchangeFlag();
            }
            changeStartPos(ibtn_flagA.getLeft());
            changeEndPos(ibtn_flagB.getLeft());
        }
    }

    /**
     * Swaps the two flags' layout boxes so flag A stays left of flag B.
     */
    private void exchangeFlag() {
        int tempLeft = ibtn_flagA.getLeft();
        int tempRight = ibtn_flagA.getRight();
        int tempTop = ibtn_flagA.getTop();
        int tempBottom = ibtn_flagB.getBottom();
        // Exchange positions.
        ibtn_flagA.layout(ibtn_flagB.getLeft(),
                ibtn_flagB.getTop(),
                ibtn_flagB.getRight(),
                ibtn_flagB.getBottom());
        ibtn_flagB.layout(tempLeft,
                tempTop,
                tempRight,
                tempBottom);
    }

    /**
     * Inverse of setFlag's mapping: the flag's center as a fraction of seekbar width. Example:
     * left 155, width 30, seekbar left 20 and width 600 gives (155+15-20)/600 = 0.25.
     */
    private void changeStartPos(int left) {
        float percent = (left + 0.5f * ibtn_flagA.getWidth()
                - sb_progress.getLeft())
                / sb_progress.getWidth();
        streamPlayer.setStartMillisecond(percent);
    }

    /**
     * Same mapping as changeStartPos, using flag B's width, passed to the player as the end
     * fraction.
     */
    private void changeEndPos(int left) {
        float percent = (left + 0.5f * ibtn_flagB.getWidth()
                - sb_progress.getLeft())
                / sb_progress.getWidth();
        streamPlayer.setEndMillisecond(percent);
    }

    /**
     * Hides both flags and clears the range held by the player, which returns the repeater to no
     * flags.
     */
    private void clearFlag() {
        ibtn_flagA.setVisibility(View.INVISIBLE);
        ibtn_flagB.setVisibility(View.INVISIBLE);
        streamPlayer.clearFlag();
    }

    private void setCurrentPos(int progress) {
        streamPlayer.setCurrentPos(progress);
    }

    private boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Highlights the chosen tab and shows only its detail view; any index other than 0-2 only
     * resets padding.
     */
    private void changeDisplayContent(int index) {
        setTextViewPadding();
        if (index == 0) {
            tv_summary.setBackgroundResource(R.drawable.selected_bg);
            tv_source.setBackgroundDrawable(null);
            tv_trans.setBackgroundDrawable(null);
            tv_summaryDetail.setVisibility(View.VISIBLE);
            tv_sourceDetail.setVisibility(View.GONE);
            tv_transDetail.setVisibility(View.GONE);
        } else if (index == 1) {
            tv_summary.setBackgroundDrawable(null);
            tv_source.setBackgroundResource(R.drawable.selected_bg);
            tv_trans.setBackgroundDrawable(null);
            tv_summaryDetail.setVisibility(View.GONE);
            tv_sourceDetail.setVisibility(View.VISIBLE);
            tv_transDetail.setVisibility(View.GONE);
        } else if (index == 2) {
            tv_summary.setBackgroundDrawable(null);
            tv_source.setBackgroundDrawable(null);
            tv_trans.setBackgroundResource(R.drawable.selected_bg);
            tv_summaryDetail.setVisibility(View.GONE);
            tv_sourceDetail.setVisibility(View.GONE);
            tv_transDetail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Screen width in pixels, used as the right bound for a flag's time label.
     */
    private int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Padding is reset before each tab change, since background changes there can alter a view's
     * padding.
     */
    private void setTextViewPadding() {
        tv_summary.setPadding(0, 5, 0, 5);
        tv_source.setPadding(0, 5, 0, 5);
        tv_trans.setPadding(0, 5, 0, 5);
    }

    /**
     * Centers the time label over the flag. Example: flag left 155 and right 185, label width 80
     * gives l = 155 - (80-30)/2 = 130. It is then clamped to [0, screenWidth - labelWidth].
     */
    private void setFlagTimePos(TextView tv, int left, int top, int right, int bottom) {
        int l = left - (tv.getWidth() - right + left) / 2;
        if (l < 0) {
            l = 0;
        }
        if (l > getScreenWidth() - tv.getWidth()) {
            l = getScreenWidth() - tv.getWidth();
        }
        float percent = 0.0f;

        if (tv.getId() == R.id.tv_dictationDetail_flagATime) {
            percent = (left + ibtn_flagA.getWidth() * 0.5f - sb_progress.getLeft()) / sb_progress.getWidth();
        } else if (tv.getId() == R.id.tv_dictationDetail_flagBTime) {
            percent = (left + ibtn_flagB.getWidth() * 0.5f - sb_progress.getLeft()) / sb_progress.getWidth();
        }
        // The displayed time is the seekbar max scaled by the flag's center fraction, the same
        // fraction sent to the player.
        tv.setText(StringUtil.secondToTime((int) (sb_progress.getMax() * percent)));
        // Replaces the label's layout params, so the label is expected to sit in a RelativeLayout;
        // it is pinned to the bottom and placed by its left margin.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.setMargins(l, 0, 0, 0);
        tv.setLayoutParams(lp);
    }

    private View.OnClickListener getLoginOnClickListener() {
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Login login = new Login(DictationDetailTest.this);
                // Login and logout both send the login broadcast, so LoginCompleteReceiver
                // refreshes the source and translation fields in either case.
                login.setLoginListener(new Login.LoginCompleteListener() {
                    @Override
                    public void loginSuccess() {
                        Utils.sendLoginBroadcast(DictationDetailTest.this);
                    }

                    @Override
                    public void logoutSuccess() {
                        Utils.sendLoginBroadcast(DictationDetailTest.this);
                    }
                });
                login.showLoginDialog();
            }
        };
        return onClick;
    }

    /**
     * Reacts to the broadcast matched by Utils.getLoginIntentFilter by rebuilding the
     * login-dependent text.
     */
    class LoginCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.w(TAG, "login success");
            reloadTextViewContent();
        }

    }

    /**
     * Called through the player's action listener; switches the control icon to show "play" when
     * paused and "pause" while playing.
     */
    public void mediaPauseUpdater() {
        ibtn_ctrl.setBackgroundResource(R.drawable.player_play);
    }

    public void mediaPlayUpdater() {
        ibtn_ctrl.setBackgroundResource(R.drawable.player_pause);
    }

    /**
     * Downloads the item's audio off the UI thread to the same <id>.mp3 name getMediaFile expects.
     * The result is reported by broadcast, not applied here, and DownloadReceiver picks it up.
     */
    class DownloadMediaTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            String mediaUrl = params[0];
            String fileName = params[1];
            return HttpUtil.downloadFile(mediaUrl, Const.APP_MEDIA_DIRNAME, fileName + ".mp3");
        }

        @Override
        protected void onPostExecute(Integer result) {
            Utils.sendDownloadCompleteBroadcast(DictationDetailTest.this, result, itemDetail.getId());
        }

        @Override
        protected void onPreExecute() {
            // Swaps the download button for the progress bar until DownloadReceiver restores one
            // of them.
            pb_download.setVisibility(View.VISIBLE);
            ibtn_download.setVisibility(View.GONE);
        }
    }

    class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            pb_download.setVisibility(View.GONE);
            // Result -1, or a broadcast missing the extra, counts as failure and brings the
            // download button back; any other value hides it and starts playing the saved file.
            int result = intent.getIntExtra(Const.ACTION_DOWNLOAD_EXTRA_NAME, -1);
            if (result == -1) {
                ibtn_download.setVisibility(View.VISIBLE);
                Utils.showToastShort(DictationDetailTest.this, R.string.download_failed);
            } else {
                ibtn_download.setVisibility(View.GONE);
                Utils.showToastShort(DictationDetailTest.this, R.string.download_success);
                streamPlayer.playLocalMedia(getMediaFile(),true);
            }
        }
    }
}
