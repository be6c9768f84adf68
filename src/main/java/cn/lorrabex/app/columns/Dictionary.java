/*
 * Implements a dictionary screen: the user types a word, and the screen shows the word with its
 * phonetics, a playable pronunciation, an optional picture or video, and boxed groups of
 * definitions. The query button sends a server request tagged 78 and keeps its nonce in
 * m_httprandStr. doAPIResult fills the shared MainApp.m_Book.m_QueryWord from the reply. When the
 * server has no entry, HttpTaskWordListener asks the translator dictionary service instead, which
 * can start example requests (HttpTaskExampleListener) and TTS jobs; if that lookup is empty,
 * request 104 is sent. Each path ends in refreshData, which rebuilds every result view from the
 * QueryWordData, while a reply whose nonce no longer matches is dropped. Audio clips share one
 * MediaPlayer through playWordAudio.
 */
package cn.lorrabex.app.columns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.CustomVideoView;
import cn.lorrabex.app.utilitis.FileDownloadTask;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.HttpCommonTask;
import cn.lorrabex.app.utilitis.MathTools;
import cn.lorrabex.app.utilitis.MicroTTS;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dictionary extends BaseFragment {
    /**
     * Video position saved by onPause and restored by onResume; zero means there is nothing to
     * resume.
     */
    private int m_playProgress;
    /**
     * Directory ending in "/" that is built in onViewCreated; audio and image file names from
     * replies are appended to it directly.
     */
    private String m_DictFilepath;
    /**
     * Nonce of the newest request. Replies and listeners compare against it, so a reply for an
     * older query is ignored once a newer request has been sent.
     */
    private String m_httprandStr;
    /**
     * Trimmed query text, reused to build the word label and the fallback and translator request
     * bodies.
     */
    private String m_Querystr;
    /**
     * Set by the query button from MathTools.isHasChinese; it chooses the lookup direction
     * (Chinese to English or English to Chinese) and which text TTS is generated for.
     */
    private boolean m_isHanz;


    private ScrollView m_svQuery;
    private LinearLayout m_llDef;
    /**
     * Animation of the label whose clip is playing; it is stopped and set back to frame 0 before
     * another clip starts, on completion and on error.
     */
    private AnimationDrawable m_animationDrawable;
    private playWordAudio m_playWordAudio;
    /**
     * One player shared by the word label and every example label; created in onViewCreated,
     * released and nulled in onDestroyView, and playWordAudio returns early when it is null.
     */
    private MediaPlayer m_AudioPlayer;

    private Button m_btClear;
    private View m_vvSplit;

    private ImageView m_ivWord;
    private CustomVideoView m_vvWord;
    private FrameLayout m_flVideo;
    private TextView m_tvWord;
    private TextView m_tvPlayvideo;
    private ProgressBar m_pbLoading;
    private Button m_btAddword;

    /**
     * TTS and dictionary credentials taken from indexes 0 to 3 of the 78 reply; LoadTTSfile does
     * nothing when the TTS pair is empty.
     */
    private String m_Micro_TTSKey;
    private String m_Micro_TTSRegion;
    private String m_Micro_DICTKey;
    private String m_Micro_DICTRegion;
    /**
     * Set by the query button and cleared after one automatic play, so the word audio plays by
     * itself on the first refresh that finds it ready, and later refreshes for the same query stay
     * silent.
     */
    private boolean m_bnewQuery;
    /**
     * Number of example requests started for the current translator lookup and number answered;
     * the last answer triggers a refresh.
     */
    private int m_microExampleCount;
    private int m_microExampleCountdone;


    /**
     * Starts a MicroTTS job that writes the spoken content to outfilename. When the job reports
     * back, whatever its result string, the whole view is rebuilt from the shared query word, so a
     * newly written file gets its play icon on that refresh.
     */
    private void LoadTTSfile(String ttsKey, String ttsRegion, String outfilename, String content) {
        if (TextUtils.isEmpty(ttsKey) ||TextUtils.isEmpty(ttsRegion))
            return;

        MicroTTS tts=new MicroTTS(new MicroTTS.OnPostExecuteListener() {
            @Override
            public void onPostProgress(Integer... values) {}

            @Override
            public void onPostResult(String result) {
                //新的数据准备好了，应该刷新一下
                refreshData(MainApp.m_Book.m_QueryWord);
            }
        });
        tts.executeOnExecutor(FULL_TASK_EXECUTOR,ttsKey,ttsRegion,outfilename,content);
    }

    /**
     * Puts the playing animation to the left of the word label and makes the label clickable.
     * setCompoundDrawables uses the drawable's bounds as they are, so setBounds must run first or
     * the icon would not show. The tag holds a local path or a URL, and playWordAudio passes it to
     * MediaPlayer.setDataSource.
     */
    private void finishAudioFile(final String fullfilename) {
        Drawable animdrawable = m_act.getResources().getDrawable(R.drawable.animation_playaudio);
        animdrawable.setBounds(0, 0, m_act.getResources().getDimensionPixelSize(R.dimen.App_size_dp16), m_act.getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
        m_tvWord.setCompoundDrawablePadding(m_act.getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
        m_tvWord.setCompoundDrawables(animdrawable,null,null,null);
        m_tvWord.setTag(fullfilename);
        m_tvWord.setOnClickListener(m_playWordAudio);
        // Automatic play for a new query. This runs on whichever refresh first makes the audio
        // available, for example after a download or after the TTS callback.
        if (m_bnewQuery){
            m_playWordAudio.onClick(m_tvWord);
            m_bnewQuery=false;
        }
    }

    /**
     * Same wiring as finishAudioFile, but for an example line: a 14dp icon, no padding, and never
     * played automatically.
     */
    private void finishExampleAudio(final String fullfilename,TextView tvfinishDefen) {
        Drawable animdrawable = m_act.getResources().getDrawable(R.drawable.animation_playaudio);
        animdrawable.setBounds(0, 0, m_act.getResources().getDimensionPixelSize(R.dimen.App_size_dp14), m_act.getResources().getDimensionPixelSize(R.dimen.App_size_dp14));
        tvfinishDefen.setCompoundDrawablePadding(0);
        tvfinishDefen.setCompoundDrawables(animdrawable,null,null,null);
        tvfinishDefen.setTag(fullfilename);
        tvfinishDefen.setOnClickListener(m_playWordAudio);
    }

    /**
     * Rebuilds every result view from queryword. It is called after each reply, after TTS and
     * example callbacks, and when the view is recreated, so it must tolerate partial data. It
     * first sets the label, add button and media frame, then wires audio, image and video from
     * local files or URLs, then clears and regenerates the definition blocks.
     */
    private void refreshData(QueryWordData queryword) {
        int i,j;

        m_tvWord.setText(queryword.f_wordtext);
        // Only the local-dictionary path (index 27 of the 78 reply) sets a word id; translator and
        // fallback results leave it 0, so the add button stays hidden for them.
        if (queryword.f_word_id>0) m_btAddword.setVisibility(View.VISIBLE);
        else m_btAddword.setVisibility(View.GONE);
        // The media frame is shown when either a video or an image file name is present; the image
        // view and the play label below decide what is inside it.
        if (queryword.f_video_file.length()>0 || queryword.f_img_file.length()>0) m_flVideo.setVisibility(View.VISIBLE);
        else m_flVideo.setVisibility(View.GONE);
        // A cached audio file counts only if it exists, is a regular file and is non-empty;
        // otherwise it is downloaded when the URL is longer than three characters.
        if (queryword.f_audio_file.length()>0) {
            String fullfilename = m_DictFilepath + queryword.f_audio_file;
            File audiofile = new File(fullfilename);
            if (!audiofile.exists() || !audiofile.isFile() || audiofile.length()<=0) {
                if (queryword.f_audio_url.length()>3) {
                    new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener() {
                        @Override
                        public void onPostProgress(Integer... values) {
                        }

                        @Override
                        public void onPostResult(String result) {
                            // FileDownloadTask reports the output path when it succeeds; any other
                            // string is shown to the user as the download error, and no icon is
                            // attached.
                            if (!result.equals(fullfilename))
                                Toast.makeText(m_act, "Download error: " + result, Toast.LENGTH_LONG).show();
                            else {
                                finishAudioFile(fullfilename);
                            }
                        }
                    }).executeOnExecutor(FULL_TASK_EXECUTOR, queryword.f_audio_url, fullfilename);
                } else { // 文件还没有（如TTS未完成），不能留着上一个词的播放图标
                    m_tvWord.setCompoundDrawables(null, null, null, null);
                    m_tvWord.setOnClickListener(null);
                }
            } else {
                finishAudioFile(fullfilename);
            }
        }else {
            // With no local file name but a URL, the URL itself becomes the tag, so MediaPlayer
            // streams it. The 104 fallback relies on this because it clears f_audio_file.
            if (queryword.f_audio_url.length()>3) {
                finishAudioFile(queryword.f_audio_url);
            }
            else {
                m_tvWord.setCompoundDrawables(null, null, null, null);
                m_tvWord.setOnClickListener(null);
            }
        }

        // A missing or empty image file sends the load through Glide from f_img_url; a cached one
        // is read straight from disk.
        if (queryword.f_img_file.length()>0) {
            File imgfile=new File(m_DictFilepath + queryword.f_img_file);
            boolean bgetimg=false;
            if (!imgfile.exists() || !imgfile.isFile() || imgfile.length()<=0) bgetimg=true;

            m_ivWord.setVisibility(View.VISIBLE);
            // On a cache miss Glide loads the URL with its disk cache off. The listener writes the
            // decoded image to imgfile itself, so the next refresh reads it through setImageURI.
            if(bgetimg) {
                Glide.with(this).load(queryword.f_img_url)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .listener(new glideGetImgListener(imgfile))
                        .into(m_ivWord);
            }else{
                m_ivWord.setImageURI(Uri.fromFile(imgfile));
            }
        }else {
            m_ivWord.setVisibility(View.GONE);
        }

        // A video name shorter than three characters counts as no video. Cached videos are kept
        // under MainApp.m_cachepath with the book id as prefix, e.g. book 7 and "a.mp4" give
        // "7_a.mp4".
        if (queryword.f_video_file.length()>2) {
            String fullfilename=MainApp.m_cachepath+MainApp.m_Book.m_BookID+"_"+queryword.f_video_file;
            File videofile=new File(fullfilename);
            if (!videofile.exists() || !videofile.isFile() || videofile.length()<=0){
                String url=queryword.f_video_url;
                String filename=queryword.f_video_file;
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(filename)){
                    // When the video is not cached, it is played through the app's proxy, using a
                    // URL made of the video URL plus "&filename=" and the file name; the play
                    // label is shown only when a source was set.
                    fullfilename= MainApp.getProxy().getProxyUrl(url+"&filename="+filename);
                    m_vvWord.setVideoPath(fullfilename);
                    m_tvPlayvideo.setVisibility(View.VISIBLE);
                }
            }else{
                m_vvWord.setVideoPath(fullfilename);
                m_tvPlayvideo.setVisibility(View.VISIBLE);
            }
        }else {
            m_tvPlayvideo.setVisibility(View.GONE);
        }

        // Each old block's children are removed before the blocks themselves, so the previous
        // word's TextViews are detached from their parents.
        for (i=0;i<m_llDef.getChildCount();i++){
            LinearLayout llchild = (LinearLayout) m_llDef.getChildAt(i);
            if (llchild !=null){
                llchild.removeAllViews();
            }
        }
        m_llDef.removeAllViews();

        // Definitions with the same f_blockid next to each other share one bordered block, and a
        // change of id opens a new one. For example, ids 0,0,1,3,3 give three blocks: two titles
        // in the first, one in the second, two in the third.
        LinearLayout llBlock = null;
        // Starting at -1 makes the first definition open a block, since every block id set in this
        // class is 0 or more.
        int blockid=-1;
        for (i=0;i<queryword.f_deflist.size();i++){
            defData defen=queryword.f_deflist.get(i);
            if (blockid!=defen.f_blockid){
                llBlock=new LinearLayout(m_act);
                llBlock.setOrientation(LinearLayout.VERTICAL);
                llBlock.setBackgroundResource(R.drawable.shape_item_view);
                llBlock.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                LinearLayout.LayoutParams llparams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                llparams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                llBlock.setLayoutParams(llparams);

                m_llDef.addView(llBlock);
            }
            blockid=defen.f_blockid;
            if(llBlock!=null){
                TextView tvTitle=new TextView(m_act);
                tvTitle.setPadding(0,getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0,0);
                tvTitle.setTextColor(Color.BLACK);
                tvTitle.setText(defen.f_title);
                llBlock.addView(tvTitle);
                TextView tvfinishDefen=null;
                // Content lines are of two kinds. Plain lines become TextViews. Lines starting
                // with "##" are audio markers for the TextView made just before them in the same
                // definition, and are never shown.
                for (j=0;j<defen.f_contentlist.size();j++){
                    String onedefen=defen.GetString(j);
                    if (!onedefen.equals("")) {
                        if (onedefen.length()>2 && onedefen.startsWith("##")) {
                            // A marker that comes before any text line in its definition has no
                            // label to attach to and is skipped.
                            if (tvfinishDefen!=null) {
                                String extrstr="";
                                // A marker is "##file" or "##file##url". For "##a.mp3##u",
                                // removing the prefix gives "a.mp3##u", the second "##" sits at
                                // index 5, so the file is "a.mp3" and the download URL is "u". For
                                // "####", index 0 is not above 0, so no URL is taken and no
                                // download starts.
                                onedefen=onedefen.substring(2);
                                int ivaudio= onedefen.indexOf("##");
                                if (ivaudio>0) {
                                    extrstr=onedefen.substring(ivaudio+2);
                                    onedefen=onedefen.substring(0,ivaudio);
                                }
                                final String fullfilename = m_DictFilepath + onedefen;
                                File audiofile=new File(fullfilename);
                                if (!audiofile.exists() || !audiofile.isFile() || audiofile.length()<=0) {
                                    // A download starts only when the marker carried a URL.
                                    // Markers made for TTS files carry none and get their icon on
                                    // the refresh after TTS finishes.
                                    if (extrstr.length() > 0) {
                                        // The callback needs a final copy because tvfinishDefen is
                                        // reassigned by later text lines in this loop, and the
                                        // audio must attach to the line before the marker.
                                        final TextView tvfinishDefen2=tvfinishDefen;
                                        new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener() {
                                            @Override
                                            public void onPostProgress(Integer... values) {
                                            }

                                            @Override
                                            public void onPostResult(String result) {
                                                if (!result.equals(fullfilename))
                                                    Toast.makeText(m_act, "Download error: " + result, Toast.LENGTH_LONG).show();
                                                else {
                                                    finishExampleAudio(fullfilename,tvfinishDefen2);
                                                }
                                            }
                                        }).executeOnExecutor(FULL_TASK_EXECUTOR, extrstr, fullfilename);
                                    }
                                } else {
                                    finishExampleAudio(fullfilename,tvfinishDefen);
                                }
                            }
                        }else{
                            // Underlined terms are wrapped in a colour tag. The markup is
                            // interpreted only when the definition is HTML; otherwise the string
                            // is set as plain text.
                            String dstStr = onedefen.replace("<u>","<u><font color=\"#F96037\">");
                            dstStr = dstStr.replace("</u>","</font></u>");
                            CharSequence showtext=dstStr;

                            tvfinishDefen = new TextView(m_act);
                            tvfinishDefen.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                            tvfinishDefen.setTextColor(getResources().getColor(R.color.colorLightBlack));
                            if (defen.f_html) {
                                showtext=Html.fromHtml(dstStr);
                            }
                            tvfinishDefen.setText(showtext);
                            llBlock.addView(tvfinishDefen);
                        }
                    }
                }
            }
        }

        m_svQuery.setVisibility(View.VISIBLE);

        m_tvWord.post(new Runnable() {//布局完成后再调整字号
            @Override
            public void run() {
                MathTools.fitTextsizeLinearLayout(m_tvWord,0,0);
            }
        });
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes the screen title and layout to the base class before its onCreateView runs.
        setNavPara("Dictionary",R.layout.fragment_dictionary);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The player is released and nulled when the view goes away; the null check in
        // playWordAudio then keeps late clicks or callbacks from using it.
        if (m_AudioPlayer!=null) {
            if (m_AudioPlayer.isPlaying()) {
                m_AudioPlayer.stop();
            }
            m_AudioPlayer.release();
            m_AudioPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stores the video position; onResume seeks back and restarts only when that
        // position is non-zero, so a video that never played is not started.
        m_vvWord.pause();
        m_playProgress = m_vvWord.getCurrentPosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_playProgress != 0 ) {
            m_vvWord.seekTo(m_playProgress);
            m_vvWord.start();
        }
    }

    @Override
    public void doAPIResult(int apiid,String retnonce, JSONArray jsonretarr, String stringresult, byte[] byteresult) {
        JSONArray jsonarr;
        int i,j;

        if (apiid==78){
            // A reply whose nonce is not the latest belongs to an older query and is dropped
            // before it can overwrite the shared word.
            if(!retnonce.equals(m_httprandStr)) return;
            // The shared object is reused and cleared rather than replaced, so code holding
            // MainApp.m_Book.m_QueryWord keeps a valid reference.
            if (MainApp.m_Book.m_QueryWord==null)  MainApp.m_Book.m_QueryWord=new QueryWordData();
            else MainApp.m_Book.m_QueryWord.Clear();

            m_Micro_TTSKey=jsonretarr.optString(0,"");
            m_Micro_TTSRegion=jsonretarr.optString(1,"");
            m_Micro_DICTKey=jsonretarr.optString(2,"");
            m_Micro_DICTRegion=jsonretarr.optString(3,"");

            // Index 4 is the local dictionary entry. Without it, the word is looked up on the
            // translator dictionary service in the direction given by m_isHanz, with a body like
            // [{"Text":"run"}] and the key and region from indexes 2 and 3.
            jsonarr =jsonretarr.optJSONArray(4);
            if(jsonarr==null){
                //在线获取
                String httpurl = "";
                if(m_isHanz)
                    httpurl="https://api.cognitive.microsofttranslator.com/dictionary/lookup?api-version=3.0&from=zh-Hans&to=en";
                else
                    httpurl="https://api.cognitive.microsofttranslator.com/dictionary/lookup?api-version=3.0&from=en&to=zh-Hans";
                HashMap<String,String> map=new HashMap<>();
                map.put("Content-Encoding","gzip");
                map.put("Content-Type","application/json");
                map.put("Ocp-Apim-Subscription-Key",m_Micro_DICTKey);
                map.put("Ocp-Apim-Subscription-Region",m_Micro_DICTRegion);

                JSONArray para=new JSONArray();
                JSONObject para1=new JSONObject();
                try {
                    para1.put("Text",m_Querystr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                para.put(para1);
                String paraStr=para.toString();

                // The listener copies m_httprandStr when it is constructed, which is still the 78
                // nonce here, so a newer query sent before the lookup returns makes its reply be
                // ignored.
                HttpCommonTask http=new HttpCommonTask(httpurl,4,map,paraStr,new HttpTaskWordListener());
                http.executeOnExecutor(FULL_TASK_EXECUTOR);
                return;
            }

            // The entry is a positional array: 0 and 1 are US and UK phonetics, 2 to 7 are file
            // name and URL pairs for audio, image and video, 9 to 26 are text sections, and 27 is
            // the word id.
            String phonetic_us=jsonarr.optString(0,"");
            String phonetic_uk=jsonarr.optString(1,"");
            MainApp.m_Book.m_QueryWord.f_audio_file=jsonarr.optString(2,"");
            MainApp.m_Book.m_QueryWord.f_audio_url =jsonarr.optString(3,"");
            MainApp.m_Book.m_QueryWord.f_img_file=jsonarr.optString(4,"");
            MainApp.m_Book.m_QueryWord.f_img_url =jsonarr.optString(5,"");
            MainApp.m_Book.m_QueryWord.f_video_file=jsonarr.optString(6,"");
            MainApp.m_Book.m_QueryWord.f_video_url =jsonarr.optString(7,"");

            //音标翻译
            String wordname;
            // Phonetics are appended to the word. With query "run", US "rʌn" and UK empty, the
            // label reads "run rʌn"; with both present each gets its own prefix.
            if(phonetic_us.length()>0 && phonetic_uk.length()>0)
                wordname=m_Querystr+" 美: "+phonetic_us+"  英:"+phonetic_uk+"";
            else if(phonetic_us.length()>0)
                wordname=m_Querystr+" "+phonetic_us;
            else if(phonetic_uk.length()>0)
                wordname=m_Querystr+" "+phonetic_uk;
            else
                wordname=m_Querystr;
            MainApp.m_Book.m_QueryWord.f_wordtext=wordname;

            String sMeaning=jsonarr.optString(9,"");
            String sExample=jsonarr.optString(10,"");
            String sExamplefiles=jsonarr.optString(11,"");
            String sExampleurls=jsonarr.optString(12,"");
            String sSyllable=jsonarr.optString(13,"");
            String sVariable=jsonarr.optString(14,"");
            String sSynonym=jsonarr.optString(15,"");
            String sAntonym=jsonarr.optString(16,"");
            String sHomophone=jsonarr.optString(17,"");
            String sEtymon=jsonarr.optString(18,"");
            String sRoot=jsonarr.optString(19,"");
            String sPrefix=jsonarr.optString(20,"");
            String sSuffix=jsonarr.optString(21,"");
            String sCollocation=jsonarr.optString(22,"");
            String sMnemonics=jsonarr.optString(23,"");
            String sDistinguish=jsonarr.optString(24,"");
            String sPhonics=jsonarr.optString(25,"");
            String sFun=jsonarr.optString(26,"");
            MainApp.m_Book.m_QueryWord.f_word_id=jsonarr.optInt(27,0);

            //释/例
            if (sMeaning.trim().length()>0) {
                defData tmpdef = new defData("【释义】", false);
                tmpdef.f_blockid = 0;
                MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                String[] tmpcontents = sMeaning.split("\\^");
                for (String tmpcontent : tmpcontents){
                    tmpdef.AddString(tmpcontent);
                }
            }

            // Examples are separated by CRLF, and example audio file names and URLs are
            // "##"-joined lists matched to examples by position; a missing position gives an empty
            // name.
            if (sExample.trim().length()>0){
                defData tmpdef = new defData("【例句】", true);
                tmpdef.f_blockid = 0;
                MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);

                String[] tmpcontents = sExample.split("\r\n");
                String[] tmpfiles = sExamplefiles.split("##");
                String[] tmpurls = sExampleurls.split("##");
                for (i=0;i<tmpcontents.length;i++){
                    String tmpcontent = tmpcontents[i];
                    String tmpfile = "";
                    String tmpurl = "";
                    if (i<tmpfiles.length) tmpfile = tmpfiles[i];
                    if (i<tmpurls.length) tmpurl = tmpurls[i];

                    // Each example line is split at its first "##". With line "甲##A", file "f.mp3"
                    // and URL "u", the entries are "甲", "##f.mp3##u" and "A", so the audio icon
                    // lands on the first half. A line without "##" yields an empty second half,
                    // which AddString drops.
                    int ifirst = tmpcontent.indexOf("##");
                    String engstr = "";
                    if (ifirst>=0){
                        engstr = tmpcontent.substring(ifirst+2);
                        tmpcontent = tmpcontent.substring(0,ifirst);
                    }
                    tmpdef.AddString(tmpcontent);
                    tmpdef.AddString("##"+tmpfile+"##"+tmpurl);
                    tmpdef.AddString(engstr);
                }
            }

            // Block ids group sections into boxes: meaning and examples share 0, synonyms,
            // antonyms and homophones share 3, and root, prefix and suffix share 5.
            if(sSyllable.length()>0) {
                defData tmpdef = new defData("【音节】", false);
                tmpdef.f_blockid = 1;
                MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                tmpdef.AddString(sSyllable);
            }

            if(sVariable.length()>0) {
                defData tmpdef = new defData("【变化】", false);
                tmpdef.f_blockid = 2;
                MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                tmpdef.AddString(sVariable);
            }

            //同反近同
            if(sSynonym.length()>0) {
                defData tmpdef = new defData("【近义词】", false);
                tmpdef.f_blockid = 3;
                MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                // Synonym-style lists arrive "##"-separated and are shown as one line with ". "
                // between items.
                String tmpcontent = sSynonym.replaceAll("##", ". ");
                tmpdef.AddString(tmpcontent);
            }

            if(sAntonym.length()>0) {
                defData tmpdef = new defData("【反义词】", false);
                tmpdef.f_blockid = 3;
                MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                String tmpcontent = sAntonym.replaceAll("##", ". ");
                tmpdef.AddString(tmpcontent);
            }

            if(sHomophone.length()>0) {
                defData tmpdef = new defData("【同音词】", false);
                tmpdef.f_blockid = 3;
                MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                String tmpcontent = sHomophone.replaceAll("##", ". ");
                tmpdef.AddString(tmpcontent);
            }

            if(sEtymon.length()>0) {
                defData tmpdef = new defData("【词义推导】", false);
                tmpdef.f_blockid = 4;
                MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                tmpdef.AddString(sEtymon);
            }

            if(sRoot.length()>0) {
                defData tmpdef = new defData("【词根】", false);
                tmpdef.f_blockid = 5;
                MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                tmpdef.AddString(sRoot);
            }

            if(sPrefix.length()>0) {
                defData tmpdef = new defData("【前缀】", false);
                tmpdef.f_blockid = 5;
                MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                tmpdef.AddString(sPrefix);
            }

            if(sSuffix.length()>0) {
                defData tmpdef = new defData("【后缀】", false);
                tmpdef.f_blockid = 5;
                MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                tmpdef.AddString(sSuffix);
            }

            if(sCollocation.length()>0) {
                defData tmpdef = new defData("【搭配】", false);
                tmpdef.f_blockid = 6;
                MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                tmpdef.AddString(sCollocation);
            }

            if(sMnemonics.length()>0) {
                defData tmpdef = new defData("【助记】", false);
                tmpdef.f_blockid = 7;
                MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                tmpdef.AddString(sMnemonics);
            }

            if(sDistinguish.length()>0) {
                defData tmpdef = new defData("【辨析】", false);
                tmpdef.f_blockid = 8;
                MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                tmpdef.AddString(sDistinguish);
            }

            if(sPhonics.length()>0) {
                defData tmpdef = new defData("【拼读】", false);
                tmpdef.f_blockid = 9;
                MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                tmpdef.AddString(sPhonics);
            }

            if(sFun.length()>0) {
                defData tmpdef = new defData("【趣记】", false);
                tmpdef.f_blockid = 10;
                MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                tmpdef.AddString(sFun);
            }

            refreshData(MainApp.m_Book.m_QueryWord);
        }else if(apiid==72){
            if (MainApp.m_Book.m_QueryWord==null) return;
            String wordstr=m_Querystr;
            String tips;
            if (stringresult.equals("OK")){
                MainApp.m_Book.m_wordbookrefresh=true;
                tips="添加"+ "单词“"+ wordstr+ "”成功。";
            }
            else
                tips="未能正确"+"添加"+ "单词“"+ wordstr+ "，请稍后再试。";
            Toast.makeText(m_act,tips,Toast.LENGTH_SHORT).show();
        }else if(apiid==104){
            // Like 78, only the reply to the latest query's fallback is accepted.
            if(!retnonce.equals(m_httprandStr)) return;
            // Without a shared word there is nothing to fill, because the fallback is sent only
            // after HttpTaskWordListener has created or cleared one.
            if (MainApp.m_Book.m_QueryWord==null)  return;
            String tmpstr1,tmpstr2;

            // rectype chooses how the rest is read: 0 reads arrays at 2 to 4 and an object at 5, 1
            // reads an array at 2, an object at 3 and an array at 4, and any other value only sets
            // a not-found message. Array 1 holds a string at 1, the translation at 2 and an audio
            // URL at 3.
            int rectype=jsonretarr.optInt(0,0);
            String recnames="";
            jsonarr=jsonretarr.optJSONArray(1);
            tmpstr1=jsonarr.optString(1,"");
            tmpstr2=jsonarr.optString(2,"");
            String audiourl=jsonarr.optString(3,"");

            // Clearing the file name replaces any TTS name set by the translator path and makes
            // refreshData take the URL branch for word audio.
            MainApp.m_Book.m_QueryWord.f_audio_file="";
            //译文
            if (tmpstr2.length()>0){
                defData tmpdef = new defData("【译文】", false);
                tmpdef.f_blockid = 0;
                MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                tmpdef.AddString(tmpstr2);
            }

            switch (rectype){
                case 0:
                    MainApp.m_Book.m_QueryWord.f_audio_url = audiourl;

                    JSONArray baiduparaarr=jsonretarr.optJSONArray(2);
                    JSONArray refparaarr=jsonretarr.optJSONArray(3);
                    JSONArray baiduparaarr2=jsonretarr.optJSONArray(4);
                    JSONObject chenyuobj=jsonretarr.optJSONObject(5);

                    String tmpcontent;
                    //基本释义
                    tmpcontent="";
                    // Basic meanings are joined with "；" after skipping the literal strings "null"
                    // and "NULL". For ["a","b"] the join is "a；b；", the last character is dropped,
                    // and the label reads "query [a；b]".
                    if(baiduparaarr!=null && baiduparaarr.length()>0){
                        for (i=0;i<baiduparaarr.length();i++){
                            tmpstr1=baiduparaarr.optString(i,"");
                            if(tmpstr1==null || tmpstr1.equals("null") || tmpstr1.equals("NULL")) continue;
                            tmpcontent+=tmpstr1+"；";
                        }
                    }
                    if (tmpcontent.length()>0){
                        tmpcontent=tmpcontent.substring(0,tmpcontent.length()-1);
                        MainApp.m_Book.m_QueryWord.f_wordtext=m_Querystr+" ["+tmpcontent+"]";
                    }else{
                        MainApp.m_Book.m_QueryWord.f_wordtext=m_Querystr;
                    }

                    //相关释义
                    if(refparaarr!=null && refparaarr.length()>0){
                        tmpcontent="";
                        for (i=0;i<refparaarr.length();i++){
                            tmpstr1=refparaarr.optString(i,"");
                            tmpcontent+=tmpstr1+"；<br>";
                        }
                        defData tmpdef = new defData("【参考释义】", true);
                        tmpdef.f_blockid = 0;
                        MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                        tmpdef.AddString(tmpcontent);
                    }

                    //解释
                    if(baiduparaarr2!=null && baiduparaarr2.length()>0){
                        tmpcontent="";
                        for (i=0;i<baiduparaarr2.length();i++){
                            tmpstr1=baiduparaarr2.optString(i,"");
                            tmpcontent+=tmpstr1+"<br>";
                        }
                        defData tmpdef = new defData("【解释】", true);
                        tmpdef.f_blockid = 0;
                        MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                        tmpdef.AddString(tmpcontent);
                    }

                    //成语
                    if (chenyuobj!=null){
                        tmpcontent="";
                        if (chenyuobj.optString("from","").length()>0)
                            tmpcontent+="&nbsp;&nbsp;来源："+chenyuobj.optString("from","")+"<br>";
                        if (chenyuobj.optString("grammer","").length()>0)
                            tmpcontent+="&nbsp;&nbsp;用法："+chenyuobj.optString("grammer","")+"<br>";
                        if (chenyuobj.optString("pinyin","").length()>0)
                            tmpcontent+="&nbsp;&nbsp;拼音："+chenyuobj.optString("pinyin","")+"<br>";
                        if (chenyuobj.optString("explain","").length()>0)
                            tmpcontent+="&nbsp;&nbsp;含义："+chenyuobj.optString("explain","")+"<br>";
                        if (chenyuobj.optString("example","").length()>0)
                            tmpcontent+="&nbsp;&nbsp;例句："+chenyuobj.optString("example","")+"<br>";
                        if (chenyuobj.optString("synonyms","").length()>0)
                            tmpcontent+="&nbsp;&nbsp;同义："+chenyuobj.optString("synonyms","")+"<br>";
                        if (chenyuobj.optString("antonym","").length()>0)
                            tmpcontent+="&nbsp;&nbsp;反义："+chenyuobj.optString("antonym","")+"<br>";

                        defData tmpdef = new defData("【成语】", true);
                        tmpdef.f_blockid = 0;
                        MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                        tmpdef.AddString(tmpcontent);
                    }
                    break;
                case 1:
                    // In this record type, the word audio URL comes from item 1 of array 1, while
                    // type 0 uses item 3.
                    MainApp.m_Book.m_QueryWord.f_audio_url = tmpstr1;
                    JSONArray enwordinforarr=jsonretarr.optJSONArray(2);
                    JSONObject wordchangeobj=jsonretarr.optJSONObject(3);
                    JSONArray enwordsynarr=jsonretarr.optJSONArray(4);
                    StringBuilder sb2;
                    JSONArray tmparr;
                    // Each entry of array 2 is [phonetics, parts of speech, explanations].
                    // Phonetics gather in recnames as "(英音)[x]/(美音)[y]", the trailing "/" is
                    // removed, and "；" closes each entry.
                    if(enwordinforarr!=null && enwordinforarr.length()>0){
                        sb2=new StringBuilder();
                        JSONArray wordinoneeng;
                        JSONObject enwordphonetic;
                        for(i=0;i<enwordinforarr.length();i++){
                            wordinoneeng=enwordinforarr.optJSONArray(i);
                            if(wordinoneeng!=null){
                                enwordphonetic=wordinoneeng.optJSONObject(0);
                                JSONArray arrPoses=wordinoneeng.optJSONArray(1);
                                JSONArray arrExplans=wordinoneeng.optJSONArray(2);
                                if (enwordphonetic!=null){
                                    if(enwordphonetic.optString("uk","").length()>0){
                                        recnames+="(英音)[";
                                        recnames+=enwordphonetic.optString("uk","");
                                        recnames+="]/";
                                    }
                                    if(enwordphonetic.optString("us","").length()>0){
                                        recnames+="(美音)[";
                                        recnames+=enwordphonetic.optString("us","");
                                        recnames+="]/";
                                    }
                                    if (recnames.length()>0){
                                        recnames=recnames.substring(0,recnames.length()-1);
                                    }
                                }

                                int explannum=arrExplans.length();
                                int posnum=arrPoses.length();
                                // Each explanation array is joined with "；" and prefixed with the
                                // part of speech at the same index when there is one. Poses ["n."]
                                // and explanations [["a","b"]] give "n.&nbsp;a；b；<br>".
                                for (j=0; j < explannum; j++) {
                                    StringBuilder explaninfo = new StringBuilder();
                                    tmparr = arrExplans.optJSONArray(j);
                                    for (int k = 0; k < tmparr.length(); k++) {
                                        explaninfo.append(tmparr.optString(k,""));
                                        explaninfo.append("；");
                                    }
                                    if (j < posnum) {
                                        explaninfo.insert(0,arrPoses.optString(j,"")+"&nbsp;");
                                    }
                                    sb2.append(explaninfo);
                                    sb2.append("<br>");
                                }
                            }
                            recnames += "；";
                        }
                        defData tmpdef = new defData("【词义】", true);
                        tmpdef.f_blockid = 0;
                        MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                        tmpdef.AddString(sb2.toString());
                    }
                    MainApp.m_Book.m_QueryWord.f_wordtext=m_Querystr+" "+recnames;

                    // Each non-empty form list (plural, third person, -ing, past, participle,
                    // comparative, superlative) adds a labelled HTML line, all in one block with
                    // id 1.
                    if (wordchangeobj!=null){
                        sb2=new StringBuilder();
                        tmparr = wordchangeobj.optJSONArray("pl");
                        if (tmparr!=null && tmparr.length()>0){
                            sb2.append("&nbsp;&nbsp;复数：");
                            StringBuilder sb=new StringBuilder();
                            for (i=0;i<tmparr.length();i++){
                                sb.append(tmparr.optString(i,""));
                                sb.append("/");
                            }
                            // Dropping the last character removes the trailing "/". For ["a","b"]
                            // the line reads "复数：a/b"; an empty list gives no line.
                            sb2.append(sb.substring(0,sb.length()-1));
                            sb2.append("<br>");
                        }
                        tmparr = wordchangeobj.optJSONArray("third");
                        if (tmparr!=null && tmparr.length()>0){
                            sb2.append("&nbsp;&nbsp;第三人称单数：");
                            StringBuilder sb=new StringBuilder();
                            for (i=0;i<tmparr.length();i++){
                                sb.append(tmparr.optString(i,""));
                                sb.append("/");
                            }
                            sb2.append(sb.substring(0,sb.length()-1));
                            sb2.append("<br>");
                        }
                        tmparr = wordchangeobj.optJSONArray("ing");
                        if (tmparr!=null && tmparr.length()>0){
                            sb2.append("&nbsp;&nbsp;进行时：");
                            StringBuilder sb=new StringBuilder();
                            for (i=0;i<tmparr.length();i++){
                                sb.append(tmparr.optString(i,""));
                                sb.append("/");
                            }
                            sb2.append(sb.substring(0,sb.length()-1));
                            sb2.append("<br>");
                        }
                        tmparr = wordchangeobj.optJSONArray("past");
                        if (tmparr!=null && tmparr.length()>0){
                            sb2.append("&nbsp;&nbsp;过去时：");
                            StringBuilder sb=new StringBuilder();
                            for (i=0;i<tmparr.length();i++){
                                sb.append(tmparr.optString(i,""));
                                sb.append("/");
                            }
                            sb2.append(sb.substring(0,sb.length()-1));
                            sb2.append("<br>");
                        }
                        tmparr = wordchangeobj.optJSONArray("done");
                        if (tmparr!=null && tmparr.length()>0){
                            sb2.append("&nbsp;&nbsp;完成时：");
                            StringBuilder sb=new StringBuilder();
                            for (i=0;i<tmparr.length();i++){
                                sb.append(tmparr.optString(i,""));
                                sb.append("/");
                            }
                            sb2.append(sb.substring(0,sb.length()-1));
                            sb2.append("<br>");
                        }
                        tmparr = wordchangeobj.optJSONArray("er");
                        if (tmparr!=null && tmparr.length()>0){
                            sb2.append("&nbsp;&nbsp;比较级：");
                            StringBuilder sb=new StringBuilder();
                            for (i=0;i<tmparr.length();i++){
                                sb.append(tmparr.optString(i,""));
                                sb.append("/");
                            }
                            sb2.append(sb.substring(0,sb.length()-1));
                            sb2.append("<br>");
                        }
                        tmparr = wordchangeobj.optJSONArray("est");
                        if (tmparr!=null && tmparr.length()>0){
                            sb2.append("&nbsp;&nbsp;最高级：");
                            StringBuilder sb=new StringBuilder();
                            for (i=0;i<tmparr.length();i++){
                                sb.append(tmparr.optString(i,""));
                                sb.append("/");
                            }
                            sb2.append(sb.substring(0,sb.length()-1));
                            sb2.append("<br>");
                        }

                        defData tmpdef = new defData("【词形变化】", true);
                        tmpdef.f_blockid = 1;
                        MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                        tmpdef.AddString(sb2.toString());
                    }

                    // Synonyms are joined with "/" into one plain-text line in block 2.
                    if(enwordsynarr!=null && enwordsynarr.length()>0){
                        sb2=new StringBuilder();
                        for(i=0;i<enwordsynarr.length();i++) {
                            sb2.append(enwordsynarr.optString(i,""));
                            sb2.append("/");
                        }
                        defData tmpdef = new defData("【近义词】", false);
                        tmpdef.f_blockid = 2;
                        MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                        tmpdef.AddString(sb2.toString());
                    }
                    break;
                default:
                    // An unknown record type shows only the not-found text next to the query.
                    MainApp.m_Book.m_QueryWord.f_wordtext=m_Querystr+"  抱歉，没有查到这个单词。";
                    break;
            }
            refreshData(MainApp.m_Book.m_QueryWord);
        }
    }

    /**
     * One titled group of lines inside a block. f_html decides whether lines pass through
     * Html.fromHtml, and f_blockid decides which box they share. AddString trims and drops blank
     * strings, so the list never holds an empty entry.
     */
    public static class defData{
        public String f_title;
        public boolean f_html;
        public int f_blockid;
        public ArrayList<String> f_contentlist;

        public defData(String title, boolean html){
            f_title=title;
            f_html=html;
            f_contentlist=new ArrayList<>();
        }

        public void AddString(String s){
            if (s.trim().length()>0)
                f_contentlist.add(s.trim());
        }

        public String GetString(int index){
            return f_contentlist.get(index).trim();
        }
    }

    /**
     * Holds everything refreshData draws. It is kept on MainApp.m_Book, so it outlives this view
     * and onViewCreated can redraw it. Fields start as empty strings, not null, so the length()
     * checks in refreshData work on a fresh object.
     */
    public static class QueryWordData{
        public int f_word_id;
        public String f_wordtext;
        public String f_audio_url;
        public String f_audio_file;
        public String f_img_url;
        public String f_img_file;
        public String f_video_url;
        public String f_video_file;
        public ArrayList<defData> f_deflist;

        public QueryWordData(){
            f_word_id=0;
            f_wordtext="";
            f_audio_file="";
            f_audio_url="";
            f_img_file="";
            f_img_url="";
            f_video_file="";
            f_video_url="";
            f_deflist=new ArrayList<defData>();
        }

        /**
         * Resets in place so the same instance is reused across queries; trimToSize releases the
         * old list's spare capacity.
         */
        public void Clear(){
            f_word_id=0;
            f_wordtext="";
            f_audio_file="";
            f_audio_url="";
            f_img_file="";
            f_img_url="";
            f_video_file="";
            f_video_url="";
            f_deflist.clear();
            f_deflist.trimToSize();
        }
    }

    /**
     * Glide listener that saves a loaded picture. The drawable is drawn into an ARGB_8888 bitmap
     * of its intrinsic size and written as PNG to the file given at construction. Returning false
     * from both callbacks lets Glide go on to show the image or its failure in the view.
     */
    public static class glideGetImgListener implements RequestListener<Drawable> {
        private final File m_imgfile;

        private glideGetImgListener(File imgfile) {
            super();
            m_imgfile = imgfile;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            int width = resource.getIntrinsicWidth();
            int height = resource.getIntrinsicHeight();

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            resource.setBounds(0, 0, width, height);
            resource.draw(canvas);
            try {
                FileOutputStream fos = new FileOutputStream(m_imgfile);
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Click handler shared by the word label and every example label. The clicked view's tag is
     * passed as the data source, and its left compound drawable is the AnimationDrawable set by
     * finishAudioFile or finishExampleAudio. A clip that is already playing is stopped and its
     * animation reset first, so only one clip and one animation run at a time.
     */
    public class playWordAudio implements View.OnClickListener{
        private playWordAudio() {}

        @Override
        public void onClick(View v) {
            String fullfilename=(String)v.getTag();
            TextView tvWord=(TextView)v;

            if (m_AudioPlayer==null) return;
            if (m_AudioPlayer.isPlaying()){
                m_AudioPlayer.stop();
                if (m_animationDrawable!=null){
                    m_animationDrawable.selectDrawable(0);
                    m_animationDrawable.stop();
                }
            }

            // The animation is taken from the clicked label before playback, so the completion and
            // error callbacks below stop the right one.
            m_animationDrawable = (AnimationDrawable) tvWord.getCompoundDrawables()[0];
            if (m_animationDrawable!=null) m_animationDrawable.start();

            // reset puts the player back in its idle state, which MediaPlayer requires before
            // setDataSource after an earlier play, stop or error.
            m_AudioPlayer.reset();

            try {
                // Listeners are set again on every click; both stop the animation and show its
                // first frame when the clip ends or fails.
                m_AudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer audioplayer) {
                        if (m_animationDrawable!=null) {
                            m_animationDrawable.selectDrawable(0);
                            m_animationDrawable.stop();
                        }
                    }
                });
                m_AudioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer player, int what, int extra) {
                        if (m_animationDrawable!=null) {
                            m_animationDrawable.selectDrawable(0);
                            m_animationDrawable.stop();
                        }
                        return false;
                    }
                });
                m_AudioPlayer.setDataSource(fullfilename);
                m_AudioPlayer.prepare();
                m_AudioPlayer.start();
            } catch (IOException e) {
                // If the source cannot be opened or prepared, the animation is stopped so the
                // label does not keep animating without sound.
                if (m_animationDrawable!=null) {
                    m_animationDrawable.selectDrawable(0);
                    m_animationDrawable.stop();
                }
                e.printStackTrace();
            }
        }
    }

    public class HttpTaskWordListener implements HttpCommonTask.OnListenerEvent{
        // The nonce of the query this lookup belongs to; a reply that arrives after a newer
        // query is dropped.
        private final String f_nonce=m_httprandStr;

        private HttpTaskWordListener() {}

        @Override
        public void onBegin(URL url) {	}

        @Override
        public void onCancel(String result) {}

        /**
         * Handles the translator lookup reply. An empty reply falls back to request 104, and
         * unparsable content shows an error. Otherwise each translation becomes its own block with
         * a meaning, optional TTS audio, example requests and a synonym line.
         */
        @Override
        public void onFinish(HttpCommonTask currhttp, HttpCommonTask.HttpRetData rethttp) {
            QueryWordData queryword;
            JSONObject tmpobj;
            JSONArray subarr;

            // Dropped when a newer request has replaced the nonce this listener copied.
            if (!f_nonce.equals(m_httprandStr)) return;
            if (MainApp.m_Book.m_QueryWord==null)  MainApp.m_Book.m_QueryWord=new QueryWordData();
            else MainApp.m_Book.m_QueryWord.Clear();

            // With no content, the fallback lookup goes to the app's server with the word and
            // language. Its nonce replaces the current one, so only the 104 reply is accepted
            // next.
            if (rethttp==null || TextUtils.isEmpty(rethttp.content)){
                HashMap<String, String> map = new HashMap<>();
                map.put("word", m_Querystr);
                if(m_isHanz)
                    map.put("from", "zh");
                else
                    map.put("from", "en");

                HttpAsyncTask http = new HttpAsyncTask("https://api.dictservice.example/v2/Picturedict/dicttranslate", 104, map, m_act);
                m_httprandStr=http.getNonce();
                http.executeOnExecutor(FULL_TASK_EXECUTOR);
                return;
            }

            try { // 防止服务器发回来的数据格式不是Json
                subarr=new JSONArray(rethttp.content);
            } catch (JSONException e) {
                queryword=MainApp.m_Book.m_QueryWord;
                queryword.f_wordtext="解析数据错误，请重试。";
                refreshData(queryword);
                return;
            }

            // displaySource becomes the word label, and normalizedSource is what back-translations
            // are compared with below; both default to the query.
            tmpobj=subarr.optJSONObject(0);
            String normalizedSource = tmpobj.optString("normalizedSource", m_Querystr);
            String displaySource = tmpobj.optString("displaySource", m_Querystr);
            MainApp.m_Book.m_QueryWord.f_wordtext=displaySource;

            // For an English query, the word itself is spoken into a random eight-character .mp3
            // name. The file does not exist yet, so the first refresh shows no icon until the TTS
            // callback refreshes again.
            if (!m_isHanz){
                String strfilen=MathTools.getNumSmallLetter(8)+".mp3";
                MainApp.m_Book.m_QueryWord.f_audio_file=strfilen;
                LoadTTSfile(m_Micro_TTSKey,m_Micro_TTSRegion,m_DictFilepath+strfilen,displaySource);
            }

            JSONArray translations = tmpobj.optJSONArray("translations");
            // Counters are reset before the example requests start, so only this lookup's replies
            // count toward the final refresh.
            m_microExampleCount = 0;
            m_microExampleCountdone = 0;
            if (translations!=null && translations.length()>0) {
                for (int i = 0; i < translations.length(); i++) {
                    JSONObject theObj=translations.optJSONObject(i);
                    String normalizedTarget = theObj.optString("normalizedTarget");
                    String displayTarget = theObj.optString("displayTarget");
                    String posTag = theObj.optString("posTag");

                    String sPosTag="";
                    // Tags not listed give no prefix, so the meaning shows the bare target text.
                    switch (posTag) {
                        case "NOUN":
                            sPosTag = "n. ";
                            break;
                        case "VERB":
                            sPosTag = "v. ";
                            break;
                        case "ADJ":
                            sPosTag = "adj. ";
                            break;
                        case "ADV":
                            sPosTag = "adv. ";
                            break;
                        case "CONJ":
                            sPosTag = "conj. ";
                            break;
                        case "PREP":
                            sPosTag = "prep. ";
                            break;
                        case "DET":
                            sPosTag = "det. ";
                            break;
                        case "PRON":
                            sPosTag = "pron. ";
                            break;
                        case "MODAL":
                            sPosTag = "modal v. ";
                            break;
                    }

                    defData tmpdef = new defData("【释义】", false);
                    // Each translation gets block id i, so its meaning, examples and synonyms
                    // share one box. Two translations give boxes 0 and 1.
                    tmpdef.f_blockid = i;
                    MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
                    tmpdef.AddString(sPosTag + displayTarget);

                    // For a Chinese query, each English translation is spoken instead; the
                    // "##name" marker has no URL, so its icon appears only after the TTS file
                    // exists.
                    if (m_isHanz) {
                        String strfilen = MathTools.getNumSmallLetter(8) + ".mp3";
                        tmpdef.AddString("##" + strfilen);
                        LoadTTSfile(m_Micro_TTSKey, m_Micro_TTSRegion, m_DictFilepath + strfilen, displayTarget);
                    }

                    // 近义词
                    StringBuilder sb = new StringBuilder();
                    // A back-translation equal to the normalized source starts an example request
                    // for that source and target pair; every other back-translation goes into this
                    // translation's synonym line, each followed by ";".
                    JSONArray backTranslations = theObj.optJSONArray("backTranslations");
                    if (backTranslations != null) {
                        for (int j = 0; j < backTranslations.length(); j++) {
                            JSONObject backobj = backTranslations.optJSONObject(j);
                            String backtranslatetext = backobj.optString("normalizedText");
                            if (normalizedSource.equals(backtranslatetext)) {
                                String httpurl = "";
                                if (m_isHanz)
                                    httpurl = "https://api.cognitive.microsofttranslator.com/dictionary/examples?api-version=3.0&from=zh-Hans&to=en";
                                else
                                    httpurl = "https://api.cognitive.microsofttranslator.com/dictionary/examples?api-version=3.0&from=en&to=zh-Hans";
                                HashMap<String, String> map = new HashMap<>();
                                map.put("Content-Encoding", "gzip");
                                map.put("Content-Type", "application/json");
                                map.put("Ocp-Apim-Subscription-Key", m_Micro_DICTKey);
                                map.put("Ocp-Apim-Subscription-Region", m_Micro_DICTRegion);

                                JSONArray para = new JSONArray();
                                JSONObject para1 = new JSONObject();
                                try {
                                    para1.put("Text", backtranslatetext);
                                    para1.put("Translation", normalizedTarget);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                para.put(para1);
                                String paraStr = para.toString();

                                HttpCommonTask http = new HttpCommonTask(httpurl, 4, map, paraStr, new HttpTaskExampleListener(i));
                                http.execute();

                                // Counted after the request starts; HttpTaskExampleListener
                                // compares its done count against this total.
                                m_microExampleCount++;
                            } else {
                                String attachStr = backobj.optString("displayText");
                                sb.append(attachStr);
                                sb.append(";");
                            }
                        }
                    }

                    if (sb.toString().trim().length() > 0) {
                        defData tmpdef2 = new defData("【近义词】", false);
                        tmpdef2.f_blockid = i;
                        MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef2);
                        tmpdef2.AddString(sb.toString());
                    }
                }
                // The translations are shown at once; example blocks arrive later and are inserted
                // before the last refresh.
                refreshData(MainApp.m_Book.m_QueryWord);
            }else{
                // No translations: the same fallback as for an empty reply, sent with a new nonce.
                HashMap<String, String> map = new HashMap<>();
                map.put("word", m_Querystr);
                if(m_isHanz)
                    map.put("from", "zh");
                else
                    map.put("from", "en");

                HttpAsyncTask http = new HttpAsyncTask("https://api.dictservice.example/v2/Picturedict/dicttranslate", 104, map, m_act);
                m_httprandStr=http.getNonce();
                http.executeOnExecutor(FULL_TASK_EXECUTOR);
            }
        }

        @Override
        public void onUpdate(URL url, int progress, int readed) {}
    }

    public class HttpTaskExampleListener implements HttpCommonTask.OnListenerEvent{
        /**
         * Block id of the translation these examples belong to; it is used to insert the 【例句】
         * block next to that translation's meaning.
         */
        private final int f_exampleblock;
        // The nonce of the query these examples belong to; replies for an older query are dropped
        // before they are counted.
        private final String f_nonce=m_httprandStr;

        public HttpTaskExampleListener(int block){
            f_exampleblock=block;
        }

        @Override
        public void onBegin(URL url) {	}

        @Override
        public void onCancel(String result) {}

        @Override
        public void onFinish(HttpCommonTask currhttp, HttpCommonTask.HttpRetData rethttp) {
            if (!f_nonce.equals(m_httprandStr)) return;
            // The done counter is raised before the reply is read, so failed or empty example
            // replies still count toward the final refresh, which they make when they are the last.
            m_microExampleCountdone++;
            if (MainApp.m_Book.m_QueryWord==null) return;

            addExamples(rethttp);

            // Only the reply that completes the count refreshes; with three requests, the third
            // reply redraws all examples at once.
            if (m_microExampleCountdone>=m_microExampleCount) {
                refreshData(MainApp.m_Book.m_QueryWord);
            }
        }

        /** Inserts the reply's examples as a 【例句】 block; a failed or empty reply adds none. */
        private void addExamples(HttpCommonTask.HttpRetData rethttp) {
            JSONArray onearr;
            JSONObject detailobj;

            if (rethttp==null || TextUtils.isEmpty(rethttp.content)){
                Toast.makeText(m_act,"没有例句。",Toast.LENGTH_LONG).show();
                return;
            }

            try { // 防止服务器发回来的数据格式不是Json
                onearr=new JSONArray(rethttp.content);
            } catch (JSONException e) {
                Toast.makeText(m_act,"解析数据错误。",Toast.LENGTH_LONG).show();
                return;
            }

            detailobj=onearr.optJSONObject(0);
            JSONArray examplesArray=detailobj.optJSONArray("examples");
            if (examplesArray==null) return;
            int listlen=examplesArray.length();
            if (listlen<=0) return;

            defData tmpdef = new defData("【例句】", true);
            tmpdef.f_blockid = f_exampleblock;
            // At most five examples are added, each as a source line and a target line with the
            // term underlined. For the first example, a TTS marker follows the English side: the
            // source for English queries and the target for Chinese ones, matching the lookup
            // direction.
            for (int j = 0; j < Math.min(listlen, 5); j++) { //列举最多5条
                JSONObject theobj = examplesArray.optJSONObject(j);
                String sourcePrefix = theobj.optString("sourcePrefix");
                String sourceTerm = theobj.optString("sourceTerm");
                String sourceSuffix = theobj.optString("sourceSuffix");
                String targetPrefix = theobj.optString("targetPrefix");
                String targetTerm = theobj.optString("targetTerm");
                String targetSuffix = theobj.optString("targetSuffix");

                String strfilen = MathTools.getNumSmallLetter(8) + ".mp3";
                String tmpcontent = sourcePrefix + "<u>" + sourceTerm + "</u>" + sourceSuffix;
                String tmpcontent2 = targetPrefix + "<u>" + targetTerm + "</u>" + targetSuffix;

                tmpdef.AddString(tmpcontent);
                if (j == 0 && !m_isHanz) { //第一条例句生成语音文件
                    tmpdef.AddString("##" + strfilen);
                    LoadTTSfile(m_Micro_TTSKey, m_Micro_TTSRegion, m_DictFilepath + strfilen, sourcePrefix + sourceTerm + sourceSuffix);
                }
                tmpdef.AddString(tmpcontent2);
                if (j == 0 && m_isHanz) {
                    tmpdef.AddString("##" + strfilen);
                    LoadTTSfile(m_Micro_TTSKey, m_Micro_TTSRegion, m_DictFilepath + strfilen, targetPrefix + targetTerm + targetSuffix);
                }
            }

            // The block goes right after the first definition with the same block id, which is
            // that translation's meaning. With [释义0, 近义词0, 释义1], block 0 is inserted at index 1,
            // before its synonyms. A match at the last position, or no match, appends at the end.
            int deflistlen=MainApp.m_Book.m_QueryWord.f_deflist.size();
            int i;
            for (i=0;i<deflistlen;i++){
                defData tmpdef2 = MainApp.m_Book.m_QueryWord.f_deflist.get(i);
                if (f_exampleblock==tmpdef2.f_blockid) break;
            }
            if (i<deflistlen-1){ //不是最后一个
                MainApp.m_Book.m_QueryWord.f_deflist.add(i+1,tmpdef);
            }else{
                MainApp.m_Book.m_QueryWord.f_deflist.add(tmpdef);
            }
        }

        @Override
        public void onUpdate(URL url, int progress, int readed) {}
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        m_playProgress = 0;
        m_bnewQuery=false;

        // Audio and TTS files are stored per book under MainApp.m_Datapath. If the directory
        // cannot be created, setup stops here and none of the listeners below are set.
        m_DictFilepath=MainApp.m_Datapath+"/book"+ MainApp.m_Book.m_BookID + "/audio/";
        File svfile=new File(m_DictFilepath);
        if (!svfile.exists())
        {
            if(!svfile.mkdirs()){
                return;
            }
        }

        m_btClear =(Button) vroot.findViewById(R.id.btClear);
        m_vvSplit=(View) vroot.findViewById(R.id.vvSplit);
        final EditText edInput =(EditText) vroot.findViewById(R.id.edInput);
        Button btQuery =(Button) vroot.findViewById(R.id.btQuery);

        m_tvWord=(TextView)vroot.findViewById(R.id.tvWord);
        m_ivWord=(ImageView) vroot.findViewById(R.id.ivWord);
        m_tvPlayvideo=(TextView)vroot.findViewById(R.id.tvPlayvideo);
        m_vvWord=(CustomVideoView) vroot.findViewById(R.id.vvWord);
        m_svQuery=(ScrollView) vroot.findViewById(R.id.svQuery);
        m_llDef=(LinearLayout) vroot.findViewById(R.id.llDef);
        m_flVideo=(FrameLayout)vroot.findViewById(R.id.flVideo);
        m_btAddword=(Button)vroot.findViewById(R.id.btAddword);
        m_pbLoading=(ProgressBar) vroot.findViewById(R.id.pbLoading);

        m_svQuery.setVisibility(View.GONE);
        m_pbLoading.setVisibility(View.GONE);
        m_vvWord.setControler();
        // The video view keeps its layout size through setMeasure, and the image view gets the
        // same params object so the picture and the video take the same space.
        FrameLayout.LayoutParams llparawords=(FrameLayout.LayoutParams) m_vvWord.getLayoutParams();
        m_vvWord.setMeasure(llparawords.width,llparawords.height);
        m_vvWord.setTouchStopAndPlay();
        m_vvWord.setLayoutParams(llparawords);
        m_ivWord.setLayoutParams(llparawords);
        m_vvWord.setVisibility(View.GONE);
        m_ivWord.setVisibility(View.GONE);

        m_btClear.setVisibility(View.GONE);
        m_vvSplit.setVisibility(View.GONE);
        m_tvPlayvideo.setVisibility(View.GONE);

        m_AudioPlayer = new MediaPlayer();
        m_playWordAudio=new playWordAudio();

        // A non-empty query stops audio and video, marks the query new for automatic play, detects
        // the language, and sends request 78 with its nonce stored for doAPIResult.
        btQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_Querystr=edInput.getText().toString().trim();
                if (m_Querystr.length()>0){
                    if (m_AudioPlayer!=null)
                        m_AudioPlayer.pause();

                    m_vvWord.setVisibility(View.GONE);
                    m_ivWord.setVisibility(View.GONE);
                    m_vvWord.pause();
                    m_bnewQuery=true;

                    m_isHanz=MathTools.isHasChinese(m_Querystr);
                    HashMap<String,String> map=new HashMap<String, String>();
                    map.put("word", m_Querystr);
                    map.put("hanz",m_isHanz?"1":"0");

                    HttpAsyncTask http=new HttpAsyncTask("https://api.dictservice.example/v2/Ufiles2/newdict",78,map,m_act);
                    m_httprandStr=http.getNonce();
                    http.executeOnExecutor(FULL_TASK_EXECUTOR);

                    //隐藏键盘
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        InputMethodManager imm = (InputMethodManager) m_act.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null && m_act.getCurrentFocus() != null)  {
                            imm.hideSoftInputFromWindow(m_act.getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }

                    m_btClear.setVisibility(View.VISIBLE);
                    m_vvSplit.setVisibility(View.VISIBLE);
                    MainApp.getInstance().showInitialDlg(m_act,5);
                }
            }
        });

        // Clears only the input box and hides the clear button and splitter; the shown results
        // stay.
        m_btClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edInput.setText("");
                m_btClear.setVisibility(View.GONE);
                m_vvSplit.setVisibility(View.GONE);
            }
        });

        // Playing shows the buffering indicator through the video view, hides the play label and
        // the picture, and starts the video; completion restores the picture and the play label.
        m_tvPlayvideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_vvWord.setBuffering(m_pbLoading,View.VISIBLE);
                m_tvPlayvideo.setVisibility(View.GONE);
                m_ivWord.setVisibility(View.GONE);
                m_vvWord.setVisibility(View.VISIBLE);
                m_vvWord.start();
            }
        });

        m_vvWord.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                m_ivWord.setVisibility(View.VISIBLE);
                m_vvWord.setVisibility(View.GONE);
                m_tvPlayvideo.setVisibility(View.VISIBLE);
            }
        });

        m_vvWord.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(false);
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener(){
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // The still picture stays visible until the first video frame renders, so
                        // the frame area is not blank while the video buffers.
                        if (what== MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            m_ivWord.setVisibility(View.GONE);
                            return true;
                        }else {
                            return false;
                        }
                    }
                });
            }
        });
        // On a playback error, a local file at the video view's path is deleted, so the next
        // refresh sees no cache and plays through the proxy; a proxy URL is not a file and is left
        // alone.
        m_vvWord.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                File tmpfile=new File(m_vvWord.m_fullfilename);
                if(tmpfile.isFile() && tmpfile.exists()){
                    tmpfile.delete();
                }
                mp.reset();
                return false;
            }
        });

        // Adds the word to the book only when the local dictionary supplied a positive word id,
        // with unit "0" and the current book id; the reply arrives as request 72.
        m_btAddword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApp.m_Book.m_QueryWord==null) return;
                if(MainApp.m_Book.m_QueryWord.f_word_id>0) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("wordid", String.valueOf(MainApp.m_Book.m_QueryWord.f_word_id));
                    map.put("unitid", "0");
                    map.put("bookid", String.valueOf(MainApp.m_Book.m_BookID));

                    HttpAsyncTask http = new HttpAsyncTask("https://api.dictservice.example/v2/userdata/addword", 72, map, m_act);
                    m_httprandStr = http.getNonce();
                    http.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
                }
            }
        });

        // A query word kept on MainApp.m_Book from before this view was created is redrawn at
        // once.
        QueryWordData queryword=MainApp.m_Book.m_QueryWord;
        if (queryword!=null){
            refreshData(queryword);
        }
    }
}
