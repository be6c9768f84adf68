/*
 * Opens the given children's privacy HTML under this fixed title.
 */
package cn.lorrabex.app.utilitis;

import android.content.Context;

// 儿童隐私保护指引
public class KidsDialog extends HtmlDialog {
    public KidsDialog(Context context, String html) {
        super(context, html, "儿童隐私保护指引");
    }
}
