/*
 * Main screen of the app: it hosts the navigation graph behind a toolbar and a side drawer, fills
 * in the drawer's labels and visibility from the current user and book, and sends the toolbar's
 * back, up and menu actions to destinations chosen by the current fragment's name
 * (m_CurFragment.m_name). At startup it requests any missing permissions and asks the server for
 * speech and dictionary keys. Every HTTP reply comes back through doAPIResult, which handles
 * request ids 52, 94, 95 and 96 itself and passes any other id to the current fragment. Request 95
 * opens a CodeDialog; a successful scan there sends request 96, whose reply opens a
 * SelectUserDialog.
 */
package cn.lorrabex.app;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.login.CodeDialog;
import cn.lorrabex.app.login.LoginDialog;
import cn.lorrabex.app.login.SelectUserDialog;
import cn.lorrabex.app.utilitis.BaseActivity;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.InforDialog;
import cn.lorrabex.app.utilitis.MathTools;

import com.google.android.material.navigation.NavigationView;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class MainActivity extends BaseActivity {

    /**
     * Filled from the reply to request 52 at positions 1 to 4; m_MicroInitOK becomes true only
     * when both keys are longer than three characters.
     */
    public String m_Micro_TTSKey,m_Micro_TTSRegion,m_Micro_DICTKey,m_Micro_DICTRegion;
    public boolean m_MicroInitOK;
    /**
     * Checked at runtime only on API 23 and later, and only the ones not yet granted are
     * requested.
     */
    private static final String[] PERMISSIONS_NEED = new String[]{
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION"
    };
    private AppBarConfiguration mAppBarConfiguration;
    public int m_curFunctionIndex;private TextView m_tvuserid;
    public TextView m_tvSubBarTitle;
    private NavigationView m_navigationView;

    private DrawerLayout m_drawer;
    /**
     * Toolbar menu item whose title alone decides what OnMenuItemClick does, so the titles set in
     * setMenuItem must match the strings in that switch.
     */
    public MenuItem m_itemback;
    /**
     * Returns true when it handled the up press. While the current fragment's wait window is
     * showing, the press is consumed and nothing else happens. Otherwise the fragment name is
     * mapped to a parent screen; for example "Dictation" goes to id_wordbook. Unknown names return
     * false so onSupportNavigateUp falls back to NavigationUI.
     */
    private boolean NavigateUp() {
        if (m_CurFragment.pop_WaitWindow!=null && m_CurFragment.pop_WaitWindow.isShowing())
            return true;
        PlayClick();
        boolean Matched=true;
        switch(m_CurFragment.m_name){
            case "VideoList":
            case "WordBook":
            case "FavoriteList":
            case "FindVideo":
                m_navController.navigate(R.id.id_home);
                break;
            case "WordMain":
            case "Dictation":
            case "WordExercise1":
            case "WordExercise2":
            case "WordRead":
            case "WordFinish":
                m_navController.navigate(R.id.id_wordbook);
                break;
            case "VideoMain":
                // The current unit id picks VideoMain's parent: -300 goes to the find-video list,
                // -200 to favorites, and any other id to the normal video list.
                if( MainApp.m_Book.m_CurrentUnit._id==-300) {
                    m_navController.navigate(R.id.id_findvideo);
                }else if(MainApp.m_Book.m_CurrentUnit._id==-200) {
                    m_navController.navigate(R.id.id_favoritelist);
                } else {
                    m_navController.navigate(R.id.id_videolist);
                }
                break;
            default:
                Matched=false;
                break;
        }
        return Matched;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Reset before the key request is sent, so other code sees false until a valid reply to
        // request 52 arrives.
        m_MicroInitOK = false;
        setContentView(R.layout.activity_main);Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        m_drawer = findViewById(R.id.drawer_layout);m_navigationView = findViewById(R.id.nav_view);// Passing each menu ID as a set of Ids because each// menu should be considered as top level destinations.
        // Destinations in this set get the drawer icon instead of an up arrow. m_navController
        // must be set here before any listener below can navigate.
        mAppBarConfiguration = new AppBarConfiguration.Builder(R.id.id_home,R.id.nav_host_fragment)
                .setOpenableLayout(m_drawer).build();  m_navController = ((NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getNavController();NavigationUI.setupActionBarWithNavController(this, m_navController, mAppBarConfiguration);NavigationUI.setupWithNavController(m_navigationView, m_navController);
        // Installed after setupWithNavController, so it replaces the listener NavigationUI set and
        // drawer clicks are routed only through OnNavigatorItemClick.
        m_navigationView.setNavigationItemSelectedListener(new OnNavigatorItemClick());
        m_drawer.addDrawerListener(new drawerSlideListener());toolbar.setOnMenuItemClickListener(new OnMenuItemClick());
        // The toolbar's first child gets its own click handler, which goes home from any fragment
        // except HOME.
        toolbar.getChildAt(0).setOnClickListener(new View.OnClickListener() {//侧滑菜单,返回按钮,
            @Override
            public void onClick(View v) {PlayClick();
                if(!m_CurFragment.m_name.equals("HOME")) m_navController.navigate(R.id.id_home);
            }
        });
        // Scaled to a square whose side is the pixel size of the 48dp dimension, without
        // filtering.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_songs);bitmap = Bitmap.createScaledBitmap(bitmap, getResources().getDimensionPixelSize(R.dimen.App_size_dp48), getResources().getDimensionPixelSize(R.dimen.App_size_dp48), false);
        Drawable drawable = new BitmapDrawable(getResources(), bitmap);toolbar.setLogo(drawable);
        View headerView = m_navigationView.getHeaderView(0);m_tvuserid=headerView.findViewById(R.id.tvUserID);m_tvuserid.setTextColor(Color.WHITE);m_tvuserid.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        // User 12 with book 5 gives "ID：D12-B5"; onDrawerOpened rebuilds the same text so it stays
        // current.
        String str = String.format(Locale.CHINESE,"ID：D%d-B%d",MainApp.m_User.m_UserID,MainApp.m_Book.m_BookID);
        m_tvuserid.setText(str);
        MenuItem menuItem=m_navigationView.getMenu().getItem(0);menuItem.setTitle("使用设置");
        MenuItem menuItem_sub1=menuItem.getSubMenu().getItem(0);menuItem_sub1.setTitle("激活使用");//未激活隐藏激活
        // The activation entry is hidden when m_ifcheck is set and the book is not activated.
        if(MainApp.m_ifcheck && !MainApp.m_Book.m_actived) menuItem_sub1.setVisible(false);
        MenuItem menuItem_sub2=menuItem.getSubMenu().getItem(1);menuItem_sub2.setTitle("选择课本");
        // Book 137 cannot switch books, so its selection entry is hidden.
        if (MainApp.m_Book.m_BookID==137) menuItem_sub2.setVisible(false);
        MenuItem menuItem_sub3=menuItem.getSubMenu().getItem(2);menuItem_sub3.setTitle("系统设置");

        menuItem=m_navigationView.getMenu().getItem(1);menuItem.setTitle("应用信息");
        menuItem_sub1=menuItem.getSubMenu().getItem(0);menuItem_sub1.setTitle("联系我们");
        menuItem_sub2=menuItem.getSubMenu().getItem(1);menuItem_sub2.setTitle("产品信息");
        menuItem_sub3=menuItem.getSubMenu().getItem(2);menuItem_sub3.setTitle("应用市场");
        String szLogTimes = MainApp.m_User.paraList.get("LogTimes");
        // The market entry is hidden when the "LogTimes" parameter exists and the login count is
        // below it (LogTimes "5" with 3 logins hides it), or under the same unactivated-check
        // condition. A non-numeric LogTimes makes parseInt throw.
        if ((szLogTimes!=null && MainApp.m_User.Logintimes < Integer.parseInt(szLogTimes)) || (MainApp.m_ifcheck && !MainApp.m_Book.m_actived)) {
            menuItem_sub3.setVisible(false);
        }

        ActionBar actionBar = getSupportActionBar();if (actionBar!=null){
            actionBar.setDisplayShowTitleEnabled(false);//隐藏按toolbar标题
            TextView tvBarTitle = findViewById(R.id.tvBarTitle);tvBarTitle.setText(MainApp.m_Book.m_BookName);

            m_tvSubBarTitle = findViewById(R.id.tvSubBarTitle);m_tvSubBarTitle.setText(MainApp.m_Book.m_GradeSem);
        }else { Toast.makeText(MainActivity.this,"获取ActionBar失败",Toast.LENGTH_SHORT).show(); }
        // An unactivated book or book id 0 opens the BeforeMain screen on top of the main view.
        if(!MainApp.m_Book.m_actived || MainApp.m_Book.m_BookID ==0)
            (new BeforeMain(this)).Show();
        verifyMultiPermissions();
        HashMap<String, String> params = new HashMap<>();
        String url = "https://app.host.example/v2/Serve/gethwkey";
        // Request id 52; its reply is handled in doAPIResult, which sets the four key fields.
        new HttpAsyncTask(url,52,params,this).executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);
    }
    /**
     * An unactivated book without the check flag shows "购买" (buy). Otherwise the title is "退出"
     * (exit) on HOME and "首页" (home) everywhere else. It does nothing until onCreateOptionsMenu
     * has set m_itemback.
     */
    public void setMenuItem(){
        if (m_itemback!=null) {
            if(!MainApp.m_ifcheck && !MainApp.m_Book.m_actived)
                m_itemback.setTitle("购买");
            else{
                if (m_CurFragment.m_name.equals("HOME"))
                    m_itemback.setTitle("退出");
                else
                    m_itemback.setTitle("首页");
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);m_itemback=menu.findItem(R.id.action_menu_back);setMenuItem();
        return true;
    }
    public void ExitFunction(){
        String str="您将退出" + getString(R.string.app_name) + "。";
        // Event code 9 is what InfordlgListener checks before exiting.
        InforDialog dlg=new InforDialog(this,str,"确定要退出吗？",null,9,new InfordlgListener());dlg.Show();
    }
    @Override
    public void onDestroy() {super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {//toolbar的bar返回按钮是这个函数
        // The name-based parent mapping runs first, and the standard up behaviour is used only
        // when it declines.
        if (NavigateUp())
            return true;
        else
            return NavigationUI.navigateUp(m_navController, mAppBarConfiguration)|| super.onSupportNavigateUp();
    }

    public class drawerSlideListener implements DrawerLayout.DrawerListener{
        private drawerSlideListener() {}
        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) { }
        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
            String str = String.format(Locale.CHINESE,"ID：D%d-B%d",MainApp.m_User.m_UserID,MainApp.m_Book.m_BookID);
            m_tvuserid.setText(str);
            TextView tvQcode=m_navigationView.findViewById(R.id.tvQcode);SpannableString ssMessage = new SpannableString("扫码下载本App(安卓苹果通用)\r\n推荐给您的好友吧（点击推荐）");
            // The first line, together with the carriage return, is enlarged to 1.1. Indices 18 to
            // 32 cover the whole second line, which ends at index 32, and are shrunk to 0.8.
            ssMessage.setSpan(new RelativeSizeSpan(1.1f),0,17, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ssMessage.setSpan(new RelativeSizeSpan(0.8f),18,32, Spannable.SPAN_INCLUSIVE_INCLUSIVE);tvQcode.setText(ssMessage);
            String szDownloadURL="https://app.host.example/v2/Ufiles/wxlink?appid=" + getPackageName();
            // A 420×420 QR code for the download URL with the logo drawn at 0.2 of its size; "H"
            // is the highest QR error-correction level, which leaves the code readable under the
            // logo.
            Bitmap srcbmp= BitmapFactory.decodeResource(getResources(),R.drawable.logo_bar);Bitmap qrCodeBitmap_s=MathTools.createQRCodewithLogo(szDownloadURL,420,420, "UTF-8", "H", "1",getResources().getColor(R.color.colorPrimaryDark), getResources().getColor(R.color.colorPrimaryBKLT), srcbmp,0.2f);
            // setCompoundDrawables draws a drawable only within its bounds, so without setBounds
            // the QR image would not appear.
            Drawable bottomDrawable = new BitmapDrawable(getResources(),qrCodeBitmap_s);int ptwh= getResources().getDimensionPixelSize(R.dimen.App_size_dp72);bottomDrawable.setBounds(0,0,ptwh,ptwh);    //setCompoundDrawables (Drawable left, Drawable top, Drawable right, Drawable bottom)
            tvQcode.setCompoundDrawables(null, null, null, bottomDrawable);
            // The share-on-click listener is attached only when the check flag is off or the book
            // is activated; later openings reattach it.
            if ((!MainApp.m_ifcheck) || MainApp.m_Book.m_actived) {//此项限制免费用户...
                tvQcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IWXAPI api = WXAPIFactory.createWXAPI(MainActivity.this, MainApp.m_wxAppID,true);api.registerApp(MainApp.m_wxAppID);WXWebpageObject webpage = new WXWebpageObject();webpage.webpageUrl = "https://mp.weixin.qq.com/s/utLkMIWWdb3TKfhkWJOo_Q";WXMediaMessage msg = new WXMediaMessage(webpage);msg.title =getString(R.string.app_name)+"App下载链接";msg.description = getString(R.string.app_name)+"App下载链接";
                        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_playstore);Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 96, 96, true);     // 设置缩略图
                        // The thumbnail is scaled to 96×96 before being turned into bytes.
                        // m_WXstate is prefixed "Share" so a later WeChat callback can tell a
                        // share apart from other requests.
                        msg.thumbData = MathTools.bmpToByteArray(thumbBmp, true);MainApp.m_User.m_WXstate="Share" + MathTools.getNumSmallLetter(8);
                        // WXSceneSession sends the link to a chat rather than to moments or
                        // favorites.
                        SendMessageToWX.Req req = new SendMessageToWX.Req();req.transaction = MathTools.buildTransaction("webpage");req.message = msg;req.scene = SendMessageToWX.Req.WXSceneSession;api.sendReq(req);
                    }
                });}
        }
        @Override
        public void onDrawerClosed(@NonNull View drawerView) {}

        @Override
        public void onDrawerStateChanged(int newState) {}
    }

    public class OnNavigatorItemClick implements NavigationView.OnNavigationItemSelectedListener{
        private OnNavigatorItemClick() {}
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            PlayClick();
            // The drawer closes and the item is marked checked before any navigation, so the
            // drawer never stays open over the new screen.
            m_drawer.closeDrawers();m_navigationView.setCheckedItem(item);
            int itemId = item.getItemId();
            if (itemId == R.id.menu_activateuse) {
                m_CurFragment.goBuy();
            } else if (itemId == R.id.menu_market) {
                // The app market opens only from HOME; from any other screen this click does
                // nothing.
                if (m_CurFragment.m_name.equals("HOME")) m_navController.navigate(R.id.id_AppMarket);
            } else if (itemId == R.id.menu_selectbook) {
                m_CurFragment.goSelectBook();
            } else if (itemId == R.id.menu_contactus) {
                m_navController.navigate(R.id.id_contactus);
            } else if (itemId == R.id.menu_productinfo) {
                // Product info, like system info below, opens only from HOME, SelectBook or GoBuy;
                // from other screens the click is ignored.
                switch (m_CurFragment.m_name) {
                    case "HOME":
                    case "SelectBook":
                    case "GoBuy":
                        m_navController.navigate(R.id.id_productInfo);
                        break;
                }
            } else if (itemId == R.id.menu_sysinfo) {
                switch (m_CurFragment.m_name) {
                    case "HOME":
                    case "SelectBook":
                    case "GoBuy":
                        m_navController.navigate(R.id.id_sysInfo);
                        break;
                }
            }
            // The item was already checked explicitly above, so the return value is not relied on
            // for highlighting.
            return false;
        }
    }
    public class OnMenuItemClick implements Toolbar.OnMenuItemClickListener {
        private OnMenuItemClick() {}
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            PlayClick();
            // The switch is on the visible title, so it follows whatever setMenuItem last set.
            switch (item.getTitle().toString()) {
                case "首页":
                    m_CurFragment.goHome();
                    break;
                case "退出":
                    ExitFunction();
                    break;
                case "购买":
                    (new BeforeMain(MainActivity.this)).Show();
                    break;
            }
            return false;
        }
    }
    public void verifyMultiPermissions() {
        List<String> permissionList = new ArrayList<>();
        // Below API 23 permissions are granted at install, so no runtime check is made.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                for (String perm :PERMISSIONS_NEED) {
                    if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                        permissionList.add(perm);
            }
                }
                if (!permissionList.isEmpty()) {
                    String[] permissions = permissionList.toArray(new String[permissionList.size()]);//将List转为数组
                    // The missing permissions are requested together with request code 1.
                    requestPermission(1, new AndroidBasePermissionListener() {
                        @Override
                        public void permissionResult(int requestCode, @NonNull int[] grantResults) {
                        }
                    },permissions);
            }
            } catch (Exception e) {e.printStackTrace();}
        }
    }
    /**
     * Exits the app only for event 9 (the exit dialog) when the user confirms with result 1.
     */
    public static class InfordlgListener implements InforDialog.OnInfodlgListener{
        private InfordlgListener() {}
        @Override
        public void onResult(int result, int event, String sztext) {
            if (event==9)
                if (result==1) MainApp.exitApp();
        }
    }
    /**
     * Builds a name of the form IMG_yyyyMMdd_HHmmss. createTempFile adds a unique suffix before
     * ".jpg". On API 24 and later the file goes in the app's own external pictures folder,
     * otherwise in the shared "Pictures" folder.
     */
    public File createImageFile() throws IOException {//Create an image file name
        String timeStamp=new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName="IMG_" + timeStamp;
        File storageDir;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            storageDir=getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        else
            storageDir=new File(Environment.getExternalStorageDirectory(), "Pictures");
        // null means no file was created: the storage folder is unavailable, or mkdir could not
        // create it (mkdir creates only the last level).
        if (storageDir==null) return null;
        if (!storageDir.exists()) if (!storageDir.mkdir()) return null;
        return File.createTempFile(imageFileName,".jpg",storageDir);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {//此函数先于onTouchEvent()被调用,这里主要为拦截事件
        // While the wait window is showing, returning false drops every touch so the screen
        // beneath cannot be used.
        if (m_CurFragment!=null && m_CurFragment.pop_WaitWindow!=null)
            if (m_CurFragment.pop_WaitWindow.isShowing()) return false;
        return super.dispatchTouchEvent(ev);
    }

    @Override
public void doAPIResult(int nPID, String szInfor, JSONArray jsonArray, String sz_errMsg, byte[] binaries){
    // 52 holds the service keys and stops here without reaching the fragment. 94, 95 and 96 open
    // dialogs, and every other id goes to the current fragment.
    if (nPID==52) {
        if(jsonArray!=null){
            // Index 0 of the reply is not read; the keys and regions start at index 1.
            m_Micro_TTSKey=jsonArray.optString(1,"");
            m_Micro_TTSRegion=jsonArray.optString(2,"");
            m_Micro_DICTKey=jsonArray.optString(3,"");
            m_Micro_DICTRegion=jsonArray.optString(4,"");
            if (m_Micro_TTSKey!=null && m_Micro_TTSKey.length()>3 && m_Micro_DICTKey!=null && m_Micro_DICTKey.length()>3) m_MicroInitOK=true;
        }
        return;
    }
    if (nPID==94) {
        // The login text is the first string of the first nested array.
        JSONArray slist=jsonArray.optJSONArray(0);
        String loginInfo=slist.optString(0);
        LoginDialog dlg=new LoginDialog(this,loginInfo,false);dlg.Show();
    }else if(nPID == 95){
            // Nonce, timestamp and signature come in that order and are passed to CodeDialog for
            // the scan-to-authorize step.
            String ret_noncestr=jsonArray.optString(0);
            String ret_timestamp=jsonArray.optString(1);
            String ret_signature=jsonArray.optString(2);
            CodeDialog dlg=new CodeDialog(this,ret_noncestr,ret_timestamp,ret_signature,new CodeDlgListener());
            dlg.Show();
        } else if(nPID == 96){
            // The whole reply array goes to SelectUserDialog, which reads the user list from it.
            SelectUserDialog dlg=new SelectUserDialog(this,jsonArray);
            dlg.Show();
        }else{

        // Guarded because a reply can arrive before any fragment has registered itself as current.
        if (m_CurFragment!=null) m_CurFragment.doAPIResult(nPID,szInfor,jsonArray,sz_errMsg,binaries);
    }
}
    /**
     * Turns a successful scan in CodeDialog into request 96 with the auth code; any other result
     * shows a short toast instead.
     */
    private class CodeDlgListener implements CodeDialog.OnCodedlgListener{
        @Override
        public void onResult(OAuthErrCode result, String code) {
            if (result == OAuthErrCode.WechatAuth_Err_OK) {
                HashMap<String,String> pairs = new HashMap<>();
                pairs.put("code",code);
                String urlpay= "https://app.host.example/v2/WXpay/findpay";
                // The reply comes back through doAPIResult under id 96 and opens SelectUserDialog.
                new HttpAsyncTask(urlpay,96,pairs,MainActivity.this).executeOnExecutor(BaseFragment.FULL_TASK_EXECUTOR);}
            else
                Toast.makeText(MainActivity.this,"未正常扫码授权。",Toast.LENGTH_SHORT).show();
        }
    }
}
