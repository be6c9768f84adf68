/*
 * Shows a letter-learning screen: a video player over a grid of letters. onViewCreated binds the
 * views, wires the video listeners and sends request 136, whose answer reaches onResult. onResult
 * turns each response row into a LetterItem, installs the grid adapter and click listener, and
 * starts the first letter through playLetter. playLetter gates later letters behind purchase or
 * VIP, records the studied letter in preferences and plays a cached file or a proxied stream. The
 * savedPosition field links onPause, onResume and onActivityResult so playback resumes where it
 * stopped.
 */
package cn.lorrabex.app.columns.letter;

import helpers.AppUtil;
import helpers.CompletionListener;
import helpers.DtTextAdapter;
import helpers.ItemClickListener;
import helpers.PreparedHandler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.utilitis.AutoRowHeightGridView;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.DataRequest;

import listeners.LetterClickListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import models.LetterItem;

import dialogs.VipDialog;

public class LetterInduction extends BaseFragment {

    public TextView titleText;
    public VideoView videoView;
    public AutoRowHeightGridView letterGrid;
    public ProgressBar loadingBar;
    public ArrayList letters;
    public DtTextAdapter letterAdapter;
    /**
     * Stays -1 until onResult loads data. playLetter sets it even when the VIP dialog blocks
     * playback, so it can point at a locked letter.
     */
    public int selectedIndex = -1;
    /**
     * Playback position in milliseconds. Zero means onResume has nothing to restore.
     */
    public int savedPosition = 0;

    public String videoPath;
    public String currentLetter;
    public MediaController mediaController;

    public final void playLetter(int index) {
        selectedIndex = index;
        // From the fourth letter on, playback needs a purchase or VIP
        if (index >= 3 && !MainApp.appState.purchased && !MainApp.vipEnabled) {
            VipDialog vipDialog = new VipDialog(activity);
            vipDialog.show();
            return;
        }

        LetterItem letterItem = (LetterItem) letters.get(index);
        titleText.setText(letterItem.title);
        currentLetter = letterItem.title;

        // Key is per activity user id, so each user keeps their own last-studied message.
        SharedPreferences.Editor ed = AppUtil.openPrefs(activity, "WSKidsFiles", Context.MODE_PRIVATE);
        ed.putString("ItemStudied" + activity.userId, "您学习了字母\u201c" + currentLetter + "\u201d");
        ed.apply();

        // Stops the current video before its path is replaced.
        if (videoView.isPlaying()) {
            videoView.pause();
        }

        // Play the cached file if present, otherwise stream through the proxy
        String cachePath = MainApp.cachePath + MainApp.appState.userId + "_" + letterItem.fileName;
        File file = new File(cachePath);
        // A missing file, a non-regular file or an empty file all fall back to streaming. For
        // example, a zero-byte cache file is ignored.
        if (!file.exists() || !file.isFile() || file.length() <= 0) {
            // The file name is appended with "&" to the download url before it is handed to the
            // proxy.
            videoPath = MainApp.getProxy().getProxyUrl(letterItem.url + "&filename=" + letterItem.fileName);
        } else {
            videoPath = cachePath;
        }

        loadingBar.setVisibility(View.VISIBLE);
        videoView.setVideoPath(videoPath);
        videoView.start();
        // Redraws the grid after selectedIndex has changed.
        letterAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onResult(int cmd, String message, JSONArray array, String item_code) {

        // 136 is the command sent from onViewCreated.
        if (cmd == 136) {
            if (array != null) {
                // A fresh list replaces any earlier one. Of each row, only column 1 (title),
                // column 8 (file name) and column 9 (url) reach the item. Absent values become ""
                // and id becomes 0.
                letters = new ArrayList();
                for (int i = 0; i < array.length(); i++) {
                    LetterItem item = new LetterItem();
                    JSONArray jsonArray = array.optJSONArray(i);
                    int iid = jsonArray.optInt(0, 0);
                    String iname = jsonArray.optString(1, "");
                    String iphoto = jsonArray.optString(3, "");
                    String idate = jsonArray.optString(4, "");
                    String islide = jsonArray.optString(5, "");
                    String ihostname = jsonArray.optString(6, "");
                    String ivdo = jsonArray.optString(7, "");
                    String filename = jsonArray.optString(8, "");
                    String downurl = jsonArray.optString(9, "");
                    String rate = jsonArray.optString(10, "");
                    String sex = jsonArray.optString(11, "");
                    String role = jsonArray.optString(12, "");
                    String filesize = jsonArray.optString(13, "");
                    item.title = iname;
                    item.fileName = filename;
                    item.url = downurl;
                    // An item's index equals its position in the list.
                    item.index = letters.size();
                    letters.add(item);
                }
            }

            // If array is null, letters keeps its previous value. On the first load that is null,
            // which leads to the toast.
            if (letters != null && letters.size() > 0) {
                selectedIndex = 0;
                letterAdapter = new DtTextAdapter(this, activity, letters);
                letterGrid.setAdapter(letterAdapter);
                letterGrid.setOnItemClickListener(new ItemClickListener(20, this));
                playLetter(0);
            } else {
                Toast.makeText(activity, "数据整理中...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11) {
            // For request 11, the result code is stored as the position that onResume seeks to.
            savedPosition = resultCode;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "LetterInduction";
        return inflater.inflate(R.layout.fragment_letterinduction, container, false);
    }

    @Override
    public final void onPause() {
        super.onPause();
        videoView.pause();
        // Read after pausing, so onResume restarts from the exact stopped frame.
        savedPosition = videoView.getCurrentPosition();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A video stopped at exactly 0 ms is not restarted here.
        if (savedPosition != 0) {
            videoView.seekTo(savedPosition);
            videoView.start();
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitleBar(MainApp.appState.category, "字母入门");
        titleText = rootView.findViewById(R.id.tt_tv);
        videoView = rootView.findViewById(R.id.video_view);
        letterGrid = rootView.findViewById(R.id.gridView);
        loadingBar = rootView.findViewById(R.id.pbLoading);
        Button buttonQp = rootView.findViewById(R.id.qp_bt);

        DataRequest theDataRequest = new DataRequest(activity);
        // The answer arrives asynchronously in onResult with cmd 136.
        theDataRequest.request(String.valueOf(136), "13577");

        this.mediaController = new MediaController(activity);
        // Anchors the playback controls to the video view.
        mediaController.setAnchorView(videoView);

        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(new CompletionListener(13, this));
        videoView.setOnPreparedListener(new PreparedHandler(10, this));

        buttonQp.setOnClickListener(new LetterClickListener(this));
    }
}
