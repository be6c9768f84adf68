/*
 * Shows the end-of-unit result screen for the unit that is current in MainApp.m_Book when this
 * fragment object is constructed: the title, right rate, wrong count, an animated pass image and a
 * five-row grid of read, write, use and total shield icons. onViewCreated binds the views and
 * starts a TimeCount timer. Each tick lights the next shield row from that unit's per-row scores
 * and plays a success sound, and the timer's finish lights every row without sound. A popup menu
 * of the unit's words reopens the word screen at a chosen word, and the two buttons either move
 * the shared study position to the next unit or go home.
 */
package cn.lorrabex.app.columns.danci;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.userdata.BookInfo;
import cn.lorrabex.app.userdata.WordData;
import cn.lorrabex.app.utilitis.BaseFragment;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/*
* 每个单元学习完成后的页面
* 包括显示学习结果和准备好单词供快速复习
* */


public class WordFinish extends BaseFragment {

    /**
     * Row n of each icon group mirrors the unit's ReadScoren, WriteScoren, UseScoren and
     * TotalScoren fields, n from 1 to 5.
     */
    private ImageView m_ivRead1,m_ivRead2, m_ivRead3,m_ivRead4,m_ivRead5;
    private ImageView m_ivWrite1,m_ivWrite2, m_ivWrite3,m_ivWrite4,m_ivWrite5;
    private ImageView m_ivUse1,m_ivUse2, m_ivUse3,m_ivUse4,m_ivUse5;
    private ImageView m_ivTotal1, m_ivTotal2,m_ivTotal3,m_ivTotal4,m_ivTotal5;

    private TimeCount m_timeplayCount;
    /**
     * Counts timer ticks so that each tick reveals the next shield row, starting from row 1.
     */
    private int m_tickCount;

    private Button m_btPre, m_btNxt;
    /**
     * Read once in the field initializer, so MainApp.m_Book.m_CurrentUnit must already be set when
     * the fragment object is created; if it is null, the wordlist initializer below throws
     * NullPointerException.
     */
    private final BookInfo.UnitInfo curunit=MainApp.m_Book.m_CurrentUnit;
    private final ArrayList<WordData> wordlist= curunit.m_wordlist;
    /**
     * Lights an icon only when its score is positive and never sets a level back to 0. For
     * example, ReadScore1=0 and UseScore1=3 light only ivUse1. The sound plays at most once per
     * call, and only if at least one of the four scores is positive.
     */
    private void showShield1(boolean playsound){
        int read=0,write=0,use=0,total=0;
        if (curunit.ReadScore1>0)
            read=1;
        if (curunit.WriteScore1>0)
            write=1;
        if (curunit.UseScore1>0)
            use=1;
        if (curunit.TotalScore1>0)
            total=1;

        if (read==1)
            m_ivRead1.setImageLevel(1);
        if (write==1)
            m_ivWrite1.setImageLevel(1);
        if (use==1)
            m_ivUse1.setImageLevel(1);
        if (total==1)
            m_ivTotal1.setImageLevel(1);

        if (playsound)
            if (read==1||write==1||use==1||total==1) {
                m_act.PlaySucess();//显示进度后播放成功提示音
            }
    }
    /**
     * Same rule as showShield1, applied to the row 2 scores and icons.
     */
    private void showShield2(boolean playsound){
        int read=0,write=0,use=0,total=0;

        if (curunit.ReadScore2>0)
            read=1;
        if (curunit.WriteScore2>0)
            write=1;
        if (curunit.UseScore2>0)
            use=1;
        if (curunit.TotalScore2>0)
            total=1;

        if (read==1)
            m_ivRead2.setImageLevel(1);
        if (write==1)
            m_ivWrite2.setImageLevel(1);
        if (use==1)
            m_ivUse2.setImageLevel(1);
        if (total==1)
            m_ivTotal2.setImageLevel(1);

        if (playsound)
            if (read==1||write==1||use==1||total==1) {
                m_act.PlaySucess();//显示进度后播放成功提示音
            }
    }
    /**
     * Same rule as showShield1, applied to the row 3 scores and icons.
     */
    private void showShield3(boolean playsound){
        int read=0,write=0,use=0,total=0;

        if (curunit.ReadScore3>0)
            read=1;
        if (curunit.WriteScore3>0)
            write=1;
        if (curunit.UseScore3>0)
            use=1;
        if (curunit.TotalScore3>0)
            total=1;

        if (read==1)
            m_ivRead3.setImageLevel(1);
        if (write==1)
            m_ivWrite3.setImageLevel(1);
        if (use==1)
            m_ivUse3.setImageLevel(1);
        if (total==1)
            m_ivTotal3.setImageLevel(1);

        if (playsound)
            if (read==1||write==1||use==1||total==1) {
                m_act.PlaySucess();//显示进度后播放成功提示音
            }
    }
    /**
     * Same rule as showShield1, applied to the row 4 scores and icons.
     */
    private void showShield4(boolean playsound){
        int read=0,write=0,use=0,total=0;

        if (curunit.ReadScore4>0)
            read=1;
        if (curunit.WriteScore4>0)
            write=1;
        if (curunit.UseScore4>0)
            use=1;
        if (curunit.TotalScore4>0)
            total=1;

        if (read==1)
            m_ivRead4.setImageLevel(1);
        if (write==1)
            m_ivWrite4.setImageLevel(1);
        if (use==1)
            m_ivUse4.setImageLevel(1);
        if (total==1)
            m_ivTotal4.setImageLevel(1);

        if (playsound)
            if (read==1||write==1||use==1||total==1) {
                m_act.PlaySucess();//显示进度后播放成功提示音
            }
    }
    /**
     * Same rule as showShield1, applied to the row 5 scores and icons.
     */
    private void showShield5(boolean playsound){
        int read=0,write=0,use=0,total=0;

        if (curunit.ReadScore5>0)
            read=1;
        if (curunit.WriteScore5>0)
            write=1;
        if (curunit.UseScore5>0)
            use=1;
        if (curunit.TotalScore5>0)
            total=1;

        if (read==1)
            m_ivRead5.setImageLevel(1);
        if (write==1)
            m_ivWrite5.setImageLevel(1);
        if (use==1)
            m_ivUse5.setImageLevel(1);
        if (total==1)
            m_ivTotal5.setImageLevel(1);

        if (playsound)
            if (read==1||write==1||use==1||total==1) {
                m_act.PlaySucess();//显示进度后播放成功提示音
            }
    }
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Passes this screen's name and layout to the base fragment before inflating the same
        // layout.
        setNavPara("WordFinish",R.layout.fragment_wordfinish);
        return inflater.inflate(R.layout.fragment_wordfinish, container, false);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer is null if the view is torn down before onViewCreated has run; cancelling
        // stops later ticks from touching views of a destroyed screen.
        if (m_timeplayCount != null) {
            m_timeplayCount.cancel();
        }
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A finished unit can leave the index at or past the end, for example 10 in a 10-word
        // list; it is reset to 0 so the next study pass starts from the first word.
        if(curunit.StudyingIndex>=wordlist.size())
            curunit.StudyingIndex =0;

        TextView tvTitle = vroot.findViewById(R.id.tvTitle);
        TextView tvWorden = vroot.findViewById(R.id.tvWorden);
        m_btPre = vroot.findViewById(R.id.btPre);
        m_btNxt = vroot.findViewById(R.id.btNxt);
        TextView tvRightrate = vroot.findViewById(R.id.tvRightrate);
        TextView tvWrongCount = vroot.findViewById(R.id.tvWrongCount);
        m_ivRead1 = vroot.findViewById(R.id.ivRead1);
        m_ivRead2 = vroot.findViewById(R.id.ivRead2);
        m_ivRead3 = vroot.findViewById(R.id.ivRead3);
        m_ivRead4 = vroot.findViewById(R.id.ivRead4);
        m_ivRead5 = vroot.findViewById(R.id.ivRead5);
        m_ivWrite1 = vroot.findViewById(R.id.ivWrite1);
        m_ivWrite2 = vroot.findViewById(R.id.ivWrite2);
        m_ivWrite3 = vroot.findViewById(R.id.ivWrite3);
        m_ivWrite4 = vroot.findViewById(R.id.ivWrite4);
        m_ivWrite5 = vroot.findViewById(R.id.ivWrite5);
        m_ivUse1 = vroot.findViewById(R.id.ivUse1);
        m_ivUse2 = vroot.findViewById(R.id.ivUse2);
        m_ivUse3 = vroot.findViewById(R.id.ivUse3);
        m_ivUse4 = vroot.findViewById(R.id.ivUse4);
        m_ivUse5 = vroot.findViewById(R.id.ivUse5);
        m_ivTotal1 = vroot.findViewById(R.id.ivTotal1);
        m_ivTotal2 = vroot.findViewById(R.id.ivTotal2);
        m_ivTotal3 = vroot.findViewById(R.id.ivTotal3);
        m_ivTotal4 = vroot.findViewById(R.id.ivTotal4);
        m_ivTotal5 = vroot.findViewById(R.id.ivTotal5);
        ImageView ivpass= vroot.findViewById(R.id.ivPass);
        // Glide plays the animated pass drawable, which a plain setImageResource would not
        // animate.
        Glide.with(this).load(R.drawable.animate_pass).into(ivpass);


        vroot.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_act.PlayClick();
                m_act.m_navController.navigate(R.id.id_wordbook);
            }
        });
        vroot.findViewById(R.id.ivMenu).setOnClickListener(new menuShowWords());

        tvTitle.setText(curunit.fullName);
        tvWorden.setText("恭喜完成本单元！");
        tvRightrate.setText(curunit.rightrate);//显示正确率
        tvWrongCount.setText(String.valueOf(curunit.wrongcount));//显示错误次数

        //按钮
        if(MainApp.m_Book.m_Studyingunitlist!=null&&MainApp.m_Book.m_StudyingIndex<MainApp.m_Book.m_Studyingunitlist.size()-1) {
            // Shown only when a later unit exists. With 3 studying units and m_StudyingIndex 1, 1
            // < 2 gives "下一单元"; with index 2, or with no list at all, the label becomes "返回首页".
            m_btNxt.setVisibility(View.VISIBLE);
            m_btNxt.setText("下一单元");
        }
        else
            m_btNxt.setText("返回首页");
        m_btPre.setVisibility(View.VISIBLE);
        // OnButtonClick compares against this exact text, so both places must change together.
        m_btPre.setText("选择单元");
        OnButtonClick lis=new OnButtonClick();
        m_btPre.setOnClickListener(lis);
        m_btNxt.setOnClickListener(lis);

        m_tickCount =0;
        // With a 4200 ms span and an 800 ms interval, about five ticks fall before the finish, one
        // per shield row. onFinish then repaints all rows, so a row whose tick was missed still
        // appears.
        m_timeplayCount = new TimeCount(4200, 800);
        m_timeplayCount.start();

    }
    /**
     * Drives the staggered shield reveal. It relies on the outer fragment's views and on
     * m_tickCount, which onViewCreated resets before calling start.
     */
    public class TimeCount extends CountDownTimer {
        private TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Skips the repaint when the activity is closing or the views are not bound. Only the
            // row 1 icons are checked, as a sign that binding has run.
            if (m_act.isFinishing()||m_ivRead1==null||m_ivWrite1==null||m_ivUse1==null||m_ivTotal1==null)
                return;
            showShield1(false);
            showShield2(false);
            showShield3(false);
            showShield4(false);
            showShield5(false);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            if (m_act.isFinishing()||m_ivRead1==null||m_ivWrite1==null||m_ivUse1==null||m_ivTotal1==null)
                return;
            // Ticks past the fifth match no case and change nothing.
            m_tickCount++;
            switch (m_tickCount) {
                case 1:
                    showShield1(true);
                    break;
                case 2:
                    showShield2(true);
                    break;
                case 3:
                    showShield3(true);
                    break;
                case 4:
                    showShield4(true);
                    break;
                case 5:
                    showShield5(true);
                    break;
            }
        }
    }
    /**
     * Opens a popup that lists every word of the unit in list order; picking one restarts study at
     * that word.
     */
    public class menuShowWords implements View.OnClickListener {

        private menuShowWords(){

        }
        @Override
        public void onClick(View v) {
            // With no word list there is nothing to offer, so no menu and no click sound.
            if (wordlist==null)
                return;
            m_act.PlayClick();
            //创建弹出式菜单对象
            PopupMenu popup = new PopupMenu(m_act, v);//第二个参数是绑定的那个view
            Menu menu=popup.getMenu();

            int i=0;
            for(WordData word:wordlist) {
                // Item ids are the list position plus one, and onMenuItemClick subtracts the one
                // again. For example, the third word (i=2) gets id 3, which maps back to
                // StudyingIndex 2.
                menu.add(Menu.NONE,i+1,i,word.worden);//格式为：组id，唯一id，排序，显示内容
                ++i;
            }

            //绑定菜单项的点击事件
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    m_act.PlayClick();
                    // Sets the unit's position so that the word screen opens on the chosen word
                    // rather than where study last stopped.
                    curunit.StudyingIndex = item.getItemId()-1;
                    m_act.m_navController.navigate(R.id.id_wordmain);
                    return true;
                }
            });
            //显示
            popup.show();
        }
    }

    /**
     * One listener is shared by both buttons, and it tells them apart by view identity; each
     * action is chosen from the label that onViewCreated put on the button.
     */
    public class OnButtonClick implements View.OnClickListener {

        private OnButtonClick(){

        }

        @Override
        public void onClick(View view) {
            if (view==m_btPre){
                m_act.PlayClick();
                // onViewCreated always sets this label, so the guard passes unless the label is
                // changed somewhere else.
                if (!m_btPre.getText().equals("选择单元"))
                    return;
                goHome();
            }
            else if (view==m_btNxt){

                // The click sound for this button plays only inside the chosen branches, so a
                // label matching neither text does nothing silently.
                if (m_btNxt.getText().equals("下一单元")){
                    // The bound is rechecked against the shared list at click time, so the get
                    // call on the next line stays within the list.
                    if(MainApp.m_Book.m_Studyingunitlist!=null&&MainApp.m_Book.m_StudyingIndex<MainApp.m_Book.m_Studyingunitlist.size()-1) {
                        m_act.PlayClick();
                        // Moves the shared study position to the next unit, makes it the
                        // current unit and opens it as its home tile does. This screen's curunit
                        // keeps the unit it was built with.
                        MainApp.m_Book.m_StudyingIndex += 1;
                        MainApp.m_Book.m_CurrentUnit=MainApp.m_Book.m_Studyingunitlist.get(MainApp.m_Book.m_StudyingIndex);
                        // Keeps the activity's function index in step with the new study position.
                        m_act.m_curFunctionIndex=MainApp.m_Book.m_StudyingIndex;
                        m_act.m_navController.navigate(R.id.id_videolist);
                    }
                }
                else if (m_btNxt.getText().equals("返回首页")){
                    // Reached when no later unit existed at view creation, or when the unit list
                    // was null.
                    goHome();
                }

            }

        }

    }

}
