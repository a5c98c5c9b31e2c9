package com.dormevio.zhiyue.android.service;

/**
 * The push service's interface. Its class name is the action the apps bind PushService with.
 */
public interface IArticleNotifyService {
}
