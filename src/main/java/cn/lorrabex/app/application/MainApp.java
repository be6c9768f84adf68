/*
 * Holds process-wide static state for the app: identifiers, storage paths, the current user and
 * book, and a string-keyed registry of open activities. onCreate stores the instance, fills these
 * fields and loads saved user settings from the "KCKSFiles" preferences into m_User, so every
 * static reader depends on it having run. getProxy lazily builds one video cache proxy in
 * m_cachepath and names its files through MyFileNameGenerator, which prefixes the current book ID.
 * showInitialDlg counts calls in m_Freecount and opens a BeforeMain dialog on every
 * visitinterval-th one while the current book is not activated.
 */
package cn.lorrabex.app.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;

import androidx.annotation.NonNull;

import cn.lorrabex.app.BeforeMain;
import cn.lorrabex.app.userdata.BookInfo;
import cn.lorrabex.app.userdata.UserInfo;
import cn.lorrabex.app.utilitis.MathTools;

import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.file.FileNameGenerator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MainApp extends Application {
    public static String m_AppID; // 本航母应用的ID
    public static String m_AppVersion; // 程序版本信息
    public static String m_Appkey;

    public static String m_wxAppID;
    public static String m_aliAppID;

    public static String m_DeviceID;

    public static int m_Screenheight; // 屏幕高度
    public static int m_Screenwidth; // 屏幕宽度
    public static float m_Screendensity;

    public static boolean m_ifcheck = false; // 是否提交应用审核
    public static String m_Datapath;
    public static String m_cachepath;
    /**
     * Keyed by caller-chosen strings; addActivity with an existing key replaces the entry without
     * finishing the old activity.
     */
    public static Map<String, Activity> activities = new HashMap<>();

    public static UserInfo m_User; // 当前登陆用户信息
    public static BookInfo m_Book; // 当前阅读图书信息
    public static boolean m_isConnected = false;

    private static MainApp m_App;
    /**
     * Starts at a random 0 to 4 in onCreate and rises by one per counted showInitialDlg call.
     */
    private int m_Freecount;

    private HttpProxyCacheServer proxy; // 视频缓存代理

    public static void removeActivity(Activity act) {
        if (act != null) {
            // Removes only one mapping whose value is act, whatever its key, and then finishes the
            // activity.
            activities.values().remove(act);
            act.finish();
        }
    }

    public static void addActivity(String key, Activity act) {
        if (act != null) {
            activities.put(key, act);
        }
    }

    // 关闭所有已登记的Activity并结束进程
    public static void exitApp() {
        for (Map.Entry<String, Activity> entry : activities.entrySet()) {
            Activity activity = entry.getValue();
            if (activity != null) {
                activity.finish();
            }
        }

        System.exit(0);
    }

    public void finishAllActivity() {
        for (Map.Entry<String, Activity> entry : activities.entrySet()) {
            Activity activity = entry.getValue();
            if (activity != null) {
                activity.finish();
            }
        }

        // Unlike exitApp, this empties the registry, so later calls do not touch already finished
        // activities.
        activities.clear();
    }

    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onCreate() {
        // Set before anything else so getInstance, and with it getProxy, works for the rest of
        // startup.
        m_App = this;

        super.onCreate();
        m_User = UserInfo.getInstance();

        Random ra = new Random();
        // The random start shifts the dialog schedule: with 3 and visitinterval 2, the first call
        // gives 3 % 2 = 1 and shows nothing, and the second gives 4 % 2 = 0 and shows it.
        m_Freecount = ra.nextInt(5);

        m_AppID = "cn.lorrabex.app";
        m_AppVersion = String.valueOf(100001);

        m_Appkey = "YOUR_APP_KEY";
        m_Appkey = MathTools.encryptToSHA(m_Appkey);

        m_wxAppID = "";
        m_aliAppID = "";
        m_DeviceID = "";

        m_Datapath = getFilesDir().toString();
        m_cachepath = m_Datapath + "/videocache/";

        // Runs after m_User is assigned above, because it writes into that object.
        getServerInfo();
    }

    public void onTerminate() {
        super.onTerminate();
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    // 生成代理，用于本地缓存视频
    public static HttpProxyCacheServer getProxy() {
        MainApp app = getInstance();
        if (app.proxy == null) {
            boolean havepath = false;

            File pathfile = new File(MainApp.m_cachepath);
            if (pathfile.exists()) {
                havepath = true;
            } else {
                if (pathfile.mkdirs()) {
                    havepath = true;
                }
            }


            // When the directory neither exists nor can be created, the builder keeps the
            // library's default cache directory.
            if (havepath) {
                app.proxy = new HttpProxyCacheServer.Builder(app).fileNameGenerator(new MyFileNameGenerator()).cacheDirectory(pathfile).build();
            } else {
                app.proxy = new HttpProxyCacheServer.Builder(app).fileNameGenerator(new MyFileNameGenerator()).build();
            }
        }

        return app.proxy;
    }

    public static MainApp getInstance() {
        return m_App;
    }

    @SuppressLint("ApplySharedPref")
    private void getServerInfo() {
        SharedPreferences lastInfo = getApplicationContext().getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
        m_User.m_UserID = lastInfo.getInt("UserID", 0);
        m_User.m_openAudio = lastInfo.getBoolean("OpenAudio", true);
        m_User.m_letterSound = lastInfo.getBoolean("LetterSound", false);
        m_User.m_autoNext = lastInfo.getBoolean("AutoNext", false);
        m_User.m_autoNextInterval = lastInfo.getInt("AutoNextInterval", 0);
        m_User.m_autoNextRepeat = lastInfo.getInt("AutoNextRepeat", 1);
        // With no stored UserID the default 0 is read, which marks the user as new.
        m_User.m_newuser = (m_User.m_UserID == 0);
    }

    /**
     * Does nothing without a current book or when that book is activated, and m_ifcheck returns
     * before the counter moves; visitinterval must be nonzero because it is the divisor.
     */
    public void showInitialDlg(final Context context, int visitinterval) {
        if ((m_Book != null) && (!m_Book.m_actived)) {
            if (m_ifcheck) {
                return;
            }

            if (m_Freecount % visitinterval == 0) {
                BeforeMain bmdlg = new BeforeMain(context);
                bmdlg.Show();
            }

            m_Freecount++;
        }
    }

    public static class MyFileNameGenerator implements FileNameGenerator {
        public String generate(String url) {
            Uri uri = Uri.parse(url);
            String fileName;

            String name = uri.getQueryParameter("filename");
            if (name != null) {
                // Only the last path segment is kept, so "a/b/c.mp4" becomes "c.mp4".
                name = new File(name).getName();
            } else {
                // Without a filename parameter each URL gets its own name from its hash.
                name = MathTools.encryptToSHA(url);
            }

            if (m_Book != null) {
                // With book ID 12 and name c.mp4 the cache file is "12_c.mp4", which keeps each
                // book's files apart.
                fileName = m_Book.m_BookID + "_" + name;
            } else {
                fileName = name;
            }

            return fileName;
        }
    }
}
