/*
 * Keeps a single stylesheet file in a css folder under the app cache directory and hands it out as
 * a File. queryCssFile reuses the file when it already holds text; otherwise it requests CSS from
 * ZhiyueService, and if that fails for any reason it writes a built-in stylesheet instead. Every
 * write goes through storeCss, which appends a fixed block of extra rules, so fetched and default
 * CSS both end with the same additions. getCssFileName returns the path from cssStorage.newFile
 * without reading or fetching anything.
 */
package com.dormevio.zhiyue.android.api.provider;

import com.dormevio.zhiyue.android.api.io.disk.CssStorage;
import com.dormevio.zhiyue.android.api.io.disk.config.StorageConfig;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueService;
import com.dormevio.zhiyue.android.api.model.meta.VoCss;
import com.dormevio.zhiyue.android.system.SystemManagers;
import com.dormevio.zhiyue.android.utils.IOUtils;
import com.dormevio.zhiyue.android.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Css文件存储的管理类
 * </p>
 *
 */
public class CssProvider {

  private static final String LOG_TAG = CssProvider.class.getName();

  private CssStorage cssStorage;
  private ZhiyueService zhiyueService;

  public CssProvider(final SystemManagers systemManagers, ZhiyueService zhiyueService) {
    this.zhiyueService = zhiyueService;
    this.cssStorage = new CssStorage(new StorageConfig() {

      // Each call builds the css folder path and creates the folder if it is absent; the mkdirs
      // result is ignored, so the path is returned even if creation did not succeed.
      public File getRootDir() {
        File rootDir = new File(systemManagers.getAppCacheDir(), "css");// 这个目录没有import.nomedia文件，但是css不是媒体文件也没有影响
        if (!rootDir.exists())
          rootDir.mkdirs();
        return rootDir;
      }

      public int getMaxItems() {
        // The storage is configured to hold at most one item.
        return 1;
      }
    });
  }

  public void storeCss(String cssText) throws IOException {
    // The extra rules come after cssText, so by CSS cascade order they win over earlier rules of
    // equal specificity. For example, the default text sets .content{font:17px helvetica}, and the
    // later .content{font-size:18px;} makes the size 18px, while .bi .content{font-size:24px} is
    // more specific and still gives 24px.
    cssText = cssText + "\n" + ".content{font-size:18px;}\n.content img{max-width:8000px;max-height:8000px}\n"+
            ".comment {border: 2px solid #d9d9d9; border-left-width:6px;  margin:10px;  padding:10px; background:#fcfbf7}\n" +
            ".comment p{margin:0;padding:0}\n" +
            ".comment .c_name{color:#999;clear:both;}\n" +
            ".comment .c_avatar{width:25px;height:25px;margin-right:5px;padding-bottom:5px;vertical-align:middle}\n" +
            ".comment .c_date{float:right;font-size:80%;color:#ccc;}\n" +
            ".comment .c_text{margin-top:5px;clear:both;color:#2c81c9;}\n"+
            ".theme-blue_st01 .comment .c_text{color:#2c81c9}\n"+
            ".theme-pink_st01 .comment .c_text{color:#a47785}\n"+

            "body.theme-blue_st01 #page #content .weibo.r .w.r .wt{background: #EFF2F5}\n"+
            "body.theme-pink_st01 #page #content .weibo.r .w.r .wt{background: #faf7f9; color: #a47785;}\n"+
            ".anchor{display:block;width:auto;padding-left:25px}\n" +
            ".anchor span{font-size:17px}\n" +

            ".imagebackground { background : url(file:///android_asset/raw/imgloading.gif) no-repeat center;}";
    // An IOException from writing propagates to the caller.
    cssStorage.storeCss(cssText);
  }

  public String getCssFileName() {
    // Only the path is produced; the file itself need not exist yet.
    File css = cssStorage.newFile();
    return css.getAbsolutePath();
  }

  /**
   * <p>
   * 返回css文件；本地没有有效缓存时从网络获取，失败则写入默认样式
   * </p>
   */
  public File queryCssFile() throws IOException {
    File css = cssStorage.newFile();
    if (css.exists()) {
      // Opening happens outside the try, so if the file disappears between the exists check and
      // here, FileNotFoundException leaves the method.
      InputStream ios = new FileInputStream(css);
      try {
        String s = IOUtils.toString(ios, "UTF-8");
        // Any non-empty content counts as a usable cache, with no freshness or format check; an
        // empty file or a read error falls through to the network request.
        if (s != null && s.length() > 0)
          return css;
      } catch (IOException e) {
        // do nothing and continue
      } finally {
        // Closed in finally so the stream is released whether the read returned, failed or found
        // the file empty.
        IOUtils.closeQuietly(ios);
      }
    }

    try {
      // no cached css, try request from network
      VoCss result = zhiyueService.getCss();
      // If getCss returned null, this line throws NullPointerException, which the catch below
      // turns into the default stylesheet, just as it does for request errors and failures inside
      // storeCss.
      String cssText = result.getArticle();
      storeCss(cssText);
    } catch (Exception e) {
      Log.e(LOG_TAG, "using default css file", e);
      // The default also passes through storeCss and so gets the appended rules; an IOException
      // from this write is not caught and leaves queryCssFile.
      storeCss("body{margin:0;overflow-x:hidden;background:#f0efeb} "
          + "h1, .source, .time, #source-link {display:none} "
          + ".content{color:#333} .h2{font:11.5px helvetica;color:#999;margin-top:5px} .content{font:17px helvetica;margin:0 10px;text-align:justify;line-height:1.5em;overflow-x:hidden} .img{text-align:center;display:block} "
          + "@media only screen and (min-device-width : 310px) and (max-device-width : 330px) {  "
          + "\\t.content img{max-width:290px} } " + ".s{text-align:center;padding:16px;} "
          + ".line{border:1px solid #d6d6d6;border-bottom:1px solid white;display:none} "

          // item style
          + ".vi{position:relative} .gw .ht, .hw .gt {color: #aaa} "
          + ".nfin, .nba-r {display:none} " + ".content a {color:#333} " + "table {width:100%} #page-nav {display:none} "
          + ".bi .content{font-size:24px} " + ".sm .content{font-size:17px} " + ".mi .content{font-size:20px} "
          + ".video {width: 320px;height: 200px;margin: 10px auto;} .video video {width:300px; height:200px} "
          + ".img.price:before {content:\\\"\\\"; float: left;display: inline-block;width: 22px;height: 23px; background: url(\\\"http://cdn.example/images/a4/icons.png\\\") -16px -1211px;} "
          + ".item-note, .embed-video, .t-url, .t-desc, .t-more {display:none} "

          // weibo repeated
          + ".weibo{background-color:#f1f1f1; margin: 10px} "
          + ".ut{vertical-align:top;border:2px transparent;display:inline-block;padding-left:6px;position:absolute;width:70px;height:15px;background:#fff;color:#bdbdbd;left:30px;top:-10px;} "
          + ".wh,.oh{float:left;padding:10px;} .wh img{width:30px;height:30px;} "
          + ".wt,.ot{margin-left:50px;line-height:20px;padding:15px 15px 10px 0;min-height: 25px;} "
          + ".wt span{color:#444;font-weight:700;} .r{-webkit-border-radius:4px;} "
          + ".w,.o{color:#666;font-size:.9em;line-height:1.2em;text-align:justify;} "
          + ".o{background-color:#f7f7f7;border:1px #eee solid;font-size:.8em;line-height:1.2em;margin-top:20px;position:relative;padding:0 10px 10px 0;} "
          + ".oh img{width:25px;height:25px;} .ot{margin-left:45px;padding:15px 0 0;} "
          + ".si,.fy{background:url(http://static.cdn.example/follow.png) transparent no-repeat;} "
          + ".si{position:absolute;top:-10px;left:50px;width:21px;height:11px;background-position:-71px -27px;} "
          + ".users{border:1px solid #f1f1f1;position:relative;margin:15px auto;width: 580px} "
          + ".ub{margin:15px 0 0 70px;} "
          + ".ui{font-size:.8em;width:260px;height:60px;display:inline-block;margin:auto;padding:10px 0;} "
          + ".n{line-height:1em;padding:0 0 4px;} "
          + ".fy{height:25px;background-position:0 -25px;cursor:pointer;width:68px;} "
          + ".fed .fy{background-position:0 0;width:117px;} .ws{height:2px;margin-top: 5px;} "

          + ".box{border:0px solid #bbb;display:inline-block;} "
          + ".box2{border:0px solid #bbb;width:50px;height:50px;float:left;margin:10px;} "

          // link style
          + ".lnk{line-height:25px;margin-left:31px;position:relative;margin-right:25px;color:white !important;display:inline-block;text-decoration:none;background:url(http://cdn.example/1.png) repeat-x;white-space: nowrap;font-size:17px !important} "
          + ".lnk:before{width:28px;display:inline-block;height:25px;line-height:25px;position:absolute;content:'';left:-28px;top:0;background:url(http://cdn.example/1.png) no-repeat} "
          + ".lnk:after{width:28px;content:'';display:inline-block;position:absolute;right:-28px;height:25px;top:0;background:url(http://cdn.example/1.png) no-repeat} "
          + ".lnk-t0{background-position:0 -5px} " + ".lnk-t0:before{background-position:-7px -35px} "
          + ".lnk-t0:after{background-position:-29px -35px} " + ".lnk-t1{background-position:0 -66px} "
          + ".lnk-t1:before{background-position:-105px -35px} " + ".lnk-t1:after{background-position:-128px -35px} "

          // fix weibo image
          + ".wb img {max-width: 220px} "

          // blue and pink themes
          + "body.theme-blue_st01 {background: #EFF2F5} "
          + "body.theme-pink_st01 {background: #faf7f9} "
          + ".theme-pink_st01 .content {color: #a47785} " +

              "");
    }
    // Returns the same File object that was checked at the start, whichever branch wrote the
    // stylesheet.
    return css;
  }
}
