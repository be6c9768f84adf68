/*
 * Runs a chat-style translation screen where typed text, held-to-record speech, or a picked or
 * photographed image is sent out, and each input and reply becomes a TranslateData row in
 * m_Datalist, which TranslateAdapter draws. When m_act.m_MicroInitOK is true, the MicroASR,
 * MicroTTS, MicroTextTranslate and MicroVoiceTranslate helpers do the work; otherwise
 * HttpAsyncTask posts to the server. The fragment's doAPIResult receives the server replies, keyed
 * by the api code given to the task (35, 36, 37, 41, 69). Reply rows with audio are played through
 * the one shared MediaPlayer in PlayItemAudio. onViewCreated must run first, because it creates
 * the temp directory, player, list and adapter that every later handler uses; onDestroyView
 * deletes that directory and releases the player.
 */
package cn.lorrabex.app.columns;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import cn.lorrabex.app.MainActivity;
import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.utilitis.AudioTools;
import cn.lorrabex.app.utilitis.BaseActivity;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.FileDownloadTask;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.HttpCommonTask;
import cn.lorrabex.app.utilitis.InforDialog;
import cn.lorrabex.app.utilitis.MathTools;
import cn.lorrabex.app.utilitis.MicroASR;
import cn.lorrabex.app.utilitis.MicroTTS;
import cn.lorrabex.app.utilitis.MicroTextTranslate;
import cn.lorrabex.app.utilitis.MicroVoiceTranslate;
import cn.lorrabex.app.utilitis.ScaleImageView;
import cn.lorrabex.app.utilitis.uyuAudioRecorder;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fanyi extends BaseFragment {
    /**
     * Set on touch-down in RecordClick and cleared on touch-up or cancel, so a non-null value
     * means a recording is in progress; it is released in onDestroyView.
     */
    private uyuAudioRecorder m_wavRecorder;
    /**
     * Ends with "/", so every temp file path is built by plain concatenation, as in
     * m_translateFilepath + name + ".wav".
     */
    private String m_translateFilepath;
    /**
     * Kept from onCreateView so TranslateAdapter.getView can inflate rows.
     */
    private LayoutInflater m_thisInflater;

    private EditText m_edInput;
    private Button m_btSay;
    /**
     * Its tag holds the input mode: 0 shows the text box and 1 shows the hold-to-talk button;
     * ChangeInputClick and RecordPermission flip it.
     */
    private View m_vInput;

    private RadioGroup m_rgLanguage;
    private RadioGroup m_rgMode;

    /**
     * The same list object the adapter holds, so each add must be followed by notifyDataSetChanged
     * for the row to appear.
     */
    private ArrayList<TranslateData> m_Datalist;
    private TranslateAdapter m_translateAdapter;

    /**
     * One player reused for every row; it is null after onDestroyView, and PlayItemAudio then does
     * nothing for audio rows.
     */
    private MediaPlayer m_AudioPlayer;

    /**
     * The row whose speaker animation was last switched on, so it can be switched off when another
     * row starts playing.
     */
    private TranslateData m_LastPlayItem;


    /**
     * Press time of the record button; the recorder's completion callback subtracts it to get the
     * row's soundtime in milliseconds.
     */
    private long startStamp;

    private MicroVoiceTranslate m_MSTranslator;

    /**
     * Shared output target of the camera and of the crop activity; onActivityResult decodes the
     * final image from it for request code 6.
     */
    private Uri m_TranslateimgUri;


    /**
     * Recognizes Chinese speech in the recording named by filestring. A null, MS_NOMATCH or
     * MS_CANCEL result falls back to uploading the audio with goServerVoiceChat (belongto 0,
     * Chinese). Non-blank text goes to goServerChat on code 35, so the reply comes back through
     * doAPIResult. Blank text produces no row at all.
     */
    private void MicrosoftVoiceChat(final String filestring) {

        // RecordClick's completion callback writes the WAV as base name + ".wav", so this path
        // matches the file it produced.
        String srcFile = m_translateFilepath + filestring + ".wav";

        AsyncTask<String, Integer, String> asr = new MicroASR(new MicroASR.OnPostExecuteListener() {
            @Override
            public void onPostProgress(Integer... a) {
            }

            @Override
            public void onPostResult(final String result) {
                if (result == null || result.equals("MS_NOMATCH") || result.equals("MS_CANCEL")) {
                    goServerVoiceChat(0, filestring);

                } else {
                    if (result.trim().length() > 0) {
                        goServerChat("zh", "zh", result, 35);
                    }
                }
            }
        });
        // Arguments are passed in the order key, region, source file and recognition locale.
        asr.executeOnExecutor(FULL_TASK_EXECUTOR, m_act.m_Micro_TTSKey, m_act.m_Micro_TTSRegion, srcFile, "zh-CN");
    }

    /**
     * tranMode 1 is English input and 0 Chinese, matching goServerVoiceTranslate's belongto. With
     * aiMode 1 and English input, the translated text goes to server chat on code 69 instead of
     * being shown.
     */
    private void MicrosoftVoiceTranslate(int tranMode, final int aiMode, final String filestring) {
        // Cleared first so the field never points at an earlier session while the new one is
        // built.
        m_MSTranslator = null;

        String inFile = m_translateFilepath + filestring + ".wav";
        // The translated speech goes to a fresh random 8-character name ending in "_out.wav", kept
        // apart from the input recording.
        String outFile = m_translateFilepath + MathTools.getNumSmallLetter(8) + "_out.wav";
         // One row object is shared by the text and audio callbacks: the text callback adds it to
         // the list, and the audio callback later upgrades the same row to type 3 instead of
         // adding a second one.
         final TranslateData newItem= new TranslateData();

        m_MSTranslator = new MicroVoiceTranslate(m_act.m_Micro_TTSKey, m_act.m_Micro_TTSRegion, tranMode, inFile, outFile, new MicroVoiceTranslate.OnTranslateListener() {
            @Override
            public void onFail() {
                // Falls back to the server upload, with tranMode reused as belongto, so 1 still
                // means English source and Chinese target.
                goServerVoiceTranslate(tranMode, filestring);
            }

            @Override
            public void onTextComplete(String text) {
                // In dialog mode with English speech, the Chinese translation is sent to chat on
                // code 69, and doAPIResult translates that reply back before speaking it.
                if (tranMode == 1 && aiMode == 1) {
                    if (text.trim().length() > 0) {
                        goServerChat("zh", "zh", text, 69);

                    }
                } else {
                    // The row becomes visible here as text only (inputtype 0) until
                    // onAudioComplete marks it as having audio.
                    newItem.belongto = 1;
                    newItem.textContent=text;
                    m_Datalist.add(newItem);
                    m_translateAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onAudioComplete(String file) {
                if (tranMode == 1 && aiMode == 1) return; // 对话模式的译文只发给聊天，不显示也不播放
                // Type 3 marks a row that has both text and a playable file, which makes it
                // clickable for playback and shows the speaker icon.
                newItem.inputtype = 3;
                newItem.audioFile=outFile;
                // The player and the adapter are touched from the UI thread.
                m_act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PlayItemAudio(newItem);
                        m_translateAdapter.notifyDataSetChanged();
                    }
                });

            }
        });
        m_MSTranslator.Translate();
    }

    /**
     * Speaks ttsStr into audioFile and then adds a reply row that shows showStr. The two strings
     * can differ: for English input in translate mode, the row shows the Chinese translation while
     * the original English is spoken. The result string is ignored; PlayItemAudio checks whether
     * the file exists, so a failed synthesis leaves a row with no playback.
     */
    private void MicrosoftTTS(final String audioFile, final String showStr, final String ttsStr) {

        AsyncTask<String, Integer, String> tts = new MicroTTS(new MicroTTS.OnPostExecuteListener() {
            @Override
            public void onPostProgress(Integer... a) {
            }

            @Override
            public void onPostResult(final String result) {
                TranslateData newItem = new TranslateData();
                newItem.belongto = 1;
                newItem.inputtype = 3;
                newItem.textContent = showStr;
                newItem.audioFile = audioFile;
                m_Datalist.add(newItem);
                // PlayItemAudio also refreshes the adapter, so the new row appears without a
                // separate notify.
                PlayItemAudio(newItem);
            }
        });
        tts.executeOnExecutor(FULL_TASK_EXECUTOR, m_act.m_Micro_TTSKey, m_act.m_Micro_TTSRegion, audioFile, ttsStr);
    }

    /**
     * Only rows of type 1 (recording) or 3 (text with audio) are played; other types just refresh
     * the list. Starting a row stops any current playback, clears the animation flag of the
     * previously played row, and sets this row's flag. The flag is cleared again on completion,
     * when the file is missing, or when preparing throws. The closing notifyDataSetChanged lets
     * getView start or stop the speaker animations.
     */
    private void PlayItemAudio(TranslateData playitem) {
        if (playitem.inputtype == 3 || playitem.inputtype == 1) {
            if (m_AudioPlayer != null) {
                if (m_AudioPlayer.isPlaying()) {
                    m_AudioPlayer.stop();
                }
                if (m_LastPlayItem != null) {
                    m_LastPlayItem.showAnimate = false;
                }
                m_LastPlayItem = playitem;
                playitem.showAnimate = true;
                // reset returns the player to its idle state, which MediaPlayer requires before
                // setDataSource; calling setDataSource on a player that has already played throws
                // IllegalStateException.
                m_AudioPlayer.reset();
                try {
                    // The listener is registered before starting and captures this row, so only
                    // the row that actually finished loses its animation.
                    m_AudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            playitem.showAnimate = false;
                            m_translateAdapter.notifyDataSetChanged();
                        }
                    });
                    File checkFile = new File(playitem.audioFile);
                    if (checkFile.exists()) {
                        m_AudioPlayer.setDataSource(playitem.audioFile);
                        // prepare is synchronous and blocks until the local file is ready, which
                        // keeps start on the next line valid.
                        m_AudioPlayer.prepare();
                        m_AudioPlayer.start();
                    } else {
                        playitem.showAnimate = false;
                    }
                } catch (IOException e) {
                    playitem.showAnimate = false;
                }
                m_translateAdapter.notifyDataSetChanged();
            }
        } else {
            m_translateAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void doAPIResult(int index, String strMsg, JSONArray response, String fullFile, final byte[] bytes) {
        // Code 35 comes from goServerTranslate, from goServerChat with 35, and from the chat
        // fallback in HttpTaskWordListener.
        if (index == 35) {

            String outStr = "没理解你说的意思。";
            String wavFile = fullFile;

            int checkCode = response.optInt(0,-1);

            boolean bfinsh = true;
            int audioType= 3;
            if (checkCode == 0) {
                String replyStr = response.optString(1, "");
                if (replyStr.trim().length() > 0) {
                    outStr = replyStr;
                    String wavName = response.optString(2, "");
                    String wavUrl = response.optString(3, "");
                    // resolveTranslateFile returns null for any name that does not resolve inside
                    // the temp directory, and a null path skips the download.
                    String DownloadAudioFile = resolveTranslateFile(wavName);

                    if (wavUrl.trim().length() > 0 && DownloadAudioFile != null) {
                        // Row creation moves to DownloadPostExecuteListener, which adds and plays
                        // the row once the file arrives; clearing bfinsh stops a second row from
                        // being added below.
                        bfinsh = false;
                        AsyncTask<String, Integer, String> fileTask = new FileDownloadTask(new DownloadPostExecuteListener(DownloadAudioFile, outStr));
                        fileTask.executeOnExecutor(FULL_TASK_EXECUTOR, wavUrl, DownloadAudioFile);

                    } else {
                        // Without a download, the row keeps fullFile as its audio only if that
                        // file exists and is non-empty. For example, an empty wavUrl with a
                        // zero-length fullFile gives a text-only row (type 0).
                        File checkFile = new File(fullFile);
                        if (!checkFile.exists() || checkFile.length() <= 0) {
                            audioType = 0;
                            wavFile = "";
                        }
                    }
                }else{
                    audioType = 0;
                    wavFile = "";
                }
            } else {
                outStr = "不知道你在说什么。";
                audioType = 0;
                wavFile = "";
            }
            if (bfinsh) {
                TranslateData newItem = new TranslateData();
                newItem.belongto = 1;
                newItem.inputtype = audioType;
                newItem.textContent = outStr;
                newItem.audioFile = wavFile;
                m_Datalist.add(newItem);
                PlayItemAudio(newItem);
            }
        } else if (index == 69) {
            boolean bfinish = false;
            if(!m_act.m_MicroInitOK)
                return;
            String retStr = "没理解你说的意思。";
            int checkCode = response.optInt(0, -1);

            if (checkCode == 0) {
                String chatStr = response.optString(1, "");
                if (chatStr.trim().length() > 0) {
                    bfinish = true;
                    // The token is swapped for "XIAOYOU" before the Chinese reply is translated.
                    chatStr = chatStr.replace("小鱿", "XIAOYOU");
                    // Mode 0 is the same mode SendClick uses for non-English input. With bchat
                    // false and an empty ttsText, the listener speaks the translated text itself
                    // through MicrosoftTTS.
                    new MicroTextTranslate(m_act.m_Micro_DICTKey, m_act.m_Micro_DICTRegion, 0, chatStr, new HttpTaskWordListener(chatStr,"", false));

                }
            } else {
                retStr = "不知道你在说什么。";
            }

            // bfinish is set only when translation was started; the listener then adds the row, so
            // a fallback row is added here only on failure.
            if (!bfinish) {
                TranslateData newItem = new TranslateData();
                newItem.belongto = 1;
                newItem.inputtype = 0;
                newItem.textContent = retStr;
                m_Datalist.add(newItem);
                m_translateAdapter.notifyDataSetChanged();
            }
        } else if (index == 41) {
            boolean bfinsh = true;
            int audioType = 3;
            String retStr = "抱歉，我也没看懂，您可以再试试";
            String wavFile = fullFile;

            int checkcode = response.optInt(0,-1);

            if (checkcode == 0) {
                String replyStr = response.optString(1, "");
                if (replyStr.trim().length() > 0) {
                    retStr = replyStr.replace(".", "。");
                    String wavName = response.optString(2, "");
                    String wavUrl = response.optString(3, "");
                    String SaveFile = resolveTranslateFile(wavName);

                    if (wavUrl.trim().length() > 0 && SaveFile != null) {
                        bfinsh = false;
                        AsyncTask<String, Integer, String> fileTask = new FileDownloadTask(new DownloadPostExecuteListener(SaveFile, retStr));
                        fileTask.executeOnExecutor(FULL_TASK_EXECUTOR, wavUrl, SaveFile);
                    } else {
                        File checkFile = new File(fullFile);
                        if (!checkFile.exists() || checkFile.length() <= 0) {
                            audioType = 0;
                            wavFile = "";
                        }
                    }
                }else{
                    retStr = "抱歉，我看不清楚，您可以再试试。";
                    audioType = 0;
                    wavFile = "";
                }
            } else {
                audioType = 0;
                wavFile = "";
            }
            if (bfinsh) {
                TranslateData newItem = new TranslateData();
                newItem.belongto = 1;
                newItem.inputtype = audioType;
                newItem.textContent = retStr;
                newItem.audioFile = wavFile;
                m_Datalist.add(newItem);
                PlayItemAudio(newItem);
            }
        } else if (index == 36) {
            boolean bfinsh = true;
            int audioType=3;

            String retStr = "抱歉，我没听出来，您可以再试试";
            String wavFile = fullFile;
            int checkcode = response.optInt(0,-1);

            if (checkcode == 0) {
                String replyStr = response.optString(1, "");
                if (replyStr.trim().length() > 0) {
                    retStr = replyStr;
                    String wavName = response.optString(2, "");
                    String wavUrl = response.optString(3, "");
                    String SaveFile = resolveTranslateFile(wavName);
                    if (wavUrl.trim().length() > 0 && SaveFile != null) {
                        bfinsh = false;
                        AsyncTask<String, Integer, String> fileTask = new FileDownloadTask(new DownloadPostExecuteListener(SaveFile, replyStr));
                        fileTask.executeOnExecutor(FULL_TASK_EXECUTOR, wavUrl, SaveFile);
                    } else {
                        File checkFile = new File(fullFile);
                        if (!checkFile.exists() || checkFile.length() <= 0) {
                            audioType = 0;
                            wavFile = "";
                        }
                    }
                }else{
                    retStr = "抱歉，我没听清楚，您可以再试试";
                    audioType = 0;
                    wavFile = "";
                }
            } else {
                retStr = "抱歉，我没听出来，您可以再试试";
                audioType = 0;
                wavFile = "";
            }
            if (bfinsh) {
                TranslateData newItem = new TranslateData();
                newItem.belongto = 1;
                newItem.inputtype = audioType;
                newItem.textContent = retStr;
                newItem.audioFile = wavFile;
                m_Datalist.add(newItem);
                PlayItemAudio(newItem);
            }
        } else if (index == 37) {
            // Image translation. On status 0, [1] is an array of regions, each with TargetText and
            // an X, Y, W, H box in image pixels, and [2] names the image inside the temp
            // directory. Status 1 carries recognized text in [1] that was not translated. A text
            // row is added at the end in every case.
            int checkcode = response.optInt(0,-1);

            boolean bsuccess=false;
            TranslateData newItem = new TranslateData();

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(getResources().getColor(R.color.colorRed));


            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
            float borderWidth = 1.0f;


            if (checkcode == 0) {
                JSONArray SubArray = response.optJSONArray(1);
                String imgName = response.optString(2, "");
                // The image is re-read from the temp directory under the name the server returns
                // in [2].
                Bitmap bitmap = BitmapFactory.decodeFile(m_translateFilepath + imgName);

                // copy(..., true) yields a mutable ARGB_8888 bitmap; Canvas can only draw into a
                // mutable bitmap.
                Bitmap mutableBitmap = Bitmap.createBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(mutableBitmap);
                int shortScope = Math.min(canvas.getWidth(), canvas.getHeight());

                // Border width grows with the image's shorter side
                if (shortScope < 200) {
                    // For example, a 1080x1920 image has a shorter side of 1080, which falls under
                    // 1200 and gives a 4-pixel stroke and 8-pixel corner radii.
                    borderWidth = 1.0f;
                } else if (shortScope < 500) {
                    borderWidth = 2.0f;
                } else if (shortScope < 800) {
                    borderWidth = 3.0f;
                } else if (shortScope < 1200) {
                    borderWidth = 4.0f;
                } else if (shortScope < 1600) {
                    borderWidth = 5.0f;
                } else {
                    borderWidth = 6.0f;
                }
                paint.setStrokeWidth(borderWidth);


                Rect bounds;

                int GuessX = 0;
                int GuessY = 0;
                int GuessW = 0;
                int GuessH = 0;

                StringBuilder partStr = new StringBuilder();

                // The loop draws a box for each region and appends its text plus a space, so the
                // joined row text is every TargetText separated by spaces.
                for (int v = 0; v < SubArray.length(); v++) {
                    JSONObject GuessObjet = SubArray.optJSONObject(v);
                    String TargetText = GuessObjet.optString("TargetText", "");
                    partStr.append(TargetText);
                    partStr.append(" ");

                    GuessX = GuessObjet.optInt("X", 0);
                    GuessY = GuessObjet.optInt("Y", 0);
                    GuessW = GuessObjet.optInt("W", 0);
                    GuessH = GuessObjet.optInt("H", 0);


                    // Converts position and size to edges: X=10, Y=20, W=100, H=30 gives the
                    // rectangle (10, 20, 110, 50).
                    RectF targetRect = new RectF((float) GuessX, (float) GuessY, (float) GuessX + GuessW, (float) GuessY + GuessH);

                    canvas.drawRoundRect(targetRect, 2.0f * borderWidth, 2.0f * borderWidth, paint);

                    // A box counts as vertical when its height exceeds 1.5 times its width; for
                    // example, W=40 and H=100 qualifies because 100 > 60.
                    if (GuessH > GuessW * 1.5) {
                        // Tall boxes hold vertical text: draw it on a canvas rotated by 90 degrees
                        setTextSizeForWidth(textPaint, GuessH, TargetText);
                        canvas.rotate(90);


                        // After rotate(90) a drawing point (x, y) lands at (-y, x) in the bitmap,
                        // so drawing at (GuessY, -GuessX-GuessW) puts the baseline start at bitmap
                        // (GuessX+GuessW, GuessY), and the text runs downward. For example, X=10,
                        // W=40, Y=20 draws at (20, -50), which lands at (50, 20).
                        float real_ypos = -GuessX - GuessW;
                        bounds = new Rect(GuessY, (int) real_ypos, GuessY + GuessH, -GuessX);
                        textPaint.getTextBounds(TargetText, 0, TargetText.length(), bounds);
                        canvas.drawText(TargetText, GuessY, real_ypos, textPaint);
                        // Undoing the rotation keeps the next region's box and text in plain
                        // bitmap coordinates; without it, every later region would be drawn
                        // rotated.
                        canvas.rotate(-90);


                    } else {
                        setTextSizeForWidth(textPaint, GuessW, TargetText);
                        bounds = new Rect(GuessX, GuessY, GuessX + GuessW, GuessY + GuessH);
                        textPaint.getTextBounds(TargetText, 0, TargetText.length(), bounds);
                        // drawText treats GuessY as the text baseline, so the glyphs sit above the
                        // box's top edge.
                        canvas.drawText(TargetText, GuessX, GuessY, textPaint);
                    }
                }

                // trim discards the trailing separator spaces, so a reply whose regions all have
                // empty text counts as a failure.
                if (partStr.toString().trim().length() > 0) {

                    newItem.textContent = partStr.toString();
                    bsuccess = true;
                } else {
                    newItem.textContent = "抱歉，我可能有点看不清楚，您可以再试试。";
                }

                // The annotated photo row is added before the text row, so it appears above it.
                if (bsuccess) {
                    TranslateData phoItem = new TranslateData();
                    phoItem.belongto = 1;
                    phoItem.inputtype = 2;
                    phoItem.textContent = "";
                    phoItem.photobm = mutableBitmap;
                    m_Datalist.add(phoItem);
                }

            } else if (checkcode == 1) {

                String outStr = response.optString(1, "");
                if (outStr.trim().length() > 0) {
                    outStr = outStr.replace(".", "。");
                    newItem.textContent = "这好像是" + outStr + "我不知道怎么翻译，您可以再试试。";

                } else {

                    newItem.textContent = "抱歉，我可能有点看不清楚，您可以再试试。";
                }
            } else {

                newItem.textContent = "抱歉，我也没看懂，您可以再试试";

            }

            // The row is filled in by whichever branch ran above and is added as a plain-text
            // reply.
            newItem.belongto = 1;
            newItem.inputtype = 0;
            m_Datalist.add(newItem);
            m_translateAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Canonicalizes both the temp directory and directory/name, and accepts the name only when the
     * result lies strictly below the directory, because the prefix includes the separator. "a.mp3"
     * gives m_translateFilepath + "a.mp3"; "../a.mp3", "" and "." give null, as does an
     * IOException.
     */
    private String resolveTranslateFile(String name) {
        try {
            File base = new File(m_translateFilepath).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            if (target.getPath().startsWith(base.getPath() + File.separator)) {
                return m_translateFilepath + name;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Scales the text size so the text fits the given width, with a ratio depending on language and mode
    private void setTextSizeForWidth(Paint paint, float desiredWidth,
                                     String text) {

        // Measures the text at 48 px and scales linearly: size = desiredWidth × 48 × ratio /
        // measuredWidth. For example, text 240 px wide at 48, a 100 px box and ratio 0.9 give 100
        // × 43.2 / 240 = 18 px.
        final float testTextSize = 48f;
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // 2 means the English button is checked, 1 the Chinese button, and 0 anything else.
        int languageType = 0;
        if (m_rgLanguage.getCheckedRadioButtonId() == R.id.rbEn) {
            languageType = 2;
        } else if (m_rgLanguage.getCheckedRadioButtonId() == R.id.rbZH) {
            languageType = 1;

        }

        boolean b_fanyi = (m_rgMode.getCheckedRadioButtonId() == R.id.rbTranslate);


        double ratio = 0.9;
        // Three combinations use 0.6: English input in translate mode, Chinese input in chat mode,
        // and the remaining language setting in chat mode. All others use 0.9, which fills more of
        // the box.
        if ((languageType == 2 && b_fanyi) || (languageType == 1 && !b_fanyi) || (languageType == 0 && !b_fanyi)) {

            ratio = 0.6;
        }

        float desiredTextSize = (float) (desiredWidth * (testTextSize * ratio) / bounds.width());

        paint.setTextSize(desiredTextSize);
    }

    /**
     * Creates an empty file through m_act.createImageFile and asks a camera app to write into it
     * with request code 5. The URI is kept in m_TranslateimgUri so the result can be cropped in
     * place. Nothing happens if the file cannot be created or no camera activity resolves.
     */
    private void TakePhoto() {
        File photoFile = null;
        try {
            photoFile = m_act.createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (photoFile != null && photoFile.exists()) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                m_TranslateimgUri = FileProvider.getUriForFile(m_act, "cn.lorrabex.app.fileProvider", photoFile);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            } else {
                m_TranslateimgUri = Uri.fromFile(photoFile);
            }
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, m_TranslateimgUri);

            if (takePictureIntent.resolveActivity(m_act.getPackageManager()) != null) {

                startActivityForResult(takePictureIntent, 5);

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The pick result is not checked against RESULT_OK; a cancelled pick returns here because
        // data is null.
        if (requestCode == 4) {
            if (data == null) return;
            Uri selectImage = data.getData();

            File photoFile = null;
            try {
                // A fresh empty file becomes the crop output, while the picked image stays the
                // crop source.
                photoFile = m_act.createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (photoFile != null && photoFile.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    m_TranslateimgUri = FileProvider.getUriForFile(m_act, "cn.lorrabex.app.fileProvider", photoFile);
                } else {
                    m_TranslateimgUri = Uri.fromFile(photoFile);
                }
            } else {
                return;
            }
            startCropImage(selectImage);
        } else if (requestCode == 5) {
            if (resultCode != Activity.RESULT_OK) return;
            if (m_TranslateimgUri == null) return;

            // The camera wrote into m_TranslateimgUri, so the crop reads and writes that same URI.
            startCropImage(m_TranslateimgUri);
        } else if (requestCode == 6) {
            if (resultCode == Activity.RESULT_OK) {
                if (m_TranslateimgUri == null) return;
                Bitmap bitmap = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        ImageDecoder.Source source = ImageDecoder.createSource(m_act.getContentResolver(), m_TranslateimgUri);
                        // ImageDecoder returns immutable bitmaps unless setMutableRequired is set
                        // in the header callback; on older versions BitmapFactory is used instead.
                        bitmap = ImageDecoder.decodeBitmap(source, new ImageDecoder.OnHeaderDecodedListener() {
                            @Override
                            public void onHeaderDecoded(@NonNull ImageDecoder decoder, @NonNull ImageDecoder.ImageInfo info, @NonNull ImageDecoder.Source source) {
                                    decoder.setMutableRequired(true);
                            }
                        });
                    }else{
                        InputStream input = m_act.getContentResolver().openInputStream(m_TranslateimgUri);
                        bitmap = BitmapFactory.decodeStream(input);
                        if (input != null) input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                }

                // If decoding fails or throws, no row is added and nothing is uploaded.
                if (bitmap == null) return;

                TranslateData newItem = new TranslateData();
                newItem.belongto = 0;
                newItem.inputtype = 2;
                newItem.textContent = "";
                newItem.photobm = bitmap;
                m_Datalist.add(newItem);
                m_translateAdapter.notifyDataSetChanged();
                // The name is a month-day_time stamp followed by 6 random characters, for example
                // "0315_142530" plus the suffix; it has no extension even though JPEG data is
                // written.
                String filestring = new SimpleDateFormat("MMdd_HHmmss", Locale.getDefault()).format(new Date()) + MathTools.getNumSmallLetter(6);
                String saveSrcFile = m_translateFilepath + filestring;


                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(saveSrcFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Keep reducing the saved image while it is larger than 3000000 bytes
                File checkFile = new File(saveSrcFile);
                if (checkFile.exists() && checkFile.isFile()) {
                    // The loop has no iteration cap: it ends only when the file length drops to
                    // 3000000 bytes or less, or the file stops existing.
                    while (checkFile.length() > 3000000) {
                        MathTools.saveBefore(saveSrcFile, 2);
                        if (!checkFile.exists() || !checkFile.isFile()) {
                            break;
                        }
                    }
                }

                HashMap<String, String> sendPost = new HashMap<>();
                sendPost.put("format", "jpg");
                int api = 0;

                String sUrl = "";

                // The automatic language setting is sent as Chinese to English, the same as the
                // Chinese button.
                if (m_rgLanguage.getCheckedRadioButtonId() == R.id.rbEn) {
                    sendPost.put("source", "en");
                    sendPost.put("target", "zh");
                } else if (m_rgLanguage.getCheckedRadioButtonId() == R.id.rbZH) {
                    sendPost.put("source", "zh");
                    sendPost.put("target", "en");

                } else {
                    sendPost.put("source", "zh");
                    sendPost.put("target", "en");

                }
                // The api code chosen here decides whether doAPIResult handles the reply as image
                // translation (37) or image chat (41).
                if (m_rgMode.getCheckedRadioButtonId() == R.id.rbTranslate) {
                    api = 37;
                    sUrl = "https://app.service.example/v2/Ufiles2/translateimg";
                } else {
                    api = 41;
                    sUrl = "https://app.service.example/v2/Ufiles2/chatimg";
                }

                HttpAsyncTask sendTask = new HttpAsyncTask(sUrl, api, sendPost, m_act);
                sendTask.setFilePara("ImgTranslate", filestring, "", saveSrcFile);
                sendTask.executeOnExecutor(FULL_TASK_EXECUTOR);
                MainApp.getInstance().showInitialDlg(m_act, 5);
            }
        }
    }

    /**
     * Requests a crop through the camera crop action, writing the result to m_TranslateimgUri.
     * Each activity that can handle the intent is granted read and write on that URI, since the
     * crop app must write into this app's FileProvider location. If no activity resolves, no crop
     * starts, and no result 6 or upload follows.
     */
    private void startCropImage(Uri srcUri) {
        Intent intentCropImg = new Intent("com.android.camera.action.CROP");

        intentCropImg.setDataAndType(srcUri, "image/*");
        intentCropImg.putExtra("crop", "true");
        intentCropImg.putExtra("scale", true);
        intentCropImg.putExtra(MediaStore.EXTRA_OUTPUT, m_TranslateimgUri);
        intentCropImg.putExtra("circleCrop", true);
        intentCropImg.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intentCropImg.putExtra("return-data", false);
        intentCropImg.putExtra("noFaceDetection", true);

        List<ResolveInfo> resInfoList = m_act.getPackageManager().queryIntentActivities(intentCropImg, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            m_act.grantUriPermission(packageName, m_TranslateimgUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }

        if (resInfoList.size() > 0) {
            startActivityForResult(intentCropImg, 6);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter uses this inflater for every row.
        m_thisInflater = inflater;
        setNavPara("Translate", R.layout.fragment_fanyi);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Uploads the recording named by filestring; belongto 1 sends English to Chinese, and any
     * other value sends Chinese to English. The reply comes back as code 36.
     */
    private void goServerVoiceTranslate(int belongto, String filestring) {
        HashMap<String, String> sendPost = new HashMap<String, String>();
        sendPost.put("format", "pcm");
        if (belongto == 1) {
            sendPost.put("source", "en");
            sendPost.put("target", "zh");
        } else {
            sendPost.put("source", "zh");
            sendPost.put("target", "en");
        }
        HttpAsyncTask sendTask = new HttpAsyncTask("https://app.service.example/v2/Ufiles2/translateaudio", 36, sendPost, m_act);
        sendTask.setFilePara("AudioTranslate", filestring, "", m_translateFilepath + filestring + ".wav");
        sendTask.executeOnExecutor(FULL_TASK_EXECUTOR);
    }

    /**
     * Same upload as goServerVoiceTranslate, but source and target are the same language, so the
     * server chats instead of translating; the reply also comes back as code 36.
     */
    private void goServerVoiceChat(int belongto, String filestring) {
        HashMap<String, String> sendPost = new HashMap<String, String>();
        sendPost.put("format", "pcm");

        if (belongto == 1) {
            sendPost.put("source", "en");
            sendPost.put("target", "en");
        } else {
            sendPost.put("source", "zh");
            sendPost.put("target", "zh");
        }
        HttpAsyncTask sendTask = new HttpAsyncTask("https://app.service.example/v2/Ufiles2/chataudio", 36, sendPost, m_act);
        sendTask.setFilePara("AudioTranslate", filestring, "", m_translateFilepath + filestring + ".wav");
        sendTask.executeOnExecutor(FULL_TASK_EXECUTOR);
    }

    /**
     * Sends text for server translation; the reply arrives at doAPIResult under code 35. The temp
     * directory is passed as the file parameter.
     */
    private void goServerTranslate(String source, String target, String usrText) {
        HashMap<String, String> sendPost = new HashMap<String, String>();
        sendPost.put("source", source);
        sendPost.put("target", target);
        sendPost.put("usrtext", usrText);
        HttpAsyncTask sendTask = new HttpAsyncTask("https://app.service.example/v2/Ufiles2/translatetext", 35, sendPost, m_act);
        sendTask.setFilePara("", "", "", m_translateFilepath);
        sendTask.executeOnExecutor(FULL_TASK_EXECUTOR);
    }

    /**
     * The caller picks the reply code: 35 shows and speaks the reply directly, while 69 passes the
     * Chinese reply through translation first.
     */
    private void goServerChat(String source, String target, String usrText, int api) {
        HashMap<String, String> sendPost = new HashMap<String, String>();

        sendPost.put("source", source);
        sendPost.put("target", target);
        sendPost.put("usrtext", usrText);
        HttpAsyncTask sendTask = new HttpAsyncTask("https://app.service.example/v2/Ufiles2/chattext", api, sendPost, m_act);
        sendTask.setFilePara("", "", "", m_translateFilepath);
        sendTask.executeOnExecutor(FULL_TASK_EXECUTOR);
    }

    @Override
    public void onDestroyView() {
        // Deletes the whole temp directory, which holds the recordings, downloaded audio and saved
        // photos. Rows still in the list that point at those files stop playing, because
        // PlayItemAudio checks that the file exists.
        super.onDestroyView();
        MathTools.deleteDir(MainApp.m_Datapath + "/usertemp");

        if (m_wavRecorder != null) {
            m_wavRecorder.release();
            m_wavRecorder = null;
        }
        if (m_AudioPlayer != null) {
            if (m_AudioPlayer.isPlaying()) m_AudioPlayer.stop();
            m_AudioPlayer.release();
            m_AudioPlayer = null;

        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Everything the screen creates lives in this one directory; if it cannot be created, the
        // method returns before the player, list, adapter and listeners are set up.
        m_translateFilepath = MainApp.m_Datapath + "/" + "usertemp" + "/";

        File checkPath = new File(m_translateFilepath);
        if (!checkPath.exists()) {
            if (!checkPath.mkdirs()) return;
        }

        m_AudioPlayer = new MediaPlayer();

        ListView lvContent = vroot.findViewById(R.id.lvContent);
        m_vInput = vroot.findViewById(R.id.vInput);
        m_edInput = vroot.findViewById(R.id.edInput);
        m_btSay = vroot.findViewById(R.id.btSay);

        View vSend = vroot.findViewById(R.id.vSend);
        Button btSend = vroot.findViewById(R.id.btSend);


        m_rgLanguage = vroot.findViewById(R.id.rgLanguage);
        m_rgMode = vroot.findViewById(R.id.rgMode);

        m_LastPlayItem = null;
        m_wavRecorder = null;
        // Tag 0 means text input, so the talk button starts hidden below.
        m_vInput.setTag(0);
        m_vInput.setOnClickListener(new ChangeInputClick());

        m_btSay.setVisibility(View.GONE);
        m_btSay.setOnTouchListener(new RecordClick());
        btSend.setOnClickListener(new SendClick());


        m_Datalist = new ArrayList<>();
        // The adapter keeps this same list, which is why handlers add rows to m_Datalist and then
        // notify the adapter.
        lvContent.setAdapter(m_translateAdapter = new TranslateAdapter(m_Datalist));
        lvContent.setOnItemClickListener(new OnItemClickListener());
        lvContent.setOnItemLongClickListener(new OnItemLongClickListener());

        final TextView tvMode = vroot.findViewById(R.id.tvMode);
        // These two listeners only update the hint texts; the handlers read the radio groups again
        // at the moment each request is made.
        m_rgMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId ==R.id.rbChat){
                    tvMode.setText("对话模式，输入语言与输出语言相同。");
                }else{
                    tvMode.setText("翻译模式，输入语言与输出语言相反。");
                }
            }
        });

        final TextView tvLanguage = vroot.findViewById(R.id.tvLanguage);
        m_rgLanguage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId ==R.id.rbEn){
                    tvLanguage.setText("输入语言为英语。");
                }else if(checkedId ==R.id.rbZH){
                    tvLanguage.setText("输入语言为汉语");
                }else{
                    tvLanguage.setText("语音、图片输入时尽量不要使用自动。");
                }
            }
        });

        // This view opens the image-source dialog, while btSend sends typed text.
        vSend.setOnClickListener(new PhotoInputClick());

        m_MSTranslator = null;
    }

    /**
     * One chat row. belongto 0 is the user's row (right side) and 1 is a reply (left side).
     * inputtype 0 is text, 1 is a user recording (shows its duration), 2 is a photo in photobm,
     * and 3 is text with a playable audioFile. soundtime is in milliseconds, and showAnimate
     * drives the speaker animation.
     */
    public static class TranslateData {
        public int belongto;
        public int inputtype;
        private int soundtime;
        public String textContent;
        public String audioFile;
        private Bitmap photobm;

        private boolean showAnimate;

        private TranslateData() {
            belongto = 0;
            inputtype = 0;
            soundtime = 0;
            textContent = "";
            audioFile = "";
            photobm = null;
            showAnimate = false;
        }
    }

    public class OnItemLongClickListener implements AdapterView.OnItemLongClickListener {

        private OnItemLongClickListener() {
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

            int iType = m_Datalist.get(position).inputtype;

            if (iType==0 || iType==3) {
                TranslateAdapter.translateHolder icHolderTmp = (TranslateAdapter.translateHolder) view.getTag();
                ClipboardManager cmb = (ClipboardManager) m_act.getSystemService(Context.CLIPBOARD_SERVICE);
                if(cmb != null){
                    cmb.setPrimaryClip(ClipData.newHtmlText(null, icHolderTmp.tvInput.getText().toString(), null));
                }
                Toast.makeText(m_act, "文本已复制。", Toast.LENGTH_SHORT).show();
                return true;
            }
            return false;
        }
    }

    public class OnItemClickListener implements AdapterView.OnItemClickListener {

        private OnItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            TranslateData clickItem = m_Datalist.get(position);

            if (clickItem.inputtype == 1 || clickItem.inputtype == 3) {
                PlayItemAudio(clickItem);
            }

            if (clickItem.inputtype == 2) {

                ArrayList<Bitmap> imgList = new ArrayList<>();
                int defaultIndex = 0;
                int coutIndex = 0;

                for (int i = 0; i < m_Datalist.size(); i++) {
                    TranslateData itemData = m_Datalist.get(i);
                    int viewType = itemData.inputtype;
                    if (viewType == 2) {
                        if (i == position) defaultIndex = coutIndex;
                        imgList.add(itemData.photobm);
                        coutIndex++;
                    }
                }

                ScaleImageView scaleImageView = new ScaleImageView(m_act);
                scaleImageView.setFiles(imgList, defaultIndex);
                scaleImageView.create();

            }
        }
    }

    /**
     * Receives a text-translation result in the shape [{"translations":[{"text":...}]}]. isSuccess
     * becomes true whenever the JSON parses, even with no translations, in which case retStr stays
     * empty. With f_bchat, a good Chinese translation goes to server chat on code 69, and anything
     * else falls back to chatting on the original English with code 35. Without f_bchat, a
     * non-blank translation is spoken and shown through MicrosoftTTS, and an empty or failed
     * result adds a text-only fallback row.
     */
    public class HttpTaskWordListener implements HttpCommonTask.OnListenerEvent {
        private final String f_sourceText;
        private final String f_ttsText;
        private final boolean f_bchat;


        public HttpTaskWordListener(String source, String ttsText, boolean bchat) {
            f_sourceText=source;
            f_ttsText = ttsText;
            f_bchat = bchat;
        }


        @Override
        public void onBegin(URL url) {

        }

        @Override
        public void onFinish(HttpCommonTask obj, HttpCommonTask.HttpRetData retData) {
            boolean isSuccess = false;
            String retStr = "";
            String ttsStr = f_ttsText;

            if (retData != null) {
                if (!TextUtils.isEmpty(retData.content)) {
                    try {
                        JSONArray jsonArray = new JSONArray(retData.content);
                        JSONObject jsonObject = jsonArray.optJSONObject(0);
                        JSONArray translation = jsonObject.optJSONArray("translations");
                        if (translation != null) {
                            retStr = translation.optJSONObject(0).optString("text", "");
                        }
                        isSuccess = true;
                    } catch (JSONException e) {

                    }
                }
            }
            if(f_bchat){

                if(!isSuccess || retStr.trim().length()==0){
                    goServerChat("en","en",f_sourceText,35);

                }else{
                    goServerChat("zh","zh",retStr,69);

                }
            }else{
                boolean proc = false;
                String outStr = "没理解你说的意思。";
                if (isSuccess) {
                    outStr = retStr;
                    if (outStr.trim().length() > 0) {
                        // An empty ttsText means "speak what is shown"; SendClick passes the
                        // original English as ttsText for English input, so the spoken audio and
                        // the shown text then differ.
                        if (ttsStr.equals("")) {
                            ttsStr = outStr;
                        }
                        String audioFile = m_translateFilepath + MathTools.getNumSmallLetter(8) + ".mp3";
                        MicrosoftTTS(audioFile, outStr, ttsStr);
                    } else {
                        outStr = "没理解你说的意思。";
                        proc = true;
                    }
                } else {
                    outStr = "不知道你在说什么。";
                    proc = true;
                }
                if (proc) {
                    TranslateData newItem = new TranslateData();
                    newItem.belongto = 1;
                    newItem.inputtype = 0;
                    newItem.textContent = outStr;
                    newItem.audioFile = "";
                    m_Datalist.add(newItem);
                    m_translateAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onCancel(String reason) { }

        @Override
        public void onUpdate(URL url, int count, int allsize) { }


    }


    /**
     * Binds rows straight from the shared list; getItem returns null, so callers read m_Datalist
     * themselves. Because row views are recycled, getView resets visibility, gravity, spacer
     * widths, background, compound drawables and text color on each bind so that nothing carries
     * over from a previous row.
     */
    public class TranslateAdapter extends BaseAdapter {

        private final ArrayList<TranslateData> lstData;

        private TranslateAdapter(ArrayList<TranslateData> iData) {
            lstData = iData;
        }

        @Override
        public int getCount() {
            return lstData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("RtlHardcoded")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TranslateData itemData = lstData.get(position);

            translateHolder icHolderTmp;
            if (convertView == null) {
                convertView = m_thisInflater.inflate(R.layout.item_translate, parent, false);
                icHolderTmp = new translateHolder();
                icHolderTmp.llTranslate = convertView.findViewById(R.id.llTranslate);
                icHolderTmp.ivSystem = convertView.findViewById(R.id.ivSystem);
                icHolderTmp.spSystem = convertView.findViewById(R.id.spSystem);
                icHolderTmp.tvInput = convertView.findViewById(R.id.tvInput);
                icHolderTmp.spUser = convertView.findViewById(R.id.spUser);
                icHolderTmp.ivUser = convertView.findViewById(R.id.ivUser);
                convertView.setTag(icHolderTmp);
            } else {
                icHolderTmp = (translateHolder) convertView.getTag();
            }

            // User rows are right-aligned, with the wide 36dp spacer on the reply side and 12dp on
            // the user side; reply rows mirror this.
            if (itemData.belongto == 0) {
                icHolderTmp.ivSystem.setVisibility(View.INVISIBLE);
                icHolderTmp.ivUser.setVisibility(View.VISIBLE);
                icHolderTmp.llTranslate.setGravity(Gravity.RIGHT);
                icHolderTmp.spSystem.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp36), 0));
                icHolderTmp.spUser.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp12), 0));
                icHolderTmp.tvInput.setBackgroundResource(R.drawable.shape_useritem);
                if (itemData.inputtype == 1 || itemData.inputtype == 3) {

                    Drawable drawLeft = getResources().getDrawable(R.drawable.animation_sound_left);
                    drawLeft.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    icHolderTmp.tvInput.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    icHolderTmp.tvInput.setCompoundDrawables(null, null, drawLeft, null);
                    // The speaker drawable sits at the right (index 2) in user rows and at the
                    // left (index 0) in reply rows. selectDrawable(0) before stop parks the
                    // animation on its first frame when the row is not playing.
                    AnimationDrawable speak = (AnimationDrawable) icHolderTmp.tvInput.getCompoundDrawables()[2];
                    if (speak != null) {
                        if (itemData.showAnimate) {
                            speak.start();
                        } else {
                            speak.selectDrawable(0);
                            speak.stop();
                        }
                    }
                } else {

                    icHolderTmp.tvInput.setCompoundDrawables(null, null, null, null);
                }


                Glide.with(fanyi.this).load(R.drawable.ic_app_boy).into(icHolderTmp.ivSystem);
                Glide.with(fanyi.this).load(R.drawable.head_neutral).into(icHolderTmp.ivUser);

            } else {
                icHolderTmp.ivSystem.setVisibility(View.VISIBLE);
                icHolderTmp.ivUser.setVisibility(View.INVISIBLE);
                icHolderTmp.llTranslate.setGravity(Gravity.LEFT);
                icHolderTmp.spUser.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp36), 0));
                icHolderTmp.spSystem.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp12), 0));

                icHolderTmp.tvInput.setBackgroundResource(R.drawable.shape_systemitem);
                if (itemData.inputtype == 1 || itemData.inputtype == 3) {
                    Drawable drawLeft = getResources().getDrawable(R.drawable.animation_sound_right);
                    drawLeft.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    icHolderTmp.tvInput.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    icHolderTmp.tvInput.setCompoundDrawables(drawLeft, null, null, null);
                    AnimationDrawable speak = (AnimationDrawable) icHolderTmp.tvInput.getCompoundDrawables()[0];
                    if (speak != null) {
                        if (itemData.showAnimate) {
                            speak.start();
                        } else {
                            speak.selectDrawable(0);
                            speak.stop();
                        }
                    }
                } else {
                    icHolderTmp.tvInput.setCompoundDrawables(null, null, null, null);
                }



            }




            icHolderTmp.tvInput.setTextColor(getResources().getColor(R.color.colorLightBlack));


            if (itemData.inputtype == 0 || itemData.inputtype==3) {
                icHolderTmp.tvInput.setText( itemData.textContent);
            } else if (itemData.inputtype == 1) {
                // Adds one second and then floors: 2500 ms shows 3", 999 ms shows 1", and 1000 ms
                // shows 2".
                int soundSeconds = (itemData.soundtime+1000)/1000;
                String tmpStr = String.format(Locale.CHINESE,"%d\"",soundSeconds);
                icHolderTmp.tvInput.setText( tmpStr);

            } else if (itemData.inputtype == 2) {
                int impwidth = itemData.photobm.getWidth();
                int impheight = itemData.photobm.getHeight();

                // Scales photos to 400 px tall: a 1200x1600 image gives a ratio of 4 and a 300x400
                // background. Heights under 80 px (ratio < 0.2) keep their size, and heights from
                // 80 up to 400 are enlarged, for example 100 px to 400 px.
                double ratio = impheight / 400.0;
                if (ratio < 0.2) ratio = 1.0;
                Bitmap rbm = Bitmap.createScaledBitmap(itemData.photobm, (int) (impwidth / ratio), (int) (impheight / ratio), false);
                BitmapDrawable imgDrawable = new BitmapDrawable(getResources(), rbm);
                icHolderTmp.tvInput.setBackground(imgDrawable);
                icHolderTmp.tvInput.setText("");

            }

            return convertView;
        }


        public class translateHolder {
            public LinearLayout llTranslate;
            public ImageView ivSystem;
            public ImageView ivUser;
            public Space spSystem;
            public Space spUser;
            public TextView tvInput;
        }
    }

    public class SendClick implements View.OnClickListener {

        private SendClick() {
        }

        @Override
        public void onClick(View v) {
            String myTxt = m_edInput.getText().toString();

            if (myTxt.length() > 0) {
                // Line breaks become spaces so the request is a single line; "\r\n" is matched as
                // one unit and gives one space.
                myTxt = myTxt.replaceAll("(\r\n|\r|\n|\n\r)", " ");

                if (myTxt.trim().length() <= 0) return;
                m_act.PlayClick();


                boolean isEnglish = false;

                if(m_rgLanguage.getCheckedRadioButtonId() == R.id.rbEn){
                    isEnglish = true;
                }else if(m_rgLanguage.getCheckedRadioButtonId() == R.id.rbZH){
                    isEnglish = false;
                }else{
                    isEnglish = !MathTools.isHasChinese(myTxt);
                }

                if (m_rgMode.getCheckedRadioButtonId() == R.id.rbTranslate) {

                    if(isEnglish){
                        if(m_act.m_MicroInitOK){
                            new MicroTextTranslate(m_act.m_Micro_DICTKey, m_act.m_Micro_DICTRegion, 1, myTxt, new HttpTaskWordListener(myTxt, myTxt,false));
                        }else {
                            goServerTranslate("en", "zh", myTxt);
                        }
                    }else{
                        if(m_act.m_MicroInitOK){
                            new MicroTextTranslate(m_act.m_Micro_DICTKey, m_act.m_Micro_DICTRegion, 0, myTxt, new HttpTaskWordListener(myTxt,"", false));

                        }else {
                            goServerTranslate("zh","en", myTxt);
                        }
                    }
                }else{

                    if(isEnglish){
                        if(m_act.m_MicroInitOK){
                            new MicroTextTranslate(m_act.m_Micro_DICTKey, m_act.m_Micro_DICTRegion, 1, myTxt, new HttpTaskWordListener(myTxt, myTxt, true));
                        }else {
                            goServerChat("en", "en", myTxt,35);
                        }
                    }else{
                        goServerChat("zh", "zh", myTxt,35);
                    }
                }

                TranslateData newItem = new TranslateData();
                newItem.belongto = 0;
                newItem.inputtype = 0;
                // The edit box is read again, so the shown row keeps the original line breaks even
                // though the request got spaces.
                newItem.textContent = m_edInput.getText().toString();
                m_Datalist.add(newItem);
                m_edInput.setText("");
                m_translateAdapter.notifyDataSetChanged();
                MainApp.getInstance().showInitialDlg(m_act, 5);
            }
        }
    }

    public class RecordPermission implements BaseActivity.AndroidBasePermissionListener {

        @Override
        public void permissionResult(int Code, @NonNull int[] grantResults) {
            if (Code == 9) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    m_vInput.setTag(1);
                    m_vInput.setBackgroundResource(R.drawable.ic_send_keyboard);
                    m_edInput.setVisibility(View.GONE);
                    m_btSay.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(m_act, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();

                }
            }
        }
    }


    public class RecordClick implements View.OnTouchListener {

        private RecordClick() {
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    if (!m_act.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                        m_act.requestPermission(9, new RecordPermission(), Manifest.permission.RECORD_AUDIO);
                        return true;
                    }
                    // Any input language other than Chinese is handled as English
                    boolean isEnglish = m_rgLanguage.getCheckedRadioButtonId() != R.id.rbZH;

                    // Language and mode are captured at press time, so switching them while
                    // recording does not change where this clip goes.
                    boolean bTranslate = m_rgMode.getCheckedRadioButtonId() == R.id.rbTranslate;
                    startStamp = System.currentTimeMillis();
                    if (m_wavRecorder == null) {
                        m_wavRecorder = uyuAudioRecorder.getInstance();
                    }
                    final String randomFilestring = MathTools.getNumSmallLetter(8);
                    m_wavRecorder.createDefaultAudio(m_translateFilepath + randomFilestring, new uyuAudioRecorder.closeListener() {
                        @Override
                        public void onCompletefile() {
                            String srcFile = m_translateFilepath + randomFilestring + "_out.pcm";
                            String dstFile = m_translateFilepath + randomFilestring + ".wav";
                            AudioTools.makePCMFileToWAVFile(srcFile, dstFile, true);
                            // Measured after the WAV conversion, so the shown duration includes
                            // the conversion time as well as the press length.
                            int spanstamp = (int) (System.currentTimeMillis() - startStamp);

                            File checkFile = new File(dstFile);
                            if (!checkFile.exists()) return;

                            TranslateData newItem = new TranslateData();
                            newItem.belongto = 0;
                            newItem.inputtype = 1;
                            newItem.soundtime = spanstamp;
                            newItem.audioFile = dstFile;
                            // This runs on the recorder thread, so the list the adapter reads is
                            // changed on the UI thread.
                            m_act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    m_Datalist.add(newItem);
                                    m_translateAdapter.notifyDataSetChanged();
                                }
                            });

                            // Routing: translate mode uses MicrosoftVoiceTranslate in non-dialog
                            // mode, or the server upload. Chat mode with English uses
                            // MicrosoftVoiceTranslate in dialog mode (translate to Chinese, then
                            // chat on code 69). Chat mode with Chinese uses MicrosoftVoiceChat.
                            // Without the initialized helpers, chat mode uploads with
                            // goServerVoiceChat.
                            if (bTranslate) {

                                if(m_act.m_MicroInitOK)
                                     MicrosoftVoiceTranslate(isEnglish?1:0, 0, randomFilestring);
                                else
                                     goServerVoiceTranslate(isEnglish?1:0, randomFilestring);
                            } else {
                                if(m_act.m_MicroInitOK){
                                    if(isEnglish)
                                        MicrosoftVoiceTranslate(1, 1, randomFilestring);
                                    else
                                        MicrosoftVoiceChat(randomFilestring);

                                }else{
                                    goServerVoiceChat(isEnglish?1:0, randomFilestring);
                                }
                            }
                        }
                    });
                    m_wavRecorder.startRecord(null);

                }
                break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // No recorder means this press never started one, for example when it only
                    // triggered the permission request, so there is nothing to stop.
                    if (m_wavRecorder == null) return false;
                    try {
                        m_wavRecorder.stopRecord();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    // Clearing the field makes the next press fetch the recorder again through
                    // getInstance.
                    m_wavRecorder = null;
                    MainApp.getInstance().showInitialDlg(m_act, 5);
                }
                break;
            }
            return false;
        }
    }

    public class PhotoInputClick implements View.OnClickListener {

        private PhotoInputClick() {
        }

        @Override
        public void onClick(View v) {
            // The dialog is tagged 11, which InfordlgListener checks before acting.
            m_act.PlayClick();
            new InforDialog(m_act,"图片翻译","请获取图片",null,11,new InfordlgListener()).Show();
        }
    }

    public class InfordlgListener implements InforDialog.OnInfodlgListener{

        private InfordlgListener() {
        }

        @Override
        public void onResult(int checkmode, int objId, String recallStr) {
            if(objId==11) {
                if (checkmode == 1) {
                    if (m_act.hasPermission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        TakePhoto();
                    } else {
                        m_act.requestPermission(7, new CameraPermission(), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                } else if (checkmode == 0) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    photoPickerIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    startActivityForResult(photoPickerIntent, 4);
                }
            }
        }

        public class CameraPermission implements BaseActivity.AndroidBasePermissionListener {

            private CameraPermission() {
            }

            @Override
            public void permissionResult(int Code, @NonNull int[] grantResults) {
                if (Code == 7) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        TakePhoto();
                    } else {
                        Toast.makeText(m_act, "您拒绝了权限申请，可能无法打开相机拍照！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    public class ChangeInputClick implements View.OnClickListener {

        private ChangeInputClick() {
        }

        @Override
        public void onClick(View v) {
            int iStatus = (int) v.getTag();

            if (iStatus == 0) {
                if (!m_act.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                    m_act.requestPermission(9, new RecordPermission(), Manifest.permission.RECORD_AUDIO);
                    return;
                }
                v.setTag(1);
                v.setBackgroundResource(R.drawable.ic_send_keyboard);
                m_edInput.setVisibility(View.GONE);
                m_btSay.setVisibility(View.VISIBLE);
            } else {
                v.setTag(0);
                v.setBackgroundResource(R.drawable.ic_send_sound);
                m_btSay.setVisibility(View.GONE);
                m_edInput.setVisibility(View.VISIBLE);
            }
        }
    }

    public class DownloadPostExecuteListener implements FileDownloadTask.OnPostExecuteListener {
        private final String f_audiofilename;
        private final String f_textContent;

        public DownloadPostExecuteListener(String audiofile, String textContent) {
            f_audiofilename = audiofile;
            f_textContent = textContent;
        }

        @Override
        public void onPostProgress(Integer... a) {
        }

        @Override
        public void onPostResult(final String audioPath) {
            TranslateData newItem = new TranslateData();
            newItem.belongto = 1;
            newItem.textContent = f_textContent;
            if (new File(f_audiofilename).exists()) {
                newItem.inputtype = 3;
                newItem.audioFile = f_audiofilename;
            } else {
                newItem.inputtype = 0;
            }
            m_Datalist.add(newItem);
            PlayItemAudio(newItem);
        }

    }
}
