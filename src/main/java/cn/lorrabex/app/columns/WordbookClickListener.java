/*
 * Sends the user to the wordbook screen after asking the hosting activity to refresh.
 */
package cn.lorrabex.app.columns;

import android.view.View;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;

public final class WordbookClickListener implements View.OnClickListener {
    public final HomeFragment fragment;

    public WordbookClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.activity.refresh();
        // The pending flag is copied into refreshRequested after the refresh call and before
        // navigate, so it is already set when the wordbook destination starts.
        MainApp.appState.refreshRequested = MainApp.appState.pendingRefresh;
        fragment.activity.navController.navigate(R.id.id_wordbook);
    }
}
