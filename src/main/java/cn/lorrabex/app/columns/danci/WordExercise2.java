/*
 * Runs one picture-choice exercise for the current word of the current unit. It reads the exercise
 * map (Question, Items, Answer, Media) that the word's curexer_index selects, lays the option
 * images out two per row, and marks each tap as right or wrong on the tapped image while flagging
 * the key image. Taps, hint uses and wrong taps are counted in fields shared by the touch, hint
 * and button listeners, and the Next handler turns them into a grade stored on the word before
 * navigating. The next button's label, set in onViewCreated, decides in OnButtonClick whether to
 * go to the next exercise, the next word or the finish screen. A server call can add the word to
 * the user's word book, and doAPIResult matches its reply by nonce.
 */
package cn.lorrabex.app.columns.danci;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.userdata.BookInfo;
import cn.lorrabex.app.userdata.WordData;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.MathTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class WordExercise2 extends BaseFragment {
    /**
     * Read once when the fragment is constructed, so the unit and its word list are the ones
     * current at that moment; the navigation handlers read and change StudyingIndex on this unit.
     */
    private final BookInfo.UnitInfo curunit = MainApp.m_Book.m_CurrentUnit;
    private final ArrayList<WordData> wordlist = curunit.m_wordlist;
    private WordData m_curWordData;
    private HashMap<String,Object> m_CurExercisemap;

    /**
     * Wrong taps plus hint uses; the grade subtracts this from m_Operatecount.
     */
    private int m_ErrorCount;
    /**
     * Counts every completed tap on an image and every hint use; it is the grade's divisor.
     */
    private int m_Operatecount;
    /**
     * Index of the last tapped option, or -1 until a tap; Next refuses to grade while it is -1.
     */
    private int m_Selected;

    private Button m_btPre, m_btNxt;
    private MediaPlayer m_AudioPlayer;
    private ImageView m_ivAudio;
    private TextView m_tvTips;
    private LinearLayout m_llItems;

    /**
     * Image file names in display order; an option's index here equals its ImageView tag.
     */
    private String[] m_itemarray;
    private String m_eximgpath;
    private TimeCount m_timeplayCount;

    /**
     * Nonce of the latest add-word request; replies with any other nonce are ignored.
     */
    private String m_httprandStr;

    @Override
    public void doAPIResult(int TaskID, String nonce, JSONArray jsonarray, String sz_errMsg, byte[] bytes) {
        switch (TaskID) {
            case 72 -> {
                // Drops replies to earlier requests, so only the most recent add request shows a
                // toast.
                if(!nonce.equals(m_httprandStr)) return;
                String worden = m_curWordData.worden;
                // A successful add sets the book's refresh flag for the word book.
                if(sz_errMsg.equals("OK")) MainApp.m_Book.m_wordbookrefresh = true;
                String msg = sz_errMsg.equals("OK") ?
                        "添加" + "单词“" + worden + "”成功。" : "未能正确" + "添加" + "单词“" + worden + "”，请稍后再试。";
                Toast.makeText(m_act, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setNavPara("WordExercise2", R.layout.fragment_wordexercise2);
        return inflater.inflate(R.layout.fragment_wordexercise2, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops and frees the player when the view goes, and cancels the hint timer so it no
        // longer fires.
        if (m_AudioPlayer != null) {
            if (m_AudioPlayer.isPlaying()) m_AudioPlayer.stop();
            m_AudioPlayer.release();
            m_AudioPlayer = null;
        }
        if(m_timeplayCount != null) m_timeplayCount.cancel();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // An index past the end of the list gives null, and a word without exercises cannot be
        // shown, so both cases leave for the word main screen before super runs.
        m_curWordData = curunit.StudyingIndex < wordlist.size() ? wordlist.get(curunit.StudyingIndex) : null;
        if(m_curWordData == null || m_curWordData.exercise == null) {
            m_act.m_navController.navigate(R.id.id_wordmain);
            return;
        }
        super.onViewCreated(view, savedInstanceState);

        // A player is created for each view and released in onDestroyView.
        m_AudioPlayer = new MediaPlayer();
        //播放器准备完毕监听器
        m_AudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                m_ivAudio.setImageLevel(0);
            }
        });
        //播放器播放完毕监听器
        m_AudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (m_ivAudio != null) LightImageView(m_ivAudio);
            }
        });

        //标题
        final TextView tvTitle = (TextView) vroot.findViewById(R.id.tvTitle);
        m_btPre = (Button) vroot.findViewById(R.id.btPre);
        m_btNxt = (Button) vroot.findViewById(R.id.btNxt);
        //正确等级图像
        final ImageView ivIfdo = (ImageView) vroot.findViewById(R.id.ivIfdo);

        //初始化练习数据
        m_Operatecount = 0; //操作次数
        m_ErrorCount = 0; //错误提示次数
        m_Selected = -1;
        // Folder holding this book's option images; each name from Items is appended to it.
        m_eximgpath = MainApp.m_Datapath + "/book" + MainApp.m_Book.m_BookID + "/img/";

        vroot.findViewById(R.id.ivBack).setOnClickListener(v -> {
            m_act.PlayClick();
            m_act.m_navController.navigate(R.id.id_wordexercise1);
        });
        vroot.findViewById(R.id.ivMenu).setOnClickListener(new menuShowWords());

        int wordcount = wordlist.size();
        // Shows a 1-based position, e.g. StudyingIndex 0 in a 12-word unit shows 1/12.
        tvTitle.setText(String.format(Locale.CHINESE,"运用练习 %d/%d", curunit.StudyingIndex + 1, wordcount));
        if (curunit.StudyingIndex == 0) { //轮到第一个单词无上一个按钮
            m_btPre.setVisibility(View.INVISIBLE);
        }
        else {
            m_btPre.setVisibility(View.VISIBLE);
        }
        // The label chosen here is also the routing key, since OnButtonClick compares this exact
        // text. More exercises left for this word gives the continue label; otherwise the last
        // word gives the end label; otherwise the next-word label. Example: curexer_index 0 of 2
        // exercises gives continue.
        if (m_curWordData.curexer_index < m_curWordData.exercise.size() - 1)
            m_btNxt.setText("继续");
        else if (curunit.StudyingIndex == wordcount - 1)
            m_btNxt.setText("结束");
        else m_btNxt.setText("下一个");

        // curexer_index picks which of the word's exercises this screen shows; the continue branch
        // of OnButtonClick advances it.
        m_CurExercisemap = m_curWordData.exercise.get(m_curWordData.curexer_index);
        String exaudio = (String)m_CurExercisemap.get("Media");
        OnPlayAudio mPlayAudioListener = new OnPlayAudio();
        m_ivAudio = (ImageView) vroot.findViewById(R.id.ivAudio);
        String path = MainApp.m_Datapath + "/book" + MainApp.m_Book.m_BookID + "/audio/" + exaudio;
        File file = new File(path);
        // Only a non-empty regular file becomes the play source; its path goes in the tag that
        // OnPlayAudio reads, and without it the icon gets no click listener.
        if (file.exists()  &&  file.isFile()  &&  file.length() > 0) {
            m_ivAudio.setTag(path);
            m_ivAudio.setImageLevel(1);
            m_ivAudio.setOnClickListener(mPlayAudioListener);
        }
        else m_ivAudio.setImageLevel(0);

        TextView tvQuestion = (TextView) vroot.findViewById(R.id.tvQuestion);
        String Question = (String)m_CurExercisemap.get("Question");
        if(Question == null) Question = "";
        // Question holds the stem before the first '^' and the hint after it; the stem is shown
        // here and TipsClick shows the rest.
        tvQuestion.setText(Question.substring(0, Question.indexOf("^")));
        tvQuestion.setOnClickListener(mPlayAudioListener);

        TextView tvExerciseInfo = (TextView) vroot.findViewById(R.id.tvExerciseInfo);
        tvExerciseInfo.setText("请根据题干，选出正确的图片。");

        m_tvTips = (TextView) vroot.findViewById(R.id.tvTips);
        m_tvTips.setOnClickListener(new TipsClick());

        m_llItems = (LinearLayout) vroot.findViewById(R.id.llQuestions);
        String strItems = (String)m_CurExercisemap.get("Items");
        // Items are split on CRLF, one image name per option.
        m_itemarray = (strItems == null ? "" : strItems).split("\r\n");

        ivImageOntouch mivImageOntouch = new ivImageOntouch();
        LinearLayout mLinearLayout = null;
        for (int i = 0; i < m_itemarray.length; i++) {
            // Each even index starts a new horizontal row, so options sit two per row; the touch
            // handler relies on this to turn row i and column j back into index i*2+j.
            if (i % 2 == 0) {
                mLinearLayout = new LinearLayout(m_act);
                mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                mLinearLayout.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams mllLayoutParams = new LinearLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mllLayoutParams.gravity = Gravity.CENTER;
                mLinearLayout.setLayoutParams(mllLayoutParams);
                m_llItems.addView(mLinearLayout);
            }

            ImageView mImageView = new ImageView(m_act);
            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams
                    (getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp96));
            mLayoutParams.gravity = Gravity.CENTER;
            mLayoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            mImageView.setLayoutParams(mLayoutParams);
            mImageView.setBackgroundResource(R.drawable.gradual_bluefull);
            File imgFile = new File(m_eximgpath + m_itemarray[i]);
            if (imgFile.exists()) mImageView.setImageURI(Uri.fromFile(imgFile));
            else mImageView.setImageBitmap(MathTools.getBitmapFromVectorDrawable(m_act, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp128),getResources().getDimensionPixelSize(R.dimen.App_size_dp96),false));
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            mImageView.setOnTouchListener(mivImageOntouch);
            // The tag is the option's index into m_itemarray, read back as m_Selected on a tap.
            mImageView.setTag(i);
            mLinearLayout.addView(mImageView);
        }

        Button btAddword = (Button) vroot.findViewById(R.id.btAddword);
        btAddword.setText("加入单词本");
        Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
        drawable.setBounds(0,0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24)); //设置边界
        btAddword.setCompoundDrawables(null, drawable,null, null);
        btAddword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only words with a positive id are sent; otherwise the button does nothing.
                if(m_curWordData.wordid > 0) {
                    HashMap<String,String> ApiMap = new HashMap<>();
                    ApiMap.put("wordid", String.valueOf(m_curWordData.wordid));
                    ApiMap.put("unitid", String.valueOf(curunit._id));
                    HttpAsyncTask httpTask = new HttpAsyncTask("https://app.service.example/v2/userdata/addword", 72, ApiMap, m_act);
                    // The nonce is saved before the task starts so the reply handler can match it.
                    m_httprandStr = httpTask.getNonce();
                    httpTask.executeOnExecutor(FULL_TASK_EXECUTOR);
                }
            }
        });

        // Badge for the stored result: a negative ex2score5 means not yet attempted (level 2),
        // below 3 gives level 0, and 3 or more gives level 1.
        if (m_curWordData.ex2score5 >= 0) {
            if (m_curWordData.ex2score5 < 3) ivIfdo.setImageLevel(0);
            else ivIfdo.setImageLevel(1);
        }
        else ivIfdo.setImageLevel(2);

        OnButtonClick mOnButtonClick = new OnButtonClick();
        m_btPre.setOnClickListener(mOnButtonClick);
        m_btNxt.setOnClickListener(mOnButtonClick);

        // A single 3000 ms run with the same tick interval, so only onFinish matters; it restores
        // the hint prompt 3 seconds after a hint is shown.
        m_timeplayCount = new TimeCount(3000, 3000);
        // Plays the exercise audio once when the screen opens, if a file was found.
        mPlayAudioListener.onClick(m_ivAudio);
    }

    /**
     * Pressing an option swaps in the pressed background; lifting or cancelling the touch counts
     * as a choice, grades it at once and redraws the marks.
     */
    public class ivImageOntouch implements View.OnTouchListener{
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_bluefull_d);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP  ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                // ACTION_CANCEL also counts, so a touch dragged away still selects and grades the
                // option.
                m_Operatecount++;

                m_Selected = (Integer)v.getTag();
                v.setBackgroundResource(R.drawable.gradual_bluefull);

                ImageView imgOption = (ImageView) v;
                // Each tap decodes a fresh bitmap from the file, so marks from earlier taps are
                // not stacked. The loop below reloads the other images plainly, clearing their old
                // marks. A missing file gets the same placeholder as in setup.
                Bitmap b = BitmapFactory.decodeFile(m_eximgpath + m_itemarray[m_Selected]);
                if (b == null) b = MathTools.getBitmapFromVectorDrawable(m_act, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp128),getResources().getDimensionPixelSize(R.dimen.App_size_dp96),false);
                int w = b.getWidth(); //获得所加载的图片属性
                int h = b.getHeight();
                int flagWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                int flagHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                // flagWidth cancels out of the width formula, so scaleWidth is w/6 truncated (600
                // px gives 100); scaleHeight is h/6 scaled by flagWidth/flagHeight.
                double zoom = flagWidth / 6.0;
                int scaleWidth = (int)(w * 1.0 / flagWidth * zoom);
                int scaleHeight = (int)(h * 1.0 / flagHeight * zoom);
                String Answer = (String)m_CurExercisemap.get("Answer");
                if(Answer == null) Answer = "";
                // The answer index is the text before the first '^' in Answer and is compared with
                // the tapped option's index.
                String answerindex = Answer.substring(0, Answer.indexOf("^"));
                Bitmap operatebt = Integer.parseInt(answerindex) == m_Selected ?
                        MathTools.getBitmapFromVectorDrawable(m_act, R.drawable.ic_right, scaleWidth, scaleHeight, false) :
                        MathTools.getBitmapFromVectorDrawable(m_act, R.drawable.ic_wrong, scaleWidth, scaleHeight, false);
                if (Integer.parseInt(answerindex) == m_Selected) m_act.PlayRight();
                else {
                    m_act.PlayWrong();
                    // Each wrong tap adds an error, which lowers the grade even if a later tap is
                    // right.
                    m_ErrorCount++;
                }
                if (operatebt != null) {
                    // A decoded bitmap may be immutable, and a Canvas needs a mutable one, so an
                    // ARGB_8888 copy is drawn on instead.
                    if(!b.isMutable()) b = b.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(b);
                    canvas.drawBitmap(operatebt, 4.0f, 4.0f, new Paint());
                }
                imgOption.setImageBitmap(b);

                // Walks every row and column to refresh the options other than the tapped one: the
                // key option gets the answer mark in its top-left corner, and the rest are
                // reloaded without marks.
                int llcount = m_llItems.getChildCount();
                for (int i = 0; i < llcount; i++) {
                    LinearLayout mLinearLayout = (LinearLayout) m_llItems.getChildAt(i);
                    for (int j = 0; j < mLinearLayout.getChildCount(); j++) {
                        // Recovers the option index from the two-per-row layout, e.g. row 1,
                        // column 1 is index 3.
                        int id = i * 2 + j;
                        if (id == m_Selected) continue;
                        ImageView mImageView = (ImageView) mLinearLayout.getChildAt(j);
                        if (id == Integer.parseInt(answerindex)) { //所选是正确选项则不显示正确选项图
                            b = BitmapFactory.decodeFile(m_eximgpath + m_itemarray[id]);
                            if (b == null) b = MathTools.getBitmapFromVectorDrawable(m_act, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp120),getResources().getDimensionPixelSize(R.dimen.App_size_dp88),false);
                            w = b.getWidth(); //获得所加载的图片属性
                            h = b.getHeight();
                            flagWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                            flagHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                            // The divisor here is 4, so the answer mark is larger than the right
                            // or wrong mark: a 600 px wide bitmap gives 150.
                            zoom = flagWidth / 4.0;
                            scaleWidth = (int)(w * 1.0 / flagWidth * zoom);
                            scaleHeight = (int)(h * 1.0 / flagHeight * zoom);
                            operatebt = MathTools.getBitmapFromVectorDrawable(m_act, R.drawable.ic_key_answer, scaleWidth, scaleHeight, false);
                            if (operatebt != null) {
                                if (!b.isMutable()) b = b.copy(Bitmap.Config.ARGB_8888, true);
                                Canvas canvas = new Canvas(b);
                                canvas.drawBitmap(operatebt, 0.0f, 0.0f, new Paint());
                            }
                            mImageView.setImageBitmap(b);
                            continue;
                        }
                        File imgFile = new File(m_eximgpath + m_itemarray[id]);
                        if (imgFile.exists()) mImageView.setImageURI(Uri.fromFile(imgFile));
                        else mImageView.setImageBitmap(MathTools.getBitmapFromVectorDrawable(m_act, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp120),getResources().getDimensionPixelSize(R.dimen.App_size_dp88),false));
                    }
                }
            }
            // Returning true consumes the touch sequence, so the up or cancel event reaches this
            // listener after the down.
            return true;
        }
    }

    /**
     * Shows the hint only while the label still holds the prompt text, so taps during the 3-second
     * display are ignored; each use counts as one operation and one error.
     */
    public class TipsClick implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if(m_tvTips.getText().equals("点击提示")) {
                m_Operatecount++;
                m_ErrorCount++; //算做错一次
                String Question = (String)m_CurExercisemap.get("Question");
                if(Question == null) Question = "";
                m_tvTips.setText(Question.substring(Question.indexOf("^") + 1));

                // Restarts the timer so the prompt returns 3 seconds after this hint.
                m_timeplayCount.cancel();
                m_timeplayCount.start();
            }
        }
    }

    /**
     * Lists every word of the unit in a popup with item ids of index + 1; picking one sets
     * StudyingIndex and returns to the word main screen.
     */
    public class menuShowWords implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if(wordlist == null) return;
            m_act.PlayClick();

            PopupMenu popupMenu = new PopupMenu(m_act, v);
            Menu menu = popupMenu.getMenu();
            int wcount = wordlist.size();
            for (int i = 0; i < wcount; i++) {
                WordData worddata = wordlist.get(i);
                menu.add(0,i + 1, i, worddata.worden);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    m_act.PlayClick();
                    // Removes the +1 offset used for the menu ids.
                    curunit.StudyingIndex = item.getItemId() - 1;
                    m_act.m_navController.navigate(R.id.id_wordmain);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Plays the file whose path is in the view's tag; a view without a tag, or a tap while audio
     * is playing, does nothing.
     */
    public class OnPlayAudio implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            String url = (String)v.getTag();
            if(url == null) return;
            if (m_AudioPlayer != null) {
                if (m_AudioPlayer.isPlaying()) return;
                // reset returns the player to idle so a new source can be set on repeat taps;
                // prepare runs synchronously, and after an IOException nothing plays.
                m_AudioPlayer.reset();
                try {
                    m_AudioPlayer.setDataSource(url);
                    m_AudioPlayer.prepare();
                }
                catch (IOException e) { e.printStackTrace(); return; }
                m_AudioPlayer.start();
            }
        }
    }

    public class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            // The timer can outlive the screen; with no activity attached the label is left alone.
            if(getActivity() == null) return;
            m_tvTips.setText("点击提示");
        }
    }

    /**
     * Previous moves one word back; Next grades the current selection and routes by its own label.
     */
    public class OnButtonClick implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if (v == m_btPre) {
                m_act.PlayClick();
                // Floors the index at 0; the button is also hidden on the first word.
                if (curunit.StudyingIndex > 0)  curunit.StudyingIndex -= 1;
                m_act.m_navController.navigate(R.id.id_wordmain);
            }
            else if (v == m_btNxt) {
                if(m_Selected == -1) {
                    m_act.PlayWrong();
                    Toast.makeText(m_act, "请选择正确选项。", Toast.LENGTH_LONG).show();
                    return;
                }
                m_act.PlayClick();

                // The first attempt marks the word as tried with score5 0 and stores its scores
                // (ex2score is still -1). A later higher score5 then replaces them.
                if (m_curWordData.ex2score5 < 0) {
                    m_curWordData.ex2score5 = 0;
                    m_curWordData.ex2score = -1;
                }
                String Answer = (String)m_CurExercisemap.get("Answer");
                String answerindex = Answer != null ? Answer.substring(0, Answer.indexOf("^")) : "-1";
                // A correct final choice earns 60 and the tap ratio up to 40. Example: 3 taps with
                // 1 wrong and a right final choice gives 40*(3-1)/3+60 = 86.67, stored as 87.
                double bonusScore = Integer.parseInt(answerindex) == m_Selected ? 60: 0;
                // m_Operatecount is at least 1 here, because m_Selected is only set after a tap
                // increments it.
                double factor = m_Operatecount;
                double grade = 40.0 * (factor - m_ErrorCount) / factor + bonusScore;
                int score5 = MathTools.get5Score(grade);
                //覆盖score5最高值
                if (m_curWordData.ex2score < 0  ||  score5 > m_curWordData.ex2score5)  {
                    m_curWordData.ex2score5 = score5;
                    m_curWordData.ex2score = (int)Math.round(grade);
                }

                if (m_btNxt.getText().equals("下一个")) {
                    // Moving to the next word goes through the word main screen.
                    curunit.StudyingIndex += 1;
                    m_act.m_navController.navigate(R.id.id_wordmain);
                }
                else if (m_btNxt.getText().equals("继续")) {
                    m_curWordData.curexer_index += 1;
                    // Routes by the next exercise's QType: 1 goes to the first exercise screen,
                    // and 2 re-enters this screen for the new exercise.
                    int QType = (Integer)m_curWordData.exercise.get(m_curWordData.curexer_index).get("QType");
                    if (QType == 1) m_act.m_navController.navigate(R.id.id_wordexercise1);
                    else if (QType == 2) m_act.m_navController.navigate(R.id.id_wordexercise2);
                }
                else if (m_btNxt.getText().equals("结束")) m_act.m_navController.navigate(R.id.id_wordfinish);
            }
        }
    }
}
