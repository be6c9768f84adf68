/*
 * Shows one word of the current unit and runs its sounds, video and automatic advance.
 * onViewCreated reads the word at the unit's StudyingIndex and fills the headword, meanings,
 * example lines and optional detail sections, then starts either the first available sound or the
 * auto-next timer. Moving to another word never rebuilds views in place: the handlers change
 * curunit.StudyingIndex and navigate to this same destination again, so a fresh fragment reads the
 * new index. A single MediaPlayer is shared by the sound icons, the spelled-letter clip and
 * HeartTimer. Its completion listener lets a letter clip hand over to the word's own sound through
 * m_finishCallback.
 */
package cn.lorrabex.app.columns.danci;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.userdata.BookInfo;
import cn.lorrabex.app.userdata.UserInfo;
import cn.lorrabex.app.userdata.WordData;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.CustomVideoView;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.InforDialog;
import cn.lorrabex.app.utilitis.uyuConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class WordMain extends BaseFragment {
    /**
     * Both fields are read once, when the fragment is constructed, so they always refer to the
     * unit that was current at navigation time; every index change below writes back into this
     * same unit object.
     */
    private final BookInfo.UnitInfo curunit =  MainApp.m_Book.m_CurrentUnit;
    private final ArrayList<WordData> wordlist = curunit.m_wordlist;

    /**
     * The word at curunit.StudyingIndex, set in onViewCreated and read by the click handlers and
     * doAPIResult afterwards.
     */
    private WordData m_curWordData;
    private MediaPlayer m_AudioPlayer;
    /**
     * View id of the control whose sound is playing; the player listeners look it up again to
     * reset or relight that icon.
     */
    private int m_curplayAudioID;
    /**
     * Video position saved in onPause; 0 means nothing to restore in onResume.
     */
    private int m_playProgress;
    /**
     * Full paths of the two headword sounds, or null when the word has no such file on disk;
     * HeartTimer chooses between them.
     */
    private String m_audio0Path;
    private String m_audio1Path;

    private TextView m_tvWorden, m_tvPlayvideo;
    private CustomVideoView m_vvWord;
    private ImageView m_ivWord;
    private Button m_btPre, m_btNxt;
    private ProgressBar m_pbLoading;

    /**
     * Contents of Letter.data, the source of the spelled-letter clips; null when the file is
     * missing, empty or unreadable, which turns spelling off.
     */
    private byte[] m_Letters;
    /**
     * False only while a spelled-letter clip is playing; OnPlayAudio ignores taps until it is true
     * again.
     */
    private boolean m_letterfinish;
    /**
     * Called by the player's completion listener; set only while a letter clip plays, so that the
     * word sound follows it.
     */
    private PlayLetterfinish m_finishCallback;
    /**
     * Number of times HeartTimer has started a sound for this word; compared with the user's
     * repeat setting.
     */
    private int m_repeatCount;
    /**
     * Main-thread handler that drives HeartTimer; nulled in onDestroyView, which makes a pending
     * tick stop itself.
     */
    private Handler m_TimerHandler;
    private HeartTimer m_AutoNextTimer;
    private int m_timerstate;	//0为正常运行中，1为暂停
    /**
     * Nonce of the latest add/remove request; doAPIResult drops any code-72 reply whose nonce
     * differs.
     */
    private String m_httprandStr;
    /**
     * Which word-group entry was tapped, used to pick the matching entry out of the code-74 reply.
     */
    private int m_wordgroupindex;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setNavPara("WordMain", R.layout.fragment_wordmain);
        return inflater.inflate(R.layout.fragment_wordmain, container, false);
    }

    /**
     * Stops the timer loop before releasing the player, so no later tick reaches a released
     * MediaPlayer; both fields are nulled so that the callbacks that check them return early.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (m_TimerHandler != null) {
            if (m_AutoNextTimer != null) {
                m_TimerHandler.removeCallbacks(m_AutoNextTimer);
                m_AutoNextTimer = null;
            }
            m_TimerHandler = null;
        }

        if (m_AudioPlayer != null) {
            if (m_AudioPlayer.isPlaying()) m_AudioPlayer.stop();
            m_AudioPlayer.release();
            m_AudioPlayer = null;
        }
    }

    /**
     * Remembers the video position so that onResume can continue from the same point.
     */
    @Override
    public void onPause() {
        super.onPause();

        m_vvWord.pause();
        m_playProgress = m_vvWord.getCurrentPosition();
    }

    /**
     * Only a non-zero saved position restarts the video, so a video that was never played stays
     * stopped after a resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (m_playProgress != 0) {
            m_vvWord.seekTo(m_playProgress);
            m_vvWord.start();
        }
    }

    /**
     * Builds the whole screen for one word in a fixed order: player listeners, fixed views, the
     * add/remove button, title and buttons, headword sounds, video, example lines, detail
     * sections, and finally the letter data and the mode-dependent start of playback. The letter
     * data is loaded near the end, before any sound can be started.
     */
    @Override
    public void onViewCreated(@NonNull View vParent, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(vParent, savedInstanceState);

        // Resets an out-of-range index (for example after the list became shorter) to the first
        // word, so that wordlist.get below does not fail.
        if (MainApp.m_Book.m_CurrentUnit.StudyingIndex >=wordlist.size()) MainApp.m_Book.m_CurrentUnit.StudyingIndex = 0;
        m_playProgress = 0;
        m_letterfinish = true;
        m_AudioPlayer = new MediaPlayer();
        // On prepare, the icon of the sound about to play is set to level 0, its "playing" look,
        // until completion relights it.
        m_AudioPlayer.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        View view = vroot.findViewById(m_curplayAudioID);
                        if (view instanceof ImageView) {
                            ((ImageView) view).setImageLevel(0);
                        }

                    }
                }
        );
        // One listener serves every sound: it relights the icon if the player and root still
        // exist, and then runs the pending letter-to-word handover, if there is one.
        m_AudioPlayer.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        if (mp != null && vroot != null) {
                            View view = vroot.findViewById(m_curplayAudioID);
                            if (view instanceof ImageView) LightImageView((ImageView) view);
                        }
                        if(m_finishCallback != null) m_finishCallback.finish();
                    }
                }
        );

        TextView tvTitle = vroot.findViewById(R.id.tvTitle);
        m_tvWorden = vroot.findViewById(R.id.tvWorden);
        TextView tvWordfrom = vroot.findViewById(R.id.tvWordfrom);
        TextView tvWordcn = vroot.findViewById(R.id.tvWordcn);
        TextView tvPhonetic = vroot.findViewById(R.id.tvPhonetic);
        ImageView ivAudio0 = vroot.findViewById(R.id.ivAudio0);
        ImageView ivAudio1 = vroot.findViewById(R.id.ivAudio1);
        m_vvWord = vroot.findViewById(R.id.vvWord);
        m_ivWord = vroot.findViewById(R.id.ivWord);
        m_btPre = vroot.findViewById(R.id.btPre);
        m_btNxt = vroot.findViewById(R.id.btNxt);

        LinearLayout llExample = vroot.findViewById(R.id.llExample);
        LinearLayout llAntonym = vroot.findViewById(R.id.llAntonym);
        LinearLayout llSynonym = vroot.findViewById(R.id.llSynonym);
        LinearLayout llCollocation = vroot.findViewById(R.id.llCollocation);
        LinearLayout llSpelling = vroot.findViewById(R.id.llSpelling);
        LinearLayout llForms = vroot.findViewById(R.id.llForms);
        LinearLayout llNote = vroot.findViewById(R.id.llNote);
        LinearLayout llDiffer = vroot.findViewById(R.id.llDiffer);
        LinearLayout llWordgroup = vroot.findViewById(R.id.llWordgroup);
        LinearLayout llDerived = vroot.findViewById(R.id.llDerived);
        LinearLayout llWordFun = vroot.findViewById(R.id.llWordFun);
        LinearLayout llWordRoot = vroot.findViewById(R.id.llWordRoot);

        OnPlayAudio audioposl = new OnPlayAudio();
        OnButtonClick btposl = new OnButtonClick();

        m_tvPlayvideo = vroot.findViewById(R.id.tvPlayvideo);
        m_pbLoading = vroot.findViewById(R.id.pbLoading);
        m_pbLoading.setVisibility(View.GONE);

        // Every section below reads from this one WordData.
        this.m_curWordData = wordlist.get(curunit.StudyingIndex);

        Button btaddword = vroot.findViewById(R.id.btAddword);
        // A unit id of -100 switches the screen to its word-book variant throughout: remove
        // instead of add, a back button that returns to the word book, a different title and a
        // visible source line.
        if (curunit._id == -100) {
            btaddword.setText("移出单词本");
            Drawable top = getResources().getDrawable(R.drawable.ic_remove_word);
            top.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btaddword.setCompoundDrawables(null, top, null, null);
        } else {
            btaddword.setText("加入单词本");
            Drawable top = getResources().getDrawable(R.drawable.ic_add_word);
            top.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btaddword.setCompoundDrawables(null, top, null, null);
        }
        // Only words with a positive wordid are sent; the reply arrives in doAPIResult under code
        // 72.
        btaddword.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (m_curWordData.wordid > 0 ) {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("wordid", String.valueOf(m_curWordData.wordid));
                    headers.put("unitid", String.valueOf(MainApp.m_Book.m_CurrentUnit._id));
                    final HttpAsyncTask task = new HttpAsyncTask("https://app.wordservice.example/v2/userdata/addword", 72, headers, m_act);
                    // The nonce is stored before the task runs, so that a reply is never compared
                    // with an older value.
                    m_httprandStr = task.getNonce();
                    task.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
                }
            }
        });

        vroot.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                m_act.PlayClick();
                // Only the word-book variant navigates on back; in other units this click only
                // plays the click sound.
                if (curunit._id == -100) {
                    m_act.m_navController.navigate(R.id.id_wordbook);
                }
            }
        });
        vroot.findViewById(R.id.ivMenu).setOnClickListener(new menuShowWords());

        // The title uses the unit's wordcount and not wordlist.size(); for example index 0 with
        // wordcount 20 gives "单词（第1/20个）".
        int total = curunit.wordcount;
        String ins_titlefmt;
        if (curunit._id == -100) { ins_titlefmt = "单词本（第%d/%d个）"; }
        else { ins_titlefmt = "单词（第%d/%d个）"; }
        String ins_title = String.format(Locale.CHINESE, ins_titlefmt, curunit.StudyingIndex + 1, total);
        tvTitle.setText(ins_title);

        // There is no earlier word at index 0, so the previous button is hidden but keeps its
        // space.
        if (curunit.StudyingIndex==0) m_btPre.setVisibility(View.INVISIBLE);
        else m_btPre.setVisibility(View.VISIBLE);

        m_btNxt.setText("继续");

        m_btPre.setOnClickListener(btposl);
        m_btNxt.setOnClickListener(btposl);

        m_tvWorden.setText(m_curWordData.worden);
        if(curunit._id == -100){
            tvWordfrom.setVisibility(View.VISIBLE);
            tvWordfrom.setText("(来自：" + m_curWordData.wordfrom + "）");
        }else{
            tvWordfrom.setVisibility(View.GONE);
        }
        // Meanings are separated by "|" in wordcn; each one becomes a line break here, and the
        // same string is split again for the example section below.
        tvWordcn.setText(Html.fromHtml(m_curWordData.wordcn.replace("|","<br>")));
        tvPhonetic.setText(m_curWordData.phonetic);

        if (!TextUtils.isEmpty(m_curWordData.audio0)) {
            // The path is kept only for an existing non-empty file, so the auto-next timer falls
            // back to the other sound. That file also enables the icon, and its tag holds the path
            // that OnPlayAudio reads.
            m_audio0Path = MainApp.m_Datapath+"/book"+MainApp.m_Book.m_BookID+"/audio/"+m_curWordData.audio0;
            File fmp3 = new File(m_audio0Path);
            if (!fmp3.exists() || !fmp3.isFile() || fmp3.length() <= 0) {
                m_audio0Path = null;
                ivAudio0.setImageLevel(0);
                ivAudio0.setEnabled(false);
            }
            else {
                ivAudio0.setTag(m_audio0Path);
                ivAudio0.setImageLevel(1);
                ivAudio0.setOnClickListener(audioposl);
                ivAudio0.setEnabled(true);
            }
        }
        else {
            ivAudio0.setImageLevel(0);
            ivAudio0.setEnabled(false);
        }
        // Same rule as for the first sound: a missing or empty file clears the path and disables
        // the icon.
        if (!TextUtils.isEmpty(m_curWordData.audio1)) {
            m_audio1Path = MainApp.m_Datapath+"/book"+MainApp.m_Book.m_BookID+"/audio/"+m_curWordData.audio1;
            File fmp3 = new File(m_audio1Path);
            if (!fmp3.exists() || !fmp3.isFile() || fmp3.length() <= 0) {
                m_audio1Path = null;
                ivAudio1.setImageLevel(0);
                ivAudio1.setEnabled(false);
            }
            else {
                ivAudio1.setTag(m_audio1Path);
                ivAudio1.setImageLevel(1);
                ivAudio1.setOnClickListener(audioposl);
                ivAudio1.setEnabled(true);
            }
        }
        else {
            ivAudio1.setImageLevel(0);
            ivAudio1.setEnabled(false);
        }

        m_vvWord.setControler();
        // The video is given a height of 0.56 of the screen width minus 40 px; on a 1080 px
        // screen, (1080 - 40) * 0.56 = 582.4, which is truncated to 582.
        FrameLayout.LayoutParams lim = (FrameLayout.LayoutParams)m_vvWord.getLayoutParams();
        lim.height = (int)((MainApp.m_Screenwidth - 40)*0.56);
        m_vvWord.setMeasure(lim.width, lim.height);
        m_vvWord.setLayoutParams(lim);
        // The image receives the same params object, so the picture and the video take exactly the
        // same box.
        m_ivWord.setLayoutParams(lim);

        m_vvWord.setVisibility(View.GONE);
        m_tvPlayvideo.setVisibility(View.GONE);
        // Video is offered only outside study state 3, and only when the name is longer than 2
        // characters.
        if (MainApp.m_User.m_Studystate!=3 && m_curWordData.video != null && m_curWordData.video.length()>2) {
            // At the end of playback the control returns to the picture and to the "播放视频" label,
            // which the toggle below tests.
            m_vvWord.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Drawable left = getResources().getDrawable(R.drawable.ic_play_video);
                    left.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                    m_tvPlayvideo.setCompoundDrawables(left, null, null, null);
                    m_tvPlayvideo.setText("播放视频");
                    m_ivWord.setVisibility(View.VISIBLE);
                    m_vvWord.setVisibility(View.GONE);
                }
            });
            // The picture stays visible until the first video frame renders, which avoids an empty
            // box while buffering.
            m_vvWord.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(false);
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                m_ivWord.setVisibility(View.GONE);
                                return true;
                            }
                            return false;
                        }
                    });
                }
            });
            // After a playback error the file CustomVideoView reports in m_fullfilename is
            // deleted, so that a broken cached copy is not reused on the next visit; returning
            // false leaves default error handling in place.
            m_vvWord.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    File fmp4 = new File(m_vvWord.m_fullfilename);
                    if (fmp4.isFile() && fmp4.exists()) fmp4.delete();
                    mp.reset();
                    return false;
                }
            });

            // The local cache file is named from the book id and the video name; it is used only
            // when it exists and is non-empty.
            String fullpath = MainApp.m_cachepath+MainApp.m_Book.m_BookID+"_"+m_curWordData.video;
            File fmp4 = new File(fullpath);
            if (fmp4.exists() && fmp4.isFile() && fmp4.length() > 0) {
                m_tvPlayvideo.setVisibility(View.VISIBLE);
                m_vvWord.setVideoPath(fullpath);
            }
            else {
                // Otherwise the remote URL gets the file name appended as an extra query parameter
                // and is played through the app proxy's URL; without a URL or name, the play label
                // stays hidden.
                String tempurl = m_curWordData.videourl;
                String tempfilename = m_curWordData.video;
                if (!TextUtils.isEmpty(tempurl) && !TextUtils.isEmpty(tempfilename)) {
                    tempurl += "&filename="+tempfilename;
                    fullpath = MainApp.getProxy().getProxyUrl(tempurl);
                    m_tvPlayvideo.setVisibility(View.VISIBLE);
                    m_vvWord.setVideoPath(fullpath);
                }
            }

            // The label text is the toggle state: "播放视频" starts the video with the loading
            // indicator, and any other label goes back to the picture and pauses.
            m_tvPlayvideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_tvPlayvideo.getText().toString().equals("播放视频")) {
                        m_vvWord.setBuffering(m_pbLoading, View.VISIBLE);
                        Drawable left = getResources().getDrawable(R.drawable.ic_play_picture);
                        left.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                        m_tvPlayvideo.setCompoundDrawables(left, null, null, null);
                        m_tvPlayvideo.setText("回到图片");
                        m_ivWord.setVisibility(View.GONE);
                        m_vvWord.setVisibility(View.VISIBLE);
                        m_vvWord.start();
                    }
                    else {
                        Drawable left = getResources().getDrawable(R.drawable.ic_play_video);
                        left.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                        m_tvPlayvideo.setCompoundDrawables(left, null, null, null);
                        m_tvPlayvideo.setText("播放视频");
                        m_ivWord.setVisibility(View.VISIBLE);
                        m_vvWord.setVisibility(View.GONE);
                        m_vvWord.pause();
                    }
                }
            });
        }

        // With neither a bitmap nor a usable video name the whole media frame is hidden; with a
        // video but no bitmap, the frame stays for the video.
        if (m_curWordData.wordbmp!=null) {
            m_ivWord.setImageBitmap(m_curWordData.wordbmp);
        }
        else {
            if (m_curWordData.video==null || m_curWordData.video.length()<=2) {
                FrameLayout flVideo = vroot.findViewById(R.id.flVideo);
                flVideo.setVisibility(View.GONE);
            }
        }

        String Splitor = "\\|";
        String [] acyarray = m_curWordData.wordcn.split(Splitor);
        String [] exarray = m_curWordData.example.split(Splitor);
        String [] exaudioarray = m_curWordData.example_audio.split("##");
        String [] txarray = m_curWordData.textbook.split(Splitor);
        String [] txaudioarray = m_curWordData.textbook_audio.split("##");
        // A single backslash marks "no sound" in the audio lists; it is also the placeholder text
        // of a line that is skipped.
        String noaudio = "\\";
        // Running cursors into the example and textbook audio lists; they are not reset per
        // meaning, so the audio entries line up with lines counted over the whole word.
        int exnum = 0;
        int txnum = 0;
        boolean nodata = true;
        for (int i=0; i<acyarray.length; i++) {
            String acystr = acyarray[i].replace("\r\n","");
            if (acystr.length()<=0)
                continue;
            // At least one non-empty meaning keeps the example section visible.
            nodata = false;

            // A meaning without a matching example or textbook part simply gets no lines of that
            // kind.
            String exstr = "";
            if (i<exarray.length)
                exstr = exarray[i];
            String txstr = "";
            if (i<txarray.length)
                txstr = txarray[i];

            // A meaning header is drawn only when there is more than one meaning, since a single
            // meaning already appears under the headword.
            if (acyarray.length>1) {
                TextView tvex = new TextView(m_act);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                tvex.setLayoutParams(lp);
                tvex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tvex.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                tvex.setText(Html.fromHtml(acystr));
                tvex.setTextColor(getResources().getColor(R.color.colorLightBlack));
                llExample.addView(tvex);
            }
            if (exstr.length()>0) {
                // Each part can hold several lines separated by CRLF; empty lines consume no audio
                // entry.
                String[] strarray = exstr.split("\r\n");
                for(String mstr : strarray) {
                    if (mstr.length()<=0) continue;
                    String curaudio = noaudio;
                    // The audio entry is taken before the placeholder check below, so a "\\" line
                    // still uses up its sound slot and later lines keep their pairing.
                    if (exnum < exaudioarray.length) {
                        curaudio = exaudioarray[exnum];
                        if (curaudio.trim().length()==0)
                            curaudio = noaudio;
                        exnum++;
                    }
                    if (mstr.trim().equals("\\")) continue;
                    String cn = "";
                    // A line "English##Chinese" is split at the first "##"; the English stays in
                    // mstr and the Chinese becomes the translation line.
                    int tablen = mstr.indexOf("##");
                    if (tablen>=0) {
                        cn = mstr.substring(tablen + 2);
                        mstr = mstr.substring(0, tablen);
                    }
                    // Underlined words in the example also get a color, by wrapping each <u> span
                    // in a font tag.
                    String resstr = mstr.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");
                    // Start margin for the translation line, so that it lines up with the English
                    // text: 8dp, plus 24dp + 2dp when a sound icon is drawn.
                    int insetWidth = 0;
                    if (resstr.length()>0) {
                        TextView tvex = new TextView(m_act);
                        insetWidth += getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                        tvex.setLayoutParams(lp);
                        tvex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        tvex.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        tvex.setText(Html.fromHtml(resstr));
                        tvex.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        // The icon and click handler are added only when the sound file exists and
                        // is non-empty; the tag carries the path that OnPlayAudio plays.
                        if (!curaudio.trim().equals("\\")) {
                            String audiopath = MainApp.m_Datapath + "/book" + MainApp.m_Book.m_BookID + "/audio/" + curaudio;
                            File faudio = new File(audiopath);
                            if (faudio.exists() && faudio.isFile() && faudio.length() > 0) {
                                insetWidth += getResources().getDimensionPixelSize(R.dimen.App_size_dp24) + getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                                Drawable varloudspeaker = ContextCompat.getDrawable(m_act, R.drawable.ic_icon_indicator);
                                if (varloudspeaker != null) {
                                    varloudspeaker.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                                }
                                tvex.setCompoundDrawables(varloudspeaker, null, null, null);
                                tvex.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                                tvex.setTag(audiopath);
                                tvex.setOnClickListener(audioposl);
                            }
                        }
                        llExample.addView(tvex);
                    }
                    // The translation is smaller and lighter and is indented by insetWidth under
                    // its example line.
                    if (cn.length()>0) {
                        TextView tvex = new TextView(m_act);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMarginStart(insetWidth);
                        tvex.setLayoutParams(lp);
                        tvex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        tvex.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        tvex.setText(Html.fromHtml(cn));
                        llExample.addView(tvex);
                    }
                }
            }
            // Textbook lines follow exactly the example rules, but use their own audio list and
            // their own txnum cursor.
            if (txstr.length()>0) {
                String[] strarray = txstr.split("\r\n");
                for(String mstr : strarray) {
                    if (mstr.length()<=0) continue;
                    String curaudio = noaudio;
                    if (txnum < txaudioarray.length) {
                        curaudio = txaudioarray[txnum];
                        if (curaudio.trim().length()==0)
                            curaudio = noaudio;
                        txnum++;
                    }
                    if (mstr.trim().equals("\\")) continue;
                    String cn = "";
                    int tablen = mstr.indexOf("##");
                    if (tablen>=0) {
                        cn = mstr.substring(tablen + 2);
                        mstr = mstr.substring(0, tablen);
                    }
                    String resstr = mstr.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");
                    int insetWidth = 0;
                    if (resstr.length()>0) {
                        TextView tvex = new TextView(m_act);
                        insetWidth += getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                        tvex.setLayoutParams(lp);
                        tvex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        tvex.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        tvex.setText(Html.fromHtml(resstr));
                        tvex.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        if (!curaudio.trim().equals("\\")) {
                            String audiopath = MainApp.m_Datapath + "/book" + MainApp.m_Book.m_BookID + "/audio/" + curaudio;
                            File faudio = new File(audiopath);
                            if (faudio.exists() && faudio.isFile() && faudio.length() > 0) {
                                insetWidth += getResources().getDimensionPixelSize(R.dimen.App_size_dp24) + getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                                Drawable varloudspeaker = ContextCompat.getDrawable(m_act, R.drawable.ic_icon_indicator);
                                if (varloudspeaker != null) {
                                    varloudspeaker.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                                }
                                tvex.setCompoundDrawables(varloudspeaker, null, null, null);
                                tvex.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                                tvex.setTag(audiopath);
                                tvex.setOnClickListener(audioposl);
                            }
                        }
                        llExample.addView(tvex);
                    }
                    if (cn.length()>0) {
                        TextView tvex = new TextView(m_act);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMarginStart(insetWidth);
                        tvex.setLayoutParams(lp);
                        tvex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        tvex.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        tvex.setText(Html.fromHtml(cn));
                        llExample.addView(tvex);
                    }

                }
            }
            // A thin divider separates one meaning's block from the next; none is drawn after the
            // last array entry.
            if (i < acyarray.length-1) {
                View veline = new View(m_act);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                lp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0);
                veline.setLayoutParams(lp);
                veline.setBackgroundColor(getResources().getColor(R.color.colorLTGray));
                llExample.addView(veline);
            }
        }
        // No non-empty meaning at all hides the whole example section.
        if (nodata) {
            llExample.setVisibility(View.GONE);
        }

        // Each of the detail sections below follows one pattern: show the section with one HTML
        // text line when its field is non-empty, otherwise hide it.
        if (m_curWordData.antonym.length()>0) {
            llAntonym.setVisibility(View.VISIBLE);
            TextView tvex = new TextView(m_act);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tvex.setLayoutParams(lp);
            tvex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tvex.setTextColor(getResources().getColor(R.color.colorAndroidText));
            tvex.setText(Html.fromHtml(m_curWordData.antonym));
            llAntonym.addView(tvex);
        }
        else {
            llAntonym.setVisibility(View.GONE);
        }
        // The synonym section also appears when only a comparison id exists, so that the link
        // alone can be shown.
        if (m_curWordData.synonym.length()>0 || m_curWordData.similar_id>0) {
            llSynonym.setVisibility(View.VISIBLE);
            TextView tvex = new TextView(m_act);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tvex.setLayoutParams(lp);
            tvex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tvex.setTextColor(getResources().getColor(R.color.colorAndroidText));
            // The link appended to the text sends a request that comes back as code 73 and opens
            // the comparison dialog.
            if (m_curWordData.similar_id>0) {
                tvex.setText(Html.fromHtml(m_curWordData.synonym+"<u><font color=\"#303F9F\">(查看辨析)</font></u>"));
                tvex.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("similarid", String.valueOf(m_curWordData.similar_id));
                        final HttpAsyncTask task = new HttpAsyncTask("https://app.wordservice.example/v2/bookdata/wordsimilar", 73, headers, m_act);
                        task.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
                    }
                });
            }
            else tvex.setText(Html.fromHtml(m_curWordData.synonym));
            llSynonym.addView(tvex);
        }
        else {
            llSynonym.setVisibility(View.GONE);
        }
        if (m_curWordData.collocation.length()>0) {
            llCollocation.setVisibility(View.VISIBLE);
            TextView tvex = new TextView(m_act);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tvex.setLayoutParams(lp);
            tvex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tvex.setTextColor(getResources().getColor(R.color.colorAndroidText));
            tvex.setText(Html.fromHtml(m_curWordData.collocation));
            llCollocation.addView(tvex);
        }
        else {
            llCollocation.setVisibility(View.GONE);
        }
        if (m_curWordData.spelling.length()>0) {
            llSpelling.setVisibility(View.VISIBLE);
            TextView tvex = new TextView(m_act);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tvex.setLayoutParams(lp);
            tvex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tvex.setTextColor(getResources().getColor(R.color.colorAndroidText));
            tvex.setText(Html.fromHtml(m_curWordData.spelling));
            llSpelling.addView(tvex);
        }
        else {
            llSpelling.setVisibility(View.GONE);
        }
        if (m_curWordData.forms.length()>0) {
            llForms.setVisibility(View.VISIBLE);
            TextView tvex = new TextView(m_act);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tvex.setLayoutParams(lp);
            tvex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tvex.setTextColor(getResources().getColor(R.color.colorAndroidText));
            tvex.setText(Html.fromHtml(m_curWordData.forms));
            llForms.addView(tvex);
        }
        else {
            llForms.setVisibility(View.GONE);
        }
        if (m_curWordData.note.length()>0) {
            llNote.setVisibility(View.VISIBLE);
            TextView tvex = new TextView(m_act);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tvex.setLayoutParams(lp);
            tvex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tvex.setTextColor(getResources().getColor(R.color.colorAndroidText));
            tvex.setText(Html.fromHtml(m_curWordData.note));
            llNote.addView(tvex);
        }
        else {
            llNote.setVisibility(View.GONE);
        }
        if (m_curWordData.difference.length()>0) {
            llDiffer.setVisibility(View.VISIBLE);
            TextView tvex = new TextView(m_act);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tvex.setLayoutParams(lp);
            tvex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tvex.setTextColor(getResources().getColor(R.color.colorAndroidText));
            tvex.setText(Html.fromHtml(m_curWordData.difference));
            llDiffer.addView(tvex);
        }
        else {
            llDiffer.setVisibility(View.GONE);
        }
        // Word groups need both the text and a positive group id; the text holds several entries
        // separated by "##", and each gets its own tappable line.
        if (m_curWordData.wordgroup.length()>0 && m_curWordData.wordgroup_id>0) {
            llWordgroup.setVisibility(View.VISIBLE);

            String[] strarray = m_curWordData.wordgroup.split("##");
            for(int gpindex=0; gpindex<strarray.length; gpindex++) {
                String curgp = strarray[gpindex] + "<u><font color=\"#303F9F\">(点击查看)</font></u>";
                TextView tvex = new TextView(m_act);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                tvex.setLayoutParams(lp);
                tvex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tvex.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tvex.setText(Html.fromHtml(curgp));
                // The index is copied into a final local so that each click handler stores its own
                // entry index for the code-74 reply.
                final int wordgroupindex = gpindex;
                tvex.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        m_wordgroupindex = wordgroupindex;
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("groupid",String.valueOf(m_curWordData.wordgroup_id));
                        final HttpAsyncTask task = new HttpAsyncTask("https://app.wordservice.example/v2/bookdata/wordgroup", 74, headers, m_act);
                        task.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
                    }
                });
                llWordgroup.addView(tvex);
            }
        }
        else {
            llWordgroup.setVisibility(View.GONE);
        }

        if (m_curWordData.derived.length()>0) {
            llDerived.setVisibility(View.VISIBLE);
            TextView tvex = new TextView(m_act);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tvex.setLayoutParams(lp);
            tvex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tvex.setTextColor(getResources().getColor(R.color.colorAndroidText));
            tvex.setText(Html.fromHtml(m_curWordData.derived));
            llDerived.addView(tvex);
        }
        else {
            llDerived.setVisibility(View.GONE);
        }
        if (m_curWordData.wordfun.length()>0) {
            llWordFun.setVisibility(View.VISIBLE);
            TextView tvex = new TextView(m_act);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tvex.setLayoutParams(lp);
            tvex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tvex.setTextColor(getResources().getColor(R.color.colorAndroidText));
            tvex.setText(Html.fromHtml(m_curWordData.wordfun));
            llWordFun.addView(tvex);
        }
        else {
            llWordFun.setVisibility(View.GONE);
        }
        // Root, prefix and suffix share one text line, each labeled and on its own line, and only
        // those that are present are shown.
        if (m_curWordData.wordroot.length() > 0 || m_curWordData.prefix.length() > 0 || m_curWordData.suffix.length() > 0) {
            llWordRoot.setVisibility(View.VISIBLE);
            TextView tvex = new TextView(m_act);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            tvex.setLayoutParams(lp);
            tvex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tvex.setTextColor(getResources().getColor(R.color.colorAndroidText));
            String text = "";
            if (m_curWordData.wordroot.length() > 0) {
                text += "[词根]";
                text += m_curWordData.wordroot;
                text += "<br>";
            }
            if (m_curWordData.prefix.length() > 0) {
                text += "[前缀]";
                text += m_curWordData.prefix;
                text += "<br>";
            }
            if (m_curWordData.suffix.length() > 0) {
                text += "[后缀]";
                text += m_curWordData.suffix;
                text += "<br>";
            }
            tvex.setText(Html.fromHtml(text));
            llWordRoot.addView(tvex);
        }
        else {
            llWordRoot.setVisibility(View.GONE);
        }


        // Loaded here, before any sound is started below, because OnPlayAudio checks m_Letters to
        // decide whether to spell the word.
        m_Letters = readFileToByteArray(MainApp.m_Datapath + "/Letter.data");

        // In study state 3 the next button steps through the list ("结束" on the last word) instead
        // of leaving for the reading screen.
        if (MainApp.m_User.m_Studystate==3) {
            if (curunit.StudyingIndex == total - 1) { m_btNxt.setText("结束"); }
            else { m_btNxt.setText("下一个"); }
            // In auto-next mode the previous button turns into a pause toggle, and the repeat
            // count and timer state are reset for this word.
            if(MainApp.m_User.m_autoNext) {
                m_repeatCount = 0;
                m_timerstate = 0;
                m_btPre.setText("暂停");
                m_btPre.setVisibility(View.VISIBLE);
                if (m_TimerHandler == null) {
                    m_TimerHandler = new Handler(Looper.getMainLooper());
                }
                if (m_AutoNextTimer == null) {
                    m_AutoNextTimer = new HeartTimer();
                }
                // A delay of 0 makes the first tick run as soon as the main loop is free, and that
                // tick plays the first sound.
                m_TimerHandler.postDelayed(m_AutoNextTimer, 0);
            }
            else {
                m_btPre.setText("上一个");
                // Without auto-next the first enabled headword sound plays once, just as if it had
                // been tapped.
                if(ivAudio0.isEnabled()) audioposl.onClick(ivAudio0);
                else if(ivAudio1.isEnabled()) audioposl.onClick(ivAudio1);
            }
        }
        else {
            // Outside state 3, "继续" leads to the reading screen, see OnButtonClick.
            m_btNxt.setText("继续");
            m_btPre.setText("上一个");
            if(ivAudio0.isEnabled()) audioposl.onClick(ivAudio0);
            else if(ivAudio1.isEnabled()) audioposl.onClick(ivAudio1);
        }
    }
    /**
     * Receives replies from the HttpAsyncTask requests started on this screen, told apart by
     * request code: 72 add/remove, 73 synonym comparison, 74 word group.
     */
    @Override
    public void doAPIResult(int code, String nonce, JSONArray result, String sz_errMsg, byte[] resdata) {
        if (code==72) {
            // Only the reply to the latest add/remove request is reported; older ones are ignored.
            if (!nonce.equals(m_httprandStr)) {
                return;
            }
            String add = "添加";
            if (curunit._id == -100) {
                add = "移出";
            }
            String worden = m_curWordData.worden;
            String text;
            // The server message "OK" means success; the word-book refresh flag is set so that the
            // word book reloads.
            if (sz_errMsg.equals("OK")) {
                MainApp.m_Book.m_wordbookrefresh = true;
                text = add + "单词“"+worden+"”成功。";
            }
            else {
                text = "未能正确"+add+"单词“"+worden+"，请稍后再试。";
            }
            Toast.makeText(m_act, text, Toast.LENGTH_SHORT).show();
        }
        else if (code==73) {
            // Result entry 0 is the dialog title word and entry 1 is the comparison text;
            // optString yields "" for a missing entry.
            String worden = result.optString(0, "");
            String text = result.optString(1,"");
            InforDialog infodlg = new InforDialog(m_act, text, "近义词辨析:"+worden, null, 12, null);
            infodlg.Show();
        }
        else if (code==74) {
            // The reply lists every entry of the group, separated by "##", and the entry at the
            // tapped index is shown.
            String[] strarray = result.optString(0, "").split("##");
            String text = strarray[m_wordgroupindex];
            // Each entry is expected to hold "title|body": "take off|起飞" gives the title "take
            // off" and the body "起飞".
            int p1 = text.indexOf("|");
            String worden = text.substring(0, p1);
            text = text.substring(p1 + 1);
            InforDialog infodlg = new InforDialog(m_act, text, worden, null, 12, null);
            infodlg.Show();
        }
    }

    /**
     * Reads a whole file into memory; returns null when the file is missing or empty, when nothing
     * was read, or on an IOException.
     */
    private byte[] readFileToByteArray(String fullName) {
        byte[] buffer = null;
        File file = new File(fullName);
        if (!file.exists()) { return buffer; }
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            if (fileInputStream.getChannel().size()==0) {
                return buffer;
            }
            // The buffer is sized from available() and filled by a single read call.
            int len = fileInputStream.available();
            buffer = new byte[len];
            int flen = fileInputStream.read(buffer);
            if (flen>0) return buffer;
        } catch (IOException e) {
            e.printStackTrace(); return null;
        }
        return null;
    }

    /**
     * Callback run once a letter clip has ended or failed to play.
     */
    public interface PlayLetterfinish {
        void finish();
    }
    /**
     * Builds one clip of the word's letters from m_Letters, writes it to a temp file and plays it
     * on the shared player; the player's completion listener then calls finishCallback.
     * finishCallback is also called when writing or playing fails, so the word sound is never left
     * waiting.
     */
    private void playLetterMp3(String inString, int letters, PlayLetterfinish finishCallback){
        m_finishCallback = finishCallback;
        // Only ASCII letters are kept and they are uppercased, so that ch - 65 lies in 0..25;
        // "Ice-cream" becomes "ICECREAM".
        inString = inString.replaceAll("[^a-zA-Z]", "").toUpperCase();
        // Clips are appended back to back into this fixed 320000-byte buffer, and length counts
        // the bytes used.
        byte[] mp3SoundByteArray = new byte[320000]; //创建合成的数组
        char[] sortarray = inString.toCharArray();
        int length = 0;
        for (int index=0; index<sortarray.length; index++) {
            char ch = sortarray[index];
            // Each letter set uses two rows of 26 offsets: row letters*2 for ordinary letters and
            // the next row for the last letter of the word.
            int i = letters*2;
            if (index==sortarray.length-1) {
                i++;
            }
            // Offsets are indexed by row * 26 + (ch - 'A'), and the following entry gives the
            // clip's end. For "CAT" with letters = 1, C reads entries 54 and 55 and A reads 52 and
            // 53, while the final T uses row 3: entries 97 and 98.
            int sIndex = uyuConstants.arrayLetter[i*26 + ch-65];    // 26个字母
            int eIndex = uyuConstants.arrayLetter[i*26 + ch-65+1];
            System.arraycopy(m_Letters, sIndex, mp3SoundByteArray, length, eIndex-sIndex); // 字节流的copy
            length += eIndex-sIndex; // length 用来计算 mp3SoundByteArray 的当前有效长度
        }
        final File tempMp3;
        try {
            // Every call overwrites this one temp file, which holds the latest clip.
            tempMp3 = new File(MainApp.m_Datapath + "/TempLetter");
            tempMp3.deleteOnExit(); // 退出时删除临时文件
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(mp3SoundByteArray,0,length);
            fos.close();

            // A Handler built with no looper uses the looper of the calling thread, here the UI
            // thread the tap arrived on, so playback starts after the current event has returned.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try (FileInputStream fis = new FileInputStream(tempMp3)) {
                        if (m_AudioPlayer.isPlaying()) m_AudioPlayer.stop();
                        m_AudioPlayer.reset();
                        m_AudioPlayer.setDataSource(fis.getFD());
                        m_AudioPlayer.prepare();
                        m_AudioPlayer.start();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        // On a playback failure the callback still runs, so the normal word sound
                        // plays anyway.
                        finishCallback.finish();
                    }
                }
            };
            handler.post(runnable);
        } catch (IOException e) {
            e.printStackTrace();
            finishCallback.finish();
        }
    }
    /**
     * Opens a popup listing every word of the unit; choosing one jumps straight to it.
     */
    public class menuShowWords implements View.OnClickListener {
        private menuShowWords() {}

        @Override public void onClick(View v) {
            if(wordlist == null) return;
            m_act.PlayClick();
            PopupMenu popup = new PopupMenu(m_act, v);
            Menu menu = popup.getMenu();
            int count = wordlist.size();
            int i=0;
            // Menu item ids are list index + 1 and the order is the index itself, so the words
            // appear in list order.
            while(i<count) {
                WordData data = wordlist.get(i);
                i++;
                menu.add(0, i, i-1, data.worden);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override public boolean onMenuItemClick(MenuItem item) {
                    m_act.PlayClick();
                    // The id is converted back to an index (id 3 -> index 2) and the screen is
                    // rebuilt for that word.
                    curunit.StudyingIndex = item.getItemId()-1;
                    m_act.m_navController.navigate(R.id.id_wordmain);
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * Plays the sound whose path is in the tapped view's tag; used for the two headword icons and
     * for example and textbook lines.
     */
    public class OnPlayAudio implements View.OnClickListener {
        private OnPlayAudio() {}

        @Override public void onClick(final View v) {
            if (m_AudioPlayer==null) return;
            // Taps are ignored while letters are being spelled, so the pending letter-to-word
            // handover is not cut short.
            if (!m_letterfinish) return;
            // A sound that is already playing is stopped and its icon relit, because stopping does
            // not trigger the completion listener.
            if(m_AudioPlayer.isPlaying()) {
                m_AudioPlayer.stop();
                View view = vroot.findViewById(m_curplayAudioID);
                if(view instanceof ImageView) LightImageView((ImageView)view);

            }
            // Example and textbook lines are created without an id, so the later lookups for them
            // find no ImageView and only the two headword icons change their look.
            m_curplayAudioID = v.getId();
            final String mp3file = (String)v.getTag();
            // Missing or very short tags (fewer than 3 characters) do nothing.
            if (mp3file==null || mp3file.length()<3) return;
            m_AudioPlayer.reset();
            try { m_AudioPlayer.setDataSource(mp3file); m_AudioPlayer.prepare(); }
            catch (IOException e) { e.printStackTrace(); }
            // Spelling applies only to the two headword icons, and only when the user setting is
            // on.
            if (v.getId()==R.id.ivAudio1 || v.getId()==R.id.ivAudio0) {
                // Without the letter data (m_Letters null) the word plays unspelled.
                if (MainApp.m_User.m_letterSound && m_Letters != null) {
                    int letters = 1;
                    // The first headword icon uses letter set 1 and the second uses letter set 0,
                    // which selects different offset rows in playLetterMp3.
                    if (v.getId() == R.id.ivAudio1) letters = 0;
                    m_letterfinish = false;
                    // The letters come from the displayed headword; when they finish, the callback
                    // clears the handover and plays the word file from the start.
                    playLetterMp3(m_tvWorden.getText().toString(), letters, new PlayLetterfinish() {
                        @Override
                        public void finish() {
                            m_finishCallback = null;
                            m_letterfinish = true;
                            if (m_AudioPlayer!=null) {
                                try { m_AudioPlayer.reset(); m_AudioPlayer.setDataSource(mp3file); m_AudioPlayer.prepare(); m_AudioPlayer.start(); }
                                catch (IOException e) { e.printStackTrace(); }
                            }
                        }
                    });
                    return;
                }
            }
            // The direct path also clears any pending handover, so that the completion of this
            // sound does not start another one.
            m_finishCallback = null;
            m_letterfinish = true;
            if (m_AudioPlayer==null) return;
            try { m_AudioPlayer.reset(); m_AudioPlayer.setDataSource(mp3file); m_AudioPlayer.prepare(); m_AudioPlayer.start(); }
            catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * Handles both navigation buttons; what a tap does depends on the study state and on the
     * button's current label.
     */
    public class OnButtonClick implements View.OnClickListener {
        private OnButtonClick() {}

        @Override public void onClick(View v) {
            if (v==m_btPre) {
                if (MainApp.m_User.m_Studystate==3) {
                    // In auto-next mode the previous button's label is the pause state: "暂停"
                    // pauses the timer, and "继续" resumes it.
                    if(m_btPre.getText()=="暂停") {
                        m_timerstate = 1;
                        m_btPre.setText("继续");
                        return;
                    }
                    else if(m_btPre.getText()=="继续") {
                        m_timerstate = 0;
                        m_btPre.setText("暂停");
                        return;
                    }
                    else {
                        // Only a "上一个" label steps back; there is no step before the first word.
                        if (m_btPre.getText()!="上一个") return;
                        if (curunit.StudyingIndex<=0) return;
                    }
                }
                else {
                    if (curunit.StudyingIndex<=0) return;
                }
                // Stepping back lowers the shared index and rebuilds this screen.
                m_act.PlayClick();
                curunit.StudyingIndex--;
                m_act.m_navController.navigate(R.id.id_wordmain);
                return;
            }
            if (v==m_btNxt) {
                if (MainApp.m_User.m_Studystate==3) {
                    // "结束" on the last word returns to the word book only in the word-book
                    // variant; otherwise the tap does nothing.
                    if(m_btNxt.getText()=="结束") {
                        if (curunit._id == -100) {
                            m_act.m_navController.navigate(R.id.id_wordbook);
                        }
                        return;
                    }
                    // "下一个" advances unless this is already the last word; any other label does
                    // nothing.
                    if(m_btNxt.getText()=="下一个") {
                        if (curunit.StudyingIndex >= wordlist.size() - 1)
                            return;
                    }
                    else return;
                }
                else {
                    // Outside state 3 the next button always leaves for the reading screen,
                    // whatever the index.
                    m_act.PlayClick();
                    m_act.m_navController.navigate(R.id.id_wordread);
                    return;
                }
                m_act.PlayClick();
                curunit.StudyingIndex++;
                m_act.m_navController.navigate(R.id.id_wordmain);
            }
        }
    }

    //时间轴事件线程，驱动单词自动切换的动作检测
    public class HeartTimer implements Runnable {
        /**
         * isFinish is true once the player has been seen idle since the last sound started, and
         * playInterval is the idle time counted since then, in ms; bFirst is true until the first
         * tick has run while not paused.
         */
        private boolean isFinish, bFirst;
        private int playInterval;
        /**
         * Polling period in ms; each tick adds this much to playInterval.
         */
        private final int checkinterval = 100;

        public HeartTimer() {
            isFinish = false;
            bFirst = true;
        }
        /**
         * Called once per tick. It returns true when this word is done (enough repeats, followed
         * by a full pause) and false to keep polling. For an interval of 2 s and a repeat count of
         * 2: the first tick plays a sound, which gives count 1; about 2000 ms after it ends a
         * second sound plays, giving count 2; 2000 ms after that, it returns true.
         */
        public boolean playNext(boolean bFirst) {
            if (m_AudioPlayer==null) { return true; }
            if (!m_AudioPlayer.isPlaying()) {
                UserInfo uinfo = MainApp.m_User;
                // The first idle tick after a sound starts the count at 0; later idle ticks add
                // 100 ms each.
                if (isFinish) playInterval += checkinterval;
                else { isFinish = true; playInterval = 0; }
                // 重复次数已满：间隔到达后返回true，切换到下一单词
                if (!bFirst && m_repeatCount >= uinfo.m_autoNextRepeat) {
                    return playInterval >= uinfo.m_autoNextInterval * 1000;
                }
                if (bFirst || playInterval >= uinfo.m_autoNextInterval * 1000) {
                    // 偶数次优先audio0，奇数次优先audio1，缺失时用另一个
                    String curfile;
                    if (m_repeatCount % 2 == 0) curfile = TextUtils.isEmpty(m_audio0Path) ? m_audio1Path : m_audio0Path;
                    else curfile = !TextUtils.isEmpty(m_audio1Path) ? m_audio1Path : m_audio0Path;
                    // When both paths are null nothing plays, but the repeat still counts;
                    // playInterval is then not reset, so once the first wait has passed, every
                    // following tick uses up another repeat.
                    if (!TextUtils.isEmpty(curfile)) {
                        try { m_AudioPlayer.reset(); m_AudioPlayer.setDataSource(curfile); m_AudioPlayer.prepare(); m_AudioPlayer.start(); }
                        catch (IOException e) { e.printStackTrace(); }
                    }
                    // Counted when the sound is started, so the next choice between the two files
                    // uses the new count.
                    m_repeatCount++;
                }
            }
            else {
                // While a sound plays the idle count is dropped, and the next wait starts over
                // once it ends.
                isFinish = false;
            }
            return false;
        }

        /**
         * Runs every 100 ms on the main looper until the word is done or the view is gone; while
         * paused, it keeps polling without advancing the count.
         */
        @Override
        public void run() {
            // A detached fragment stops the loop instead of touching views or navigating.
            if (getActivity() == null) {
                if (m_TimerHandler != null && m_AutoNextTimer != null) {
                    m_TimerHandler.removeCallbacks(m_AutoNextTimer);
                    m_AutoNextTimer = null;
                }
                return;
            }
            // Both fields are nulled on teardown, so a tick that was already queued ends here.
            if (m_TimerHandler == null || m_AutoNextTimer == null) return;

            // In the paused state (1) playNext is skipped, so neither playInterval nor the repeat
            // count grows and the wait continues after resume.
            if (m_timerstate == 0) {
                if (playNext(bFirst)) {
                    m_TimerHandler.removeCallbacks(m_AutoNextTimer);
                    // The loop ends for this word; on the last word it just stops, and otherwise
                    // the next word's screen starts its own timer.
                    m_AutoNextTimer = null;
                    //切换到下一单词:
                    if (curunit.StudyingIndex < wordlist.size() - 1) {
                        curunit.StudyingIndex++;
                        m_act.m_navController.navigate(R.id.id_wordmain);
                    }
                    return;
                }
                else bFirst = false;
            }
            // The tick re-posts itself, and bFirst stays true until the first tick that is not
            // paused has run.
            m_TimerHandler.postDelayed(this, checkinterval);
        }
    }
}
