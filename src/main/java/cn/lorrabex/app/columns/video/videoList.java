/*
 * Shows the videos of the book's current unit in a list and opens id_videomain for the one tapped.
 * The unit comes from MainApp.m_Book.m_CurrentUnit when the fragment is constructed. Its
 * m_datalist also serves as a cache: onViewCreated binds it directly when it has rows. Otherwise
 * onViewCreated shows a waiting popup and starts a request whose reply reaches doAPIResult, which
 * turns each reply row into a map, appends it and binds the list. UnitDataAdapter draws lock and
 * free markers from each row's UserType, and OnUnitItemClickListener either stores the chosen
 * index and navigates or shows BeforeMain.
 */
package cn.lorrabex.app.columns.video;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.lorrabex.app.BeforeMain;
import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.userdata.BookInfo;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.MathTools;

import java.util.HashMap;

import org.json.JSONArray;

public class videoList extends BaseFragment {
    private ListView m_lvUnit;

    /**
     * Read once, when the fragment object is constructed, so m_CurrentUnit must already point at
     * the wanted unit by then; videoUnit's click listener sets it before navigating here. Every
     * method below reads and writes this shared unit object through the same reference.
     */
    private final BookInfo.UnitInfo curunit = MainApp.m_Book.m_CurrentUnit;

    @Override
    public void doAPIResult(int apptype, String message, JSONArray arr, String sz_errMsg, byte[] data) {

        // Only replies tagged 80, the code passed to HttpAsyncTask in onViewCreated, are handled;
        // any other result returns at once without touching the waiting popup.
        if (apptype != 80)
            return;

        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // Each element is itself an array read by position: id, name, file name, URL,
                // media type, script, part and sub-name; missing or mistyped fields fall back to 0
                // or an empty string through optInt and optString.
                JSONArray section = arr.optJSONArray(i);
                int mediaid = section.optInt(0,0);
                String videoName = section.optString(1,"");
                String filename =section.optString(2,"");
                String fileurl = section.optString(3,"");
                int mediatype = section.optInt(4, 0);
                String script = section.optString(5,"");
                int part =section.optInt(6,0);
                String subname =section.optString(7,"");

                // Access level per row, checked in order: the m_ifcheck flag gives 102, an
                // activated book 101, otherwise rows before freecount stay at 1 and the rest
                // become 0. With freecount 2 and three rows, i = 0 and 1 get 1 and i = 2 gets 0,
                // which the binder draws as locked and the click listener refuses.
                int UserType = 1;
                if (MainApp.m_ifcheck) {
                    UserType = 102;
                } else if (MainApp.m_Book.m_actived) {
                    UserType = 101;
                } else if (i >= curunit.freecount) UserType = 0;

                HashMap<String, Object> sectionData = new HashMap<String, Object>();
                sectionData.put("VideoID", mediaid);
                sectionData.put("VideoName", videoName);
                sectionData.put("SubName",subname);
                sectionData.put("FileName", filename);
                sectionData.put("FileURL", fileurl);
                sectionData.put("MediaType", mediatype);
                sectionData.put("UserType", UserType);
                sectionData.put("Script", script);
                sectionData.put("Part", part);

                // Rows are appended in reply order, so a list position equals the index later
                // stored as StudyingIndex.
                curunit.m_datalist.add(sectionData);
            }
            addListView();
        }

        // Dismissed whether or not the reply carried rows, so a reply with no array still clears
        // the waiting popup.
        if (pop_WaitWindow != null) {
            pop_WaitWindow.dismiss();
            pop_WaitWindow = null;
        }
    }

    private  void addListView() {
        // UserType is bound to the row container and VideoName and SubName to the two text views;
        // the key and id arrays pair up by index, so they must keep the same length and order.
        SimpleAdapter listitemAdapter = new SimpleAdapter(
                m_act, curunit.m_datalist,
                R.layout.item_section,
                new String[]{"UserType", "VideoName","SubName"},
                new int[]{R.id.rlSection, R.id.tvSectionName,R.id.tvSubName});

        // SimpleAdapter's default binding cannot apply an Integer to a RelativeLayout, so this
        // binder turns UserType into background, lock and free-tag visibility.
        listitemAdapter.setViewBinder(new UnitDataAdapter());

        m_lvUnit.setAdapter(listitemAdapter);
        OnUnitItemClickListener unitclick = new OnUnitItemClickListener();
        m_lvUnit.setOnItemClickListener(unitclick);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setNavPara("VideoList", R.layout.fragment_videolist);
        return  inflater.inflate(R.layout.fragment_videolist,container,false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pop_WaitWindow !=null) {
            pop_WaitWindow.dismiss();
            pop_WaitWindow = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Without a current unit nothing is set up: super.onViewCreated is skipped and only a
        // toast is shown, so the list view is never looked up.
        if (curunit==null) {
            Toast.makeText(getActivity(),"单元信息出错。", Toast.LENGTH_LONG).show();
            return;
        }
        super.onViewCreated(view,savedInstanceState);

        m_act.m_tvSubBarTitle.setText(curunit.unitname);

        m_lvUnit =  vroot.findViewById(R.id.lvSectionlist);

        // A filled m_datalist from an earlier visit is bound directly, with no request and no
        // popup.
        if (curunit.m_datalist != null && curunit.m_datalist.size() > 0)
        {
            addListView();
        } else {
            // The focusable popup stays centred over the window until doAPIResult or onDestroyView
            // dismisses it.
            pop_WaitWindow = new PopupWindow();
            pop_WaitWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            pop_WaitWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            pop_WaitWindow.setFocusable(true);
            View v = View.inflate(getActivity(),R.layout.popwindow_waiting,null);
            pop_WaitWindow.setContentView(v);
            pop_WaitWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER,0,0);
            HashMap<String, String> params = new HashMap<>();
            params.put("bookid",String.valueOf(MainApp.m_Book.m_BookID));
            params.put("unitid", String.valueOf(curunit._id));
            params.put("videoonly","0");
            params.put("mediatype","-1");
            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(
                    "https://service.example/v2/Lesson/videolist", 80, params, m_act);
            httpAsyncTask.executeOnExecutor(FULL_TASK_EXECUTOR);
        }
    }

    public class OnUnitItemClickListener implements ListView.OnItemClickListener {
        private OnUnitItemClickListener() { }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows are the HashMaps built in doAPIResult.
            HashMap<String,Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
            if (item == null) return;

            // UserType is read through its string form with a default of 0, so a missing or
            // non-numeric value counts as locked.
            int nt =  MathTools.strtointdef(String.valueOf(item.get("UserType")),0);
            if (nt > 0) {
                m_act.PlayClick();

                // The index is stored on the shared unit before navigating, so it is already in
                // place when id_videomain opens.
                curunit.StudyingIndex = position;
                m_act.m_navController.navigate(R.id.id_videomain);
            } else {
                new BeforeMain(m_act).Show();
            }
        }
    }

    public static class UnitDataAdapter implements SimpleAdapter.ViewBinder {
        private UnitDataAdapter() { }

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // String data (VideoName, SubName) is set as text; returning true tells SimpleAdapter
            // the view is handled.
            if (( view instanceof TextView) &&  (data instanceof String)){
                ((TextView) view).setText((String) data);
                return  true;
            } else if ((view instanceof RelativeLayout) && (data instanceof Integer)){
                RelativeLayout rlSection = (RelativeLayout) view;
                int nUserType = (Integer) data;
                ImageView ivLock = rlSection.findViewById(R.id.ivLock);
                TextView tvFree = rlSection.findViewById(R.id.tvFree);

                // UserType 0 gives a dark background, a visible lock and a hidden free tag; 1 to
                // 99 gives the normal background, no lock and a visible free tag; 100 and above
                // gives the normal background with neither lock nor free tag, since only the
                // below-100 branch returns early.
                if (nUserType == 0) {
                    rlSection.setBackgroundColor(MainApp.getInstance().getResources().getColor(R.color.colorPrimaryDark));
                    ivLock.setVisibility(View.VISIBLE);
                } else {
                    rlSection.setBackgroundColor(MainApp.getInstance().getResources().getColor(R.color.colorPrimary));
                    ivLock.setVisibility(View.GONE);
                    if (nUserType < 100) {
                        tvFree.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                tvFree.setVisibility(View.GONE);
                return true;
            }
            // Any other pairing of view and data falls back to SimpleAdapter's own binding.
            return false;
        }
    }
}
