/*
 * Opens the given user agreement HTML under this fixed title.
 */
package cn.lorrabex.app.utilitis;

import android.content.Context;

// 用户协议
public class LicenseDialog extends HtmlDialog {
    public LicenseDialog(Context context, String html) {
        super(context, html, "用户协议");
    }
}
