/*
 * Shows the phonetic sentences of the first lesson group in AppConfig.lessonGroups, keeping only
 * those whose type is 3, and hands row clicks to an ItemClickListener built with code 26 and this
 * fragment. The public player field is released in onDestroyView, so any audio played through it
 * must be stored on this fragment. When no lesson groups are loaded, a toast is shown and the page
 * navigates back to the phonetic exercise screen.
 */
package cn.lorrabex.app.columns.phonetic;

import PaperHelpers.ItemClickListener;
import PaperHelpers.ItemListAdapter;

import config.AppConfig;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.lorrabex.app.R;
import cn.lorrabex.app.utilitis.BaseFragment;

import java.util.ArrayList;

import listeners.BackHomeListener;

import TextModels.LessonGroup;
import TextModels.PhoneticSentence;

public class PhoneticSayfast extends BaseFragment
{
  /**
   * Public so outside code can set it; onDestroyView stops it only while it is playing, then
   * releases it and sets it to null so the next view starts without a player.
   */
  public MediaPlayer player;
  public ImageView imageView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
  {
    pageName = "PhoneticSayfast";
    return inflater.inflate(R.layout.fragment_phoneticsayfast, container, false);
  }

  /**
   * 视图销毁时，停止音频播放
   */
  @Override
  public void onDestroyView()
  {
    super.onDestroyView();

    // 停止播放并释放资源
    if (player != null)
    {
      if (player.isPlaying())
      {
        player.stop();
      }
      player.release();
      player = null;
    }
  }

  @Override
  public void onViewCreated(View vw, Bundle state)
  {
    super.onViewCreated(vw, state);
    mainActivity.setTitles("国际音标", "看谁说的快");

    final Button cnBT = rootView.findViewById(R.id.continue_bt);
    final ListView listView = rootView.findViewById(R.id.listview);

    ArrayList<LessonGroup> lessonGroups = AppConfig.lessonGroups;
    ArrayList<PhoneticSentence> sentences=new ArrayList<>();
    // A null or empty group list means the data was never set up, and the else branch leaves this
    // page.
    if (lessonGroups != null && lessonGroups.size() > 0)
    {

      LessonGroup lessonGroup = lessonGroups.get(0); // 当前只加载第一个
      if (lessonGroup.sentences != null && lessonGroup.sentences.size() > 0)
      {
        for (int i = 0; i < lessonGroup.sentences.size(); i++)
        {
          PhoneticSentence sentence = lessonGroup.sentences.get(i);
          // Only type 3 sentences are listed; if none match, the adapter gets an empty list and no
          // toast is shown.
          if(sentence.type==3)sentences.add(sentence);
        }
      }

      // 绑定listView的适配器
      ItemListAdapter adapter = new ItemListAdapter(2);
      adapter.items = sentences;
      adapter.inflater = LayoutInflater.from(mainActivity);
      listView.setAdapter(adapter);

      // 绑定列表点击事件
      ItemClickListener listener = new ItemClickListener(26, this);
      listView.setOnItemClickListener(listener);
    }
    else
    {
      Toast.makeText(mainActivity, "数据初始化失败", Toast.LENGTH_SHORT).show();
      mainActivity.navController.navigate(R.id.id_phoneticexercise);
    }
    // The button is set up on both branches, including after navigation away has been requested.
    cnBT.setText("回到主页");
    cnBT.setOnClickListener(new BackHomeListener(this));

  }
}
