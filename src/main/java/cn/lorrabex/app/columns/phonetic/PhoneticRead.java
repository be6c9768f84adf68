/*
 * Fragment page that plays an optional lesson video and lists the header's sentences from
 * AppConfig.items. It then turns a JSON result of type 139 into follow-along sentences. Each
 * parsed sentence gets an audio download started when its local path stays inside the media
 * folder. The list is stored on the header and the page moves to the follow page, or back to the
 * main page when nothing was parsed. onDestroyView releases any player set on the page.
 */
package cn.lorrabex.app.columns.phonetic;

import PaperHelpers.CompletionListener;
import PaperHelpers.DtTextAdapter;
import PaperHelpers.ItemClickListener;
import PaperHelpers.PreparedHandler;

import AppHelpers.AppConfig;

import AsyncCallbacks.PhoneticCallback;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.utilitis.TaskExecutors;
import cn.lorrabex.app.utilitis.AsyncLoader;
import cn.lorrabex.app.utilitis.BaseFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import PhoneticListeners.ContinueButtonClickListener;

import org.json.JSONArray;

import TextModels.PhoneticSentence;
import TextModels.MediaHelper;
import TextModels.LessonGroup;

public class PhoneticRead extends BaseFragment {

    public ArrayList items ;
    public VideoView videoView ;
    public MediaPlayer mediaPlayer ;
    public MediaController mediaController;
    public ProgressBar loadingBar ;
    public DtTextAdapter adapter;
    /**
     * Not read or written by any code on this page.
     */
    public MediaHelper mediaHelper;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "PhoneticRead";
        return inflater.inflate(R.layout.fragment_phoneticread, container, false);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setToolbarTitle("国际音标", "跟我读");

        videoView = rootView.findViewById(R.id.video_view) ;
        Button continueButton = rootView.findViewById(R.id.continue_bt) ;
        ListView pt_lv = rootView.findViewById(R.id.lvPhonetic) ;
        FrameLayout videoFrame = rootView.findViewById(R.id.flVideo) ;
        loadingBar = rootView.findViewById(R.id.pbLoading) ;

        continueButton.setOnClickListener(new ContinueButtonClickListener(this));

        items = AppConfig.items ;

        // Empty or missing data sends the user back to the main phonetic page, after a toast.
        if(items == null || items.size() <= 0){
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticmain);
            return ;
        }

        // Video setup runs only when the header names a lesson video; otherwise the whole video
        // frame is hidden.
        if( !TextUtils.isEmpty(((LessonGroup)items.get(0)).lessonVideoFile) ) {
            mediaController = new MediaController(activity);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            // The loading bar is shown before the source is set, so it is visible while the video
            // loads.
            loadingBar.setVisibility( View.VISIBLE ) ;
            String videoPath = MainApp.mediaDir + MainApp.config.folderName + "_" + ((LessonGroup) items.get(0)).lessonVideoFile;
            File videoFile = new File(videoPath);
            // As on the main page, a zero-length local file falls back to the proxied remote URL.
            if (videoFile.exists() && videoFile.length() > 0) {
                videoView.setVideoPath(videoPath);
            } else {
                String videoUrl = MainApp.getProxy().getProxyUrl(((LessonGroup) items.get(0)).lessonVideoUrl + "&filename=" + ((LessonGroup) items.get(0)).lessonVideoFile);
                videoView.setVideoPath(videoUrl);
            }
            videoView.setOnPreparedListener(new PreparedHandler( 14, this ));
            videoView.setOnCompletionListener(new CompletionListener(15, this)) ;
        }else{
            videoFrame.setVisibility(View.GONE);
        }
        ArrayList phontList = ((LessonGroup)items.get(0)).sentences ;
        // The adapter gets the header's sentences list directly; items are reported to
        // ItemClickListener with code 25.
        adapter = new DtTextAdapter(this, getActivity()  ,phontList) ;
        pt_lv.setAdapter( adapter );
        pt_lv.setOnItemClickListener(new ItemClickListener(25, this));
    }

    @Override
    public final void onDataLoaded(int type, String result, JSONArray jsonArray, String urls) {
        // Only results of type 139 that carry an array are handled; anything else is ignored here.
        if( type == 139  && jsonArray != null ){
            PhoneticSentence sentence = null ;
            ArrayList temp = new ArrayList() ;
            for( int i=0; i<jsonArray.length(); i++ ){
                sentence = new PhoneticSentence() ;
                // Each element is itself an array of columns, read by position.
                JSONArray jsonPhonetic = jsonArray.optJSONArray(i);
                // Columns 0, 2 and 5 are not read. Missing columns fall back to 0 or "".
                int sentenceType = jsonPhonetic.optInt(1, 0) ;
                String english = jsonPhonetic.optString(3, "") ;
                String ipa = jsonPhonetic.optString(4, "") ;
                String meaning = jsonPhonetic.optString(6, "") ;
                String audioFile = jsonPhonetic.optString(7, "") ;
                String audioUrl = jsonPhonetic.optString(8, "") ;

                String extraText = jsonPhonetic.optString(9, "") ;
                // Two source type codes are remapped: 8 becomes 1 and 17 becomes 3, while any
                // other value, such as 5, is kept as is.
                if( sentenceType == 8 ){
                    sentenceType = 1 ;
                }else if( sentenceType == 17 ){
                    sentenceType = 3 ;
                }
                sentence.type = sentenceType ;
                sentence.english = english ;
                sentence.ipa = ipa ;
                sentence.meaning = meaning ;
                sentence.audioFile = audioFile ;
                sentence.audioUrl = audioUrl ;
                sentence.extraText = extraText;
                // pre-fetch the sentence audio into the local media folder
                String localPrefix = MainApp.mediaDir + MainApp.config.folderName + "_" ;
                String localPath = localPrefix + audioFile ;
                if( isInMediaFolder(localPrefix, localPath) ) {
                    // The loader receives the remote URL first and the local target path second.
                    String[] links = { audioUrl, localPath } ;
                    AsyncLoader asyncLoader = new AsyncLoader( 0, new PhoneticCallback(5));
                    asyncLoader.executeOnExecutor(TaskExecutors.executor, links);
                }
                temp.add(sentence) ;
            }
            ((LessonGroup)items.get(0)).followSentences = temp ;
            if(loadingPopup != null){
                loadingPopup.dismiss();
                loadingPopup = null;
            }

            // An empty array gives an empty list, which sends the user back to the main page
            // instead of the follow page.
            if(temp.size()>0) {
                activity.navController.navigate(R.id.id_phoneticfollow);
            }else{
                Toast.makeText(activity, "数据整理中...", Toast.LENGTH_SHORT).show();
                activity.navController.navigate(R.id.id_phoneticmain);
            }
        }
    }

    /**
     * Returns true only when path resolves into the same directory as prefix. "s1.mp3" passes,
     * while "sub/s1.mp3" or "../s1.mp3" resolve elsewhere and fail. An empty file name also
     * passes, since prefix itself sits in that directory.
     */
    private static boolean isInMediaFolder(String prefix, String path) {
        try {
            // Appending "x" gives a file name inside the media folder, so its canonical parent is
            // that folder even though prefix ends in a partial name such as "p_".
            File base = new File(prefix + "x").getCanonicalFile().getParentFile();
            File target = new File(path).getCanonicalFile().getParentFile();
            return base != null && base.equals(target);
        } catch (IOException e) {
            // If a path cannot be resolved, no download is started.
            return false;
        }
    }
}
