/*
 * Fragment page that shows up to three phoneme rows and the example lines from the shared
 * AppConfig.items list, then sets up either a lesson video or a prompt panel. Element 0 of the
 * list is the lesson header, with the word, example text and video fields. Elements 1 to 3 fill
 * the rows. Listener objects built in onViewCreated receive this fragment and can reach its public
 * views and player. The static playAudio loads one clip into the fragment's single mediaPlayer,
 * preferring a downloaded file over a proxied stream. onDestroyView releases that player.
 */
package cn.lorrabex.app.columns.phonetic;

import PaperHelpers.CompletionHandler;
import PaperHelpers.PreparedHandler;

import AppHelpers.AppConfig;
import AppHelpers.BitmapHelper;

import android.graphics.Color;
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
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.MediaErrorHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import TextModels.LessonGroup;

import PhoneticListeners.EmphasisTextClickListener1;
import PhoneticListeners.SecondIconClickListener;
import PhoneticListeners.PreparedListener;
import PhoneticListeners.PlayIconClickListener;
import PhoneticListeners.EmphasisTextClickListener;
import PhoneticListeners.ContinueClickListener;
import PhoneticListeners.PhoneticIcon2ClickListener;
import PhoneticListeners.PhoneticIcon1ClickListener;
import PhoneticListeners.VideoCompletionListener;
import PhoneticListeners.EmphasisTextClickListener3;
import PhoneticListeners.PhoneticIcon3ClickListener;
import PhoneticListeners.PhoneticIconClickListener;
import PhoneticListeners.EmphasisIcon3ClickListener;

public class PhoneticMain extends BaseFragment {

    public ImageView phoneticIcon1 ;
    public ImageView phoneticIcon2 ;
    public ImageView phoneticIcon3 ;
    public ImageView playIcon ;
    /**
     * Same list object as AppConfig.items (the reference is assigned, not copied), so changes made
     * through it are seen by other pages.
     */
    public ArrayList items ;
    public ImageView emphasisIcon1 ;
    public ImageView emphasisIcon2;
    public ImageView emphasisIcon3 ;
    public ScrollView scrollView ;
    public RelativeLayout promptLayout ;
    public FrameLayout videoFrame ;
    public ProgressBar loadingBar ;
    public VideoView videoView ;
    /**
     * Single player shared by every clip on this page: null until playAudio first runs, and null
     * again after onDestroyView.
     */
    public MediaPlayer mediaPlayer ;
    public MediaController mediaController;
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // pageName is set before inflating; attachToRoot is false because the fragment framework
        // adds the returned view to the container itself.
        pageName = "PhoneticMain";
        return inflater.inflate(R.layout.fragment_phoneticmain, container, false);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (mediaPlayer != null) {
            // stop() is only called while playing; release() then frees the player in any state.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            // Clearing the field makes the next playAudio build a new player instead of calling
            // reset() on a released one, which MediaPlayer rejects.
            mediaPlayer = null;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setToolbarTitle("国际音标", "跟我学");

        LinearLayout wb1 = rootView.findViewById(R.id.en_l1);
        LinearLayout wb2 = rootView.findViewById(R.id.en_l2);
        LinearLayout wb3 = rootView.findViewById(R.id.en_l3);
        TextView en_tv1 = rootView.findViewById(R.id.en_tv1);
        TextView en_tv2 = rootView.findViewById(R.id.en_tv2);
        TextView en_tv3 = rootView.findViewById(R.id.en_tv3);
        phoneticIcon1 = rootView.findViewById(R.id.en_iv1);
        phoneticIcon2 = rootView.findViewById(R.id.en_iv2);
        phoneticIcon3 = rootView.findViewById(R.id.en_iv3);
        Button bt_continue = rootView.findViewById(R.id.continue_bt) ;
        playIcon = rootView.findViewById(R.id.play_iv) ;
        promptLayout = rootView.findViewById(R.id.hy_rl) ;
        videoFrame = rootView.findViewById(R.id.flVideo) ;
        loadingBar = rootView.findViewById(R.id.pbLoading) ;

        emphasisIcon1 = rootView.findViewById(R.id.emp_iv1);
        emphasisIcon2 = rootView.findViewById(R.id.emp_iv2);
        emphasisIcon3 = rootView.findViewById(R.id.emp_iv3);
        TextView emp_tv1 = rootView.findViewById(R.id.emp_tv1);
        TextView emp_tv2 = rootView.findViewById(R.id.emp_tv2);
        TextView emp_tv3 = rootView.findViewById(R.id.emp_tv3);

        LinearLayout introL1 = rootView.findViewById(R.id.emp_l2);
        LinearLayout introL2 = rootView.findViewById(R.id.emp_l3);
        videoView = rootView.findViewById(R.id.video_view) ;
        scrollView = rootView.findViewById(R.id.scrollView) ;

        LinearLayout jq = rootView.findViewById(R.id.jq_ll) ;

        // Listeners are attached before the data check, so they are already in place even when the
        // page immediately navigates away below.
        wb1.setOnClickListener(new PhoneticIconClickListener(this));
        wb2.setOnClickListener(new PhoneticIcon2ClickListener(this));
        wb3.setOnClickListener(new PhoneticIcon3ClickListener(this));
        emphasisIcon1.setOnClickListener(new PhoneticIcon1ClickListener(this));
        emphasisIcon2.setOnClickListener(new SecondIconClickListener(this));
        emphasisIcon3.setOnClickListener(new EmphasisIcon3ClickListener(this));
        emp_tv1.setOnClickListener(new EmphasisTextClickListener1(this));
        emp_tv2.setOnClickListener(new EmphasisTextClickListener(this));
        emp_tv3.setOnClickListener(new EmphasisTextClickListener3(this));
        bt_continue.setOnClickListener(new ContinueClickListener(this));
        playIcon.setOnClickListener(new PlayIconClickListener(this));

        items = AppConfig.items ;
        // With no data the page cannot fill any row, so it shows a toast and returns to the
        // phonetic home destination.
        if (items == null || items.size() <= 0) {
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phonetichome);
            return ;
        }

        // The list size decides how many rows are filled, because element 0 is the header: size 2
        // fills one row, 3 fills two and 4 fills three. Any other size leaves all rows as the
        // layout defines them.
        if( items.size() == 2 ){//only one
            en_tv1.setText(((LessonGroup)items.get(1)).word);
            wb2.setVisibility(View.GONE);
            wb3.setVisibility(View.GONE);
            // meaningHtml is parsed as HTML, so markup in it is rendered rather than shown as
            // tags.
            emp_tv1.setText(Html.fromHtml(((LessonGroup)items.get(1)).meaningHtml));
        }else if( items.size() == 3 ){
            en_tv1.setText(((LessonGroup)items.get(1)).word);
            en_tv2.setText(((LessonGroup)items.get(2)).word);
            emp_tv1.setText(Html.fromHtml(((LessonGroup)items.get(1)).meaningHtml));
            emp_tv2.setText(Html.fromHtml(((LessonGroup)items.get(2)).meaningHtml));
            introL1.setVisibility( View.VISIBLE );
            wb3.setVisibility(View.GONE);
        }else if( items.size() == 4 ){
            en_tv1.setText(((LessonGroup)items.get(1)).word);
            en_tv2.setText(((LessonGroup)items.get(2)).word);
            en_tv3.setText(((LessonGroup)items.get(3)).word);
            emp_tv1.setText(Html.fromHtml(((LessonGroup)items.get(1)).meaningHtml));
            emp_tv2.setText(Html.fromHtml(((LessonGroup)items.get(2)).meaningHtml));
            emp_tv3.setText(Html.fromHtml(((LessonGroup)items.get(3)).meaningHtml));
            introL1.setVisibility( View.VISIBLE );
            introL2.setVisibility( View.VISIBLE );
        }
        // Only CRLF separators split the text; a text using bare "\n" stays a single bullet line.
        String[] lst = ((LessonGroup)items.get(0)).sentenceText.split( "\r\n" ) ;
        for(int i=0;i<lst.length;i++){
            TextView tv = new TextView(activity);
            tv.setTextColor( Color.DKGRAY );
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) ;
            // Margins are 2dp on every side, converted to pixels for the current screen density.
            lp.setMargins( BitmapHelper.dp(activity, 2.0F), BitmapHelper.dp(activity, 2.0F), BitmapHelper.dp(activity, 2.0F), BitmapHelper.dp(activity, 2.0F));
            tv.setLayoutParams( lp ) ;
            // The bullet is added before HTML parsing, so each line may still carry its own
            // markup.
            tv.setText(Html.fromHtml("•" + lst[i]));
            jq.addView( tv ) ;
        }

        // Without a video file name no player setup happens, and the prompt and video layouts keep
        // their XML visibility.
        if(TextUtils.isEmpty(((LessonGroup)items.get(0)).videoFile)){
            return ;
        }

        mediaController = new MediaController(activity);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // The local name joins folderName and the file name with "_"; with folderName "p" and
        // videoFile "a.mp4" the path ends in "p_a.mp4".
        String videoPath = MainApp.mediaDir + MainApp.config.folderName + "_" + ((LessonGroup)items.get(0)).videoFile;
        File videoFile = new File( videoPath ) ;
        // A zero-length file counts as missing, so a partial or empty download falls back to the
        // proxied URL.
        if( videoFile.exists() && videoFile.length() > 0){
            videoView.setVideoPath(videoPath);
        }else{
            // The file name is added to the remote URL as an extra query parameter before the
            // proxy turns it into a local stream URL.
            String videoUrl = MainApp.getProxy().getProxyUrl(((LessonGroup)items.get(0)).videoUrl + "&filename=" + ((LessonGroup)items.get(0)).videoFile );
            videoView.setVideoPath(videoUrl);
        }

        // If the header word contains any of the five substrings ("tr" in a word such as "tree" is
        // enough), the video frame is shown. Otherwise the prompt panel is shown and the video
        // frame is hidden.
        if(((LessonGroup)items.get(0)).word.contains("eɪ") || ((LessonGroup)items.get(0)).word.contains("au") || ((LessonGroup)items.get(0)).word.contains("uə") ||
                ((LessonGroup)items.get(0)).word.contains("tr") || ((LessonGroup)items.get(0)).word.contains("ts")){
            promptLayout.setVisibility( View.GONE );
            videoFrame.setVisibility( View.VISIBLE );
            loadingBar.setVisibility( View.VISIBLE ) ;
            // Only this branch sets a prepared listener on the video; the two branches also pass
            // different codes, 0 and 1, to the completion listener.
            videoView.setOnPreparedListener(new PreparedHandler(13, this));
            videoView.setOnCompletionListener(new VideoCompletionListener( this, 0)) ;
        }else{
            promptLayout.setVisibility( View.VISIBLE );
            videoFrame.setVisibility( View.GONE );
            videoView.setOnCompletionListener(new VideoCompletionListener( this, 1)) ;
        }
    }

    /**
     * Plays one clip on the fragment's shared player, with view passed to the prepared and
     * completion handlers. Each call replaces whatever clip was loaded before.
     */
    public static void playAudio(PhoneticMain parent, String filename, String url, ImageView view){
        String dataSource;
        // prefer the downloaded file, otherwise stream through the caching proxy
        String file_path = MainApp.mediaDir + MainApp.config.folderName + "_" + filename ;
        File file= new File(file_path);
        // A missing or empty local file means the clip is streamed through the caching proxy
        // instead.
        if( !file.exists() || file.length() <= 0 ){
            dataSource = MainApp.getProxy().getProxyUrl(url + "&filename=" + filename );
        } else {
            dataSource = file_path;
        }

        if( parent.mediaPlayer == null ){
            parent.mediaPlayer = new MediaPlayer();
        }else{
            // reset() returns a used player to the idle state, the only state in which
            // setDataSource is allowed.
            parent.mediaPlayer.reset();
        }

        try {
            parent.mediaPlayer.setDataSource(dataSource);
            // prepareAsync returns at once; preparation finishes later on the player's own
            // schedule.
            parent.mediaPlayer.prepareAsync();
            parent.mediaPlayer.setOnPreparedListener(new PreparedListener(parent, view, 1));
            parent.mediaPlayer.setOnCompletionListener(new CompletionHandler(parent, view, 6));
            parent.mediaPlayer.setOnErrorListener(new MediaErrorHandler(5));
        } catch ( IOException e) {
            // On an IOException the error is only printed, and the player is left reset with no
            // source.
            e.printStackTrace();
        }
    }
}
