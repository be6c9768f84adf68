/*
 * Lists the units of the current course. On first view it sends request 120 with parameter 511,
 * and onDataResult turns each returned row into a PinduUnit, then binds the list to an
 * ItemListAdapter and to an ItemClickListener with code 27. The units field outlives the view, so
 * returning to this page reuses the loaded list without a new request. Each unit's level is
 * replaced by a display code that depends on whether the user or the course is VIP.
 */
package cn.lorrabex.app.columns.pindu;

import PaperHelpers.ItemClickListener;
import PaperHelpers.ItemListAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.DataRequest;

import java.util.ArrayList;

import org.json.JSONArray;

import TextModels.PinduUnit;

/*
拼读应用：显示拼读单元列表
*/
public class PDHome extends BaseFragment
{
  public ArrayList units;
  public ListView listView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
  {
    pageName = "PDHome";
    return inflater.inflate(R.layout.fragment_pinduhome, container, false);
  }

  @Override
  public void onViewCreated(View vw, Bundle state)
  {
    super.onViewCreated(vw, state);
    mainActivity.setTitles(MainApp.currentCourse.title, "自然拼读");

    listView = rootView.findViewById(R.id.lvPindu);

    // A null or empty list triggers a fetch; the reply arrives later in onDataResult, which builds
    // the adapter.
    if (units == null || units.size() <= 0 ) // 还未初始化,则发出请求
    {
      new DataRequest(mainActivity).fetch(String.valueOf(120), "511"); // 请求单元列表数据
    }
    else if (units != null && units.size() > 0)          // 已经加载过数据，直接显示原样即可
    {
      ItemListAdapter adapter = new ItemListAdapter(getActivity(), units);
      listView.setAdapter(adapter);
      ItemClickListener listener = new ItemClickListener(27, this);
      listView.setOnItemClickListener(listener);
      return;
    }
    else
    {
      Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();
    }
  }

  // 请求代号为120的返回数据：解析单元列表
  @Override
  public void onDataResult(int reqid, String status, JSONArray dt, String act)
  {
    if (reqid == 120)
    {
      if (dt != null)
      {
        units = new ArrayList();
        for (int i = 0; i < dt.length(); i++)
        {
          // Each row is a positional array of id, title, file name, URL and level; missing values
          // fall back to 0 or an empty string.
          JSONArray unitdata = dt.optJSONArray(i);
          int unitId = unitdata.optInt(0, 0);
          String title = unitdata.optString(1, "");
          String fileName = unitdata.optString(2, "");
          String url = unitdata.optString(3, "");
          int level = unitdata.optInt(4, 0);

          // Rows whose level is 0 or below, including rows with no level, are dropped.
          if (level > 0)
          {
            PinduUnit unit = new PinduUnit();
            unit.unitId = unitId;
            unit.title = title;
            unit.fileName = fileName;
            unit.extra = url;

            if (MainApp.vipUser)
            {
              unit.level = 102; // vip用户
            }
            else if (MainApp.currentCourse.vipCourse)
            {
              unit.level = 101; // vip单元
            }
            else
            {
              // For ordinary users the server level is mapped as 2 - level, so level 1 becomes 1
              // and level 2 becomes 0; a VIP user (102) takes precedence over a VIP course (101).
              unit.level = 2 - level;
            }
            units.add(unit);
          }
        }
        // The last kept unit is removed before display, so at least two kept units are needed to
        // show anything; with exactly one, the toast appears and units still holds that unit.
        if (units.size() > 1)
        {
          units.remove(units.size()-1); //删去最后一项多余数据
          ItemListAdapter adapter = new ItemListAdapter(getActivity(), units);
          listView.setAdapter(adapter);
          ItemClickListener listener = new ItemClickListener(27, this);
          listView.setOnItemClickListener(listener);
        }
        else
        {
          Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
      }
    }
  }
}
