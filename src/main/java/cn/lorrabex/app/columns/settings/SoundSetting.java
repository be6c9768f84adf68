/*
 * Binds the sound settings screen to the shared user settings held on MainApp.m_User. Three
 * switches and two seek bars are first filled from the stored values. Listeners are attached only
 * after that, and each one writes every change straight back through the matching setter, passing
 * the hosting activity. The fragment keeps no state of its own, so whatever the setters persist is
 * what the next visit shows.
 */
package cn.lorrabex.app.columns.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.utilitis.BaseFragment;

import java.util.Locale;

public class SoundSetting extends BaseFragment {

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The screen name and layout id are handed to setNavPara ahead of the base onCreateView;
        // this method passes the layout to the base class in no other way.
        setNavPara("SoundSetting", R.layout.fragment_soundsetting);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Switch swSound = (Switch) vroot.findViewById(R.id.swSound);
        Switch swLetterSound = (Switch) vroot.findViewById(R.id.swLetterSound);
        Switch swAuto = (Switch) vroot.findViewById(R.id.swAutonext);

        SeekBar sbInterval = (SeekBar) vroot.findViewById(R.id.sbInterval);
        SeekBar sbRepeat = (SeekBar) vroot.findViewById(R.id.sbRepeat);
        TextView tvInterval = (TextView) vroot.findViewById(R.id.tvInterval);
        TextView tvRepeat= (TextView) vroot.findViewById(R.id.tvRepeat);

        // Initial values are set before any listener is attached, so filling the controls here
        // does not fire the listeners or write the values back.
        swSound.setChecked(MainApp.m_User.m_openAudio);
        swLetterSound.setChecked(MainApp.m_User.m_letterSound);
        swAuto.setChecked(MainApp.m_User.m_autoNext);

        // The interval slider runs 0 to 8, and its progress is the interval in seconds with no
        // offset.
        sbInterval.setMax(8);
        // The repeat slider runs 0 to 4 and stands for a repeat count of 1 to 5.
        sbRepeat.setMax(4);


        sbInterval.setProgress(MainApp.m_User.m_autoNextInterval);
        tvInterval.setText(String.format(Locale.CHINESE, "读音间隔：%d秒", MainApp.m_User.m_autoNextInterval));
        // Progress is the count minus one, so a stored count of 3 puts the thumb at 2.
        sbRepeat.setProgress(MainApp.m_User.m_autoNextRepeat -1);
        tvRepeat.setText(String.format(Locale.CHINESE, "重复次数：%d次", MainApp.m_User.m_autoNextRepeat));

        swSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The new value is stored first, and the click sound plays only when audio is
                // switched on.
                MainApp.m_User.setOpenAudio(m_act, b);
                if(b) m_act.PlayClick();
            }
        });

        swLetterSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The other two switches play the click before storing, whatever the new value is.
                m_act.PlayClick();
                MainApp.m_User.setletterSound(m_act, b);
            }
        });

        swAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                m_act.PlayClick();
                MainApp.m_User.setAutoNext(m_act, b);
            }
        });

        sbInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress is used directly as seconds, and the value is saved on every step,
                // whether the change came from the user or from code (b is ignored).
                String str = String.format(Locale.CHINESE, "读音间隔：%d秒", i);
                tvInterval.setText(str);
                MainApp.m_User.setAutoNextInterval(m_act, i);
            }

            // Both tracking callbacks are empty because saving already happens in
            // onProgressChanged.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbRepeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // This turns progress back into a count: progress 0 gives 1 repeat and progress 4
                // gives 5, matching the minus one used at setup.
                i++;
                String str = String.format(Locale.CHINESE, "重复次数：%d次", i);
                tvRepeat.setText(str);
                MainApp.m_User.setAutoNextRepeat(m_act, i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

}
