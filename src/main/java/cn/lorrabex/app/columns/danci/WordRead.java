/*
 * Runs the pronunciation practice screen for the word at the current unit's StudyingIndex: it
 * shows the word, plays its two reference recordings from disk, records the learner, sends the WAV
 * to AudioScore for a score and plays the recording back. The integer m_recordState gates the play
 * and record handlers: a new playback or recording starts only from 0, recording sets 1, a written
 * recording sets 2 and playback sets 3, and the completion paths put it back to 0. The score and
 * the end of the replay can arrive in either order, so dafenFinish and playrecordFinish let
 * whichever finishes second restore the record prompt. Changing words rewrites
 * curunit.StudyingIndex and navigates again, so each word gets a freshly built view. Adding or
 * removing the word from the word book goes out through HttpAsyncTask and comes back in
 * doAPIResult.
 */
package cn.lorrabex.app.columns.danci;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.userdata.BookInfo;
import cn.lorrabex.app.userdata.WordData;
import cn.lorrabex.app.utilitis.AudioScore;
import cn.lorrabex.app.utilitis.AudioTools;
import cn.lorrabex.app.utilitis.BaseActivity;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.uyuAudioRecorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class WordRead extends BaseFragment {
    /**
     * Values in use: 0 idle, 1 recording or waiting for the permission answer, 2 once the WAV is
     * written, 3 while a file plays; OnPlayAudio and UserRecord start nothing unless it is 0.
     */
    private int m_recordState;
    /**
     * Recording length in whole seconds, set per word in onViewCreated; it sizes the countdown and
     * fills the record prompt.
     */
    private int m_recordTimes;
    /**
     * Fetched from uyuAudioRecorder.getInstance() when a recording starts and set back to null
     * when the countdown finishes or the view is destroyed; recordTimeCount treats null as not
     * recording.
     */
    private uyuAudioRecorder m_wavRecorder;
    private MediaPlayer m_AudioPlayer;
    /**
     * View id of the control whose file is playing; playbackFinished uses it to choose which icon
     * to pass to LightImageView. The replay of a fresh recording stores R.id.tvPlayrecordText
     * here.
     */
    private int m_curplayAudioID;
    /**
     * Set by goRecord; the record click uses it to stop early and onDestroyView cancels it.
     */
    private recordTimeCount m_timerecordCount;

    /**
     * Field initializers run when the fragment object is created, so curunit and wordlist are the
     * unit current at that moment; a later change to MainApp.m_Book.m_CurrentUnit does not reach
     * this instance.
     */
    private final BookInfo.UnitInfo curunit = MainApp.m_Book.m_CurrentUnit;
    private final ArrayList<WordData> wordlist = curunit.m_wordlist;
    private TextView m_tvWorden;
    private WordData m_curWordData;
    private TextView m_tvRecordText;
    private ImageView m_ivPlayrecord;
    private ImageView m_ivRecord;
    private Button m_btPre;
    private Button m_btNxt;
    private LinearLayout m_llShield;
    private LinearLayout m_llScore;
    private ImageView m_ivAudio0;
    private ImageView m_ivAudio1;
    private TextView m_tvHisScore;
    private TextView m_tvScore;
    private TextView m_tvComment;
    private ImageView m_ivShield1;
    private ImageView m_ivShield2;
    private ImageView m_ivShield3;
    private ImageView m_ivShield4;
    private ImageView m_ivShield5;
    private LinearLayout m_llHisScore;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setNavPara("WordRead",R.layout.fragment_wordread);
        return inflater.inflate(R.layout.fragment_wordread, container, false);
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();
        if (m_AudioPlayer != null) {
            if(m_AudioPlayer.isPlaying()) m_AudioPlayer.stop();
            m_AudioPlayer.release();
            m_AudioPlayer = null;
        }

        if (m_wavRecorder != null) {
            m_wavRecorder.release();
            m_wavRecorder = null;
        }

        if (m_timerecordCount != null) {
            m_timerecordCount.cancel();
            m_timerecordCount = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An index left past the end of the list, for example by the next button or the word menu,
        // wraps back to the first word, so wordlist.get below stays in range when the list is not
        // empty.
        if(curunit.StudyingIndex>=wordlist.size()) curunit.StudyingIndex = 0;

        m_AudioPlayer = new MediaPlayer();

        TextView tvTitle = vroot.findViewById(R.id.tvTitle);

        m_tvWorden = vroot.findViewById(R.id.tvWorden);
        TextView tvWordcn = vroot.findViewById(R.id.tvWordcn);
        TextView tvPhonetic = vroot.findViewById(R.id.tvPhonetic);

        m_ivAudio0 = vroot.findViewById(R.id.ivAudio0);

        m_ivAudio1 = vroot.findViewById(R.id.ivAudio1);

        m_btPre = vroot.findViewById(R.id.btPre);
        m_btNxt = vroot.findViewById(R.id.btNxt);
        m_llShield = vroot.findViewById(R.id.llShield);
        m_llScore = vroot.findViewById(R.id.llScore);

        RelativeLayout rlPlayrecord = vroot.findViewById(R.id.rlPlayRecord);
        RelativeLayout rlRecord =vroot.findViewById(R.id.rlRecord);
        TextView tvPlayrecordText = vroot.findViewById(R.id.tvPlayrecordText);
        m_tvRecordText = vroot.findViewById(R.id.tvRecordText);
        m_ivPlayrecord = vroot.findViewById(R.id.ivPlayrecord);
        m_ivRecord = vroot.findViewById(R.id.ivRecord);
        m_tvScore = vroot.findViewById(R.id.tvScore);
        m_tvComment = vroot.findViewById(R.id.tvComment);
        m_ivShield1 = vroot.findViewById(R.id.ivShield1);
        m_ivShield2 = vroot.findViewById(R.id.ivShield2);
        m_ivShield3 = vroot.findViewById(R.id.ivShield3);
        m_ivShield4 = vroot.findViewById(R.id.ivShield4);
        m_ivShield5 = vroot.findViewById(R.id.ivShield5);
        m_llHisScore = vroot.findViewById(R.id.llHisScore);
        m_tvHisScore = vroot.findViewById(R.id.tvHisScore);

        ImageView ivDo = vroot.findViewById(R.id.ivIfdo);

        // Every later handler reads this word; it stays fixed for the view's lifetime because
        // changing words always navigates again.
        m_curWordData = wordlist.get(curunit.StudyingIndex);

        // One instance of each listener serves several views; OnPlayAudio tells them apart by view
        // id and takes the file path from the view tag.
        OnPlayAudio listenerPlAudio = new OnPlayAudio();
        OnButtonClick listenerBtn = new OnButtonClick();

        ImageView ivBack = vroot.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_act.PlayClick();
                m_act.m_navController.navigate(R.id.id_wordmain);
            }
        });
        ImageView ivMenu = vroot.findViewById(R.id.ivMenu);
        ivMenu.setOnClickListener(new menuShowWords());

        int nWordCount = curunit.wordcount;
        String szPrompt = "读音（第%d/%d个）";
        // Unit id -100 marks the word book; it also changes the add/remove button and hides the
        // history score further down.
        if(curunit._id==-100) {
            // 如果是单词本
            szPrompt = "单词本-读音（第%d/%d个）";
        }
        // Shows a 1-based position: StudyingIndex 0 with wordcount 30 gives 第1/30个. wordcount
        // comes from the unit itself, so it is not tied to how many words wordlist holds.
        tvTitle.setText(String.format(Locale.CHINESE,szPrompt,curunit.StudyingIndex +1,nWordCount));
        // Hiding the previous button on the first word keeps the index from being stepped below 0
        // from here.
        if(curunit.StudyingIndex == 0)
            m_btPre.setVisibility(View.INVISIBLE);
        else
            m_btPre.setVisibility(View.VISIBLE);
        // OnButtonClick switches on this label, so the text chosen here decides what the button
        // does: in study state 1 the last word (index wordcount-1) gets 结束 and the others 下一个,
        // while any other study state gets 继续.
        if(MainApp.m_User.m_Studystate==1) {
            if(curunit.StudyingIndex==nWordCount-1)
                m_btNxt.setText("结束");
            else
                m_btNxt.setText("下一个");
        }
        else
            m_btNxt.setText("继续");
        m_btPre.setOnClickListener(listenerBtn);
        m_btNxt.setOnClickListener(listenerBtn);

        Button btAddWord = vroot.findViewById(R.id.btAddword);
        Drawable drawable;
        if(curunit._id==-100) {
            // 如果是单词本
            btAddWord.setText("移出单词本");
            drawable = getResources().getDrawable(R.drawable.ic_remove_word);
        }
        else {
            btAddWord.setText("加入单词本");
            drawable = getResources().getDrawable(R.drawable.ic_add_word);
        }
        // setCompoundDrawables draws with the drawable's own bounds, so they have to be set first;
        // here they are a 24dp square.
        drawable.setBounds(0, 0,  getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btAddWord.setCompoundDrawables(null,drawable,null,null);
        btAddWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a word with a positive wordid is sent. Request code 72 and the nonce saved
                // in m_httprandStr are what doAPIResult checks before accepting the reply.
                if(m_curWordData.wordid>0) {
                    HashMap<String,String> params = new HashMap<>();
                    params.put("wordid",String.valueOf(m_curWordData.wordid));
                    params.put("unitid",String.valueOf(curunit._id));
                    HttpAsyncTask webAsyncTask = new HttpAsyncTask("https://app.example/v2/userdata/addword",72, params, m_act);
                    m_httprandStr = webAsyncTask.getNonce();
                    webAsyncTask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
                }
            }
        });
        m_tvWorden.setText(m_curWordData.worden);
        // Senses are stored separated by |; turning each into <br> and parsing the result as HTML
        // puts every sense on its own line.
        tvWordcn.setText(Html.fromHtml(m_curWordData.wordcn.replace("|","<br>")));
        tvPhonetic.setText(m_curWordData.phonetic);

        // Two seconds plus one for every full 12 characters: "apple" (5 characters) gives 5/12+2 =
        // 2 s, and a 25-character phrase gives 2+2 = 4 s.
        m_recordTimes = (m_curWordData.worden.length()/12)+2;
        final String szRecordtext = String.format(Locale.CHINESE,"点击录音，%d秒后自动结束",m_recordTimes);
        m_tvRecordText.setText(szRecordtext);

        if(curunit._id==-100) {
            ivDo.setVisibility(View.INVISIBLE);
            m_llHisScore.setVisibility(View.INVISIBLE);
        }
        else {
            // 如果不是单词本
            ivDo.setVisibility(View.VISIBLE);
            // A readscore5 below 0 means the word has no score yet, which the next button and the
            // scoring listener also rely on; 3 or more selects image level 1, 0 to 2 selects level
            // 0, and no score selects level 2 and hides the history line.
            int readscore = m_curWordData.readscore5;
            if(readscore>=0) {
                if(readscore>=3) {
                    ivDo.setImageLevel(1);
                } else {
                    ivDo.setImageLevel(0);
                }
				String strScore = String.format(Locale.CHINESE,"本人最高得分：%s",m_curWordData.readscore);
				m_tvHisScore.setText(strScore);
				m_llHisScore.setVisibility(View.VISIBLE);
            }
            else {
                ivDo.setImageLevel(2);
                m_llHisScore.setVisibility(View.INVISIBLE);
            }
        }

        m_recordState = 0;
        String fileName;
        File sf;

        // Reference files live under the data path in book<BookID>/audio/. A missing or empty file
        // leaves its icon at level 0, disabled, with no listener and no tag, and the auto-play at
        // the end skips it because it checks isEnabled.
        fileName = MainApp.m_Datapath + "/book" + MainApp.m_Book.m_BookID + "/audio/" + m_curWordData.audio0;
        sf = new File(fileName);
        if(sf.exists() && sf.isFile() && sf.length()>0) {
            m_ivAudio0.setTag(fileName);
            m_ivAudio0.setImageLevel(1);
            m_ivAudio0.setOnClickListener(listenerPlAudio);
            m_ivAudio0.setEnabled(true);
        }
        else {
            m_ivAudio0.setImageLevel(0);
            m_ivAudio0.setEnabled(false);
        }

        fileName = MainApp.m_Datapath + "/book" + MainApp.m_Book.m_BookID + "/audio/" + m_curWordData.audio1;
        sf = new File(fileName);
        if(sf.exists() && sf.isFile() && sf.length()>0) {
            m_ivAudio1.setTag(fileName);
            m_ivAudio1.setImageLevel(1);
            m_ivAudio1.setOnClickListener(listenerPlAudio);
            m_ivAudio1.setEnabled(true);
        }
        else {
            m_ivAudio1.setImageLevel(0);
            m_ivAudio1.setEnabled(false);
        }

        // The learner's recording for this word is <UserID>_<wordid>.wav in the same folder, the
        // name goRecord produces; user 7 and word 42 give 7_42.wav. The path is tagged on all
        // three replay views even before the file exists, so a recording made in this view can be
        // replayed without rebuilding it.
        fileName = MainApp.m_Datapath + "/book" + MainApp.m_Book.m_BookID + "/audio/" + MainApp.m_User.m_UserID + "_"
                + m_curWordData.wordid + ".wav";
        sf = new File(fileName);
        if(sf.exists() && sf.isFile() && sf.length()>0) {
            m_ivPlayrecord.setImageLevel(1);
        }
        else {
            m_ivPlayrecord.setImageLevel(0);
        }

        rlPlayrecord.setTag(fileName);
        rlPlayrecord.setOnClickListener(listenerPlAudio);
        tvPlayrecordText.setTag(fileName);
        tvPlayrecordText.setOnClickListener(listenerPlAudio);
        m_ivPlayrecord.setOnClickListener(listenerPlAudio);
        m_ivPlayrecord.setTag(fileName);


        UserRecord listenerRecord=new UserRecord();
        rlRecord.setOnClickListener(listenerRecord);
        m_tvRecordText.setOnClickListener(listenerRecord);
        // reset returns the player to idle so the next play can set a new data source; the null
        // check makes the listener return once onDestroyView has cleared the field.
        m_AudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if(m_AudioPlayer==null) return;
                m_AudioPlayer.reset();
                playbackFinished();
            }
        });

        // Shield and score panels stay hidden until AudioScoreListener reports a result.
        m_llShield.setVisibility(View.INVISIBLE);
        m_llScore.setVisibility(View.INVISIBLE);

        // In study state 1 the word's audio plays on arrival, audio0 if its file was found and
        // otherwise audio1; calling onClick directly goes through the same state checks as a tap.
        if(MainApp.m_User.m_Studystate==1) {
            if(m_ivAudio0.isEnabled()) listenerPlAudio.onClick(m_ivAudio0);
            else if (m_ivAudio1.isEnabled()) listenerPlAudio.onClick(m_ivAudio1);
        }
    }

    /**
     * Countdown for one recording, ticking once a second and stopping the recorder when the time
     * is up. f_recordtime is the total in whole seconds, so 3000 ms gives 3, and it caps the
     * seconds shown in onTick.
     */
    public class recordTimeCount extends CountDownTimer  {
		final private int f_recordtime;
		private recordTimeCount(long millisInFuture, long countDownInterval) // 毫秒
        {
            super(millisInFuture,countDownInterval);//参数依次为总时长,和计时的时间间隔
            this.f_recordtime = (int)(millisInFuture/1000);
        }

        @Override
		public void onFinish() {
			// stopRecord may throw IllegalStateException, which is caught so m_wavRecorder is
			// still cleared; the cleared field makes later ticks return and lets the next goRecord
			// fetch a recorder again. UserRecord.onClick also calls this method directly to stop
			// early.
			if(m_act.isFinishing()) return;
			if (m_wavRecorder != null) {
				try {
                    m_wavRecorder.stopRecord();
                } catch (IllegalStateException e) {
					e.printStackTrace();
				}
				m_wavRecorder = null;
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if(m_act.isFinishing()) return;
			if(m_wavRecorder==null) return;
            // The remaining time is truncated to whole seconds, so 2500 ms left shows 2, and it is
            // shown only while the state is still 1 and within 0 to f_recordtime.
            if (m_recordState == 1) {
                // 录音的倒数
                int tl = (int)(millisUntilFinished/1000);
                if (tl >= 0 && tl <= f_recordtime) {
                    String szp = String.format(Locale.CHINESE, "点击停止或%d秒后结束", tl);
                    m_tvRecordText.setText(szp);
                }
            }
		}
	}

    /**
     * goRecord clears both flags when a recording is written; the score sets dafenFinish and the
     * end of the replay sets playrecordFinish, and whichever side sets its flag last restores the
     * record prompt and icons.
     */
    private boolean dafenFinish;
    private boolean playrecordFinish;

    /**
     * Each add/remove click overwrites this, so only the reply to the newest request passes the
     * check in doAPIResult.
     */
    private String m_httprandStr;
    @Override
    public void doAPIResult(int what,String randstr,JSONArray arr,String result,byte[] data) {
        if(what!=72) return;
        if(!randstr.equals(m_httprandStr)) return;
        String szact = "添加";
        if(curunit._id==-100) {
            szact = "移出";
        }
        String szWorden = m_curWordData.worden;
        String strhint;
        if(result.equals("OK")) {
            // 成功
            MainApp.m_Book.m_wordbookrefresh = true;
            strhint = szact + "单词“" + szWorden+ "”成功。";
        }
        else {
            strhint = "未能正确"+szact+"单词“" + szWorden+"，请稍后再试。";
        }
        Toast.makeText(m_act,strhint, Toast.LENGTH_SHORT).show();
    }

    /**
     * Pops up every word of the unit in list order. Item ids are position plus 1, which keeps the
     * first word off id 0, and the click maps them back: picking the third word (id 3) sets
     * StudyingIndex 2, then opens the read screen in study state 1 or the word main screen
     * otherwise.
     */
    public class menuShowWords implements View.OnClickListener {
        private menuShowWords() {}

        @Override
        public void onClick(View view) {
            if(wordlist==null) return;
            m_act.PlayClick();
            PopupMenu popupMenu = new PopupMenu(m_act,view);
            Menu menu = popupMenu.getMenu();
            int i=0;
            for(WordData wd:wordlist) {
                menu.add(0, i+1, i, wd.worden);
                i++;
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    m_act.PlayClick();
                    int gid = menuItem.getItemId();
                    curunit.StudyingIndex = gid - 1;
                    if(MainApp.m_User.m_Studystate == 1)
                        m_act.m_navController.navigate(R.id.id_wordread);
                    else
                        m_act.m_navController.navigate(R.id.id_wordmain);
                    return true;
                }
            });

            popupMenu.show();
        }
    }

    /**
     * Moves between words by changing curunit.StudyingIndex and navigating, so the destination
     * builds itself from the new index.
     */
    public class OnButtonClick implements View.OnClickListener {
        private OnButtonClick() {}

        @Override
        public void onClick(View view) {
            if (view == m_btPre) {
                m_act.PlayClick();
                if (curunit.StudyingIndex > 0) {
                    curunit.StudyingIndex--;
                }
                if (MainApp.m_User.m_Studystate == 1)
                    m_act.m_navController.navigate(R.id.id_wordread);
                else
                    m_act.m_navController.navigate(R.id.id_wordmain);
            }
            else if (view == m_btNxt) {
                m_act.PlayClick();
                // A word passed with the next button and no score yet gets score "0" and level 0,
                // so it no longer counts as unscored when it is shown again.
                if(m_curWordData.readscore5<0) {
                    m_curWordData.readscore = "0";
                    m_curWordData.readscore5 = 0;
                }
                String szName = m_btNxt.getText().toString();
                // Dispatches on the label set in onViewCreated; a label outside the three cases
                // does nothing.
                switch (szName) {
                    case "下一个":
                        curunit.StudyingIndex++;
                        // 已缓存的单词读完了：回单词本取下一页（每页20条），取完接着跟读
                        if (curunit.StudyingIndex >= wordlist.size()) { curunit.StudyingPage = curunit.StudyingIndex / 20 + 1; m_act.m_navController.navigate(R.id.id_wordbook); break; }
                        m_act.m_navController.navigate(R.id.id_wordread);
                        break;
                    case "继续":
                        m_act.PlayClick();
                        if(m_curWordData.readscore5<0) {
                            m_curWordData.readscore = "0";
                            m_curWordData.readscore5 = 0;
                        }
                        // The write exercise opens on the same StudyingIndex, since the index is
                        // not changed here.
                        m_act.m_navController.navigate(R.id.id_wordwrite);
                        break;
                    case "结束":
                        // The word book returns to id_wordbook when its last word is done; any
                        // other unit goes to id_wordfinish.
                        if(curunit._id==-100) {
                            m_act.m_navController.navigate(R.id.id_wordbook);
                        }
                        else {
                            m_act.m_navController.navigate(R.id.id_wordfinish);
                        }
                        break;
                }
            }
        }
    }

    /** The end of a playback, also of one that could not start: the state its completion leaves. */
    private void playbackFinished() {
        // Returning the state to 0 lets play and record taps start again.
        m_recordState = 0;
        m_ivRecord.setImageResource(R.drawable.ic_record);
        // Picks the icon that OnPlayAudio set to level 0 from m_curplayAudioID; the three replay
        // view ids all map to m_ivPlayrecord.
        if (m_curplayAudioID == R.id.ivAudio0) {
            LightImageView(m_ivAudio0);
        } else if (m_curplayAudioID == R.id.ivAudio1) {
            LightImageView(m_ivAudio1);
        } else if (m_curplayAudioID == R.id.ivPlayrecord || m_curplayAudioID == R.id.rlPlayRecord || m_curplayAudioID == R.id.tvPlayrecordText) {
            LightImageView(m_ivPlayrecord);
        }
        playrecordFinish = true;
        // When the score has already arrived, this end of the replay is the last of the two, so it
        // restores the record prompt with the word's duration.
        if(dafenFinish) {
            m_tvRecordText.setText(String.format(Locale.CHINESE,"点击录音，%d秒后自动结束",m_recordTimes));
            m_ivRecord.setImageResource(R.drawable.ic_record);
            LightImageView(m_ivPlayrecord);
        }
    }

    public class OnPlayAudio implements View.OnClickListener {
        private OnPlayAudio() {}

        @Override
        public void onClick(View view) {
            if(m_recordState!=0) return;
            String fileName = (String) view.getTag();
            if(fileName==null) return;
            if(m_AudioPlayer==null) return;
            m_recordState=3;
            if(m_AudioPlayer.isPlaying()) m_AudioPlayer.stop();
            try {
                m_AudioPlayer.reset();
                m_AudioPlayer.setDataSource(fileName);
                m_AudioPlayer.prepare();
            } catch (IOException e) {
                // As at the end of playback: clicks work again and nothing is started.
                playbackFinished();
                return;
            }


            // After reset and prepare the player is not yet playing, so on success the clicked
            // icon is set to level 0, LightImageView is called on the other two, and playback
            // starts.
            if(!m_AudioPlayer.isPlaying()) {
                m_curplayAudioID = view.getId();
                if(m_curplayAudioID==R.id.ivAudio0) {
                    m_ivAudio0.setImageLevel(0);
                    LightImageView(m_ivAudio1);
                    LightImageView(m_ivPlayrecord);
                }
                else if(m_curplayAudioID==R.id.ivAudio1) {
                    m_ivAudio1.setImageLevel(0);
                    LightImageView(m_ivAudio0);
                    LightImageView(m_ivPlayrecord);
                }
                else if(m_curplayAudioID ==R.id.ivPlayrecord ||m_curplayAudioID ==R.id.rlPlayRecord||m_curplayAudioID ==R.id.tvPlayrecordText) {
                    m_ivPlayrecord.setImageLevel(0);
                    LightImageView(m_ivAudio1);
                    LightImageView(m_ivAudio0);
                }
                m_AudioPlayer.start();
            }
        }
    }

    public class UserRecord implements View.OnClickListener {
        private UserRecord() {}

        /**
         * Order matters: the completion callback is registered through createDefaultAudio, then
         * the countdown starts, then startRecord; the countdown's onFinish, or a tap during
         * recording, stops the recorder, and onCompletefile picks up the file.
         */
        private void goRecord() {
            m_ivPlayrecord.setImageLevel(0);
            m_ivRecord.setImageResource(R.drawable.ic_record_u);
            // Base name without extension: for user 7 and word 42 the recorder gets
            // .../audio/7_42, the callback reads 7_42_out.pcm and writes 7_42.wav, the path
            // onViewCreated tagged on the replay views.
            final String FileString = MainApp.m_User.m_UserID + "_" + m_curWordData.wordid;
            final String pathFileString = MainApp.m_Datapath + "/book" + MainApp.m_Book.m_BookID + "/audio/" + FileString;
            if(m_wavRecorder==null) {
                m_wavRecorder = uyuAudioRecorder.getInstance();
            }
            m_wavRecorder.createDefaultAudio(pathFileString,new uyuAudioRecorder.closeListener() {
                @Override
                public void onCompletefile() {
                    // Scoring and replay both use the .wav file, so the conversion has to finish
                    // first.
                    String pcmFileString = pathFileString + "_out.pcm";
                    String wavfilename = pathFileString + ".wav";
                    AudioTools.makePCMFileToWAVFile(pcmFileString, wavfilename, true);
                    // Clearing both flags starts a new race between score and replay; state 2
                    // holds until the posted runnable sets 3.
                    m_recordState = 2;
                    dafenFinish = false;
                    playrecordFinish = false;
                    final File fv = new File(wavfilename);
                    // Scoring starts only if the WAV exists; its result reaches
                    // AudioScoreListener.onFinish while the recording plays back.
                    if(fv.exists()) {
                        new AudioScore(m_tvWorden.getText().toString(), FileString, wavfilename, curunit._id, "pcm", new AudioScoreListener());
                        // The player calls and text changes are posted through runOnUiThread.
                        m_act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_recordState = 3;
                                m_tvRecordText.setText("正在播放您的录音。");
                                if(m_AudioPlayer.isPlaying()) m_AudioPlayer.stop();
                                m_AudioPlayer.reset();
                                try {
                                    m_AudioPlayer.setDataSource(wavfilename);
                                    m_AudioPlayer.prepare();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // 录音无法播放：如同播放结束
                                    m_recordState = 0;
                                    playrecordFinish = true;
                                    if(dafenFinish) {
                                        m_tvRecordText.setText(String.format(Locale.CHINESE,"点击录音，%d秒后自动结束",m_recordTimes));
                                        m_ivRecord.setImageResource(R.drawable.ic_record);
                                    }
                                    return;
                                }
                                if(!m_AudioPlayer.isPlaying()) {
                                    // Storing tvPlayrecordText's id makes playbackFinished pass
                                    // m_ivPlayrecord to LightImageView when the replay completes.
                                    m_curplayAudioID = R.id.tvPlayrecordText;
                                    m_AudioPlayer.start();
                                }
                            }
                        });
                    }
                    else {
                        // 没有录音文件：回到可录音状态
                        m_recordState = 0;
                        m_tvRecordText.setText(String.format(Locale.CHINESE,"点击录音，%d秒后自动结束",m_recordTimes));
                        m_ivRecord.setImageResource(R.drawable.ic_record);
                    }
                }
            });
            // Countdown in milliseconds with one tick a second: m_recordTimes 3 gives 3000 ms.
            m_timerecordCount = new recordTimeCount(m_recordTimes*1000,1000);
            m_timerecordCount.start();
            m_wavRecorder.startRecord(null);
        }
        @Override
        public void onClick(View v) {
            // 录音中点击即停止录音
            if (m_recordState == 1 && m_wavRecorder != null && m_timerecordCount != null) { m_timerecordCount.cancel(); m_timerecordCount.onFinish(); return; }
            if(m_recordState !=0) return;
            m_recordState =1;
            if(m_act.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                goRecord();
            } else {
                m_act.requestPermission(9,new RecordPermission(), Manifest.permission.RECORD_AUDIO);
            }
        }
        public class RecordPermission implements BaseActivity.AndroidBasePermissionListener {
            private RecordPermission() {}

            @Override
            public void permissionResult(int requestCode, @NonNull int[] results) {
                // Code 9 matches the one passed to requestPermission; an empty results array
                // counts as denied.
                if (requestCode==9) {
                    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                        goRecord();
                    } else {
                        Toast.makeText(m_act, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                        m_recordState = 0;
                    }
                }
            }
        }
    }

    public class AudioScoreListener implements AudioScore.OnAudioListener {
        private AudioScoreListener() {}

        @Override
        public void onFinish(int Error_code, String szScore, int nShieldLevel, String comment) {
            if(Error_code == 0) {
                // 打分结束，将分数显示出来
                if(m_curWordData.readscore5 < 0 || Double.parseDouble(szScore) > Double.parseDouble(m_curWordData.readscore)) {
                    m_curWordData.readscore = szScore;
                    m_curWordData.readscore5 = nShieldLevel;
                }
                String strScore = String.format(Locale.CHINESE,"本人最高得分：%s",m_curWordData.readscore);
                m_tvHisScore.setText(strScore);
                m_llHisScore.setVisibility(View.VISIBLE);

                //显示得分盾牌
                if(nShieldLevel >= 1)
                    m_ivShield1.setImageResource(R.drawable.ic_shield_full_d);
                else
                    m_ivShield1.setImageResource(R.drawable.ic_shield_full_u);

                if(nShieldLevel >= 2)
                    m_ivShield2.setImageResource(R.drawable.ic_shield_full_d);
                else
                    m_ivShield2.setImageResource(R.drawable.ic_shield_full_u);

                if(nShieldLevel >= 3)
                    m_ivShield3.setImageResource(R.drawable.ic_shield_full_d);
                else
                    m_ivShield3.setImageResource(R.drawable.ic_shield_full_u);

                if(nShieldLevel >= 4)
                    m_ivShield4.setImageResource(R.drawable.ic_shield_full_d);
                else
                    m_ivShield4.setImageResource(R.drawable.ic_shield_full_u);

                if(nShieldLevel >= 5)
                    m_ivShield5.setImageResource(R.drawable.ic_shield_full_d);
                else
                    m_ivShield5.setImageResource(R.drawable.ic_shield_full_u);

                m_llShield.setVisibility(View.VISIBLE);
            } else {
                m_llShield.setVisibility(View.INVISIBLE);
            }
            // Shown in both branches, so a failed scoring still displays its score string and
            // comment while the shields stay hidden.
            m_llScore.setVisibility(View.VISIBLE);

            String meScore = String.format(Locale.CHINESE,"得分：%s",szScore);
            m_tvScore.setText(meScore);

            m_tvComment.setText(comment);

            // If the replay ended first, this call is the last of the two and restores the record
            // prompt and icons.
            dafenFinish = true;
            if(playrecordFinish) {
                String szContent = String.format(Locale.CHINESE,"点击录音，%d秒后自动结束",m_recordTimes);
                m_tvRecordText.setText(szContent);

                m_ivRecord.setImageResource(R.drawable.ic_record);
                LightImageView(m_ivPlayrecord);
            }
        }
    }
}
