/*
 * Sends a request for the words similar to the word that the owning WordMain screen is showing,
 * using that word's similarId and a fixed function id.
 */
package cn.lorrabex.app.columns.word;

import android.view.View;

import cn.lorrabex.app.utilitis.WebRequestHelper;

import java.util.HashMap;

/**
 * 点击后请求相似单词
 */
public final class SimilarWordListener implements View.OnClickListener
{
    public final WordMain wordMain;

    public SimilarWordListener(final WordMain wordMain) {
        this.wordMain = wordMain;
    }

    @Override
    public void onClick(final View view) {
        final WebRequestHelper httpRequest = new WebRequestHelper(wordMain.activity);
        final String funcId = String.valueOf(73);
        // The current word is read at click time, so the request always uses whichever word is
        // showing when tapped.
        final String similarId = String.valueOf(wordMain.currentWord.similarId);
        final HashMap<String, String> params = new HashMap<>();
        params.put("funcid", funcId);
        params.put("similarid", similarId);
        httpRequest.setParams(params);
        httpRequest.requestMethod = 1;
        httpRequest.url = "https://api.service.example/v3/bookdata/wordsimilar";
        // The request runs asynchronously on the shared executor, and onClick returns straight
        // away.
        httpRequest.executeOnExecutor(WebRequestHelper.executor);
    }
}
