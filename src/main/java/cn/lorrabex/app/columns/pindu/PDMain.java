/*
 * Shows a grid of letter combinations for the current lesson and plays the video of the selected
 * one. onViewCreated sets up the views and the player and sends request 136 with the lesson id.
 * onDataResult builds LetterItem rows, binds them to a DtTextAdapter with click code 28, and plays
 * the first item. playItem chooses a local file or a proxied URL, records the item as studied in
 * shared preferences, and restarts the video. The playback position is saved on pause and on a
 * result for request 11, and it is restored on resume once an item has been selected.
 */
package cn.lorrabex.app.columns.pindu;

import PaperHelpers.DtTextAdapter;
import PaperHelpers.CompletionListener;
import PaperHelpers.AppUtil;
import PaperHelpers.PreparedHandler;
import PaperHelpers.ItemClickListener;

import config.AppConfig;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.utilitis.AutoRowHeightGridView;
import cn.lorrabex.app.utilitis.DataRequest;
import cn.lorrabex.app.utilitis.BaseFragment;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import controls.ButtonClickListener;

import TextModels.LetterItem;

import dialogs.VipDialog;

public class PDMain extends BaseFragment
{
  /**
   * Set at the very start of playItem, before the VIP check; onResume only restarts playback when
   * this is not -1.
   */
  public int selectedIndex=-1; // 当前选中项索引，-1 表示未选中
  public TextView titleText;
  public ProgressBar loadingBar;
  /**
   * Position in milliseconds; written by onPause and by onActivityResult for request 11, and read
   * by onResume.
   */
  public int savedPosition=0;

  public AutoRowHeightGridView gridView;

  public DtTextAdapter gridAdapter;
  public ArrayList items;
  public VideoView videoView;
  public MediaController mediaController;
  public String videoPath;

  public String currentLetter;
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
  {
    pageName = "PDMain";
    return inflater.inflate(R.layout.fragment_letterinduction, container, false);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Pausing before reading the position makes the saved value match where playback stopped.
    videoView.pause();
    savedPosition = videoView.getCurrentPosition();
  }
  @Override
  public void onResume()
  {
    super.onResume();
    // Resumes only after data has loaded and an item has been chosen; before that there is no
    // source to seek in.
    if (videoView != null && selectedIndex != -1 && items != null)
    {
      videoView.seekTo(savedPosition);
      videoView.start();
    }
  }

  @Override
  public void onViewCreated(View vw, Bundle state)
  {
    super.onViewCreated(vw, state);
    mainActivity.setTitles("自然拼读", AppConfig.pageTitle);

    titleText = rootView.findViewById(R.id.tt_tv);        // 字母的显示
    videoView = rootView.findViewById(R.id.video_view);   // 视频控件
    final Button qpBT = rootView.findViewById(R.id.qp_bt);
    gridView = rootView.findViewById(R.id.gridView);

    loadingBar = rootView.findViewById(R.id.pbLoading);

    mainActivity.setTitles(null, AppConfig.pageTitle); // 标题设置

    // The grid is filled only when this reply reaches onDataResult; until then items stays null.
    new DataRequest(mainActivity).fetchData(String.valueOf( 136), String.valueOf(AppConfig.lessonId));

    // 设置播放控制器
    mediaController = new MediaController(mainActivity);
    mediaController.setAnchorView(videoView); // 把媒体控制器锚定到一个view
    videoView.setMediaController(mediaController);

    // 已就绪的逻辑
    videoView.setOnPreparedListener(new PreparedHandler(17,this));

    // 播放完成后事件
    videoView.setOnCompletionListener(new CompletionListener(17,this));

    qpBT.setOnClickListener(new ButtonClickListener(this));
  }

  @Override
  public void onDataResult(int reqid, String status, JSONArray dt, String act)
  {
    if (reqid == 136) // 请求代号136：字母组合列表
    {
      if (dt != null)
      {
        items = new ArrayList<LetterItem>();
        for (int i = 0; i < dt.length(); i++)
        {
          LetterItem item = new LetterItem();
          // Only positions 1, 8 and 9 go into the item: the title, the local file name and the
          // URL.
          JSONArray unitdata = dt.optJSONArray(i);
          int id = unitdata.optInt(0, 0);
          String title = unitdata.optString(1, "");
          String jianjie = unitdata.optString(2, "");
          String konwledge = unitdata.optString(3, "");
          String ability = unitdata.optString(4, "");
          String activity = unitdata.optString(5, "");
          String vocabulary = unitdata.optString(6, "");
          String ggxx = unitdata.optString(7, "");
          String fileName = unitdata.optString(8, "");
          String url = unitdata.optString(9, "");
          String music = unitdata.optString(10, "");
          String video = unitdata.optString(11, "");
          String szlj = unitdata.optString(12, "");
          String note = unitdata.optString(13, "");

          item.title = title; // 字母
          item.fileName = fileName; // 本地文件名
          item.url = url; // 网络地址
          String text = jianjie.replace("|","\r\n");

          // The size is read before the add, so each index equals the item's position in the list,
          // starting at 0.
          item.index = items.size(); // 索引
          items.add(item);
        }

        // An empty reply leaves the grid without an adapter, and nothing plays.
        if(items.size() > 0)
        {
          ((LetterItem)items.get(0)).selected = true;
          gridAdapter = new DtTextAdapter(this, mainActivity, items);
          gridView.setAdapter(gridAdapter);

          ItemClickListener listener = new ItemClickListener(28, this);
          gridView.setOnItemClickListener(listener);
          playItem(0);
        }
      }
    }
  }
  public void playItem(int index)
  {
    selectedIndex = index;
    // Indexes 0 to 2 are free. From index 3 on, an item plays only for a VIP course or a VIP user;
    // otherwise a VipDialog is shown, and the selection flags and the current video are left
    // unchanged.
    if(index >= 3 && !MainApp.currentCourse.vipCourse && !MainApp.vipUser)
    {
      VipDialog vipDialog = new VipDialog(mainActivity);
      vipDialog.show();
      return; // 非VIP不播放
    }
    LetterItem letter = (LetterItem)items.get(index);
    titleText.setText(letter.title);
    currentLetter=letter.title;

    // 记录: 学习了字母组合XXX
    SharedPreferences.Editor spEdit = AppUtil.openEditor(mainActivity, "WSKidsFiles", Context.MODE_PRIVATE);
    spEdit.putString("ItemStudied" + mainActivity.userId, "您学习了字母组合“" + currentLetter + "”");
    spEdit.apply();

    // For example, course id 5 and file a.mp4 give basePath + "5_a.mp4".
    videoPath = MainApp.basePath + MainApp.currentCourse.id + "_" + letter.fileName;
    File vfile = new File(videoPath);

    // A missing or zero-length file counts as absent, so the video is streamed through the proxy
    // instead, with the file name appended to the URL as a parameter.
    if(!vfile.exists() || vfile.length()  <= 0) // 不存在或者为0, 则从网络加载视频
    {
      videoPath = MainApp.getProxyServer().getProxyUrl(letter.url + "&filename=" + letter.fileName); // 使用代理服务器
    }

    // 把列表中的第index个设为true,其它的一律为false
    for (int i = 0; i< items.size(); i++)
    {
      LetterItem it = (LetterItem)items.get(i);
      it.selected = i == selectedIndex;
    }

    // Pauses the current clip before its source is replaced.
    if(videoView.isPlaying())
    {
      videoView.pause();
    }
    // The ring is only shown here; this class never hides it.
    loadingBar.setVisibility(View.VISIBLE); // 显示进度环

    videoView.setVideoPath(videoPath);      //传入播放源
    videoView.start();

    gridAdapter.notifyDataSetChanged(); //通知更新GridView
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // For request 11, the result code carries a playback position rather than a status, and
    // onResume seeks to it.
    if (requestCode ==11) // 返回的结果码作为播放位置保存
    {
      savedPosition = resultCode;
    }
  }
}
