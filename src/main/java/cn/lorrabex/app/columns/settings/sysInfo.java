/*
 * Settings screen fragment that connects each settings row to its action (clear cache, log out,
 * exit, account recovery lookup, app update, sound settings) and runs the in-app update flow. An
 * update starts with a max-version request; its result arrives in doAPIResult, which starts an
 * AndroidDownloadManager download and a Handler loop that polls progress into the bar and text.
 * When updateDownloadListener reports success, the unknown-sources install right is checked,
 * requested with code 2 or through the settings screen with code 3, and installApk hands the
 * package to the system installer. m_updateDownloadManager, m_DLidApk and m_DLfile carry state
 * between these steps, so the download must be started before the refresh loop or installApk uses
 * them.
 */
package cn.lorrabex.app.columns.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.login.LoginDialog;
import cn.lorrabex.app.utilitis.AndroidDownloadManager;
import cn.lorrabex.app.utilitis.BaseActivity;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.InforDialog;
import cn.lorrabex.app.utilitis.MathTools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class sysInfo extends BaseFragment
{

    /**
     * Progress bar and text stay hidden until startProgess shows them and are hidden again by
     * installApk.
     */
    private ProgressBar m_DownloadBar;
    private TextView m_ProgrssText;

    private Handler m_DLHandler;
    /**
     * Id returned by the update download; onSuccess ignores completions with any other id, and the
     * Android 6 install path looks the file up by it. Being static, it is shared by all instances
     * of this fragment.
     */
    private static long m_DLidApk;
    private String m_DLfile;    // 已下载完成、等待安装权限的安装包
    private AndroidDownloadManager m_updateDownloadManager;

    /**
     * Polls the update download's cursor and shows its percentage, re-posting itself every 200 ms
     * until some row reaches 100%.
     */
    private final Runnable m_DLRefresh = new Runnable()
    {
        @Override
        public void run()
        {
            // keep polling until a download row reports 100%
            boolean success = false;

            Cursor cursor = m_updateDownloadManager.getCursor();
            if ( cursor.moveToFirst())
            {
                while (true)
                {
                    int total_sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int bytes_so_farIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    // An unknown total gives 0% instead of dividing by a non-positive size.
                    long allSize = cursor.getLong(total_sizeIndex);  // 未知时为 -1
                    long bytes_so_far = cursor.getLong(bytes_so_farIndex);
                    // Example: 512 of 2048 bytes gives 512*100/2048 = 25. The multiply comes
                    // before the divide so integer division does not round every partial value
                    // down to 0.
                    int perInInteger = (int) (allSize > 0 ? bytes_so_far * 100 / allSize : 0);

                    m_DownloadBar.setProgress(perInInteger);

                    String msg = String.format(Locale.CHINESE, "进度：%d%%", perInInteger);
                    m_ProgrssText.setText(msg);
                    // Any single row at 100% ends the polling after this pass; the text shows the
                    // last row read.
                    if (perInInteger == 100)
                        success = true;

                    if (cursor.isLast())
                    {
                        break;
                    }
                    cursor.moveToNext();
                }
            }
            // The cursor is closed on every pass, including when it has no rows.
            cursor.close();
            if (!success)
            {
                m_DLHandler.postDelayed(this, 200);
            }
        }
    };

    // With the install right given, a finished download waiting for it is installed; otherwise
    // the newest version is asked for.
    private void installRightGiven()
    {
        // m_DLfile is set only in onSuccess when the download finished before the right was
        // granted; otherwise the update flow starts from the version check.
        if (m_DLfile != null)
            installApk(m_DLfile);
        else
            getMaxversion();
    }

    /**
     * Sends request 90 with no parameters on the shared executor; the reply is handled in
     * doAPIResult under return code 90.
     */
    private void getMaxversion()
    {
        String HTTP_URL = "https://app.kids-media.example/v2/Ufiles/maxversion";
        HashMap<String, String> params = new HashMap<>();

        HttpAsyncTask asynctask = new HttpAsyncTask(HTTP_URL, 90, params, m_act);
        asynctask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
    }

    /**
     * Receives the outcome of requestPermission calls made with code 2; other codes are ignored.
     */
    public class InstallPermissionListener implements BaseActivity.AndroidBasePermissionListener
    {
        @Override
        public void permissionResult(int requestCode, @NonNull int[] grantResults)
        {
            if (requestCode == 2)
            {
                // A denial or an empty result, as when the request is interrupted, falls back to
                // the dialog that points to the system settings.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    installRightGiven();

                else
                    showDialog();
            }
        }
    }

    private AlertDialog mAlertDialog;

    /**
     * Explains why installing from unknown sources is needed and offers to open the system page
     * for this package.
     */
    private void showDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_act);
        builder.setTitle(R.string.app_name);
        builder.setMessage("为了正常升级APP，请点击设置按钮，允许安装未知来源应用，本功能仅限用于本APP版本更新。");

        builder.setPositiveButton("设置", new DialogInterface.OnClickListener()
        {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
                // Request code 3 ties the settings screen's return to onActivityResult, which
                // re-checks through installRightGiven.
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + m_act.getPackageName()));
                startActivityForResult(intent, 3);
                mAlertDialog.dismiss();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
                Toast.makeText(m_act, "您拒绝了权限申请，无法下载更新。", Toast.LENGTH_SHORT).show();
                mAlertDialog.dismiss();
            }
        });

        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    private void startProgess()
    {
        // A new Handler is made each time an update starts; onDestroy removes the pending refresh
        // from the latest one.
        m_DLHandler = new Handler();
        m_DLHandler.postDelayed(m_DLRefresh, 100);
        m_DownloadBar.setVisibility(View.VISIBLE);
        m_ProgrssText.setVisibility(View.VISIBLE);
    }


    /**
     * One listener serves every settings row and branches on the clicked view's id.
     */
    public class llClick implements View.OnClickListener
    {
        private llClick() {}

        @Override
        public void onClick(View v)
        {
            // The click sound plays for every row before the id is checked.
            m_act.PlayClick();

            int id = v.getId();
            InforDialog dlg;

            if (id == R.id.llLogout)
            {
                // Dialog code 6 is resolved in InfordlgListener.onResult, which clears the saved
                // data and exits.
                dlg = new InforDialog(m_act, "注销后，您将退出App，您将在本应用的所有个人登录信息、学习记录、购买记录将会被清除，" +
                        "但应用不会从您的手机中删除。下次登录时系统将会把您作为全新的用户。", "确定要注销吗？",
                        null, 6, new InfordlgListener());
                dlg.Show();
            }

            if (id == R.id.llExit)
                MainApp.exitApp();

            if (id == R.id.llClearCache)
            {
                // Dialog code 10 is resolved in InfordlgListener.onResult, which deletes the cache
                // folders.
                dlg = new InforDialog(m_act, "清除缓存后，再进行学习将重新下载资料，需要消耗一定的网络流量。",
                        "确定要清除吗？", null, 10, new InfordlgListener());
                dlg.Show();
            }

            if (id == R.id.llFindBackUser)
            {
                // Request 94 is used only when m_ifcheck is set and the current book is not
                // activated, otherwise 92; both replies open a LoginDialog in doAPIResult.
                int apino = 92;
                if (MainApp.m_ifcheck && !MainApp.m_Book.m_actived)
                    apino = 94;

                String HTTP_URL = "https://app.kids-media.example/v2/Serve/appinfo";
                HashMap<String, String> params = new HashMap<>();

                HttpAsyncTask asynctask = new HttpAsyncTask(HTTP_URL, apino, params, m_act);
                asynctask.executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
            }

            if (id == R.id.llUpdate)
            {
                new AlertDialog.Builder(m_act)
                        .setTitle("更新App")
                        .setMessage("请选择安装包下载方式。")
                        .setPositiveButton("本地下载", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Before Android 8 there is no per-app unknown-sources right, so
                                // the version check starts at once.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                {
                                    PackageManager packageManager = m_act.getPackageManager();
                                    //判断是否开启权限
                                    boolean haveInstallPermission = packageManager.canRequestPackageInstalls();
                                    // Without the right, code 2 is requested and
                                    // InstallPermissionListener continues the flow.
                                    if (!haveInstallPermission)
                                        m_act.requestPermission(2, new InstallPermissionListener(), Manifest.permission.REQUEST_INSTALL_PACKAGES);
                                    else
                                        getMaxversion();
                                }
                                else
                                    getMaxversion();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("浏览器下载", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The browser path skips the version check: a signed query built
                                // from these parameters is appended to the download address and
                                // opened in an external viewer.
                                String nonString = MathTools.getNumSmallLetter(6);
                                HashMap<String, String> params = new HashMap<>();
                                params.put("innerversion", "10000100");
                                params.put("appid", MainApp.m_AppID);
                                params.put("userid", String.valueOf(MainApp.m_User.m_UserID));
                                params.put("appversion", MainApp.m_AppVersion);
                                params.put("funcid", String.valueOf(97));
                                params.put("nonce", nonString);

                                String kcURL = "";
                                try
                                {
                                    // If signing throws, kcURL stays empty and the address is
                                    // opened without a query string.
                                    kcURL = MathTools.Signal(params, 1);
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                                Uri uri = Uri.parse("https://app.kids-media.example/Ufiles/downloadmax" + kcURL);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        })
                        .show();
            }

            if (id == R.id.llSoundSetting)
                m_act.m_navController.navigate(R.id.id_SoundSetting);

        }

        public class InfordlgListener implements InforDialog.OnInfodlgListener
        {
            private InfordlgListener() {}

            /**
             * iBtnok 1 means the confirming button; any other value leaves everything unchanged.
             */
            @Override
            public void onResult(int iBtnok, int iCode, String str)
            {
                if (iCode == 6)
                {
                    if (iBtnok == 1)
                    {
                        SharedPreferences userFilesp = m_act.getApplicationContext().getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
                        SharedPreferences.Editor fileEditor = userFilesp.edit();
                        // Every key in the "KCKSFiles" preferences is removed, not just the login
                        // entries.
                        fileEditor.clear();
                        fileEditor.apply();

                        // apply() writes to disk in the background; the exit is posted 500 ms
                        // later instead of being called at once.
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                MainApp.exitApp();
                            }
                        };
                        handler.postDelayed(runnable, 500);
                    }
                }
                else if (iCode == 10)
                {
                    if (iBtnok == 1)
                    {
                        // Only the current book's folder is deleted, along with four shared
                        // folders under the data path.
                        MathTools.deleteDir(MainApp.m_Datapath + "/book" + MainApp.m_Book.m_BookID);
                        MathTools.deleteDir(MainApp.m_Datapath + "/app");
                        MathTools.deleteDir(MainApp.m_Datapath + "/dicttemp");
                        MathTools.deleteDir(MainApp.m_Datapath + "/usertemp");
                        MathTools.deleteDir(MainApp.m_Datapath + "/videocache");
                    }
                }
            }
        }
    }

    /**
     * Bridges download events to the install step; preparation and failure are ignored, so a
     * failed download leaves the progress loop running.
     */
    public class updateDownloadListener implements AndroidDownloadManager.AndroidDownloadManagerListener
    {
        private updateDownloadListener() {}

        @Override
        public void onPrepare(){}

        @Override
        public void onSuccess(String filePath, long in_downLoadID)
        {
            // Completions of other downloads sharing the system manager are ignored by comparing
            // ids.
            if (in_downLoadID == m_DLidApk)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    PackageManager packageManager = m_act.getPackageManager();
                    //判断是否开启权限
                    boolean haveInstallPermission = packageManager.canRequestPackageInstalls();
                    if (!haveInstallPermission)
                    {
                        // The path is kept so installRightGiven can install it once the right
                        // arrives through code 2 or code 3.
                        m_DLfile = filePath;
                        m_act.requestPermission(2, new InstallPermissionListener(), Manifest.permission.REQUEST_INSTALL_PACKAGES);
                    }
                    else
                        installApk(filePath);
                }
                else
                    installApk(filePath);
            }
        }

        @Override
        public void onFailed(Throwable e){}
    }

    /**
     * Builds an ACTION_VIEW intent whose URI form depends on the Android version, starts the
     * installer, then ends this process after one second.
     */
    private void installApk(String filePath)
    {
        m_DownloadBar.setVisibility(View.INVISIBLE);
        m_ProgrssText.setVisibility(View.INVISIBLE);

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);

        Uri contentUri;
        // Below Android 6 the manager's own URI is used; on Android 6 a file URI comes from the
        // completed download's local path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            contentUri = m_updateDownloadManager.getUri();
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            contentUri = Uri.fromFile(queryDownloadedApk(m_DLidApk));
        else
        {
            // From Android 7 on, the file is shared through the FileProvider authority with read
            // grants; a missing file leaves contentUri null and nothing is started.
            File apkFile = new File(filePath);
            if (apkFile.exists())
            {
                contentUri = FileProvider.getUriForFile(m_act, "cn.lorrabex.app.fileProvider", apkFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            }
            else
                contentUri = null;
        }
        if (contentUri != null)
        {
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            startActivity(intent);
            Handler handler = new Handler();
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // The process is killed one second after the installer opens, so the running
                    // app does not stay in use during the upgrade.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Returns the local file of a download only if it finished successfully; null for no service,
     * an id of -1, a null cursor, no matching row, or an empty local URI.
     */
    public File queryDownloadedApk(long downloadId)
    {
        DownloadManager downloadManager = (DownloadManager) m_act.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null || downloadId == -1)
            return null;

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
        Cursor cur = downloadManager.query(query);
        if (cur == null)
            return null;

        File realFile = null;
        if (cur.moveToFirst())
        {
            int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            if (columnIndex >= 0)
            {
                String uriString = cur.getString(columnIndex);
                if (!TextUtils.isEmpty(uriString))
                {
                    // COLUMN_LOCAL_URI holds a URI string, so its path part is taken instead of
                    // using the string as a path.
                    realFile = new File(Uri.parse(uriString).getPath());
                }
            }
        }
        cur.close();
        return realFile;
    }

    @Override
    public void doAPIResult(int iReturnCode, String strMsg, JSONArray da, String sz_errMsg, byte[] szBuf)
    {
        // Reply to request 90: the first row holds the server's version code at index 0 and the
        // package name at index 1.
        if (iReturnCode == 90)
        {
            JSONArray versionInfo = da.optJSONArray(0);
            int versionCode = versionInfo.optInt(0, 0);
            String name = versionInfo.optString(1, "");
            // An update is downloaded only when the code is above 10000100 and the name has more
            // than three characters; else the user is told the app is current.
            if ((versionCode > Integer.parseInt("10000100")) && (name.length() > 3))
            {

                // The file name is the local time as yyyyMMdd_HHmmss plus ".apk", placed in the
                // app's external Downloads folder; an existing file of that name is deleted first.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                String fileName = dateFormat.format(new Date());
                fileName += ".apk";

                File dir = m_act.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File localfile = new File(dir, fileName);
                if (localfile.exists())
                    localfile.delete();

                String nonString = MathTools.getNumSmallLetter(6);
                HashMap<String, String> params = new HashMap<>();
                params.put("appid", MainApp.m_AppID);
                params.put("userid", String.valueOf(MainApp.m_User.m_UserID));
                params.put("filename", name);
                params.put("nonce", nonString);
                params.put("appversion", MainApp.m_AppVersion);
                params.put("api", "2");
                // Time is sent in whole seconds since the epoch.
                params.put("time", String.valueOf((int) (System.currentTimeMillis() / 1000)));
                params.put("funcid", String.valueOf(97));

                String kcURL = "";
                try
                {
                    // A signing failure leaves kcURL empty and the download address is used
                    // without a query string.
                    kcURL = MathTools.Signal(params, 1);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                m_updateDownloadManager = new AndroidDownloadManager(m_act,
                        "https://app.kids-media.example/v2/Ufiles/download" + kcURL, fileName);

                // The listener is set before download() so the completion can reach onSuccess, and
                // the returned id is stored before polling starts because onSuccess compares
                // against it.
                m_updateDownloadManager.setListener(new updateDownloadListener());
                m_DLidApk = m_updateDownloadManager.download();
                startProgess();
            }
            else
            {
                Toast.makeText(m_act, "您的应用已经是最新版本。", Toast.LENGTH_SHORT).show();
            }
        }

        // Replies 92 and 94 both pass the first string of the first row to LoginDialog; the flag
        // is true only for 92.
        if ( (iReturnCode == 92) || (iReturnCode == 94) )
        {
            String loginInfo = da.optJSONArray(0).optString(0);
            LoginDialog logindlg = new LoginDialog(m_act, loginInfo, iReturnCode == 92);
            logindlg.Show();
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode,  @Nullable  Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 returns from the unknown-sources settings page opened by showDialog; any result
        // other than RESULT_OK ends the update with a message.
        if (requestCode == 3)
        {
            if (resultCode == Activity.RESULT_OK)
                installRightGiven();
            else
                Toast.makeText(m_act, "获取权限失败，无法更新。", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setNavPara("SYSInfo", R.layout.fragment_sysinfo);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The handler exists only after an update has started; removing the callback stops the
        // polling once the fragment is destroyed.
        if (m_DLHandler != null)
            m_DLHandler.removeCallbacks(m_DLRefresh);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Rows are looked up in vroot, which the base class fills from the layout set in
        // onCreateView.
        LinearLayout llClearCache = vroot.findViewById(R.id.llClearCache);
        LinearLayout llLogout = vroot.findViewById(R.id.llLogout);
        LinearLayout llExit = vroot.findViewById(R.id.llExit);
        LinearLayout llFindBackUser = vroot.findViewById(R.id.llFindBackUser);
        LinearLayout llUpdate = vroot.findViewById(R.id.llUpdate);
        LinearLayout llSoundSetting = vroot.findViewById(R.id.llSoundSetting);

        m_DownloadBar = vroot.findViewById(R.id.dlProgress);
        m_ProgrssText = vroot.findViewById(R.id.tvProgress);

        llClick onClick = new llClick();
        llClearCache.setOnClickListener(onClick);
        llLogout.setOnClickListener(onClick);
        llFindBackUser.setOnClickListener(onClick);
        llExit.setOnClickListener(onClick);
        // With m_ifcheck set the update row is hidden and never gets a listener, so neither
        // download path can start from this screen.
        if (MainApp.m_ifcheck)
            llUpdate.setVisibility(View.GONE);
        else
        {
            llUpdate.setOnClickListener(onClick);
        }
        llSoundSetting.setOnClickListener(onClick);
    }
}
