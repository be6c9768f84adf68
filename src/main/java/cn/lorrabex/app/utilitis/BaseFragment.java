/*
 * Serves as the base fragment for pages hosted by MainActivity. setNavPara stores the page name
 * and layout id before the view is created, onCreate caches the host activity, and onCreateView
 * inflates the stored layout. onViewCreated makes this fragment the activity's current one, resets
 * its back-press counter and refreshes the menu. The navigation helpers call the activity's
 * NavController. Three static executors are created once, when the class loads.
 */
package cn.lorrabex.app.utilitis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.lorrabex.app.MainActivity;
import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class BaseFragment extends Fragment {
    /**
     * These pools are static, so every fragment shares them and they outlive any single fragment;
     * all three are assigned in the static block at the end.
     */
    public static ExecutorService SINGLE_TASK_EXECUTOR;
    public static ExecutorService LIMITED_TASK_EXECUTOR;
    public static ExecutorService FULL_TASK_EXECUTOR;


    /**
     * BaseActivity.onKeyDown compares this with "HOME" to choose between the exit counter and
     * navigating up.
     */
    public String m_name;
    /**
     * Holds the layout resource inflated by onCreateView, so setNavPara has to be called before
     * the view is created.
     */
    private int m_fragmentid;
    /**
     * While this popup is showing, BaseActivity.onKeyDown swallows back; BaseActivity.onFinish
     * dismisses it when the reply code is nonzero.
     */
    public PopupWindow pop_WaitWindow;
    public BaseFragment() {

    }
    public MainActivity m_act;
    public View vroot;


    /**
     * 设置 Fragment 要导航的页面
     */
    public void setNavPara(String p_name,int p_fragmentid){
        m_name = p_name;
        m_fragmentid = p_fragmentid;
    }

    // 切换到封面页
    public void goHome() {
        m_act.m_navController.navigate(R.id.id_home);
    }
    // 切换到书本列表页
    public void goSelectBook() {
        // 当前书本为 137 时不切换到该页
        if (MainApp.m_Book.m_BookID != 137) {
            m_act.m_navController.navigate(R.id.id_selectBook);
        }
    }
    // 切换到购买页
    public void goBuy() {
        m_act.m_navController.navigate(R.id.id_goBuy);
    }

    /**
     * 保存所属的 MainActivity
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be MainActivity; any other host throws a
        // ClassCastException here.
        m_act = (MainActivity) getActivity();
    }

    /**
     * 按 setNavPara 设置的布局 id 加载视图
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(m_fragmentid, container, false);
    }
    // 在 onCreateView() 中布局加载完之后就会调用
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        vroot = getView();

        // 动态更改底部菜单状态
        m_act.m_CurFragment = this;
        // The counter is reset so that back presses made on an earlier page do not count toward
        // exiting.
        m_act.m_pressed = 0;
        m_act.setMenuItem();
    }

    // 用于类似JS的回调函数
    public void doAPIResult(int nRetCode, String strMsg, JSONArray resultArray, String sz_errMsg, byte[] databuffer){

    }

    // 激活ImageView
    public void LightImageView(ImageView p_View) {
        if (p_View == null) {
            return;
        }
        if (!p_View.isEnabled()) {
            return;
        }
        // The view's tag is expected to hold a file path; a tag such as "a" (shorter than 3
        // characters) is ignored, and level 1 is set only for an existing, non-empty regular file,
        // otherwise the level is left as it was.
        String fn = (String) p_View.getTag();
        if (fn == null || fn.length() < 3) {
            return ;
        }
        File imagefile = new File(fn);
        if (imagefile.exists()){
            if (imagefile.isFile() && imagefile.length() > 0) {
                p_View.setImageLevel(1);
            }
        }
    }

    static {
        // The single-thread executor runs its tasks one after another in order; the fixed pool
        // runs at most 7 at once, and the cached pool grows to match demand.
        SINGLE_TASK_EXECUTOR = Executors.newSingleThreadExecutor();//单任务线程池
        LIMITED_TASK_EXECUTOR = Executors.newFixedThreadPool(7);//固定线程池
        FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();//不限定
    }
}
