/*
 * Shows the current unit's video list. On the first visit, or when the book is marked for refresh,
 * onViewCreated resets the unit's list, shows a waiting popup and requests the video book.
 * doAPIResult turns each returned row into a map, appends it to curunit.m_datalist and binds that
 * list to the ListView. UnitDataAdapter draws the lock and free marks from each row's UserType,
 * and OnUnitItemClickListener reads the same value to either open the purchase dialog or store the
 * tapped position in curunit.StudyingIndex and navigate to the player. The list is kept on the
 * shared unit object, so a later visit reuses it without a new request.
 */
package cn.lorrabex.app.columns.video;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class favoriteList extends BaseFragment {
    /**
     * Read once, when the fragment object is built, so this fragment keeps the unit that was
     * current then even if MainApp.m_Book.m_CurrentUnit changes later; it can be null, which
     * onViewCreated checks.
     */
    private final BookInfo.UnitInfo curunit = MainApp.m_Book.m_CurrentUnit;
    private ListView m_lvUnit;
    private TextView m_tvTips;

    public favoriteList() {
    }

    // 0:未购买 1:免费视频
    private void addListView() {
        // The adapter is backed directly by curunit.m_datalist, so the position given to the click
        // listener is also the index into that list; UserType is bound to the row layout itself so
        // the binder can style the whole row.
        SimpleAdapter adapter = new SimpleAdapter(m_act, curunit.m_datalist, R.layout.item_section,
                new String[]{"UserType", "VideoName", "SubName"}, new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        adapter.setViewBinder(new UnitDataAdapter());

        m_lvUnit.setAdapter(adapter);
        m_lvUnit.setOnItemClickListener(new OnUnitItemClickListener());
    }

    @Override
    public void doAPIResult(int msgId, String strMsg, JSONArray data, String sz_errMsg, byte[] filedata) {
        // 105 is the id given to the video book request in onViewCreated, and replies with other
        // ids are ignored; the tip is shown first and hidden again only if at least one row ends
        // up in the list.
        if (msgId == 105) {
            m_tvTips.setVisibility(View.VISIBLE);
            if (data != null) {
                // The reply starts with a paging header at indexes 0 to 3 and carries the rows at
                // index 4; rows are read only when both the record count and the page count are
                // positive.
                int PageIndex = data.optInt(0, 0);
                int PageSize = data.optInt(1, 20);
                int ReCount = data.optInt(2, 0);
                int PageCount = data.optInt(3, 0);

                JSONArray rows = data.optJSONArray(4);
                if (rows != null && ReCount > 0 && PageCount > 0) {
                    // Each row is a positional array, and a missing field falls back to 0 or an
                    // empty string.
                    for (int i = 0; i < rows.length(); i++) {
                        JSONArray row = rows.optJSONArray(i);

                        int videoId = row.optInt(0, 0);
                        String videoName = row.optString(1, "");
                        String fileName = row.optString(2, "");
                        String fileUrl = row.optString(3, "");
                        int mediatype = row.optInt(4, 0);
                        String script = row.optString(5, "");
                        int part = row.optInt(6, 0);
                        String subName = row.optString(7, "");
                        String addtime = row.optString(8, "");

                        // UserType decides locking: 102 under m_ifcheck, 101 for an activated
                        // book, otherwise the first freecount rows get 1 (free) and the rest 0
                        // (locked); with freecount 3 and five rows this gives 1, 1, 1, 0, 0.
                        int userType;
                        if (MainApp.m_ifcheck) userType = 102;
                        else if (MainApp.m_Book.m_actived) userType = 101;
                        else userType = (i < curunit.freecount) ? 1 : 0;

                        HashMap<String, Object> item = new HashMap<>();
                        item.put("VideoID", videoId);
                        item.put("VideoName", videoName);
                        item.put("SubName", subName);
                        item.put("FileName", fileName);
                        item.put("FileURL", fileUrl);
                        item.put("MediaType", mediatype);
                        // Stored as an Integer, which is what the binder's RelativeLayout branch
                        // in this fragment requires.
                        item.put("UserType", userType);
                        item.put("Script", script);
                        item.put("Part", part);
                        item.put("AddTime", addtime);
                        curunit.m_datalist.add(item);
                    }
                    // Cleared only after rows were read, so a reply with no rows or a zero count
                    // leaves the flag set and the next visit requests the list again.
                    MainApp.m_Book.m_videobookrefresh = false;
                    if (curunit.m_datalist.size() > 0) {
                        m_tvTips.setVisibility(View.GONE);
                        addListView();
                    }
                }
            }

            // The waiting popup is closed for every reply with this id, including one with no
            // data.
            if (pop_WaitWindow != null) {
                pop_WaitWindow.dismiss();
                pop_WaitWindow = null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes a popup still open when the view goes away before the reply arrives; a later
        // reply then finds it null and skips the dismiss.
        if (pop_WaitWindow != null) {
            pop_WaitWindow.dismiss();
            pop_WaitWindow = null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setNavPara("FavoriteList", R.layout.fragment_videolist);
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Without a unit there is nothing to show; this returns before super.onViewCreated and
        // before any view is looked up.
        if (curunit == null) {
            Toast.makeText(this.getActivity(), "单元信息出错。", Toast.LENGTH_LONG).show();
            return;
        }

        super.onViewCreated(view, savedInstanceState);

        m_act.m_tvSubBarTitle.setText(curunit.unitname);

        m_lvUnit = (ListView) vroot.findViewById(R.id.lvSectionlist);
        m_tvTips = (TextView) vroot.findViewById(R.id.tvTips);
        m_tvTips.setVisibility(View.GONE);

        //如果没有数据，请求获得数据
        ArrayList<HashMap<String, Object>> datalist = curunit.m_datalist;
        // A request is made when the unit has no rows yet or the book is marked for refresh;
        // otherwise the rows already held on the unit are bound at once.
        if ((datalist == null || datalist.size() <= 0) || MainApp.m_Book.m_videobookrefresh) {
            pop_WaitWindow = new PopupWindow();
            pop_WaitWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            pop_WaitWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            pop_WaitWindow.setFocusable(true);

            View waitView = View.inflate(this.getActivity(), R.layout.popwindow_waiting, null);
            pop_WaitWindow.setContentView(waitView);
            pop_WaitWindow.showAtLocation(this.requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // The old list is emptied and replaced by a fresh one, so doAPIResult appends to an
            // empty list rather than on top of earlier rows.
            if (curunit.m_datalist != null) {
                curunit.m_datalist.clear();
                curunit.m_datalist.trimToSize();
                curunit.m_datalist = null;
            }
            curunit.m_datalist = new ArrayList<>();
            // Paging restarts at page 1 together with the new list.
            curunit.StudyingPage = 1;

            HashMap<String, String> params = new HashMap<>();
            params.put("bookid", String.valueOf(MainApp.m_Book.m_BookID));
            params.put("pageindex", "0");
            params.put("pagesize", "0");

            // The reply comes back through doAPIResult under the same id 105.
            HttpAsyncTask httptask = new HttpAsyncTask("https://app.appserver.example/v2/userdata/videobook",
                    105, params, m_act);
            httptask.executeOnExecutor(FULL_TASK_EXECUTOR);
        } else {
            addListView();
        }
    }

    /**
     * Binds the text fields directly and styles the row layout from its Integer UserType: 0 gives
     * the dark background with the lock icon, 1 to 99 the normal background with the free label,
     * and 100 or more (101, 102) the normal background with neither mark. Returning false for any
     * other pairing leaves it to SimpleAdapter's own binding.
     */
    public static class UnitDataAdapter implements SimpleAdapter.ViewBinder {
        private UnitDataAdapter() {
            super();
        }

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if (view instanceof TextView && (data instanceof String)) {
                ((TextView) view).setText((String) data);
                return true;
            } else if (view instanceof RelativeLayout && (data instanceof Integer)) {
                RelativeLayout rl = (RelativeLayout) view;
                int usertype = (Integer) data;
                ImageView iv = (ImageView) rl.findViewById(R.id.ivLock);
                TextView tv = (TextView) rl.findViewById(R.id.tvFree);
                if (usertype == 0) {
                    rl.setBackgroundColor(MainApp.getInstance().getResources().getColor(R.color.colorPrimaryDark));
                    iv.setVisibility(View.VISIBLE);
                } else {
                    rl.setBackgroundColor(MainApp.getInstance().getResources().getColor(R.color.colorPrimary));
                    iv.setVisibility(View.GONE);
                    if (usertype < 100) {
                        tv.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                tv.setVisibility(View.GONE);
                return true;
            }
            return false;
        }
    }

    // 点击每个列表项跳转
    public class OnUnitItemClickListener implements AdapterView.OnItemClickListener {

        private OnUnitItemClickListener() {
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 得到当前需要播放的视频信息，里面包含了路径等信息
            HashMap<String, Object> index = (HashMap<String, Object>) parent.getItemAtPosition(position);
            if (index == null) return;

            //查看是否有权使用
            int IsPayed = MathTools.strtointdef(String.valueOf(index.get("UserType")), 0);
            if (IsPayed <= 0) {
                BeforeMain captureDialog = new BeforeMain(m_act);
                captureDialog.Show();
                return;
            }

            m_act.PlayClick();

            // The tapped row is handed on through the shared unit; because the adapter is backed
            // by curunit.m_datalist, position indexes that list.
            curunit.StudyingIndex = position;
            m_act.m_navController.navigate(R.id.id_videomain);
        }
    }
}
