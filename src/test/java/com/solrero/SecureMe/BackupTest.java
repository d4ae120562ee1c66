/*
 * Robolectric tests of backup and restore through the settings screen. The test points the system
 * property "dropbox.appFolder" at a temporary folder and reads the uploaded zips from there. The
 * tests check that the zips are encrypted, that restore returns the database rows and the hidden
 * picture file, that a missing backup leaves data alone, and that read-only storage is refused. A
 * last test runs the package-added receiver and expects the lite package's database files copied
 * under .temp_files.
 */
package com.solrero.SecureMe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceFragment;

import com.solrero.SecureMe.backups.BackupToDropbox;
import com.solrero.SecureMe.databaseProvider.DatabaseAdapter;
import com.solrero.SecureMe.lite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	@Rule
	public TemporaryFolder dropbox = new TemporaryFolder();

	/**
	 * Matches ImageHiderGallery's layout, where .SecureMe/p/<hash code> holds the sealed picture,
	 * with 7 as the hash code given to addImage below.
	 */
	private final File picture = new File(Environment.getExternalStorageDirectory(), ".SecureMe/p/7");

	private BackupToDropbox openBackup(MainActivity main) {
		System.setProperty("dropbox.appFolder", dropbox.getRoot().getPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Position 4 is Settings in MainActivity's screen array, and list position 3 of its
		// preference screen starts BackupToDropbox.
		PreferenceFragment settings = (PreferenceFragment) App.choose(main, 4);
		settings.getPreferenceScreen().onItemClick(null, null, 3, 3);
		return App.follow(BackupToDropbox.class).get();
	}

	@Test
	public void backupAndRestoreBringTheDataBack() throws Exception {
		// unlocked sets and enters the key, and makes AsyncTasks run inline so the upload finishes
		// within click.
		MainActivity main = App.unlocked().get();
		DatabaseAdapter db = new DatabaseAdapter(main);
		db.addNote("first secret note");
		db.addNote("second note");
		db.addWebsite("bank", "me", "pw", "", "");
		db.addImage(7, new byte[] {1, 2}, "a.png", "/DCIM", "1");
		picture.getParentFile().mkdirs();
		Files.write(picture.toPath(), new byte[] {9, 8, 7});
		BackupToDropbox backup = openBackup(main);
		App.click(backup, R.id.backupToDropbox);
		assertEquals(backup.getString(R.string.toast_backup_uploaded), ShadowToast.getTextOfLatestToast());
		for (String zip : new String[] {"databases.zip", ".SecureMe.zip"}) {
			// ISO-8859-1 maps each byte to one char, so contains searches the raw bytes. An
			// unencrypted .SecureMe.zip would show the entry name .SecureMe/p/7.
			String stored = new String(Files.readAllBytes(new File(dropbox.getRoot(), zip).toPath()), "ISO-8859-1");
			assertFalse(stored.contains("SecureMe"));
		}

		// Data is removed before the restore, so the counts below can only come from the backup.
		db.clearTable();
		picture.delete();
		App.click(backup, R.id.restoreFromDropbox);
		assertEquals(backup.getString(R.string.toast_backup_restored), ShadowToast.getTextOfLatestToast());
		assertEquals(2, db.countNotes());
		assertEquals(1, db.countWebsites());
		assertEquals(1, db.countImages());
		assertArrayEquals(new byte[] {9, 8, 7}, Files.readAllBytes(picture.toPath()));
		App.choose(main, 1);
		// The note title is decrypted and listed again after the restore.
		assertEquals("first secret note", ((com.solrero.SecureMe.note.NoteWrapper)
				((android.widget.ListView) main.findViewById(R.id.notesList)).getItemAtPosition(0)).getTitle());
	}

	@Test
	public void restoreNeedsABackupAndWritableStorage() {
		MainActivity main = App.unlocked().get();
		DatabaseAdapter db = new DatabaseAdapter(main);
		db.addNote("kept");
		BackupToDropbox backup = openBackup(main);
		App.click(backup, R.id.restoreFromDropbox);
		// With nothing uploaded yet, restore fails and the note stays.
		assertEquals("Something went wrong while downloading.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.countNotes());

		// With no picture ever hidden, the backup still holds both zips and restores.
		App.click(backup, R.id.backupToDropbox);
		db.clearTable();
		App.click(backup, R.id.restoreFromDropbox);
		assertEquals(backup.getString(R.string.toast_backup_restored), ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.countNotes());
		new File(dropbox.getRoot(), ".SecureMe.zip").delete(); // as if backed up with no .SecureMe folder
		db.clearTable();
		App.click(backup, R.id.restoreFromDropbox);
		// The database zip still restores when the pictures' zip is missing, because unzip only
		// logs the failure.
		assertEquals(1, db.countNotes());

		// Read-only storage counts as available but not writable, and restore answers with the
		// not-available alert.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		App.click(backup, R.id.restoreFromDropbox);
		assertEquals(backup.getString(R.string.alert_sdcard_not_available),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void paidVersionInstallCopiesTheFreeAppsFiles() throws Exception {
		// The lite package's databases folder, which the receiver is expected to copy from.
		File databases = new File("/data/data/com.solrero.SecureMe.lite/databases");
		databases.mkdirs();
		Environment.getExternalStorageDirectory().mkdirs();
		Files.write(new File(databases, "moved.db").toPath(), new byte[] {5});
		try {
			Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.solrero.SecureMe"));
			// Takes the first receiver the manifest registers for PACKAGE_ADDED and calls it
			// directly with the test application.
			String receiver = RuntimeEnvironment.getApplication().getPackageManager()
					.queryBroadcastReceivers(added, 0).get(0).activityInfo.name;
			((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(RuntimeEnvironment.getApplication(), added);
			assertArrayEquals(new byte[] {5}, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
					".temp_files/databases/moved.db").toPath()));
		} finally {
			// Removed even when the assertion fails, so later tests do not see the file.
			new File(databases, "moved.db").delete();
		}
	}
}
