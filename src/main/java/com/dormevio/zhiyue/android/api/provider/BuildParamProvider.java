/*
 * Saves one BuildParam as JSON text through BuildParamStorage and reads it back; store converts
 * the object with JsonWriter, and load parses whatever text the storage currently holds.
 */
package com.dormevio.zhiyue.android.api.provider;

import android.content.Context;

import com.dormevio.zhiyue.android.api.io.disk.BuildParamStorage;
import com.dormevio.zhiyue.android.api.io.disk.config.StorageConfig;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.JsonFormaterException;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueService;
import com.dormevio.zhiyue.android.api.model.meta.BuildParam;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.json.JsonParser;
import com.dormevio.zhiyue.android.utils.json.JsonWriter;

import java.io.File;

public class BuildParamProvider {

  private final BuildParamStorage storage;
  private final ZhiyueService zhiyueService;

  public BuildParamProvider(Context context,ZhiyueService zhiyueService) {
    this.zhiyueService = zhiyueService;
    this.storage = new BuildParamStorage(new StorageConfig() {
      public File getRootDir() {
        return null;
      }

      public int getMaxItems() {
        return 0;
      }
    },context);
  }

  /**
   * A null buildParam is ignored and the stored text stays as it was; conversion errors surface as
   * JsonFormaterException.
   */
  public void store(BuildParam buildParam) throws JsonFormaterException {
    if (null != buildParam) {
      store(JsonWriter.writeValue(buildParam));
    }
  }

  public void store(String content) {
    storage.store(content);
  }

  public BuildParam load() throws DataParserException {
    String content = storage.content();
    // Blank or missing stored text yields null rather than an exception, while non-blank text that
    // fails to parse throws DataParserException.
    return StringUtils.isNotBlank(content) ? JsonParser.getValueEx(content, BuildParam.class) : null;
  }

}
