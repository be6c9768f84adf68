/*
 * Shows the given HTML in an HtmlDialog titled for the privacy policy.
 */
package cn.lorrabex.app.utilitis;

import android.content.Context;

// 隐私政策
public class PolicyDialog extends HtmlDialog {
    public PolicyDialog(Context context, String html) {
        super(context, html, "隐私政策");
    }
}
