/*
 * A fragment that lets the user pick a unit from a spinner, fetches that unit's word list,
 * downloads any audio the book's audio directory lacks, and hands the words to a DictationView
 * that plays them with an adjustable interval, repeat count, loop and order. Both server replies
 * come through doAPIResult: type 32 fills the unit list and type 33 fills the word list. The
 * loading popup closes only when the word text is done and the finished-download count reaches the
 * started-download count, so the download callback and the type-33 handler share m_mediaCount,
 * m_loadmediaCount and m_wordtextdone, and whichever finishes last closes it. The play button's
 * text decides between play and pause, and a background task scrolls the view every 100 ms while
 * playing.
 */
package cn.lorrabex.app.columns.tingxie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.FileDownloadTask;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.MathTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * vroot, m_act and pop_WaitWindow are not declared here, so they come from BaseFragment or its
 * ancestors.
 */
public class Dictation extends BaseFragment {

    private LayoutInflater m_thisInflater; //onCreateView 传入的inflater，用于下拉列表的view

    private boolean m_wordtextdone;//loading 的popwindow是否该退出了
    private List<String> m_lstaudio;//已经下载或准备下载的文件名列表
    private int  m_loadmediaCount;//已下载完成的文件数
    private int  m_mediaCount;//需要下载的音频文件总数（如果已经下载过了就不再算在其中）

    //文件名解析后是否仍位于音频目录内
    private boolean isInAudioDir(String fname) {
        // Canonical paths resolve ".." segments and links, so a name such as "../x.mp3" resolves
        // outside the base and is rejected.
        try {
            String base = new File(m_audiopath).getCanonicalPath();
            String target = new File(m_audiopath, fname).getCanonicalPath();
            // Appending the separator keeps a sibling directory that shares the prefix, such as
            // "audio2", from passing the test.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            // A name that cannot be resolved counts as outside, so it gets neither a download nor
            // a playback path.
            return false;
        }
    }

    //下载媒体文件
    private void LoadMediafile(String url,String fname){
        // The count grows before the task starts, so the total covers every download begun for the
        // unit now loading; doAPIResult resets it to 0 first.
        m_mediaCount++;
        final ProgressBar _pb=m_pbLoading;     //每次选择单元都新建进度条
        FileDownloadTask fdt=new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener() {
            @Override
            public void onPostProgress(Integer... i) {

            }

            @Override
            public void onPostResult(String result) {
                // The result string is never inspected, so each finished task of the unit still
                // loading counts toward the total. Downloads of a unit left earlier are not counted.
                if (_pb!=m_pbLoading)
                    return;
                // For example, with three downloads started, the third result sets progress to 3
                // and can close the popup if the word text is already done.
                m_loadmediaCount++;
                m_pbLoading.setProgress(m_loadmediaCount);
                if (m_loadmediaCount>=m_mediaCount
                        &&m_wordtextdone
                        && pop_WaitWindow!=null) {//下完了并且文字也完成了
                    pop_WaitWindow.dismiss();
                    pop_WaitWindow=null;
                    // Same closing steps as the word-list handler, since either path may be the
                    // one that finishes last.
                    m_dvWords.resetContent(4);
                    m_dvWords.invalidate();
                }

            }
        });
        // The task receives the download link and the full target path, which is the audio
        // directory followed by the file name.
        fdt.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR,url,fname);
    }

    private ProgressBar m_pbLoading;
    /**
     * The apitype values match the codes given to the two HttpAsyncTask requests: 32 for the unit
     * list and 33 for the word list; other codes do nothing here.
     */
    @Override
    public void doAPIResult(int apitype, String ret, JSONArray result, String sz_errMsg, byte[] binfile) {
        if (apitype==32) { //得到单元列表
            if (result != null) {
                for (int i = 0; i < result.length(); i++) {
                    // Each row is an array of usertype, unit id and description; missing entries
                    // fall back to -1, 0 and "".
                    JSONArray _jar=result.optJSONArray(i);
                    int _utype = _jar.optInt(0,-1);//usertype
                    int _uid =_jar.optInt(1,0);//unit id
                    String _udesp = _jar.optString(2,"");//description
                    UnitItem _ub = new UnitItem(_udesp,_utype,_uid);
                    // Units are appended after the placeholder entry that onViewCreated puts at
                    // index 0.
                    m_DtUnitlist.add(_ub);
                }
                m_UnitAdapter.notifyDataSetChanged();
            }
            // The popup closes even when result is null, so the first waiting popup does not stay
            // open after a failed fetch.
            if (pop_WaitWindow!=null) {
                pop_WaitWindow.dismiss();
                pop_WaitWindow=null;
            }
        } else if (apitype==33) {//得到单元单词本
            if (result != null) {
                // Counters reset before the loop so LoadMediafile counts only this unit's
                // downloads.
                m_mediaCount=0;
                m_loadmediaCount=0;
                m_pbLoading.setProgress(0);
                m_Originwordlist.clear();
                for (int i=0; i<result.length(); i++) {
                    // Each row holds three text columns at 0 to 2, then two file-name and link
                    // pairs at 3/4 and 5/6.
                    JSONArray _jar=result.optJSONArray(i);
                    String _wen=_jar.optString(0,"");
                    String _wpn=_jar.optString(1,"");
                    String _wcn=_jar.optString(2,"");
                    String _wfile0=_jar.optString(3,"");//音频文件名
                    String _wlink0=_jar.optString(4,"");//下载地址
                    String _wfile1=_jar.optString(5,"");//音频文件名
                    String _wlink1=_jar.optString(6,"");//下载地址
                    boolean _inDir0 = isInAudioDir(_wfile0);
                    boolean _inDir1 = isInAudioDir(_wfile1);
                    // A download starts only if the name stays inside the audio directory, the
                    // link is longer than 3 characters, and the name is neither on disk at start
                    // nor already queued. Adding it to m_lstaudio right away means two rows
                    // sharing "a.mp3" start one download, not two.
                    if(_inDir0&&_wlink0.length()>3&&!m_lstaudio.contains(_wfile0)) {
                        LoadMediafile(_wlink0, m_audiopath + _wfile0);
                        m_lstaudio.add(_wfile0);
                    }
                    if(_inDir1&&_wlink1.length()>3&&!m_lstaudio.contains(_wfile1)) {
                        LoadMediafile(_wlink1, m_audiopath + _wfile1);
                        m_lstaudio.add(_wfile1);
                    }
                    DictationItem _di = new DictationItem();

                    // The text joins columns 0, 2 and 1 in that order, separated by spaces.
                    _di.word = _wen+" "+_wcn+" "+_wpn;
                    // The playback path does not depend on the link, so a file already on disk
                    // still gets a path; "" marks a word with no audio in that slot.
                    if(_inDir0&&_wfile0.trim().length()>3)
                        _di.fullfile0=m_audiopath+_wfile0;
                    else _di.fullfile0="";
                    if(_inDir1&&_wfile1.trim().length()>3)
                        _di.fullfile1=m_audiopath+_wfile1;
                    else _di.fullfile1="";
                    // index records the position in server order and is read before the add, so
                    // the first row gets 0.
                    _di.index = m_Originwordlist.size();
                    m_Originwordlist.add(_di);
                }

                m_dvWords.setlist(m_Originwordlist,m_swOrder.isChecked());

            }
            // The maximum is set only after the loop, when the number of downloads is known;
            // downloads that finished earlier have already moved the bar.
            m_pbLoading.setMax(m_mediaCount);
            // This is set even when result is null, so a failed word fetch does not keep the popup
            // open forever.
            m_wordtextdone=true;
            // If every file was already present, both counts are 0 and the popup closes at once.
            if (m_loadmediaCount>=m_mediaCount
                    &&pop_WaitWindow!=null) {
                pop_WaitWindow.dismiss();
                pop_WaitWindow=null;
                m_dvWords.resetContent(4);
                m_dvWords.invalidate();
            }
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        m_thisInflater = inflater;
        setNavPara("Dictation",R.layout.fragment_dictation);
        return inflater.inflate(R.layout.fragment_dictation, container, false);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pop_WaitWindow != null) {
            pop_WaitWindow.dismiss();
            pop_WaitWindow = null;
        }
        // Cancelling stops the task's progress updates from touching views after they are
        // destroyed.
        if (m_Dictationtask!=null&&m_Dictationtask.getStatus()== AsyncTask.Status.RUNNING)
            m_Dictationtask.cancel(true);
        if (m_dvWords!=null) {
            m_dvWords.destroyplayer();
        }
    }

    private Button   m_btAction;
    private DictationView m_dvWords;
    private TextView m_tvInterval;
    private TextView m_tvRepeat;
    private Switch   m_swOrder;
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {

        // This popup covers the unit-list request and is closed by the type-32 branch of
        // doAPIResult.
        pop_WaitWindow = new PopupWindow();
        pop_WaitWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pop_WaitWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        pop_WaitWindow.setFocusable(true);
        View _p = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
        pop_WaitWindow.setContentView(_p);
        pop_WaitWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        m_selectitem=null;

        HashMap<String,String> parlist = new HashMap<>();
        parlist.put("bookid",String.valueOf(MainApp.m_Book.m_BookID));
        parlist.put("marketid","D");
        // Code 32 is the value doAPIResult checks for the unit list.
        HttpAsyncTask httpGetDictUnit = new HttpAsyncTask("https://api.dictation-app.example/v2/bookdata/dictationunit",32,parlist,m_act);
        httpGetDictUnit.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);

        super.onViewCreated(view, savedInstanceState);

        m_spUnit=vroot.findViewById(R.id.spUnit);
        SeekBar _sbInterval=vroot.findViewById(R.id.sbInterval);
        SeekBar _sbRepeat=vroot.findViewById(R.id.sbRepeat);
        m_tvInterval =vroot.findViewById(R.id.tvInterval);
        m_tvRepeat=vroot.findViewById(R.id.tvRepeat);
        m_dvWords=vroot.findViewById(R.id.dvWords);
        m_btAction=vroot.findViewById(R.id.btAction);
        Switch _swMode=vroot.findViewById(R.id.swLoop);
        m_swOrder=vroot.findViewById(R.id.swOrder);

        // The path ends with "/", so joining it with a file name gives the full path; for example,
        // data path "/d" and book 7 give "/d/book7/audio/".
        m_audiopath=MainApp.m_Datapath+"/book"+MainApp.m_Book.m_BookID+"/audio/";
        //列出audio目录下的文件列表
        m_lstaudio = MathTools.getFilelist(m_audiopath);

        m_Originwordlist=new ArrayList<>();
        m_DtUnitlist = new ArrayList<>();
        // The placeholder at index 0 has usertype 0 and id 0, so it shows disabled and selecting
        // it loads nothing.
        UnitItem _ui=new  UnitItem("", 0,0);
        m_DtUnitlist.add(_ui);

        m_UnitAdapter = new UnitArrayAdapter(m_act, android.R.layout.simple_spinner_item, m_DtUnitlist);
        m_UnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        m_spUnit.setAdapter(m_UnitAdapter);
        m_spUnit.setOnItemSelectedListener(new OnChangeUnit());

        TextView _tvTitle =vroot.findViewById(R.id.tvTitle);
        _tvTitle.setText("单词听写");
        TextView _tvInfo=vroot.findViewById(R.id.tvInfo);
        _tvInfo.setText("请准备好纸笔，点击播放按钮开始播放单词录音。");


        // The interval runs from 0 to 8 seconds; repeat progress 0 to 4 maps to 1 to 5 plays.
        _sbInterval.setMax(8);
        _sbRepeat.setMax(4);

        // Progress 1 matches the labels and view settings below: a 1-second interval and 1+1=2
        // repeats.
        _sbInterval.setProgress(1);
        _sbRepeat.setProgress(1);

        m_tvInterval.setText("读音间隔：1秒");
        m_tvRepeat.setText("重复次数：2次");

        _swMode.setChecked(false);
        m_swOrder.setChecked(false);

        m_dvWords.setRepeatTimes(2);
        m_dvWords.setInterval(1);

        _sbInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                m_act.PlayClick();
                String iv=String.format(Locale.CHINESE, "读音间隔：%d秒", progress);
                m_tvInterval.setText(iv);
                m_dvWords.setInterval(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        _sbRepeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                m_act.PlayClick();
                // The offset of one makes progress 0 mean a single play.
                String rt = String.format(Locale.CHINESE, "重复次数：%d次", progress+1);
                m_tvRepeat.setText(rt);
                m_dvWords.setRepeatTimes(progress+1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        m_btAction.setText("播放");
        m_btAction.setOnClickListener(new ActionClick());

        _swMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_act.PlayClick();
                m_dvWords.setifRepeat(isChecked);
            }
        });
        m_swOrder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_act.PlayClick();
                // The unchanged original list is passed again with the new flag, so switching back
                // restores server order.
                m_dvWords.setlist(m_Originwordlist,isChecked);
                m_dvWords.invalidate();
            }
        });
    }
    public class OnChangeUnit implements AdapterView.OnItemSelectedListener {
        private OnChangeUnit() {}

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            m_selectitem = m_DtUnitlist.get(position);
            if (m_selectitem ==null) return;
            // Selecting a disabled unit other than the placeholder jumps back to index 0. The
            // listener then runs for the placeholder, which passes this check but has UnitID 0 and
            // loads nothing.
            if (position>0&&m_selectitem.UserType<=0) {
                m_spUnit.setSelection(0,true);
                return;
            }
            if (m_selectitem.UnitID > 0) {
                m_act.PlayClick();
                // Playback pauses before the list changes, which cancels the scroll task.
                if (m_btAction.getText()=="暂停")
                    m_btAction.callOnClick();

                // The popup of a unit still loading is closed before this unit's replaces it.
                if (pop_WaitWindow!=null)
                    pop_WaitWindow.dismiss();
                pop_WaitWindow = new PopupWindow();
                pop_WaitWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                pop_WaitWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                // Because the popup is neither focusable nor touchable, touches reach the window
                // behind it, so another unit can be picked while one is loading.
                pop_WaitWindow.setFocusable(false);
                pop_WaitWindow.setOutsideTouchable(false);
                pop_WaitWindow.setTouchable(false);

                View _p = View.inflate(getActivity(), R.layout.popwindow_loading, null);
                // Each selection creates a new bar. LoadMediafile callbacks compare against it and
                // ignore downloads started for an earlier unit.
                m_pbLoading=_p.findViewById(R.id.pbLoading);
                m_pbLoading.setProgress(0);

                pop_WaitWindow.setContentView(_p);
                pop_WaitWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                // Reset so that download counts alone cannot close the popup before this unit's
                // word list arrives.
                m_wordtextdone=false;
                HashMap<String,String> parlist = new HashMap<>();
                parlist.put("bookid",String.valueOf(MainApp.m_Book.m_BookID));
                parlist.put("unitid",String.valueOf(m_selectitem.UnitID));

                // Code 33 routes the reply to the word-list branch of doAPIResult.
                HttpAsyncTask httpGetWordlist = new HttpAsyncTask("https://api.dictation-app.example/v2/bookdata/dictationword",33,parlist,m_act);
                httpGetWordlist.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
    //ActionClick 播放按钮点击事件
    public class ActionClick implements View.OnClickListener {
        private ActionClick() {}

        @Override
        public void onClick(View view) {
            m_act.PlayClick();
            if (m_btAction.getText()=="播放"){
                if (m_Originwordlist.size()<=0)return;
                // Play is refused while the loading popup is showing, so playback never starts on
                // a half-loaded unit.
                if (pop_WaitWindow!=null&&pop_WaitWindow.isShowing()) return;
                //文件保存已经学习的项目
                SharedPreferences sp = m_act.getApplicationContext().getSharedPreferences("KCKSFiles",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                String _lvlunit="您听写了单元 "+m_selectitem.UnitName;
                editor.putString("ItemStudied"+m_act.m_curFunctionIndex,_lvlunit);
                editor.apply();

                // The view is rewound before the new scroll task starts.
                m_dvWords.setStartPosition();
                // Any earlier task is cancelled so that only one task drives the scroll.
                if (m_Dictationtask!=null ) {
                    if (!m_Dictationtask.isCancelled())
                    m_Dictationtask.cancel(true);
                }
                m_Dictationtask= new DictationAsyncTask();

                m_Dictationtask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);

                m_btAction.setText("暂停");
            } else
                if (m_btAction.getText()=="暂停") {
                   if (m_Dictationtask!=null ) {
                       if (!m_Dictationtask.isCancelled())
                        m_Dictationtask.cancel(true);
                    }
                    m_btAction.setText("播放");
                }
        }
    }
    //播放时定时滚动单词列表的异步线程
    @SuppressLint("StaticFieldLeak")
    public class DictationAsyncTask extends AsyncTask<String, Integer, Void> {

        @Override
        public Void doInBackground(String... strings) {
            // The loop ends only when cancelled. cancel(true) interrupts the sleep, the catch
            // swallows it, and the next check exits the loop.
            while (true) {
                if (isCancelled()) {
                    break;
                }
                try {
                    Thread.sleep(100);
                    // A call with no values still triggers onProgressUpdate on the UI thread,
                    // about every 100 ms.
                    publishProgress();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Each tick lowers the offset by rollSpeed(); at a speed of 2 that is 20 units per
            // second.
            m_dvWords.setOffsetY(m_dvWords.getOffsetY()-m_dvWords.rollSpeed());

            m_dvWords.invalidate();

            // A true result from Next() while playing is treated as the end: clicking the button
            // cancels this task and sets the text back to "播放".
            if (m_dvWords.Next()&& m_btAction.getText()=="暂停")
                m_btAction.callOnClick();
        }

    }

    /**
     * UnitName is the spinner text, a UserType of 0 or below marks a unit as disabled, and only a
     * UnitID above 0 triggers a word fetch.
     */
    public static class UnitItem  {
        private final String UnitName;
        private final int UserType;
        public int UnitID;

        private UnitItem(String ustring,int type,int uid) {
            UnitName=ustring;
            UserType=type;
            UnitID = uid;
        }
    }

    public class UnitArrayAdapter extends ArrayAdapter<UnitItem> {

        public UnitArrayAdapter(Context context, int resId, List<UnitItem> list) {

            super(context, resId, list);
        }

        @Override
        @NonNull
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return getUsualview(position,convertView,parent,android.R.layout.simple_spinner_item);
        }

        @Override
        public View getDropDownView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return getUsualview(position,convertView,parent, android.R.layout.simple_spinner_dropdown_item);
        }

        /**
         * On first use the row is inflated and its holder stored as the tag; recycled rows get the
         * holder back from the tag.
         */
        private View getUsualview(final int pos, View v, ViewGroup parent,int layoutid) {
            final  Unitholder _uholder;
            if (v == null) {
                v = m_thisInflater.inflate(layoutid, parent, false);
                _uholder = new Unitholder();

                _uholder.tvTitle= v.findViewById(android.R.id.text1);
                v.setTag(_uholder);
            }else {
                _uholder = (Unitholder) v.getTag();
            }

            final UnitItem _unit = super.getItem(pos);
            if (_unit !=null) {
                _uholder.tvTitle.setText(_unit.UnitName);
                // The enabled state is set both ways because a recycled row may carry the state of
                // another unit.
                if (_unit.UserType<=0) {
                    _uholder.tvTitle.setEnabled(false);
                }
                else _uholder.tvTitle.setEnabled(true);
            }
            return v;
        }

        public class Unitholder {
            public TextView   tvTitle;    //类型标题
        }

    }

    //主数据
    private ArrayList<DictationItem> m_Originwordlist; //所有词汇

    private ArrayList<UnitItem> m_DtUnitlist;
    private UnitArrayAdapter m_UnitAdapter;
    private Spinner m_spUnit;
    private UnitItem m_selectitem;

    private String m_audiopath;
    private Dictation.DictationAsyncTask m_Dictationtask;
}
