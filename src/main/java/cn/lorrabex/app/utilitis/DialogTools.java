/*
 * Builds an AlertDialog with a title, a message and one confirm button that calls the given
 * listener, and shows it only when debugVisible is true.
 */
package cn.lorrabex.app.utilitis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogTools {
    private static final boolean isShown = false;

    public static void ShowMsg(Context p_context, String pTitle, String pText, int pIconID, boolean debugVisible, DialogInterface.OnClickListener pAct) {
        AlertDialog.Builder builder = new AlertDialog.Builder(p_context);
        // When debugVisible is false, the builder is discarded and nothing is shown.
        if (debugVisible) {
            builder.setTitle(pTitle);
            builder.setMessage(pText);
            //ADD按钮添加点击事件
            builder.setPositiveButton("确认", pAct);
            builder.create().show();
        }
    }
}
