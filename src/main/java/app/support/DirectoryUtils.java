/*
 * Builds a directory and any missing parents under SD_ROOT_PATH. It does nothing when the root
 * path is empty or the directory already exists.
 */
package app.support;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.common.InfoConstants;

import java.io.File;

public class DirectoryUtils {


	public DirectoryUtils() {
	}


	/**
	 * create app dir
	 */
	public static void createDirectory(String dir) {

		if (StringUtils.hasText(InfoConstants.SD_ROOT_PATH)) {

			String path = InfoConstants.SD_ROOT_PATH + dir;
			File file = new File(path);

			if (!file.exists()) {
				file.mkdirs();

			}

		}
	}
}
