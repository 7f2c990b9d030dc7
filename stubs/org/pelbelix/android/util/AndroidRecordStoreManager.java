// Stand-in for the fork's org.pelbelix.android.util.AndroidRecordStoreManager, handing on to
// MicroEmulator 2.0.4's org.microemu.app.util.FileRecordStoreManager.
package org.pelbelix.android.util;

import java.io.File;

import android.content.Context;

import org.microemu.app.util.FileRecordStoreManager;

/**
 * Keeps the record stores as files in the app's files dir, folder "recordstores".
 */
public class AndroidRecordStoreManager extends FileRecordStoreManager {

	private final File folder;

	public AndroidRecordStoreManager(Context context) {
		folder = new File(context.getFilesDir(), "recordstores");
	}

	protected File getSuiteFolder() {
		return folder;
	}
}
