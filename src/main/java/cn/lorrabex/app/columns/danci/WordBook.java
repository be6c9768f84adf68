/*
 * Shows the user's word book one page of twenty words at a time, and keeps every fetched page in
 * the current unit's shared word list so that pages already loaded are sliced locally instead of
 * requested again. When a page is missing, getpageword shows a loading popup and starts request
 * 103. doAPIResult then parses the rows, appends them to the shared list, decodes or downloads
 * each word image and queues audio downloads. Two counter pairs and their done flags track those
 * downloads, and whichever side finishes last closes the popup, whose dismissal can resume
 * follow-reading. Rows play their word audio through one MediaPlayer, and row clicks and page
 * buttons are ignored while the popup is up.
 */
package cn.lorrabex.app.columns.danci;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.userdata.BookInfo;
import cn.lorrabex.app.userdata.WordData;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.FileDownloadTask;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.ImageDownloadTask;
import cn.lorrabex.app.utilitis.MathTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class WordBook extends BaseFragment {
    private TextView m_tvTitle;
    private ListView m_lvWords;
    private TextView m_tvPrepage;
    private TextView m_tvNxtpage;
    private LayoutInflater m_thisInflater;
    private wordAdapter m_WordAdapter;

    /**
     * Used both as the requested page size and for slicing the cached list locally. getpagecount
     * divides by it, so it must stay above zero.
     */
    private final int m_pagesize = 20;//每页20条
    /**
     * Folders under the app data path, keyed by the book ID. Server file names are appended to
     * them directly, so each path ends with a slash.
     */
    private String m_imgpath;
    private String m_audiopath;
    /**
     * Names of files already in the image and audio folders, read once per view. An audio name is
     * added as soon as its download starts, so a file shared by several words is fetched only
     * once.
     */
    private List<String> m_lstimg;
    private List<String> m_lstaudio;

    /**
     * One player serves every row. m_CurplayIV is the play icon of the row started last, and it is
     * restored when playback completes or another row interrupts it.
     */
    private MediaPlayer m_wordPlayer;
    private ImageView m_CurplayIV;
    private wordplayClick m_wordplayClick;

    /**
     * Images expected in the current fetch versus images ready. When m_loadimgCount reaches
     * m_wordCount, m_imgdone is set.
     */
    private int m_wordCount;
    private int m_loadimgCount;

    /**
     * The popup closes only once both flags are set. Each completion path checks the other flag,
     * so whichever kind of download finishes last does the dismissal.
     */
    private boolean m_imgdone;
    private boolean m_mediadone;
    /**
     * Audio downloads queued in the current fetch versus finished. The finished count also drives
     * the loading progress bar.
     */
    private int m_mediaCount;
    private int m_loadmediaCount;
    private ProgressBar m_pbLoading;
    private boolean m_followNext;//跟读读完已缓存的单词，回来取下一页后接着跟读

    public WordBook() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the adapter can inflate rows with it later.
        m_thisInflater = inflater;
        setNavPara("WordBook", R.layout.fragment_wordbook);
        return inflater.inflate(R.layout.fragment_wordbook, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup is dismissed with the view and nulled, so download callbacks that arrive later
        // skip their own dismissal.
        if (null != pop_WaitWindow) {
            pop_WaitWindow.dismiss();
            pop_WaitWindow = null;
        }
        // The row player is made anew in onViewCreated, so it is released with the view.
        if (null != m_wordPlayer) {
            m_wordPlayer.release();
            m_wordPlayer = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // This must be worked out before the next line clears Studystate, because state 1 is what
        // marks a return from follow-reading. It is true when the reading index has passed every
        // cached word, e.g. 20 cached words and an index of 20.
        m_followNext = MainApp.m_User.m_Studystate == 1 && null != MainApp.m_Book.m_CurrentUnit.m_wordlist && MainApp.m_Book.m_CurrentUnit.StudyingIndex >= MainApp.m_Book.m_CurrentUnit.m_wordlist.size();
        MainApp.m_User.m_Studystate = 0;
        // Image and audio folders are derived from the book ID, and their current contents are
        // listed once here for doAPIResult to check against.
        m_imgpath = MainApp.m_Datapath + "/book" + MainApp.m_Book.m_BookID + "/img/";
        m_audiopath = MainApp.m_Datapath + "/book" + MainApp.m_Book.m_BookID + "/audio/";
        m_lstimg = MathTools.getFilelist(m_imgpath);
        m_lstaudio = MathTools.getFilelist(m_audiopath);
        super.onViewCreated(view, savedInstanceState);
        m_wordplayClick = new wordplayClick();
        // A fresh player is made for each view and released in onDestroyView.
        m_wordPlayer = new MediaPlayer();
        m_wordPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if(m_CurplayIV != null)
                    m_CurplayIV.setImageLevel(0);
            }
        });
        // When a clip ends, the icon of the row that started it is restored through
        // LightImageView.
        m_wordPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(m_CurplayIV != null)
                    LightImageView(m_CurplayIV);
            }
        });

        m_lvWords = (ListView)vroot.findViewById(R.id.lvWords);
        m_tvTitle = (TextView)vroot.findViewById(R.id.tvTitle);
        m_tvPrepage = (TextView)vroot.findViewById(R.id.tvPrepage);
        m_tvNxtpage = (TextView)vroot.findViewById(R.id.tvNxtpage);
        m_tvTitle.setText("单词本");

        vroot.findViewById(R.id.btStudy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three buttons do nothing while the cached list is null or empty. Study opens
                // the first word of the current page.
                if(null != MainApp.m_Book.m_CurrentUnit.m_wordlist && MainApp.m_Book.m_CurrentUnit.m_wordlist.size() > 0) {
                    goWord(0);
                }
            }
        });
        vroot.findViewById(R.id.btFollow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != MainApp.m_Book.m_CurrentUnit.m_wordlist && MainApp.m_Book.m_CurrentUnit.m_wordlist.size() > 0) {
                    // Mode 1 tells the reading screen, and onViewCreated on return, that
                    // follow-reading is under way. The start index is the first word of the
                    // current page, e.g. page 3 gives 40.
                    MainApp.m_User.m_Studystate = 1;
                    m_act.PlayClick();
                    MainApp.m_Book.m_CurrentUnit.StudyingIndex = (MainApp.m_Book.m_CurrentUnit.StudyingPage - 1) * m_pagesize;
                    m_act.m_navController.navigate(R.id.id_wordread);
                }
            }
        });
        vroot.findViewById(R.id.btDictation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != MainApp.m_Book.m_CurrentUnit.m_wordlist && MainApp.m_Book.m_CurrentUnit.m_wordlist.size() > 0) {
                    // Same as follow-reading, but with mode 2 and the dictation screen.
                    MainApp.m_User.m_Studystate = 2;
                    m_act.PlayClick();
                    MainApp.m_Book.m_CurrentUnit.StudyingIndex = (MainApp.m_Book.m_CurrentUnit.StudyingPage - 1) * m_pagesize;
                    m_act.m_navController.navigate(R.id.id_wordwrite);
                }
            }
        });
        getpageword();
    }

    /**
     * Ceiling division: 40 words give 2 pages, 41 give 3, and 0 gives 0.
     */
    private int getpagecount(int total,int pagesize){
        if(total == 0)
            return 0;
        else if(total%pagesize == 0){
            return total/pagesize;
        }else{
            return total/pagesize + 1;
        }
    }

    private void getpageword(){
        boolean gettingdata = false;
        // When a refresh is flagged or no list exists, the cache is dropped and paging restarts at
        // page 1 with a request.
        if(MainApp.m_Book.m_wordbookrefresh || MainApp.m_Book.m_CurrentUnit.m_wordlist == null){
            if(MainApp.m_Book.m_CurrentUnit.m_wordlist != null){
                MainApp.m_Book.m_CurrentUnit.m_wordlist.clear();
                MainApp.m_Book.m_CurrentUnit.m_wordlist.trimToSize();
                MainApp.m_Book.m_CurrentUnit.m_wordlist = null;
            }
            MainApp.m_Book.m_CurrentUnit.m_wordlist = new ArrayList<>();
            MainApp.m_Book.m_CurrentUnit.StudyingPage = 1;
            gettingdata = true;
        }else{
            // Otherwise a request is made only when the page lies beyond the cached words. With 40
            // cached, page 3 is requested and page 2 is shown locally.
            if(MainApp.m_Book.m_CurrentUnit.StudyingPage > getpagecount(MainApp.m_Book.m_CurrentUnit.m_wordlist.size(), m_pagesize)){
                gettingdata = true;
            }
        }
        if(gettingdata) {
            // Besides showing progress, a non-null popup tells the click handlers that a page is
            // loading. Every dismissal path also sets it back to null.
            pop_WaitWindow = new PopupWindow();
            pop_WaitWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            pop_WaitWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            // The popup takes no focus or touches, so touches reach the list below. That is why
            // item and page clicks check for the popup themselves.
            pop_WaitWindow.setFocusable(false);
            pop_WaitWindow.setOutsideTouchable(false);
            pop_WaitWindow.setTouchable(false);
            View contentView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
            m_pbLoading = (ProgressBar) contentView.findViewById(R.id.pbLoading);
            m_pbLoading.setProgress(0);
            pop_WaitWindow.setContentView(contentView);
            // After the page loads, a return from follow-reading presses the follow button again
            // so reading continues with the new words. The flag is cleared first so this happens
            // once, and only while the fragment is resumed.
            pop_WaitWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (m_followNext && isResumed()) { m_followNext = false; vroot.findViewById(R.id.btFollow).performClick(); }
                }
            });
            pop_WaitWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            HashMap<String, String> params = new HashMap<>();
            params.put("pageindex", String.valueOf(MainApp.m_Book.m_CurrentUnit.StudyingPage));
            params.put("pagesize", String.valueOf(m_pagesize));
            // 103 is the id that doAPIResult matches. The reply comes back through m_act.
            HttpAsyncTask getdatatask = new HttpAsyncTask("https://api.wordservice.example/v2/userdata/wordbook_dict", 103, params, m_act);
            getdatatask.executeOnExecutor(FULL_TASK_EXECUTOR);
        }else{
            // Slices the page out of the cached list: with 45 words, page 2 takes indexes 20 to 39
            // and page 3 takes 40 to 44.
            if(MainApp.m_Book.m_CurrentUnit.m_wordlist.size() != 0) {
                ArrayList<WordData> lstShow = new ArrayList<>();
                for (int i = (MainApp.m_Book.m_CurrentUnit.StudyingPage - 1) * m_pagesize; i < Math.min(MainApp.m_Book.m_CurrentUnit.StudyingPage * m_pagesize, MainApp.m_Book.m_CurrentUnit.m_wordlist.size()); i++)
                {
                    lstShow.add(MainApp.m_Book.m_CurrentUnit.m_wordlist.get(i));
                }
                refreshwordlist(lstShow);
            }else{
                m_tvTitle.setText("您尚未添加单词到单词本。在词典查找单词后，如果需要进一步学习，可添加到单词本。");
                m_tvPrepage.setVisibility(View.INVISIBLE);
                m_tvNxtpage.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void doAPIResult(int api, String strMsg, JSONArray datas,String err, byte[] response){
        // All per-fetch counters and flags start fresh, since each fetch tracks only its own
        // downloads.
        if(api == 103) {
            m_loadimgCount = 0;
            m_wordCount = 0;
            m_mediaCount = 0;
            m_loadmediaCount = 0;
            m_pbLoading.setProgress(m_loadmediaCount);
            m_imgdone = false;
            m_mediadone = false;

            ArrayList<WordData> lstShow = new ArrayList<>();

            // datas is positional: page, page size, total word count, start index, then the rows.
            // The total is stored on the unit, where refreshwordlist and the paging buttons use
            // it.
            if (null != datas) {
                int page = datas.optInt(0, 0);
                int page_size = datas.optInt(1, m_pagesize);
                MainApp.m_Book.m_CurrentUnit.wordcount = datas.optInt(2, 0);
                int startindex = datas.optInt(3, 0);
                JSONArray jsonarray = datas.optJSONArray(4);//wordlist
                // Rows are appended only if they answer the page now shown and the cache has not
                // already reached this page's start. For page 2, size 20 and start index 1, the
                // bound is 21: 20 cached words pass, but 40 do not, so no second copy is added. If
                // the check fails, lstShow stays empty and the empty message appears.
                if (null != jsonarray && MainApp.m_Book.m_CurrentUnit.wordcount > 0 && startindex > 0 && MainApp.m_Book.m_CurrentUnit.StudyingPage == page && MainApp.m_Book.m_CurrentUnit.m_wordlist.size() < (MainApp.m_Book.m_CurrentUnit.StudyingPage - 1) * page_size + startindex) {
                    for (int i = 0; i < jsonarray.length(); i++) {
                        // Each word record is a positional array. Missing positions fall back to
                        // "" or 0.
                        JSONArray subarray = jsonarray.optJSONArray(i);//一个单词记录
                        int similar_id = 0;
                        int wordgroup_id = 0;
                        int wordid = subarray.optInt(0, 0);
                        String worden = subarray.optString(1, "");
                        String wordcn = subarray.optString(2, "");
                        String phonetic = subarray.optString(3, "");
                        String audio0 = subarray.optString(4, "");
                        String audio0url = subarray.optString(5, "");
                        String audio1 = subarray.optString(6, "");
                        String audio1url = subarray.optString(7, "");
                        String video = subarray.optString(8, "");
                        String videourl = subarray.optString(9, "");
                        String worda = subarray.optString(10, "");
                        String wordaurl = subarray.optString(11, "");
                        String antonym = subarray.optString(12, "");
                        String synonym = subarray.optString(13, "");
                        String derived = subarray.optString(14, "");
                        String collocation = subarray.optString(15, "");
                        String example = subarray.optString(16, "");
                        String example_audio = subarray.optString(17, "");
                        String example_audio_url = subarray.optString(18, "");
                        String spelling = subarray.optString(19, "");
                        String forms = subarray.optString(20, "");
                        String note = subarray.optString(21, "");
                        String difference = subarray.optString(22, "");
                        String wordgroup = subarray.optString(23, "");
                        similar_id = subarray.optInt(24, 0);
                        wordgroup_id = subarray.optInt(25, 0);
                        String wordfun = subarray.optString(26, "");
                        String wordroot = subarray.optString(27, "");
                        String prefix = subarray.optString(28, "");
                        String suffix = subarray.optString(29, "");
                        String wordfrom = subarray.optString(30, "");
                        // CRLF and ^ become <br>, then one pass merges doubled breaks. Three
                        // breaks in a row therefore still leave two.
                        wordcn = wordcn.replace("\r\n", "<br>").replace("^", "<br>").replace("<br><br>", "<br>");
                        final WordData downloadData = new WordData();
                        downloadData.wordid = wordid;
                        downloadData.worden = worden;
                        downloadData.wordcn = wordcn;
                        downloadData.phonetic = phonetic;
                        // Every word fetched here is marked as learned and as in the word book.
                        downloadData.worddone = 1;
                        downloadData.donestr = "已学";
                        downloadData.antonym = antonym;
                        downloadData.synonym = synonym;
                        downloadData.derived = derived;
                        downloadData.collocation = collocation;
                        downloadData.example = example;
                        downloadData.example_audio = example_audio;
                        downloadData.spelling = spelling;
                        downloadData.inwordbook = 1;
                        downloadData.forms=forms;
                        downloadData.note = note;
                        downloadData.difference = difference;
                        downloadData.wordgroup = wordgroup;
                        downloadData.similar_id = similar_id;
                        downloadData.wordgroup_id = wordgroup_id;
                        downloadData.wordfun = wordfun;
                        downloadData.wordroot = wordroot;
                        downloadData.prefix = prefix;
                        downloadData.suffix = suffix;
                        downloadData.wordfrom = wordfrom;
                        // An image is handled only when its name is longer than 2 characters and
                        // resolves inside the image folder.
                        if (worda.length() > 2 && isInFolder(m_imgpath, worda)) {
                            final String wordabmp = m_imgpath + worda;
                            // Files already in the folder are decoded right here. Missing ones are
                            // downloaded. m_wordCount counts both, and m_loadimgCount each one done.
                            if (m_lstimg.contains(worda)) {
                                // A file already on disk is decoded at once. If opening or reading
                                // it fails, neither counter moves and the bitmap stays null. A
                                // null decode result still counts as loaded.
                                Bitmap bitmap = null;
                                try (FileInputStream fis = new FileInputStream(wordabmp)) {
                                    bitmap = BitmapFactory.decodeStream(fis);
                                    m_wordCount++;
                                    m_loadimgCount++;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                downloadData.wordbmp = bitmap;
                            } else {
                                m_wordCount++;
                                // The expected count rises before the download starts. The
                                // callback stores the bitmap, counts it, may close the popup, and
                                // refreshes the rows so the image appears.
                                new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener() {
                                    @Override
                                    public void onPostResult(Bitmap bitmap) {
                                        downloadData.wordbmp = bitmap;
                                        m_loadimgCount++;
                                        if (m_loadimgCount >= m_wordCount) {
                                            //已经下载了全部单词图片
                                            m_imgdone = true;
                                            if (m_mediadone && null != pop_WaitWindow) {
                                                pop_WaitWindow.dismiss();
                                                pop_WaitWindow = null;
                                            }
                                        }
                                        if (null != m_WordAdapter)
                                            m_WordAdapter.notifyDataSetChanged();
                                    }
                                }).executeOnExecutor(FULL_TASK_EXECUTOR, wordaurl, wordabmp);
                            }
                        }
                        downloadData.audio0 = audio0;
                        downloadData.audio1 = audio1;
                        downloadData.video = video;
                        downloadData.videourl = videourl;
                        // Word audio is queued only when its URL is longer than 2 characters, its
                        // name resolves inside the audio folder, and it is not already listed.
                        if (audio0url.length() > 2 && isInFolder(m_audiopath, audio0)) {
                            if (!m_lstaudio.contains(audio0)) {
                                LoadMediafile(audio0url, m_audiopath + audio0);//在浏览时就下载
                                m_lstaudio.add(audio0);
                            }
                        }
                        if (audio1url.length() > 2 && isInFolder(m_audiopath, audio1)) {
                            if (!m_lstaudio.contains(audio1)) {
                                LoadMediafile(audio1url, m_audiopath + audio1);//在浏览时就下载
                                m_lstaudio.add(audio1);
                            }
                        }
                        // Example audio names and URLs are joined with ## and paired by position.
                        // With names "a##b" and URLs "u1##u2##u3", the third URL has no name and
                        // is skipped.
                        if (example_audio != null && example_audio.trim().length() > 0 && example_audio_url != null && example_audio_url.trim().length() > 0) {
                            String[] urls = example_audio_url.split("##");
                            String[] audios = example_audio.split("##");
                            for (int j = 0; j < urls.length; j++) {
                                if (urls[j].length() > 2 && j < audios.length && isInFolder(m_audiopath, audios[j])) {
                                    if (!m_lstaudio.contains(audios[j])) {
                                        LoadMediafile(urls[j], m_audiopath + audios[j]);
                                        m_lstaudio.add(audios[j]);
                                    }
                                }
                            }
                        }
                        // Each word gets an empty exercise list and goes both to the shared cache
                        // and to the page being shown.
                        downloadData.exercise = new ArrayList<>();
                        MainApp.m_Book.m_CurrentUnit.m_wordlist.add(downloadData);
                        lstShow.add(downloadData);
                    }
                }
            }

            // The refresh flag is cleared even when no rows were added.
            MainApp.m_Book.m_wordbookrefresh = false;
            refreshwordlist(lstShow);

            // The maximum is set only after the loop, because the audio total is known only now.
            m_pbLoading.setMax(m_mediaCount);
            // With nothing queued, 0 >= 0 marks the audio done, so the images alone decide when
            // the popup closes.
            if (m_loadmediaCount >= m_mediaCount) m_mediadone = true;//没有音频要下载时，图片下载完即可关闭
            // This covers fetches where every image was decoded locally or none was needed. No
            // download callback would run then, so the popup must close here.
            if (m_loadimgCount >= m_wordCount) {
                if (null != m_WordAdapter)
                    m_WordAdapter.notifyDataSetChanged();
                m_imgdone = true;
                if (m_loadmediaCount >= m_mediaCount) {
                    m_mediadone = true;
                    if (null != pop_WaitWindow) {
                        pop_WaitWindow.dismiss();
                        pop_WaitWindow = null;
                    }
                }
            }
        }
    }

    /**
     * A new adapter is built for each page. The page count comes from the server total rather than
     * the cached size: a total of 45 gives 3 pages, with Next shown on pages 1 and 2 and Previous
     * on pages 2 and 3.
     */
    private void refreshwordlist(ArrayList<WordData> lstShow){
        if(lstShow.size() > 0) {
            m_WordAdapter = new wordAdapter(lstShow);
            m_lvWords.setAdapter(m_WordAdapter);
            m_lvWords.setOnItemClickListener(new OnWordItemClickListener());
            int pagecount = getpagecount(MainApp.m_Book.m_CurrentUnit.wordcount, m_pagesize);
            m_tvTitle.setText(String.format(Locale.getDefault(), "单词本（%d/%d页）", MainApp.m_Book.m_CurrentUnit.StudyingPage, pagecount));
            if (MainApp.m_Book.m_CurrentUnit.StudyingPage < pagecount) {
                m_tvNxtpage.setVisibility(View.VISIBLE);
                m_tvNxtpage.setOnClickListener(new NxtpageClick());
            }else{
                m_tvNxtpage.setVisibility(View.INVISIBLE);
            }
            if (MainApp.m_Book.m_CurrentUnit.StudyingPage > 1) {
                m_tvPrepage.setVisibility(View.VISIBLE);
                m_tvPrepage.setOnClickListener(new PrepageClick());
            }else{
                m_tvPrepage.setVisibility(View.INVISIBLE);
            }
        }else{
            m_tvTitle.setText("您尚未添加单词到单词本。在词典查找单词后，如果需要进一步学习，可添加到单词本。");
            m_tvPrepage.setVisibility(View.INVISIBLE);
            m_tvNxtpage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Compares canonical paths, so the name must resolve strictly below base: "a.mp3" passes and
     * "../x.mp3" fails. Any IOException during resolution also returns false.
     */
    private static boolean isInFolder(String base, String name) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String target = new File(base, name).getCanonicalPath();
            return target.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The queued count rises before the task runs. Every result callback counts as finished
     * whatever string it carries, moves the progress bar, and closes the popup if images are also
     * done.
     */
    private void LoadMediafile(String url,String outfile){
        m_mediaCount++;
        FileDownloadTask down_task = new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener() {
            @Override
            public void onPostProgress(Integer... progresses) {

            }

            @Override
            public void onPostResult(final String result) {
                m_loadmediaCount++;
                m_pbLoading.setProgress(m_loadmediaCount);
                if(m_loadmediaCount >= m_mediaCount) {
                    //已经下载了全部音频
                    m_mediadone = true;
                    if (m_imgdone && null != pop_WaitWindow) {
                        pop_WaitWindow.dismiss();
                        pop_WaitWindow = null;
                    }
                }
            }
        });
        down_task.executeOnExecutor(FULL_TASK_EXECUTOR, url, outfile);
    }

    /**
     * Turns a position on the page into an index in the whole cached list: page 3 and row 4 give
     * 44.
     */
    private void goWord(int idx){
        m_act.PlayClick();
        MainApp.m_Book.m_CurrentUnit.StudyingIndex = (MainApp.m_Book.m_CurrentUnit.StudyingPage - 1) * m_pagesize + idx;
        m_act.m_navController.navigate(R.id.id_wordmain);
    }

    /**
     * The tag holds the full audio path, and a missing or empty file is ignored. A clip already
     * playing is paused and its icon restored. reset lets a new source be set, and prepare runs
     * synchronously. On an IOException the stack trace is printed and nothing plays.
     */
    public class wordplayClick implements View.OnClickListener{
        private wordplayClick() {}

        @Override
        public void onClick(View v) {
            if(m_wordPlayer == null)
                return;
            final String mediapath = (String)v.getTag();
            File voice = new File(mediapath);
            if(voice.exists() && voice.length() > 0){
                if(m_wordPlayer.isPlaying()){
                    LightImageView(m_CurplayIV);
                    m_wordPlayer.pause();
                }
                m_CurplayIV = (ImageView) v;
                m_wordPlayer.reset();
                try {
                    m_wordPlayer.setDataSource(mediapath);
                    m_wordPlayer.prepare();
                    m_wordPlayer.start();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    public class OnWordItemClickListener implements AdapterView.OnItemClickListener {
        private OnWordItemClickListener() {}

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Ignored while a page is loading. position counts within the current page, which
            // goWord expects.
            if(null != pop_WaitWindow)
                return;
            goWord(position);
        }
    }

    //“单词本”列表
    public class wordAdapter extends BaseAdapter
    {
        /**
         * Holds only the current page's words. getItem returns null, so callers must work with
         * positions.
         */
        private final ArrayList<WordData> lstData;
        private wordAdapter(ArrayList<WordData> list)
        {
            lstData = list;
        }

        @Override
        public int getCount()
        {
            return null != lstData ? lstData.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            wordViewHolder holder;
            // Rows are recycled through a holder stored in the view tag, so lookups run only when
            // a row is first inflated.
            if (null == convertView) {
                convertView = m_thisInflater.inflate(R.layout.item_wordlist, parent, false);
                holder = new wordViewHolder();
                holder.ivclickplay = (ImageView)convertView.findViewById(R.id.ivclickplay);
                holder.tvWord = (TextView)convertView.findViewById(R.id.tvWord);
                holder.tvWordcn = (TextView)convertView.findViewById(R.id.tvWordcn);
                holder.ivDone = (ImageView)convertView.findViewById(R.id.ivDone);
                holder.tvDone = (TextView)convertView.findViewById(R.id.tvDone);
                holder.ivWord = (ImageView)convertView.findViewById(R.id.ivWord);
                convertView.setTag(holder);
            } else {
                holder = (wordViewHolder)convertView.getTag();
            }

            final WordData siData = lstData.get(position);
            holder.tvWord.setText(siData.worden);
            // Bars and breaks become spaces, the phonetic is prepended, and the result is rendered
            // as HTML.
            String wordcn = siData.wordcn.replace("|"," ");
            wordcn = wordcn.replace("<br>"," ");
            wordcn = siData.phonetic + wordcn;
            holder.tvWordcn.setText(Html.fromHtml(wordcn));

            holder.ivWord.setImageBitmap(siData.wordbmp);
            // A unit id of -100 hides the learned marker and its text.
            if(MainApp.m_Book.m_CurrentUnit._id == -100){
                holder.ivDone.setVisibility(View.GONE);
                holder.tvDone.setVisibility(View.GONE);
            }else {
                holder.ivDone.setImageLevel(siData.worddone);
                holder.tvDone.setText(siData.donestr);
            }
            // The listener and path are set on every bind, because a recycled row may have shown
            // another word. LightImageView resets its icon.
            holder.ivclickplay.setOnClickListener(m_wordplayClick);
            holder.ivclickplay.setTag(m_audiopath + siData.audio0);
            LightImageView(holder.ivclickplay);
            return convertView;
        }

        public class wordViewHolder
        {
            public ImageView ivclickplay;
            public TextView tvWord;
            public TextView tvWordcn;
            public ImageView ivDone;
            public TextView tvDone;
            public ImageView ivWord;
        }
    }

    //下一页
    public class NxtpageClick implements View.OnClickListener {
        private NxtpageClick() {}

        @Override
        public void onClick(View view) {
            // Like item clicks, paging waits while a page is still loading.
            if(null != pop_WaitWindow && pop_WaitWindow.isShowing())
                return;
            // The page moves first. getpageword runs only if the new page is within the total, and
            // it then slices the page or fetches it.
            MainApp.m_Book.m_CurrentUnit.StudyingPage += 1;
            if (MainApp.m_Book.m_CurrentUnit.StudyingPage <= getpagecount(MainApp.m_Book.m_CurrentUnit.wordcount, m_pagesize))
                getpageword();
        }
    }

    //上一页
    public class PrepageClick implements View.OnClickListener{
        private PrepageClick() {}

        @Override
        public void onClick(View view) {
            // Skips the click while the loading popup is showing, matching the guard on Next.
            if(null != pop_WaitWindow && pop_WaitWindow.isShowing())
                return;
            // Moves back one page. Page 0 or below is not loaded.
            MainApp.m_Book.m_CurrentUnit.StudyingPage -= 1;
            if (MainApp.m_Book.m_CurrentUnit.StudyingPage > 0)
                getpageword();
        }
    }
}
