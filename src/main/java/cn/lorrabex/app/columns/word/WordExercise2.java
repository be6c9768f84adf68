/*
 * Shows one picture-choice question for the current word: the question stem, option images laid
 * out two per row, an audio button and three stars. onViewCreated takes the lesson at
 * unit.StudyingIndex and its sentence at sentenceIndex, or navigates to the word main screen when
 * either is missing. It then builds the views, wires the listeners, calls computeScores and starts
 * audio by calling the audio click listener directly. computeScores rebuilds unit-wide totals from
 * every lesson and sets the stars for the current lesson, while onDestroyView releases the player
 * and cancels the countdown.
 */
package cn.lorrabex.app.columns.word;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.userdata.BookInfo;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.ReportSender;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class WordExercise2 extends BaseFragment {
    /**
     * Captured once when the fragment is constructed, so reassigning MainApp.appState.currentUnit
     * later does not change the unit an existing fragment works on.
     */
    public final BookInfo.UnitInfo unit = MainApp.appState.currentUnit;
    public final ArrayList<TextModels.LessonGroup> wordList = unit.m_wordlist;
    public PaperHelpers.CountDownHelper countDownHelper;
    public MediaPlayer mediaPlayer;
    public ImageView audioButton;
    public LinearLayout questionsLayout;
    public Button prevButton;
    public Button nextButton;
    public TextModels.LessonGroup currentLesson;
    public TextModels.PhoneticSentence currentSentence;
    public String imageBasePath;
    public String[] imageNames;
    /**
     * onDataResult compares the tag of each incoming response against this value to pick out the
     * add-word reply.
     */
    public String addWordTag;
    public TextView tipsView;
    public ImageView star1;
    public ImageView star2;
    public ImageView star3;
    public int state1;
    public int state2;
    public int state3;

    /**
     * Returns early when unit._id is negative, leaving the unit fields and the stars as they were.
     * It scans every lesson, so it costs time linear in the word list.
     */
    public final void computeScores() {
        if (unit._id < 0) {
            return;
        }
        int done = 0;
        int wrong = 0;
        int right = 0;
        double read = 0, write = 0, use = 0;
        for (int i = 0; i < unit.m_wordlist.size(); i++) {
            TextModels.LessonGroup l = unit.m_wordlist.get(i);
            // A lesson counts as done when read and write are both above 2 and each use score is
            // either -1 or above 2, so a word without use questions can still be done.
            if (l.readScore > 2 && l.writeScore > 2
                    && (l.useScore1 == -1 || l.useScore1 > 2) && (l.useScore2 == -1 || l.useScore2 > 2)) {
                done++;
            }
            // Only positive scores are added, so -1 markers for absent questions never lower the
            // sums.
            read = l.readScore > 0 ? read + l.readScore : read;
            write = l.writeScore > 0 ? write + l.writeScore : write;
            use = l.useScore1 > 0 ? use + l.useScore1 : use;
            use = l.useScore2 > 0 ? use + l.useScore2 : use;

            // right counts, over all lessons, each of the four right-score slots that is above 2.
            if (l.rightScore1 > 2) {
                right++;
            }
            if (l.rightScore2 > 2) {
                right++;
            }
            if (l.rightScore3 > 2) {
                right++;
            }
            if (l.rightScore4 > 2) {
                right++;
            }
            // A slot counts as wrong when its matching score has been set (0 or more) but its
            // right score is below 3. Read pairs with rightScore1, write with rightScore2, and
            // use1 and use2 with rightScore3 and rightScore4.
            if (l.readScore >= 0 && l.rightScore1 < 3) {
                wrong++;
            }
            if (l.writeScore >= 0 && l.rightScore2 < 3) {
                wrong++;
            }
            if (l.useScore1 >= 0 && l.rightScore3 < 3) {
                wrong++;
            }
            if (l.useScore2 >= 0 && l.rightScore4 < 3) {
                wrong++;
            }
        }
        // 重新计算完成数目
        unit.donecount = done;
        if (unit.wordcount > 0) {
            // Average per word, scaled down by ten and truncated. For example, a read sum of 1800
            // with wordcount 3 gives 1800 / 3 / 10 = 60.
            unit.readscore = (int) (read / unit.wordcount / 10.0);
            unit.writescore = (int) (write / unit.wordcount / 10.0);
        } else {
            unit.readscore = 0;
            unit.writescore = 0;
        }
        // The use average divides by the questions left after two per word. For example,
        // m_questionCount 10 and wordcount 3 leave 4, so a use sum of 1000 gives 1000 / 4 / 10 =
        // 25.
        if (unit.m_questionCount - unit.wordcount * 2 > 0) {
            unit.usescore = (int) (use / (unit.m_questionCount - unit.wordcount * 2) / 10.0);
        } else {
            unit.usescore = 0;
        }
        unit.wordwrongcount = wrong;
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        // For example, 7 right out of 10 questions formats as "70.0%".
        unit.wordrightrate = decimalFormat.format(right * 100.0 / unit.m_questionCount) + "%";

        // The stars reflect only currentLesson, so it and the star views must be assigned before
        // this runs. onViewCreated does both before calling it.
        if (currentLesson.rightScore1 >= 3) {
            star1.setImageResource(R.drawable.ic_star_on);
        } else {
            star1.setImageResource(R.drawable.ic_star_off);
        }
        if (currentLesson.rightScore2 >= 3) {
            star2.setImageResource(R.drawable.ic_star_on);
        } else {
            star2.setImageResource(R.drawable.ic_star_off);
        }
        // When both use slots are -1, star 3 needs read and write both passed. Otherwise each use
        // slot must be negative or at least 3. For example, rightScore3 4 and rightScore4 -1 turns
        // it on.
        if (currentLesson.rightScore3 == -1 && currentLesson.rightScore4 == -1) {
            if (currentLesson.rightScore1 >= 3 && currentLesson.rightScore2 >= 3) {
                star3.setImageResource(R.drawable.ic_star_on);
            } else {
                star3.setImageResource(R.drawable.ic_star_off);
            }
        } else {
            if (currentLesson.rightScore3 < 0 || currentLesson.rightScore3 >= 3) {
                if (currentLesson.rightScore4 < 0 || currentLesson.rightScore4 >= 3) {
                    star3.setImageResource(R.drawable.ic_star_on);
                } else {
                    star3.setImageResource(R.drawable.ic_star_off);
                }
            } else {
                star3.setImageResource(R.drawable.ic_star_off);
            }
        }
    }

    /**
     * Returns early for a negative unit id. It relies on currentLesson already being set and sends
     * the current lesson's values as strings in a fixed order after the leading code.
     */
    public final void reportStats() {
        if (unit._id < 0) {
            return;
        }
        // 上报当前单词的练习成绩
        String questionCount = String.valueOf(unit.m_questionCount);
        String wordId = String.valueOf(currentLesson.groupId);
        // Reports the sentence list size plus two. For example, 3 sentences send "5".
        String sentenceCount = String.valueOf(currentLesson.sentences.size() + 2);
        String readScore = String.valueOf(currentLesson.readScore);
        String writeScore = String.valueOf(currentLesson.writeScore);
        String useScore1 = String.valueOf(currentLesson.useScore1);
        String useScore2 = String.valueOf(currentLesson.useScore2);
        ReportSender rp = new ReportSender(activity);
        rp.report(String.valueOf(111), questionCount, wordId, sentenceCount,
                readScore, writeScore, useScore1, useScore2);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // tag is set before inflation, so it is in place for the base class once the view exists.
        tag = "WordExercise2";
        return inflater.inflate(R.layout.fragment_wordexercise2, container, false);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (countDownHelper != null) {
            countDownHelper.cancel();
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.appState.mainTitle, MainApp.appState.subTitle);

        // An out-of-range index, a null lesson or a lesson without sentences sends the user back
        // before any setup. In that case mediaPlayer and countDownHelper stay null, and
        // onDestroyView skips them.
        if (unit.StudyingIndex < wordList.size()) {
            currentLesson = wordList.get(unit.StudyingIndex);
            if (currentLesson != null && currentLesson.sentences != null) {
                activity.setTitles(unit.unitname, currentLesson.text);
            } else {
                activity.navController.navigate(R.id.id_wordmain);
                return;
            }
        } else {
            activity.navController.navigate(R.id.id_wordmain);
            return;
        }
        // 创建音频播放器
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new PaperHelpers.PreparedHandler(6, this));
        mediaPlayer.setOnCompletionListener(new PaperHelpers.CompletionListener(10, this));
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        star1 = rootView.findViewById(R.id.ivStar1);
        star2 = rootView.findViewById(R.id.ivStar2);
        star3 = rootView.findViewById(R.id.ivStar3);
        // The star states are reset each time the view is created.
        state1 = state2 = 0;
        state3 = -1;
        imageBasePath = PaperHelpers.AppUtil.buildPath(new StringBuilder().append(MainApp.storageRoot).append("/book"),
                MainApp.appState.bookPath, "/img/");
        // 返回键按钮
        rootView.findViewById(R.id.ivBack).setOnClickListener(new BackClickListener(this));
        // 隐藏菜单按钮
        rootView.findViewById(R.id.ivMenu).setVisibility(View.INVISIBLE);
        // 练习进度
        int total = wordList.size();
        // Progress is one-based. For example, StudyingIndex 2 in a 5-word list shows "运用练习 3/5".
        tvTitle.setText(String.format(Locale.CHINESE, "运用练习 %d/%d", (unit.StudyingIndex + 1), total));

        // 导航按钮
        if (unit.StudyingIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        // "继续" is shown while later sentences remain in this lesson. On the last sentence the
        // label is "结束" for the last word and "下一个" otherwise. For example, with 3 sentences,
        // index 2 is the last sentence.
        if (currentLesson.sentenceIndex < currentLesson.sentences.size() - 1) {
            nextButton.setText("继续");
        } else {
            if (unit.StudyingIndex == total - 1) {
                nextButton.setText("结束");
            } else {
                nextButton.setText("下一个");
            }
        }
        // 音频
        currentSentence = (TextModels.PhoneticSentence) currentLesson.sentences.get(currentLesson.sentenceIndex);
        String audioFile = currentSentence.audioFile;
        View.OnClickListener al = new AudioClickListener(this);
        audioButton = rootView.findViewById(R.id.ivAudio);
        String playerFile = MainApp.storageRoot + "/book" + MainApp.appState.bookPath + "/audio/" + audioFile;
        File fp = new File(playerFile);
        // The button becomes active (level 1, path in its tag, click listener) only for an
        // existing, non-empty regular file. Otherwise it shows level 0 and gets no listener. The
        // stem text at tvQuestion still receives the same listener either way.
        if (fp.exists() && fp.isFile() && fp.length() > 0) {
            audioButton.setTag(playerFile);
            audioButton.setImageLevel(1);
            audioButton.setOnClickListener(al);
        } else {
            audioButton.setImageLevel(0);
        }
        // 问题部分
        TextView tvQuestion = rootView.findViewById(R.id.tvQuestion);
        String text = currentSentence.text;
        if (text == null) text = "";
        // 题干只显示“^”之前的部分
        int caret = text.indexOf("^");
        if (caret >= 0) {
            text = text.substring(0, caret);
        }
        tvQuestion.setText(text);
        tvQuestion.setOnClickListener(al);
        // 提示信息
        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvExerciseInfo.setText("请根据题干，选出正确的图片。");
        // 选择部分
        tipsView = rootView.findViewById(R.id.tvTips);
        tipsView.setOnClickListener(new TipsClickListener(this));
        questionsLayout = rootView.findViewById(R.id.llQuestions);
        String options = currentSentence.options;
        if (options == null) options = "";
        // Each line of options is an image file name relative to imageBasePath. An empty options
        // string still splits into one element, so one tile is built.
        imageNames = options.split("\r\n");
        View.OnTouchListener itl = new PaperHelpers.OptionTouchListener(5, this);
        LinearLayout ll = null;
        for (int i = 0; i < imageNames.length; i++) {
            // Each even index starts a new row, so ll is assigned before its first use. For
            // example, five options give rows of 2, 2 and 1.
            if (i % 2 == 0) {    // 重新添加一行
                ll = new LinearLayout(activity);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                llp.gravity = Gravity.CENTER;
                ll.setLayoutParams(llp);
                questionsLayout.addView(ll);
            }
            ImageView v = new ImageView(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp96));
            params.gravity = Gravity.CENTER;
            params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            v.setLayoutParams(params);
            v.setBackgroundResource(R.drawable.gradual_bluefull);
            // A missing file is replaced by the bundled failure image, decoded at the same 128 by
            // 96 dp size as the tile.
            File fi = new File(imageBasePath + imageNames[i]);
            if (fi.exists()) {
                Uri uri = Uri.fromFile(fi);
                v.setImageURI(uri);
            } else {
                Bitmap bmp = ImageUtils.BitmapHelper.loadBitmap(activity, R.drawable.img_load_failure,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp96),
                        false);
                v.setImageBitmap(bmp);
            }
            v.setScaleType(ImageView.ScaleType.FIT_XY);
            v.setOnTouchListener(itl);
            // The tag holds the option's index in imageNames.
            v.setTag(i);
            ll.addView(v);
        }
        // 添加到单词本
        Button btn = rootView.findViewById(R.id.btAddword);
        btn.setText("加入单词本");
        Drawable drawableTop = getResources().getDrawable(R.drawable.ic_add_word);
        // setCompoundDrawables uses the drawable's bounds as given, so without this 24 dp square
        // the icon would not be sized.
        drawableTop.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btn.setCompoundDrawables(null, drawableTop, null, null);
        btn.setOnClickListener(new AddWordClickListener(this));

        //计算成绩
        computeScores();

        // 设置导航事件
        View.OnClickListener navClick = new NavClickListener(this);
        prevButton.setOnClickListener(navClick);
        nextButton.setOnClickListener(navClick);

        // The countdown is created only after every view exists. The direct onClick call then
        // starts audio as soon as the screen opens, even when the audio button itself received no
        // listener.
        countDownHelper = new PaperHelpers.CountDownHelper(this, 8);
        al.onClick(audioButton);
    }

    @Override
    public final void onDataResult(int responseCode, String apiTag, JSONArray response, String message) {
        // Only the response to this fragment's own add-word request is handled; other codes and
        // any other tag are ignored.
        if (responseCode == 72 && apiTag.equals(addWordTag)) {
            String wordName = currentLesson.text;
            String resultInfo;
            // Only an exact "OK" counts as success and sets the wordAdded flag. Any other message
            // shows the retry text.
            if (message.equals("OK")) {
                MainApp.appState.wordAdded = true;
                resultInfo = PaperHelpers.AppUtil.buildMessage("添加单词“", wordName, "”成功。");
            } else {
                resultInfo = PaperHelpers.AppUtil.buildMessage("未能正确添加单词“", wordName, "，请稍后再试。");
            }
            Toast.makeText(activity, resultInfo, Toast.LENGTH_SHORT).show();
        }
    }

}
