/*
 * Plays one media item of the current unit, lists its timed lines beside the player, keeps the
 * highlighted line in step with playback, and lets the user record a line, hear it back and get a
 * score. onViewCreated wires the views and listeners, then either requests the unit's items (reply
 * code 80) or goes straight to InitialVideoMain. InitialVideoMain requests the item's lines (reply
 * code 81) and starts playback, and doAPIResult fills curunit and m_videoTracklist from the
 * replies. HeartTimer runs on the main looper every 27 ms to read the position, move the current
 * line and pause between lines. m_curTrackIndex, m_Changing and m_recordState are shared by every
 * handler, and any nonzero recording state blocks seeking and line changes.
 */
package cn.lorrabex.app.columns.video;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.lorrabex.app.BeforeMain;
import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.userdata.BookInfo;
import cn.lorrabex.app.utilitis.AudioScore;
import cn.lorrabex.app.utilitis.AudioTools;
import cn.lorrabex.app.utilitis.AutoSwitchImageView;
import cn.lorrabex.app.utilitis.BaseActivity;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.CustomVideoView;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.MathTools;
import cn.lorrabex.app.utilitis.uyuAudioRecorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class videoMain extends BaseFragment {
    /**
     * Images that m_aiImage cycles, in random circular order, while an item of media type 1 plays;
     * startVideo passes the whole array.
     */
    public static final int[] m_ArraySingimages={R.drawable.pic_singing_1,R.drawable.pic_singing_2,R.drawable.pic_singing_3,R.drawable.pic_singing_4,R.drawable.pic_singing_5,R.drawable.pic_singing_6,R.drawable.pic_singing_7,R.drawable.pic_singing_8};
    /**
     * Read once when the fragment is created; its StudyingIndex and m_datalist are both read and
     * written here, and the code-80 reply appends to m_datalist.
     */
    private final BookInfo.UnitInfo curunit = MainApp.m_Book.m_CurrentUnit;   //当前单元信息

    /**
     * Cached size of m_videoTracklist, set only when the code-81 reply arrives; while it is 0,
     * previous/next step by a twentieth of the duration and a seek-bar drop seeks directly.
     */
    private int m_Tracksize;        // 剧情行列表数量
    /**
     * -1 until a line is chosen; every list access checks it against 0 and m_Tracksize first.
     */
    private int m_curTrackIndex;    // 当前显示窗口所在的行索引
    /**
     * Written in onPause; onResume seeks back only when it is above 0, so -1 or a pause at
     * position 0 restores nothing.
     */
    public int m_pausePosition;    // 暂停播放的位置
    /**
     * True from the start of a seek-bar drag to its release; HeartTimer skips its work meanwhile
     * so it does not overwrite the thumb position with the player position.
     */
    public boolean m_Draging;         // 正在拖动进度条
    /**
     * Raised before a seek to a chosen line and cleared by HeartTimer once the reported position
     * falls inside that line.
     */
    public boolean m_Changing;           // 正在切换当前行
    /**
     * Main-looper handler, created in onViewCreated before any playback can start, so HeartTimer
     * runs on the UI thread.
     */
    public Handler m_videoHandler;                  // 时钟控制器
    /**
     * Created once by startVideo and removed in onDestroyView; a non-null value is what stops a
     * second timer being posted.
     */
    public HeartTimer m_videoTimer;                 // 配合时钟控制器
    /**
     * Set by playTrackItem. When the next line begins while it is set and m_Continue is false,
     * HeartTimer pauses once and clears it. Resuming then lets HeartTimer call playTrackItem for
     * the new line, which sets it again, so every line ends in a pause.
     */
    private boolean m_startNewItem;           // 重新开始播放一条
    /**
     * While true, HeartTimer only reschedules itself; the play button (tag 1) and playTrackItem
     * clear it.
     */
    private boolean m_ContinuePause;               //跟读时保持停顿
    /**
     * MediaType of the current item; 1 shows the image animation in place of the video picture.
     */
    private int m_mediatype;                       //视频类型

    /**
     * Countdown that ends a recording after m_recordTimes and moves the seek bar while it runs.
     */
    private recordTimeCount m_timerecordCount;      //录音计时器
    /**
     * Set by setPronun to the line length plus 100 ms, never below 1000; it stays 0 until a line
     * has been shown for recording, which OnRecordClick checks.
     */
    private int m_recordTimes;                      //录音时间，毫秒
    /**
     * State 2 is set inside the recorder's completion callback and 3 while a recording plays;
     * seek-bar touches, playTrackItem and the seek-bar listener all return early unless the state
     * is 0.
     */
    private int m_recordState;                      //录音状态：0-未录制；1-正在录音；2-录音完成,未播放；3-播放录音
    private uyuAudioRecorder m_wavRecorder;         //录音器
    private MediaPlayer m_AudioPlayer;           //录音播放器
    /**
     * A fresh eight-letter value per recording, handed to that recording's AudioScoreListener; it
     * is reset to empty on every line change so a late score for an earlier line is dropped.
     */
    private String m_randScoreStr;                  //语音打分串

    private LinearLayout m_llPronun;               //打分装置
    private boolean m_ifpronun;                    //开启跟读
    /**
     * Copied into each TrackData.iShowTranslate: 1 shows only textEn, 2 only textCn, anything else
     * both.
     */
    private int m_ShowTextMode;                     //文字显示模式
    /**
     * Applied when playback completes: 1 restarts through the play button, 2 moves on to the next
     * item of the unit, anything else just stops.
     */
    private int m_CompleteMode;                     //完成模式
    /**
     * When false, a saved recording of a line is played in place of the video's own sound.
     */
    private boolean m_Originalsound;                //原声模式
    /**
     * When false, playback pauses at the end of each line; follow-read mode forces it false and
     * closing follow-read reloads it from preferences.
     */
    private boolean m_Continue;                     //连续模式
    /**
     * Per-book temporary folder holding recordings; onDestroyView deletes it.
     */
    private String m_audiopath;                     //录音文件存放目录

    private TrackDataAdapter m_TrackDataAdapter;                  //剧情行Adapter
    public ArrayList<TrackData> m_videoTracklist;                        //剧情行列表
    private LayoutInflater m_thisInflater;          //布局管理器

    private TextView m_tvEnd;
    private TextView m_tvProgress;
    private TextView m_tvStart;
    private Button m_btPronun;
    private Button m_btAddsong;
    private ImageView m_ivPlayrecord;
    private ImageView m_ivRecord;
    private ImageView m_ivShield1;
    private ImageView m_ivShield2;
    private ImageView m_ivShield3;
    private ImageView m_ivShield4;
    private ImageView m_ivShield5;
    private LinearLayout m_llShield;
    private ImageButton m_ibtPlayAudio;
    private PlayAudioButtonClick m_ibtPlayClick;
    private ProgressBar m_pbGetScore;
    private SeekBar m_sbVideo;
    private AudioSeekbarChange m_seekbarChange;
    private TextView m_tvPlayrecord;
    private TextView m_tvRecord;
    private TextView m_tvScore;
    private CustomVideoView m_vvVideo;
    private TextView m_tvPronunText;
    private ListView m_lvTracklist;

    private TextView m_tvLyric;                     //视频显示为歌词
    private TextView m_tvIntro;                     //视频显示为简介
    private TextView m_tvintroduce;                 //简介内容

    private AutoSwitchImageView m_aiImage;                    //自动变换图片动画控件

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so TrackDataAdapter can inflate its rows later.
        m_thisInflater=inflater;
        setNavPara("VideoMain",R.layout.fragment_videomain);
        return inflater.inflate(R.layout.fragment_videomain,container,false);
    }

    /**
     * Polls the player every 27 ms, chooses the line matching the position, pauses between lines
     * in non-continuous mode and keeps the seek bar and time labels current. It reposts itself on
     * every path, so only removeCallbacks in onDestroyView stops it.
     */
    public class HeartTimer implements Runnable {
        private HeartTimer() {}

        @Override
        public void run() {
            // During recording, a pause between lines, a seek, preparation, after completion or
            // while dragging, the position is not read and the loop just waits for the next tick.
            if(m_recordState !=0 || m_ContinuePause ||m_vvVideo.m_seeking||m_vvVideo.m_finished||m_vvVideo.m_preparing||m_Draging) {
                m_videoHandler.postDelayed(this, 27);
                return;
            }
            int iPos=m_vvVideo.getCurrentPosition();
            if(m_Tracksize>0) {
                TrackData nextItem=null;
                int iNewIndex=-1;
                // m_Changing is set with a seek, in playTrackItem and in a seekbar drop.
                // Until the player reports a position inside the requested line, the tick only
                // waits. Without this, the old position would be read back and the line before the
                // seek would be selected again.
                if (m_Changing) {                  //正在改变显示内容
                    for (int i = 0; i < m_Tracksize; i++) {
                        TrackData curItem = m_videoTracklist.get(i);
                        int iend = curItem.trackEnd<0.001?m_vvVideo.m_duration:(int)(curItem.trackEnd*1000);              //段播放结束
                        if (iPos < iend) {
                            iNewIndex=i;
                            break;
                        }
                    }
                    // While the index does not match, m_Changing stays set and the same check runs
                    // again on the next tick.
                    if (m_curTrackIndex == iNewIndex) {
                        m_Changing = false;
                        Log.i("Video", "Pos:"+iPos+"Want:" + m_curTrackIndex + "#####NOW:" +iNewIndex + "#######");
                    }
                } else {
                    // 找到当前位置已经开始的最后一行
                    for (int i = m_curTrackIndex+1; i < m_Tracksize; i++) {
                        TrackData curItem = m_videoTracklist.get(i);
                        double istart = curItem.trackStart * 1000;
                        if (iPos < istart)
                                break;
                        nextItem=curItem;
                        iNewIndex=i;
                    }
                    if (nextItem!=null&&iNewIndex!=m_curTrackIndex) {
                        // After a line picked by playTrackItem, the first boundary reached pauses
                        // the video and shows the play icon with tag 1. In continuous mode every
                        // boundary instead goes through playTrackItem, which seeks to the new
                        // line's start and reapplies its sound source.
                        if(m_startNewItem&&!m_Continue){
                            m_startNewItem=false;
                            m_ContinuePause=true;
                            m_ibtPlayAudio.setImageResource(R.drawable.ic_bottom_play);
                            m_ibtPlayAudio.setTag(1);
                            m_vvVideo.pause();
                        }else{
                            Log.i("Video", "POS:" + iPos + "GO:" + iNewIndex + "###################");
                            playTrackItem(iNewIndex);
                        }
                    }
                }
            }
            // Runs on every tick that got this far, with or without lines, so the seek bar keeps
            // moving for media that has no lines.
            setProgressBar(m_vvVideo.m_duration,iPos);
            m_videoHandler.postDelayed(this, 27);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //加载页面控件
        m_lvTracklist=vroot.findViewById(R.id.lvTracklist);
        m_llShield=vroot.findViewById(R.id.llShield);
        m_llPronun=vroot.findViewById(R.id.llPronun);
        m_btPronun=vroot.findViewById(R.id.btPronun);
        m_tvPronunText=vroot.findViewById(R.id.tvPronunText);
        m_ivRecord=vroot.findViewById(R.id.ivRecord);
        m_tvRecord=vroot.findViewById(R.id.tvRecord);
        m_ivPlayrecord=vroot.findViewById(R.id.ivPlayrecord);
        m_tvPlayrecord=vroot.findViewById(R.id.tvPlayrecord);
        m_tvScore=vroot.findViewById(R.id.tvScore);
        m_ivShield1=vroot.findViewById(R.id.ivShield1);
        m_ivShield2=vroot.findViewById(R.id.ivShield2);
        m_ivShield3=vroot.findViewById(R.id.ivShield3);
        m_ivShield4=vroot.findViewById(R.id.ivShield4);
        m_ivShield5=vroot.findViewById(R.id.ivShield5);
        m_pbGetScore=vroot.findViewById(R.id.pbGetscore);
        m_ibtPlayAudio=vroot.findViewById(R.id.ibtPalyAudio);
        m_tvProgress=vroot.findViewById(R.id.tvProgress);
        m_tvEnd=vroot.findViewById(R.id.tvEnd);
        m_sbVideo=vroot.findViewById(R.id.sbVideo);
        m_tvStart=vroot.findViewById(R.id.tvStart);
        ImageButton ibPrevios=vroot.findViewById(R.id.ibtPrevious);
        ImageButton ibNext=vroot.findViewById(R.id.ibtNext);
        LinearLayout llRecord=vroot.findViewById(R.id.llRecord);
        LinearLayout llPlayrecord=vroot.findViewById(R.id.llPlayrecord);
        m_vvVideo=vroot.findViewById(R.id.vvVideo);
        m_aiImage=vroot.findViewById(R.id.aiImage);

        //文字显示和简介显示
        m_tvLyric = vroot.findViewById(R.id.tab_tvlyric);
        m_tvIntro = vroot.findViewById(R.id.tab_tvintro);
        m_tvintroduce=vroot.findViewById(R.id.tv_introduce);
        m_btAddsong = vroot.findViewById(R.id.btAddsong);
        //设置视频大小和视图窗口
        FrameLayout.LayoutParams flp=(FrameLayout.LayoutParams) m_aiImage.getLayoutParams();
        int ivideoheight= (int) (MainApp.m_Screenwidth*0.45);
        flp.height =ivideoheight;
        m_aiImage.setLayoutParams(flp);
        m_aiImage.setMeasure(flp.width,flp.height);
        // Recordings go under the data path in a per-book folder; if it cannot be created, the
        // method returns before any listener or playback is set up.
        m_audiopath = MainApp.m_Datapath+"/book"+MainApp.m_Book.m_BookID+"/audiotemp/";
        File dir=new File(m_audiopath);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return;
            }
        }
        //初始化变量
        m_curTrackIndex=-1;
        m_pausePosition=-1;
        m_Changing=false;
        m_Draging=false;
        m_startNewItem=false;
        m_ContinuePause=false;
        m_AudioPlayer =new MediaPlayer();
        // The follow-read button's tag holds the current follow-read flag, which OnPronunClick
        // reads and inverts.
        m_btPronun.setTag(false);
        m_videoTracklist=new ArrayList<>();
        m_Tracksize=0;
        // The play button's tag is a three-state value read by PlayAudioButtonClick: -1 not
        // started or finished, 0 playing, 1 paused.
        m_ibtPlayAudio.setTag(-1);
        // When a recording finishes playing, the recording state returns to 0 and both record
        // labels return to their idle text.
        m_AudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                m_recordState=0;
                m_tvPlayrecord.setText("播放录音");
                m_ivPlayrecord.setImageLevel(1);
                m_tvRecord.setText("点击录音");
                m_ivRecord.setImageLevel(1);
            }
        });
        // Resets the player so the next setDataSource is accepted, and shows no recording; by
        // Android's MediaPlayer contract, returning false also calls the completion listener
        // above.
        m_AudioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                m_recordState=0;
                m_tvPlayrecord.setText("无录音");
                m_ivPlayrecord.setImageLevel(0);
                m_tvRecord.setText("点击录音");
                m_ivRecord.setImageLevel(1);
                m_AudioPlayer.reset();
                return false;
            }
        });
        m_llPronun.setVisibility(View.GONE);
        m_pbGetScore.setVisibility(View.INVISIBLE);
        //初始化设置
        Button btSettings=vroot.findViewById(R.id.btSettings);
        // The settings icon is greyed while the dialog is open and restored in onResult. A result
        // code of 0 applies nothing; otherwise all three flags are copied, and the list is redrawn
        // only when the text mode changed, after every line has been given the new mode.
        btSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btSettings.setCompoundDrawablesWithIntrinsicBounds(null,  getResources().getDrawable(R.drawable.ic_settings_dis), null, null);
                (new VideoSettingsDialog(m_act, new VideoSettingsDialog.OnSettingdlgListener() {
                    @Override
                    public void onResult(int resultCode, int nShowText, boolean bOriginalsound, boolean bContinue, int iCompleteMode) {
                        btSettings.setCompoundDrawablesWithIntrinsicBounds(null,  getResources().getDrawable(R.drawable.ic_settings_gray), null, null);
                        if(resultCode==0)                   //取消或无改变
                            return;
                        m_Originalsound=bOriginalsound;
                        m_CompleteMode=iCompleteMode;
                        m_Continue=bContinue;
                        if(nShowText!=m_ShowTextMode){
                            m_ShowTextMode=nShowText;
                            for(int i=0;i<m_Tracksize;i++) {
                                TrackData curItem = m_videoTracklist.get(i);
                                curItem.iShowTranslate=m_ShowTextMode;
                            }
                            m_TrackDataAdapter.notifyDataSetChanged();
                        }

                    }
                }, m_ShowTextMode, m_Originalsound, m_Continue,m_CompleteMode)).Show();

            }
        });
        // Loads the saved preferences before any listener can read the mode flags.
        resetSettings();
        //初始化按钮
        m_btPronun.setOnClickListener(new OnPronunClick());           //跟读窗打开关闭
        llRecord.setOnClickListener(new OnRecordClick());              //开始录音和停止
        llPlayrecord.setOnClickListener(new OnPlayrecordClick());           //播放录音和停止
        m_lvTracklist.setOnItemClickListener(new listviewOnItemClick());
        m_ibtPlayClick=new PlayAudioButtonClick();
        m_ibtPlayAudio.setOnClickListener(m_ibtPlayClick);            //播放声音开始停止切换
        m_seekbarChange=new AudioSeekbarChange();
        m_sbVideo.setOnSeekBarChangeListener(m_seekbarChange);
        // Returning true while a recording is made or played consumes the touch, so the seek bar
        // cannot be dragged.
        m_sbVideo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(m_recordState !=0)
                    return true;
                return false;
            }
        });                      //进度条拖动
        ibPrevios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no lines, steps back a twentieth of the duration: at 50000 ms into a 200000
                // ms item it seeks to 40000.
                if(m_Tracksize<=0){
                    int iPos=m_vvVideo.getCurrentPosition();
                    m_ibtPlayAudio.setImageResource(R.drawable.ic_pause);
                    m_ibtPlayAudio.setTag(0);
                    m_vvVideo.seekTo(iPos-m_vvVideo.m_duration/20);
                    return;
                }
                if(m_curTrackIndex-1>=0)
                    playTrackItem(m_curTrackIndex-1);
            }
        });
        ibNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(m_Tracksize<=0){
                    int iPos=m_vvVideo.getCurrentPosition();
                    m_ibtPlayAudio.setImageResource(R.drawable.ic_pause);
                    m_ibtPlayAudio.setTag(0);
                    m_vvVideo.seekTo(iPos+m_vvVideo.m_duration/20);
                    return;
                }
                // The list count equals m_Tracksize because the adapter is backed by
                // m_videoTracklist itself.
                if(m_curTrackIndex+1<m_lvTracklist.getCount())
                    playTrackItem(m_curTrackIndex+1);
            }
        });

        ProgressBar pbLoading=vroot.findViewById(R.id.pbLoading);
        m_vvVideo.setBuffering(pbLoading,View.VISIBLE);
        m_vvVideo.setLayoutParams(flp);
        m_vvVideo.setMeasure(flp.width,flp.height);
        m_vvVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                m_vvVideo.m_finished =true;
                setProgressBar(m_vvVideo.m_duration,m_vvVideo.m_duration);
                if (m_Tracksize > 0) {
                    if(m_curTrackIndex>=0&&m_curTrackIndex<m_Tracksize) {
                        TrackData curItem = m_videoTracklist.get(m_curTrackIndex);
                        if(curItem!=null&&curItem.isPlaying) {
                            curItem.isPlaying = false;
                            m_TrackDataAdapter.notifyDataSetInvalidated();
                        }
                    }
                }
                m_ibtPlayAudio.setImageResource(R.drawable.ic_bottom_play);
                m_ibtPlayAudio.setTag(-1);
                if(m_mediatype==1)
                    m_aiImage.stopTask();
                // Mode 1 presses play with tag -1, which restarts the item.
                if(m_CompleteMode==1){
                        m_ibtPlayClick.onClick(m_ibtPlayAudio);
                } else if (m_CompleteMode == 2) {
                    // Mode 2 wraps to the first item after the last: with 3 items and index 2 the
                    // next index is 0.
                    int idx = curunit.StudyingIndex + 1;
                    if (idx >= curunit.m_datalist.size())
                        idx = 0;
                    HashMap<String, Object> videoitem = curunit.m_datalist.get(idx);
                    if (videoitem == null)
                        return;
                    // UserType is read as text and parsed with a default of 0; 0 or less opens
                    // BeforeMain and does not advance.
                    int UserType = MathTools.strtointdef(String.valueOf(videoitem.get("UserType")), 0);
                    if(UserType<=0){
                        new BeforeMain(m_act).Show();
                        return;
                    }

                    // StudyingIndex is updated before navigating to this screen again, so the new
                    // instance starts on the next item.
                    m_act.PlayClick();
                    curunit.StudyingIndex=idx;
                    m_act.m_navController.navigate(R.id.id_videomain);
                }
            }
        });           //播放完毕
        m_vvVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The failing file is deleted so InitialVideoMain does not find it in the cache
                // and play it again next time. This listener replaces CustomVideoView's own, so
                // its preparing/seeking state is reset here.
                m_vvVideo.m_seeking=false;
                m_vvVideo.m_preparing=false;
                File target=new File(m_vvVideo.m_fullfilename);
                if(target.isFile()&&target.exists()) {
                    target.delete();
                }
                mp.reset();
                return false;
            }
        });              //播放错误
        //初始化时钟
        m_videoHandler = new Handler(Looper.getMainLooper());
        m_TrackDataAdapter = new TrackDataAdapter(m_videoTracklist);
        m_lvTracklist.setAdapter(m_TrackDataAdapter);
        // A negative StudyingIndex means no item is chosen yet: the unit's item list is requested,
        // and the code-80 reply appends the first item and calls InitialVideoMain. Otherwise the
        // chosen item starts at once.
        if(curunit.StudyingIndex<0) {
            HashMap<String, String> params = new HashMap<>();
            params.put("bookid", String.valueOf(MainApp.m_Book.m_BookID));
            params.put("unitid", String.valueOf(curunit._id));
            params.put("videoonly", String.valueOf(0));
            params.put("mediatype", String.valueOf(-1));
            // Sent with the book and unit ids; the reply returns through doAPIResult under code
            // 80.
            new HttpAsyncTask("https://app.songhost.example/v2/Lesson/videolist", 80, params, m_act).executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
        }else {
            InitialVideoMain();
        }
    }

    /**
     * Reads the chosen item of curunit and starts everything tied to it: the request for its
     * lines, the saved last-studied text, playback from cache or stream, the intro tab and the
     * collect button. A null list or an index out of range sends the user back to the unit list
     * instead.
     */
    private void InitialVideoMain(){

        if(curunit.m_datalist==null){
            m_act.m_navController.navigate(R.id.id_videounit);
            return;
        }
        if(curunit.StudyingIndex<0||curunit.StudyingIndex>=curunit.m_datalist.size()){
            m_act.m_navController.navigate(R.id.id_videounit);
            return;
        }
        HashMap<String, Object> videoitem = curunit.m_datalist.get(curunit.StudyingIndex);
        // A missing or unparsable id becomes 0, which later keeps the collect button from sending
        // a request.
        int videoid=MathTools.strtointdef(String.valueOf(videoitem.get("VideoID")),0);
        m_mediatype=MathTools.strtointdef(String.valueOf(videoitem.get("MediaType")),0);
        String videoname=(String) videoitem.get("VideoName");
        m_act.m_tvSubBarTitle.setText(videoname);

        HashMap<String, String> params = new HashMap<>();
        params.put("videoid", String.valueOf(videoid));
        // The lines are requested before playback starts; until the code-81 reply arrives
        // m_Tracksize is 0, so HeartTimer only moves the seek bar.
        new HttpAsyncTask("https://app.songhost.example/v2/Lesson/videotrack", 81, params,m_act).executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
        //保存最后学习的歌曲
        SharedPreferences sharedPreferences = m_act.getApplicationContext().getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("ItemStudied"+m_act.m_curFunctionIndex, ("您学习了歌曲 " + videoname));
        editor.apply();
        //播放歌曲
        String FileName=(String) videoitem.get("FileName");
        // A name of two characters or fewer starts no playback, so HeartTimer is never created
        // either. A non-empty cached file named after the book id and file name is preferred;
        // otherwise the item is streamed through the app proxy with the file name added to the
        // URL.
        if(FileName!=null&&FileName.length()>2){
            String videofullfilename = MainApp.m_cachepath+MainApp.m_Book.m_BookID+"_"+FileName;
            File videofile=new File(videofullfilename);
            if(videofile.exists()&&videofile.isFile()&&videofile.length()>0){
                startVideo(videofullfilename);
            }else {
                String FileURL = (String) videoitem.get("FileURL");
                String strFileName = (String) videoitem.get("FileName");

                if (!TextUtils.isEmpty(FileURL)&&!TextUtils.isEmpty(strFileName))
                    startVideo(MainApp.getProxy().getProxyUrl(FileURL + "&filename=" + strFileName));
            }
        }
        //文字显示与简介

        if (MainApp.m_ifcheck && !MainApp.m_Book.m_actived) {
            // When MainApp.m_ifcheck is set and the book is not activated, the intro text and its
            // tab are both hidden.
            m_tvintroduce.setVisibility(View.GONE);
            m_tvIntro.setVisibility(View.GONE);
        }else{
            // LinkMovementMethod makes links inside the HTML script respond to taps.
            m_tvintroduce.setMovementMethod(LinkMovementMethod.getInstance());
            String Script  = (String) videoitem.get("Script");
            if(!TextUtils.isEmpty(Script)) {
                m_tvintroduce.setText(Html.fromHtml(Script));
                m_tvIntro.setVisibility(View.VISIBLE);
                //视频简介显示
                m_tvIntro.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_tvIntro.setTextColor(getResources().getColor(R.color.colorWhite));
                        m_tvIntro.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        m_tvintroduce.setVisibility(View.VISIBLE);

                        m_tvLyric.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        m_tvLyric.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                        m_lvTracklist.setVisibility(View.GONE);
                    }
                });
                //歌词显示
                m_tvLyric.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_tvLyric.setTextColor(getResources().getColor(R.color.colorWhite));
                        m_tvLyric.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        m_lvTracklist.setVisibility(View.VISIBLE);

                        m_tvIntro.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        m_tvIntro.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                        m_tvintroduce.setVisibility(View.GONE);
                    }
                });
            }else {
                m_tvIntro.setVisibility(View.GONE);
            }
        }
        // For unit id -200 the button shows the removal wording and icon, and the code-106 reply
        // reports the matching action.
        if(curunit._id==-200) {
            //收藏显示
            m_btAddsong.setText("取消");
            Drawable add = getResources().getDrawable(R.drawable.ic_remove_word);
            // 这一步必须要做,否则不会显示.
            add.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            m_btAddsong.setCompoundDrawables(null, add, null, null);
        }else {
            m_btAddsong.setText("收藏");
            Drawable add = getResources().getDrawable(R.drawable.ic_add_word);
            // 这一步必须要做,否则不会显示.
            add.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            m_btAddsong.setCompoundDrawables(null, add, null, null);
        }

        m_btAddsong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the item and unit ids; the reply comes back as code 106.
                if(videoid>0){
                    HashMap<String, String> params = new HashMap<>();
                    params.put("videoid", String.valueOf(videoid));
                    params.put("unitid", String.valueOf(curunit._id));
                    new HttpAsyncTask("https://app.songhost.example/v2/userdata/addvideo", 106, params,m_act).executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
                }
            }
        });
    }
    /**
     * Starts playback of the given path or URL at once and sets the play button to its playing
     * state. For media type 1 the video view is measured to 1×1, so only its sound remains while
     * the image animation runs; other types show the video and stop the animation. The prepared
     * listener redraws the seek bar once the real duration is known.
     */
    private void startVideo(String videopath){
        if(m_mediatype==1){              //音频时显示动画图片
            m_aiImage.setVisibility(View.VISIBLE);
            m_vvVideo.setMeasure(1,1);
            m_aiImage.setImages(m_ArraySingimages).setIsCircle(true).setIsRandom(true).startTask();
        }else {
            m_aiImage.setVisibility(View.INVISIBLE);
            m_vvVideo.setVisibility(View.VISIBLE);
            m_aiImage.stopTask();
        }
        m_vvVideo.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setProgressBar(m_vvVideo.m_duration,0);
            }
        });
        m_vvVideo.setVideoPath(videopath);
        m_vvVideo.requestFocus();
        m_vvVideo.start();
        m_ibtPlayAudio.setImageResource(R.drawable.ic_pause);
        m_ibtPlayAudio.setTag(0);
        setProgressBar(m_vvVideo.m_duration,0);
        // Guarded so a second call does not post a second timer.
        if(m_videoTimer==null){
            m_videoTimer=new HeartTimer();
            m_videoHandler.postDelayed(m_videoTimer,0);
        }
    }
    /**
     * Defaults when nothing is saved: text mode 0, completion mode 0, original sound off,
     * continuous on.
     */
    private void resetSettings(){
        SharedPreferences sharedPreferences = m_act.getApplicationContext().getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
        m_ShowTextMode=sharedPreferences.getInt("VideoShowTextMode",0);            // 显示模式
        m_CompleteMode=sharedPreferences.getInt("OnCompleteMode",0);             //完成模式
        m_Originalsound=sharedPreferences.getBoolean("VideoOriginalSound",false);         //原声
        m_Continue=sharedPreferences.getBoolean("VideoReadTextContinue",true);

    }
    /**
     * Empties all five score shields and shows the shield row.
     */
    private void resetShieldState(){
        m_ivShield1.setImageResource(R.drawable.ic_shield_full_u);
        m_ivShield2.setImageResource(R.drawable.ic_shield_full_u);
        m_ivShield3.setImageResource(R.drawable.ic_shield_full_u);
        m_ivShield4.setImageResource(R.drawable.ic_shield_full_u);
        m_ivShield5.setImageResource(R.drawable.ic_shield_full_u);
        m_llShield.setVisibility(View.VISIBLE);
    }
    /**
     * Returns to recording state 0: cancels the countdown, stops the recorder (an
     * IllegalStateException is only logged) and stops any playing recording. The play-recording
     * label is left for the caller to set.
     */
    private void resetRecordstate(){
        m_recordState =0;
        if(m_timerecordCount!=null){
            m_timerecordCount.cancel();
            m_timerecordCount=null;
        }
        if(m_wavRecorder !=null){
            try {
                m_wavRecorder.stopRecord();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
            m_wavRecorder =null;
        }
        if(m_AudioPlayer !=null&&m_AudioPlayer.isPlaying()){
            m_AudioPlayer.stop();
        }
        m_tvRecord.setText("点击录音");
        m_ivRecord.setImageLevel(1);
    }
    /** Plays a saved recording; one the player can't open shows as none. */
    private void playRecording(String wavfilename){
        // Reset first so the player accepts a new source whatever state it was left in.
        m_AudioPlayer.reset();
        try {
            m_AudioPlayer.setDataSource(wavfilename);
            m_AudioPlayer.prepare();
        } catch (IOException e1) {
            e1.printStackTrace();
            m_recordState =0;
            m_tvPlayrecord.setText("无录音");
            m_ivPlayrecord.setImageLevel(0);
            return;
        }
        // Starts only after a successful prepare; the label changes to its stop prompt and the
        // completion listener restores it.
        m_AudioPlayer.start();
        m_tvPlayrecord.setText("点击停止");
        m_ivPlayrecord.setImageLevel(0);
    }
    /**
     * Sets the bar's maximum and position and writes both as m:ss.mmm. 83456 ms gives 83 s, 1
     * minute, 456 ms and so "1:23.456".
     */
    private void setProgressBar(int iProgressMax,int iProgress){      // 设置进度条
        m_tvStart.setText("0:00.000");
        m_sbVideo.setMax(iProgressMax);
        int iMaxSeconds=iProgressMax/1000;
        int iMaxMinutes=iMaxSeconds/60;
        int iMaxms=iProgressMax%1000;
        String strEnd = String.format(Locale.CHINESE, "%d:%02d.%03d", iMaxMinutes, iMaxSeconds - iMaxMinutes * 60,
                iMaxms);
        m_tvEnd.setText(strEnd);
        // The listener is detached during setProgress so this update does not call
        // onProgressChanged, which would call back into this method.
        m_sbVideo.setOnSeekBarChangeListener(null);
        m_sbVideo.setProgress(iProgress);
        m_sbVideo.setOnSeekBarChangeListener(m_seekbarChange);
        int iSeconds=iProgress/1000;
        int iMinutes=iSeconds/60;
        int iMs=iProgress%1000;
        String strProgress = String.format(Locale.CHINESE, "%d:%02d.%03d", iMinutes, iSeconds - iMinutes * 60,
                iMs);
        m_tvProgress.setText(strProgress);
    }
    /**
     * Prepares the follow-read panel for a line: text, record time, score display and whether a
     * saved recording exists. A line from 1.2 s to 3.4 s gives 2200 + 100 = 2300 ms; one from 0.5
     * s to 0.8 s gives 400 ms, raised to 1000. An end of 0 measures from the start to the end of
     * the media.
     */
    private void setPronun(TrackData curItem){
        m_tvPronunText.setText(Html.fromHtml(curItem.textEn));
        m_tvRecord.setText("点击录音");
        m_ivRecord.setImageLevel(1);
        double duration=curItem.trackEnd<0.001?m_vvVideo.m_duration-curItem.trackStart*1000:(curItem.trackEnd-curItem.trackStart)*1000;
        m_recordTimes=(int)(duration+100);         // 比原时间延长100毫秒
        if(m_recordTimes<1000)
            m_recordTimes=1000;
        m_pbGetScore.setVisibility(View.INVISIBLE);
        // A line with ifRead 0 is not scored and shows empty shields.
        if(curItem.ifRead==0) {
            resetShieldState();
            m_tvScore.setText("本句不打分。");
        }else{
            // A score of -1 means none yet; otherwise shields up to the score are filled, so 3
            // fills the first three.
            if(curItem.iscore>=0){
                String strscore=String.format(Locale.CHINESE, "得分：%s",curItem.szscore);
                strscore=strscore+" "+curItem.comment;
                m_tvScore.setText(strscore);
                m_llShield.setVisibility(View.VISIBLE);
                if(curItem.iscore>=1){
                    m_ivShield1.setImageResource(R.drawable.ic_shield_full);
                }else {
                    m_ivShield1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(curItem.iscore>=2){
                    m_ivShield2.setImageResource(R.drawable.ic_shield_full);
                }else {
                    m_ivShield2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(curItem.iscore>=3){
                    m_ivShield3.setImageResource(R.drawable.ic_shield_full);
                }else {
                    m_ivShield3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(curItem.iscore>=4){
                    m_ivShield4.setImageResource(R.drawable.ic_shield_full);
                }else {
                    m_ivShield4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(curItem.iscore>=5){
                    m_ivShield5.setImageResource(R.drawable.ic_shield_full);
                }else {
                    m_ivShield5.setImageResource(R.drawable.ic_shield_full_u);
                }
            }else {
                resetShieldState();
                m_tvScore.setText("");
            }
        }
        File filenamecheck=new File(curItem.recordFilename);
        // The play-recording control is enabled only for an existing, non-empty file at the line's
        // fixed recording path.
        if(filenamecheck.exists()&&filenamecheck.isFile()&&filenamecheck.length()>0){
            m_tvPlayrecord.setText("播放录音");
            m_ivPlayrecord.setImageLevel(1);
        }else{
            m_tvPlayrecord.setText("无录音");
            m_ivPlayrecord.setImageLevel(0);
        }
    }
    /**
     * Makes a line current and plays from its start. It refuses while there is no player, during
     * recording or preparation, without lines or for a negative index, and an index past the end
     * only redraws the list. The playing mark moves from the old line to the new one, the list
     * scrolls to it, and the video is muted while a saved recording for it plays.
     */
    private void playTrackItem(int index){
        if(m_vvVideo.m_player ==null)
            return;
        if(m_recordState !=0)           //录音时，禁止操作
            return;
        if(m_vvVideo.m_preparing)
            return;

        if(m_Tracksize<=0)
            return;
        if(index<0)
            return;
        if (index>=m_Tracksize){
            m_TrackDataAdapter.notifyDataSetInvalidated();
            return;
        }
        TrackData selecteditem = m_videoTracklist.get(index);
        if(selecteditem==null)
            return;
        // Arms the single pause at the next boundary and ends any pending pause.
        m_startNewItem=true;
        m_ContinuePause=false;
        // In follow-read mode a pending score is orphaned by clearing the nonce, and any recording
        // or playback of the old line is stopped.
        if(m_ifpronun) {
            m_randScoreStr="";
            resetRecordstate();
            setPronun(selecteditem);
        }
        m_ibtPlayAudio.setImageResource(R.drawable.ic_pause);
        m_ibtPlayAudio.setTag(0);
        // Set before the seek so HeartTimer does not read the old position and move back to the
        // previous line.
        m_Changing=true;
        m_vvVideo.seekTo((int)(selecteditem.trackStart*1000));
        if (m_curTrackIndex>=0&&m_curTrackIndex<m_Tracksize) {
            TrackData curItem = m_videoTracklist.get(m_curTrackIndex);
            if(curItem!=null&&curItem.isPlaying) {
                curItem.isPlaying = false;
            }
        }
        m_curTrackIndex = index;
        selecteditem.isPlaying=true;
        m_lvTracklist.setSelectionFromTop(m_curTrackIndex,0);
        m_TrackDataAdapter.setSelectedPosition(m_curTrackIndex);
        m_TrackDataAdapter.notifyDataSetInvalidated();
        File audiofilename=getPlayfilename(selecteditem);
        if(audiofilename!=null){
            // The video keeps playing silently so line timing continues while the recording
            // supplies the sound.
            m_vvVideo.m_player.setVolume(0,0);
            String filefullname=audiofilename.getAbsolutePath();
            m_AudioPlayer.reset();
            try {
                m_AudioPlayer.setDataSource(filefullname);
                m_AudioPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                m_vvVideo.m_player.setVolume(1,1);      // 录音打不开时仍播放视频声音
                return;
            }
            m_AudioPlayer.start();
        }else {
            m_vvVideo.m_player.setVolume(1,1);
        }
    }
    /**
     * Returns the line's recording only when follow-read is off, original sound is off and the
     * file exists and is not empty; otherwise null, and the video sound is used.
     */
    private File getPlayfilename(TrackData selecteditem){
        if(m_ifpronun)              //开启跟读时不播放录音。
            return null;
        if(!m_Originalsound){       // 开启原声时始终播放视频声音。
            File curRecordfile = new File(selecteditem.recordFilename);
            if (curRecordfile.exists()&&curRecordfile.isFile()&&curRecordfile.length()>0) {
                return curRecordfile;
            }
        }
        return null;
    }
    @Override
    public void doAPIResult(final int apicode, final String strMsg, final JSONArray jsonArray, final String resultcode, final byte[] resultbuffer) {
        if(apicode== 81){
            if(jsonArray!=null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray dataitem=jsonArray.optJSONArray(i);
                    // Each row is an array: id, start and end in seconds, text, scored text,
                    // second text and the ifRead flag; absent values default to 0 or empty.
                    int ID = dataitem.optInt(0, 0);
                    double trackStart = dataitem.optDouble(1, 0);
                    double trackEnd = dataitem.optDouble(2, 0);
                    String TextEn = dataitem.optString(3, "");
                    String Readtext = dataitem.optString(4, "");
                    String TextCn = dataitem.optString(5, "");
                    int ifRead = dataitem.optInt(6, 0);
                    TrackData track = new TrackData();
                    track.trackID=ID;
                    track.textEn=TextEn;
                    track.textReadEn=Readtext;
                    track.textCn=TextCn;
                    track.trackStart=trackStart;
                    track.trackEnd=trackEnd;
                    track.ifRead=ifRead;
                    track.iShowTranslate=m_ShowTextMode;
                    // The path matches the .wav name goRecord writes for this line and user, which
                    // is how a line finds its own recording.
                    track.recordFilename=m_audiopath+MainApp.m_User.m_UserID+"_"+track.trackID+".wav";
                    m_videoTracklist.add(track);
                }
            }
            m_Tracksize=m_videoTracklist.size();
            // With lines, the list is redrawn and follow-read is offered; without them the video
            // view grows to 0.67 of the screen width and follow-read is hidden.
            if(m_Tracksize> 0) {
                m_TrackDataAdapter.notifyDataSetChanged();
                m_btPronun.setVisibility(View.VISIBLE);
            }else {
                FrameLayout.LayoutParams flp=(FrameLayout.LayoutParams) m_vvVideo.getLayoutParams();
                int ivideoheight= (int) (MainApp.m_Screenwidth*0.67);
                flp.height =ivideoheight;
                m_vvVideo.setLayoutParams(flp);
                m_vvVideo.setMeasure(flp.width,flp.height);
                m_btPronun.setVisibility(View.GONE);
            }
        }else if (apicode== 80) {
            if(jsonArray==null)
                return;
            // Only the first row is used; an empty list sends the user back to the unit list.
            if(jsonArray.length()>0) {
                JSONArray item0 = jsonArray.optJSONArray(0);
                int VideoID =  item0.optInt(0,0);
                String VideoName = item0.optString(1,"");
                String FileName = item0.optString(2,"");
                String FileURL = item0.optString(3,"");
                int MediaType = item0.optInt(4,0);
                String Script = item0.optString(5,"");
                int Partcount = item0.optInt(6,0);
                String SubName = item0.optString(7,"");
                //登录后进行判断
                int UserType=0;
                if(MainApp.m_ifcheck) {
                    UserType=102;
                } else {
                    if(MainApp.m_Book.m_actived){
                        UserType=101;
                    }else{
                        if(curunit.freecount>0) {
                            UserType=1;
                        }
                    }
                }
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("VideoID", VideoID);
                map.put("VideoName", VideoName);
                map.put("SubName", SubName);
                map.put("FileName", FileName);
                map.put("FileURL", FileURL);
                map.put("MediaType", MediaType);
                map.put("UserType", UserType);
                map.put("Script", Script);
                map.put("Part", Partcount);
                curunit.m_datalist.add(map);
                // The index is set to 0 and InitialVideoMain then reads entry 0 of m_datalist.
                curunit.StudyingIndex=0;
                InitialVideoMain();
            }else {
                m_act.m_navController.navigate(R.id.id_videounit);
            }
        } else if (apicode==106) {
            String actionname="收藏";
            if(curunit._id==-200)
                actionname="取消收藏";
            String Prompt;
            // On "OK" the book's video list is marked for refresh; any other result code shows the
            // failure prompt.
            if(resultcode.equals("OK")){
                MainApp.m_Book.m_videobookrefresh =true;
                Prompt=actionname+"成功。";
            }else {
                Prompt="未能正确" + actionname + "，请稍后再试。";
            }
            Toast.makeText(m_act, Prompt, Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Stops the timer, releases the recording player and recorder, cancels the countdown and
     * deletes the temporary folder, so recordings do not outlive the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(m_videoHandler!=null) {
            if(m_videoTimer !=null){
                m_videoHandler.removeCallbacks(m_videoTimer);
                m_videoTimer =null;
            }
        }
        if(m_AudioPlayer !=null) {
            if(m_AudioPlayer.isPlaying())
                m_AudioPlayer.stop();
            m_AudioPlayer.release();
            m_AudioPlayer =null;
        }

        if(m_timerecordCount!=null){
            m_timerecordCount.cancel();
            m_timerecordCount=null;
        }
        if(m_wavRecorder!=null) {
            m_wavRecorder.release();
            m_wavRecorder=null;
        }
        MathTools.deleteDir(m_audiopath);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the position for onResume and shows the paused state.
        m_pausePosition=m_vvVideo.getCurrentPosition();
        m_ibtPlayAudio.setImageResource(R.drawable.ic_bottom_play);
        m_ibtPlayAudio.setTag(1);
        m_vvVideo.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Seeks back to the saved position and shows the playing state; a saved position of 0 or
        // less is ignored.
        if(m_pausePosition>0){
            m_ibtPlayAudio.setImageResource(R.drawable.ic_pause);
            m_ibtPlayAudio.setTag(0);
            m_vvVideo.seekTo(m_pausePosition);
        }
    }

    /**
     * Shows the lines in the list; it holds the same list object as m_videoTracklist, so adding
     * lines needs only a notify. selectedPosition marks the highlighted row, -1 for none.
     */
    public class TrackDataAdapter extends BaseAdapter {
        public class trackViewHolder {
            public TextView tvEn;
            public TextView tvCn;
            public LinearLayout llScore;
            public ImageView m_iv1;
            public ImageView m_iv2;
            public ImageView m_iv3;
            public ImageView m_iv4;
            public ImageView m_iv5;
            public TextView tvScore;
        }
        private int selectedPosition = -1;
        private final ArrayList<TrackData> lstData;

        private TrackDataAdapter(ArrayList<TrackData> lstData) {
            this.lstData = lstData;
        }

        @Override
        public int getCount() {
            return lstData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Drawable drawable;
            trackViewHolder holder;
            // A new row is inflated only when no recycled view is given; the holder stored in its
            // tag avoids repeated lookups.
            if (convertView == null) {
                convertView = m_thisInflater.inflate(R.layout.item_video, parent, false);
                holder = new trackViewHolder();
                holder.llScore=convertView.findViewById(R.id.llScore);
                holder.tvEn = convertView.findViewById(R.id.tven);
                holder.tvCn = convertView.findViewById(R.id.tvcn);
                holder.m_iv1 = convertView.findViewById(R.id.ivShield1);
                holder.m_iv2 = convertView.findViewById(R.id.ivShield2);
                holder.m_iv3 = convertView.findViewById(R.id.ivShield3);
                holder.m_iv4 = convertView.findViewById(R.id.ivShield4);
                holder.m_iv5 = convertView.findViewById(R.id.ivShield5);
                holder.tvScore = convertView.findViewById(R.id.tvScore);
                convertView.setTag(holder);
            } else {
                holder = (trackViewHolder) convertView.getTag();
            }
            // Recycled rows need the background set both ways or an old highlight would remain.
            if (selectedPosition == position) {
                convertView.setBackgroundResource(R.drawable.shape_wordquestion);
            } else {
                convertView.setBackgroundResource(0);
            }

            TrackData curItem = lstData.get(position);
            holder.tvEn.setText(Html.fromHtml(curItem.textEn));
            // The playing line gets the alternate indicator icon, sized to 24dp because
            // setCompoundDrawables needs bounds.
            if(curItem.isPlaying)
                drawable=ContextCompat.getDrawable(m_act,R.drawable.ic_icon_indicator_d);
            else
                drawable=ContextCompat.getDrawable(m_act, R.drawable.ic_icon_indicator);
            if(drawable!=null) {
                drawable.setBounds(0,0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                holder.tvEn.setCompoundDrawables(drawable,null,null,null);
                holder.tvEn.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
            }
            holder.tvCn.setText(Html.fromHtml(curItem.textCn));
            // Mode 1 hides textCn, mode 2 hides textEn and any other mode shows both.
            if(curItem.iShowTranslate==1){
                holder.tvEn.setVisibility(View.VISIBLE);
                holder.tvCn.setVisibility(View.GONE);
            }else{
                if(curItem.iShowTranslate==2){
                    holder.tvEn.setVisibility(View.GONE);
                }else{
                    holder.tvEn.setVisibility(View.VISIBLE);
                }
                holder.tvCn.setVisibility(View.VISIBLE);
            }

            // Rows with a score of 0 or more show shields up to the score and its text; unscored
            // rows keep the space but hide the score.
            if(curItem.iscore>=0){
                if(curItem.iscore>=1){
                    holder.m_iv1.setImageResource(R.drawable.ic_shield_full);
                }else {
                    holder.m_iv1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(curItem.iscore>=2){
                    holder.m_iv2.setImageResource(R.drawable.ic_shield_full);
                }else {
                    holder.m_iv2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(curItem.iscore>=3){
                    holder.m_iv3.setImageResource(R.drawable.ic_shield_full);
                }else {
                    holder.m_iv3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(curItem.iscore>=4){
                    holder.m_iv4.setImageResource(R.drawable.ic_shield_full);
                }else {
                    holder.m_iv4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if(curItem.iscore>=5){
                    holder.m_iv5.setImageResource(R.drawable.ic_shield_full);
                }else {
                    holder.m_iv5.setImageResource(R.drawable.ic_shield_full_u);
                }
                String strscore=String.format(Locale.CHINESE, "得分：%s",curItem.szscore);
                holder.tvScore.setText(strscore);
                holder.llScore.setVisibility(View.VISIBLE);
            }else {
                holder.llScore.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
        public void setSelectedPosition(int pos) {
            selectedPosition = pos;
        }
    }

    /**
     * Toggles follow-read mode from the flag stored in the button's tag; with no lines it does
     * nothing. Opening shows the panel, turns off continuous play so each line pauses for
     * recording, and fills the panel for the current line if there is one. Closing reloads the
     * saved settings, which brings m_Continue back.
     */
    public class OnPronunClick implements View.OnClickListener {
        private OnPronunClick() {}

        @Override
        public void onClick(View v) {
            if(m_Tracksize<=0)
                return;
            m_ifpronun=(boolean) v.getTag();
            m_ifpronun=!m_ifpronun;
            if(m_ifpronun) {
                m_randScoreStr="";
                resetRecordstate();
                m_llPronun.setVisibility(View.VISIBLE);
                m_btPronun.setCompoundDrawablesWithIntrinsicBounds(null,  getResources().getDrawable(R.drawable.ic_bottom_record_recover), null, null);
                m_btPronun.setText("关闭");
                m_Continue=false;
                if (m_curTrackIndex >= 0 && m_curTrackIndex < m_Tracksize) {
                    TrackData curItem = m_videoTracklist.get(m_curTrackIndex);
                    setPronun(curItem);
                }
            }else {
                m_randScoreStr="";
                resetRecordstate();
                resetSettings();
                m_llPronun.setVisibility(View.GONE);
                m_btPronun.setCompoundDrawablesWithIntrinsicBounds(null,  getResources().getDrawable(R.drawable.ic_bottom_record), null, null);
                m_btPronun.setText("跟读");
            }
            m_btPronun.setTag(m_ifpronun);
        }
    }
    public class OnRecordClick implements View.OnClickListener {
        private OnRecordClick() {}

        /**
         * Receives the permission result; request code 9 matches the request made in onClick, and
         * only a first entry of PERMISSION_GRANTED starts recording.
         */
        public class RecordPermission implements BaseActivity.AndroidBasePermissionListener{
            private RecordPermission() {}

            @Override
            public void permissionResult(int requestCode, @NonNull int[] grantResults) {
                if (requestCode == 9) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        goRecord();
                    } else {
                        Toast.makeText(m_act, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * Records the current line after stopping the video, any recording playback, an old
         * countdown and an old recorder. When the recorder reports completion the PCM output is
         * converted to WAV, scored when the line asks for it, and played back; without a WAV file
         * the state returns to 0.
         */
        private void goRecord(){
            if(m_Tracksize<=0)
                return;
            if (m_curTrackIndex<0||m_curTrackIndex>=m_Tracksize) {
                Toast.makeText(m_act, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                return;
            }
            final TrackData curItem = m_videoTracklist.get(m_curTrackIndex);
            if(curItem==null) {
                Toast.makeText(m_act, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                return;
            }
            // State 1 is set before anything else so HeartTimer and the seek controls stop acting
            // at once.
            m_recordState =1;
            m_vvVideo.pause();
            m_ibtPlayAudio.setImageResource(R.drawable.ic_bottom_play);
            m_ibtPlayAudio.setTag(1);
            if(m_AudioPlayer !=null&&m_AudioPlayer.isPlaying()){
                m_AudioPlayer.stop();
            }
            if(m_timerecordCount!=null) {
                m_timerecordCount.cancel();
                m_timerecordCount=null;
            }
            if(m_wavRecorder !=null){
                try {
                    m_wavRecorder.stopRecord();
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
                m_wavRecorder =null;
            }
            m_tvRecord.setText("点击停止");
            m_ivRecord.setImageLevel(0);
            m_tvPlayrecord.setText("正在录音");
            m_ivPlayrecord.setImageLevel(0);
            resetShieldState();
            m_tvScore.setText("");
            // The seek bar is reused as a recording timer from 0 up to m_recordTimes.
            setProgressBar(m_recordTimes,0);
            // The user and line ids give the base name; the recorder output is read from base +
            // "_out.pcm" and written to base + ".wav", the line's recordFilename.
            final String FileString=MainApp.m_User.m_UserID+"_"+curItem.trackID;
            String pathFileString = m_audiopath+FileString;
            m_wavRecorder =uyuAudioRecorder.getInstance();
            // A new nonce per recording; the score listener keeps its own copy to compare later.
            m_randScoreStr= MathTools.getNumSmallLetter(8);
            m_wavRecorder.createDefaultAudio(pathFileString, new uyuAudioRecorder.closeListener() {
                @Override
                public void onCompletefile() {
                    m_recordState =2;
                    //录音结束后转换为wav并播放
                    m_act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setProgressBar(m_recordTimes,m_recordTimes);
                            m_tvRecord.setText("点击录音");
                            m_ivRecord.setImageLevel(1);
                        }
                    });
                    final String pcmPath=pathFileString+"_out.pcm";
                    final String wavfilename=pathFileString+".wav";
                    AudioTools.makePCMFileToWAVFile(pcmPath, wavfilename, true);
                    File filecheck=new File(wavfilename);
                    if(filecheck.exists()) {
                        if(curItem.ifRead>0){           //需要打分朗读
                            // Only lines with ifRead above 0 are scored; the listener carries the
                            // nonce so a result for another line is ignored.
                            new AudioScore(curItem.textReadEn, FileString, wavfilename,curunit._id, "pcm",new AudioScoreListener(m_randScoreStr));
                        }
                        m_act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    m_recordState =3;
                                    // While a score is pending the progress spinner shows; the
                                    // score listener hides it.
                                    if(curItem.ifRead>0) {
                                        m_pbGetScore.setVisibility(View.VISIBLE);
                                        m_tvScore.setText("");
                                    }
                                    playRecording(wavfilename);
                                }
                        });

                    }else {
                        m_act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_recordState =0;
                                m_tvPlayrecord.setText("无录音");
                                m_ivPlayrecord.setImageLevel(0);
                            }
                        });
                    }
                }
            });
            // The countdown ends the recording after m_recordTimes if the user does not stop it
            // sooner.
            m_wavRecorder.startRecord(null);
            m_timerecordCount = new recordTimeCount(m_recordTimes, 27);
            m_timerecordCount.start();
        }
        /**
         * During recording a tap stops it early, and the recorder's completion callback still
         * converts, scores and plays the file. States 2 and 3 ignore taps. m_recordTimes below 100
         * means setPronun never ran, so nothing is recorded. Recording starts directly when
         * permission is held and otherwise after it is granted.
         */
        @Override
        public void onClick(View v) {
            if(m_recordState ==1){
                if(m_timerecordCount!=null) {
                    m_timerecordCount.cancel();
                    m_timerecordCount=null;
                }
                if(m_wavRecorder !=null){
                    try {
                        m_wavRecorder.stopRecord();
                    }catch (IllegalStateException e){
                        e.printStackTrace();
                    }
                    m_wavRecorder =null;
                }
                return;
            }
            if(m_recordState !=0)
                return;
            if(m_recordTimes<100)
                return;
            if (m_act.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                goRecord();
            }else{
                m_act.requestPermission(9,new RecordPermission(),Manifest.permission.RECORD_AUDIO);
            }
        }
    }

    /**
     * From state 0, plays the current line's saved recording with the video paused; from state 3
     * it stops. Taps are ignored while recording (1) or converting (2).
     */
    public class OnPlayrecordClick implements View.OnClickListener {
        private OnPlayrecordClick() {}

        @Override
        public void onClick(View v) {
            if(m_recordState ==1)
                return;
            if(m_recordState ==2)
                return;
            if(m_AudioPlayer ==null)
                return;
            if(m_Tracksize<=0)
                return;
            if(m_recordState ==0) {
                if (m_curTrackIndex < 0 || m_curTrackIndex >= m_Tracksize)
                    return;
                TrackData curItem = m_videoTracklist.get(m_curTrackIndex);
                File filecheck = new File(curItem.recordFilename);
                if (filecheck.exists()) {
                    m_ibtPlayAudio.setImageResource(R.drawable.ic_bottom_play);
                    m_ibtPlayAudio.setTag(1);
                    m_vvVideo.pause();
                    // resetRecordstate sets the state to 0 and stops playback, so state 3 is set
                    // only after it.
                    resetRecordstate();
                    m_recordState =3;
                    playRecording(curItem.recordFilename);
                }
            }else if(m_recordState ==3) {
                resetRecordstate();
                m_tvPlayrecord.setText("播放录音");
                m_ivPlayrecord.setImageLevel(1);
            }
        }
    }

    /**
     * Receives a score result and, if it belongs to the newest recording, stores it on the current
     * line and shows it. The comparison uses the nonce held since the recording started.
     */
    public class AudioScoreListener implements AudioScore.OnAudioListener {
        private final String nonce;

        public AudioScoreListener(String curstring) {
            nonce = curstring;
        }

        @Override
        public void onFinish(int resultCode, String szscore, int iscore,String comment){
            if (m_curTrackIndex >= 0 && m_curTrackIndex < m_Tracksize) {
                if(!nonce.equals(m_randScoreStr))                // 防止移动到第二个时第一个打分还没有结束，数据紊乱。
                    return;
                TrackData curItem = m_videoTracklist.get(m_curTrackIndex);
                // Result code 0 stores the score, text and comment on the line and fills the
                // shields; other codes hide the shield row and leave the line unchanged.
                if(resultCode==0){
                    curItem.iscore =iscore;
                    curItem.szscore =szscore;
                    curItem.comment=comment;
                    String strscore=String.format(Locale.CHINESE, "得分：%s",szscore);
                    strscore=strscore+" "+comment;
                    m_tvScore.setText(strscore);
                    m_pbGetScore.setVisibility(View.INVISIBLE);
                    if(iscore>=1){
                        m_ivShield1.setImageResource(R.drawable.ic_shield_full);
                    }else {
                        m_ivShield1.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    if(iscore>=2){
                        m_ivShield2.setImageResource(R.drawable.ic_shield_full);
                    }else {
                        m_ivShield2.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    if(iscore>=3){
                        m_ivShield3.setImageResource(R.drawable.ic_shield_full);
                    }else {
                        m_ivShield3.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    if(iscore>=4){
                        m_ivShield4.setImageResource(R.drawable.ic_shield_full);
                    }else {
                        m_ivShield4.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    if(iscore>=5){
                        m_ivShield5.setImageResource(R.drawable.ic_shield_full);
                    }else {
                        m_ivShield5.setImageResource(R.drawable.ic_shield_full_u);
                    }
                    m_llShield.setVisibility(View.VISIBLE);
                }else {
                    m_llShield.setVisibility(View.INVISIBLE);
                }
                m_tvRecord.setText("点击录音");
                m_ivRecord.setImageLevel(1);
                // The play-recording control is reset from whether the file exists and is
                // non-empty, and the recording state returns to 0.
                File filecheck=new File(curItem.recordFilename);
                if (filecheck.exists()&&filecheck.isFile()&&filecheck.length() > 0) {
                    m_tvPlayrecord.setText("播放录音");
                    m_ivPlayrecord.setImageLevel(1);
                } else {
                    m_tvPlayrecord.setText("无录音");
                    m_ivPlayrecord.setImageLevel(0);
                }
                m_recordState =0;
                // Redraws the list so the line's row shows its new score.
                m_TrackDataAdapter.notifyDataSetChanged();
            }
        }
    }

    public class PlayAudioButtonClick implements View.OnClickListener {
        private PlayAudioButtonClick() {}

        @Override
        public void onClick(View v) {
            int state=(int)v.getTag();
            if (state==-1) {
                m_ibtPlayAudio.setImageResource(R.drawable.ic_pause);
                m_ibtPlayAudio.setTag(0);
                if(m_Tracksize<=0){
                    m_vvVideo.seekTo(0);
                }else{
                    int FirstIndex=0;
                    playTrackItem(FirstIndex);
                }
            } else if (state==0) {
                m_ibtPlayAudio.setImageResource(R.drawable.ic_bottom_play);
                m_ibtPlayAudio.setTag(1);
                m_vvVideo.pause();
            } else if (state==1) {
                m_ContinuePause=false;
                m_ibtPlayAudio.setImageResource(R.drawable.ic_pause);
                m_ibtPlayAudio.setTag(0);
                m_vvVideo.start();
            }
        }
    }

    /**
     * Handles the seek bar: dragging only updates the labels, and the release seeks and picks the
     * matching line.
     */
    public class AudioSeekbarChange implements SeekBar.OnSeekBarChangeListener  {
        private AudioSeekbarChange() {}

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress changes are ignored without a player, during recording or while preparing.
            if(m_vvVideo.m_player ==null)
                return;
            if(m_recordState !=0)
                return;
            if(m_vvVideo.m_preparing)
                return;
            // Only the labels update while dragging; the seek happens on release.
            setProgressBar(m_vvVideo.m_duration,progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if(m_vvVideo.m_player ==null)
                return;
            if(m_recordState !=0)
                return;
            if(m_vvVideo.m_preparing)
                return;
            // Raising the flag makes HeartTimer stop resetting the bar during the drag.
            m_Draging=true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Acts only on a release that follows an accepted start of a drag.
            if(!m_Draging)
                return;
            if(m_vvVideo.m_player ==null)
                return;
            if(m_recordState !=0)
                return;
            if(m_vvVideo.m_preparing)
                return;
            m_Draging =false;
            int progress=seekBar.getProgress();
            if(m_Tracksize<=0){
                m_ibtPlayAudio.setImageResource(R.drawable.ic_pause);
                m_ibtPlayAudio.setTag(0);
                m_vvVideo.seekTo(progress);
                return;
            }
            TrackData nextItem=null;
            int iNewIndex=-1;
            for (int i = 0; i < m_Tracksize; i++) {
                TrackData curItem = m_videoTracklist.get(i);
                int iend = curItem.trackEnd<0.001?m_vvVideo.m_duration:(int)(curItem.trackEnd*1000);              //段播放结束
                if (progress < iend) {
                    iNewIndex=i;
                    nextItem=curItem;
                    break;
                }
            }
            m_ibtPlayAudio.setImageResource(R.drawable.ic_pause);
            m_ibtPlayAudio.setTag(0);
            m_vvVideo.seekTo(progress);

            // Line state changes only when the drop leaves the current line; m_Changing then keeps
            // HeartTimer waiting until the player reaches the new position.
            if(nextItem!=null&&iNewIndex!=m_curTrackIndex){
                m_Changing=true;
                if(m_curTrackIndex>=0&&m_curTrackIndex<m_Tracksize){
                    TrackData curItem = m_videoTracklist.get(m_curTrackIndex);
                    if(curItem!=null&&curItem.isPlaying) {
                        curItem.isPlaying=false;
                    }
                }
                m_curTrackIndex=iNewIndex;
                nextItem.isPlaying=true;
                m_lvTracklist.setSelectionFromTop(m_curTrackIndex,0);
                m_TrackDataAdapter.setSelectedPosition(m_curTrackIndex);
                m_TrackDataAdapter.notifyDataSetInvalidated();
                // In follow-read mode the pending score is orphaned and the panel shows the new
                // line.
                if (m_ifpronun) {
                    m_randScoreStr="";
                    setPronun(nextItem);
                }
            }
        }

    }
    /**
     * Counts down a recording in 27 ms ticks, moving the seek bar, and stops the recorder when
     * time runs out.
     */
    public class recordTimeCount extends CountDownTimer {
        private final int f_recordtime;
        private recordTimeCount(long millisinfuture, long countDownInterval) {
            super(millisinfuture, countDownInterval);
            // The full length is kept so each tick can work out elapsed time.
            f_recordtime= (int) millisinfuture;
        }
        @Override
        public void onFinish() {
            // Does nothing once the activity is finishing; otherwise stopping the recorder leads
            // to its completion callback.
            if(m_act.isFinishing())
                return;
            m_timerecordCount = null;
            if(m_wavRecorder !=null){
                try {
                    m_wavRecorder.stopRecord();
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
                m_wavRecorder =null;
            }
        }
        @Override
        public void onTick(long l) {
            // During recording, elapsed time is the total minus the time left: 2300 ms total with
            // 1800 left gives 500. Outside state 1 the timer cancels itself and releases any
            // recorder.
            if(m_recordState ==1){
                if(m_act.isFinishing())
                    return;
                // A recorder already cleared by a manual stop ends the countdown.
                if(m_wavRecorder ==null){
                    this.cancel();
                    m_timerecordCount = null;
                }else {
                    int elapsed=(int)(f_recordtime-l);
                    if (elapsed>0){
                        setProgressBar(m_recordTimes,elapsed);
                    }
                }
            }else {
                this.cancel();
                m_timerecordCount = null;
                if (m_wavRecorder != null) {
                    m_wavRecorder.release();
                    m_wavRecorder = null;
                }
            }
        }
    }

    /**
     * Tapping a line plays it from its start through playTrackItem, with the same guards.
     */
    public class listviewOnItemClick implements AdapterView.OnItemClickListener {
        private listviewOnItemClick() {}

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            playTrackItem(position);
        }
    }

    /**
     * One timed line. Start and end are in seconds and an end of 0 means the end of the media.
     * iscore -1 means unscored. recordFilename is set when the line is parsed. Its private fields
     * are reachable from the enclosing class.
     */
    public static class TrackData{
        private int iShowTranslate=0;
        private boolean isPlaying=false;
        private int iscore=-1;
        private String szscore="";
        private String comment="";
        private String recordFilename="";
        private int trackID=0;
        private String textEn="";
        private String textCn="";
        private String textReadEn="";
        private double trackStart=0;
        private double trackEnd=0;
        private int ifRead=0;

        private TrackData() {}
    }
}
