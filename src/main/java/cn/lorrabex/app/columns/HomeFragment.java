/*
 * Builds the home screen: a banner carousel of ad images stored on the device that advances every
 * five seconds, a grid of song units, and a row of shortcut tiles. Unit data comes from
 * MainApp.m_Book.m_unitlist; when that list is empty it is requested from the server as API call
 * 100. initialFunctions turns the song units into grid rows and fills a parallel
 * m_Studyingunitlist. Every row or tile tap that opens a unit first writes that unit into
 * MainApp.m_Book, so the destination reads it from that shared state. onViewCreated must run
 * first, because it creates m_functionlist and the adapter that the result handler relies on.
 */
package cn.lorrabex.app.columns;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.lorrabex.app.BeforeMain;
import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.userdata.BookInfo;
import cn.lorrabex.app.userdata.UserInfo;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.PagerIndicator;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class HomeFragment extends BaseFragment {
    private ViewPager m_VPlaunch;
    private PagerIndicator m_PIndicator;
    private Handler m_scrollHandler;
    private Runnable m_rScroll;
    private LinearLayout m_llFind,m_llFavorite,m_llWordBook,m_llAI,m_llDictionary;

    public ArrayList<FunctionData> m_functionlist;
    private FunctionAdapter m_functionAdapter;
    private LayoutInflater m_thisInflater;

    public static final int[] itembackgrounds={R.drawable.img_bg_item01,R.drawable.img_bg_item02,R.drawable.img_bg_item03,
                                               R.drawable.img_bg_item04,R.drawable.img_bg_item05,R.drawable.img_bg_item06,
                                               R.drawable.img_bg_item07,R.drawable.img_bg_item08,R.drawable.img_bg_item09,
                                               R.drawable.img_bg_item10,R.drawable.img_bg_item11};

    private RelativeLayout m_rladvs;
    @Override
    public void doAPIResult(int apiid, String retnonce, JSONArray jsonretarr, String stringresult, byte[] byteresult) {
        // Id 100 matches the unit request sent from onViewCreated. A result that arrives before
        // the view has created m_functionlist is dropped. A null array leaves the cached unit list
        // untouched.
        if(apiid==100){
            if(m_functionlist ==null) return ;
            if(jsonretarr!=null) {
                Gson gson = new Gson();
                // Replaces the shared unit list with the parsed array, so later visits to this
                // screen reuse it and do not request it again.
                MainApp.m_Book.m_unitlist = gson.fromJson(jsonretarr.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                }.getType());
                initialFunctions();
            }
        }
    }

    /**
     * Rebuilds the grid rows and m_Studyingunitlist from the shared unit list. It calls size() on
     * that list, so the list must not be null.
     */
    private void initialFunctions(){
        if(MainApp.m_Book.m_unitlist.size()>0) {
            m_functionlist.clear();
            // The grid rows are fully rebuilt, so any extra capacity left from an earlier load is
            // released.
            m_functionlist.trimToSize();
            int ind;

            MainApp.m_Book.m_Studyingunitlist= new ArrayList<>();
            SharedPreferences mysdf = m_act.getApplicationContext().getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
            ind =0;
            for (int i=0;i<MainApp.m_Book.m_unitlist.size();i++){
                BookInfo.UnitInfo tempunit = MainApp.m_Book.m_unitlist.get(i);
                // Only units with is_song above zero become rows. ind counts the kept units, so it
                // is each row's position in m_Studyingunitlist. For example, units [song, other,
                // song] give rows 0 and 1, with studyindex values 0 and 1, pointing at units 0 and
                // 2.
                if(tempunit.is_song>0){
                    // The name and title are joined with a space unless they are equal. For
                    // example, "Unit 1" and "Hello" become "Unit 1 Hello", while "Unit 1" and
                    // "Unit 1" stay "Unit 1".
                    tempunit.fullName = tempunit.unittitle.equals(tempunit.unitname) ? tempunit.unitname : tempunit.unitname + " " + tempunit.unittitle;
                    // Check mode gives 102 and an activated book gives 101. Otherwise the value is
                    // 2 minus is_video, so is_video 1 gives 1 and is_video 0 gives 2.
                    tempunit.userType = MainApp.m_ifcheck ? 102 : (MainApp.m_Book.m_actived ? 101 : (2 - tempunit.is_video));
                    MainApp.m_Book.m_Studyingunitlist.add(tempunit);
                    FunctionData tempFunction = new FunctionData();
                    tempFunction.functitle = tempunit.unitname;
                    tempFunction.funcsubtitle = tempunit.unittitle;
                    // The key uses the row count before this row is added, which equals ind. The
                    // second song row therefore reads "ItemStudied1" from the KCKSFiles
                    // preferences, with a fixed default text when that key is absent.
                    tempFunction.study = mysdf.getString("ItemStudied" + m_functionlist.size(), "您还没开始学习。");
                    tempFunction.navigateid=R.id.id_videolist;
                    tempFunction.studyindex=ind;
                    m_functionlist.add(tempFunction);
                    ind++;
                }
            }
            // The grid is told to redraw only when at least one song unit was found.
            if(m_functionlist.size()>0){
                m_functionAdapter.notifyDataSetChanged();
            }
        }else{
            Toast.makeText(getActivity(), "没有歌曲分组信息。", Toast.LENGTH_LONG).show();
        }
    }

    private List<ImageView> m_iViewList;
    /**
     * One grid row. Its constructor is private, so rows are created only inside the enclosing
     * fragment.
     */
    public static class FunctionData{
        public String functitle;
        public String funcsubtitle;
        public String study;
        public int navigateid;
        public int studyindex;

        private FunctionData(){}
    }
    /**
     * Serves the grid straight from m_functionlist by position. getItem returns null, so callers
     * read rows from the list itself.
     */
    public class FunctionAdapter extends BaseAdapter {
        private FunctionAdapter(){}

        public class functionViewHolder {
            public TextView tvTitle;
            public TextView tvSubtitle;
            public TextView tvStudy;
            public ImageView ivIcon;
        }

        @Override
        public int getCount() {
            return m_functionlist.size();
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
        public View getView(int i, View v, ViewGroup vg) {
            functionViewHolder holder;
            if (v == null) {
                v = m_thisInflater.inflate(R.layout.item_function, vg, false);
                holder = new functionViewHolder();
                holder.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                holder.tvSubtitle = (TextView) v.findViewById(R.id.tvSubtitle);
                holder.tvStudy = (TextView) v.findViewById(R.id.tvStudy);
                holder.ivIcon = (ImageView) v.findViewById(R.id.ivIcon);
                v.setTag(holder);
            } else {
                holder = (functionViewHolder) v.getTag();
            }
            FunctionData fd=m_functionlist.get(i);
            holder.tvTitle.setText(fd.functitle);
            holder.tvSubtitle.setText(fd.funcsubtitle);
            holder.tvStudy.setText(fd.study);
            // Cycles through the 11 backgrounds. For example, position 14 gets the fourth
            // drawable, img_bg_item04.
            int index=i%11;
            holder.tvTitle.setBackgroundResource(itembackgrounds[index]);
            return v;
        }
    }

    /**
     * On a tap, the chosen row is turned into shared study state and the app navigates to the
     * row's destination, which initialFunctions always sets to the video list.
     */
    public class OnFunctionItemClickListener implements AdapterView.OnItemClickListener {
        private OnFunctionItemClickListener(){}

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            FunctionData fd=m_functionlist.get(position);
            if(fd==null)return;
            // A book id of 0 shows the BeforeMain dialog instead of opening the unit.
            if(MainApp.m_Book.m_BookID==0){
                BeforeMain beforeMain=new BeforeMain(m_act);
                beforeMain.Show();
            }else{
                m_act.m_curFunctionIndex =position;
                MainApp.m_Book.m_StudyingIndex=fd.studyindex;
                // studyindex was assigned in the same loop that filled m_Studyingunitlist, so it
                // selects the unit this row was built from.
                MainApp.m_Book.m_CurrentUnit= MainApp.m_Book.m_Studyingunitlist.get(fd.studyindex);
                m_act.PlayClick();
                m_act.m_navController.navigate(fd.navigateid);
            }
        }
    }
    /**
     * Forwards the pager's position and fractional drag offset to the dot indicator, and resets
     * the offset to 0 once a page settles.
     */
    public class BannerChangeListener implements ViewPager.OnPageChangeListener{
        private BannerChangeListener(){}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            m_PIndicator.setCurrent(position,positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            m_PIndicator.setCurrent(position,0);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
    /**
     * Pages are the prebuilt ImageViews in m_iViewList. instantiateItem returns the view itself,
     * which is why isViewFromObject compares by identity.
     */
    public class ImageAdapater extends PagerAdapter{
        private ImageAdapater(){}

        @Override
        public int getCount() {
            return m_iViewList.size();
        }

        @Override
        public boolean isViewFromObject(@Nullable View view, @Nullable Object o) {
            return view==o;
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(m_iViewList.get(position));
            return m_iViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @Nullable Object object) {
            // The page view is removed from the container so that it can be added again when the
            // pager brings the same position back.
            container.removeView(m_iViewList.get(position));
        }

    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for FunctionAdapter.getView, which inflates grid rows later.
        m_thisInflater=inflater;

        setNavPara("HOME", R.layout.fragment_home);

        return super.onCreateView(inflater, container, savedInstanceState);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The scroll runnable reposts itself every five seconds with no end, so it must be removed
        // here or it would keep moving the pager after the view is gone.
        if(m_scrollHandler!=null){
            m_scrollHandler.removeCallbacks(m_rScroll);
        }
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        m_act.m_tvSubBarTitle.setText(MainApp.m_Book.m_GradeSem);
        if(vroot!=null) {
            m_llFind=(LinearLayout)vroot.findViewById(R.id.llFind);
            m_llFavorite=(LinearLayout)vroot.findViewById(R.id.llFavorite);
            m_llWordBook=(LinearLayout)vroot.findViewById(R.id.llWordBook);
            m_llAI=(LinearLayout)vroot.findViewById(R.id.llAI);
            m_llDictionary=(LinearLayout)vroot.findViewById(R.id.llDictionary);
            m_rladvs=(RelativeLayout)vroot.findViewById(R.id.rladvs);
            GridView gvFunctions=(GridView)vroot.findViewById(R.id.gvFunctions);
            // The row list is created here. Until this point doAPIResult ignores unit results.
            m_functionlist=new ArrayList<>();

            gvFunctions.setAdapter(m_functionAdapter=new FunctionAdapter());
            gvFunctions.setOnItemClickListener(new OnFunctionItemClickListener());

        }
        m_iViewList=new ArrayList<>();
        ArrayList<UserInfo.advInfo> al=MainApp.m_User.advList;
        if(al!=null) {
            for(UserInfo.advInfo _tempADI:al){
                // A banner is added only when its advtype is above 100 and its image file exists
                // under the advs folder of the data path. Other entries are skipped without
                // notice.
                if(_tempADI.advtype>100) {
                    String advpath = MainApp.m_Datapath + "/advs/" + _tempADI.advertimg;
                    File adf = new File(advpath);
                    if (adf.exists()) {
                        ImageView miv = new ImageView(m_act);
                        ConstraintLayout.LayoutParams mlp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
                        miv.setLayoutParams(mlp);
                        miv.setScaleType(ImageView.ScaleType.FIT_XY);
                        miv.setImageURI(Uri.fromFile(adf));
                        miv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String lgt=MainApp.m_User.paraList.get("LogTimes");
                                // banners only react outside check mode and after the required number of logins
                                if(MainApp.m_ifcheck || (lgt != null && MainApp.m_User.Logintimes<Integer.parseInt(lgt)))return;
                                // opentype 0 opens advertlink with an ACTION_VIEW intent. opentype
                                // 1 passes it as a package name to the app market screen. Any
                                // other type does nothing, as does a link of three characters or
                                // fewer.
                                if(_tempADI.opentype==0){
                                    if(_tempADI.advertlink.length()>3){
                                        Uri uri = Uri.parse(_tempADI.advertlink);
                                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                                        startActivity(intent);
                                    }
                                }
                                else if(_tempADI.opentype==1){
                                    if(_tempADI.advertlink.length() > 3){
                                        Bundle bundle = new Bundle();
                                        bundle.putString("packagename", _tempADI.advertlink);
                                        m_act.m_navController.navigate(R.id.id_AppMarket, bundle);
                                    }
                                }
                            }
                        });
                        m_iViewList.add(miv);
                    }
                }
            }
        }
        // Final so that the scroll runnable can capture it.
        final int maxPlayCount=m_iViewList.size();
        if(maxPlayCount>0) {
            m_VPlaunch=(ViewPager)vroot.findViewById(R.id.vpBanner);

            m_VPlaunch.setAdapter(new ImageAdapater());
            m_VPlaunch.addOnPageChangeListener(new BannerChangeListener());
            m_VPlaunch.setCurrentItem(0);
            m_PIndicator=(PagerIndicator)view.findViewById(R.id.piBanner);
            m_PIndicator.setCount(maxPlayCount,30);
            m_scrollHandler=new Handler();
            m_rScroll =new Runnable() {
                @Override
                public void run() {
                    // Advances one page and wraps to the first. For example, with 3 banners, page
                    // 2 gives 3, which is at least 3, so the pager returns to page 0.
                    int _nextshow=m_VPlaunch.getCurrentItem()+1;
                    m_VPlaunch.setCurrentItem(_nextshow>=maxPlayCount?0:_nextshow);
                    m_scrollHandler.postDelayed(this,5000);
                }
            };
            // The first advance happens five seconds after the view is created, and each run
            // schedules the next one.
            m_scrollHandler.postDelayed(m_rScroll,5000);
        }else{
            // With no usable banner the whole banner area is hidden, and neither the pager nor the
            // timer is set up.
            m_rladvs.setVisibility(View.GONE);
        }
        // A cached unit list is used directly. Otherwise units are requested for the current book
        // id with market "D", and the result arrives in doAPIResult under id 100.
        if(MainApp.m_Book.m_unitlist!=null && MainApp.m_Book.m_unitlist.size()>0){
            initialFunctions();
        }else{
            HashMap<String, String> hashMapParams = new HashMap<String, String>() ;
            hashMapParams.put("marketid","D");
            hashMapParams.put("bookid",String.valueOf(MainApp.m_Book.m_BookID));
            new HttpAsyncTask(
                    "https://app.songserver.example/v2/bookdata/allunit",
                    100,
                    hashMapParams,
                    m_act).executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
        }
        m_llFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_act.PlayClick();
                // The shared current unit is set before navigating so that the search screen opens
                // on the special find unit.
                MainApp.m_Book.m_CurrentUnit=MainApp.m_Book.m_findSongUnit;
                m_act.m_navController.navigate(R.id.id_findvideo);
            }
        });

        m_llFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_act.PlayClick();
                // As with find, the favorite unit is placed in shared state before the favorite
                // list opens.
                MainApp.m_Book.m_CurrentUnit=MainApp.m_Book.m_favoriteSongUnit;
                m_act.m_navController.navigate(R.id.id_favoritelist);
            }
        });

        // In check mode with an inactive book the word book, AI and dictionary tiles are hidden.
        // Their click listeners are attached only in the other branch.
        if(MainApp.m_ifcheck && !MainApp.m_Book.m_actived){
            m_llWordBook.setVisibility(View.GONE);
            m_llAI.setVisibility(View.GONE);
            m_llDictionary.setVisibility(View.GONE);
        }else{
            m_llWordBook.setVisibility(View.VISIBLE);
            m_llAI.setVisibility(View.VISIBLE);
            m_llDictionary.setVisibility(View.VISIBLE);
            m_llWordBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_act.PlayClick();
                    // The word book screen reads its unit from shared state, as the find and
                    // favorite tiles do. The AI and dictionary tiles below navigate without
                    // setting a unit.
                    MainApp.m_Book.m_CurrentUnit=MainApp.m_Book.m_wordBookUnit;
                    m_act.m_navController.navigate(R.id.id_wordbook);
                }
            });
            m_llAI.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_act.m_navController.navigate(R.id.id_fanyi);
                }
            });
            m_llDictionary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_act.m_navController.navigate(R.id.id_dictionary);
                }
            });

        }
    }
}
