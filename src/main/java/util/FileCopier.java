/*
 * zip walks a folder tree depth-first and writes each file as an entry named by its path below the
 * root. unzip writes entries back below a target folder, creating parent folders as needed. Both
 * copy bytes through pipe. deleteFile removes a tree from the bottom up.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Zips a folder, unzips an archive and deletes folders. */
public class FileCopier {

	/** Zips every file under dir into zipFile, with entry names relative to dir. */
	public static void zip(String dir, String zipFile) throws IOException {
		File root = new File(dir);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			zip(root, "", out);
		} finally {
			out.close();
		}
	}

	/** Unzips zipFile into dir, leaving out entries whose name contains exclude ("" leaves out none). */
	public static void unzip(String zipFile, String dir, String exclude) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				String name = entry.getName();
				// Directory entries are skipped because each file's parent folders are made below.
				// exclude is a substring test on the whole entry path.
				if (entry.isDirectory() || (exclude.length() > 0 && name.contains(exclude))) {
					continue;
				}
				File target = new File(dir, name);
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					pipe(in, out);
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}

	public static void deleteFile(File file) {
		// listFiles gives null for a plain file, which ends the recursion. Children go first
		// because a folder must be empty before it can be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	private static void zip(File file, String name, ZipOutputStream out) throws IOException {
		// An empty folder has an empty listing, so it adds no entry to the archive.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Top-level names get no leading slash: file b.txt in subfolder a becomes entry
				// "a/b.txt".
				zip(child, name + (name.length() > 0 ? "/" : "") + child.getName(), out);
			}
			return;
		}
		out.putNextEntry(new ZipEntry(name));
		InputStream in = new FileInputStream(file);
		try {
			pipe(in, out);
		} finally {
			in.close();
		}
		out.closeEntry();
	}

	private static void pipe(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 at end of stream, which ends the loop.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}
}
