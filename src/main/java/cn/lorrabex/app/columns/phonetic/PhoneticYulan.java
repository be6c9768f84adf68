/*
 * Plays the introduction video from AppConfig.videoPath in a VideoView with a standard
 * MediaController. The continue button, the play icon and video completion are wired to listener
 * objects that receive this fragment, and completion uses code 16. The view fields are public so
 * those listeners can reach the frame, loading ring, play icon and layout; they are only filled in
 * onViewCreated and are null before it runs.
 */
package cn.lorrabex.app.columns.phonetic;

import PaperHelpers.CompletionListener;

import config.AppConfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import cn.lorrabex.app.R;
import cn.lorrabex.app.utilitis.BaseFragment;

import listeners.ContinueListener;
import listeners.PlayClickListener;

public class PhoneticYulan extends BaseFragment
{
  public FrameLayout videoFrame;   // 视频框层
  public ProgressBar loadingBar;   // 进度环
  public VideoView videoView;      // 视频控件
  public MediaController mediaController;
  public ImageView playIcon;
  public RelativeLayout hyLayout;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
  {
    pageName = "PhoneticYulan";
    return inflater.inflate(R.layout.fragment_phoneticyulan, container, false);
  }

  @Override
  public void onViewCreated(View vw, Bundle state)
  {
    super.onViewCreated(vw, state);
    mainActivity.setTitles("国际音标", "国际音标介绍");
    videoFrame = rootView.findViewById(R.id.flVideo);
    loadingBar = rootView.findViewById(R.id.pbLoading);  // 获得进度环
    videoView = rootView.findViewById(R.id.video_view);

    final Button cnBT = rootView.findViewById(R.id.continue_bt);
    playIcon=rootView.findViewById(R.id.play_iv);
    hyLayout=rootView.findViewById(R.id.hy_rl);

    // 设置播放控制器
    mediaController = new MediaController(mainActivity);
    // The controller must be anchored so it has a view to place its playback bar against.
    mediaController.setAnchorView(videoView); // 把媒体控制器锚定到一个view
    videoView.setMediaController(mediaController);

    // 设置播放源
    videoView.setVideoPath(AppConfig.videoPath);

    // 播放完成后事件
    videoView.setOnCompletionListener(new CompletionListener(16,this));

    // 继续按钮
    cnBT.setOnClickListener(new ContinueListener(this));

    // 设置播放按钮
    playIcon.setOnClickListener(new PlayClickListener(this));

  }
}
