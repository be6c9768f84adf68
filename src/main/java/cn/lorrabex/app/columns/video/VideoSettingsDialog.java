/*
 * Shows a modal settings dialog for video playback: subtitle text, audio source, continuous
 * reading and what happens on completion. The constructor selects controls from the passed values
 * and keeps working copies that the control listeners update. Show must be called to display the
 * dialog. OK saves the copies to shared preferences and reports them with result 1; Cancel reports
 * 0.
 */
package cn.lorrabex.app.columns.video;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;

public class VideoSettingsDialog implements View.OnClickListener {

    private final Context m_context;
    private final View m_View;
    private final Dialog m_Dialog;
    private final VideoSettingsDialog.OnSettingdlgListener m_listener;
    /**
     * Working copies edited by the listeners; nothing is saved until OK.
     */
    private int m_ShowTextMode;
    private int m_CompleteMode;
    private boolean m_Originalsound;
    private boolean m_Continue;
    /**
     * Receives iResult 1 with the chosen values on OK, or 0 with all values zero or false on
     * Cancel.
     */
    public interface OnSettingdlgListener {
        void onResult(int iResult,int ShowTextMode,boolean Originalsound,boolean bContinue,int CompleteMode);
    }

    public VideoSettingsDialog(Context context, VideoSettingsDialog.OnSettingdlgListener listener,
                               int ShowTextMode, boolean Originalsound, boolean bContinue, int CompleteMode) {
        m_context =context;
        m_listener=listener;
        // 获取Dialog布局
        m_View= View.inflate(m_context, R.layout.dialog_videosettings, null);
        m_Dialog=new Dialog(m_context,R.style.DialogTools);
        Button btOK =m_View.findViewById(R.id.btOK);
        Button btCancle =m_View.findViewById(R.id.btCancel);
        RadioGroup rgText=m_View.findViewById(R.id.rgText);
        RadioGroup rgVoic=m_View.findViewById(R.id.rgVoice);
        RadioGroup rgOnComplete=m_View.findViewById(R.id.rgOnComplete);
        CheckBox cbContinue=m_View.findViewById(R.id.cbContinue);

        m_ShowTextMode=ShowTextMode;
        m_CompleteMode=CompleteMode;
        m_Originalsound=Originalsound;
        m_Continue=bContinue;
        int iID;
        // Text mode 1 selects English, 2 Chinese and any other value the combined option;
        // completion mode 1 selects recycle, 2 play next and any other value stop.
        iID=(m_ShowTextMode==1)?R.id.rbEn: ((m_ShowTextMode==2)?R.id.rbZh:R.id.rbENZH);
        rgText.check(iID);
        iID=(m_CompleteMode==1)?R.id.rbRecycle:((m_CompleteMode==2)?R.id.rbPlayNext:R.id.rbStop);
        rgOnComplete.check(iID);
        iID=(m_Originalsound)?R.id.rbOrigin:R.id.rbRecord;
        rgVoic.check(iID);
        cbContinue.setChecked(m_Continue);
        // Listeners are attached after the initial checks, and each maps back to the same codes,
        // with the combined and stop options stored as 0.
        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId==R.id.rbEn) m_ShowTextMode=1;
                else if(checkedId==R.id.rbZh) m_ShowTextMode=2;
                else  m_ShowTextMode=0;
            }
        });
        rgOnComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId==R.id.rbRecycle) m_CompleteMode=1;
                else if(checkedId==R.id.rbPlayNext) m_CompleteMode=2;
                else  m_CompleteMode=0;
            }
        });
        rgVoic.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                m_Originalsound=(checkedId==R.id.rbOrigin);

            }
        });
        cbContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_Continue=isChecked;
            }
        });
        btOK.setOnClickListener(this);
        btCancle.setOnClickListener(this);

    }

    /**
     * Does nothing if the dialog has no window. Width is 88% of the screen width held in MainApp,
     * and cancelling is disabled so only the two buttons close it.
     */
    public void Show(){
        if(m_Dialog==null) return;
        if(m_Dialog.getWindow() == null) return;
        m_Dialog.getWindow().setContentView(m_View);
        m_Dialog.getWindow().setLayout((int)(MainApp.m_Screenwidth*0.88),WindowManager.LayoutParams.WRAP_CONTENT);
        m_Dialog.setCancelable(false);
        m_Dialog.show();
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btOK){
            SharedPreferences shared = m_context.getApplicationContext()
                    .getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shared.edit();

            // Stored under these keys in the KCKSFiles preferences; apply writes in the
            // background, and the listener is told before the dialog closes.
            editor.putInt("VideoShowTextMode", m_ShowTextMode);
            editor.putInt("OnCompleteMode", m_CompleteMode);
            editor.putBoolean("VideoOriginalSound", m_Originalsound);
            editor.putBoolean("VideoReadTextContinue", m_Continue);

            editor.apply();
            m_listener.onResult(1,m_ShowTextMode,m_Originalsound,m_Continue,m_CompleteMode);
            m_Dialog.dismiss();
        }
        // Only Cancel finds the dialog still showing. It reports 0 with neutral values and closes
        // the dialog.
        if(m_Dialog!=null){
            if(m_Dialog.isShowing() ) {
                m_listener.onResult(0, 0, false, false, 0);
                m_Dialog.dismiss();
            }
        }

    }
}
