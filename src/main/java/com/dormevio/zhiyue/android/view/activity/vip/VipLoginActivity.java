/*
 * This is the VIP login screen. It checks that the user name and password are not blank, shows a
 * loading view and runs a VipLogin task. When LoginCallback reports back, onEndLogin either
 * records the success and the returned cover and closes the screen, or shows a message chosen from
 * the exception or the server's auth code. finish always sets RESULT_CODE_LOGIN or
 * RESULT_CODE_UNLOGIN, and when a cover is held it attaches the cover as JSON under KEY_COVERMETA,
 * which callers decode with getResultCoverMeta. Use start to open the screen plainly, or
 * startForResult to receive that result.
 */
package com.dormevio.zhiyue.android.view.activity.vip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.JsonFormaterException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.api.model.meta.AppStartup;
import com.dormevio.zhiyue.android.model.meta.cover.CoverMeta;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.ViewUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueScopedImageFetcher;
import com.dormevio.zhiyue.android.utils.json.JsonParser;
import com.dormevio.zhiyue.android.utils.json.JsonWriter;
import com.dormevio.zhiyue.android.view.activity.FrameActivity;
import com.dormevio.zhiyue.android.view.ayncio.VipLogin;

/**
 *用户登录
 */
public class VipLoginActivity extends FrameActivity implements
		FrameActivity.FrameHeader1btn {

	/**
	 * finish uses the login code when successLogin is set, and the unlogin code otherwise,
	 * including when the user leaves through the header button.
	 */
	public static final int RESULT_CODE_LOGIN = 1;

	public static final int RESULT_CODE_UNLOGIN = 2;

	private ZhiyueApplication application;

	/**
	 * The fetcher is created once in onCreate and handed to every VipLogin task this screen
	 * starts.
	 */
	private ZhiyueScopedImageFetcher scopedImageFetcher;

	/** 用户名字段 */
	private EditText userNameView;
	/** 密码字段 */
	private EditText passwordView;
	/** 登录 */
	private Button loginButton;
	/** 带动画提示 */
	private View loadingField;
	/** 登录提示*/
	private TextView hintView;
	/** 登录是否成功 */
	private boolean successLogin = false;

	/**
	 * finish stores the cover under this key as a JSON string, and getResultCoverMeta reads it
	 * back.
	 */
	public static final String KEY_COVERMETA = "coverMeta";
	/** 封面 */
	private CoverMeta coverMeta;

	/**得到服务器返回的封面*/
	public static CoverMeta getResultCoverMeta(Intent data) {
		// The method returns null when there is no intent, when the extra is missing or blank, or
		// when the JSON cannot be parsed, so callers need only check for null.
		if (data == null) {
			return null;
		}

		String coverMetaStr = data.getStringExtra(KEY_COVERMETA);
		if (StringUtils.isBlank(coverMetaStr)) {
			return null;
		}

		try {
			return JsonParser.getValueEx(coverMetaStr, CoverMeta.class);
		} catch (DataParserException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.vip_login);

		super.initHeader1Btn(R.string.login, 0);
		super.initSlidingMenu();

		userNameView = (EditText) findViewById(R.id.username);
		passwordView = (EditText) findViewById(R.id.password);
		loginButton = (Button) findViewById(R.id.btn_login);
		loadingField = ViewUtils.getLoadingField(VipLoginActivity.this,
				"登录中...");
		hintView = (TextView) findViewById(R.id.hint_msg);
		application = (ZhiyueApplication) getApplication();
		scopedImageFetcher = application.createScopedImageFetcher();

		// The screen starts idle: the hint is visible but empty, the loading view is hidden and
		// the button is clickable.
		setUnLoading();

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				String userName = userNameView.getText().toString();
				String password = passwordView.getText().toString();

				// The blank checks run before any network work, and the user name is checked
				// first, so with both fields empty only "请输入用户名" shows.
				if (StringUtils.isBlank(userName)) {
					promptLoginFailed("请输入用户名");
				} else if (StringUtils.isBlank(password)) {
					promptLoginFailed("请输入密码");
				} else {
					// Entering the loading state first makes the button unclickable, so a second
					// login cannot start while this one runs.
					onBeginStartLogin();

					VipLogin vipLogin = new VipLogin(application.getZhiyueModel(), userName, password, application.appStartupArgs(), application.needCover(), application.getDisplayMetrics(), scopedImageFetcher, VipLoginActivity.this);
					vipLogin.setCallback(new LoginCallback()).execute();
				}
			}
		});
	}

	private class LoginCallback implements VipLogin.Callback {
		@Override
		public void onResult(AppStartup startupData, CoverMeta coverMeta, Exception exception) {
			onEndLogin(startupData, coverMeta, exception);
		}
	}

	/**开始登陆的时候*/
	private void onBeginStartLogin() {
		setLoading();
	}

	/**
	 * A network-unavailable error gets fixed text; any other exception shows its own message,
	 * which may be null.
	 */
	private static String getLoginFailedMessage(Exception e) {
		if (e instanceof NetworkUnusableException) {
			return "网络不可用";
		}
		return e.getMessage();
	}

	/**
	 * The server's auth code is mapped to text. Codes 97 to 100 have their own message, and any
	 * other code, such as the 1000 used when no startup data arrives, gives "登陆失败".
	 */
	private static String getLoginFailedMessage(int loginResultCode) {
		switch (loginResultCode) {
			case 100:
				return "密码不正确";
			case 99:
				return "用户不存在";
			case 98:
				return "账户被禁用";
			case 97:
				return "密码已过期";
			default:
				return "登陆失败";
		}
	}

	private void promptLoginFailed(String message) {
		hintView.setText(message);
	}

	private void promptLoginFailed(int loginResultCode) {
		hintView.setText(getLoginFailedMessage(loginResultCode));
	}

	private void promptLoginFailed(Exception e) {
		hintView.setText(getLoginFailedMessage(e));
	}

	@Override
	public void finish() {
		// A result intent is only built when a cover was kept from a successful login. If
		// serialising fails or gives a blank string, the intent still goes back, just without the
		// extra.
		Intent i = null;
		if (coverMeta != null) {
			i = new Intent();
			try {
				String value = JsonWriter.writeValue(coverMeta);
				if (StringUtils.isNotBlank(value)) {
					i.putExtra(KEY_COVERMETA, value);
				}
			} catch (JsonFormaterException e) {
				e.printStackTrace();
			}
			setResult(successLogin ? RESULT_CODE_LOGIN : RESULT_CODE_UNLOGIN, i);
		}
		// Without a cover only the code is returned; with one, the intent that carries it goes
		// back too.
		if (i == null) {
			setResult(successLogin ? RESULT_CODE_LOGIN : RESULT_CODE_UNLOGIN);
		} else {
			setResult(successLogin ? RESULT_CODE_LOGIN : RESULT_CODE_UNLOGIN, i);
		}
		super.finish();
	}

	/**登陆结束，将封面metas传入*/
	private void onEndLogin(AppStartup startupData, CoverMeta coverMeta, Exception e) {
		// The loading state is cleared first on every outcome, so the button works again after a
		// failure.
		setUnLoading();
		if (e == null) {
			if (startupData != null) {
				// An auth of 0 counts as success. Any other value is shown through the code
				// mapping; for example, 99 gives "用户不存在".
				if (startupData.getAuth() == 0) {
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					// successLogin and coverMeta are set before finish, because finish reads both
					// to build the result.
					successLogin = true;
					this.coverMeta = coverMeta;
					finish();
					Toast.makeText(this, "登陆成功", Toast.LENGTH_SHORT).show();
				} else {
					promptLoginFailed(startupData.getAuth());
				}
			} else {
				// If the startup data is missing and there is no exception, the code falls back to
				// 1000, which maps to the default "登陆失败".
				promptLoginFailed(1000);
			}
		} else {
			promptLoginFailed(e);
		}
	}

	/**
	 * This hides and clears the hint, shows the loading view and disables the button; setUnLoading
	 * reverses each of these steps.
	 */
	private void setLoading() {
		hintView.setVisibility(View.INVISIBLE);
		hintView.setText("");
		loadingField.setVisibility(View.VISIBLE);
		loginButton.setClickable(false);
	}

	private void setUnLoading() {
		hintView.setVisibility(View.VISIBLE);
		hintView.setText("");
		loadingField.setVisibility(View.GONE);
		loginButton.setClickable(true);
	}

	@Override
	public void btnActionHeaderLeft(View v) {
		finish();
	}

	public static void start(Context launchingContext) {
		launchingContext.startActivity(buildIntent(launchingContext));
	}

	/**
	 * Unlike start, this lets the caller receive the result code and the cover JSON in
	 * onActivityResult.
	 */
	public static void startForResult(Activity activity, int requestCode) {
		activity.startActivityForResult(buildIntent(activity), requestCode);
	}

	/**
	 页面跳转
	 */
	private static Intent buildIntent(Context launchingContext) {
		return new Intent(launchingContext, VipLoginActivity.class);
	}

}
