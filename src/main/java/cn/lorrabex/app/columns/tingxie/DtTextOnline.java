/*
 * Drives a dictation screen for one unit's text: it shows the unit's text segments in a list,
 * plays each segment's slice of an audio file, and can build a shuffled letter board for spelling
 * the segment. onViewCreated restores the saved settings, then either fills the list from segment
 * data already held on the unit, or shows a loading popup and requests the data, which arrives in
 * onDataLoaded; that method builds the segments, queues downloads of missing audio files and calls
 * populateList. The static playItem and pausePlayback take the fragment as a parameter and share
 * its media player, current item, prepared path, countdown and handler, and onDestroyView releases
 * all of these.
 */
package cn.lorrabex.app.columns.tingxie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import PaperHelpers.CountDownHelper;
import PaperHelpers.DtTextAdapter;
import PaperHelpers.ItemClickListener;
import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.columns.ErrorListener;
import cn.lorrabex.app.userdata.BookInfo;
import cn.lorrabex.app.utilitis.AsyncLoader;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.DataLoader;
import download.DownloadCallback;
import dttext.DtTextItem;
import filetools.BitmapHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class DtTextOnline extends BaseFragment {

    /**
     * Read once, when the fragment instance is created, so a later change to the current book's
     * unit is not seen by this fragment.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.unit;
    // 听写助手UI控件
    public TextView wordenText, intervalText, repeatText, speedText;
    public SeekBar intervalSeekBar, repeatSeekBar, speedSeekBar;
    public Switch orderSwitch, loopSwitch;
    public LinearLayout lettersLayout;
    public ListView textListView;
    // 操作按钮
    public Button actionButton;

    /**
     * Dictation settings loaded in onViewCreated; speed is tenths of normal rate, so 10 plays at
     * 1.0x and is also the divisor that scales the countdown in playItem.
     */
    public int interval, repeatCount, speed;
    public boolean shuffle, loop;

    /**
     * Row of underscores, one per character of the current segment's text, shown in wordenText
     * while the letter board is in use.
     */
    public String maskedWord;
    public Handler handler;
    public MediaPlayer mediaPlayer;
    public DtTextAdapter textAdapter;
    public DtTextItem currentItem;
    /**
     * currentPath is the audio file last prepared into mediaPlayer, used by playItem to skip
     * re-preparing the same file; basePath is the book's mp3 folder and ends with a slash.
     */
    public String currentPath, basePath;
    public CountDownHelper countDownTimer;
    /**
     * Names of audio files already in basePath; onDataLoaded checks it with contains and adds each
     * name it queues, so a file is requested at most once.
     */
    public ArrayList downloadedFiles;// 已下载文件列表
    // 进度视图
    public ProgressBar loadProgress;
    /**
     * audioCount is the number of downloads queued by the last data load and sets the loading
     * bar's maximum; the popup is closed when loadedCount has caught up with it.
     */
    public int audioCount, loadedCount, currentIndex;
    public boolean ready = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        tag = "DTTextOnline";
        return inflater.inflate(R.layout.fragment_dttextonline, container, false);
    }

    @Override
    public final void onDestroyView() {
        // Releases everything that can outlive the view: the loading popup, the running countdown,
        // pending handler callbacks and the media player, which is stopped only if it is playing
        // and then released and nulled.
        super.onDestroyView();
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Returns before super.onViewCreated when there is no current unit, so no control is
        // looked up and no listener is set.
        if (unitInfo == null)
            return;
        super.onViewCreated(view, savedInstanceState);
        hostActivity.recordEvent("听写助手", "课文在线听写");
        // Records the dictated unit under a per-user key in the same preferences file that holds
        // the dictation settings.
        SharedPreferences.Editor editor = hostActivity.getSharedPreferences("WSKidsFiles", Activity.MODE_PRIVATE).edit();
        editor.putString("ItemStudied" + hostActivity.userId, "您听写了 " + unitInfo.unitname + "的课文。");
        editor.apply();
        // Built from the book folder; playItem and isInBaseFolder resolve every segment's file
        // name against this path.
        basePath = MainApp.rootPath + "/book" + MainApp.currentBook.folder + "/mp3/";
        downloadedFiles = BitmapHelper.createFileList(basePath);// 已下载文件列表
        // 听写助手UI控件
        TextView titleText = rootView.findViewById(R.id.tvTitle);
        intervalText = rootView.findViewById(R.id.tvInterval);
        intervalSeekBar = rootView.findViewById(R.id.sbInterval);
        repeatText = rootView.findViewById(R.id.tvRepeat);
        repeatSeekBar = rootView.findViewById(R.id.sbRepeat);
        orderSwitch = rootView.findViewById(R.id.swOrder);
        loopSwitch = rootView.findViewById(R.id.swLoop);
        speedSeekBar = rootView.findViewById(R.id.sbSpeed);
        speedText = rootView.findViewById(R.id.tvSpeed);
        textListView = rootView.findViewById(R.id.lvTextlist);
        // 操作按钮
        actionButton = rootView.findViewById(R.id.btAction);
        Button spyButton = rootView.findViewById(R.id.btSpy);
        wordenText = rootView.findViewById(R.id.tvWorden);
        lettersLayout = rootView.findViewById(R.id.llLetters);
        Button cancelButton = rootView.findViewById(R.id.btClear);
        Button deleteButton = rootView.findViewById(R.id.btDel);
        Button okButton = rootView.findViewById(R.id.btOK);
        cancelButton.setText("清空");
        okButton.setText("确定");
        deleteButton.setText("删除");
        SharedPreferences defaultPrefs = hostActivity.getApplicationContext().getSharedPreferences("WSKidsFiles", Activity.MODE_PRIVATE);
        // 初始化听写默认参数设定
        interval = defaultPrefs.getInt("DTTextOnlineInterval", 8); // 读音间隔
        repeatCount = defaultPrefs.getInt("DTTextOnlineRepeat", 3); // 重复次数
        shuffle = defaultPrefs.getBoolean("DTTextOnlineDisturb", false); // 打乱顺序
        loop = defaultPrefs.getBoolean("DTTextOnlineLoop", false); // 单课循环
        speed = defaultPrefs.getInt("DTTextOnlineSpeed", 10); // 文字朗读语速
        // The seek bars count from zero, so stored values are offset: an interval of 8 seconds is
        // shown as progress 6, and 3 repeats as progress 2 out of a maximum of 4.
        intervalSeekBar.setMax(10);
        intervalSeekBar.setProgress(interval - 2); // 默认设置-保存设置
        intervalText.setText(String.format(Locale.getDefault(), "读音间隔：%d秒", interval));
        repeatSeekBar.setMax(4); // 重复次数最大5次
        repeatSeekBar.setProgress(repeatCount - 1); // 默认设置-保存设置
        repeatText.setText(String.format(Locale.getDefault(), "重复次数：%d次", repeatCount));
        orderSwitch.setChecked(shuffle); // 打乱顺序 true:乱序false:顺序
        loopSwitch.setChecked(loop);
        // Speed is offset by 3 on its bar; the label shows speed/10 with one decimal plus a band,
        // so speed 12 reads as 1.2 and falls in the 10–13 band.
        speedSeekBar.setProgress(speed - 3);
        String spd = String.format(Locale.CHINESE, "语速：%.1f", (double) speed / 10);
        if (speed < 6) spd = spd.concat(" 很慢");
        else if (speed < 8) spd = spd.concat(" 较慢");
        else if (speed < 10) spd = spd.concat(" 稍慢");
        else if (speed == 10) spd = spd.concat(" 正常");
        else if (speed < 13) spd = spd.concat(" 稍快");
        else if (speed < 16) spd = spd.concat(" 较快");
        else spd = spd.concat(" 很快");
        speedText.setText(spd);
        // No segment data on the unit yet: a focusable loading popup blocks the screen while the
        // data is requested, and onDataLoaded closes it; otherwise the cached segments are listed
        // straight away.
        if (unitInfo.m_dttextlist == null || unitInfo.m_dttextlist.size() <= 0) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);// 获取焦点否则仍然可与视片交互
            @SuppressLint("InflateParams") View popupView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
            loadProgress = popupView.findViewById(R.id.pbLoading);
            loadProgress.setProgress(0);
            popupWindow.setContentView(popupView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            DataLoader task = new DataLoader(hostActivity);
            // The request code given to load is the one onDataLoaded switches on.
            task.load(String.valueOf(114));
        } else populateList();
        // No segment has been played yet.
        currentIndex = 0;  // 课程列表尚未播放
        titleText.setText("听写 " + unitInfo.unitname);
        actionButton.setText("播放");
        speedSeekBar.setProgress(speed - 3);
        spd = String.format(Locale.CHINESE, "语速：%.1f", (double) speed / 10);
        if (speed < 6) spd = spd.concat(" 很慢");
        else if (speed < 8) spd = spd.concat(" 较慢");
        else if (speed < 10) spd = spd.concat(" 稍慢");
        else if (speed == 10) spd = spd.concat(" 正常");
        else if (speed < 13) spd = spd.concat(" 稍快");
        else if (speed < 16) spd = spd.concat(" 较快");
        else spd = spd.concat(" 很快");
        speedText.setText(spd);
        // The player is created once per view and reused for every segment; playItem resets it
        // only when a different file must be prepared.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new PaperHelpers.CompletionListener(5, this));
        mediaPlayer.setOnErrorListener(new ErrorListener(2, this));
        actionButton.setOnClickListener(new PlayClickListener(this));
        intervalSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this, 0));
        repeatSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this, 1));
        loopSwitch.setOnCheckedChangeListener(new CheckedListener(this, 0));
        orderSwitch.setOnCheckedChangeListener(new CheckedListener(this, 1));
        speedSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this, 2));
        spyButton.setOnClickListener(new SpyClickListener(this, spyButton));
        // One touch listener instance serves the clear, delete and OK buttons.
        TouchListener touchListener = new TouchListener(this, 0);
        cancelButton.setOnTouchListener(touchListener);
        deleteButton.setOnTouchListener(touchListener);
        okButton.setOnTouchListener(touchListener);
    }

    public static void pausePlayback(DtTextOnline dtTextFragment) {
        // Does nothing while the host activity is finishing or the fragment is flagged stopped.
        if (dtTextFragment.hostActivity.isFinishing() || dtTextFragment.stopped) return;
        if (dtTextFragment.mediaPlayer != null) {
            // Cancelling the countdown and clearing handler callbacks comes before pausing, so
            // nothing queued can restart playback after the pause.
            if (dtTextFragment.countDownTimer != null) {
                dtTextFragment.countDownTimer.cancel();
                dtTextFragment.countDownTimer = null;
            }
            if (dtTextFragment.handler != null)
                dtTextFragment.handler.removeCallbacksAndMessages(null);
            if (dtTextFragment.currentItem != null) {
                dtTextFragment.currentItem.playing = false;
                // The row is only found if it is on screen; the item's playing flag is cleared
                // either way, so a row built later by the adapter can reflect it.
                View itemView = dtTextFragment.getChildView(dtTextFragment.textListView, dtTextFragment.currentItem.position);
                if (itemView != null)
                    itemView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
            }
            if (dtTextFragment.mediaPlayer.isPlaying())
                dtTextFragment.mediaPlayer.pause();
            dtTextFragment.actionButton.setText("播放");
        }
    }

    /**
     * Ignores a negative position, a missing adapter or list, a position past the last index, a
     * null item and a missing player, so callers may pass any index.
     */
    public static void playItem(DtTextOnline dtTextFragment, int position, boolean enableMask) {
        if (position < 0)
            return;
        if (dtTextFragment.textAdapter == null)
            return;
        if (dtTextFragment.textAdapter.items == null)
            return;
        if (position > dtTextFragment.textAdapter.items.size() - 1)
            return;
        DtTextItem currItem = (DtTextItem) dtTextFragment.textAdapter.items.get(position);
        if (currItem == null || dtTextFragment.mediaPlayer == null)
            return;
        if (dtTextFragment.countDownTimer != null) {
            dtTextFragment.countDownTimer.cancel();
            dtTextFragment.countDownTimer = null;
        }
        if (dtTextFragment.handler != null)
            dtTextFragment.handler.removeCallbacksAndMessages(null);
        // Removes the highlight and play icon from the previously current row before the new item
        // takes over.
        if (dtTextFragment.currentItem != null) {
            View textView = dtTextFragment.getChildView(dtTextFragment.textListView, dtTextFragment.currentItem.position);
            if (textView != null) {
                textView.setBackgroundResource(R.drawable.shape_textview);
                textView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
            }
            dtTextFragment.currentItem.playing = false;
        }
        dtTextFragment.currentItem = currItem;
        // Builds the letter board only when asked; the masked text and board are cleared first so
        // nothing from the previous segment remains.
        if (enableMask) {
            // 生成隐藏单词
            dtTextFragment.lettersLayout.removeAllViews();
            dtTextFragment.maskedWord = "";
            int length = dtTextFragment.currentItem.text.length();
            if (length > 0) {
                StringBuilder input = new StringBuilder();
                List<String> letters = new ArrayList<>();
                // Collects each distinct character of the text once, in order of first appearance,
                // while building one underscore per character.
                for (int i = 0; i < length; i++) {
                    input.append("_");
                    String currChar = dtTextFragment.currentItem.text.substring(i, i + 1);
                    if (!letters.contains(currChar)) letters.add(currChar);
                }
                dtTextFragment.maskedWord = input.toString();
                // Target board size is the distinct characters plus the book's extra letter count;
                // e.g. "cat" with 5 extra gives 8, and since 8 is below 26 − 5 random lowercase
                // letters are added until there are 8. At or above that bound, every lowercase
                // letter not yet present is added instead.
                length = letters.size() + MainApp.currentBook.extraLetterCount;
                if (length < 26 - MainApp.currentBook.extraLetterCount) {
                    while (letters.size() < length) {
                        String currChar = String.valueOf((char) (97 + (int) (26 * Math.random())));
                        if (!letters.contains(currChar)) letters.add(currChar);
                    }
                } else {
                    for (int i = 0; i < 26; i++) {
                        String currChar = String.valueOf((char) (97 + i));
                        if (!letters.contains(currChar)) letters.add(currChar);
                    }
                }
                // Shuffled so the text's own letters do not come first on the board.
                Collections.shuffle(letters);
                // Cell width is the letter size plus its two side margins, and perCount is how
                // many cells fit in the screen width less the side padding.
                int tvw = dtTextFragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                tvw += 2 * dtTextFragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                int perCount = (MainApp.screenWidth - 2 * dtTextFragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp12)) / tvw;
                // Rows are spread evenly instead of filling the first row: with 10 letters and
                // room for 7 per row, perLines is 2 and count is 5, giving two rows of five rather
                // than 7 and 3.
                int perLines = (int) Math.ceil(letters.size() / (double) perCount);
                int count = (int) Math.ceil(letters.size() / (double) perLines);
                LinearLayout layout = null;
                TouchListener letterTouchListener = new TouchListener(dtTextFragment, 1);
                for (int i = 0; i < letters.size(); i++) {
                    // A new centred row starts at each multiple of count, so layout is never null
                    // when the first letter is added.
                    if (i % count == 0) {
                        layout = new LinearLayout(dtTextFragment.hostActivity);
                        layout.setOrientation(LinearLayout.HORIZONTAL);
                        layout.setGravity(Gravity.CENTER);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER;
                        layout.setLayoutParams(params);
                        dtTextFragment.lettersLayout.addView(layout);
                    }
                    TextView letter = new TextView(dtTextFragment.hostActivity);
                    letter.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dtTextFragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp44), dtTextFragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                    params.gravity = Gravity.CENTER;
                    params.setMargins(dtTextFragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1), dtTextFragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1), dtTextFragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1), dtTextFragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    letter.setLayoutParams(params);
                    letter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                    letter.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    letter.setText(letters.get(i));
                    letter.setTextColor(dtTextFragment.getResources().getColor(R.color.colorLightBlack));
                    letter.setBackgroundResource(R.drawable.gradual_blue);
                    // All letter cells share one touch listener built for letter taps.
                    letter.setOnTouchListener(letterTouchListener);
                    layout.addView(letter);
                }
            }
            dtTextFragment.wordenText.setText(dtTextFragment.maskedWord);
        }
        // Highlights the new current row if it is visible and marks the item as playing, whether
        // or not its audio then plays.
        View textView = dtTextFragment.getChildView(dtTextFragment.textListView, dtTextFragment.currentItem.position);
        if (textView != null) {
            textView.setBackgroundResource(R.drawable.shape_textview_p);
            textView.findViewById(R.id.ivclickplay).setVisibility(View.VISIBLE);
        }
        dtTextFragment.currentItem.playing = true;
        String audioPath = dtTextFragment.basePath + currItem.fileName;
        // 音频文件缺失或加载失败时跳过播放，倒计时仍照常启动
        playback:
        {
            // The same file is not reset or prepared again; only a different path resets the
            // player and prepares synchronously.
            if (!audioPath.equals(dtTextFragment.currentPath)) {
                File audioFile = new File(audioPath);
                // A file name that resolves outside the mp3 folder is treated the same as a file
                // that does not exist.
                if (!isInBaseFolder(dtTextFragment.basePath, currItem.fileName) || !audioFile.exists())
                    break playback;
                dtTextFragment.mediaPlayer.reset();
                try {
                    // The path is recorded before prepare so the catch branch can clear it and
                    // force a fresh prepare on the next call.
                    dtTextFragment.currentPath = audioPath;
                    dtTextFragment.mediaPlayer.setDataSource(audioPath);
                    dtTextFragment.mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    dtTextFragment.currentPath = null;      // 下次重新准备
                    break playback;
                }
            }
            // Playback speed can only be set from Android M; below that the audio plays at normal
            // rate while the countdown is still scaled by speed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlaybackParams pbp = dtTextFragment.mediaPlayer.getPlaybackParams();
                // The rate is changed only when it differs from speed/10 by more than 0.01, e.g.
                // speed 12 sets 1.2.
                if (Math.abs(pbp.getSpeed() - (float) dtTextFragment.speed / 10) > 0.01) {
                    dtTextFragment.mediaPlayer.setPlaybackParams(dtTextFragment.mediaPlayer.getPlaybackParams().setSpeed((float) dtTextFragment.speed / 10));
                }
            }
            // 开始播放音频
            dtTextFragment.mediaPlayer.seekTo((int) (currItem.startTime * 1000));
            dtTextFragment.mediaPlayer.start();
        }
        // Segment length in milliseconds: with an end time, it is end minus start, e.g. 3.5 − 1.0
        // s gives 2500; with no end time (0), it runs from the start time to the end of the file.
        int stop;
        if (currItem.endTime > .001)
            stop = (int) ((currItem.endTime - currItem.startTime) * 1000);
        else
            stop = dtTextFragment.mediaPlayer.getDuration() - (int) (currItem.startTime * 1000);
        //启动倒计时
        dtTextFragment.countDownTimer = new CountDownHelper(dtTextFragment, stop * 10L / dtTextFragment.speed, 3);
        dtTextFragment.countDownTimer.start();
        // Scrolls the list only when the current row is off screen, so a visible row is not jumped
        // to.
        if (currItem.position < dtTextFragment.textListView.getFirstVisiblePosition() || currItem.position > dtTextFragment.textListView.getLastVisiblePosition()) {
            dtTextFragment.textListView.requestFocusFromTouch();
            dtTextFragment.textListView.setSelection(currItem.position);
        }
        dtTextFragment.actionButton.setText("暂停");
    }


    public final void populateList() {
        // The unit list is copied before any shuffle, so the unit keeps its order while the items
        // themselves are shared and get new positions here.
        if (unitInfo.m_dttextlist.size() > 0) {
            // The previous current item is dropped because its position is about to be reassigned.
            if (currentItem != null) {
                currentItem.playing = false;
                currentItem = null;
            }
            ArrayList<DtTextItem> items = new ArrayList<>(unitInfo.m_dttextlist);
            if (shuffle)  // 乱序
                Collections.shuffle(items);
            // Positions are renumbered after the shuffle, so position always equals the item's
            // index in the adapter, which getChildView and playItem rely on.
            for (int i = 0; i < items.size(); i++) {
                items.get(i).position = i;
                items.get(i).playing = false;
            }
            textAdapter = new DtTextAdapter(this, getActivity(), items);
            textListView.setAdapter(textAdapter);
            textListView.setOnItemClickListener(new ItemClickListener(8, this));
        } else Toast.makeText(getActivity(), "没有课文信息。", Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onDataLoaded(final int requestCode, String sid, JSONArray results, String cookies) {
        switch (requestCode) {
            case 114:
                // Counters and the bar are reset for this load; download callbacks are expected to
                // advance loadedCount.
                audioCount = 0;
                loadedCount = 0;
                loadProgress.setProgress(0);
                // When results is null the unit keeps its old list and populateList is not run;
                // both counters stay zero, so the popup is still closed below.
                if (results != null) {
                    unitInfo.m_dttextlist = new ArrayList<>();
                    for (int i = 0; i < results.length(); i++) {
                        // Each row is an array read by index: 1 text, 2 note, 3 file name, 4
                        // download URL, 5 and 6 start and end times in seconds, with defaults for
                        // missing values.
                        JSONArray element = results.optJSONArray(i);
                        String textWord = element.optString(1, "");
                        String textNote = element.optString(2, "");
                        String fileName = element.optString(3, "");
                        String downloadUrl = element.optString(4, "");
                        String timeStart = element.optString(5, "0");
                        String timeEnd = element.optString(6, "0");
                        DtTextItem item = new DtTextItem();
                        // Line breaks become spaces and runs of spaces are cut down so the text
                        // reads as one line.
                        item.text = textWord.trim().replace("\r\n", " ").replace("\n", " ").replace("   ", " ").replace("   ", " ").replace("  ", " ");
                        item.note = textNote;
                        item.fileName = fileName;
                        item.startTime = Double.parseDouble(timeStart);
                        item.endTime = Double.parseDouble(timeEnd);
                        unitInfo.m_dttextlist.add(item);
                        // A download is queued only when there is a URL longer than two
                        // characters, the file is not already listed and its name stays inside the
                        // mp3 folder; adding the name at once stops a second row naming the same
                        // file from queuing it again.
                        if (downloadUrl.length() > 2 && !downloadedFiles.contains(fileName) && isInBaseFolder(basePath, fileName)) {
                            String[] params = new String[2];
                            params[0] = downloadUrl;
                            params[1] = basePath + fileName;
                            audioCount += 1;
                            AsyncLoader task = new AsyncLoader(0, new DownloadCallback(23, this));
                            task.executeOnExecutor(DataLoader.executor, params);
                            downloadedFiles.add(fileName);
                        }
                    }
                    populateList();
                }
                loadProgress.setMax(audioCount);
                // With nothing to download both counts are zero and the popup closes here;
                // otherwise it stays open for the downloads.
                if (loadedCount >= audioCount) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resolves both the folder and the joined path to canonical form and accepts the file only
     * when its path lies under the folder plus a separator; a null or empty name, or a resolution
     * error, gives false.
     */
    private static boolean isInBaseFolder(String base, String fileName) {
        if (fileName == null || fileName.isEmpty()) return false;
        try {
            String baseDir = new File(base).getCanonicalPath();
            String target = new File(base, fileName).getCanonicalPath();
            return target.startsWith(baseDir + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * ListView holds children only for rows on screen, so the adapter position is turned into a
     * child index by subtracting the first visible position; rows off screen give null.
     */
    public final View getChildView(ListView lst, int pos) {
        if (lst == null) return null;
        int first = lst.getFirstVisiblePosition();
        int last = lst.getLastVisiblePosition();
        if (pos < first || pos > last) return null;
        return lst.getChildAt(pos - first);
    }
}
