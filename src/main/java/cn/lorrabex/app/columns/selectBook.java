/*
 * Lets the user pick a textbook in three stages: category tabs, a grid of book names, then a grid
 * of book editions with covers and prices. onViewCreated requests the categories (API id 61);
 * doAPIResult groups them into BooktypeItem objects and AddTab turns them into tabs. Selecting a
 * tab makes AddTabItems build the name grid, and clicking a name requests editions (API id 62),
 * which fill m_BookInfoDatalist for BookInfoAdapter. Confirming an edition in the dialog stores
 * its ID and restarts the app at the Advert activity. Cover images are cached as PNG files under
 * MainApp.m_Datapath + "/app".
 */
package cn.lorrabex.app.columns;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.lorrabex.app.Advert;
import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.userdata.BookInfo;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.InforDialog;
import cn.lorrabex.app.utilitis.MathTools;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class selectBook extends BaseFragment {
    /**
     * Editions shown in the GridView; cleared and refilled on each accepted id-62 response, and
     * read by the adapter and the item click listener.
     */
    private ArrayList<BookInfoData> m_BookInfoDatalist;
    private LayoutInflater m_thisInflater;
    private TabLayout m_tlTitle;
    private LinearLayout m_llBase;
    /**
     * Pixel height reserved under each cover for the book title, set once in onViewCreated.
     */
    private int m_booktextHeight;
    /**
     * Category groups parsed from the id-61 response; each one is also stored as the tag of its
     * tab.
     */
    public List<BooktypeItem> m_bookslist;
    /**
     * Nonce of the most recent id-62 request; replies carrying any other nonce are ignored so a
     * slow earlier reply cannot overwrite the current grid.
     */
    private String m_LastnonceStr;
    private BookInfoAdapter m_bookAdapter;

    /**
     * Comparing canonical paths resolves ".." and symlinks before the prefix check. Appending the
     * separator keeps a sibling such as "/data/app2/x" from matching base "/data/app", and
     * excludes the base directory itself.
     */
    private static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Adds one tab per category, in list order. Only tabs are added here; the name grid is built
     * by the tab-selected listener set in onViewCreated.
     */
    private void AddTab() {
        if (m_bookslist == null) {
            return;
        }
        for (BooktypeItem item : m_bookslist) {
            TabLayout.Tab tab = m_tlTitle.newTab();
            tab.setText(item.name);
            tab.setTag(item);
            m_tlTitle.addTab(tab);
        }
    }

    /**
     * Rebuilds m_llBase as rows of three equal-width name cells, then auto-clicks the first cell
     * so its editions load at once.
     */
    private void AddTabItems(BooktypeItem item) {
        if (m_bookslist == null) {
            return;
        }
        m_llBase.removeAllViews();
        int itemcount = item.booklist.size();
        LinearLayout biglayout = null;
        SelectBookNameClick click = new SelectBookNameClick();
        TextView firstview = null;
        for (int i = 0; i < itemcount; i += 1) {
            String itemstr = item.booklist.get(i);

            // Three fixed prefixes are removed from the visible text only; the tag set below keeps
            // the full name, which is what the request sends.
            String text = itemstr;
            text = text.replace("初中英语", "");
            text = text.replace("小学英语", "");
            text = text.replace("高中英语", "");
            // A new horizontal row starts at every index divisible by three, so biglayout is never
            // null when a cell is added.
            if (i % 3 == 0) {
                biglayout = new LinearLayout(m_act);
                biglayout.setOrientation(LinearLayout.HORIZONTAL);
                biglayout.setLayoutParams(new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                m_llBase.addView(biglayout);
            }
            LinearLayout.LayoutParams lpview;
            // Width 0 with weight 1 gives each cell an equal share of the row width.
            lpview = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
            lpview.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
            TextView tv = new TextView(m_act);
            tv.setBackgroundColor(0xffffffff);
            tv.setGravity(Gravity.CENTER);
            tv.setLayoutParams(lpview);
            tv.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
            tv.setText(text);
            tv.setTextColor(
                    getResources().getColor(R.color.colorAndroidText));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            tv.setTag(itemstr);
            tv.setOnClickListener(click);
            biglayout.addView(tv);
            if (firstview == null) {
                firstview = tv;
            }
        }
        // Pads a short last row with weighted Space views so its cells keep the same width as full
        // rows. Example: 7 names give rows of 3, 3 and 1, so lastRowCount is 1 and 2 spaces are
        // added.
        int lastRowCount = itemcount % 3;
        if (lastRowCount > 0) {
            for (int i = 0; i < 3 - lastRowCount; i += 1) {
                Space space = new Space(m_act);
                LinearLayout.LayoutParams lpview;
                lpview = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
                lpview.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                space.setLayoutParams(lpview);
                biglayout.addView(space);
            }
        }
        if (firstview != null) {
            click.onClick(firstview);
        }
    }

    /**
     * Shared by every name cell; highlights the clicked one and requests its editions.
     */
    public class SelectBookNameClick implements View.OnClickListener {
        private SelectBookNameClick() {
        }

        @Override
        public void onClick(View v) {
            // Resets every cell to the unselected colors first, so only the clicked cell stays
            // highlighted. Each child of m_llBase is assumed to be a row LinearLayout; Space cells
            // are skipped by the instanceof check.
            for (int i = 0; i < m_llBase.getChildCount(); i += 1) {
                LinearLayout layout = (LinearLayout) m_llBase.getChildAt(i);
                for (int j = 0; j < layout.getChildCount(); j += 1) {
                    View chviw = layout.getChildAt(j);
                    if (chviw instanceof TextView) {
                        ((TextView) chviw).setBackgroundColor(0xffffffff);
                        ((TextView) chviw).setTextColor(
                                getResources().getColor(R.color.colorAndroidText));
                    }
                }
            }
            ((TextView) v).setTextColor(0xffffffff);
            v.setBackgroundColor(
                    getResources().getColor(R.color.colorPrimary));
            String book_name = (String) v.getTag();
            HashMap<String, String> fd = new HashMap<>();
            fd.put("marketid", "D");
            fd.put("bookname", book_name);
            // Request id 62 routes the reply to the edition branch of doAPIResult.
            HttpAsyncTask task = new HttpAsyncTask(
                    "https://api.booksvc.example/v2/bookdata/getddbooklist",
                    62, fd, m_act);
            // The nonce is saved before the task starts so the reply can be matched against it.
            m_LastnonceStr = task.getNonce();
            task.executeOnExecutor(FULL_TASK_EXECUTOR);

        }
    }

    @Override
    public void doAPIResult(int apiid, String nonce, JSONArray jData, String sz_errMsg, byte[] binddata) {
        // Each row of the category reply is [type, bookname]. Consecutive rows with the same
        // non-empty type join one BooktypeItem, and rows with an empty type are skipped.
        if (apiid == 61) {
            m_bookslist.clear();
            if (jData != null) {
                String lastType = "";
                BooktypeItem item = null;
                for (int i = 0; i < jData.length(); i++) {
                    JSONArray jOne = jData.optJSONArray(i);
                    String booktype = jOne.optString(0, "");
                    String bookname = jOne.optString(1, "");
                    if (booktype.length() > 0) {
                        // A type that reappears after a different one starts a new group, because
                        // only the previous type is compared. item is never null at AddItem: the
                        // first non-empty type always differs from the initial empty lastType.
                        if (!booktype.equals(lastType)) {
                            lastType = booktype;
                            //创建一个新对象
                            item = new BooktypeItem(booktype);
                            // Inserting at index 0 makes the tabs appear in the reverse of the
                            // server's order.
                            m_bookslist.add(0, item);
                        }
                        item.AddItem(bookname);
                    }
                }
            }
            AddTab();
        } else if (apiid == 62) {
            // Drops replies to any request other than the latest name click.
            if (!m_LastnonceStr.equals(nonce)) {
                return;
            }
            m_BookInfoDatalist.clear();
            m_BookInfoDatalist.trimToSize();
            if (jData != null) {
                // Each row is a positional array: name, ID, grade, semester, local cover file
                // name, cover URL, display name, price in cents. Missing values fall back to the
                // defaults given to optString/optInt.
                for (int i = 0; i < jData.length(); i++) {
                    BookInfoData item = new BookInfoData();
                    JSONArray adata = jData.optJSONArray(i);
                    item.bookName = adata.optString(0, "");
                    item.bookID = adata.optInt(1, 0);
                    item.bookGrade = adata.optString(2, "");
                    item.bookSem = adata.optString(3, "");
                    item.bookPhoto = adata.optString(4, "");
                    item.photoUrl = adata.optString(5, "");
                    item.showname = adata.optString(6, "");
                    item.saleprice = adata.optInt(7, -1);
                    m_BookInfoDatalist.add(item);
                }
            }
            m_bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One edition row. The constructor's empty strings and saleprice -1 mean "no value"; the
     * adapter hides the price when it is not positive.
     */
    public static class BookInfoData {
        private String photoUrl;
        private String bookGrade;
        private String bookSem;
        private int bookID;
        private String bookName;
        private String bookPhoto;
        private String showname;
        private int saleprice;

        private BookInfoData() {
            bookID = 0;
            bookName = "";
            bookGrade = "";
            bookSem = "";
            bookPhoto = "";
            showname = "";
            photoUrl = "";
            saleprice=-1;
        }

    }

    /**
     * Renders m_BookInfoDatalist into the GridView using the view-holder pattern; the list is read
     * live, so notifyDataSetChanged is enough to refresh it.
     */
    public class BookInfoAdapter extends BaseAdapter {

        private BookInfoAdapter() {
        }

        public class bookViewHolder {
            public ImageView ivBook;
            public TextView tvBook;
            public TextView tvPrice;
        }

        @Override
        public int getCount() {
            return m_BookInfoDatalist.size();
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
            bookViewHolder holder;
            // Inflates and caches child views only for a new cell; recycled cells reuse the holder
            // kept in their tag.
            if (convertView == null) {
                convertView = m_thisInflater.inflate(R.layout.item_bookinfo, parent, false);
                holder = new bookViewHolder();
                holder.ivBook = (ImageView) convertView.findViewById(R.id.ivBook);
                holder.tvBook = (TextView) convertView.findViewById(R.id.tvBook);
                holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
                convertView.setTag(holder);
            } else {
                holder = (bookViewHolder) convertView.getTag();
            }
            BookInfoData item;
            item = m_BookInfoDatalist.get(position);
            RequestOptions options;
            // Corner radius 10 px; the default image shows while loading or when the URL is null,
            // and the failure image shows on a load error.
            options = RequestOptions.bitmapTransform(
                    new RoundedCorners(10))
                    .placeholder(R.drawable.img_default)
                    .fallback(R.drawable.img_default)
                    .error(R.drawable.img_load_failure);
            // Keeps Glide from decoding into hardware bitmaps, so the listener can draw the result
            // onto a software Canvas.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                options.disallowHardwareConfig();
            }
            // The cover is first looked for as bookPhoto inside the cache directory. If the
            // resolved path escapes that directory, fullname becomes empty, which also stops the
            // listener from writing a file.
            String fullname = MainApp.m_Datapath + "/app/" + item.bookPhoto;
            File imgfile = new File(fullname);
            if (!isInsideDir(new File(MainApp.m_Datapath + "/app"), imgfile)) {
                fullname = "";
            }
            boolean needload = true;
            // Only an existing, non-empty regular file counts as cached; otherwise the cover is
            // downloaded.
            if (fullname.length() > 0 && imgfile.exists()) {
                if (imgfile.isFile()) {
                    if (imgfile.length() > 0) {
                        needload = false;
                    }
                }
            }
            if (needload) {
                // Glide's disk cache is off because the listener saves its own PNG copy at
                // fullname for the next display.
                Glide.with(selectBook.this)
                        .load(item.photoUrl)
                        .apply(options)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .listener(new glideGetbookListener(fullname))
                        .into(holder.ivBook);
            } else {
                holder.ivBook.setImageURI(Uri.fromFile(imgfile));
            }
            // Fixes the title height to m_booktextHeight below the cover so cells line up in the
            // grid.
            RelativeLayout.LayoutParams lpView = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    m_booktextHeight
            );
            lpView.addRule(RelativeLayout.BELOW, R.id.ivBook);
            holder.tvBook.setLayoutParams(lpView);
            holder.tvBook.setText(item.showname);
            // The price is in cents and shown with two decimals: a saleprice of 1250 displays as
            // 12.50 between the currency signs.
            if (item.saleprice > 0) {
                holder.tvPrice.setVisibility(View.VISIBLE);
                holder.tvPrice.setText(String.format(Locale.CHINESE, "￥%.2f元", (item.saleprice / 100.0)));
            } else {
                holder.tvPrice.setVisibility(View.GONE);
                holder.tvPrice.setText("");
            }
            return convertView;
        }
    }

    /**
     * After a download, saves the loaded cover as a PNG at the path it was created with, so the
     * adapter can use the local file next time.
     */
    public static class glideGetbookListener implements RequestListener<Drawable> {
        private final String m_fullname;

        private glideGetbookListener(String fullname) {
            m_fullname = fullname;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                    Target<Drawable> target, boolean isFirstResource) {
            // Returning false lets Glide show the error drawable itself.
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model,
                                       Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            // Renders the drawable at its intrinsic size into a new ARGB bitmap so it can be
            // written out as PNG.
            int w = resource.getIntrinsicWidth();
            int h = resource.getIntrinsicHeight();
            final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            resource.setBounds(0, 0, w, h);
            resource.draw(canvas);
            // An empty path (rejected by the directory check) skips saving; write errors are only
            // printed, so display is unaffected.
            if (m_fullname.length() > 3) {
                File bookfile = new File(m_fullname);
                FileOutputStream outputStream;
                try {
                    outputStream = new FileOutputStream(bookfile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Returning false lets Glide still set the drawable on the ImageView.
            return false;
        }
    }

    /**
     * One category: its tab title and the book names in the order they arrived.
     */
    public static class BooktypeItem {
        public String name;
        public List<String> booklist = new ArrayList<>();

        public BooktypeItem(String atypename) {
            name = atypename;
        }

        public void AddItem(String abookname) {
            booklist.add(abookname);
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The inflater is kept for the adapter, which inflates grid cells later.
        m_thisInflater = inflater;
        // Registers this screen's name and layout with BaseFragment before its onCreateView runs;
        // vroot, used in onViewCreated, comes from BaseFragment.
        setNavPara("SelectBook", R.layout.fragment_selectbook);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 初始化数据
        m_llBase = vroot.findViewById(R.id.llBase);
        m_tlTitle = vroot.findViewById(R.id.tlTitle);
        GridView gv = vroot.findViewById(R.id.gvBooks);
        m_tlTitle.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                BooktypeItem item;
                item = (BooktypeItem) tab.getTag();
                if (item != null) {
                    AddTabItems(item);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        Paint paint = new Paint();
        paint.setTextSize(MathTools.sp2pxf(m_act, 14.0F));
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Reserves room for three lines of 14sp text. Example: ascent -20 px and descent 5 px give
        // ceil(25) = 25, so the height is 75 px.
        m_booktextHeight = 3 * ((int) Math.ceil(fontMetrics.descent + Math.abs(fontMetrics.ascent)));
        String BookCachePath = MainApp.m_Datapath + "/app";
        File dir = new File(BookCachePath);
        // If the cache directory can't be created, setup stops here: no category request is sent
        // and no adapter is attached.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return;
            }
        }
        m_bookslist = new ArrayList<>();
        HashMap<String, String> fd = new HashMap<>();
        fd.put("marketid", "D");
        // Request id 61 routes the reply to the category branch of doAPIResult.
        HttpAsyncTask task = new HttpAsyncTask(
                "https://api.booksvc.example/v2/bookdata/getddbooktype",
                61, fd, m_act);
        task.executeOnExecutor(FULL_TASK_EXECUTOR);
        m_BookInfoDatalist = new ArrayList<>();
        m_bookAdapter = new BookInfoAdapter();
        gv.setAdapter(m_bookAdapter);
        gv.setOnItemClickListener(new OnBookItemClickListener());
    }

    /**
     * Opens a confirmation dialog for the tapped edition; the edition is kept in f_data so the
     * nested dialog listener can read it.
     */
    public class OnBookItemClickListener implements AdapterView.OnItemClickListener {
        public BookInfoData f_data;

        private OnBookItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            f_data = m_BookInfoDatalist.get(position);
            // The 8 passed here is the event code that InfordlgListener checks, so its value must
            // match.
            InforDialog dlg = new InforDialog(
                    m_act,
                    "您选择的是：" + f_data.bookName + "，" + f_data.bookGrade + f_data.bookSem,
                    "确认课本",
                    null,
                    8,
                    new InfordlgListener()
            );
            dlg.Show();
        }

        public class InfordlgListener implements InforDialog.OnInfodlgListener {

            private InfordlgListener() {
            }

            @Override
            public void onResult(int result, int event, String text) {
                // Only result 1 for event 8 acts: it saves the new book ID, closes every activity,
                // and starts Advert with hasadv set to 0.
                if (event == 8) {
                    if (result == 1) {
                        //这里改变书本
                        BookInfo.setBookID(MainApp.getInstance(), f_data.bookID);
                        MainApp.getInstance().finishAllActivity();
                        Intent intent = new Intent(MainApp.getInstance(), Advert.class);
                        intent.putExtra("hasadv", 0);
                        startActivity(intent);
                    }
                }
            }
        }
    }


}
