/*
 * Builds and drives the main activity's left sliding menu, which holds fixed entries (feed, cover,
 * my-like, search, draft) and one entry per app clip held by the model. The constructor runs three
 * steps in order. initMainMenu creates the MenuView and the fixed items. loadData fills the user
 * header and either builds clip items from cached clips or fetches them with GetMenuItemsTask,
 * which retries on HttpException. initSlidingMenu attaches the menu to the activity and schedules
 * a 30-second clip check. That check, together with an application flag, marks the menu for a
 * rebuild, and the rebuild happens only when the menu is next opened. DefaultNavigation turns item
 * clicks into main-page reloads or activity launches, and public setters let the activity replace
 * those click listeners.
 */
package com.dormevio.zhiyue.android.view.controller;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.dormevio.zhiyue.android.R;
import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueUrl;
import com.dormevio.zhiyue.android.model.ZhiyueModel;
import com.dormevio.zhiyue.android.model.exception.GetAppClipsFailedException;
import com.dormevio.zhiyue.android.model.meta.clip.ClipMeta;
import com.dormevio.zhiyue.android.model.meta.clip.ClipMetaList;
import com.dormevio.zhiyue.android.model.meta.user.User;
import com.dormevio.zhiyue.android.model.meta.user.Vendors;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.MessageUtils;
import com.dormevio.zhiyue.android.utils.UserSettings;
import com.dormevio.zhiyue.android.utils.trace.ZhiyueEventTrace;
import com.dormevio.zhiyue.android.view.activity.BaseMainActivity;
import com.dormevio.zhiyue.android.view.activity.CoverListActivity;
import com.dormevio.zhiyue.android.view.activity.SearchResultActivity;
import com.dormevio.zhiyue.android.view.activity.SettingActivity;
import com.dormevio.zhiyue.android.view.activity.SettingSNSConnectionActivity;
import com.dormevio.zhiyue.android.view.activity.factory.DraftActivityFactory;
import com.dormevio.zhiyue.android.view.activity.factory.InternalBrowserFactory;
import com.dormevio.zhiyue.android.view.activity.vip.VipInfoActivity;
import com.dormevio.zhiyue.android.view.activity.vip.VipLoginActivity;
import com.dormevio.zhiyue.android.view.ayncio.VendorQueryTask;
import com.dormevio.zhiyue.android.view.widget.MenuItemView;
import com.dormevio.zhiyue.android.view.widget.MenuView;
import com.slidingmenu.lib.SlidingMenu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpException;

/**
 * 主界面侧滑菜单的控制器
 * 
 */
public class MainMenuController {

	private BaseMainActivity context;
	private ZhiyueApplication application;
	private DefaultNavigation navigation;
	private SlidingMenu slidingMenu;
	private MenuView menu;
	/**
	 * Built once in initMainMenu. Only feed and cover are added there; myLike, search and draft
	 * are appended by setDynamicMenuItems after the clip items on every rebuild.
	 */
	private MenuItemView userFeedItem, coverStoryItem, myLikeItem, draftItem, searchItem;

	/**
	 * Every item appended after the clip title, including the reused myLike, search and draft
	 * items, so clearDynamicMenuItems can remove them all before the next rebuild.
	 */
	private List<MenuItemView> dynamicMenuItems = new ArrayList<MenuItemView>();
	private VendorQueryTask vendorQueryTask;

	private ZhiyueModel zhiyueModel;
	private GetMenuItemsTask getMenuItemsTask;

	/**
	 * Written from the timer thread in delayRefreshMenu and read on the UI thread in onOpen; the
	 * AtomicBoolean makes the timer's write visible to the UI thread.
	 */
	private volatile AtomicBoolean needRefreshMenu = new AtomicBoolean(false);

	/**
	 * When non-null, this listener is used for each clip item created after it is set; items
	 * already built keep their current listener until the next rebuild.
	 */
	private View.OnClickListener onAppClipClickListener = null;

	/**
	 * The order matters: initSlidingMenu passes this.menu to setMenu, so initMainMenu must run
	 * first, and loadData needs the menu and fixed items to exist.
	 */
	public MainMenuController(BaseMainActivity context) {
		this.context = context;
		application = (ZhiyueApplication) context.getApplication();
		navigation = new DefaultNavigation();
		zhiyueModel = ((ZhiyueApplication) context.getApplication()).getZhiyueModel();

		initMainMenu();
		loadData();
		initSlidingMenu();
	}

	private void initSlidingMenu() {
		// Runs its setup at most once per controller.
		if (null == this.slidingMenu) {
			this.slidingMenu = new SlidingMenu(context);
			this.slidingMenu.setMode(SlidingMenu.LEFT);

			this.slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			this.slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
			this.slidingMenu.setShadowDrawable(R.drawable.shadow_sliding);
			this.slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			this.slidingMenu.setFadeDegree(0.35f);

			this.slidingMenu.attachToActivity(context, SlidingMenu.SLIDING_CONTENT);

			this.slidingMenu.setMenu(this.menu);

			// The rebuild waits until the user opens the menu. The local flag is cleared
			// afterwards, but the application's flag is only read, so while that flag stays true
			// every open rebuilds again.
			this.slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
				public void onOpen() {
					if (menu != null && isNeedRefreshMenu()) {
						refreshMenuItem();
						setNeedRefreshMenu(false);
					}
				}
			});

			// delay first refresh
			delayRefreshMenu();
		}
	}

	/**
	 * 关闭菜单
	 * 
	 * @return
	 */
	public boolean closeMenu() {
		// Returns true only when the menu was showing and has been toggled shut, so callers can
		// tell whether a close happened.
		boolean closed = false;
		if (this.slidingMenu != null && this.slidingMenu.isMenuShowing()) {
			this.slidingMenu.toggle();
			closed = true;
		}
		return closed;
	}

	/**
	 * 切换菜单的打开/关闭状态
	 * 
	 */
	public void toggleMenu() {
		if (this.slidingMenu != null) {
			this.slidingMenu.toggle();
		}
	}

	public MenuView getMenu() {
		return menu;
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	private void initMainMenu() {
		menu = new MenuView(context);
		userFeedItem = buildUserFeedItem();
		coverStoryItem = buildCoverStoryItem();
		myLikeItem = buildMyLikeItem();
		searchItem = buildSearchItem();
		draftItem = buildDraftItem();

		menu.addMenuItem(userFeedItem);
		// The feed entry starts out selected, which keeps its own click from reloading the page it
		// already shows.
		menu.setSelectedMenu(userFeedItem);
		menu.addMenuItem(coverStoryItem);
		// A title row; clip items and the fixed tail entries are appended below it by
		// setDynamicMenuItems.
		menu.addMenuItem(new MenuItemView(context, context.getResources().getString(R.string.app_clips_title),
				MenuItemView.MenuItemType.MENU_TITLE));

		menu.setUserItemClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In a VIP system, a VIP user sees VIP info and anyone else goes to the VIP login.
				// Outside a VIP system, only unbound users go to binding, and a tap by a bound
				// user does nothing.
				if (application.isVipSystem()) {
					if (application.isVip()) {
						navigation.gotoShowVipInfo(v);
					} else {
						navigation.gotoBindVip(v);
					}
				} else {
					if (!isUserBinded()) {
						navigation.gotoBindUser(v);
					}
				}
			}
		});
		menu.setSettingsClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigation.gotoSetting(v);
			}
		});

		ZhiyueApplication app = (ZhiyueApplication) context.getApplicationContext();
		// The cover item is always in the menu and is only hidden with GONE, so
		// setOnCoverListClickListener still has an item to act on.
		if (app.needCover()) {
			this.coverStoryItem.setVisibility(View.VISIBLE);
		}else{
			this.coverStoryItem.setVisibility(View.GONE);
		}
	}

	private MenuItemView buildUserFeedItem() {
		final MenuItemView item = new MenuItemView(context, context.getResources().getString(R.string.feed),
				context.getResources().getString(R.string.feed_desc));
		item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the already-selected entry does not reload the feed.
				if (!item.isSelected()) {
					navigation.gotoUserFeed(v);
				}
			}
		});
		return item;
	}

	private MenuItemView buildCoverStoryItem() {
		final MenuItemView item = new MenuItemView(context, context.getResources().getString(R.string.cover),
				context.getResources().getString(R.string.cover_desc));
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike feed, the cover entry navigates even when it is already selected.
				navigation.gotoCoverList(v);
			}
		});
		return item;
	}

	private MenuItemView buildMyLikeItem() {
		final MenuItemView item = new MenuItemView(context, context.getResources().getString(R.string.my_like));
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!item.isSelected()) {
					navigation.gotoMyLike(v);
				}
			}
		});

		return item;
	}

	private MenuItemView buildDraftItem() {
		final MenuItemView item = new MenuItemView(context, context.getResources().getString(R.string.draft));
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!item.isSelected()) {
					navigation.gotoDraft(v);
				}
			}
		});

		return item;
	}

	private MenuItemView buildSearchItem() {
		final MenuItemView item = new MenuItemView(context, context.getResources().getString(R.string.search));
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigation.gotoSearch(v);
			}
		});
		return item;
	}

	private void clearDynamicMenuItems() {
		// Each tracked item is removed from the MenuView, and then the tracking list is emptied.
		if (dynamicMenuItems != null && dynamicMenuItems.size() > 0) {
			for (MenuItemView item : dynamicMenuItems) {
				this.menu.removeMenuItem(item);
			}
			dynamicMenuItems.clear();
		}
	}

	private void setDynamicMenuItems() {
		ClipMetaList appClipList = application.getZhiyueModel().getAppClips();

		// Old items are cleared only when the new clip list is non-empty. With a null or empty
		// list, the previous clip items stay in place.
		if (null != appClipList && appClipList.size() > 0) {
			clearDynamicMenuItems();
		}

		if (null != appClipList) {
			for (ClipMeta appClip : appClipList) {
				// A clip is hidden only when all three hold: the app uses the VIP system, the
				// clip's vip value is 1, and the user is not a VIP. For example, a clip with vip 1
				// is shown when the VIP system is off, and hidden for a non-VIP user when it is
				// on.
				if (!(application.isVipSystem() && appClip.getVip() == 1 && !application.isVip())) {
					final MenuItemView menuItem = new MenuItemView(context, appClip.getName());
					// The ClipMeta stored as the tag is what both click handlers and gotoClip read
					// back through getTag.
					menuItem.setTag(appClip);
					menu.addMenuItem(menuItem);
					dynamicMenuItems.add(menuItem);

					if (null == onAppClipClickListener) {
						menuItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ClipMeta clipMeta = (ClipMeta) v.getTag();
								int type = clipMeta.getType();
								// Type 1 clips open their column on every tap, even when already
								// selected. Other types are skipped when their item is already
								// selected.
								switch (type) {
								case 1:
									navigation.gotoClip(v);
									break;

								default:
									if (!menuItem.isSelected()) {
										navigation.gotoClip(v);
									}
									break;
								}
							}
						});
					} else {
						menuItem.setOnClickListener(onAppClipClickListener);
					}
				}
			}
		}

		// My-like is shown only for a bound user; updateUserInfo applies the same rule.
		if (isUserBinded()) {
			this.myLikeItem.setVisibility(View.VISIBLE);
		} else {
			this.myLikeItem.setVisibility(View.GONE);
		}

		// The fixed tail always follows the clips in this order: my-like, search, then draft when
		// posting is enabled. Each is tracked so the next rebuild removes it first.
		menu.addMenuItem(this.myLikeItem);
		dynamicMenuItems.add(this.myLikeItem);

		this.searchItem.setVisibility(View.VISIBLE);
		menu.addMenuItem(this.searchItem);
		dynamicMenuItems.add(this.searchItem);

		if (application.isNeedPost()) {
			menu.addMenuItem(this.draftItem);
			dynamicMenuItems.add(this.draftItem);
		}

	}

	/**
	 * Rebuilds the items and then the user header. This must run on the UI thread because it
	 * changes views.
	 */
	public void refreshMenuItem() {
		setDynamicMenuItems();
		updateUserInfo();
	}

	private boolean isUserBinded() {
		Vendors vendors = zhiyueModel.getVendors();
		// A null Vendors object counts as not bound.
		return vendors != null && vendors.hasBinded();
	}

	public void updateUserInfo() {

		User user = null;
		if (isUserBinded()) {
			// The user stays null when not bound, so the header is set without user data.
			user = ((ZhiyueApplication) context.getApplicationContext()).getZhiyueModel().getUser();
			this.myLikeItem.setVisibility(View.VISIBLE);
		} else {
			this.myLikeItem.setVisibility(View.GONE);
		}

		ZhiyueApplication app = (ZhiyueApplication) context.getApplicationContext();
		menu.setUserInfo(user, app.isVipSystem(), app.isVip(), app.getVipName());
	}

	private class GetMenuItemsTask extends AsyncTask<Void, Void, Exception> {

		/**
		 * The number of retries left. The default of 2 allows up to three attempts in total.
		 */
		int restRetryTimes = 2;

		public GetMenuItemsTask() {
		}

		public GetMenuItemsTask(int restRetryTimes) {
			this.restRetryTimes = restRetryTimes;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			try {

				// If the task is cancelled before it starts, the query is skipped; AsyncTask then
				// calls onCancelled instead of onPostExecute.
				if (!this.isCancelled()) {
					zhiyueModel.queryAppClips();
				}

				return null;

			} catch (GetAppClipsFailedException e) {
				e.printStackTrace();
				return e;
			} catch (HttpException e) {
				e.printStackTrace();
				return e;
			} catch (DataParserException e) {
				e.printStackTrace();
				return e;
			} catch (IOException e) {
				e.printStackTrace();
				return e;
			} catch (NetworkUnusableException e) {
				e.printStackTrace();
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);

			if (!this.isCancelled()) {

				ClipMetaList clips = zhiyueModel.getAppClips();

				// Success needs both no exception and a non-null clip list in the model.
				if (null == result && null != clips) {
					setDynamicMenuItems();
				} else if (result instanceof HttpException && restRetryTimes > 0) {
					restRetryTimes--;
					// The field is replaced so it refers to the latest task.
					getMenuItemsTask = new GetMenuItemsTask(restRetryTimes);
					getMenuItemsTask.execute();
				} else if (result instanceof NetworkUnusableException) {
					// A network failure gets its own message and is never retried.
					ZhiyueEventTrace.startException(context, "Menu getAppClips - " + result.getMessage());
					MessageUtils.notifyNetWorkUnusable(context);
				} else {
					// A query that ends without error but leaves no clips is a failure too.
					ZhiyueEventTrace.startException(context, "Menu getAppClips - " + (result == null ? "no clips" : result.getMessage()));
					MessageUtils.notifyGetAppclipsFailed(context);
				}
			}

		}
	}

	private void loadData() {

		updateUserInfo();

		// Vendors are queried only when vendors or user is missing. The callback updates the
		// header only if both are present after the query.
		if (null == zhiyueModel.getVendors() || null == zhiyueModel.getUser()) {
			Log.d("MainMenuController", "vendor = " + zhiyueModel.getVendors() + ", user = " + zhiyueModel.getUser());
			vendorQueryTask = new VendorQueryTask(context);
			vendorQueryTask.setCallback(new VendorQueryTask.Callback() {

				@Override
				public void success() {
					Log.d("MainMenuController vendorQueryTask task success, ", "vendor = "
							+ zhiyueModel.getVendors() + ", user = " + zhiyueModel.getUser());
					if (null != zhiyueModel.getVendors() && null != zhiyueModel.getUser()) {
						updateUserInfo();
					}
				}
			});
			vendorQueryTask.execute();
		}

		// Cached clips are used directly. Only when there are none is a background fetch started.
		if (zhiyueModel.getAppClips() != null) {
			setDynamicMenuItems();
		} else {
			getMenuItemsTask = new GetMenuItemsTask();
			getMenuItemsTask.execute();
		}
	}

	private void delayRefreshMenu() {
		// Creates a one-shot timer on its own thread. checkAndUpdateAppClips runs off the UI
		// thread, and the menu itself is not touched here: the result only sets the flag read in
		// onOpen.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				setNeedRefreshMenu(zhiyueModel.checkAndUpdateAppClips());
				// The single task is done; this ends the timer's thread.
				timer.cancel();
			}

		}, 1000 * 30); // 延时30秒
	}

	private void setNeedRefreshMenu(boolean needRefresh) {
		this.needRefreshMenu.set(needRefresh);
	}

	public boolean isNeedRefreshMenu() {
		// True when either the local flag or the application's flag asks for a rebuild.
		return needRefreshMenu.get() || application.needRefreshMainMenu();
	}

	/**
	 * Takes effect only for clip items built later, in setDynamicMenuItems.
	 */
	public void setOnAppClipClickListener(View.OnClickListener onAppClipClickListener) {
		this.onAppClipClickListener = onAppClipClickListener;
	}

	public void setOnSearchClickListener(View.OnClickListener onSearchClickListener) {
		// These setters replace a fixed item's listener immediately, which drops the default
		// navigation and its already-selected check.
		searchItem.setOnClickListener(onSearchClickListener);
	}

	public void setOnMyLikeClickListener(View.OnClickListener onMyLikeClickListener) {
		myLikeItem.setOnClickListener(onMyLikeClickListener);
	}

	public void setOnCoverListClickListener(View.OnClickListener onCoverListClickListener) {
		coverStoryItem.setOnClickListener(onCoverListClickListener);
	}

	public void setOnUserFeedClickListener(View.OnClickListener onUserFeedClickListener) {
		userFeedItem.setOnClickListener(onUserFeedClickListener);
	}

	/**
	 * Default click handlers. Most of them mark the tapped view selected and close the menu before
	 * acting, and gotoClip casts the view back to a MenuItemView.
	 */
	private class DefaultNavigation {

		public void gotoBindVip(View v) {
			VipLoginActivity.start(context);
		}

		public void gotoShowVipInfo(View v) {
			// Null settings are replaced by empty strings before being passed to VipInfoActivity.
			String expiredDate = UserSettings.getInstance(context).getVipExpiered();
			if (null == expiredDate) {
				expiredDate = "";
			}
			String vipName = UserSettings.getInstance(context).getVipName();
			if (null == vipName) {
				vipName = "";
			}

			VipInfoActivity.start(context, expiredDate, vipName);
		}

		public void gotoBindUser(View v) {
			Intent intent = new Intent(context, SettingSNSConnectionActivity.class);
			context.startActivity(intent);
		}

		public void gotoSetting(View v) {
			Intent intent = new Intent(context, SettingActivity.class);
			context.startActivity(intent);
			// Settings opens with its own enter and exit animations.
			context.overridePendingTransition(R.anim.push_up_in, R.anim.fade_out_with_scale);
		}

		public void gotoUserFeed(View v) {
			// The in-page pattern: select the item, close the menu, set the data type, clip id and
			// title, then reload the main page.
			menu.setSelectedMenu((MenuItemView) v);
			closeMenu();
			context.setDataType("userfeed");
			context.setClipId("");
			context.setMainTitle(context.getString(R.string.title_activity_feed));
			context.reloadMainPage(true, true);
		}

		public void gotoMyLike(View v) {
			menu.setSelectedMenu((MenuItemView) v);
			closeMenu();
			context.setDataType("mylike");
			context.setClipId("");
			context.setMainTitle(context.getString(R.string.my_like));
			context.reloadMainPage(true, true);
		}

		public void gotoSearch(View v) {
			menu.setSelectedMenu((MenuItemView) v);
			closeMenu();
			Intent intent = new Intent(context, SearchResultActivity.class);
			context.startActivity(intent);
		}

		public void gotoCoverList(View v) {
			menu.setSelectedMenu((MenuItemView) v);
			closeMenu();
			Intent intent = new Intent(context, CoverListActivity.class);
			context.startActivity(intent);
		}

		public void gotoClip(View v) {
			menu.setSelectedMenu((MenuItemView) v);
			closeMenu();

			ClipMeta clip = (ClipMeta) v.getTag();
			String clipId = clip.getId();
			String clipName = clip.getName();
			int type = clip.getType();

			switch (type) {
			// Type 0 shows the clip's content inside the main page, keyed by the clip id.
			case 0:
				context.setDataType("appclip");
				context.setClipId(clipId);
				context.setMainTitle(clipName);
				context.reloadMainPage(true, true);
				break;

			case 1:
				String url = ZhiyueUrl.genAppColumnUrl(clipId);
				String defaultParams = application.getUrlDefaultParam();
				// If the column URL already has a query, the default params are appended as they
				// are; otherwise a "?" comes first, turning ".../col" into ".../col?" plus the
				// params.
				if (url.contains("?")) {
					url += defaultParams;
				} else {
					url += "?" + defaultParams;
				}

				InternalBrowserFactory.start(context, clipName, url, false);
				break;

			// For any other type, the item is selected and the menu closes, but nothing is loaded.
			default:
				break;
			}

		}

		public void gotoDraft(View v) {
			menu.setSelectedMenu((MenuItemView) v);
			closeMenu();
			DraftActivityFactory.start(context);
		}

	}
}
