/*
 * Lists the units of the current book that have video, using MainApp.m_Book.m_unitlist when it is
 * loaded and otherwise fetching it, with doAPIResult parsing the reply before initialUnits runs.
 * initialUnits filters video units, fills their display name and access level in place, and hands
 * the filtered list to both the book and videoUnitAdapter. Each row's thumbnail is read from a PNG
 * cache under m_UnitPath, or downloaded by Glide into UnitDownloadTarget, which scales the image,
 * saves it and draws it. showImg draws both paths alike, overlaying a lock for locked units. A tap
 * either opens the video list or id_videomain, or shows BeforeMain.
 */
package cn.lorrabex.app.columns.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.lorrabex.app.BeforeMain;
import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.userdata.BookInfo;
import cn.lorrabex.app.utilitis.BaseFragment;
import cn.lorrabex.app.utilitis.HttpAsyncTask;
import cn.lorrabex.app.utilitis.MathTools;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class videoUnit extends BaseFragment {
    private ListView m_lvUnit;

    /**
     * Directory for cached unit thumbnails, m_Datapath/book<id>/unit/, with a trailing slash so
     * photo names can be appended directly; it is set in onViewCreated before any row is drawn.
     */
    private String m_UnitPath;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setNavPara("VideoUnit", R.layout.fragment_videounit);
        return inflater.inflate(R.layout.fragment_videounit,container,false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pop_WaitWindow != null) {
            pop_WaitWindow.dismiss();
            pop_WaitWindow = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // If the directory is missing and cannot be created, the method returns before
        // super.onViewCreated, leaving the list with no adapter or click listener.
        m_UnitPath = MainApp.m_Datapath+ "/book" + MainApp.m_Book.m_BookID + "/unit/";
        File file = new File(m_UnitPath);
        if (!file.exists()) {
            if (!file.mkdirs()) return;
        }
        super.onViewCreated(view,savedInstanceState);

        m_lvUnit = vroot.findViewById(R.id.lvUnitlist);
        m_lvUnit.setOnItemClickListener(new OnUnitItemClickListener());

        // Units already loaded for this book are reused. Otherwise a waiting popup is shown and
        // the list is requested, and the reply is handled by doAPIResult under apptype 100.
        if (MainApp.m_Book.m_unitlist != null && MainApp.m_Book.m_unitlist.size() > 0) {
            initialUnits();
        } else {
            pop_WaitWindow = new PopupWindow();
            pop_WaitWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            pop_WaitWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            pop_WaitWindow.setFocusable(true);
            View v = View.inflate(getActivity(),R.layout.popwindow_waiting,null);
            pop_WaitWindow.setContentView(v);
            pop_WaitWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER,0,0);
            HashMap<String, String> params = new HashMap<>();
            params.put("marketid","D");
            params.put("bookid",String.valueOf(MainApp.m_Book.m_BookID));
            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(
                    "https://service.example/v2/bookdata/allunit", 100, params, m_act);
            httpAsyncTask.executeOnExecutor(FULL_TASK_EXECUTOR);
        }
    }

    private void initialUnits() {
        // An empty list, including one parsed from an empty reply, only shows a toast and leaves
        // m_Studyingunitlist unchanged.
        if (MainApp.m_Book.m_unitlist.size() > 0) {
            ArrayList<BookInfo.UnitInfo> units = new ArrayList<>();
            for (int i=0; i < MainApp.m_Book.m_unitlist.size(); i++) {
                BookInfo.UnitInfo unit = MainApp.m_Book.m_unitlist.get(i);
                // Only units with is_video above 0 are listed; their fullName and userType are
                // written into the shared UnitInfo objects, not into copies.
                if (unit.is_video > 0) {
                    // The title is appended only when it differs from the name, so a unit whose
                    // title repeats its name shows it once.
                    if (!unit.unittitle.equals(unit.unitname))
                        unit.fullName = unit.unitname + " " + unit.unittitle;
                    else
                        unit.fullName = unit.unitname;

                    // Without the check flag or an activated book, userType is 2 - is_video.
                    // is_video 1 gives 1, which is playable and tagged free. is_video 2 gives 0
                    // and any larger value gives a negative number; both are drawn with a lock and
                    // refused on click.
                    if (MainApp.m_ifcheck)
                        unit.userType = 102;
                    else if (MainApp.m_Book.m_actived) {
                        unit.userType = 101;
                    } else {
                        unit.userType = 2 - unit.is_video;
                    }
                    units.add(unit);
                }
            }

            // The stored list is the same object the adapter shows, so click positions index into
            // it.
            MainApp.m_Book.m_Studyingunitlist = units;
            m_lvUnit.setAdapter(new videoUnitAdapter(getActivity(), units));
        } else
            Toast.makeText(getActivity(),"没有单元信息。", Toast.LENGTH_LONG).show();
    }

    public class videoUnitAdapter extends BaseAdapter {

        public ArrayList<BookInfo.UnitInfo> datas;
        public LayoutInflater layoutInflater;

        public videoUnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> datas) {
            this.datas = datas;
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Views are looked up once per inflated row and kept in its tag; a recycled row reuses
            // the holder, including its pending target.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_unit, parent,false);
                holder = new ViewHolder();
                holder.ivUnitface = convertView.findViewById(R.id.imgUnitface);
                holder.tvEn = convertView.findViewById(R.id.tven);
                holder.tvCn = convertView.findViewById(R.id.tvcn);
                holder.ivDone = convertView.findViewById(R.id.imgdone);
                holder.tvDone = convertView.findViewById(R.id.tvdone);
                holder.tvFree = convertView.findViewById(R.id.tvFree);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BookInfo.UnitInfo unit = datas.get(position);

            // Glide loads at a fixed 60dp square, showing the placeholder while loading, the
            // fallback for a null URL and the error drawable on failure.
            RequestOptions options = new RequestOptions()
                    .override(getResources().getDimensionPixelSize(R.dimen.App_size_dp60),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp60))
                    .placeholder(R.drawable.img_default)
                    .fallback(R.drawable.img_default)
                    .error(R.drawable.img_load_failure) ;
            // Asks for non-hardware bitmaps on Android O and later, so the image can be painted
            // onto the software Canvas in onResourceReady.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) options.disallowHardwareConfig();

            String path = m_UnitPath + unit.photo;
            File fiPhoto = new File(path);
            // The cache file counts as usable only if it exists, is a regular file and is not
            // empty; any other state triggers a download.
            boolean bload = !fiPhoto.exists() || !fiPhoto.isFile() || fiPhoto.length() <= 0;

            // A recycled row drops the download of the unit it showed before.
            if (holder.target != null) {
                Glide.with(m_act).clear(holder.target);
                holder.target = null;
            }
            if (bload) {
                // With Glide's disk cache off, the PNG written by UnitDownloadTarget is the only
                // stored copy, so later binds of this unit read that file instead of the network.
                holder.target = Glide.with(m_act).load(unit.photourl)
                        .apply(options)
                        .diskCacheStrategy(DiskCacheStrategy.NONE) //不做磁盘缓存
                        .into(new videoUnit.UnitDownloadTarget(holder.ivUnitface, holder.tvFree, unit.userType, path));
            } else {
                // A cached file is decoded on the calling thread and goes through the same lock
                // and free rendering as a download.
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                showImg(bitmap, unit.userType, holder.ivUnitface, holder.tvFree);
            }

            holder.tvEn.setText(unit.fullName);
            holder.tvCn.setText(unit.namecn);
            // The done markers are always hidden in this list.
            holder.ivDone.setVisibility(View.GONE);
            holder.tvDone.setVisibility(View.GONE);

            return convertView;
        }

        public class ViewHolder {
            public ImageView ivUnitface;
            public TextView tvEn;
            public TextView tvCn;
            public ImageView ivDone;
            public TextView tvDone;
            public TextView tvFree;
            /**
             * Pending Glide target for this row, kept so that a recycled row can cancel it before
             * starting another load.
             */
            public UnitDownloadTarget target;
        }
    }

    /**
     * Glide target that scales a downloaded image, writes it to the cache file and draws it with
     * the unit's access level captured at creation.
     */
    public class UnitDownloadTarget extends CustomTarget<Drawable> {

        private final int m_usertype;
        private final ImageView m_iv;
        private final TextView m_tvFree;
        /**
         * Holds the cache file path passed in by getView, not a display name.
         */
        private final String m_fullname;

        public UnitDownloadTarget(ImageView iv, TextView tvFree, int usertype, String fullname) {
            m_usertype = usertype;
            m_iv = iv;
            m_tvFree = tvFree;
            m_fullname = fullname;
        }

        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            int nDefaultSize = m_act.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
            int nWidth = resource.getIntrinsicWidth();
            int nHeight = resource.getIntrinsicHeight();

            // The drawable is painted into a software bitmap at its intrinsic size and then scaled
            // to the 60dp square. That scaled bitmap is both saved and shown, so the cached file
            // is already row-sized.
            Bitmap bitmapOrg = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmapOrg);
            resource.setBounds(0, 0, nWidth, nHeight);
            resource.draw(canvas);
            Bitmap dst = Bitmap.createScaledBitmap(bitmapOrg, nDefaultSize, nDefaultSize, true);
            // Paths of three characters or fewer are not written; the image is still displayed.
            if (m_fullname.length() > 3){
                File file = new File(m_fullname);    //将要保存图片的路径
                // A write failure is only logged and the partial file removed, so the image is
                // downloaded again next time. The image is still shown for this row.
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    dst.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    stream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    file.delete();
                }
            }
            showImg(dst,  m_usertype, m_iv, m_tvFree);
        }

        /**
         * Nothing is released here; the row keeps its last bitmap until the next bind or load
         * replaces it.
         */
        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {

        }
    };

    private void showImg(Bitmap source, int usertype,ImageView iv, TextView tvFree)
    {
        Bitmap bitmap;
        int nDefaultSize = m_act.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        // Locked units, with userType 0 or below, get the lock and square overlay composed by
        // MathTools.lockBitmap; all others show the image unchanged.
        if (usertype <= 0)
            bitmap = MathTools.lockBitmap(source,
                    MathTools.getBitmapFromVectorDrawable(m_act, R.drawable.ic_locked, nDefaultSize, nDefaultSize, false),
                    MathTools.getBitmapFromVectorDrawable(m_act, R.drawable.ic_square, nDefaultSize, nDefaultSize, false)
                    , 90 ,0.5F);
        else
            bitmap = source;

        iv.setImageBitmap(bitmap);

        // The free tag shows for userType 1 to 99; locked units and those at 100 or above hide it
        // but keep its space, as INVISIBLE.
        if (tvFree != null) {
            if (usertype > 0 && usertype < 100)
                tvFree.setVisibility(View.VISIBLE);
            else
                tvFree.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void doAPIResult(int apptype, String message, JSONArray arr, String sz_errMsg, byte[] data) {

        // Only replies tagged 100, matching the request made in onViewCreated, are handled.
        if (apptype != 100)
            return;

        if(arr != null) {
            Gson gson = new Gson();
            // Gson maps the reply array straight onto UnitInfo objects, replacing the book's whole
            // unit list.
            MainApp.m_Book.m_unitlist = gson.fromJson(arr.toString(),  new TypeToken<ArrayList<BookInfo.UnitInfo>>(){}.getType());
            initialUnits();
        }

        // Dismissed whether or not the reply carried an array, so the waiting popup never outlives
        // the reply.
        if (pop_WaitWindow != null) {
            pop_WaitWindow.dismiss();
            pop_WaitWindow = null;
        }
    }

    public class OnUnitItemClickListener implements ListView.OnItemClickListener {
        private OnUnitItemClickListener() { }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BookInfo.UnitInfo item = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (item == null) return;

            // For a playable unit, more than one video opens the list and exactly one goes
            // straight to the player; with no loaded list the player fetches it first (index -1).
            // A videocount of 0 or less only plays the click sound and records the unit.
            if (item.userType > 0) {
                m_act.PlayClick();

                // Set before navigating, because videoList reads m_CurrentUnit when its fragment
                // object is constructed.
                MainApp.m_Book.m_CurrentUnit = item;
                if (item.videocount > 1)
                    m_act.m_navController.navigate(R.id.id_videolist);
                else if (item.videocount == 1) {
                    item.StudyingIndex = item.m_datalist.size() > 0 ? 0 : -1;
                    m_act.m_navController.navigate(R.id.id_videomain);
                }
            } else {
                new BeforeMain(m_act).Show();
            }
        }
    }
}
