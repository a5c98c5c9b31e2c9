/*
 * Plain data holder with no logic that groups an auth value, a contributor record, a VIP expiry
 * time, the app version, the current user, a column list, a feed, a cover, CSS data and build
 * parameters; each getter returns the field as last set, or 0 or null if it was never set.
 */
package com.dormevio.zhiyue.android.api.model.meta;

import com.dormevio.zhiyue.android.model.meta.clip.ClipMeta;

import java.util.List;

public class AppStartup {
  int auth;
  ContribWithUserBvo contrib;
  long vipExpTime;
  AppVersion version;
  VoUserMe user;
  /**
   * getColumns and setColumns pass the list reference straight through, so changes a caller makes
   * to that list are seen by every holder of this object.
   */
  List<ClipMeta> columns;
  VoUserFeeds feed;
  CoverBvo cover;

  VoCss css;
  BuildParam buildParam;

  /**
   * buildParam has no setter here, so it stays null unless it is assigned from inside this package
   * or by reflection.
   */
  public BuildParam getBuildParam() {
    return buildParam;
  }

  public ContribWithUserBvo getContrib() {
    return contrib;
  }

  public void setContrib(ContribWithUserBvo contrib) {
    this.contrib = contrib;
  }

  public int getAuth() {
    return auth;
  }

  public void setAuth(int auth) {
    this.auth = auth;
  }

  public long getVipExpTime() {
    return vipExpTime;
  }

  public void setVipExpTime(long vipExpTime) {
    this.vipExpTime = vipExpTime;
  }

  public AppVersion getVersion() {
    return version;
  }

  public void setVersion(AppVersion version) {
    this.version = version;
  }

  public VoUserMe getUser() {
    return user;
  }

  public void setUser(VoUserMe user) {
    this.user = user;
  }

  public List<ClipMeta> getColumns() {
    return columns;
  }

  public void setColumns(List<ClipMeta> columns) {
    this.columns = columns;
  }

  public VoUserFeeds getFeed() {
    return feed;
  }

  public void setFeed(VoUserFeeds feed) {
    this.feed = feed;
  }

  public CoverBvo getCover() {
    return cover;
  }

  public void setCover(CoverBvo cover) {
    this.cover = cover;
  }

  public VoCss getCss() {
    return css;
  }

  public void setCss(VoCss css) {
    this.css = css;
  }

}
