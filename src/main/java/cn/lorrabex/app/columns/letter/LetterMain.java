/*
 * Fragment screen that steps through a shared word list one entry at a time, showing either a
 * letter-stroke video or a picture, an optional second video, the word's text, meaning and
 * phonetic, and up to two pronunciation buttons. onViewCreated prepares the book's audio and image
 * folders, the two media players, the views and their listeners and the Letter.data bytes, then
 * calls showWord with the preselected index. Each showWord call first stops the audio, timers and
 * playback left from the previous entry, then loads the new one and auto-plays its first available
 * pronunciation. Listener objects are built with a reference to this fragment, and onDestroyView
 * releases both players and cancels the timers and the playback task.
 */
package cn.lorrabex.app.columns.letter;

import PaperHelpers.AppUtil;

import config.AppConfig;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.columns.word.ImageLoadCallback;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.CustomVideoView;
import cn.lorrabex.app.utilitis.ImageLoadTask;
import cn.lorrabex.app.utilitis.TaskPool;

import listeners.ActionClickListener;
import listeners.AudioClickListener;
import listeners.BackClickListener;
import listeners.CompletionListener;
import listeners.ErrorListener;
import listeners.LetterCountDownTimer;
import listeners.MenuClickListener;
import listeners.PlayVideo2ClickListener;
import listeners.PlayVideoClickListener;
import listeners.PrevClickListener;
import listeners.PreparedListener;
import listeners.WordImageClickListener;

import tasks.DownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import playback.PlaybackTask;

import TextModels.LessonGroup;

public class LetterMain extends BaseFragment {

    /**
     * Refers to the same list object as AppConfig.wordItems, not a copy. The list is raw, so
     * showWord casts each entry to LessonGroup, and a different element type there would throw
     * ClassCastException.
     */
    public final ArrayList wordList = AppConfig.wordItems;

    public TextView titleText;
    public TextView wordText;
    public TextView wordCnText;
    public TextView phoneticText;
    public ImageView audioButton0;
    public ImageView audioButton1;
    public ImageView wordImage;
    public CustomVideoView brushVideo;
    public CustomVideoView wordVideo;
    public ImageView playVideoButton;
    public ImageView playVideoButton2;
    public FrameLayout videoFrame2;

    public Button prevButton;
    public Button nextButton;

    public LinearLayout spellLayout;   //拼读布局
    /**
     * Set to true on every successful showWord call.
     */
    public boolean pendingFlag;

    public RelativeLayout playRecordLayout;
    public RelativeLayout recordLayout;
    public TextView recordText;
    public ImageView playRecordButton;
    public ImageView recordImage;

    public TextView scoreText;
    public TextView commentText;

    public MediaPlayer audioPlayer;

    /**
     * Assigned only by showWord after its bounds check, so once set it stays between 0 and
     * wordList.size() - 1.
     */
    public int currentIndex;
    public int scratchIndex;
    public LessonGroup currentWord;

    public boolean wordLoaded;

    public String audioDir;
    public String imageDir;
    public byte[] letterData;       //Letter.data
    public MediaPlayer letterPlayer;
    /**
     * Both flags are re-read from preferences on each showWord call and default to true, so a
     * changed setting takes effect from the next entry shown.
     */
    public boolean letterSoundEnabled;
    public boolean wordAnimateEnabled;

    public LetterCountDownTimer autoPlayTimer;

    public int spareCount;

    public PlaybackTask playbackTask;
    public DownloadTask downloadTask;
    public int tempCounter;
    public LetterCountDownTimer hideTimer;
    public boolean animationPending;


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tag is set before inflating. The false argument leaves attaching the view to the
        // fragment machinery instead of adding it to container directly.
        tag = "LetterMain";
        return inflater.inflate(R.layout.fragment_lettermain, container, false);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // A player is stopped only while it is playing, then released and set to null, so the null
        // checks in showWord skip it afterwards.
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
        if (letterPlayer != null) {
            if (letterPlayer.isPlaying()) letterPlayer.stop();
            letterPlayer.release();
            letterPlayer = null;
        }
        if (autoPlayTimer != null) autoPlayTimer.cancel();
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        if (playbackTask != null) {
            playbackTask.cancel();
            playbackTask = null;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.logEvent(MainApp.book.title, "趣学字母");

        // The audio folder path is built from storageDir, "/book", the book id and "/audio/"; the
        // image folder at the next step follows the same pattern with "/img/".
        audioDir = AppUtil.buildPath(new StringBuilder().append(MainApp.storageDir).append("/book"), MainApp.book.bookId, "/audio/");
        final File audioFolder = new File(audioDir);
        // If a folder is missing and cannot be created the method returns here, leaving players,
        // views and listeners unset and never calling showWord.
        if (!audioFolder.exists() && !audioFolder.mkdirs()) {
            return;
        }

        imageDir = AppUtil.buildPath(new StringBuilder().append(MainApp.storageDir).append("/book"), MainApp.book.bookId, "/img/");
        final File imageFolder = new File(imageDir);
        if (!imageFolder.exists() && !imageFolder.mkdirs()) {
            return;
        }

        audioPlayer = new MediaPlayer();
        // The same listener classes are reused with a number telling the sources apart: 1 for this
        // audio player, 2 for brushVideo and 0 for wordVideo.
        audioPlayer.setOnPreparedListener(new PreparedListener(this, 1));
        audioPlayer.setOnCompletionListener(new CompletionListener(this, 1));

        // This player gets no listeners here.
        letterPlayer = new MediaPlayer();

        titleText = rootView.findViewById(R.id.tvTitle);

        wordText = rootView.findViewById(R.id.tvWorden);
        wordCnText = rootView.findViewById(R.id.tvWordcn);
        phoneticText = rootView.findViewById(R.id.tvPhonetic);
        audioButton0 = rootView.findViewById(R.id.ivAudio0);
        audioButton1 = rootView.findViewById(R.id.ivAudio1);
        wordImage = rootView.findViewById(R.id.ivWord);
        brushVideo = rootView.findViewById(R.id.vvBrush);
        wordVideo = rootView.findViewById(R.id.vvWord);
        playVideoButton = rootView.findViewById(R.id.ivPlayVideo);
        playVideoButton2 = rootView.findViewById(R.id.ivPlayVideo2);
        ProgressBar pbLoading = rootView.findViewById(R.id.pbLoading);
        ProgressBar pbLoading2 = rootView.findViewById(R.id.pbLoading2);
        FrameLayout videoFrame = rootView.findViewById(R.id.flVideo);
        videoFrame2 = rootView.findViewById(R.id.flVideo2);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        spellLayout = rootView.findViewById(R.id.llSpell);
        playRecordLayout = rootView.findViewById(R.id.rlPlayRecord);
        recordLayout = rootView.findViewById(R.id.rlRecord);
        recordText = rootView.findViewById(R.id.tvRecordText);
        playRecordButton = rootView.findViewById(R.id.ivPlayrecord);
        recordImage = rootView.findViewById(R.id.ivRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);

        // The cast assumes videoFrame's parent is a LinearLayout. The same LayoutParams instance
        // is given to both frames, so a later change to it affects both.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoFrame.getLayoutParams();

        // Height is 0.56 of the screen width less 40, roughly 16:9; with a width of 1080 that
        // gives 1040 * 0.56 = 582.4, truncated to 582.
        layoutParams.height = (int) ((MainApp.screenWidth - 40) * 0.56);
        videoFrame.setLayoutParams(layoutParams);
        videoFrame2.setLayoutParams(layoutParams);

        brushVideo.setProgressBar(pbLoading, View.GONE);
        wordVideo.setProgressBar(pbLoading2, View.GONE);

        // Both players are initialised here, before showWord sets any video path on them.
        brushVideo.initPlayer();
        wordVideo.initPlayer();

        // Letter.data sits directly under storageDir, not inside the per-book folder.
        final String letterDataFile = AppUtil.joinPath(new StringBuilder(), MainApp.storageDir, "/Letter.data");
        byte[] bytes;
        File file = new File(letterDataFile);
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                // letterData ends up null when the file is missing, has zero size, reads no bytes
                // or throws IOException; code reading it must handle null. The stream is closed on
                // every path.
                if (fis.getChannel().size() != 0) {
                    //判断是否为空
                    bytes = new byte[fis.available()];
                    // The buffer is sized from available() and filled by a single read call; if
                    // that call returns 0 or -1 the buffer is dropped.
                    int count = fis.read(bytes);
                    if (count <= 0) bytes = null;
                } else {
                    bytes = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                bytes = null;
            }
        } else {
            bytes = null;
        }
        letterData = bytes;

        // Back, menu, image and both navigation buttons get listeners that hold this fragment.
        rootView.findViewById(R.id.ivBack).setOnClickListener(new BackClickListener(this));
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener(this));

        wordImage.setOnClickListener(new WordImageClickListener(this));

        prevButton.setOnClickListener(new PrevClickListener(this));
        nextButton.setOnClickListener(new ActionClickListener(this));

        // If the preselected index is out of range, showWord returns at once and the screen keeps
        // its inflated defaults.
        showWord(AppConfig.selectedIndex);
    }

    /**
     * 显示Index处的单词
     *
     * @param index 序列
     */
    public final void showWord(int index) {

        // Out-of-range indices return before anything is stopped or changed: with 5 entries, an
        // index of -1 or 5 leaves the current entry and its audio untouched.
        if (index < 0 || index > wordList.size() - 1) return;

        // Everything started for the previous entry is stopped before currentWord is replaced. The
        // null checks cover players and timers that were never created or were already released.
        if (autoPlayTimer != null) autoPlayTimer.cancel();
        if (audioPlayer != null && audioPlayer.isPlaying()) audioPlayer.stop();
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        if (playbackTask != null) {
            playbackTask.cancel();
            playbackTask = null;
        }
        if (letterPlayer != null && letterPlayer.isPlaying()) {
            letterPlayer.stop();
        }

        videoFrame2.setVisibility(View.VISIBLE);

        //隐藏拼读布局
        spellLayout.setVisibility(View.GONE);

        currentIndex = index;
        // currentIndex is assigned before the entry is read, and the button labels at the end
        // depend on it.
        currentWord = (LessonGroup) wordList.get(index);

        pendingFlag = true;

        //获取字母发音设置
        SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("WSKidsFiles", Context.MODE_PRIVATE);
        letterSoundEnabled = sharedPreferences.getBoolean("AbdcLetterSound", true);
        wordAnimateEnabled = sharedPreferences.getBoolean("AbdcWordAnimate", true);

        final int wordCount = wordList.size();
        //更新当前的词组编号
        String title = String.format(Locale.CHINESE, "爱背单词（第%d/%d个）", index + 1, wordCount);
        titleText.setText(title);

        //如果单词是字母（画笔），则显示画笔
        if (currentWord.mediaType == 0 && currentWord.word.length() == 1) {
            brushVideo.setVisibility(View.VISIBLE);
            wordImage.setVisibility(View.GONE);

            brushVideo.setOnCompletionListener(new CompletionListener(this, 2));
            brushVideo.setMyPreparedListener(new PreparedListener(this, 2));
            brushVideo.setOnErrorListener(new ErrorListener(this, 0));

            // The local file name is the book id, an underscore and videoName under videoDir; for
            // example, book id 12 and "a.mp4" give videoDir + "12_a.mp4".
            String path = MainApp.videoDir + MainApp.book.bookId + "_" + currentWord.videoName;
            File file = new File(path);

            // A local file is used only if it is a regular, non-empty file; otherwise the video is
            // streamed through the proxy, and when proxyBase or the file name is empty no path is
            // set here and the play button is hidden, so the previous word's video cannot play.
            if (file.exists() && file.isFile() && file.length() > 0) {
                playVideoButton.setVisibility(View.VISIBLE);
                brushVideo.setVideoPath(path);
            } else {
                String proxyBase = currentWord.proxyBase;
                String videoFileName = currentWord.videoName;
                if (!TextUtils.isEmpty(proxyBase) && !TextUtils.isEmpty(videoFileName)) {
                    // "&filename=" and the file name are appended to proxyBase, and the proxy
                    // server turns the result into the address the video view plays.
                    String u = proxyBase + "&filename=" + videoFileName;
                    String uri = MainApp.getProxyServer().getProxyUrl(u);
                    playVideoButton.setVisibility(View.VISIBLE);
                    brushVideo.setVideoPath(uri);
                } else {
                    playVideoButton.setVisibility(View.GONE);
                }
            }

            // The click listener is attached even when the play button was hidden above.
            playVideoButton.setOnClickListener(new PlayVideoClickListener(this));

        } else {
            brushVideo.setVisibility(View.GONE);
            wordImage.setVisibility(View.VISIBLE);
            playVideoButton.setVisibility(View.GONE);

            String path = imageDir + currentWord.imageName;
            File file = new File(path);

            if (file.exists() && file.isFile() && file.length() > 0) {
                // BitmapFactory.decodeFile returns null when the file cannot be decoded, and
                // setImageBitmap(null) then leaves the image empty.
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                wordImage.setImageBitmap(bitmap);
            } else {
                // When the picture is missing locally, it is fetched from imageUrl on the shared
                // TaskPool executor with path as its target, and the result goes to
                // ImageLoadCallback built with 10 and this fragment.
                ImageLoadTask loadTask = new ImageLoadTask(new ImageLoadCallback(10, this));
                loadTask.executeOnExecutor(TaskPool.executor, new String[]{currentWord.imageUrl, path});
            }
        }

        //如果单词有视频，则显示第二个视频
        if (!TextUtils.isEmpty(currentWord.videoFile)) {

            videoFrame2.setVisibility(View.VISIBLE);

            // wordVideo uses 0 for its completion and prepared listeners and 1 for its error
            // listener, while brushVideo uses 2 and 0.
            wordVideo.setOnCompletionListener(new CompletionListener(this, 0));
            wordVideo.setMyPreparedListener(new PreparedListener(this, 0));
            wordVideo.setOnErrorListener(new ErrorListener(this, 1));

            // The second video uses videoFile and proxyBase2, whereas the stroke video uses
            // videoName and proxyBase; the local and proxy choice otherwise follows the same
            // rules.
            String path = MainApp.videoDir + MainApp.book.bookId + "_" + currentWord.videoFile;
            File file = new File(path);

            if (file.exists() && file.isFile() && file.length() > 0) {
                playVideoButton2.setVisibility(View.VISIBLE);
                wordVideo.setVideoPath(path);
            } else {
                String proxyBase2 = currentWord.proxyBase2;
                String videoFileName = currentWord.videoFile;
                if (!TextUtils.isEmpty(proxyBase2) && !TextUtils.isEmpty(videoFileName)) {
                    String u = proxyBase2 + "&filename=" + videoFileName;
                    String uri = MainApp.getProxyServer().getProxyUrl(u);
                    playVideoButton2.setVisibility(View.VISIBLE);
                    wordVideo.setVideoPath(uri);
                } else {
                    playVideoButton2.setVisibility(View.GONE);
                }
            }

            playVideoButton2.setOnClickListener(new PlayVideo2ClickListener(this));
        } else {
            videoFrame2.setVisibility(View.GONE);
        }

        //单词
        wordText.setText(currentWord.word);
        // Each "|" in the meaning becomes an HTML line break, so "n. 苹果|adj. 红的" is shown on two
        // lines. A null meaning would throw here.
        wordCnText.setText(Html.fromHtml(currentWord.meaning.replace("|", "<br>")));
        phoneticText.setText(currentWord.phonetic);

        // One listener instance serves both buttons and is also called directly for auto-play
        // below.
        AudioClickListener audioClickListener = new AudioClickListener(this);

        //第一个发音音频初始化
        if (!TextUtils.isEmpty(currentWord.audioFile)) {

            // Image level 1 marks a button that has audio; level 0 below marks one without.
            audioButton0.setImageLevel(1);
            audioButton0.setOnClickListener(audioClickListener);
            audioButton0.setEnabled(true);
            String path = audioDir + currentWord.audioFile;
            File file = new File(path);
            //判断本地是否有该音频文件
            if (file.exists() && file.isFile() && file.length() > 0) {
                // The tag is set only when the audio file is present locally, so a click handler
                // can tell a local file from one that has to be fetched; otherwise the previous
                // word's path is cleared.
                audioButton0.setTag(path);
            } else {
                audioButton0.setTag(null);
            }

        } else {
            // A button without audio is disabled, which also removes it from the auto-play choice
            // below.
            audioButton0.setImageLevel(0);
            audioButton0.setEnabled(false);
        }

        //第二个发音音频初始化
        if (!TextUtils.isEmpty(currentWord.audioFile2)) {

            audioButton1.setImageLevel(1);
            audioButton1.setOnClickListener(audioClickListener);
            audioButton1.setEnabled(true);
            String path = audioDir + currentWord.audioFile2;
            File file = new File(path);
            if (file.exists() && file.isFile() && file.length() > 0) {
                audioButton1.setTag(path);
            } else {
                audioButton1.setTag(null);
            }

        } else {
            audioButton1.setImageLevel(0);
            audioButton1.setEnabled(false);
        }

        //自动播放音频
        if (audioButton0.isEnabled()) {
            audioClickListener.onClick(audioButton0);
        } else if (audioButton1.isEnabled()) {
            audioClickListener.onClick(audioButton1);
        }

        //按钮状态
        if (currentIndex == 0) {
            prevButton.setText("返回");
        } else {
            prevButton.setText("上一个");
        }
        // spellLayout was hidden at the start of this method, so nextButton reads 继续 unless the
        // auto-play call above made it visible. When it is visible, the last entry gets 返回 and any
        // other entry gets 下一个.
        if (spellLayout.getVisibility() == View.GONE) {
            nextButton.setText("继续");
        } else {
            if (currentIndex == wordList.size() - 1) {
                nextButton.setText("返回");
            } else {
                nextButton.setText("下一个");
            }
        }
    }

    /**
     * Static helper that takes the fragment as a parameter. It does nothing when the
     * word-animation preference read in showWord is off.
     */
    public static void animateWordImage(LetterMain inst) {
        if (!inst.wordAnimateEnabled) return;

        // A large camera distance reduces the perspective stretch of the image while it turns
        // about its vertical axis.
        inst.wordImage.setCameraDistance(60000.0f);
        // Turns the image through one full turn from 0 to 360 degrees over two seconds, so it ends
        // facing the front as it began. Each call restarts from 0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(inst.wordImage, "rotationY", 0.0f, 360.0f);
        animator.setDuration(2000L);
        animator.start();
    }

}
