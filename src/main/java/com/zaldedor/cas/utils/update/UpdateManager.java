/*
 * Downloads a zipped application update, unpacks it into an update folder under the application
 * directory, checks the APK inside against the signature carried in metainfo.xml, and later hands
 * that APK to the Android package installer. downloadUpdateAndVerify fills the folder, and
 * loadAndVerifyMetaInfoFile re-reads it and decides, by comparing dotted four-part versions,
 * whether the update is newer. markToUpdate then sets a static flag that perfromUpdateIfNeeded
 * consumes to launch the install. The folder's contents are the only state these steps share, and
 * it is wiped before every download and whenever no newer version is found.
 */
package com.zaldedor.cas.utils.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.utils.EncryptionManager;
import com.zaldedor.cas.utils.MemUtils;
import com.zaldedor.cas.utils.SmopaVersion;
import com.zaldedor.cas.utils.webservices.RestHttpClient;
import com.zaldedor.cas.utils.zip.ZipInputIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UpdateManager {
	/**
	 * Resolved against CASConf.getApplicationDir() by getUpdateDir.
	 */
	private static final String UPDATE_DIR = "update";

	/**
	 * Static, so there is one flag per process; it is set by markToUpdate and cleared only after
	 * the install intent has been started.
	 */
	private static boolean performUpdateAtClose = false;

	public static void markToUpdate() {
		performUpdateAtClose = true;
	}

	/**
	 * Does nothing unless markToUpdate ran earlier; otherwise it starts the system installer on
	 * the first APK in the update folder. If no APK is found, getAPKFile throws and the flag stays
	 * set, so a later call tries again.
	 */
	public static void perfromUpdateIfNeeded(Context windowContext)
			throws TechnicalException {
		if (performUpdateAtClose == false) {
			return;
		}

		CASConf.resetConfigured();

		File updateDir = getUpdateDir();
		File apk = getAPKFile(updateDir);

		// ACTION_VIEW with the package-archive MIME type and a file URI offers the APK to the
		// Android package installer.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk),
				"application/vnd.android.package-archive");
		windowContext.startActivity(intent);

		performUpdateAtClose = false;
	}
	/**
	 * Each call starts from an empty folder: old contents are deleted, the zip is saved as
	 * download.zip, its entries are extracted beside it, and the archive's metainfo.xml is parsed
	 * and its SIGNATURE checked against the APK. Any failure throws TechnicalException and leaves
	 * the partly filled folder in place. download.zip stays behind, which getAPKFile ignores
	 * because it only matches .apk names.
	 */
	public static UpdateMetaInfo downloadUpdateAndVerify(String url)
			throws TechnicalException {
		File updateDir = getUpdateDir();
		
		SLog.i("Clearing directory: " + updateDir.getAbsolutePath());
		MemUtils.deleteDir(updateDir);
		// Needed because download writes into the folder through FileOutputStream, which does not
		// create missing parent folders.
		updateDir.mkdirs();

		File zipLocation = new File(updateDir, "download.zip");
		download(url, zipLocation);
		unpack(updateDir, zipLocation);

		File metaInfoFile = new File(updateDir, "metainfo.xml");

		return loadAndVerifyMetaInfoFile(updateDir,
				metaInfoFile);
	}

	/**
	 * Builds the path only; the folder may not exist yet.
	 */
	public static File getUpdateDir(){
		return new File(CASConf.getApplicationDir(), UPDATE_DIR);
	}
	
	// Returns update metainfo or null if no update needed.
	public static UpdateMetaInfo loadAndVerifyMetaInfoFile()
			throws TechnicalException {
		// A missing metainfo.xml or a version that is not newer both end in deleting the whole
		// update folder; a failed signature check throws before that delete, so the folder is kept
		// in that case.
		File updateDir = getUpdateDir();
		File metaInfoFile = new File(updateDir, "metainfo.xml");

		UpdateMetaInfo metaInfo;

		if (metaInfoFile.exists()) {
			metaInfo = loadAndVerifyMetaInfoFile(updateDir, metaInfoFile);

			// Compares the archive's VERSION tag with the running app's version; if getVersion
			// returns null, parseVersions throws IllegalArgumentException.
			if (isUpdateRequired(metaInfo.getVersion(),
					SmopaVersion.getAppVersion())) {
				return metaInfo;
			} else {
				SLog.i("Application is up to date: " + metaInfo.getVersion());
			}
		} else {
			SLog.i("metafile.xml doesn't exists. Assuming that application is up to date.");
		}
		SLog.i("Clearing directory: " + updateDir.getAbsolutePath());
		MemUtils.deleteDir(updateDir);
		return null;
	}

	public static boolean isUpdateRequired(String apkVersion,
			String currentVersion) {
		int[] ver = parseVersions(apkVersion, currentVersion);

		for (int i = 0; i < 4; i++) {
			int apk = ver[i];
			int cur = ver[4 + i];
			if (apk > cur) {
				return true;
			}
			if (apk < cur) {
				return false;
			}
		}

		return false;
	}
	
	/**
	 * Packs both versions into one array: indexes 0 to 3 hold apkVersion and 4 to 7 hold
	 * currentVersion. A missing component, or one Integer.parseInt rejects, becomes 0, so
	 * "2.1-beta" parses to [2,0,0,0]. Null arguments throw before the try; any other runtime error
	 * is logged and the array is returned as filled so far, with the remaining slots left at 0.
	 */
	private static int[] parseVersions(String apkVersion, String currentVersion) {
		if (apkVersion == null || currentVersion == null) {
			throw new IllegalArgumentException("Arguments cannot be null");
		}

		int[] ret = new int[8];

		try {
			// split takes a regex, so the dot must be escaped; a bare "." would match every
			// character.
			String apk[] = apkVersion.split("\\.");
			String cur[] = currentVersion.split("\\.");

			for (int i = 0; i < 4; i++) {
				if (i < apk.length) {
					try {
						ret[i] = Integer.parseInt(apk[i]);
					} catch (NumberFormatException e) {
						ret[i] = 0;
						SLog.w(e);
					}
				} else {
					ret[i] = 0;
				}
			}

			for (int i = 4; i < 8; i++) {
				if (i - 4 < cur.length) {
					try {
						ret[i] = Integer.parseInt(cur[i - 4]);
					} catch (NumberFormatException e) {
						ret[i] = 0;
						SLog.w(e);
					}
				} else {
					ret[i] = 0;
				}
			}

			// The dump is built only when info logging is on, so the string work is skipped
			// otherwise.
			if (SLog.serenityInfoEnabled) {
				StringBuilder ver = new StringBuilder(100);
				ver.append('[');
				for (int i = 0; i < 7; i++) {
					ver.append(ret[i] + ", ");
				}
				ver.append(ret[7]);
				ver.append(']');
				
				SLog.i("Parsed version: " + ver.toString() + " from apk: "
						+ apkVersion + " cur: " + currentVersion);
			}
		} catch (RuntimeException e) {
			SLog.e("apkVersion=" + apkVersion + ", currentVersion="
					+ currentVersion, e);
		}

		return ret;
	}

	public static boolean isMinorUpdate(String apkVersion,
			String currentVersion) {
		int[] ver = parseVersions(apkVersion, currentVersion);

		for (int i = 0; i < 2; i++) {
			int apk = ver[i];
			int cur = ver[4 + i];
			if (apk != cur) {
				return false;
			}
		}

		for (int i = 2; i < 4; i++) {
			int apk = ver[i];
			int cur = ver[4 + i];
			if (apk > cur) {
				return true;
			}
			if (apk < cur) {
				return false;
			}
		}

		return false;
	}

	/**
	 * Looks only at the first two components, so "2.0" against "1.9.9" is true while "1.2.5"
	 * against "1.2.4" is false.
	 */
	public static boolean isMajorUpdate(String apkVersion,
			String currentVersion) {
		int[] ver = parseVersions(apkVersion, currentVersion);

		for (int i = 0; i < 2; i++) {
			int apk = ver[i];
			int cur = ver[4 + i];
			if (apk > cur) {
				return true;
			}
			if (apk < cur) {
				return false;
			}
		}

		return false;
	}


	/**
	 * Reads the whole file as UTF-8 text, parses it into UpdateMetaInfo, and returns it only after
	 * the first APK in updateDir passes the signature check. A missing file, a missing APK or a
	 * mismatch all throw TechnicalException.
	 */
	public static UpdateMetaInfo loadAndVerifyMetaInfoFile(File updateDir, File metainfoFile)
			throws TechnicalException {
		if (metainfoFile == null) {
			throw new IllegalArgumentException("file cannot be null");
		}

		if (metainfoFile.exists() == false) {
			throw new TechnicalException(
					"Update MetaInfo file doesn't exists: "
							+ metainfoFile.getAbsolutePath());
		}

		StringBuffer xmlBuilder = new StringBuffer(1000);

		try {
			FileInputStream in = new FileInputStream(metainfoFile);
			byte buf[] = new byte[16 * 1024];

			int len;
			while ((len = in.read(buf)) > 0) {
				xmlBuilder.append(new String(buf, 0, len, "UTF-8"));
			}

			in.close();
		} catch (IOException e) {
			throw new TechnicalException(e);
		}

		UpdateMetaInfo metainfo = new UpdateMetaInfo(xmlBuilder.toString());
		File apk = getAPKFile(updateDir);
		verifyFileSignature(apk, metainfo.getSignature());

		return metainfo;
	}

	/**
	 * Returns the first entry listFiles yields whose name ends in .apk in any letter case. The
	 * list is not sorted, so with several APKs the choice follows the file system's order. Throws
	 * when the folder is absent or holds no APK.
	 */
	public static File getAPKFile(File updateDir) throws TechnicalException {
		if (updateDir == null) {
			throw new IllegalArgumentException("updateDir cannot be null");
		}
		if (updateDir.exists() == false) {
			throw new TechnicalException("UpdateDir doesn't exists: "
					+ updateDir.getAbsolutePath());
		}

		File apks[] = updateDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".apk");
			}
		});

		if (apks.length > 0) {
			return apks[0];
		}

		throw new TechnicalException("APK file cannot be found in updateDir: "
				+ updateDir.getAbsolutePath());
	}

	// The server signs the APK with its key; the signature is base64, URL-encoded.
	private static void verifyFileSignature(File file, String expectedSignature)
			throws TechnicalException {
		// Metainfo without a SIGNATURE tag is rejected outright rather than skipped.
		if (expectedSignature == null) {
			throw new TechnicalException("Update has no signature: " + file.getAbsolutePath());
		}
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				// The stored text is URL-safe base64, so it is decoded to raw bytes before
				// EncryptionManager.verify checks it against the APK's content. The finally closes
				// the stream whether verify passes, fails or throws.
				if (!EncryptionManager.verify(in, EncryptionManager.base64UrlDecode(expectedSignature))) {
					throw new TechnicalException("Update signature doesn't match: " + file.getAbsolutePath());
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * Writes each archive entry straight into updateDir under its entry name, after checking that
	 * the resolved path stays inside that folder.
	 */
	private static void unpack(File updateDir, File zipLocation)
			throws TechnicalException {
		SLog.i("Unpacking update zip file");
		ZipInputIterator zipItereator = null;
		zipItereator = new ZipInputIterator(zipLocation);
		try {
			InputStream is;
			while ((is = zipItereator.next()) != null) {
				// Canonical paths resolve ".." and links, which the prefix test below relies on.
				// Appending File.separator means the folder itself, or a sibling whose name merely
				// starts with the same text, does not pass.
				File file = new File(updateDir, zipItereator
						.getCurrentFileName());
				// Reject entries that would be written outside the update directory.
				if (!file.getCanonicalPath().startsWith(
						updateDir.getCanonicalPath() + File.separator)) {
					throw new TechnicalException(
							"Zip entry outside update directory: "
									+ file.getName());
				}
				SLog.i("Unpacking: " + file.getName());
				// copyStreams leaves both streams open, so fos is closed here; the entry stream is
				// left to the iterator.
				FileOutputStream fos = new FileOutputStream(file);
				copyStreams(is, fos);
				fos.close();
			}
			zipItereator.close();
			// Cleared after a normal close so the finally block does not close the iterator a
			// second time. On an error path it is still set and gets closed there, and any failure
			// from that close is only logged.
			zipItereator = null;
		} catch (IOException e) {
			throw new TechnicalException(e);
		} finally {
			try {
				if (zipItereator != null) {
					zipItereator.close();
				}
			} catch (Throwable t) {
				SLog.e(t);
			}
		}

	}

	/**
	 * Streams the response body from RestHttpClient.downloadFile into zipLocation, then closes the
	 * file, the body and the client in that order.
	 */
	private static void download(String url, File zipLocation)
			throws TechnicalException {
		try {
			SLog.i("Started Downloading Update Zip: " + url);

			RestHttpClient client = new RestHttpClient();

			FileOutputStream fos = new FileOutputStream(zipLocation);
			InputStream is = client.downloadFile(url);
			copyStreams(is, fos);

			fos.close();
			is.close();
			client.destroy();

			SLog.i("Finished downloading Update Zip: " + url + " Size: "
					+ zipLocation.length());

		} catch (IOException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * Copies until read reports end of stream; neither stream is closed here, since the caller
	 * owns both.
	 */
	private static void copyStreams(InputStream is, OutputStream os)
			throws IOException {

		byte buf[] = new byte[16 * 1024];

		int len;
		while ((len = is.read(buf)) > 0) {
			os.write(buf, 0, len);
		}
	}

	public static void createBackup() {
	}

	/**
	 * Loads and verifies the stored update, returning false when there is none or when loading
	 * fails. Because it goes through loadAndVerifyMetaInfoFile(), a call can delete the update
	 * folder when the stored version is not newer.
	 */
	public static boolean isMinorUpdate() {
		try{
			UpdateMetaInfo metainfo = loadAndVerifyMetaInfoFile();	
			if(metainfo == null){
				return false;
			}
			return isMinorUpdate(metainfo.getVersion(), SmopaVersion.getAppVersion());
		}catch(TechnicalException e){
			SLog.e(e);
			return false;
		}
	}
}
