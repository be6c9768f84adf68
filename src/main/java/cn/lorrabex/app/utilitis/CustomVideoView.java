/*
 * Extends VideoView with state flags and hooks. setVideoPath marks the view as preparing; the
 * prepared listener then stores the MediaPlayer and duration, attaches a seek-complete handler
 * that resumes playback, and forwards the event to an optional listener. seekTo skips small jumps
 * and simply starts playback instead. The info and error listeners drive an optional loading
 * ProgressBar and clear the flags, and onMeasure lets fixed sizes set through setMeasure replace
 * the measured ones.
 */
package cn.lorrabex.app.utilitis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {
    public int m_duration;                      // 视频长度
    public int width,height;                    // 视屏尺寸
    /**
     * When true, the next seekTo always does a real seek, and that call clears it.
     */
    public boolean m_finished;                  // 播放完毕
    /**
     * true from a real seekTo until the seek completes or an error occurs.
     */
    public boolean m_seeking;               // 正在定位中
    /**
     * true from creation or setVideoPath until onPrepared or an error.
     */
    public boolean m_preparing;             // 正在准备
    public String  m_fullfilename;          // 视频的全路径
    public MediaPlayer m_player;            // 播放对象
    private  MyMediaController mediaControls;  // 控制器
    private final Context m_context;
    public MediaPlayer.OnPreparedListener m_mylistener; // 自定义事件监听
    private ProgressBar m_pbLoading;

    public CustomVideoView(Context context) {
        super(context);
        m_context = context;
        InitialVideoView();
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;
        InitialVideoView();
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_context = context;
        InitialVideoView();
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        m_context = context;
        InitialVideoView();
    }

    private void InitialVideoView() {
        m_seeking = false;
        m_preparing = true;

        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                if (m_pbLoading!=null)
                    m_pbLoading.setVisibility(GONE);
                // m_player stays null until the first prepare completes.
                m_player = player;
                m_duration = player.getDuration();
                m_preparing = false;
                // 增加定位完成事件
                player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        start();
                        m_seeking = false;
                    }
                });
                // 自定义事件处理
                if (m_mylistener != null) {
                    m_mylistener.onPrepared(m_player);
                }
            }
        });

        setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    // The listener returns true for every info event, including ones it does not
                    // handle.
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START://开始缓存，暂停播放
                        if (m_pbLoading == null)
                            break;
                        m_pbLoading.setVisibility(VISIBLE);
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:  //缓存完成，继续播放
                        // At buffering end, the spinner is hidden only if playback is running.
                        if (mp.isPlaying()){
                            if (m_pbLoading == null)
                                break;
                            m_pbLoading.setVisibility(GONE);
                        }
                        break;
                }
                return true;
            }
        });
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // An error clears both flags; returning false leaves VideoView to apply its own
                // default error handling.
                m_seeking = false;
                m_preparing = false;
                return false;
            }
        });
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures first, then any positive width or height replaces the spec size:
        // setMeasure(640, 0) yields 640 by the spec's height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int tw,th;
        tw = MeasureSpec.getSize(widthMeasureSpec);
        th = MeasureSpec.getSize(heightMeasureSpec);
        if (width>0){
            tw = width;
        }
        if (height > 0) {
            th = height;
        }
        setMeasuredDimension(tw, th);
    }

    public void setControler()
    {
        // A single controller is created lazily and reused on later calls.
        if (mediaControls == null) {
            mediaControls = new MyMediaController(m_context);
            mediaControls.setMinimumHeight(0);
        }
        this.setMediaController(mediaControls);
    }

    public void setTouchStopAndPlay() {
        this.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each touch toggles between pause and play; returning false leaves the touch
                // unconsumed, so other handling still sees it.
                if (isPlaying()){
                    pause();
                }else {
                    start();
                }
                return false;
            }
        });
    }

    @Override
    public void setVideoPath(String path) {
        // The flag is set before super starts the asynchronous prepare, so it is already true when
        // preparation begins.
        m_preparing = true;
        m_fullfilename = path;
        super.setVideoPath(path);
    }
    @Override
    public void seekTo(int msec) {
        // 间隔小于100不定位，直接播放
        if (m_finished || Math.abs(msec-this.getCurrentPosition())>=100) {
            m_finished = false;
            m_seeking = true;
            super.seekTo(msec);
        }else
        {
            start();
        }
    }

    public void setMeasure(int mWidth,int mHeight){
        width = mWidth;
        height = mHeight;
    }

    public void setMyPreparedListener(MediaPlayer.OnPreparedListener p_mylistener){
        m_mylistener = p_mylistener;
    }

    public static class MyMediaController extends  MediaController{
        public MyMediaController(Context context) {
            super(context);
        }
        public MyMediaController(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        public MyMediaController(Context context, boolean useFastForward) {
            super(context, useFastForward);
        }
    }

    /**
     * Passing null keeps the bar set earlier but still applies the visibility to it.
     */
    public void setBuffering(ProgressBar pbBuffering, int visible) {
        if (pbBuffering != null) {
            m_pbLoading = pbBuffering;
        }
        if (m_pbLoading!= null)
            m_pbLoading.setVisibility(visible);
    }
}
