/*
 * Drives the sharing and account screens end to end against the test content server. Intents
 * resolve through Robolectric's package manager, and dialogs and activities are built and clicked
 * directly. Server state is read back through the server object and the app's model. Vendors are
 * bound in one of two ways: by requesting the bind page as the bind helper does, or by going
 * through the internal browser. Share checks re-query vendors remotely so that the app's view
 * matches the server. VIP tests switch on the app's private vipSystem field before any screen is
 * built, then read the outcome from the app and from UserSettings.
 */
package com.dormevio.zhiyue.android.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod.ExcuteType;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.utils.UserSettings;
import com.dormevio.zhiyue.android.view.activity.community.ShareAction;
import com.dormevio.zhiyue.android.view.activity.community.ShareInfo;
import com.dormevio.zhiyue.android.view.activity.vip.VipInfoActivity;
import com.dormevio.zhiyue.android.view.activity.vip.VipLoginActivity;
import com.dormevio.zhiyue.android.view.ayncio.VipLogout;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The share dialog, the share screen, binding a vendor through the internal browser, and VIP
 * login, info and logout, against the content server stand-in.
 */
public class ShareAndAccountsTest extends ScreensTestBase {
	/**
	 * The app's model, taken before each test. The unbind call, the vendor queries and the share
	 * helpers all go through it.
	 */
	private ZhiyueModel model;

	@Before
	public void setUp() {
		model = app.getZhiyueModel();
	}

	@Test
	public void shareDialogOffersFiveChoicesAndEachStartsItsIntent() throws Exception {
		// Registers four share targets so the package manager resolves their intents. The dialog
		// then lists five items. The image/jpeg target is the package that item 0 later starts.
		handledBy(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), "com.tencent.mm", "发送给朋友");
		handledBy(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), "com.example.sms", "短信");
		handledBy(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), "com.example.mail", "邮件");
		handledBy(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.example.notes", "便签");
		Activity host = host();
		// Collects a ShareInfo each time item 1 finds no bound vendor. The same list is shared by
		// every dialog built below.
		final List<ShareInfo> notBound = new ArrayList<ShareInfo>();

		AlertDialog dialog = shareDialog(host, notBound);
		assertEquals(5, shadowOf(dialog).getItems().length);

		// Item 0 first shows a preview dialog carrying the share text, and only its positive
		// button starts the target. The start lands on the main looper, which is why the looper is
		// idled before the started intent is read.
		shadowOf(dialog).clickOnItem(0);
		AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("春天来了", ((TextView) preview.findViewById(R.id.share_text)).getText().toString());
		preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent weixin = shadowOf(host).getNextStartedActivity();
		assertEquals("com.tencent.mm", weixin.getComponent().getPackageName());
		assertEquals("春天来了", weixin.getStringExtra(Intent.EXTRA_TEXT));

		// No vendor is bound yet, so item 1 calls the not-bound callback instead of starting
		// anything, and the list grows to one.
		shadowOf(shareDialog(host, notBound)).clickOnItem(1);
		settle();
		assertEquals(1, notBound.size());
		// Once vendor 11 is bound, the same item opens ShareActivity for article 2001.
		bind("11");
		shadowOf(shareDialog(host, notBound)).clickOnItem(1);
		settle();
		Intent weibo = shadowOf(host).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), weibo.getComponent().getClassName());
		assertEquals("2001", weibo.getStringExtra("articleId"));

		// Item 2 puts the article link, the server base URL plus /a/2001, into the SMS body.
		shadowOf(shareDialog(host, notBound)).clickOnItem(2);
		Intent sms = shadowOf(host).getNextStartedActivity();
		assertEquals(server.getBaseUrl() + "/a/2001", sms.getStringExtra("sms_body"));

		// Item 3 builds a mail intent. Its subject wraps the title and the app name in brackets,
		// and its body carries the link text.
		shadowOf(shareDialog(host, notBound)).clickOnItem(3);
		Intent mail = shadowOf(host).getNextStartedActivity();
		assertEquals("message/rfc822", mail.getType());
		assertEquals("【春天来了】分享自【" + app.getString(R.string.app_name) + "】",
				mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("查看原文"));

		// Item 4 wraps a plain text intent in a chooser, and the inner intent holds the share
		// text.
		shadowOf(shareDialog(host, notBound)).clickOnItem(4);
		Intent chooser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent more = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("春天来了", more.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareScreenCountsTo140AndPostsToTheBoundVendors() throws Exception {
		bind("11");
		ShareActivity activity = shareScreen();
		TextView count = (TextView) activity.findViewById(R.id.count_num);
		TextView desc = (TextView) activity.findViewById(R.id.count_desc);
		EditText comment = (EditText) activity.findViewById(R.id.edit_share_comment);
		// The static part is a space plus the 4-character title, 5 characters in all, so the
		// counter starts at 140 - 5 = 135 under the still-can-type label.
		assertEquals(" 春天来了", ((TextView) activity.findViewById(R.id.static_content)).getText().toString());
		assertEquals("135", count.getText().toString());
		assertEquals("还可以输入", desc.getText().toString());

		// 140 typed characters plus the 5 static ones make 145, which is 5 over the limit. The
		// counter switches to the over-limit label, shows 5 and turns red. Sending is then refused
		// with a toast, and the screen stays open.
		comment.setText(new String(new char[140]).replace('\0', '好'));
		assertEquals("5", count.getText().toString());
		assertEquals("已超出", desc.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.font_red), count.getCurrentTextColor());
		activity.findViewById(R.id.btn_header_right_text).performClick();
		assertEquals("分享失败：字数超出限制", ShadowToast.getTextOfLatestToast());

		// The server records the article id, the vendor and the comment joined to the static text
		// by a space, with bars between the fields. Success shows a toast and finishes the screen.
		comment.setText("推荐");
		activity.findViewById(R.id.btn_header_right_text).performClick();
		settle();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertTrue(server.getShares().toString(), server.getShares().contains("2001|11|推荐 春天来了"));

		// Unbound on the server while the app still thinks it is bound: the server refuses.
		model.unbind("11", false);
		// A fresh screen still counts vendor 11 as bound. The failure path shows the refusal in a
		// toast and keeps the screen open rather than finishing it.
		activity = shareScreen();
		activity.findViewById(R.id.btn_header_right_text).performClick();
		settle();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("分享失败：请先绑定"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void bindingScreenBindsThroughTheBrowserAndUnbinds() throws Exception {
		// setup runs the whole lifecycle. settle then lets the vendor load finish before the list
		// is read.
		SettingSNSConnectionActivity activity = Robolectric.buildActivity(SettingSNSConnectionActivity.class).setup()
				.get();
		settle();
		ListView list = (ListView) activity.findViewById(R.id.sns_list);
		// There are two vendors, neither bound, so row 0 offers the bind label.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("新浪微博", text(row(list, 0), R.id.sns_name));
		assertEquals("腾讯微博", text(row(list, 1), R.id.sns_name));
		assertEquals("绑定", text(row(list, 0), R.id.btn_sns_connect));

		// Binding opens InternalBrowser on the vendor's bind URL, and the browser is built from
		// that exact intent.
		row(list, 0).findViewById(R.id.btn_sns_connect).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		InternalBrowser browser = Robolectric.buildActivity(InternalBrowser.class, open).setup().get();
		WebView web = (WebView) browser.findViewById(R.id.inter_web);
		// What the web view does: the bind page answers with a redirect to the app's callback.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed here. This lets the 302 and its Location be handed to the
		// browser's WebViewClient, as the web view itself would do.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// When the client sees the callback URL, it finishes the browser with RESULT_OK.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());

		// Delivering that result makes the settings screen reload vendors. After settle, row 0
		// shows the unbind label and a visible user name.
		shadowOf(activity).receiveResult(open, Activity.RESULT_OK, null);
		settle();
		View bound = row(list, 0);
		assertEquals("解绑", text(bound, R.id.btn_sns_connect));
		assertEquals(View.VISIBLE, bound.findViewById(R.id.sns_username).getVisibility());
		assertTrue(text(bound, R.id.sns_username).startsWith("新浪微博用户"));

		// A second click unbinds. A remote vendor query confirms that the server holds no binding
		// any more.
		bound.findViewById(R.id.btn_sns_connect).performClick();
		settle();
		assertEquals("绑定", text(row(list, 0), R.id.btn_sns_connect));
		assertFalse(model.queryVendors(ExcuteType.REMOTE).hasBinded());
	}

	@Test
	public void aBindResultBeforeTheFirstVendorLoadStillDrawsTheList() throws Exception {
		SettingSNSConnectionActivity activity = Robolectric.buildActivity(SettingSNSConnectionActivity.class).setup()
				.get();
		// onActivityResult is called right after setup and before settle, so the result arrives
		// while the first vendor load is still pending. The list must still end up with both
		// vendors.
		ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 1),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
		settle();
		assertEquals(2, ((ListView) activity.findViewById(R.id.sns_list)).getAdapter().getCount());
	}

	@Test
	public void logoutHandsOnTheStartupDataAndItsCover() throws Exception {
		final List<Object> got = new ArrayList<Object>();
		// Startup data and cover are collected through the callback and are checked only after
		// settle has let it run.
		new VipLogout(model, app.appStartupArgs(), true, app.getDisplayMetrics(), app.createScopedImageFetcher(), app)
				.setCallback((startup, cover, e) -> {
					got.add(startup);
					got.add(cover);
				}).execute();
		settle();
		assertNotNull(got.get(0));
		assertNotNull(got.get(1));
	}

	@Test
	public void vipLoginPromptsRejectsAnUnknownUserAndLogsInToTheMainScreen() throws Exception {
		// Turns on the VIP flow through the app's private field before the splash is built, so the
		// splash offers the login button.
		ReflectionHelpers.setField(app, "vipSystem", true);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		settle();
		splash.findViewById(R.id.btn_login).performClick();
		Intent open = shadowOf(splash).getNextStartedActivity();
		VipLoginActivity login = Robolectric.buildActivity(VipLoginActivity.class, open).setup().get();
		TextView hint = (TextView) login.findViewById(R.id.hint_msg);

		// Empty fields are checked in order, user name first and then password. Each rejection
		// only sets the hint text.
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入用户名", hint.getText().toString());
		((EditText) login.findViewById(R.id.username)).setText("reader");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入密码", hint.getText().toString());
		((EditText) login.findViewById(R.id.password)).setText("secret");
		// The server has no such account yet, so the login fails and the app stays non-VIP.
		login.findViewById(R.id.btn_login).performClick();
		settle();
		assertEquals("用户不存在", hint.getText().toString());
		assertFalse(app.isVip());

		// With a far-future expiry the same click logs in. The screen finishes with
		// RESULT_CODE_LOGIN and stores the name and the expiry.
		server.addVipAccount("reader", "secret", "2099-12-31");
		login.findViewById(R.id.btn_login).performClick();
		settle();
		assertTrue(login.isFinishing());
		assertEquals(VipLoginActivity.RESULT_CODE_LOGIN, shadowOf(login).getResultCode());
		assertTrue(app.isVip());
		assertEquals("reader", app.getVipName());
		assertTrue(UserSettings.getInstance(app).getVipExpiered().startsWith("2099-12-31"));

		// Passing the login's result back to the splash makes it open the app's main activity.
		shadowOf(splash).receiveResult(open, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		settle();
		Intent main = shadowOf(splash).getNextStartedActivity();
		assertEquals(app.getMainActivity().getName(), main.getComponent().getClassName());
	}

	@Test
	public void anExpiredAccountLogsInButIsNoVip() throws Exception {
		ReflectionHelpers.setField(app, "vipSystem", true);
		// An account whose expiry has already passed still completes login, but the app must not
		// mark the user as VIP.
		server.addVipAccount("late", "pw", "2000-01-01");
		VipLoginActivity login = Robolectric.buildActivity(VipLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText("late");
		((EditText) login.findViewById(R.id.password)).setText("pw");
		login.findViewById(R.id.btn_login).performClick();
		settle();
		assertFalse(app.isVip());
	}

	@Test
	public void vipInfoShowsNameAndExpiryAndLogoutClearsTheVipState() throws Exception {
		ReflectionHelpers.setField(app, "vipSystem", true);
		// Pre-fills the VIP state that VipInfoActivity shows.
		UserSettings settings = UserSettings.getInstance(app);
		settings.setVip(true);
		settings.setVipName("reader");
		settings.setVipExpiered("2099-12-31 00:00:00");

		Activity host = host();
		// start only fires an intent from the host. The info screen is then built from that
		// intent.
		VipInfoActivity.start(host, settings.getVipExpiered(), settings.getVipName());
		VipInfoActivity info = Robolectric.buildActivity(VipInfoActivity.class, shadowOf(host).getNextStartedActivity())
				.setup().get();
		assertEquals("用户名：reader", text(info.getWindow().getDecorView(), R.id.account_name));
		assertEquals("有效期至：2099-12-31 00:00:00", text(info.getWindow().getDecorView(), R.id.account_valid_date));

		// Logout finishes the screen at once. The toast and the cleared VIP flags appear only
		// after settle.
		info.findViewById(R.id.btn_logout).performClick();
		assertTrue(info.isFinishing());
		settle();
		assertEquals("退出登陆成功", ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isVip());
		assertFalse(app.isVip());
	}

	/**
	 * Builds a new ShareAction for article 2001 with a fixed title, text, image key and link. It
	 * wires the not-bound callback to append to the given list and returns the dialog already
	 * showing. Every call makes a fresh dialog, so each item click starts from the same state.
	 */
	private AlertDialog shareDialog(Activity host, final List<ShareInfo> notBound) {
		ShareInfo info = new ShareInfo("早春的公园", "春天来了", "2001", "春天来了", "img-2001a",
				server.getBaseUrl() + "/a/2001", null, null);
		ShareAction action = new ShareAction(host, info, app.createScopedImageFetcher(), model);
		action.setWeiboNotBindOnShareCallback(new ShareAction.WeiboNotBindOnShareCallback() {
			@Override
			public void onNotBind(ShareInfo shareInfo) {
				notBound.add(shareInfo);
			}
		});
		action.getDialog().show();
		return action.getDialog();
	}

	/**
	 * Refreshes vendors from the server first so the share screen reads the current binding. It
	 * then builds ShareActivity from the intent that ShareActivity.start sent.
	 */
	private ShareActivity shareScreen() throws Exception {
		model.queryVendors(ExcuteType.REMOTE);
		Activity host = host();
		ShareActivity.start(host, "2001", "春天来了", null);
		return Robolectric.buildActivity(ShareActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
	}

	/** Binds the vendor on the server as its bind page does, then reloads the app's vendors. */
	private void bind(String vendor) throws Exception {
		String url = model.queryVendors(ExcuteType.REMOTE).getVendor(vendor).getUrl();
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		// The 302 itself is the bind page's answer. Following it would request the app's callback
		// URL.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		model.queryVendors(ExcuteType.REMOTE);
	}

	/**
	 * Makes the package manager resolve intents matching this one to an activity named packageName
	 * plus .ShareActivity, labelled with label.
	 */
	private void handledBy(Intent intent, String packageName, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".ShareActivity";
		info.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}
}
