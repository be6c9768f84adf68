/*
 * Searches the current book for songs by text and shows the matches. The query button replaces
 * curunit.m_datalist with an empty list and sends the query, and doAPIResult appends the returned
 * rows, binds them and saves both the query string and the row list to SharedPreferences.
 * onViewCreated reads those saved values back, so reopening the screen shows the last search
 * without a new request. UnitDataAdapter styles each row from its UserType whether it is held as
 * an Integer, String or Double, and OnUnitItemClickListener either opens the purchase dialog or
 * stores the position in curunit.StudyingIndex and navigates to the player.
 */
package cn.lorrabex.app.columns.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.lorrabex.app.BeforeMain;
import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.userdata.BookInfo;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.MathTools;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class findVideo extends BaseFragment {
    /**
     * Read once, when the fragment object is built; this fragment overwrites that unit's
     * m_datalist with search results, either saved ones or fresh ones.
     */
    private final BookInfo.UnitInfo curunit = MainApp.m_Book.m_CurrentUnit;
    private EditText m_edInput;
    private Button m_btClear;
    private View m_vvSplit;
    private ListView m_lvUnit;
    private TextView m_tvTips;
    /**
     * The last query sent, set when the query button fires; it is the string saved alongside the
     * results.
     */
    private String m_Querystring;

    public findVideo() {
    }

    // 0:未购买 1:免费视频
    private void addListView() {
        // The adapter is backed by curunit.m_datalist, so a click position is also an index into
        // that list.
        SimpleAdapter adapter = new SimpleAdapter(m_act, curunit.m_datalist, R.layout.item_section,
                new String[]{"UserType", "VideoName", "SubName"}, new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        adapter.setViewBinder(new UnitDataAdapter());

        m_lvUnit.setAdapter(adapter);
        m_lvUnit.setOnItemClickListener(new OnUnitItemClickListener());
    }

    @Override
    public void doAPIResult(int msgId, String strMsg, JSONArray data, String sz_errMsg, byte[] filedata) {
        // 107 is the id of the search request sent by the query button; unlike the video book
        // reply, data here is the row array itself with no paging header.
        if (msgId == 107) {
            if (data != null) {
                // Rows are appended, not replaced, so the list must be empty before each query;
                // the query button gives the unit a new list before sending.
                for (int i = 0; i < data.length(); i++) {
                    JSONArray row = data.optJSONArray(i);

                    int videoId = row.optInt(0, 0);
                    String videoName = row.optString(1, "");
                    String fileName = row.optString(2, "");
                    String fileUrl = row.optString(3, "");
                    int mediatype = row.optInt(4, 0);
                    String script = row.optString(5, "");
                    int part = row.optInt(6, 0);
                    String subName = row.optString(7, "");

                    // Same rule as the video book list: 102, 101, or 1 for the first freecount
                    // matches and 0 for the rest, so which results are free depends on their
                    // position in this reply; with freecount 2, the third match is locked.
                    int userType;
                    if (MainApp.m_ifcheck) userType = 102;
                    else if (MainApp.m_Book.m_actived) userType = 101;
                    else userType = (i < curunit.freecount) ? 1 : 0;

                    HashMap<String, Object> item = new HashMap<>();
                    // Numeric fields are stored as strings, so the list saved with Gson below
                    // reads back with the same String values; the binder and the click listener
                    // parse them.
                    item.put("VideoID", String.valueOf(videoId));
                    item.put("VideoName", videoName);
                    item.put("SubName", subName);
                    item.put("FileName", fileName);
                    item.put("FileURL", fileUrl);
                    item.put("MediaType", String.valueOf(mediatype));
                    item.put("UserType", String.valueOf(userType));
                    item.put("Script", script);
                    item.put("Part", String.valueOf(part));
                    curunit.m_datalist.add(item);
                }

                if (curunit.m_datalist.size() > 0) {
                    m_tvTips.setVisibility(View.GONE);
                    addListView();
                } else {
                    m_tvTips.setVisibility(View.VISIBLE);
                    m_lvUnit.setAdapter(null);
                }

                // The query and its results are saved together even when there are no matches;
                // apply updates the preferences in memory at once and writes them to disk without
                // blocking this thread.
                SharedPreferences settings = m_act.getApplicationContext().getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("FindSongString", m_Querystring);
                Gson gson = new Gson();
                String jsonstr = gson.toJson(curunit.m_datalist);
                editor.putString("FindSongList", jsonstr);
                editor.apply();
            }

            // A waiting popup, if one is set, closes on any reply with this id, including one with
            // no data.
            if (pop_WaitWindow != null) {
                pop_WaitWindow.dismiss();
                pop_WaitWindow = null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pop_WaitWindow != null) {
            pop_WaitWindow.dismiss();
            pop_WaitWindow = null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setNavPara("FindVideo", R.layout.fragment_findvideo);
        return inflater.inflate(R.layout.fragment_findvideo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View mview, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(mview, savedInstanceState);

        m_act.m_tvSubBarTitle.setText("查找歌曲");

        m_lvUnit = (ListView) vroot.findViewById(R.id.lvSectionlist);
        m_tvTips = (TextView) vroot.findViewById(R.id.tvTips);
        m_btClear = (Button) vroot.findViewById(R.id.btClear);
        m_vvSplit = (View) vroot.findViewById(R.id.vvSplit);
        m_edInput = (EditText) vroot.findViewById(R.id.edInput);
        Button btQuery = (Button) vroot.findViewById(R.id.btQuery);
        m_tvTips.setVisibility(View.GONE);

        // Restores the last search; a stored list replaces curunit.m_datalist, and when nothing is
        // stored the unit's current list stays as it was.
        SharedPreferences sharedPref = m_act.getApplicationContext().getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
        m_Querystring = sharedPref.getString("FindSongString", "");
        String jsonstr = sharedPref.getString("FindSongList", "");
        if (!TextUtils.isEmpty(jsonstr)) {
            Gson gson = new Gson();
            curunit.m_datalist = gson.fromJson(jsonstr, new TypeToken<ArrayList<HashMap<String, Object>>>() {
            }.getType());
        }

        // The list or tip is shown only when a saved query exists, so a stored list without a
        // query is loaded but not displayed.
        if (!TextUtils.isEmpty(m_Querystring)) {
            m_edInput.setText(m_Querystring);
            m_btClear.setVisibility(View.VISIBLE);
            m_vvSplit.setVisibility(View.VISIBLE);

            if (curunit.m_datalist != null && curunit.m_datalist.size() > 0) {
                m_tvTips.setVisibility(View.GONE);
                addListView();
            } else
                m_tvTips.setVisibility(View.VISIBLE);
        } else {
            m_edInput.setText("");
            m_btClear.setVisibility(View.GONE);
            m_vvSplit.setVisibility(View.GONE);
        }

        btQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a non-empty trimmed query is sent; a blank input does nothing.
                m_Querystring = m_edInput.getText().toString().trim();
                if (m_Querystring.length() > 0) {
                    curunit.m_datalist = new ArrayList<>();
                    // 初始化变量
                    HashMap<String, String> params = new HashMap<>();
                    params.put("querystring", m_Querystring);
                    params.put("bookid", String.valueOf(MainApp.m_Book.m_BookID));
                    params.put("videoonly", "0");
                    params.put("mediatype", "-1");

                    HttpAsyncTask httptask = new HttpAsyncTask("https://app.appserver.example/v2/Lesson/findsong",
                            107, params, m_act);
                    httptask.executeOnExecutor(FULL_TASK_EXECUTOR);

                    // The keyboard is hidden only on API 23 and later, and only when some view has
                    // focus.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        InputMethodManager imm = (InputMethodManager) m_act.getSystemService(Context.INPUT_METHOD_SERVICE);    // 从控件所在的窗口中挑出input的token
                        if (imm != null && m_act.getCurrentFocus() != null)
                            imm.hideSoftInputFromWindow(m_act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    m_btClear.setVisibility(View.VISIBLE);
                    m_vvSplit.setVisibility(View.VISIBLE);
                    MainApp.getInstance().showInitialDlg(m_act, 3);
                }
            }
        });

        // Clearing only empties the input and hides the clear button and divider; the shown
        // results and the saved query and list stay until the next search replaces them.
        m_btClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_edInput.setText("");
                m_btClear.setVisibility(View.GONE);
                m_vvSplit.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Only the row layout is handled here; returning false for the text views leaves them to
     * SimpleAdapter's default text binding. UserType 0 gives the dark background and lock, 1 to 99
     * the free label, and 100 or more neither mark.
     */
    public static class UnitDataAdapter implements SimpleAdapter.ViewBinder {
        private UnitDataAdapter() {
            super();
        }

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if (view instanceof RelativeLayout) {
                RelativeLayout rl = (RelativeLayout) view;
                int usertype = 0;
                // Gson reads JSON numbers held in Object values as Double, so all three forms are
                // accepted; any other type leaves usertype at 0 and the row is drawn locked, while
                // a String such as "102" becomes 102 and shows no marks.
                if (data instanceof Integer)
                    usertype = (int) data;
                else if (data instanceof String)
                    usertype = MathTools.strtointdef((String) data, 0);
                else if (data instanceof Double)
                    usertype = ((Double) data).intValue();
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

            // Position indexes curunit.m_datalist, the adapter's backing list, and the index is
            // left on the shared unit before navigating to the player screen.
            curunit.StudyingIndex = position;
            m_act.m_navController.navigate(R.id.id_videomain);
        }
    }
}
