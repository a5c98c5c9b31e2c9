/*
 * Shows a VIP account's name and validity date, both taken from the launching intent, and offers a
 * logout button. start() stores the two strings as extras, and the private getters read them back
 * in onCreate, where each is formatted into a string resource. Pressing logout builds a VipLogout
 * task from the application's model, default URL parameter, display metrics, cover flag and a new
 * scoped image fetcher. It runs the task and closes the screen at once; the task's callback later
 * shows the outcome.
 */
package com.dormevio.zhiyue.android.view.activity.vip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.model.meta.AppStartup;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.meta.cover.CoverMeta;
import com.dormevio.zhiyue.android.utils.MessageUtils;
import com.dormevio.zhiyue.android.view.activity.FrameActivity;
import com.dormevio.zhiyue.android.view.ayncio.VipLogin;
import com.dormevio.zhiyue.android.view.ayncio.VipLogout;

public class VipInfoActivity extends FrameActivity implements FrameActivity.FrameHeader1btn {

    /**
     * These extra keys are shared by start and the two getters, so the key strings only need to
     * agree between the writer and the reader.
     */
    private static final String KEY_USER_NAME = "userName";

    private static final String KEY_VALID_DATE = "validData";

    private Button logout;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.vip_info);

        // 初始化头
        super.initHeader1Btn(R.string.login, 0);
        super.initSlidingMenu();

        ((TextView) findViewById(R.id.account_valid_date)).setText(String.format(getString(R.string.account_info_valid_date), getValidDate(getIntent())));
        ((TextView) findViewById(R.id.account_name)).setText(String.format(getString(R.string.account_info_name), getUserName(getIntent())));

        // The button is looked up after setContentView, because findViewById can only find views
        // from the inflated vip_info layout.
        logout = (Button) findViewById(R.id.btn_logout);

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZhiyueApplication application = (ZhiyueApplication) getApplication();
                ZhiyueModel zhiyueModel = application.getZhiyueModel();
                String urlDefaultParam = application.getUrlDefaultParam();
                DisplayMetrics displayMetrics = application
                        .getDisplayMetrics();
                boolean needCover = application.needCover();
                // The logout task fetches the cover of the startup data it gets, and this activity is its context.
                VipLogout vipLogout = new VipLogout(zhiyueModel, urlDefaultParam, needCover, displayMetrics, application.createScopedImageFetcher(), VipInfoActivity.this);
                // The logout task reports through the login task's Callback interface, so the
                // cover argument is passed here too but is not used.
                vipLogout.setCallback(new VipLogin.Callback() {
                    @Override
                    public void onResult(AppStartup startupData, CoverMeta coverMeta, Exception e) {
                        String message;
                        // A failure includes the exception's text when there is one. For example,
                        // a message "timeout" gives "退出登陆失败:timeout", while a null message gives
                        // just "退出登陆失败".
                        if (e != null) {
                            message = e.getMessage();
                            if (message == null) {
                                message = "退出登陆失败";
                            } else {
                                message = "退出登陆失败:" + message;
                            }
                        } else {
                            message = "退出登陆成功";
                        }
                        // Success and failure are both shown through this one MessageUtils call,
                        // with this activity as the context.
                        MessageUtils.notifyFailed(VipInfoActivity.this, message);
                    }
                });
                vipLogout.execute();
                // finish runs right after execute, so the screen closes without waiting for the
                // logout result, and the callback still receives this activity as its context.
                finish();
            }
        });
    }

    @Override
    public void btnActionHeaderLeft(View v) {
        finish();
    }

    /**
     * Both values are read back only through getValidDate and getUserName, and each is shown in
     * its own text view when the screen is created.
     */
    public static void start(Context context, String validDate, String name) {
        Intent intent = new Intent(context, VipInfoActivity.class);
        intent.putExtra(KEY_VALID_DATE, validDate);
        intent.putExtra(KEY_USER_NAME, name);
        context.startActivity(intent);
    }

    private static String getUserName(Intent intent) {
        return intent.getStringExtra(KEY_USER_NAME);
    }

    private static String getValidDate(Intent intent) {
        return intent.getStringExtra(KEY_VALID_DATE);
    }

}
