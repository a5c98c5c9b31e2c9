/*
 * query builds a ContentProviderTemplateMethod for one list type and runs it with the given
 * ExcuteType. The local copy is the JSON stored under key(type), and the remote answer comes from
 * ZhiyueService.getContribs. Storing goes through the public store, so outside code writes the
 * very same copy. The next, size and popularVersion values reach only the server.
 */
package com.dormevio.zhiyue.android.api.provider;

import com.dormevio.zhiyue.android.api.io.disk.ContentStorage;
import com.dormevio.zhiyue.android.api.io.exception.DataParserException;
import com.dormevio.zhiyue.android.api.io.exception.JsonFormaterException;
import com.dormevio.zhiyue.android.api.io.exception.NetworkUnusableException;
import com.dormevio.zhiyue.android.api.io.net.ZhiyueService;
import com.dormevio.zhiyue.android.api.model.meta.ContribWithUserBvo;
import com.dormevio.zhiyue.android.api.provider.ContentProviderTemplateMethod.ExcuteType;
import com.dormevio.zhiyue.android.system.SystemManagers;
import com.dormevio.zhiyue.android.utils.json.JsonParser;
import com.dormevio.zhiyue.android.utils.json.JsonWriter;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * The contribution lists, one local copy per ContribType.
 */
public class ContribProvider {

	public enum ContribType {
		/** every contribution, newest first */
		ALL,
		/** the contributions this device liked */
		MYLIKE
	}

	final SystemManagers systemManagers;
	final ZhiyueService zhiyueService;
	final ContentStorage storage;

	public ContribProvider(SystemManagers systemManagers, ZhiyueService zhiyueService, ContentStorage storage) {
		this.systemManagers = systemManagers;
		this.zhiyueService = zhiyueService;
		this.storage = storage;
	}

	public ContribWithUserBvo query(ExcuteType ioType, final String next, final String size, final ContribType type,
			final String popularVersion) throws HttpException, DataParserException, NetworkUnusableException,
			IOException {
		return new ContentProviderTemplateMethod<ContribWithUserBvo>(systemManagers) {
			protected ContribWithUserBvo queryLocal() throws DataParserException, IOException {
				// A missing entry gives null, which the template reads as no copy. JSON that fails
				// to parse is logged by the template and also treated as none.
				String content = storage.content(key(type));
				return content == null ? null : JsonParser.getValueEx(content, ContribWithUserBvo.class);
			}

			protected ContribWithUserBvo queryRemote() throws HttpException, DataParserException {
				// The enum's name, "ALL" or "MYLIKE", is what the server receives as the type.
				return zhiyueService.getContribs(type.name(), next, size, popularVersion);
			}

			protected void store(ContribWithUserBvo content) throws IOException {
				ContribProvider.this.store(type, content);
			}
		}.excute(ioType);
	}

	public void store(ContribType type, ContribWithUserBvo content) throws IOException {
		try {
			// The key ignores next and size, so whatever page is stored replaces the previous copy
			// of that type.
			storage.store(key(type), JsonWriter.writeValue(content));
		} catch (JsonFormaterException e) {
			// Wrapped so that callers and the template deal with IOException only.
			throw new IOException(e);
		}
	}

	static String key(ContribType type) {
		// For example ALL gives "contrib_ALL". Renaming an enum constant leaves copies stored
		// under the old key unread.
		return "contrib_" + type.name();
	}
}
