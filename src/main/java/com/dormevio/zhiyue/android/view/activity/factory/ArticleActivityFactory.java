/*
 * Launches ArticleActivity with a title, two display flags and a card atom, and gives that
 * activity static readers for the same extras. Both launch methods share buildIntent, so the keys
 * written there must stay in step with the getInput methods. The atom is handed over through the
 * ZhiyueBundle singleton under a long id, so getInputAtom can only find it after buildIntent has
 * stored it in the same process.
 */
package com.dormevio.zhiyue.android.view.activity.factory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dormevio.zhiyue.android.model.ZhiyueBundle;
import com.dormevio.zhiyue.android.model.meta.card.CardMetaAtom;
import com.dormevio.zhiyue.android.view.activity.article.ArticleActivity;

public class ArticleActivityFactory {

    private static final String KEY_TITLE = "title";
    private static final String KEY_SHOW_LINK = "showLink";
    private static final String KEY_NEED_LIKE_AND_SHARE = "needLikeAndShare";
    private static final String KEY_ATOM = "atom";

    public static void start(Context context, String title, CardMetaAtom atom, boolean needLikeAndShare, boolean showLink) {
        // Launches from any Context without expecting a result; startForResult builds the
        // identical intent but needs an Activity to receive the request code back.
        context.startActivity(buildIntent(context, title, atom, needLikeAndShare, showLink));
    }

    public static void startForResult(Activity activity, String title, CardMetaAtom atom, boolean needLikeAndShare, boolean showLink, int requestCode) {
        activity.startActivityForResult(buildIntent(activity, title, atom, needLikeAndShare, showLink), requestCode);
    }


    public static String getInputTitle(Intent intent) {
        return intent.getStringExtra(KEY_TITLE);
    }

    public static boolean getInputShowLink(Intent intent) {
        // A missing flag reads as false, the same default used for the like-and-share flag below.
        return intent.getBooleanExtra(KEY_SHOW_LINK, false);
    }

    public static boolean getInputNeedLikeAndShare(Intent intent) {
        return intent.getBooleanExtra(KEY_NEED_LIKE_AND_SHARE, false);
    }

    public static CardMetaAtom getInputAtom(Intent intent) {
        // The id falls back to -1 when the intent carries none, and is then passed to peek as is;
        // whatever peek returns is cast to CardMetaAtom.
        long atomId = intent.getLongExtra(KEY_ATOM, -1);
        return (CardMetaAtom) ZhiyueBundle.getInstance().peek(atomId);
    }

    // The atom itself is kept in ZhiyueBundle; only its id travels in the intent
    private static Intent buildIntent(Context packageContext, String title, CardMetaAtom atom, boolean needLikeAndShare, boolean showLink) {
        Intent intent = new Intent(packageContext, ArticleActivity.class);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_SHOW_LINK, showLink);
        intent.putExtra(KEY_NEED_LIKE_AND_SHARE, needLikeAndShare);
        long atomId = ZhiyueBundle.getInstance().put(atom);
        intent.putExtra(KEY_ATOM, atomId);
        return intent;
    }
}
