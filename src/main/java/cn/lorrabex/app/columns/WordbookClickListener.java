package cn.lorrabex.app.columns;

import android.view.View;

import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;

import models.AppState;

public final class WordbookClickListener implements View.OnClickListener {
    public final HomeFragment fragment;

    public WordbookClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.activity.refresh();
        AppState thisState = MainApp.appState;
        // The pending flag is copied into the request flag before navigating, so it is set when
        // the wordbook destination opens.
        thisState.refreshRequested = MainApp.appState.pendingRefresh;
        fragment.activity.navController.navigate(R.id.id_wordbook);
    }
}
