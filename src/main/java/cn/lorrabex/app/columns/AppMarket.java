/*
 * Shows a list of apps fetched from a market API, each with a screenshot pager, open and download
 * buttons, and a QR code. onViewCreated shows a waiting popup, sends request 34 and binds an
 * AppDataAdapter to m_AppDatalist. doAPIResult rebuilds that list from the JSON rows, optionally
 * keeping only the package named in the arguments, and queues downloads of screenshots not yet in
 * m_imgpath. m_mediaCount and m_loadmediaCount track those downloads: the popup closes and the
 * list refreshes once every queued download has reported, or at once when none were queued.
 * getView builds each row, including a QR code of a signed URL that enlarges in a popup.
 */
package cn.lorrabex.app.columns;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.FileDownloadTask;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.MathTools;
import cn.lorrabex.app.utilitis.PagerIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class AppMarket extends BaseFragment {
    private String m_packageID; // 主要用于APP跳出代码点，显示指定的APP
    private ArrayList<AppData> m_AppDatalist;
    private AppDataAdapter m_appAdapter;

    private LayoutInflater m_thisInflater;

    /**
     * Names of files already in m_imgpath, from MathTools.getFilelist, plus each name queued for
     * download, so the same name is fetched at most once per view.
     */
    private ArrayList<String> m_lstappimg;
    private int m_mediaCount; // 统计下载文件总数
    private int m_loadmediaCount; // 统计已下载文件数
    private String m_imgpath;

    /**
     * One market row; Photos holds the local image file names that getView loads from m_imgpath.
     */
    public static class AppData {
        private AppData() {
            Photos = null;
        }

        private void Addphotos(String photofiles) {
            // Splits on "##": "a.png##b.png" gives two names, while an empty column gives one
            // empty name, which later shows as a single blank page.
            Photos = photofiles.split("##");
        }

        private String[] Photos;

        private String packageID = "";
        private String appTitle = "";
        private String Browserurl = "";
        private String Downfile = "";
        private String Downfileurl = "";

    }

    /**
     * Resolves both paths canonically and accepts only names that land strictly inside m_imgpath:
     * "x.png" passes, while "../x.png" fails, as does the empty name (it resolves to the folder
     * itself) and any IOException.
     */
    private boolean isInsideImgPath(String name) {
        try {
            File base = new File(m_imgpath).getCanonicalFile();
            File target = new File(m_imgpath + name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException exception) {
            return false;
        }
    }

    private void LoadMediafile(String url, String path) {
        // Counted before the task starts, so completion checks compare against every queued
        // download.
        m_mediaCount++;

        FileDownloadTask fdlt = new FileDownloadTask(new FileDownloadTask.OnPostExecuteListener() {
            @Override
            public void onPostProgress(Integer... values) {

            }

            @Override
            public void onPostResult(String result) {
                // Each onPostResult call counts one, whatever result string it carries.
                m_loadmediaCount += 1;

                // Whichever callback brings the count level with m_mediaCount closes the popup and
                // refreshes the list.
                if (m_loadmediaCount >= m_mediaCount) {
                    if (pop_WaitWindow != null) {
                        pop_WaitWindow.dismiss();
                        pop_WaitWindow = null;
                    }

                    m_appAdapter.notifyDataSetChanged();
                }
            }
        });

        fdlt.executeOnExecutor(FULL_TASK_EXECUTOR, url, path);
    }

    @Override
    public void doAPIResult(int ApiKey, String Result, JSONArray Jarray, String extraData, byte[] byteresult) {
        if (ApiKey == 34) {
            // The counts restart with each response.
            m_mediaCount = 0;
            m_loadmediaCount = 0;

            m_AppDatalist.clear();
            m_AppDatalist.trimToSize();
            if (Jarray != null) {
                for (int i = 0; i < Jarray.length(); i++) {
                    // Columns used: 0 package ID, 1 title, 4 download file name, 5 download URL, 6
                    // local image names and 7 image URLs, with both image columns joined by "##".
                    JSONArray info = Jarray.optJSONArray(i);

                    String packageID = info.optString(0, "");

                    // 判断是否指定必须找到某个APP，否则继续循环
                    if (m_packageID != null && m_packageID.length() > 3) {
                        // A filter of three characters or fewer, including the empty default,
                        // keeps every row.
                        if (!m_packageID.equals(packageID)) {
                            continue;
                        }
                    }

                    AppData appdata = new AppData();

                    appdata.packageID = packageID;
                    appdata.appTitle = info.optString(1, "");
                    // The browser link is built from the package ID alone.
                    appdata.Browserurl = "https://app.appserver.example/v2/Ufiles/wxlink?appid=" + packageID;
                    appdata.Downfile = info.optString(4, "");
                    appdata.Downfileurl = info.optString(5, "");

                    String tempstr = info.optString(6, "");
                    appdata.Addphotos(tempstr);

                    tempstr = info.optString(7, "");
                    if (tempstr.trim().length() > 0) {
                        String[] img = tempstr.split("##");
                        for (int j = 0; j < img.length; j++) {
                            // URL img[j] is saved under local name Photos[j], so columns 6 and 7
                            // pair by index. URLs with no name at their index, entries of 2
                            // characters or fewer, names already on disk or queued, and names
                            // failing isInsideImgPath are skipped.
                            if ((j < appdata.Photos.length) && (img[j].length() > 2) && (!m_lstappimg.contains(appdata.Photos[j])) && isInsideImgPath(appdata.Photos[j])) {
                                LoadMediafile(img[j], m_imgpath + appdata.Photos[j]);
                                m_lstappimg.add(appdata.Photos[j]);
                            }
                        }
                    }

                    m_AppDatalist.add(appdata);
                }
            }

            // Handles the case with no queued downloads: both counts are 0, so the popup closes
            // here; otherwise the last download callback closes it.
            if (m_loadmediaCount >= m_mediaCount) {
                if (pop_WaitWindow != null) {
                    pop_WaitWindow.dismiss();
                    pop_WaitWindow = null;
                }

                m_appAdapter.notifyDataSetChanged();
            }

        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_thisInflater = inflater;
        setNavPara("AppMarket", R.layout.fragment_market);

        return inflater.inflate(R.layout.fragment_market, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissed here too, so a popup still waiting on downloads does not outlive the view.
        if (pop_WaitWindow != null) {
            pop_WaitWindow.dismiss();
            pop_WaitWindow = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key gives "", which doAPIResult treats as no filter.
            m_packageID = bundle.getString("packagename", "");
        }

        // Shown before the request so that it covers the whole load; doAPIResult and onDestroyView
        // dismiss it.
        pop_WaitWindow = new PopupWindow();
        pop_WaitWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pop_WaitWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        pop_WaitWindow.setFocusable(true);

        View thisview = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
        pop_WaitWindow.setContentView(thisview); // 设置视图

        // 弹出位置
        pop_WaitWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        HashMap<String, String> map = new HashMap<>();

        // The parameter map is empty, and key 34 is the one doAPIResult matches. m_AppDatalist,
        // m_appAdapter and m_imgpath are only assigned below, and doAPIResult uses all three, so
        // it depends on the result being delivered after this method returns.
        HttpAsyncTask http = new HttpAsyncTask("https://app.appserver.example/v2/Ufiles/marketapp", 34, map, m_act);
        http.executeOnExecutor(FULL_TASK_EXECUTOR);

        super.onViewCreated(view, savedInstanceState);

        TextView tvTitle = (TextView) vroot.findViewById(R.id.tvTitle);
        ListView lvApps = (ListView) vroot.findViewById(R.id.lvApps);

        tvTitle.setText("蓝鲸应用市场");

        m_imgpath = MainApp.m_Datapath + "/app/";
        // Existing files seed m_lstappimg so they are not downloaded again.
        m_lstappimg = MathTools.getFilelist(m_imgpath);

        m_AppDatalist = new ArrayList<>();
        m_appAdapter = new AppDataAdapter(m_AppDatalist);
        lvApps.setAdapter(m_appAdapter);

        lvApps.setOnItemClickListener(new OnAppItemClickListener());
    }

    public static class OnAppItemClickListener implements AdapterView.OnItemClickListener {
        private OnAppItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    }

    public class AppDataAdapter extends BaseAdapter {
        /**
         * The same list object that doAPIResult clears and fills, so notifyDataSetChanged shows
         * its changes.
         */
        private final ArrayList<AppData> lstData;

        private AppDataAdapter(ArrayList<AppData> lstData) {
            this.lstData = lstData;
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            marketViewHolder thisHolder;

            // New rows inflate their views and cache them in a holder tag; recycled rows reuse
            // that holder, so every field below is reset on each bind.
            if (convertView == null) {
                convertView = m_thisInflater.inflate(R.layout.item_marketapp, parent, false);

                thisHolder = new marketViewHolder();
                thisHolder.tvAppTitle = (TextView) convertView.findViewById(R.id.tvAppTitle);
                thisHolder.vpAppImg = (ViewPager) convertView.findViewById(R.id.vpAppImg);

                thisHolder.piAppImg = (PagerIndicator) convertView.findViewById(R.id.piAppImg);
                thisHolder.btBrowser = (Button) convertView.findViewById(R.id.btBrowser);
                thisHolder.btLocal = (Button) convertView.findViewById(R.id.btLocal);
                thisHolder.btMarket = (Button) convertView.findViewById(R.id.btMarket);
                thisHolder.tvQcode = (TextView) convertView.findViewById(R.id.tvQcode);

                convertView.setTag(thisHolder);
            } else {
                thisHolder = (marketViewHolder) convertView.getTag();
            }

            AppData appData = lstData.get(position);

            // New ImageViews and decoded bitmaps are made on every bind, one per photo name.
            ArrayList<ImageView> photoviews = new ArrayList<>();
            for (String photo : appData.Photos) {
                ImageView iv = new ImageView(m_act);
                iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                iv.setScaleType(ImageView.ScaleType.FIT_XY);

                // Names failing isInsideImgPath, and files not yet downloaded or not decodable,
                // give a null bitmap and an empty page.
                Bitmap bmp = isInsideImgPath(photo) ? BitmapFactory.decodeFile(m_imgpath + photo) : null;
                iv.setImageBitmap(bmp);

                photoviews.add(iv);
            }

            thisHolder.vpAppImg.setAdapter(new ImageAdapater(photoviews));
            // A reused row still holds the listener of its last bind.
            thisHolder.vpAppImg.clearOnPageChangeListeners();
            thisHolder.vpAppImg.addOnPageChangeListener(new ImgChangeListener(thisHolder.piAppImg));
            // Every bind starts on the first screenshot.
            thisHolder.vpAppImg.setCurrentItem(0);

            // 设置指示器
            thisHolder.piAppImg.setCount(appData.Photos.length, 30);

            // 设置标题
            thisHolder.tvAppTitle.setText(appData.appTitle);

            // One listener serves both URL buttons; it reads the URL from the clicked view's tag.
            ClickOpenUrl ocurl = new ClickOpenUrl();

            thisHolder.btLocal.setTag(appData.Downfileurl);
            thisHolder.btLocal.setOnClickListener(ocurl);

            thisHolder.btMarket.setTag(appData.packageID);
            thisHolder.btMarket.setOnClickListener(new ClickOpenMarket());

            thisHolder.btBrowser.setTag(appData.Browserurl);
            thisHolder.btBrowser.setOnClickListener(ocurl);

            thisHolder.tvQcode.setText("扫码下载（点击放大）");
            // The nonce, the time in whole seconds and the other fields go through
            // MathTools.Signal, whose output is appended to the download URL.
            String noce = MathTools.getNumSmallLetter(6);
            String signal = "";

            HashMap<String, String> map = new HashMap<>();

            map.put("appid", MainApp.m_AppID);
            map.put("userid", String.valueOf(MainApp.m_User.m_UserID));
            map.put("filename", appData.Downfile);
            map.put("nonce", noce);
            map.put("appversion", MainApp.m_AppVersion);
            map.put("api", "2");
            map.put("time", String.valueOf((int) (System.currentTimeMillis() / 1000)));
            map.put("funcid", String.valueOf(97));

            try {
                // On failure signal stays "", and the QR code holds the bare download URL.
                signal = MathTools.Signal(map, 1);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            Bitmap logo = BitmapFactory.decodeResource(AppMarket.this.getResources(), R.drawable.ic_app_boy);
            // A 400 by 400 QR code with the app icon as its logo, drawn in the primary dark color
            // on a transparent background.
            Bitmap qcodebitmap = MathTools.createQRCodewithLogo("https://app.appserver.example/v2/Ufiles/download" + signal, 400, 400, "UTF-8", "H", "1", AppMarket.this.getResources().getColor(R.color.colorPrimaryDark), AppMarket.this.getResources().getColor(android.R.color.transparent), logo, 0.2F);

            final Drawable dbQcode = new BitmapDrawable(AppMarket.this.getResources(), qcodebitmap);
            // The drawable is shared with the enlarge popup, whose ImageView changes its bounds;
            // the dismiss listener below restores this 72dp size.
            dbQcode.setBounds(0, 0, AppMarket.this.getResources().getDimensionPixelSize(R.dimen.App_size_dp72), AppMarket.this.getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
            thisHolder.tvQcode.setCompoundDrawables(null, null, null, dbQcode);

            thisHolder.tvQcode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    m_act.PlayClick();

                    // 显示弹窗
                    PopupWindow pop = new PopupWindow();

                    // Square popup at 70% of the shorter screen side: a 1080 by 1920 screen gives
                    // 756 pixels.
                    int imgfwidth = (int) (Math.min(MainApp.m_Screenwidth, MainApp.m_Screenheight) * 0.7);

                    // 设置弹窗的高、宽
                    pop.setHeight(imgfwidth);
                    pop.setWidth(imgfwidth);

                    // 设置弹窗的背景图
                    pop.setBackgroundDrawable(new ColorDrawable(AppMarket.this.getResources().getColor(R.color.colorWhite)));
                    pop.setFocusable(true);

                    View thisview = View.inflate(m_act, R.layout.popwindow_bigimg, null);

                    ImageView ivBigimg = thisview.findViewById(R.id.ivBigimg);
                    ivBigimg.setImageDrawable(dbQcode);

                    pop.setContentView(thisview);

                    // 弹出位置
                    pop.showAtLocation(m_act.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                    pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            dbQcode.setBounds(0, 0, AppMarket.this.getResources().getDimensionPixelSize(R.dimen.App_size_dp72), AppMarket.this.getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
                        }
                    });
                }
            });

            return convertView;
        }

        public class ClickOpenUrl implements View.OnClickListener {
            private ClickOpenUrl() {
            }

            public void onClick(View v) {
                String hurl = (String) v.getTag();

                // The tag is Downfileurl or Browserurl, set in getView.
                Uri uri = Uri.parse(hurl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    // Without an app that opens the URL, startActivity throws and the toast below
                    // is shown.
                    AppMarket.this.startActivity(intent);
                } catch (Exception exception) {
                    Toast.makeText(m_act, "您的手机没有可以打开此链接的应用", Toast.LENGTH_SHORT).show();
                    exception.printStackTrace();
                }
            }
        }

        public class ClickOpenMarket implements View.OnClickListener {
            private ClickOpenMarket() {
            }

            public void onClick(View v) {
                String packagename = (String) v.getTag();

                try {
                    Uri uri = Uri.parse("market://details?id=" + packagename);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // 如果手机没有安装Android应用市场
                    AppMarket.this.startActivity(intent);
                } catch (Exception exception) {
                    Toast.makeText(m_act, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    exception.printStackTrace();
                }
            }
        }

        public class ImageAdapater extends PagerAdapter {
            private final List<ImageView> m_photoList;

            public ImageAdapater(ArrayList<ImageView> photoList) {
                m_photoList = photoList;
            }

            public int getCount() {
                return m_photoList.size();
            }

            public boolean isViewFromObject(@Nullable View view, @Nullable Object obj) {
                // Pages are keyed by the ImageView itself, which instantiateItem returns.
                return view == obj;
            }

            @NonNull
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(m_photoList.get(position));

                return m_photoList.get(position);
            }

            public void destroyItem(ViewGroup container, int position, @Nullable Object obj) {
                // Removes the view but keeps it in the list, so it can be added again when the
                // page comes back.
                container.removeView(m_photoList.get(position));
            }
        }

        public class ImgChangeListener implements ViewPager.OnPageChangeListener {
            private final PagerIndicator mIndicator;

            public ImgChangeListener(PagerIndicator indicator) {
                mIndicator = indicator;
            }

            public void onPageSelected(int position) {
                // Selection snaps the indicator to the page with offset 0, while onPageScrolled
                // passes the fractional offset during a drag.
                mIndicator.setCurrent(position, 0);
            }

            public void onPageScrollStateChanged(int state) {

            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mIndicator.setCurrent(position, positionOffset);
            }
        }

        public class marketViewHolder {
            public TextView tvAppTitle;

            public ViewPager vpAppImg;
            public PagerIndicator piAppImg;

            public Button btBrowser;
            public Button btLocal;
            public Button btMarket;
            public TextView tvQcode;
        }
    }
}
