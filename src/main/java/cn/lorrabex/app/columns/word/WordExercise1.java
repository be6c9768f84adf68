/*
 * Fragment that shows one multiple-choice usage exercise for the word at unitInfo.StudyingIndex of
 * the current unit. onViewCreated builds the question text, an optional picture, one touchable row
 * per option, the navigation buttons and a countdown, then calls refreshStatistics.
 * refreshStatistics recomputes the unit's totals from every word group and sets the three stars
 * from the current lessonGroup, which must already be assigned. reportWordStatistics uploads the
 * current word's scores, and onAddWordResult reports the outcome of an add-to-word-book request
 * whose tag matches requestTag.
 */
package cn.lorrabex.app.columns.word;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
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
import cn.lorrabex.app.utilitis.WebRequestHelper;

import compat.DrawableHelper;
import helpers.CountDownHelper;
import helpers.OptionTouchListener;
import helpers.StringHelper;
import imaging.BitmapHelper;
import textmodels.LessonGroup;
import textmodels.PhoneticSentence;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class WordExercise1 extends BaseFragment
{
    public final BookInfo.UnitInfo unitInfo;
    public final ArrayList wordList;

    public LinearLayout itemsLayout;
    public ImageView star1;
    public ImageView star2;
    public ImageView star3;
    public int starCount;
    public int questionIndex;
    public int previousIndex;
    public PhoneticSentence currentSentence;
    public LessonGroup lessonGroup;
    public Button preButton;
    public Button nextButton;
    public TextView tipsView;
    public CountDownHelper countDownTimer;
    public String requestTag;

    public WordExercise1()
    {
        // The unit and its word list are captured once, at construction, so
        // MainApp.currentBook.currentUnit must be set before this fragment is created.
        unitInfo = MainApp.currentBook.currentUnit;
        wordList = unitInfo.m_wordlist;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.currentBook.name, MainApp.currentBook.subtitle);

        // An out-of-range index, a missing group or a group without exercises sends the user back
        // to the word main screen instead of building the page.
        if (unitInfo.StudyingIndex < wordList.size())
        {
            lessonGroup = (LessonGroup)wordList.get(unitInfo.StudyingIndex);
            if (lessonGroup == null || lessonGroup.exercises == null)
                activity.navController.navigate(R.id.id_wordmain); else
            {
                // Replaces the book titles set just above with the unit name and the current word.
                activity.setTitles(unitInfo.unitname, lessonGroup.word);
                TextView textView = rootView.findViewById(R.id.tvTitle);
                preButton = rootView.findViewById(R.id.btPre);
                nextButton = rootView.findViewById(R.id.btNxt);
                star1 = rootView.findViewById(R.id.ivStar1);
                star2 = rootView.findViewById(R.id.ivStar2);
                star3 = rootView.findViewById(R.id.ivStar3);
                // The stars, question index and previous index start fresh each time the view is
                // built.
                starCount = 0;
                questionIndex = 0;
                previousIndex = -1;
                View btBack = rootView.findViewById(R.id.ivBack);
                btBack.setOnClickListener(new BackClickListener(this));
                View ivMenu = rootView.findViewById(R.id.ivMenu);
                ivMenu.setVisibility(View.INVISIBLE);
                String tip;
                // The previous button is hidden on the first word, where there is nothing to go
                // back to.
                if (unitInfo.StudyingIndex == 0) preButton.setVisibility(View.INVISIBLE); else preButton.setVisibility(View.VISIBLE);
                // The label depends on what comes next: "继续" while this word has more exercises,
                // "结束" on its last exercise if this is the unit's last word, otherwise "下一个". For
                // example, with 3 exercises and exerciseIndex 1, 1 < 2 gives "继续".
                if (lessonGroup.exerciseIndex < lessonGroup.exercises.size() - 1) nextButton.setText("继续"); else if (unitInfo.StudyingIndex == wordList.size() - 1) nextButton.setText("结束"); else nextButton.setText("下一个");
                textView.setText(String.format(Locale.CHINESE, "%s %d/%d", "运用练习", unitInfo.StudyingIndex + 1, wordList.size()));
                currentSentence = (PhoneticSentence)lessonGroup.exercises.get(lessonGroup.exerciseIndex);
                // A null image name is treated as empty, which falls into the no-image branch
                // below.
                final String filename = (currentSentence.imageName != null ? currentSentence.imageName : "");
                ImageView imgView = rootView.findViewById(R.id.ivExercise);
                TextView tvExerInfo = rootView.findViewById(R.id.tvExerciseInfo);
                // Only names longer than two characters count as an image; shorter or empty names
                // hide the picture entirely.
                if (filename.length() > 2)
                {
                    tvExerInfo.setText("请根据题干和图片，选出正确的选项。");

                    // The picture is as wide as the screen minus 152dp, rounded, and its height is
                    // three quarters of that width. For example, 1080px at density 3 gives 1080 -
                    // 456 = 624 wide and 468 high.
                    final int width = MainApp.screenWidth - (int)(152.0f * MainApp.density + 0.5f);
                    final int height = (int)(width * 0.75);
                    final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)imgView.getLayoutParams();
                    params.height = height;
                    imgView.setLayoutParams(params);
                    final File imgFile = new File(MainApp.dataDir + "/book" + MainApp.currentBook.id + "/img/" + filename);
                    // The image is looked up under dataDir/book<id>/img/. If it is absent, a
                    // failure placeholder scaled to the same width and height is shown instead.
                    if (imgFile.exists()) imgView.setImageURI(Uri.fromFile(imgFile)); else
                    {
                        final Bitmap bmp = BitmapHelper.loadScaledBitmap(activity, R.drawable.img_load_failure, width, height, false);
                        imgView.setImageBitmap(bmp);
                    }
                } else
                {
                    tvExerInfo.setText("请根据题干，选出正确的选项。");
                    imgView.setVisibility(View.GONE);
                }
                final TextView tvQuestion = rootView.findViewById(R.id.tvQuestion);
                String text = currentSentence.question;
                if (!TextUtils.isEmpty(text))
                {
                    // Keeps only the text before the first '^' marker.
                    text = text.substring(0, text.indexOf("^"));
                    // Each "___" blank becomes a five-underscore span with a highlighted
                    // background, which Html.fromHtml then renders.
                    text = text.replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>");
                    tvQuestion.setText(Html.fromHtml(text));
                } else
                {
                    tvQuestion.setText("");
                }

                // 按钮布局
                final Button btnAddword = (Button)rootView.findViewById(R.id.btAddword);
                btnAddword.setText("加入单词本");
                Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
                // setCompoundDrawables draws only within the drawable's bounds, so the bounds are
                // set to 24dp square first.
                drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                btnAddword.setCompoundDrawables(null, drawable, null, null);
                btnAddword.setOnClickListener(new AddWordClickListener(this));

                final OptionTouchListener optionListener = new OptionTouchListener(4, this);

                itemsLayout = rootView.findViewById(R.id.llItems);

                String sourceSentence = currentSentence.options;
                if (sourceSentence == null) sourceSentence = "";
                // Options are separated by CRLF, and each part becomes one row. A null options
                // string yields a single empty row labelled "A. ".
                final String[] sentences = sourceSentence.split("\r\n");
                for (int x = 0; x < sentences.length; ++x)
                {
                    // 选项以 A. B. C. ... 编号
                    tip = (char)('A' + x) + ". " + sentences[x];
                    final TextView optionView = new TextView(activity);
                    optionView.setGravity(Gravity.START);
                    optionView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                    LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    optionParams.gravity = Gravity.START;
                    optionParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                    optionView.setLayoutParams(optionParams);
                    optionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
                    // This call replaces the padding set above, leaving zero horizontal and 4dp
                    // vertical padding.
                    optionView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                    optionView.setText(tip);
                    optionView.setTextColor(getResources().getColor(R.color.colorWhite));
                    optionView.setBackgroundResource(R.drawable.gradual_blue);
                    drawable = DrawableHelper.getDrawable(this.activity, R.drawable.shape_none);
                    // A 24dp drawable is placed at the start of each row, and its bounds are set
                    // only when it is non-null.
                    if (drawable != null) drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                    optionView.setCompoundDrawablePadding(0);
                    optionView.setCompoundDrawables(drawable, null, null, null);

                    optionView.setOnTouchListener(optionListener);
                    // The row's position is stored as its tag, so the shared touch listener can
                    // tell which option was touched.
                    optionView.setTag(x);
                    itemsLayout.addView(optionView);
                }

                // Stars are drawn before the navigation listeners and countdown are set up;
                // refreshStatistics relies on lessonGroup and the star views assigned above.
                refreshStatistics();
                final NavigationHelperY navClick = new NavigationHelperY(this);
                preButton.setOnClickListener(navClick);
                nextButton.setOnClickListener(navClick);

                tipsView = rootView.findViewById(R.id.tvTips);
                tipsView.setOnClickListener(new TipsClickListener(this));
                countDownTimer = new CountDownHelper(this, 7);
            }
        } else activity.navController.navigate(R.id.id_wordmain);
    }

    // 加载词汇练习界面的布局资源
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The page name is set before the layout is inflated.
        pageName = "WordExercise1";
        return inflater.inflate(R.layout.fragment_wordexercise1, container, false);
    }

    @Override
    public final void onDestroyView()
    {
        super.onDestroyView();
        // Cancels the countdown so it does not keep running after the views are gone.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    public final void refreshStatistics()
    {
        // A negative unit id skips all statistics, leaving the unit totals and stars untouched.
        if (unitInfo._id < 0) return;
        double readScore = 0, writeScore = 0, useScore = 0;
        int unitWrongcount = 0, itemRightcount = 0, itemDonecount = 0;
        for (int i = 0; i < unitInfo.m_wordlist.size(); i++)
        {
            final LessonGroup wordGroup = (LessonGroup)unitInfo.m_wordlist.get(i);
            // A word counts as done when its read and write scores are above 2 and its use and
            // practice scores are each either -1 or above 2.
            if (wordGroup.readScore > 2 && wordGroup.writeScore > 2 && (wordGroup.useScore == -1 || wordGroup.useScore > 2) && (wordGroup.practiceScore == -1 || wordGroup.practiceScore > 2)) ++itemDonecount;
            // Only positive scores are added, so -1 and 0 do not lower the sums. Use and practice
            // scores are added into the same useScore sum.
            readScore = wordGroup.readScore > 0 ? readScore + wordGroup.readScore : readScore;
            writeScore = wordGroup.writeScore > 0 ? writeScore + wordGroup.writeScore : writeScore;
            useScore = wordGroup.useScore > 0 ? useScore + wordGroup.useScore : useScore;
            useScore = wordGroup.practiceScore > 0 ? useScore + wordGroup.practiceScore : useScore;
            // Each of the four exercise kinds whose stars exceed 2 adds one right item, so one
            // word can add up to four.
            if (wordGroup.readStars > 2) ++itemRightcount;
            if (wordGroup.writeStars > 2) ++itemRightcount;
            if (wordGroup.useStars > 2) ++itemRightcount;
            if (wordGroup.practiceStars > 2) ++itemRightcount;

            // 每个练习，有错误知识点的单元累计
            if (wordGroup.readScore >= 0 && wordGroup.readStars < 3) ++unitWrongcount;
            if (wordGroup.writeScore >= 0 && wordGroup.writeStars < 3) ++unitWrongcount;
            if (wordGroup.useScore >= 0 && wordGroup.useStars < 3) ++unitWrongcount;
            if (wordGroup.practiceScore >= 0 && wordGroup.practiceStars < 3) ++unitWrongcount;
        }
        unitInfo.donecount = itemDonecount;
        if (unitInfo.wordcount > 0)
        {
            // Gives the average score per word, divided by ten. For example, a read sum of 450
            // over 5 words gives 90, stored as 9.
            unitInfo.readscore = (int)(readScore / unitInfo.wordcount / 10);
            unitInfo.writescore = (int)(writeScore / unitInfo.wordcount / 10);
        } else
        {
            unitInfo.readscore = 0;
            unitInfo.writescore = 0;
        }
        // The use average divides by the question count minus two per word. For example, with 20
        // questions and 5 words the divisor is 10, so a sum of 800 gives 80, stored as 8. A
        // divisor of zero or less stores 0.
        if (unitInfo.m_questionCount - unitInfo.wordcount * 2 > 0) unitInfo.usescore = (int)(useScore / (unitInfo.m_questionCount - unitInfo.wordcount * 2) / 10); else unitInfo.usescore = 0;
        unitInfo.wordwrongcount = unitWrongcount;
        // Right items as a percentage of all questions, with one decimal place. For example, 7
        // right out of 20 gives "35.0%".
        unitInfo.wordrightrate = new DecimalFormat("0.0").format(itemRightcount * 100.0 / unitInfo.m_questionCount) + "%";
        // The stars use the fragment's lessonGroup field, not the loop variable above.
        if (lessonGroup.readStars >= 3)
        {
            star1.setImageResource(R.drawable.ic_star_on);
        } else
        {
            star1.setImageResource(R.drawable.ic_star_off);
        }
        if (lessonGroup.writeStars >= 3)
        {
            star2.setImageResource(R.drawable.ic_star_on);
        } else
        {
            star2.setImageResource(R.drawable.ic_star_off);
        }
        // If use or practice stars exist (not -1), the third star is on only when each of them is
        // either negative or at least 3. If both are -1, the star instead requires both read and
        // write stars to be at least 3.
        if (lessonGroup.useStars != -1 || lessonGroup.practiceStars != -1)
        {
            if (lessonGroup.useStars < 0 || lessonGroup.useStars >= 3)
            {
                if (lessonGroup.practiceStars < 0 || lessonGroup.practiceStars >= 3)
                {
                    star3.setImageResource(R.drawable.ic_star_on);
                } else
                {
                    star3.setImageResource(R.drawable.ic_star_off);
                }
            } else
            {
                star3.setImageResource(R.drawable.ic_star_off);
            }
        } else
        {
            if (lessonGroup.readStars >= 3 && lessonGroup.writeStars >= 3)
            {
                star3.setImageResource(R.drawable.ic_star_on);
            } else
            {
                star3.setImageResource(R.drawable.ic_star_off);
            }
        }
    }

    // 上传用户词汇成绩
    public final void reportWordStatistics()
    {
        if (unitInfo._id < 0) return;
        final String unitQuestionCount, itemId, numQuestions, sRtickScore, sWtickScore, sUtickScore, sDtickScore;
        unitQuestionCount = String.valueOf(unitInfo.m_questionCount);
        itemId = String.valueOf(lessonGroup.id);
        // Counts this word's exercises plus two, the same two per-word items that
        // refreshStatistics subtracts when sizing the use average.
        numQuestions = String.valueOf(lessonGroup.exercises.size() + 2);
        sRtickScore = String.valueOf(lessonGroup.readScore);
        sWtickScore = String.valueOf(lessonGroup.writeScore);
        sUtickScore = String.valueOf(lessonGroup.useScore);
        sDtickScore = String.valueOf(lessonGroup.practiceScore);

        final WebRequestHelper httpRequest = new WebRequestHelper(activity);
        httpRequest.sendWordScores(String.valueOf(111), unitQuestionCount, itemId, numQuestions, sRtickScore, sWtickScore, sUtickScore, sDtickScore);
    }

    @Override
    public final void onAddWordResult(final int code, final String tag, final JSONArray array, final String message)
    {
        // Only code-72 responses whose tag equals requestTag are handled; any other result is
        // ignored.
        if (code == 72 && tag.equals(requestTag))
        {
            final String word = lessonGroup.word;
            final String messTip;
            // Only the exact message "OK" counts as success. On success the book's word list is
            // flagged as changed before the toast is shown.
            if (message.equals("OK"))
            {
                MainApp.currentBook.wordBookChanged = true;
                messTip = StringHelper.concat("添加单词“", word, "”成功。");
            } else messTip = StringHelper.concat("未能正确添加单词“", word, "，请稍后再试。");
            Toast.makeText(activity, messTip, Toast.LENGTH_SHORT).show();
        }
    }
}
