/*
 * Runs one multiple-choice usage exercise for the current word of the current unit, and records a
 * score for it on the word. onViewCreated checks that the unit's studying index points at a word
 * that has exercises, and sends the user back to the word main screen if not. Otherwise it builds
 * the question, an optional picture and the lettered options from the current exercise map. The
 * touch listener, the tip handler and the next button share the counters m_Operatecount,
 * m_ErrorCount and m_Selected, and the next button turns them into the stored score. The unit's
 * StudyingIndex and the word's curexer_index are the shared state that decides which screen or
 * exercise is navigated to next.
 */
package cn.lorrabex.app.columns.danci;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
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
import androidx.core.content.ContextCompat;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.userdata.BookInfo;
import cn.lorrabex.app.userdata.WordData;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.MathTools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class WordExercise1 extends BaseFragment {
    /**
     * Per-view counters, reset in onViewCreated: operations (option releases plus tip views),
     * errors (wrong picks plus tip views), and the zero-based index of the last picked option,
     * where -1 means nothing has been picked yet.
     */
    private int m_Operatecount, m_ErrorCount, m_Selected;
    private WordData m_curWordData;
    private HashMap<String, Object> m_CurExercisemap;
    private LinearLayout m_llItems;
    private Button m_btPre, m_btNxt;
    private TextView m_tvTips;
    private TimeCount m_timeplayCount;

    //加入单词本任务随机字串
    private String m_httprandStr;
    /**
     * Both are captured once, when the fragment object is created, so later changes to
     * MainApp.m_Book.m_CurrentUnit do not reach an existing instance; StudyingIndex is read and
     * written through curunit.
     */
    private final BookInfo.UnitInfo curunit = MainApp.m_Book.m_CurrentUnit;
    private final ArrayList<WordData> wordlist = curunit.m_wordlist;

    @Override
    public void doAPIResult(int reqcode, String nonce, JSONArray results, String apistr, byte[] databuffer) {
        // 72 is the request code that the add-word button passes to HttpAsyncTask; replies with
        // any other code are ignored here.
        if (reqcode == 72) {
            // A nonce that differs from the one kept at the latest send belongs to an older
            // request, so its reply shows no message.
            if (!nonce.equals(m_httprandStr)) {
                return;
            }
            String msg = "";
            String worden = m_curWordData.worden;
            if (apistr.equals("OK")) {
                // On success the word book is flagged for refresh.
                MainApp.m_Book.m_wordbookrefresh = true;
                msg = "添加" + "单词“" + worden + "”成功。";
            } else {
                msg = "未能正确" + "添加" + "单词“" + worden + "”，请稍后再试。";
            }
            Toast.makeText(m_act, msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setNavPara("WordExercise1", R.layout.fragment_wordexercise1);
        return inflater.inflate(R.layout.fragment_wordexercise1, container, false);
    }

    @Override
    public void onDestroyView() {
        // Cancelling the timer stops a pending onFinish from touching the tip label after the view
        // is gone.
        super.onDestroyView();
        if (m_timeplayCount != null) {
            m_timeplayCount.cancel();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        boolean isgoto = false;

        // The index is only range-checked on the high side; any word out of range, null, or
        // lacking an exercise list sends the user back to the word main screen.
        if (curunit.StudyingIndex < wordlist.size()) {
            m_curWordData = wordlist.get(curunit.StudyingIndex);
            if (m_curWordData == null || m_curWordData.exercise == null) {
                isgoto = true;
            }
        } else {
            isgoto = true;
        }

        if (isgoto) {
            m_act.m_navController.navigate(R.id.id_wordmain);
            return;
        }

        // The views below are looked up only after this call, and only on the path that does not
        // navigate away.
        super.onViewCreated(rootView, savedInstanceState);

        TextView tv = vroot.findViewById(R.id.tvTitle);
        m_btPre = vroot.findViewById(R.id.btPre);
        m_btNxt = vroot.findViewById(R.id.btNxt);
        ImageView ivdo = vroot.findViewById(R.id.ivIfdo);

        m_Operatecount = 0;
        m_ErrorCount = 0;
        m_Selected = -1;
        // 设置返回按钮点击事件
        vroot.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_act.PlayClick();
                m_act.m_navController.navigate(R.id.id_wordwrite);
            }
        });

        vroot.findViewById(R.id.ivMenu).setOnClickListener(new menuShowWords());

        int totalsize = wordlist.size();

        // Shown one-based, e.g. index 2 of 10 words reads 3/10.
        tv.setText(String.format(Locale.CHINESE, "运用练习 %d/%d", curunit.StudyingIndex + 1, totalsize));

        // The previous button is hidden on the first word, where it could not move back.
        if (curunit.StudyingIndex == 0) {
            m_btPre.setVisibility(View.INVISIBLE);
        } else {
            m_btPre.setVisibility(View.VISIBLE);
        }

        // The label picks the next step, and OnButtonClick compares against these exact strings.
        // "继续" means this word has more exercises, "结束" means the last word is done, and "下一个"
        // moves on to the next word. For example, with 3 exercises and curexer_index 2 on word 5
        // of 10, the label is "下一个".
        if (m_curWordData.curexer_index < m_curWordData.exercise.size() - 1) {
            m_btNxt.setText("继续");
        } else if (curunit.StudyingIndex == totalsize - 1) {
            m_btNxt.setText("结束");
        } else {
            m_btNxt.setText("下一个");
        }

        m_CurExercisemap = m_curWordData.exercise.get(m_curWordData.curexer_index);
        String strValue = (String) m_CurExercisemap.get("Media");

        if (strValue == null) {
            strValue = "";
        }
        //设置图片
        ImageView iv = vroot.findViewById(R.id.ivExercise);
        TextView tvInfo = vroot.findViewById(R.id.tvExerciseInfo);
        // A Media value longer than two characters is taken as an image file name; shorter or
        // missing values hide the image.
        if (strValue.length() > 2) {
            tvInfo.setText("请根据题干和图片，选出正确的选项。");
            // 乘以0.75是因为高宽比为 4:3
            int screenwidth = MainApp.m_Screenwidth;
            // 152dp is converted to pixels and rounded. For example, a 1080px screen at density 3
            // gives 456px, leaving 624px width and a 468px image height.
            int noPX = (int) (152 * MainApp.m_Screendensity + 0.5f);
            screenwidth -= noPX;
            int hi = (int) (screenwidth * 0.75);
            // 获取LinearLayout布局参数
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv.getLayoutParams();

            // 设置高度（以像素为单位）
            layoutParams.height = hi;
            // 应用更新后的布局参数
            iv.setLayoutParams(layoutParams);
            // Images are read from the book's img folder under the app data path; a missing file
            // shows the load-failure drawable at the same size.
            String imgpath = MainApp.m_Datapath + "/book" + MainApp.m_Book.m_BookID + "/img/" + strValue;
            File file = new File(imgpath);
            if (file.exists()) {
                iv.setImageURI(Uri.fromFile(file));
            } else {
                Bitmap bm = MathTools.getBitmapFromVectorDrawable(m_act, R.drawable.img_load_failure, screenwidth, hi, false);
                iv.setImageBitmap(bm);
            }
        } else {
            tvInfo.setText("请根据题干，选出正确的选项。");
            iv.setVisibility(View.GONE);
        }
        tv = vroot.findViewById(R.id.tvQuestion);
        strValue = (String) m_CurExercisemap.get("Question");

        // The Question string holds the stem before "^" and the tip after it. Only the stem is
        // shown here, with each "___" blank widened and highlighted through HTML.
        if (!TextUtils.isEmpty(strValue)) {
            strValue = strValue.substring(0, strValue.indexOf("^"));
            strValue = strValue.replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>");
            tv.setText(Html.fromHtml(strValue));
        } else {
            tv.setText("");
        }

        final Button btAddword = vroot.findViewById(R.id.btAddword);
        btAddword.setText("加入单词本");
        // 设置Drawable的显示大小
        Drawable drawable = this.getResources().getDrawable(R.drawable.ic_add_word);
        // Compound drawables need explicit bounds, so the add-word icon is sized to 24dp before
        // being placed above the button text.
        int ivlen = this.getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
        drawable.setBounds(0, 0, ivlen, ivlen);
        btAddword.setCompoundDrawables(null, drawable, null, null);
        btAddword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only words with a positive id can be added. The nonce is kept so that
                // doAPIResult shows only the reply to the latest request.
                if (m_curWordData.wordid > 0) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("wordid", String.valueOf(m_curWordData.wordid));
                    params.put("unitid", String.valueOf(curunit._id));

                    HttpAsyncTask httpAsyncTask = new HttpAsyncTask("https://api.example/v2/userdata/addword", 72, params, m_act);
                    m_httprandStr = httpAsyncTask.getNonce();
                    httpAsyncTask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
                }
            }
        });

        //设置单击监听
        tvLetterOntouch ontouch = new tvLetterOntouch();
        m_llItems = vroot.findViewById(R.id.llItems);
        strValue = (String) m_CurExercisemap.get("Items");
        if (strValue == null) {
            strValue = "";
        }
        // Options are separated by CRLF. Each gets a letter from its position (A, B, C…) and its
        // zero-based index as the view tag, which is what the Answer key is compared against.
        String[] items = strValue.split("\r\n");

        for (int i = 0; i < items.length; i++) {
            String strItem = (char) ('A' + i) + ". " + items[i];
            TextView textViewitem = new TextView(m_act);
            textViewitem.setGravity(Gravity.START);
            textViewitem.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // 设置文本对齐方式
            layoutParams.gravity = Gravity.START;
            layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
            // 将LinearLayout.LayoutParams应用到TextView
            textViewitem.setLayoutParams(layoutParams);

            textViewitem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            textViewitem.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
            textViewitem.setText(strItem);
            textViewitem.setTextColor(getResources().getColor(R.color.colorAndroidText));
            textViewitem.setBackgroundResource(R.drawable.gradual_blue);
            // A placeholder drawable of the same 24dp size keeps the option text aligned with
            // options that later show the answer-key icon.
            drawable = ContextCompat.getDrawable(m_act, R.drawable.shape_none);
            if (drawable != null)
                drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            textViewitem.setCompoundDrawablePadding(0);
            textViewitem.setCompoundDrawables(drawable, null, null, null);
            textViewitem.setOnTouchListener(ontouch);
            textViewitem.setTag(i);

            m_llItems.addView(textViewitem);
        }

        // The status icon level comes from the stored five-point score: level 2 when the exercise
        // was never scored (negative), level 1 for 3 or more, and level 0 for 0 to 2.
        if (m_curWordData.ex1score5 >= 0) {
            if (m_curWordData.ex1score5 >= 3) {
                ivdo.setImageLevel(1);
            } else {
                ivdo.setImageLevel(0);
            }
        } else {
            ivdo.setImageLevel(2);
        }

        OnButtonClick OnButtonClick = new OnButtonClick();
        m_btPre.setOnClickListener(OnButtonClick);
        m_btNxt.setOnClickListener(OnButtonClick);

        m_tvTips = vroot.findViewById(R.id.tvTips);
        m_tvTips.setOnClickListener(new TipsClick());

        // The timer is created but not started here; TipsClick starts it each time a tip is shown.
        m_timeplayCount = new TimeCount(3000, 3000);
    }

    /**
     * Gives each option a pressed background on touch-down. On release or cancel it counts one
     * operation and makes the option the selection. It also marks the correct option among the
     * others and shows a right or wrong icon on the chosen one. Every pick is counted, so picking
     * again adds operations and, when wrong, errors.
     */
    public class tvLetterOntouch implements View.OnTouchListener {
        private tvLetterOntouch() {
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                m_Operatecount++;
                TextView tv = (TextView) v;
                m_Selected = (int) v.getTag();
                Drawable drawable;
                //设置所有选项无背景
                String strKey = (String) m_CurExercisemap.get("Answer");
                if (strKey == null) {
                    strKey = "";
                }

                // Every unselected option is reset to the plain background, and the one whose
                // index equals the key gets the key-answer icon. This reveals the right answer
                // after any pick.
                for (int i = 0; i < m_llItems.getChildCount(); i++) {
                    if (i != m_Selected) {
                        tv = (TextView) m_llItems.getChildAt(i);
                        tv.setBackgroundResource(R.drawable.gradual_blue);
                        if (strKey.equals(String.valueOf(i))) {
                            drawable = ContextCompat.getDrawable(m_act, R.drawable.ic_key_answer);
                        } else {
                            drawable = ContextCompat.getDrawable(m_act, R.drawable.shape_none);
                        }
                        if (drawable != null)
                            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));

                        tv.setCompoundDrawablePadding(0);
                        tv.setCompoundDrawables(drawable, null, null, null);
                    }
                }
                tv = (TextView) v;
                if (strKey.equals(String.valueOf(m_Selected))) {
                    m_act.PlayRight();
                    drawable = ContextCompat.getDrawable(m_act, R.drawable.ic_right);
                } else {
                    m_act.PlayWrong();
                    drawable = ContextCompat.getDrawable(m_act, R.drawable.ic_wrong);
                    m_ErrorCount++;
                }


                if (drawable != null) {
                    int left = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    int right = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    // Bounds run from 4dp to 4dp plus 16dp across and 16dp down, giving a
                    // 16dp-wide icon offset by 4dp.
                    drawable.setBounds(left, 0, right + getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                }
                tv.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                tv.setCompoundDrawables(drawable, null, null, null);
                tv.setBackgroundResource(R.drawable.gradual_lblue);
            }
            // Returning true consumes every touch event on the option, so the views rely on this
            // listener for all feedback.
            return true;
        }
    }

    /**
     * A single three-second countdown; only onFinish acts, restoring the tip label's prompt text.
     */
    public class TimeCount extends CountDownTimer {
        private TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // The check skips the update once the fragment has left its activity or the label was
            // never set up.
            if (getActivity() == null || m_tvTips == null) {
                return;
            }
            m_tvTips.setText("点击提示");
        }

        @Override
        public void onTick(long l) {
        }
    }

    public class TipsClick implements View.OnClickListener {
        private TipsClick() {
        }

        @Override
        public void onClick(View v) {
            // A tip is shown only while the label holds the prompt text, so tapping the shown tip
            // does nothing until the timer restores the prompt. Each tip view costs one operation
            // and one error.
            if (m_tvTips.getText().equals("点击提示")) {
                m_Operatecount++;
                m_ErrorCount++;
                String strTip = (String) m_CurExercisemap.get("Question");
                if (strTip == null) {
                    strTip = "";
                }
                // The text after "^" in Question is the tip. Cancelling before starting restarts
                // the three-second window.
                strTip = strTip.substring(strTip.indexOf("^") + 1);
                m_tvTips.setText(strTip);

                m_timeplayCount.cancel();
                m_timeplayCount.start();
            }
        }
    }

    //单词列表跳转
    public class menuShowWords implements View.OnClickListener {
        private menuShowWords() {
        }

        @Override
        public void onClick(View v) {
            if (wordlist == null) {
                return;
            }
            m_act.PlayClick();
            final PopupMenu popupMenu = new PopupMenu(m_act, v);
            Menu menu = popupMenu.getMenu();

            int listSize = wordlist.size();
            WordData wd;

            for (int i = 0; i < listSize; i++) {
                wd = wordlist.get(i);
                // Item ids are the list index plus one, with the index as the order; the click
                // handler subtracts one to recover the index.
                menu.add(0, i + 1, i, wd.worden);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    m_act.PlayClick();
                    // 更新单词位置
                    curunit.StudyingIndex = item.getItemId() - 1;
                    // 切换布局
                    m_act.m_navController.navigate(R.id.id_wordmain);
                    return true;
                }
            });

            popupMenu.show();
        }
    }

    public class OnButtonClick implements View.OnClickListener {
        private OnButtonClick() {
        }

        @Override
        public void onClick(View v) {
            double scoreDouble;
            // The previous button steps the studying index back by one, never below zero, and lets
            // the word main screen route to that word.
            if (v == m_btPre) {
                m_act.PlayClick();
                if (curunit.StudyingIndex > 0) {
                    curunit.StudyingIndex--;
                }
                m_act.m_navController.navigate(R.id.id_wordmain);
                return;
            } else if (v == m_btNxt) {
                // Next requires a pick; with nothing chosen it plays the wrong sound and stays on
                // the exercise.
                if (m_Selected == -1) {
                    m_act.PlayWrong();
                    Toast.makeText(m_act, "请选择正确选项。", Toast.LENGTH_LONG).show();
                    return;
                }
                // A negative ex1score5 marks a first attempt. From here on it is at least 0; the
                // first attempt's pair is stored (ex1score is still -1), and later the stored pair
                // is replaced only when the new five-point score is higher.
                if (m_curWordData.ex1score5 < 0) {
                    m_curWordData.ex1score5 = 0;
                    m_curWordData.ex1score = -1;
                }
                m_act.PlayClick();
                //选项最高60分
                String strKey = (String) m_CurExercisemap.get("Answer");
                if (TextUtils.isEmpty(strKey) || !strKey.equals(String.valueOf(m_Selected))) {
                    scoreDouble = 0;
                } else {
                    scoreDouble = 60;
                }

                // The remaining 40 points scale with the share of error-free operations. The
                // divisor is at least 1 here, because a pick counts an operation. For example, a
                // correct final pick after one wrong pick and no tip gives 60 + 40 × (2 − 1) / 2 =
                // 80. A wrong pick followed by a tip gives 0 + 40 × 0 / 2 = 0.
                scoreDouble += 40.0 * (m_Operatecount - m_ErrorCount) / m_Operatecount;
                int iScore5 = MathTools.get5Score(scoreDouble);

                // The stored pair is also replaced when ex1score is negative. This covers the
                // first attempt, where it was just set to -1.
                if (m_curWordData.ex1score < 0 || iScore5 > m_curWordData.ex1score5) {
                    m_curWordData.ex1score5 = iScore5;
                    m_curWordData.ex1score = (int) Math.round(scoreDouble);
                }
                // Label checks run in order and each navigates and returns; the score has been
                // saved before any of them.
                if (m_btNxt.getText().equals("下一个")) {
                    curunit.StudyingIndex++;
                    m_act.m_navController.navigate(R.id.id_wordmain);
                    return;
                }
                if (m_btNxt.getText().equals("继续")) {
                    // The next exercise's QType picks the screen. Type 1 reloads this fragment and
                    // type 2 opens the second exercise screen. Any other type leaves the index
                    // advanced and stays on the current view.
                    m_curWordData.curexer_index++;
                    int mtype = (int) m_curWordData.exercise.get(m_curWordData.curexer_index).get("QType");
                    if (mtype == 1) {
                        m_act.m_navController.navigate(R.id.id_wordexercise1);
                        return;
                    } else if (mtype == 2) {
                        m_act.m_navController.navigate(R.id.id_wordexercise2);
                        return;
                    }
                }
                if (m_btNxt.getText().equals("结束")) {
                    // After the last exercise of the last word, the finish screen is shown.
                    m_act.m_navController.navigate(R.id.id_wordfinish);
                    return;
                }
            }
        }
    }
}
