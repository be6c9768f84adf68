package cn.lorrabex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Android O 及以上：请用户在系统设置中允许本应用安装未知来源应用，结果交给 sListener，然后结束。
 */
public class AndroidOPermissionActivity extends AppCompatActivity {
    private static final int INSTALL_PERMISS_CODE = 1;

    public static AndroidOInstallPermissionListener sListener;

    public interface AndroidOInstallPermissionListener {
        void permissionSuccess();

        void permissionFail();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, INSTALL_PERMISS_CODE);
        } else {
            if (sListener != null) {
                sListener.permissionSuccess();
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INSTALL_PERMISS_CODE) {
            if (sListener != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().canRequestPackageInstalls()) {
                    sListener.permissionSuccess();
                } else {
                    sListener.permissionFail();
                }
            }
            finish();
        }
    }
}
