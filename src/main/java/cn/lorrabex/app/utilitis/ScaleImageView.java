/*
 * Shows a list of bitmaps as swipeable, zoomable pages in a full-screen dialog and saves the page
 * in view to shared pictures storage. Callers pass the bitmaps and a start index to setFiles and
 * then call create, which inflates one page per bitmap and moves to the start page. Each page
 * change updates the counter text. The save button takes the bitmap at the pager's current item.
 * Below Android 10 it checks or requests write permission through the hosting MainActivity, and
 * ReadWritePermission carries the bitmap to goWriteImg once the request returns. From Android 10
 * on, saveImageWithAndroidQ writes the bitmap through the MediaStore.
 */
package cn.lorrabex.app.utilitis;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.lorrabex.app.MainActivity;
import cn.lorrabex.app.R;

import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ScaleImageView {
    /**
     * Holds the bitmap that was chosen when save was pressed, so it can still be written after the
     * asynchronous permission request answers. It is an inner class so that it can reach
     * goWriteImg and the pager.
     */
    public class ReadWritePermission implements BaseActivity.AndroidBasePermissionListener {
        public Bitmap f_bmp;

        public ReadWritePermission(Bitmap f_bmp) {
            this.f_bmp = f_bmp;
        }

        @Override
        public void permissionResult(int requestCode, @NonNull int[] grantResults) {
            // Writes whatever the request code and the grant results contain.
            goWriteImg(f_bmp);
        }
    }

    public static class MyPagerAdapter extends PagerAdapter {

        /**
         * This is the same list object that create fills, so pages always reflect that list.
         */
        private final List<View> views;
        private final Dialog dialog;

        public MyPagerAdapter(List<View> views, Dialog dialog) {
            this.views = views;
            this.dialog = dialog;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(@Nullable View v, @Nullable Object o) {
            // Each page object is the view itself, as returned by instantiateItem, so a reference
            // comparison is enough.
            return v == o;
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @Nullable Object object) {
            // With an empty list the dialog is closed instead. If the position equals the list
            // size, for example 3 with three views, it is moved back to the last index, 2, before
            // that view is removed.
            if (position == 0 && views.size() == 0) {
                dialog.dismiss();
            } else {
                if (position == views.size()) {
                    position--;
                }
                container.removeView(views.get(position));
            }
        }

        @Override
        public int getItemPosition(@Nullable Object object) {
            // Returning POSITION_NONE makes the pager treat every page as changed after a data
            // refresh, so pages are rebuilt from the list.
            return POSITION_NONE;
        }
    }

    private final Activity activity;
    /**
     * Shows the counter as "current/total", where current is 1-based.
     */
    private TextView imageCount;
    private Dialog dialog;
    private ViewPager viewPager;
    private List<View> views;
    /**
     * Filled only by setFiles, and both create and the save button read it, so setFiles has to be
     * called first.
     */
    private List<Bitmap> bmps;
    private int startPosition;

    public ScaleImageView(Activity activity) {
        this.activity = activity;
        init();
    }

    // 外置存储写入图片
    private void goWriteImg(Bitmap f_bmp) {
        File imgPath = null;
        // From Android 7 the app's own pictures folder is used; otherwise a TranslateIMG folder at
        // the storage root. A null folder ends the save with no message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imgPath = activity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            imgPath = new File(Environment.getExternalStorageDirectory(), "TranslateIMG");
        }
        if (imgPath == null) {
            return;
        }
        //因为文件夹有可能不存在 所以先判断创建一下
        if (!imgPath.exists() && !imgPath.mkdir()) {
            return;
        } else {

            // 以当前时间作为文件名
            String name = System.currentTimeMillis() + ".jpg";

            // 创建文件对象
            File imgFile = new File(imgPath, name);
            try {
                // 文件写入的输出流
                try (FileOutputStream output = new FileOutputStream(imgFile)) {
                    f_bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
                    output.flush();
                }

                // 插入系统相册
                String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), imgFile.getAbsolutePath(), name, null);
                if (url != null) {
                    Snackbar.make(viewPager, "图片保存成功", Snackbar.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Snackbar.make(viewPager, "图片保存失败", Snackbar.LENGTH_SHORT).show();
                return;
            }

            // 通知系统文件发生改变
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imgFile)));
        }
    }


    private void init() {
        // Builds the dialog and wires its listeners once per instance, and each later create call
        // reuses them.
        @SuppressLint("InflateParams") RelativeLayout layout = (RelativeLayout) View.inflate(activity, R.layout.dialog_scale_image, null);
        ImageView close = layout.findViewById(R.id.scale_image_close);
        ImageView save = layout.findViewById(R.id.scale_image_save);
        imageCount = layout.findViewById(R.id.scale_image_count);
        viewPager = layout.findViewById(R.id.scale_image_view_pager);
        dialog = new Dialog(activity, R.style.Dialog_Fullscreen);
        dialog.setContentView(layout);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current item indexes bmps directly. This holds because create builds one
                // page per bitmap in the same order.
                Bitmap f_bmp = bmps.get(viewPager.getCurrentItem());
                //判断存储的版本
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    //android 9及以下
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    // The permission helpers are called on MainActivity, so this branch needs the
                    // constructor's activity to be one.
                    MainActivity mainActivity = (MainActivity) activity;
                    if (mainActivity.hasPermission(permissions)) {
                        goWriteImg(f_bmp);
                    } else {
                        // 还没有权限，请求权限
                        mainActivity.requestPermission(10, new ReadWritePermission(f_bmp), permissions);
                    }
                } else {
                    //android 10
                    //生成名字 IMG_时间戳 + 4位随机字符 + .png
                    String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                    // The timestamp has only one-second resolution, so the four appended
                    // characters keep names saved within the same second apart.
                    String fileName = "IMG_" + timestamp + MathTools.getNumSmallLetter(4) + ".png";
                    if (saveImageWithAndroidQ(activity, f_bmp, fileName)) {
                        Snackbar.make(viewPager, "图片保存成功", Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Converts the 0-based index to a 1-based counter. For example, index 2 with five
                // views shows "3/5".
                imageCount.setText((position + 1) + "/" + views.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Inserts a pending MediaStore row under Pictures and streams the PNG bytes into it. It then
     * clears the pending flag, or deletes the row if writing threw. It returns false below Android
     * 10 or when the insert gives no row.
     */
    private boolean saveImageWithAndroidQ(Context context, Bitmap save_image, String fileName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }

        OutputStream outputStream = null;
        Uri item = null;
        boolean saved = true;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DESCRIPTION, "translate picture");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // While IS_PENDING is 1 the row is hidden from other apps, so a half-written image is
        // never picked up.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        //参数依次是：文件访问的uri入口、要添加的文件信息
        ContentResolver resolver = context.getContentResolver();
        item = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (item == null) {
            return false;
        } else {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Compresses the whole bitmap into memory first, then copies the bytes in
                // 4096-byte chunks to the content stream.
                save_image.compress(Bitmap.CompressFormat.PNG, 100, baos);
                InputStream isBm = new ByteArrayInputStream(baos.toByteArray());
                outputStream = resolver.openOutputStream(item);
                if (outputStream != null) {
                    try {
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = isBm.read(buf)) != -1) {
                            outputStream.write(buf, 0, len);
                        }
                        outputStream.flush();
                    } finally {
                        // Closing in finally releases the stream even when a write throws. That
                        // IOException is then caught below and marks the save as failed.
                        outputStream.close();
                    }
                    isBm.close();
                }
            } catch (IOException e) {
                saved = false;
            }
        }

        // 写入结束，取消IS_PENDING状态
        values.clear();
        // After clear, only IS_PENDING=0 is sent, so the update changes just that column.
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        // A failed write removes its entry, so no broken image is left hidden or shown.
        if (saved)
            resolver.update(item, values, null, null);
        else
            resolver.delete(item, null, null);
        return saved;
    }

    public void create() {
        // Shows the dialog and builds a fresh page list from bmps on each call. The page-change
        // listener reads this new list for its total.
        dialog.show();
        views = new ArrayList<>();
        MyPagerAdapter myPagerAdapter = new MyPagerAdapter(views, dialog);
        for (Bitmap bmp : bmps) {
            @SuppressLint("InflateParams") FrameLayout frameLayout = (FrameLayout) View.inflate(activity, R.layout.item_scale_img, null);
            ZoomImageView zoomImageView = frameLayout.findViewById(R.id.scale_image_view);
            zoomImageView.setImageBitmap(bmp);
            views.add(frameLayout);
            viewPager.setAdapter(myPagerAdapter);
        }
        // Moving to a different page fires onPageSelected and updates the counter. For start 0 the
        // text set by setFiles stays.
        viewPager.setCurrentItem(startPosition);
    }

    /**
     * Copies the given bitmaps into a list this object owns, so later changes to the caller's list
     * don't alter the pages. For example, three bitmaps with start 0 show "1/3" before create
     * runs.
     */
    public void setFiles(List<Bitmap> bmps, int start) {
        if (this.bmps == null) {
            this.bmps = new LinkedList<>();
        } else {
            this.bmps.clear();
        }
        this.bmps.addAll(bmps);
        startPosition = start;
        imageCount.setText((start + 1) + "/" + bmps.size());
    }
}
