/*
 * Runs the startup screen: it checks connectivity, asks the server for app info or logs the device
 * in, then either offers an APK update or fetches advert images before opening the advert screen.
 * onCreate starts one HTTP request and keeps its nonce in m_httprandStr, and onFinish parses the
 * JSON reply and goes on only when the echoed nonce matches. A successful login leads either to
 * UpdateDialog, whose choice can start the APK download, progress polling and install path, or to
 * DownLoadAdvFile, which counts pending image downloads and calls finishLoading once they are all
 * done. Results such as the user ID, screen size and server parameters are written to static
 * fields of MainApp.
 */
package cn.lorrabex.app;


import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.userdata.UserInfo;
import cn.lorrabex.app.utilitis.AndroidDownloadManager;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.DialogTools;
import cn.lorrabex.app.utilitis.FileDownloadTask;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.ImageDownloadTask;
import cn.lorrabex.app.utilitis.MathTools;
import cn.lorrabex.app.utilitis.TipsDialog;
import cn.lorrabex.app.utilitis.UpdateDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements HttpAsyncTask.OnListenerEvent so the app-info and login requests report back to
 * onFinish and onCancel on this activity.
 */
public class SplashActivity extends AppCompatActivity implements HttpAsyncTask.OnListenerEvent {
    /**
     * Set in onCreate and read by finishLoading to keep the splash on screen for about three
     * seconds in total.
     */
    private long m_starttime;
    private boolean advdir_ok;
    /**
     * Advert downloads started and advert downloads finished; finishLoading is called when the
     * second count reaches the first.
     */
    private int m_advCount,m_loadadvCount;
    /**
     * The request nonce that the reply must echo at index 3, and the APK name taken from the login
     * reply for DownLoadApkFile.
     */
    private String m_httprandStr, m_apkFilename;
    private ProgressBar m_DownloadBar;
    private TextView m_ProgrssText;
    /**
     * Static, so the id returned by the download manager can be matched in
     * resDownloadListener.onSuccess and queried again by installApk.
     */
    private static long m_DLidApk;

    private Handler m_DLHandler;
    private AndroidDownloadManager apkDownloadManager;

    /**
     * Before Android 6 a connected active NetworkInfo is enough; from Android 6 the active network
     * must have both INTERNET and VALIDATED, so a network the system has not yet validated counts
     * as offline.
     */
    public static boolean networkConnected(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null) {
                    result = ni.isConnected() && (ni.getState() == NetworkInfo.State.CONNECTED);
                }
            } else {
                Network n = cm.getActiveNetwork();
                if (n != null) {
                    NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                    if (nc != null) {
                        result = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        m_starttime = System.currentTimeMillis();
        // The advs folder holds downloaded advert images; if it cannot be created, DownLoadAdvFile
        // skips all downloads.
        File tmpdir= new File(MainApp.m_Datapath + "/advs");
        advdir_ok=tmpdir.exists();
        if (!advdir_ok)
            advdir_ok=tmpdir.mkdirs();
        // Only one request goes out: new users get the app-info request with function id 91,
        // others log in directly, and both replies arrive in onFinish.
        if(networkConnected(getApplicationContext())) {
            MainApp.m_isConnected=true;
            if (MainApp.m_User.m_newuser) {
                HashMap<String, String> tskparas = new HashMap<>();
                HttpAsyncTask tsk = new HttpAsyncTask("https://api.example/v2/Serve/appinfo", 91, tskparas, this);
                // Kept before execution so onFinish can reject a reply whose echoed nonce differs.
                m_httprandStr = tsk.getNonce();
                tsk.executeOnExecutor(BaseFragment.SINGLE_TASK_EXECUTOR);
            } else {
                SendServerInfo();
            }
        }else {
            MainApp.m_isConnected=false;
            // Offline, no request is sent, so onFinish and finishLoading never run from here.
            DialogTools.ShowMsg(this, "提示", "请连接网络。", 0, true,null);
        }
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
            MainApp.m_Screenwidth=metrics.widthPixels;
            MainApp.m_Screenheight=metrics.heightPixels;
            MainApp.m_Screendensity=metrics.density;
        }else {
            // Fallback size when no WindowManager is available; m_Screendensity is left unchanged
            // in this case.
            MainApp.m_Screenwidth=720;
            MainApp.m_Screenheight=1280;
        }
        m_DownloadBar=findViewById(R.id.dlProgress);
        m_ProgrssText=findViewById(R.id.tvProgress);
        TextView tv=findViewById(R.id.tvCompany);
        tv.setText("示例软件工作室");
        tv=findViewById(R.id.tvCopyright);
        tv.setText("CopyRight©" + " 2020-2023 ICP备00000000号");
        if(MainApp.m_User.m_newuser){
            // New users get the bundled data folder from assets copied into the data path;
            // existing files are not overwritten.
            copyFilesFassets("data",MainApp.m_Datapath);
        }
    }
    /**
     * Recursive: a name whose list() result is empty is treated as a file and copied, otherwise
     * each child is copied. Returns true if at least one file somewhere below was written, false
     * on errors or when everything already existed.
     */
    public boolean copyFilesFassets(String oldPath, String newPath) { //将assets中的文件或目录复制到newPath
        boolean isok = false;
        try {
            String[] fileNames = getResources().getAssets().list(oldPath);//获取assets目录下的所有文件及目录名
            if (fileNames != null && fileNames.length > 0) {
                File file = new File(newPath);
                if (file.exists()||file.mkdirs()) {//目录存在或创建成功后，递归复制其中各项
                    for (String fileName : fileNames) {
                        if (copyFilesFassets(oldPath + "/" + fileName, newPath + "/" + fileName))
                            isok = true;
                    }
                }else
                    return false;
            } else {
                File file = new File(newPath);
                // An existing file is kept as is and reported as not copied.
                if(file.exists())
                    return false;
                try (InputStream is = getResources().getAssets().open(oldPath);//如果是文件
                     FileOutputStream fos = new FileOutputStream(file)) {
                    int len = -1;
                    byte[] buffer = new byte[1024];
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                } catch (IOException e) {
                    file.delete(); //不留下不完整的文件
                    // Rethrown so the outer catch logs it and the method returns false for this
                    // file.
                    throw e;
                }
                isok = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isok;
    }
    /**
     * Starts polling the download cursor every 200 ms and shows the progress bar and text.
     */
    private void startProgess() {
        m_DLHandler = new Handler();
        m_DLHandler.postDelayed(m_DLRefresh, 200);
        m_DownloadBar.setVisibility(View.VISIBLE);
        m_ProgrssText.setVisibility(View.VISIBLE);
    }
    /**
     * Each run reads every row of the download cursor, shows the percent or a failure text, and
     * reposts itself until a row reports 100 percent or failure, or the cursor is empty.
     */
    private final Runnable m_DLRefresh = new Runnable() {
        public void run() {
            boolean bOK = false;
            Cursor cursor = apkDownloadManager.getCursor();
            if (cursor.moveToFirst()) {
                do {
                    int totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int doneIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    long totalBytes = cursor.getLong(totalIndex);  // 未知时为 -1
                    // Example: 3,000,000 of 12,000,000 bytes gives 25; an unknown total of -1
                    // shows 0.
                    int percent = totalBytes > 0 ? (int) (cursor.getLong(doneIndex) * 100 / totalBytes) : 0;
                    m_DownloadBar.setProgress(percent);
                    String msg = String.format(Locale.CHINESE, "进度：%d%%", percent);
                    boolean bFailed = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED;
                    m_ProgrssText.setText(bFailed ? "下载失败" : msg);
                    if (percent == 100 || bFailed) { //完成或失败后不再查询
                        bOK = true;
                    }
                    // With several rows, the last row's text is what remains shown.
                    if (cursor.isLast())
                        break;
                    cursor.moveToNext();
                } while (true);

            } else { //下载未能开始或已被移除
                m_ProgrssText.setText("下载失败");
                bOK = true;
            }
            cursor.close();
            // Not reposted once finished, so polling also ends on failure or a missing download.
            if (!bOK)
                m_DLHandler.postDelayed(this, 200);
        }
    };
    //根据下载ID查询已下载完成的APK文件
    public File queryDownloadedApk(long downLoad_id) {
        // Returns the local file of the given download only if the system reports it as
        // successful; a missing service, an id of -1, no matching row or an empty URI give null.
        File targetApkFile = null;
        DownloadManager downloader = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloader != null && downLoad_id != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downLoad_id);
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor cur = downloader.query(query);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    int uriIndex = cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    if (uriIndex >= 0) {
                        String uriString = cur.getString(uriIndex);
                        if (!TextUtils.isEmpty(uriString)) {
                            // Throws if the local URI has no path part.
                            targetApkFile = new File(Objects.requireNonNull(Uri.parse(uriString).getPath()));
                        }
                    }
                }
                cur.close();
            }
        }
        return targetApkFile;
    }
    /**
     * Builds a signed download URL for the APK named in the login reply, starts the system
     * download and begins progress polling.
     */
    private void DownLoadApkFile(){
        File tmp = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), m_apkFilename);
        // A previous copy with the same name is removed first so the download does not land beside
        // an old file.
        if (tmp.exists()) {
            tmp.delete();
        }
        String srcuri ="https://api.example/v2/Ufiles/download";
        String nonce=MathTools.getNumSmallLetter(6);
        HashMap<String, String> paras = new HashMap<>();
        paras.put("appid",MainApp.m_AppID);
        paras.put("userid",String.valueOf(MainApp.m_User.m_UserID));
        paras.put("filename",m_apkFilename);
        paras.put("nonce",nonce);
        paras.put("appversion",MainApp.m_AppVersion);
        paras.put("api", "2");
        // Unix time in seconds, sent with the nonce as part of the signed parameters.
        int timestamp= (int)(System.currentTimeMillis()/1000);
        paras.put("time", String.valueOf(timestamp));
        paras.put("funcid",String.valueOf(97));
        String signal="";
        try {
            // If signing throws, the empty suffix leaves the bare URL.
            signal=MathTools.Signal(paras,1);
        }catch (Exception e) {
            e.printStackTrace();
        }
        srcuri=srcuri + signal;
        apkDownloadManager = new AndroidDownloadManager(this,srcuri ,m_apkFilename);
        apkDownloadManager.setListener(new resDownloadListener());
        // The returned id is what onSuccess compares against to start installation.
        m_DLidApk = apkDownloadManager.download();
        startProgess();
    }
    /**
     * Records every advert from the server list and downloads the images not yet stored, then
     * moves on via finishLoading.
     */
    private void DownLoadAdvFile(JSONArray adsDayList){
        // Nothing to download, so the splash ends at once through finishLoading.
        if(!advdir_ok||adsDayList==null||adsDayList.length()<=0) {
            finishLoading();
            return;
        }
        m_advCount=0;
        m_loadadvCount=0;
        if(MainApp.m_User.advList==null)
            MainApp.m_User.advList=new ArrayList<>();
        for(int i=0;i<adsDayList.length();i++){
            // Each entry is an array of image name, link, advert type, open type and image URL,
            // read with defaults when a slot is missing.
            JSONArray adDays=adsDayList.optJSONArray(i);
            String l_advertimg =adDays.optString(0,"");
            String l_advertlink =adDays.optString(1,"");
            int l_advtype=adDays.optInt(2,0);
            int l_opentype=adDays.optInt(3,0);
            String l_advimgurl =adDays.optString(4,"");
            UserInfo.advInfo newadv=new UserInfo.advInfo();
            newadv.advertimg=l_advertimg;
            newadv.advertlink=l_advertlink;
            newadv.advtype=l_advtype;
            newadv.opentype=l_opentype;
            newadv.advimgurl=l_advimgurl;
            // Added to the list even when its image is not downloaded below.
            MainApp.m_User.advList.add(newadv);
            // A URL of two characters or fewer is taken as no image.
            if(l_advimgurl.length()<=2)
                continue;
            String l_gifname=MainApp.m_Datapath+"/advs/"+l_advertimg;
            File l_imgFile = new File(l_gifname);
            // The target path is canonicalised; a name such as "../x" that leaves the advs folder
            // is skipped.
            if(!isInsideDir(new File(MainApp.m_Datapath + "/advs"), l_imgFile))
                continue;
            // Download only when the file is missing, is not a regular file or is empty.
            boolean bDownLoad=(!l_imgFile.exists()||!l_imgFile.isFile()||l_imgFile.length()<=0);
            if(!bDownLoad)
                continue;
            m_advCount++;
            // Type 2 goes through FileDownloadTask; every other type goes through
            // ImageDownloadTask, both writing to the same target path.
            if (newadv.advtype == 2) { //downloadgif
                FileDownloadTask task=new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener(){
                    @Override
                    public void onPostProgress(Integer... values){ }
                    @Override
                    public void onPostResult(String FileName){
                        // Counted on every result, so each started download must report back once
                        // for finishLoading to run.
                        m_loadadvCount++;
                        if(m_loadadvCount>=m_advCount)
                            finishLoading();
                    }
                });
                task.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR, l_advimgurl, l_gifname);
            } else {
                ImageDownloadTask task=new ImageDownloadTask(new ImageDownloadTask.OnPostExecuteListener(){
                    @Override
                    public void onPostResult(Bitmap bmp){
                        m_loadadvCount++;
                        if(m_loadadvCount>=m_advCount)
                            finishLoading();
                    }
                });
                task.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR, l_advimgurl, l_gifname);
            }
        }
        // When no download was started, both counts are zero and loading ends here.
        if(m_loadadvCount>=m_advCount)
            finishLoading();
    }
    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as advs2 from passing as inside advs; an
            // IOException counts as outside.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Sends the login request with function id 1, asking for adverts; the device ID is stored in
     * MainApp before sending.
     */
    private void SendServerInfo(){
        MainApp.m_DeviceID = MathTools.getDeviceID(getApplicationContext());
        HashMap<String, String> tskparas = new HashMap<>();
        tskparas.put("marketid", "D");
        tskparas.put("mobileinfo", MathTools.getMobileInfo());
        tskparas.put("deviceid", MainApp.m_DeviceID);
        tskparas.put("advs","1");
        HttpAsyncTask tsk=new HttpAsyncTask("https://api.example/v2/Serve/userlogin2",1,tskparas,this);
        m_httprandStr=tsk.getNonce();
        tsk.executeOnExecutor(BaseFragment.SINGLE_TASK_EXECUTOR);
    }
    /**
     * Hides the progress widgets and opens the system installer for the APK, picking the URI form
     * by Android version.
     */
    private void installApk(String apkPath) {
        m_DownloadBar.setVisibility(View.INVISIBLE);
        m_ProgrssText.setVisibility(View.INVISIBLE);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri=null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before Android 6 the manager's own URI is used.
            uri = apkDownloadManager.getUri();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // On Android 6 a file URI is built from the successful download's local path.
            uri =  Uri.fromFile(queryDownloadedApk(m_DLidApk));
        }else{
            File apk = new File(apkPath);
            if (apk.exists()) {
                // From Android 7 a FileProvider content URI is required, and the grant flags let
                // the installer read it; if the file is missing, uri stays null and nothing is
                // launched.
                uri = FileProvider.getUriForFile(this, "cn.lorrabex.app.fileProvider", apk);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            }
        }
        if(uri!=null) {
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            startActivity(intent);
            // One second after the installer starts, this app's process ends.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 1000);
        }
    }
    /**
     * Callback used by UpdateDialog; true means the user chose to download and install.
     */
    public interface Dialoglisten{
        void refreshOwnerAct(boolean bResult);
    }

    /**
     * Opens the advert screen after a minimum splash time, but only for a logged-in user with
     * login type 0 and a positive ID; otherwise a toast is shown and the splash stays.
     */
    private void finishLoading(){
        if(MainApp.m_User.m_loginType!=0||MainApp.m_User.m_UserID<=0) {
            Toast.makeText(SplashActivity.this, "服务器正忙，请您稍后再试。", Toast.LENGTH_LONG).show();
            return;
        }
        long looptime=System.currentTimeMillis()-m_starttime;
        // Example: after 1,200 ms the wait is 1,800 ms; after 3,500 ms it is -500 and becomes 0. A
        // value above 3,000 means elapsed time was negative and also becomes 0.
        looptime=3000-looptime;
        if(looptime<=0||looptime>3000)
            looptime=0;
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int maxlogintimes=0;
                // Without a LogTimes parameter the threshold stays 0, so the login count check
                // always passes.
                if(MainApp.m_User.paraList.containsKey("LogTimes")){
                    String tmpstr=  MainApp.m_User.paraList.get("LogTimes");
                    if(tmpstr!=null)
                        maxlogintimes= Integer.parseInt(tmpstr);
                }
                SplashActivity.this.finish();
                Intent intent=new Intent(SplashActivity.this, Advert.class);
                // hasadv is 1 only outside check mode, for an existing user whose login count has
                // reached LogTimes and who has at least one advert.
                if(!MainApp.m_ifcheck&&!MainApp.m_User.m_newuser&&
                    MainApp.m_User.Logintimes>=maxlogintimes&&
                    MainApp.m_User.advList!=null&&MainApp.m_User.advList.size()>0)
                    intent.putExtra("hasadv", 1);
                else
                    intent.putExtra("hasadv", 0);
                startActivity(intent);
            }
        }, looptime);
    }

    @Override
    public void onBegin(String tag) {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the pending progress refresh so it does not keep running after the activity
        // stops.
        if(m_DLHandler!=null)
            m_DLHandler.removeCallbacks(m_DLRefresh);
    }

    @Override
    public void onUpdate(String tag,int reqcount, int progress) {
    }

    /**
     * Reply layout: login type at 0, message at 1, function id at 2, echoed nonce at 3 and payload
     * at 4; any failed check shows a toast and stops.
     */
    @Override
    public void onFinish(HttpAsyncTask tsk,HttpAsyncTask.HttpRetData retdata) {
        if (TextUtils.isEmpty(retdata.content)) {
            Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
            return;
        }
        JSONArray jdata = null;
        try {
            jdata = new JSONArray(retdata.content);
        } catch (JSONException e) {
            Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }
        // Stored before the check so finishLoading also sees a nonzero login type.
        MainApp.m_User.m_loginType = jdata.optInt(0, -1);
        if (MainApp.m_User.m_loginType != 0 ) {
            Toast.makeText(this, jdata.optString(1,""), Toast.LENGTH_LONG).show();
            return;
        }
        int l_funID = jdata.optInt(2, 0);
        String randstr=jdata.optString(3,"");
        // A reply whose nonce differs from the one sent is rejected.
        if(!randstr.equals(m_httprandStr)){
            Toast.makeText(this, "服务器返回校验错误", Toast.LENGTH_LONG).show();
            return;
        }
        boolean ifcheck;
        if (l_funID == 1) {
            // Login payload: user ID, login count, update type, APK name, update text, check flag,
            // advert list at 6, parameters at 7 and two app IDs at 9 and 10.
            JSONArray arrdata=jdata.optJSONArray(4);
            int l_userid = arrdata.optInt(0, 0);
            int l_loginTimes = arrdata.optInt(1, 0);
            int upDateType = arrdata.optInt(2, 0);
            String apkFilename = arrdata.optString(3, "");
            String Updatecotent=arrdata.optString(4,"");
            int iChkFlag = arrdata.optInt(5, 0);
            final JSONArray advarr = arrdata.optJSONArray(6);
            JSONArray paraarr = arrdata.optJSONArray(7);
            MainApp.m_wxAppID=arrdata.optString(9,"");
            MainApp.m_aliAppID=arrdata.optString(10,"");
            if (l_userid <= 0) {
                Toast.makeText(this, "用户ID出错，请退出后重试。", Toast.LENGTH_LONG).show();
                return;
            }
            // A different server ID is accepted only when no user ID is stored yet; a stored
            // positive ID that disagrees is an error.
            if (MainApp.m_User.m_UserID != l_userid) {
                if (MainApp.m_User.m_UserID > 0) {
                    Toast.makeText(this, "用户ID出错，请退出后重试。", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    MainApp.m_User.setID(this, l_userid);
                }
            }
            // Checked again after setID so a zero ID never reaches the later steps.
            if (MainApp.m_User.m_UserID == 0) {
                Toast.makeText(this, "服务器忙，请退出后重试。", Toast.LENGTH_LONG).show();
                return;
            }
            MainApp.m_User.Logintimes = l_loginTimes;
            m_apkFilename = apkFilename;
            ifcheck=(iChkFlag>0);
            MainApp.m_ifcheck=ifcheck;
            // Parameter slots 0, 2 and 3 become AdvTime, LogTimes and FreeCount, with defaults of
            // 3, 50 and 10.
            if(paraarr!=null){
                MainApp.m_User.paraList.put("AdvTime",paraarr.optString(0,"3"));
                MainApp.m_User.paraList.put("LogTimes",paraarr.optString(2,"50"));
                MainApp.m_User.paraList.put("FreeCount",paraarr.optString(3,"10"));
            }
            if (MainApp.m_User.m_loginType == 0) {
                // An update type above 0 shows the dialog; declining with type 2 closes the
                // activity, other types go on to adverts.
                if (upDateType > 0) {
                    UpdateDialog dlg = new UpdateDialog(this, Updatecotent, upDateType, new Dialoglisten() {
                        @Override
                        public void refreshOwnerAct(boolean bResult) {
                            if (bResult) {  //download and install
                                DownLoadApkFile();
                            } else {
                                if (upDateType == 2) {
                                    finish(); //stop application
                                } else {
                                    DownLoadAdvFile(advarr);
                                }
                            }
                        }
                    });
                    dlg.Show();
                }else
                    DownLoadAdvFile(advarr);
            } else {
                finishLoading();
            }
        }else if(l_funID== 91){
            JSONArray arrdata=jdata.optJSONArray(4);
            // Function 91 (app info for new users) carries a tip text at payload[0][0].
            String tipmsg=arrdata.optJSONArray(0).optString(0);
            TipsDialog dlg=new TipsDialog(this, tipmsg, new TipsDialog.OnTipsdlgListener() {
                @Override
                public void onResult(int iResult) {
                    // Accepting the tip sends the login request; any other result exits the app.
                    if(iResult==1)
                        SendServerInfo();
                    else
                        MainApp.exitApp();
                }
            });
            dlg.Show();
        }else{
            Toast.makeText(this, "获取服务器状态失败。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCancel(String tag) {
        Toast.makeText(this, "服务器通信已取消", Toast.LENGTH_LONG).show();
    }

    /**
     * Listens for the APK download; only onSuccess has behaviour.
     */
    public class resDownloadListener implements AndroidDownloadManager.AndroidDownloadManagerListener {

        private resDownloadListener() {
        }

        @Override
        public void onPrepare() {

        }

        @Override
        public void onSuccess(final String path, long id) {
            // Ignores completions of any download other than the stored APK id.
            if (id==m_DLidApk) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android 8 the app needs permission to install packages; without it, a
                    // permission activity is opened first.
                    if (!getPackageManager().canRequestPackageInstalls()) {
                        // The static listener is set before the activity starts so it can report
                        // the result back here.
                        AndroidOPermissionActivity.sListener = new AndroidOPermissionActivity.AndroidOInstallPermissionListener() {
                            @Override
                            public void permissionSuccess() {
                                installApk(path);
                            }
                            @Override
                            public void permissionFail() {
                                Toast.makeText(SplashActivity.this, "授权失败，无法使用应用。", Toast.LENGTH_SHORT).show();
                                MainApp.exitApp();
                            }
                        };
                        Intent intent = new Intent(SplashActivity.this, AndroidOPermissionActivity.class);
                        startActivity(intent);
                    } else {
                        installApk(path);
                    }
                }else{
                    installApk(path);
                }
        }
        }

        @Override
        public void onFailed(Throwable e) {

        }
    }
}
