package cn.lorrabex.app.utilitis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Pattern;

import cn.lorrabex.app.application.MainApp;

/**
 * Static helpers shared by the screens: request signing, random strings, QR codes, bitmaps,
 * text fitting, files and device information.
 */
public class MathTools {
    private static final Random m_Random = new Random();
    private static final String NUM_SMALL_LETTERS = "0123456789abcdefghijklmnopqrstuvwxyz";
    private static final Pattern CHINESE = Pattern.compile("[\u4e00-\u9fa5]");

    // ---------------------------------------------------------------- 签名
    /**
     * Signs the request fields: lowercase hex SHA-1 of the fields sorted by key and joined as
     * k=v&k=v (raw values), followed by "&key=" + MainApp.m_Appkey. A "signal" entry in paras is
     * left out of the signature.
     * mode 1 returns "?" + the URL query (values URL-encoded) ending with "&signal=...", to be
     * appended to a base URL; mode 0 returns the same query without the "?".
     */
    public static String Signal(HashMap<String, String> paras, int mode) throws Exception {
        TreeMap<String, String> sorted = sortedParas(paras);
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
        }
        query.append("signal=").append(signValue(sorted));
        return (mode == 1 ? "?" : "") + query;
    }

    /** The signal value alone (used by HttpAsyncTask for multipart uploads). */
    static String SignalValue(HashMap<String, String> paras) throws Exception {
        return signValue(sortedParas(paras));
    }

    private static TreeMap<String, String> sortedParas(HashMap<String, String> paras) {
        TreeMap<String, String> sorted = new TreeMap<>();
        if (paras != null) {
            for (Map.Entry<String, String> e : paras.entrySet()) {
                if (e.getKey() == null || e.getKey().equals("signal")) continue;
                sorted.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
        }
        return sorted;
    }

    private static String signValue(TreeMap<String, String> sorted) throws Exception {
        StringBuilder raw = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (raw.length() > 0) raw.append('&');
            raw.append(e.getKey()).append('=').append(e.getValue());
        }
        raw.append("&key=").append(MainApp.m_Appkey == null ? "" : MainApp.m_Appkey);
        return sha1Hex(raw.toString());
    }

    private static String sha1Hex(String text) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] digest = md.digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Lowercase hex SHA-1 of the text ("" when it cannot be computed). */
    public static String encryptToSHA(String info) {
        try {
            return sha1Hex(info == null ? "" : info);
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- 随机数
    /** n random characters from digits and lowercase letters. */
    public static String getNumSmallLetter(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(NUM_SMALL_LETTERS.charAt(m_Random.nextInt(NUM_SMALL_LETTERS.length())));
        }
        return sb.toString();
    }

    /** A random int from min to max, both included. */
    public static int getNum(int min, int max) {
        if (max <= min) return min;
        return min + m_Random.nextInt(max - min + 1);
    }

    /** Unique transaction string for WeChat requests: type + current time. */
    public static String buildTransaction(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    // ---------------------------------------------------------------- 设备信息
    /**
     * The ANDROID_ID; when the system gives none, a random id kept in the "KCKSFiles" prefs under
     * "DeviceID".
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceID(Context context) {
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(id)) return id;
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
        id = sp.getString("DeviceID", "");
        if (TextUtils.isEmpty(id)) {
            id = getNumSmallLetter(16);
            sp.edit().putString("DeviceID", id).apply();
        }
        return id;
    }

    /** Maker, model and Android version of the device. */
    public static String getMobileInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + " SDK " + Build.VERSION.SDK_INT;
    }

    /** WeChat is installed and new enough for payment requests. */
    public static boolean isWXAppInstalledAndSupported(IWXAPI api) {
        return api != null && api.isWXAppInstalled()
                && api.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT;
    }

    // ---------------------------------------------------------------- 二维码
    /**
     * QR code of w x h pixels with ZXing hints charset / ecLevel ("L","M","Q","H") / margin, in
     * colorOn on colorOff, with the logo centred at logoRatio of the width (no logo when null).
     * Returns null when the content is empty or cannot be encoded.
     */
    public static Bitmap createQRCodewithLogo(String content, int width, int height, String charset, String ecLevel,
                                              String margin, int colorOn, int colorOff, Bitmap logo, float logoRatio) {
        if (TextUtils.isEmpty(content) || width <= 0 || height <= 0) return null;
        try {
            HashMap<EncodeHintType, Object> hints = new HashMap<>();
            if (!TextUtils.isEmpty(charset)) hints.put(EncodeHintType.CHARACTER_SET, charset);
            if (!TextUtils.isEmpty(ecLevel)) hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(ecLevel));
            if (!TextUtils.isEmpty(margin)) hints.put(EncodeHintType.MARGIN, margin);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? colorOn : colorOff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            if (logo != null) {
                return addQRCodeLogo(bitmap, logo, logoRatio);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A copy of the QR bitmap with the logo centred, logo width = ratio of the QR width. */
    public static Bitmap addQRCodeLogo(Bitmap src, Bitmap logo, float ratio) {
        if (src == null) return null;
        if (logo == null) return src;
        int w = src.getWidth(), h = src.getHeight();
        int lw = logo.getWidth(), lh = logo.getHeight();
        if (w <= 0 || h <= 0 || lw <= 0 || lh <= 0) return src;
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(src, 0, 0, null);
        float dw = w * ratio;
        float dh = dw * lh / lw;
        RectF dst = new RectF((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2);
        canvas.drawBitmap(logo, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    // ---------------------------------------------------------------- 位图
    /**
     * Draws a (vector) drawable into a w x h bitmap. whiteBack (used for logos laid on QR codes)
     * puts the drawable, slightly inset, on a white rounded square so it stays readable; otherwise
     * the drawable fills the transparent bitmap.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId, int w, int h, boolean whiteBack) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable == null) return null;
        if (w <= 0) w = Math.max(1, drawable.getIntrinsicWidth());
        if (h <= 0) h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (whiteBack) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            float r = Math.min(w, h) / 8f;
            canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
            int inset = Math.min(w, h) / 10;
            drawable.setBounds(inset, inset, w - inset, h - inset);
        } else {
            drawable.setBounds(0, 0, w, h);
        }
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Thumbnail with a lock: the square is drawn with the given alpha (0-255) as a backing under
     * the lock icon, both centred at ratio of the thumbnail's smaller side.
     */
    public static Bitmap lockBitmap(Bitmap src, Bitmap lock, Bitmap square, int alpha, float ratio) {
        if (src == null) return null;
        int w = src.getWidth(), h = src.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(src, 0, 0, null);
        float size = Math.min(w, h) * ratio;
        RectF dst = new RectF((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2);
        if (square != null) {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setAlpha(alpha);
            canvas.drawBitmap(square, null, dst, paint);
        }
        if (lock != null) {
            canvas.drawBitmap(lock, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return out;
    }

    /** PNG bytes of the bitmap (WeChat thumbnails); the bitmap is recycled when asked. */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /**
     * Shrinks the image file in place: decoded at 1/factor of its size and written back as JPEG.
     * When the file cannot be decoded or does not get smaller it is deleted, so a caller looping
     * on the file size always ends.
     */
    public static void saveBefore(String imgPath, int factor) {
        File file = new File(imgPath);
        long before = file.length();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = Math.max(2, factor);
        Bitmap bmp = BitmapFactory.decodeFile(imgPath, opts);
        if (bmp == null) {
            file.delete();
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        bmp.recycle();
        if (file.length() <= 0 || file.length() >= before) {
            file.delete();
        }
    }

    // ---------------------------------------------------------------- 文字
    /** The text contains Chinese characters. */
    public static boolean isHasChinese(String str) {
        return str != null && CHINESE.matcher(str).find();
    }

    /** sp to pixels. */
    public static float sp2pxf(Context context, float spValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, context.getResources().getDisplayMetrics());
    }

    /** parseInt with a default; "3.0" (numbers read back by Gson) gives 3. */
    public static int strtointdef(String str, int def) {
        if (str == null) return def;
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(str.trim());
            } catch (NumberFormatException e2) {
                return def;
            }
        }
    }

    /** 0..5 stars for a score of 0..100. */
    public static int get5Score(double score) {
        if (score >= 90) return 5;
        if (score >= 75) return 4;
        if (score >= 60) return 3;
        if (score >= 40) return 2;
        if (score >= 20) return 1;
        return 0;
    }

    /** Shrinks the button's text size until its text fits its width less extra pixels. */
    public static void fitTextsizeButton(Button button, int extra) {
        fitText(button, button.getWidth() - extra);
    }

    /**
     * Shrinks the text size until the text fits the room its LinearLayout parent leaves it (the
     * parent's inner width less the other visible children), less extra1 + extra2 pixels.
     */
    public static void fitTextsizeLinearLayout(TextView tv, int extra1, int extra2) {
        int room = tv.getWidth();
        if (tv.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) tv.getParent();
            room = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child != tv && child.getVisibility() != View.GONE) room -= child.getWidth();
            }
            if (tv.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
                room -= lp.leftMargin + lp.rightMargin;
            }
        }
        fitText(tv, room - extra1 - extra2);
    }

    private static void fitText(TextView tv, int width) {
        int room = width - tv.getCompoundPaddingLeft() - tv.getCompoundPaddingRight();
        CharSequence text = tv.getText();
        if (room <= 0 || TextUtils.isEmpty(text)) return;
        Paint paint = new Paint(tv.getPaint());
        float size = tv.getTextSize();
        String longest = "";
        for (String line : text.toString().split("\n")) {
            if (line.length() > longest.length()) longest = line;
        }
        paint.setTextSize(size);
        while (size > 8 && paint.measureText(longest) > room) {
            size -= 1;
            paint.setTextSize(size);
        }
        if (size != tv.getTextSize()) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    // ---------------------------------------------------------------- 文件
    /** Names of the non-empty files in the folder (an empty list when it has none). */
    public static ArrayList<String> getFilelist(String dir) {
        ArrayList<String> list = new ArrayList<>();
        File[] files = (dir == null) ? null : new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.length() > 0) list.add(f.getName());
            }
        }
        return list;
    }

    /** Deletes the folder and everything in it. */
    public static boolean deleteDir(String path) {
        return path != null && deleteFile(new File(path));
    }

    private static boolean deleteFile(File file) {
        if (!file.exists()) return true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }
}
