/*
 * Copies selected app data paths from an internal folder into timestamp-named folders under an
 * external folder, and restores a chosen copy on a later init. init must run first, because it
 * sets the two folder paths every other method builds on. It loads the known snapshots, then
 * either restores the one named in the setup marker file or captures a new snapshot. Each snapshot
 * folder holds copies of the targets plus a "targets" file listing them comma-separated. All state
 * is static.
 */
package jp.co.draralor.libs.time;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.co.draralor.common.utils.TextUtils;
import jp.co.draralor.libs.comm.FileUtils;

public class TimeMachine {

	private static final String TAG = "TimeMachine";

	/**
	 * Gives 14-digit timestamps that serve as snapshot folder names, and Locale.ROOT keeps the
	 * digits ASCII.
	 */
	private static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat(
			"yyyyMMddHHmmss", Locale.ROOT);

	private static final String TARGETS_FILE_NAME = "targets";

	private static final String SETUP_TIMESHOT_FILE_NAME = "setup_timeshot.dat";

	private static String INTERNAL_FOLDER;
	private static String EXTERNAL_FOLDER;

	/**
	 * Filled by loadTimeshots, extended by captureTimeshot, and returned by reference from
	 * getTimeshots.
	 */
	private static ArrayList<Timeshot> timeshots = new ArrayList<Timeshot>();

	/**
	 * Set only by isTimeshotSetup when the marker matches a loaded snapshot, and reset to null by
	 * clearSetupTimeshot.
	 */
	private static Timeshot setupTimeshot;

	private static String[] targetedItems = new String[] { "cache/route",
			"cache/routeindex.dat", "shared_prefs" };

	public static void init(String internalFolder, String externalFolder) {
		Log.i(TAG, "Internal Folder: " + internalFolder);
		Log.i(TAG, "External Folder: " + externalFolder);

		INTERNAL_FOLDER = internalFolder;
		EXTERNAL_FOLDER = externalFolder;

		loadTimeshots();

		// Clearing first makes restored files replace the current ones instead of merging with
		// them. Removing the marker afterwards means the next init captures a new snapshot. The
		// init that restores captures none.
		if (isTimeshotSetup()) {
			clear();
			restoreTimeshot();
			clearSetupTimeshot();
		} else {
			captureTimeshot();
		}
	}

	private static void captureTimeshot() {
		String timestamp = DATETIME_FORMAT.format(new Date(System
				.currentTimeMillis()));

		try {
			// A target such as "cache/route" is copied to <external>/<timestamp>/cache/route, with
			// its parent directories created beforehand.
			for (String target : targetedItems) {
				String internalPath = INTERNAL_FOLDER + File.separator + target;
				String externalPath = EXTERNAL_FOLDER + File.separator
						+ timestamp + File.separator + target;

				File srcFile = new File(internalPath);
				File dstFile = new File(externalPath);

				FileUtils.makeNecessaryDirectories(dstFile);
				FileUtils.copy(srcFile, dstFile);
			}

			String targetsData = createTargetsData();
			FileUtils.writeData(EXTERNAL_FOLDER + File.separator + timestamp
					+ File.separator + TARGETS_FILE_NAME,
					targetsData.getBytes());

			// The snapshot is listed only after every copy and the targets file write succeed. Any
			// exception skips this line.
			timeshots.add(new Timeshot(timestamp, targetedItems));
		} catch (Exception exception) {
			Log.e(TAG, "Failed to copy: " + exception.getLocalizedMessage());
		}
	}

	private static void restoreTimeshot() {
		String timestamp = setupTimeshot.getTimestamp();

		try {
			for (String target : setupTimeshot.getTargets()) {
				String externalPath = EXTERNAL_FOLDER + File.separator
						+ timestamp + File.separator + target;
				String internalPath = INTERNAL_FOLDER + File.separator + target;

				File srcFile = new File(externalPath);
				File dstFile = new File(internalPath);

				// Targets come from a file in the external folder, so each resolved path must lie
				// inside its own folder. Targets that fail this check are skipped instead of
				// copied.
				if (!isInsideFolder(EXTERNAL_FOLDER, srcFile)
						|| !isInsideFolder(INTERNAL_FOLDER, dstFile)) {
					Log.e(TAG, "Skipped target: " + target);
					continue;
				}

				FileUtils.makeNecessaryDirectories(dstFile);
				FileUtils.copy(srcFile, dstFile);
			}
		} catch (Exception exception) {
			Log.e(TAG, "Failed to restore: " + exception.getLocalizedMessage());
		}
	}

	/**
	 * Deletes the internal copies of the setup snapshot's targets, which can differ from the
	 * current targetedItems.
	 */
	private static void clear() {
		try {
			for (String target : setupTimeshot.getTargets()) {
				String targetPath = INTERNAL_FOLDER + File.separator + target;
				File file = new File(targetPath);
				if (!isInsideFolder(INTERNAL_FOLDER, file)) {
					Log.e(TAG, "Skipped target: " + target);
					continue;
				}
				FileUtils.remove(file);
			}
		} catch (Exception exception) {
			Log.e(TAG, "Failed to clear: " + exception.getLocalizedMessage());
		}
	}

	/**
	 * Only records the choice in a marker file. The restore happens on the next init, and only if
	 * that timestamp is among the loaded snapshots.
	 */
	public static void setupTimeshot(Timeshot timeshot) {
		byte[] data = timeshot.getTimestamp().getBytes();
		FileUtils.writeData(INTERNAL_FOLDER + File.separator
				+ SETUP_TIMESHOT_FILE_NAME, data);
	}

	/**
	 * Relies on loadTimeshots having filled timeshots. As a side effect it sets setupTimeshot to
	 * the matching snapshot.
	 */
	private static boolean isTimeshotSetup() {
		byte[] data = FileUtils.readData(INTERNAL_FOLDER + File.separator
				+ SETUP_TIMESHOT_FILE_NAME);
		if (data == null) {
			return false;
		}

		String timestamp = TextUtils.bytesToString(data, "UTF-8");
		if (timestamp.equals("")) {
			return false;
		}

		Log.i(TAG, "isTimeshotSetup: " + timestamp);

		for (Timeshot targetTimeshot : timeshots) {
			if (targetTimeshot.getTimestamp().equals(timestamp)) {
				setupTimeshot = targetTimeshot;
				return true;
			}
		}

		return false;
	}

	private static void clearSetupTimeshot() {
		try {
			FileUtils.remove(new File(INTERNAL_FOLDER + File.separator
					+ SETUP_TIMESHOT_FILE_NAME));
		} catch (Exception exception) {
			Log.e(TAG, "Failed to clear: " + exception.getLocalizedMessage());
		}

		setupTimeshot = null;
	}

	private static void loadTimeshots() {
		File rootFolder = new File(EXTERNAL_FOLDER);
		String[] timestampFolders = rootFolder.list();

		// list() returns null when the external folder is missing or is not a directory, which
		// leaves timeshots empty.
		if (timestampFolders == null) {
			return;
		}

		// Every entry name is taken as a timestamp. Entries without a readable targets file are
		// skipped.
		for (String timestampFolder : timestampFolders) {
			byte[] data = FileUtils.readData(EXTERNAL_FOLDER + File.separator
					+ timestampFolder + File.separator + TARGETS_FILE_NAME);
			if (data == null) {
				continue;
			}

			String[] dirs = parseTargetsData(TextUtils.bytesToString(data,
					"UTF-8"));

			timeshots.add(new Timeshot(timestampFolder, dirs));
		}
	}

	public static ArrayList<Timeshot> getTimeshots() {
		return timeshots;
	}

	/**
	 * The three default targets give "cache/route,cache/routeindex.dat,shared_prefs".
	 */
	private static String createTargetsData() {
		String data = "";
		for (int index = 0; index < targetedItems.length; index++) {
			if (index != 0) {
				data += ",";
			}

			data += targetedItems[index];
		}

		return data;
	}

	private static String[] parseTargetsData(String targetsData) {
		return targetsData.split(",");
	}

	/**
	 * Both paths are canonicalized, and a separator is appended to the base, so "/a/app" does not
	 * accept "/a/app2/x". The length check rejects the folder itself. An empty target such as the
	 * one "".split(",") yields resolves to the base and is therefore skipped.
	 */
	private static boolean isInsideFolder(String folder, File file)
			throws IOException {
		String base = new File(folder + File.separator).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		String path = file.getCanonicalPath();
		return path.startsWith(base) && path.length() > base.length();
	}

}
