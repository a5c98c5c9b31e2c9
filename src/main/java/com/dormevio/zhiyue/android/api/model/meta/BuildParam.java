/*
 * Plain bean holding the settings for one app build: an id, names, version and theme strings, many
 * other string settings and a set of int options. No method validates or converts anything, so
 * unset strings read as null and unset ints as 0. BuildParamProvider stores instances as JSON text
 * and parses them back into this class, so the shape of this class is also the shape of the stored
 * data.
 */
package com.dormevio.zhiyue.android.api.model.meta;

public class BuildParam {

  private long id;
  private String ename;
  private String name;
  /**
   * appType and push are plain ints, and nothing in this class limits them to any particular set
   * of values.
   */
  private int appType;
  private String version;
  private String theme;
  private int push;
  private String splash;
  private String intro;
  /**
   * The four android* strings are independent fields; nothing here picks between them or falls
   * back from one to another when a value is missing.
   */
  private String androidHi;
  private String androidMed;
  private String androidLow;
  private String androidHi2;
  private String icon;
  private String icon2x;
  private String largeIcon;
  private String cover;
  private String coverSmall;
  private String umeng;
  private String umengAndroid;
  private String cover5;
  /**
   * listStyle and hideCover are stored exactly as given; what any particular value means is
   * decided only by the code that reads them.
   */
  private int listStyle;
  private int hideCover;
  // 是否已经使用全局的配置
  private int full;
  // 是否开启用户上传内容
  private int userUpload;

  // 广告定制
  // 是否开启广告
  private int ad;
  // 广告接口参数
  private String adSlot;
  // Android的广告接口参数
  private String androidAdSlot;

  /**
   * contrib is an int here, unlike the contributor object of the same name in AppStartup, so the
   * two values are not interchangeable.
   */
  private int contrib;

  private int defaultShare;

  public int getUserUpload() {
    return userUpload;
  }

  public void setUserUpload(int userUpload) {
    this.userUpload = userUpload;
  }

  public int getFull() {
    return full;
  }

  public void setFull(int full) {
    this.full = full;
  }

  /**
   * appStore and listTemplate are declared among the methods but are ordinary instance fields like
   * the rest, defaulting to 0, with their accessors at the end of the class.
   */
  private int appStore;
  private int listTemplate;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getEname() {
    return ename;
  }

  public void setEname(String ename) {
    this.ename = ename;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public String getIcon2x() {
    return icon2x;
  }

  public void setIcon2x(String icon2x) {
    this.icon2x = icon2x;
  }

  public String getLargeIcon() {
    return largeIcon;
  }

  public void setLargeIcon(String largeIcon) {
    this.largeIcon = largeIcon;
  }

  public String getCover() {
    return cover;
  }

  public void setCover(String cover) {
    this.cover = cover;
  }

  public String getCoverSmall() {
    return coverSmall;
  }

  public void setCoverSmall(String coverSmall) {
    this.coverSmall = coverSmall;
  }

  /**
   * cover5 is kept apart from cover and coverSmall; each has its own getter and setter, and none
   * of them is derived from another.
   */
  public String getCover5() {
    return cover5;
  }

  public void setCover5(String cover5) {
    this.cover5 = cover5;
  }

  public String getUmeng() {
    return umeng;
  }

  public void setUmeng(String umeng) {
    this.umeng = umeng;
  }

  public String getUmengAndroid() {
    return umengAndroid;
  }

  public void setUmengAndroid(String umengAndroid) {
    this.umengAndroid = umengAndroid;
  }

  public int getListStyle() {
    return listStyle;
  }

  public void setListStyle(int listStyle) {
    this.listStyle = listStyle;
  }

  public int getHideCover() {
    return hideCover;
  }

  public void setHideCover(int hideCover) {
    this.hideCover = hideCover;
  }

  public String getIntro() {
    return intro;
  }

  public void setIntro(String intro) {
    this.intro = intro;
  }

  public int getAd() {
    return ad;
  }

  public void setAd(int ad) {
    this.ad = ad;
  }

  public String getAdSlot() {
    return adSlot;
  }

  public void setAdSlot(String adSlot) {
    this.adSlot = adSlot;
  }

  public String getAndroidAdSlot() {
    return androidAdSlot;
  }

  public void setAndroidAdSlot(String androidAdSlot) {
    this.androidAdSlot = androidAdSlot;
  }

  public int getPush() {
    return push;
  }

  public void setPush(int push) {
    this.push = push;
  }

  public String getSplash() {
    return splash;
  }

  public void setSplash(String splash) {
    this.splash = splash;
  }

  public String getAndroidHi() {
    return androidHi;
  }

  public void setAndroidHi(String androidHi) {
    this.androidHi = androidHi;
  }

  public String getAndroidMed() {
    return androidMed;
  }

  public void setAndroidMed(String androidMed) {
    this.androidMed = androidMed;
  }

  public String getAndroidLow() {
    return androidLow;
  }

  public void setAndroidLow(String androidLow) {
    this.androidLow = androidLow;
  }

  public String getAndroidHi2() {
    return androidHi2;
  }

  public void setAndroidHi2(String androidHi2) {
    this.androidHi2 = androidHi2;
  }

  /**
   * version is a String here, whereas AppStartup keeps its version as an AppVersion object.
   */
  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getTheme() {
    return theme;
  }

  public void setTheme(String theme) {
    this.theme = theme;
  }

  public int getAppType() {
    return appType;
  }

  public void setAppType(int appType) {
    this.appType = appType;
  }

  public int getContrib() {
    return contrib;
  }

  public void setContrib(int contrib) {
    this.contrib = contrib;
  }

  public int getAppStore() {
    return appStore;
  }

  public void setAppStore(int appStore) {
    this.appStore = appStore;
  }

  public int getListTemplate() {
    return listTemplate;
  }

  public void setListTemplate(int listTemplate) {
    this.listTemplate = listTemplate;
  }

  public int getDefaultShare() {
    return defaultShare;
  }

  public void setDefaultShare(int defaultShare) {
    this.defaultShare = defaultShare;
  }
}
