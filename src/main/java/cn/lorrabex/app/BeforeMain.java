package cn.lorrabex.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.lorrabex.app.application.MainApp;

/**
 * 购买提示：课本未选择或未激活时提示用户，可转到当前页面的购买页(goBuy)或选择课本页(goSelectBook)。
 */
public class BeforeMain {
    private final Dialog m_Dialog;
    private final View m_View;
    private final MainActivity m_act;

    @SuppressLint("InflateParams")
    public BeforeMain(Context context) {
        // 传入普通 Context 时(MainApp.showInitialDlg)，从已登记的页面中取 MainActivity
        if (context instanceof MainActivity) {
            m_act = (MainActivity) context;
        } else {
            m_act = (MainActivity) MainApp.activities.get(MainActivity.class.getName());
        }
        Context dlgContext = (m_act != null) ? m_act : context;
        this.m_Dialog = new Dialog(dlgContext, R.style.DialogTools);
        this.m_View = LayoutInflater.from(dlgContext).inflate(R.layout.dialog_beforemain, null);

        TextView tvTitle = (TextView) this.m_View.findViewById(R.id.tvTitle);
        TextView tvInfo = (TextView) this.m_View.findViewById(R.id.tvInfo);
        Button btBuy = (Button) this.m_View.findViewById(R.id.btBuy);
        Button btSelectBook = (Button) this.m_View.findViewById(R.id.btSelectBook);
        if (MainApp.m_Book == null || MainApp.m_Book.m_BookID == 0) {
            tvTitle.setText("请选择课本");
            tvInfo.setText("您还没有选择课本，请先选择您正在使用的课本。");
            btBuy.setVisibility(View.GONE);
        } else {
            tvTitle.setText("激活课本");
            tvInfo.setText("您使用的课本“" + MainApp.m_Book.m_BookName + " " + MainApp.m_Book.m_GradeSem + "”尚未激活，激活后可以使用全部内容。");
            // 与侧滑菜单“激活使用”相同：审核中且未激活时不显示
            if (MainApp.m_ifcheck && !MainApp.m_Book.m_actived) {
                btBuy.setVisibility(View.GONE);
            }
            if (MainApp.m_Book.m_BookID == 137) {
                btSelectBook.setVisibility(View.GONE);
            }
        }

        btBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (m_act != null && m_act.m_CurFragment != null) {
                    m_act.PlayClick();
                    m_act.m_CurFragment.goBuy();
                }
            }
        });
        btSelectBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (m_act != null && m_act.m_CurFragment != null) {
                    m_act.PlayClick();
                    m_act.m_CurFragment.goSelectBook();
                }
            }
        });
        Button btClose = (Button) this.m_View.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void dismiss() {
        if (m_Dialog.isShowing()) {
            m_Dialog.dismiss();
        }
    }

    public void Show() {
        if (this.m_Dialog != null && this.m_Dialog.getWindow() != null) {
            this.m_Dialog.getWindow().setContentView(m_View);
            this.m_Dialog.getWindow().setLayout((int) (MainApp.m_Screenwidth * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
            this.m_Dialog.getWindow().setDimAmount(0.7f);
            this.m_Dialog.show();
        }
    }
}
