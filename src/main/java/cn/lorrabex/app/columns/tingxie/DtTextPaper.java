/*
 * A dictation screen that lists the current unit's text segments and plays each segment's slice of
 * a local mp3 file. onViewCreated loads saved settings into fields and controls, then builds the
 * list from unitInfo.m_dttextlist or shows a loading popup and requests the rows, which arrive in
 * onUnitTextLoaded. That callback queues downloads for missing audio and then calls setupList.
 * playItem moves the highlight, prepares the player only when the file changes, seeks to the
 * segment start and runs a CountDownHelper sized to the segment. The timer, handler callbacks,
 * curritem, currpath and mediaPlayer are shared, so pausePlayback and onDestroyView cancel the
 * timer and callbacks before they touch the player.
 */
package cn.lorrabex.app.columns.tingxie;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import callbacks.DownloadCallback;
import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.columns.ErrorListener;
import cn.lorrabex.app.userdata.BookInfo;
import cn.lorrabex.app.utilitis.AsyncLoader;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.DataLoader;
import common.AppUtil;
import common.CompletionListener;
import common.CountDownHelper;
import common.DtTextAdapter;
import common.ItemClickListener;
import model.DtTextItem;
import util.BitmapHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

public class DtTextPaper extends BaseFragment {
    public Button m_button;
    public TextView m_txtinterval;
    public SeekBar m_sbinterval;
    public TextView m_txtrepeat;
    public SeekBar m_sbrepeat;
    public Switch m_swordermsg;
    public Switch m_swloop;
    public SeekBar m_sbspeed;
    public TextView m_txtspeed;
    public ListView listView;
    /**
     * Read once in the constructor from MainApp.currentBook, so the screen keeps the unit that was
     * current when it was created.
     */
    public final BookInfo.UnitInfo unitInfo;
    public DtTextAdapter m_adapter;
    /**
     * Item currently highlighted in the list, or null after setupList or before anything has
     * played.
     */
    public DtTextItem curritem;
    public MediaPlayer mediaPlayer;
    public int interval;
    /**
     * Stored as 1 to 5, while its seek bar runs 0 to 4.
     */
    public int repeat;
    public boolean ordermsg;
    public boolean loop;
    /**
     * Speed in tenths: 10 plays at 1.0x and 12 at 1.2x.
     */
    public int speed;
    public CountDownHelper timer;
    public Handler handler;
    /**
     * Path loaded in mediaPlayer; null forces playItem to reset and prepare again.
     */
    public String currpath;
    /**
     * Names in the audio folder, extended as downloads are queued so that two rows naming one file
     * start only one download.
     */
    public ArrayList music_names;
    public String audiopath;
    public int currfileindex;
    public ProgressBar progressBar;
    public int totalfilecount;
    /**
     * Downloads finished, compared with totalfilecount to decide when the loading popup can close.
     */
    public int currfinishcount;

    public DtTextPaper() {
        super();
        this.unitInfo = MainApp.currentBook.unitInfo;
    }

    // Highlights the item at the given list position and plays its audio segment.
    public static void playItem(DtTextPaper paper, int index) {
        if (index >= 0) {
            DtTextAdapter adapter = paper.m_adapter;
            if (adapter != null) {
                ArrayList items = adapter.items;
                // Positions outside the adapter's items fall through and do nothing.
                if (items != null && index <= items.size() - 1) {
                    DtTextItem item = (DtTextItem) paper.m_adapter.items.get(index);
                    if (item != null && paper.mediaPlayer != null) {
                        // The old timer is cancelled first so it cannot fire for the previous item
                        // after the new one starts.
                        CountDownTimer timer = paper.timer;
                        if (timer != null) {
                            timer.cancel();
                            paper.timer = null;
                        }
                        Handler handler = paper.handler;
                        if (handler != null) {
                            // Passing null removes every pending callback and message on this
                            // handler, not only one kind.
                            handler.removeCallbacksAndMessages(null);
                        }
                        DtTextItem previous = paper.curritem;
                        if (previous != null) {
                            // The row is null when it has scrolled off screen, but the highlighted
                            // flag is still cleared so the adapter draws it plain when it comes
                            // back.
                            View view = paper.getItemView(paper.listView, previous.position);
                            if (view != null) {
                                view.setBackgroundResource(R.drawable.shape_textview);
                                view.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
                            }
                            paper.curritem.highlighted = false;
                        }
                        paper.curritem = item;
                        View view = paper.getItemView(paper.listView, item.position);
                        if (view != null) {
                            view.setBackgroundResource(R.drawable.shape_textview_p);
                            view.findViewById(R.id.ivclickplay).setVisibility(View.VISIBLE);
                        }
                        paper.curritem.highlighted = true;
                        String path = paper.audiopath + item.fileName;
                        // Breaking out of this block skips seek and start, but the timer below is
                        // still created for the item.
                        playback:
                        {
                            // When the item uses the same file as before, the prepared player is
                            // reused and only seeks.
                            if (!path.equals(paper.currpath)) {
                                // The path must resolve inside audiopath and exist on disk, or
                                // nothing is played.
                                if (!isInsideFolder(paper.audiopath, path) || !new File(path).exists()) {
                                    break playback;
                                }
                                paper.mediaPlayer.reset();
                                try {
                                    paper.currpath = path;
                                    paper.mediaPlayer.setDataSource(path);
                                    paper.mediaPlayer.prepare();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    paper.currpath = null;      // 下次重新准备
                                    break playback;
                                }
                            }
                            // setPlaybackParams needs API 23, and it is only called when the rate
                            // differs by more than 0.01, e.g. speed 12 sets 1.2.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                    && Math.abs(paper.mediaPlayer.getPlaybackParams().getSpeed()
                                    - paper.speed / 10.0F) > 0.01) {
                                MediaPlayer player = paper.mediaPlayer;
                                player.setPlaybackParams(player.getPlaybackParams()
                                        .setSpeed(paper.speed / 10.0F));
                            }
                            // Start times are seconds, so 3.25 becomes a seek to 3250 ms.
                            paper.mediaPlayer.seekTo((int) (item.startTime * 1000.0));
                            paper.mediaPlayer.start();
                        }
                        double endTime = item.endTime;
                        // An end time of 0.001 or less means play to the end of the file. Example:
                        // start 2.5, end 6.0 gives 3500 ms; at speed 12 the timer gets 3500*10/12
                        // = 2916 ms, shortened to match faster playback.
                        long duration = endTime > 0.001 ? (int) ((endTime - item.startTime) * 1000.0)
                                : paper.mediaPlayer.getDuration()
                                - (int) (item.startTime * 1000.0);
                        (paper.timer = new CountDownHelper(paper,
                                duration * 10L / paper.speed, 4)).start();
                        // The list only scrolls when the current item lies outside the visible
                        // rows.
                        if (paper.curritem.position < paper.listView.getFirstVisiblePosition()
                                || paper.curritem.position > paper.listView.getLastVisiblePosition()) {
                            paper.listView.requestFocusFromTouch();
                            paper.listView.setSelection(paper.curritem.position);
                        }
                        paper.m_button.setText("暂停");
                    }
                }
            }
        }
    }

    // Stops the pending timer and pauses the current playback.
    public static void pausePlayback(DtTextPaper paper) {
        // Does nothing once the activity is finishing, the fragment is destroyed or the player is
        // released.
        if (!paper.activity.isFinishing() && !paper.destroyed && paper.mediaPlayer != null) {
            CountDownTimer timer = paper.timer;
            if (timer != null) {
                timer.cancel();
                paper.timer = null;
            }
            Handler handler = paper.handler;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            DtTextItem item = paper.curritem;
            if (item != null) {
                // Clearing the flag keeps the row unmarked when the adapter redraws it, even if it
                // is off screen now.
                item.highlighted = false;
                View view = paper.getItemView(paper.listView, item.position);
                if (view != null) {
                    view.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
                }
            }
            // pause is only called while playing, since MediaPlayer rejects pause in other states.
            if (paper.mediaPlayer.isPlaying()) {
                paper.mediaPlayer.pause();
            }
            paper.m_button.setText("播放");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Teardown order matters: popup, timer and handler callbacks go first so no callback
        // reaches the player after release.
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
            // Nulling the field makes later playItem and pausePlayback calls return early instead
            // of using a released player.
            this.mediaPlayer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.tag = "DTTextPaper";
        return inflater.inflate(R.layout.fragment_dttextpaper, container, false);
    }

    /**
     * Returns the row view only for visible positions, because ListView keeps children just for
     * those rows.
     */
    public final View getItemView(ListView list, int position) {
        View itemView = null;
        if (list != null) {
            int first = list.getFirstVisiblePosition();
            int last = list.getLastVisiblePosition();
            if ((position >= first) && (position <= last)) {
                // Child index is relative to the first visible row: first 5 and position 7 give
                // child 2.
                itemView = list.getChildAt(position - first);
            }
        }

        return itemView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView titleView;
        // Without a unit the method returns before super.onViewCreated, so no controls, listeners
        // or player are set up.
        if (this.unitInfo == null) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        this.activity.logEvent("听写助手", "课文纸质听写");
        // Records a study note in shared preferences under a key that includes the user id.
        SharedPreferences.Editor editor = AppUtil.getPrefs(this.activity, "WSKidsFiles", Context.MODE_PRIVATE);
        editor.putString("ItemStudied" + this.activity.userId, "您听写了 " + this.unitInfo.unitname + "的课文。");
        editor.apply();
        // The path ends in "/mp3/" so playItem can append an item's fileName directly.
        this.audiopath = AppUtil.joinPath(new StringBuilder().append(MainApp.storagePath).append("/book"), MainApp.currentBook.folderName, "/mp3/");
        this.music_names = BitmapHelper.listNames(this.audiopath);
        titleView = this.rootView.findViewById(R.id.tvTitle);
        this.m_txtinterval = this.rootView.findViewById(R.id.tvInterval);
        this.m_sbinterval = this.rootView.findViewById(R.id.sbInterval);
        this.m_txtrepeat = this.rootView.findViewById(R.id.tvRepeat);
        this.m_sbrepeat = this.rootView.findViewById(R.id.sbRepeat);
        this.m_swordermsg = this.rootView.findViewById(R.id.swOrder);
        this.m_swloop = this.rootView.findViewById(R.id.swLoop);
        this.m_sbspeed = this.rootView.findViewById(R.id.sbSpeed);
        this.m_txtspeed = this.rootView.findViewById(R.id.tvSpeed);
        this.listView = this.rootView.findViewById(R.id.lvTextlist);
        this.m_button = this.rootView.findViewById(R.id.btAction);
        SharedPreferences prefs = this.activity.getApplicationContext().getSharedPreferences("WSKidsFiles", Context.MODE_PRIVATE);
        // Defaults when nothing is saved: interval 0, repeat 3, no shuffle, no loop, speed 10.
        this.interval = prefs.getInt("DTTextInterval", 0);
        this.repeat = prefs.getInt("DTTextRepeat", 3);
        this.ordermsg = prefs.getBoolean("DTTextDisturb", false);
        this.loop = prefs.getBoolean("DTTextLoop", false);
        this.speed = prefs.getInt("DTTextSpeed", 10);
        // Interval progress equals seconds, 0 to 8.
        this.m_sbinterval.setMax(8);
        this.m_sbinterval.setProgress(this.interval);
        this.m_txtinterval.setText(String.format(Locale.getDefault(), "读音间隔：%d秒", this.interval));
        this.m_sbrepeat.setMax(4);
        // Repeat 3 shows as progress 2.
        this.m_sbrepeat.setProgress(this.repeat - 1);
        this.m_txtrepeat.setText(String.format(Locale.getDefault(), "重复次数：%d次", this.repeat));
        this.m_swordermsg.setChecked(this.ordermsg);
        this.m_swloop.setChecked(this.loop);
        // Speed progress is offset by 3, so speed 10 sits at progress 7.
        this.m_sbspeed.setProgress(this.speed - 3);
        String speedText = String.format(Locale.CHINESE, "语速：%.1f", (double) this.speed / 10);
        int currentSpeed = this.speed;
        // Speed label buckets: below 6, 6 to 7, 8 to 9, exactly 10, 11 to 12, 13 to 15, and 16 or
        // more; speed 12 shows "语速：1.2 稍快".
        if (currentSpeed < 6) {
            speedText += " 很慢";
        } else if (currentSpeed < 8) {
            speedText += " 较慢";
        } else if (currentSpeed < 10) {
            speedText += " 稍慢";
        } else if (currentSpeed == 10) {
            speedText += " 正常";
        } else if (currentSpeed < 13) {
            speedText += " 稍快";
        } else if (currentSpeed < 16) {
            speedText += " 较快";
        } else {
            speedText += " 很快";
        }

        this.m_txtspeed.setText(speedText);
        // With no cached segments the popup stays up while the rows load; the request code passed
        // here is the one onUnitTextLoaded checks.
        if ((this.unitInfo.m_dttextlist == null) || (this.unitInfo.m_dttextlist.size() <= 0)) {
            this.popupWindow = new PopupWindow();
            this.popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.popupWindow.setFocusable(true);
            View loadingView = View.inflate(this.getActivity(), R.layout.popwindow_loading, null);
            this.progressBar = loadingView.findViewById(R.id.pbLoading);
            this.progressBar.setProgress(0);
            this.popupWindow.setContentView(loadingView);
            this.popupWindow.showAtLocation(this.requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            new DataLoader(this.activity).load(String.valueOf(114));
        } else {
            this.setupList();
        }

        this.currfileindex = 0;
        titleView.setText("听写 " + this.unitInfo.unitname);
        this.m_button.setText("播放");
        this.m_sbspeed.setProgress(this.speed - 3);
        speedText = String.format(Locale.CHINESE, "语速：%.1f", (double) this.speed / 10);
        int speedAgain = this.speed;
        if (speedAgain < 6) {
            speedText += " 很慢";
        } else if (speedAgain < 8) {
            speedText += " 较慢";
        } else if (speedAgain < 10) {
            speedText += " 稍慢";
        } else if (speedAgain == 10) {
            speedText += " 正常";
        } else if (speedAgain < 13) {
            speedText += " 稍快";
        } else if (speedAgain < 16) {
            speedText += " 较快";
        } else {
            speedText += " 很快";
        }

        this.m_txtspeed.setText(speedText);
        // The player is created after the list, so a tap before this point finds mediaPlayer null
        // and playItem does nothing.
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnCompletionListener(new CompletionListener(6, this));
        this.mediaPlayer.setOnErrorListener(new ErrorListener(3, this));
        this.m_button.setOnClickListener(new ActionClickListener(this));
        this.m_sbinterval.setOnSeekBarChangeListener(new SeekBarListener(this, 0));
        this.m_sbrepeat.setOnSeekBarChangeListener(new SeekBarListener(this, 1));
        this.m_swloop.setOnCheckedChangeListener(new CheckedListener(this, 0));
        this.m_swordermsg.setOnCheckedChangeListener(new CheckedListener(this, 1));
        this.m_sbspeed.setOnSeekBarChangeListener(new SeekBarListener(this, 2));
    }

    @Override
    public final void onUnitTextLoaded(int requestCode, String message, JSONArray rows, String extra) {
        // Only the response to the request made in onViewCreated is handled.
        if (requestCode == 114) {
            // Counters are reset before rows are read, so each load starts its progress from zero.
            this.totalfilecount = 0;
            this.currfinishcount = 0;
            this.progressBar.setProgress(0);
            if (rows != null) {
                // The unit's segment list is replaced, not appended to.
                this.unitInfo.m_dttextlist = new ArrayList();
                int i = 0;
                while (i < rows.length()) {
                    JSONArray row = rows.optJSONArray(i);
                    // Row columns: 1 label, 2 text, 3 audio file name, 4 download source, 5 start
                    // and 6 end seconds, with "0" as the default time.
                    String label = row.optString(1, "");
                    String content = row.optString(2, "");
                    String start = row.optString(5, "0");
                    String end = row.optString(6, "0");
                    DtTextItem item = new DtTextItem();
                    item.label = label;
                    item.content = content;
                    item.fileName = row.optString(3, "");
                    item.startTime = Double.parseDouble(start);
                    item.endTime = Double.parseDouble(end);
                    this.unitInfo.m_dttextlist.add(item);
                    // A download is queued only when column 4 holds more than two characters and
                    // the file name is not already known locally.
                    if ((row.optString(4, "").length() > 2) && (!this.music_names.contains(row.optString(3, "")))) {
                        String fileName = row.optString(3, "");
                        String destination = AppUtil.buildPath(new StringBuilder(), this.audiopath, fileName);
                        // The destination must resolve inside the audio folder; otherwise the row
                        // keeps its item but gets no download.
                        if (isInsideFolder(this.audiopath, destination)) {
                            String[] download = new String[2];
                            download[0] = row.optString(4, "");
                            download[1] = destination;
                            // The count rises before the task starts, so totalfilecount covers
                            // every queued download.
                            ++this.totalfilecount;
                            new AsyncLoader(0, new DownloadCallback(24, this)).executeOnExecutor(DataLoader.executor, download);
                            this.music_names.add(fileName);
                        }
                    }

                    ++i;
                }

                this.setupList();
            }

            // The bar's maximum equals the downloads queued here.
            this.progressBar.setMax(this.totalfilecount);
            // When nothing was queued, e.g. total 0, the popup closes at once; otherwise it stays
            // open here.
            if ((this.currfinishcount >= this.totalfilecount) && (this.popupWindow != null)) {
                this.popupWindow.dismiss();
                this.popupWindow = null;
            }
        }
    }

    private static boolean isInsideFolder(String folder, String path) {
        try {
            // Canonical paths resolve ".." segments and symbolic links before the prefix test.
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // A trailing separator is added so a base of "/x/mp3" does not accept
            // "/x/mp3other/a.mp3".
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the folder.
            return false;
        }
    }

    public final void setupList() {
        if (this.unitInfo.m_dttextlist.size() > 0) {
            // The old highlight is dropped because the new adapter may order items differently.
            if (this.curritem != null) {
                this.curritem.highlighted = false;
                this.curritem = null;
            }

            // Copying leaves unitInfo.m_dttextlist in its original order when the copy is
            // shuffled.
            ArrayList list_items = new ArrayList(this.unitInfo.m_dttextlist);
            if (this.ordermsg) {
                Collections.shuffle(list_items);
            }

            int i = 0;
            // Positions are set to each item's index in the displayed order, which playItem and
            // getItemView use to find rows.
            while (i < list_items.size()) {
                ((DtTextItem) list_items.get(i)).position = i;
                ((DtTextItem) list_items.get(i)).highlighted = false;
                ++i;
            }

            this.m_adapter = new DtTextAdapter(this, this.getActivity(), list_items);
            this.listView.setAdapter(this.m_adapter);
            this.listView.setOnItemClickListener(new ItemClickListener(9, this));
        } else {
            // An empty list shows a message and keeps the previous adapter.
            Toast.makeText(this.getActivity(), "没有课文信息。", Toast.LENGTH_LONG).show();
        }
    }
}
