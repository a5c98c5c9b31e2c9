package com.dormevio.zhiyue.android.service;

import android.os.Binder;

/**
 * The binder PushService hands to the apps that bind it; binding keeps the service alive.
 */
public class BindAppPackages extends Binder implements IArticleNotifyService {
}
