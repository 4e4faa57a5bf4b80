/*
 * Robolectric tests for file, folder, zip, crypto and stored-value commands, run against
 * Robolectric's temporary external storage. AndroidUtils.mapPath turns script paths such as
 * "/sdcard/..." into real ones. Most tests write under DIR with script commands, then read back
 * both with commands and with java.io.File on the mapped path. Tests that change the shared
 * statics ChromeClient.appCommandMode or resourceDir set them back in finally blocks, so a failing
 * check cannot leave them changed for later tests. The Tree provider serves a document tree for
 * the removable-card test.
 */
package com.tma.app1tma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import com.lanrino.ioioscript.ChromeClient;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import unnamed.AndroidUtils;

/** Files, folders, zip, encryption and data from script commands. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	// The app's folder: "/sdcard" maps to Robolectric's external storage (a temp folder).
	static final String DIR = "/sdcard/App1tma/t";

	/**
	 * ListFolder takes a folder, a name filter, a maximum count (0 lists all) and options. "AAH/"
	 * written with the base64 option is stored as bytes and reads back as the same text. After
	 * RemoveFile only "b.bin" is listed, and a database opened through the activity is removed by
	 * DeleteDatabase.
	 */
	@Test
	public void writeReadListDeleteUnderAppFolder() {
		App app = App.start();
		app.app("MakeFolder", DIR);
		app.app("WriteAsset", DIR + "/a.txt", "hello\nworld");
		app.app("EncryptAndSave", DIR + "/b.bin", "AAH/", "base64", "");
		assertEquals("hello\nworld", app.app("ReadAsset", DIR + "/a.txt"));
		assertEquals("AAH/", app.app("ReadAssetText", DIR + "/b.bin", "base64"));
		assertEquals("[\"a.txt\",\"b.bin\"]", app.app("ListFolder", DIR, "", "0", "alphasort"));
		assertEquals("true", app.app("AssetExists", DIR + "/a.txt"));
		app.app("RemoveFile", DIR + "/a.txt");
		assertEquals("false", app.app("AssetExists", DIR + "/a.txt"));
		assertEquals("[\"b.bin\"]", app.app("ListFolder", DIR, "", "0", ""));
		assertTrue(new File(AndroidUtils.mapPath(DIR + "/b.bin", "")).isFile());
		app.activity.openOrCreateDatabase("x.db", 0, null).close();
		app.app("DeleteDatabase", "x.db");
		assertFalse(app.activity.getDatabasePath("x.db").exists());
	}

	/**
	 * Entry names are chosen when the entry is added, so "img/b.png" places the file in a folder.
	 * ListEntries with "" lists every entry, while "img" lists only the names in that folder,
	 * without the prefix.
	 */
	@Test
	public void zipTwoFilesListAndExtract() {
		App app = App.start();
		app.app("MakeFolder", DIR);
		app.app("WriteAsset", DIR + "/a.txt", "one");
		app.app("WriteAsset", DIR + "/b.png", "two");
		String zip = app.app("CreateZipTool", "");
		app.call(zip, "Zip.CreateZip\f" + DIR + "/t.zip");
		app.call(zip, "Zip.AddEntry\fa.txt\f" + DIR + "/a.txt");
		app.call(zip, "Zip.AddEntry\fimg/b.png\f" + DIR + "/b.png");
		app.call(zip, "Zip.AddStringEntry\fnote.txt\fthree");
		app.call(zip, "Zip.Close");
		app.call(zip, "Zip.OpenZip\f" + DIR + "/t.zip");
		assertEquals("a.txt,img/b.png,note.txt", app.call(zip, "Zip.ListEntries\f"));
		assertEquals("b.png", app.call(zip, "Zip.ListEntries\fimg"));
		app.call(zip, "Zip.ExtractEntry\fimg/b.png\f" + DIR + "/c.png");
		app.call(zip, "Zip.ExtractEntry\fnote.txt\f" + DIR + "/note.txt");
		assertEquals("two", app.app("ReadAsset", DIR + "/c.png"));
		assertEquals("three", app.app("ReadAsset", DIR + "/note.txt"));
	}

	/**
	 * EncryptAes output differs from the input, and DecryptAes with the same password restores it.
	 * Digest answers with a base64 SHA-256.
	 */
	@Test
	public void cryptoRoundTripAndDecryptionStaysPremium() {
		App app = App.start();
		String crypto = app.app("CreateCrypto", "");
		String enc = app.call(crypto, "Crp.EncryptAes\fsecret\fpw");
		assertNotEquals("secret", enc);
		assertEquals("secret", app.call(crypto, "Crp.DecryptAes\f" + enc + "\fpw"));
		assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", app.call(crypto, "Crp.Digest\fabc\fSHA-256\f"));
		// The app's encrypted save: AES with the MD5 of encodeFileName(file) as key.
		String file = DIR + "/s.txt";
		app.app("MakeFolder", DIR);
		app.app("EncryptAndSave", file, "top secret", "encrypt", "");
		String key = app.app("EncodeFileName", file);
		String saved = app.app("ReadAsset", file);
		assertEquals("top secret", app.call(crypto, "Crp.DecryptAes\f" + saved + "\f" + key));
		// Outside app mode (the IDE's package) decryption needs premium: unpaid, the file stays as it was.
		assertFalse(ChromeClient.premium);
		// Turned off only for this call and restored in finally, so later commands run in app mode
		// again.
		ChromeClient.appCommandMode = false;
		try {
			app.app("DecryptAndSave", file, "top", "low", "decrypt");
		} finally {
			ChromeClient.appCommandMode = true;
		}
		assertEquals(saved, app.app("ReadAsset", file));
		// In this app's own package (app mode) it decrypts, replaces and encrypts again.
		app.app("DecryptAndSave", file, "top", "low", "decrypt");
		// "top" is replaced by "low" in the decrypted text, so "top secret" reads back as "low
		// secret" under the same file-name key.
		assertEquals("low secret", app.call(crypto, "Crp.DecryptAes\f" + app.app("ReadAsset", file) + "\f" + key));
	}

	/**
	 * A missing key gives an empty string. Text set with SetClipboardText is also visible through
	 * the system ClipboardManager.
	 */
	@Test
	public void dataAndClipboardRoundTrip() {
		App app = App.start();
		app.app("SetData", "color", "blue");
		assertEquals("blue", app.app("GetData", "color"));
		assertEquals("", app.app("GetData", "none"));
		app.app("SetClipboardText", "copied");
		assertEquals("copied", app.app("GetClipboardText"));
		ClipboardManager cm = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copied", cm.getText().toString());
	}

	/**
	 * The external folder is a real path, not "/sdcard", and both "/sdcard" and "/Storage" map to
	 * it. "/Docs", "/Plugins" and "/Sys" each map to their own places. URLs pass through
	 * unchanged, even with a space. A set resourceDir takes over relative names in place of the
	 * given folder "/d/".
	 */
	@Test
	public void mapPathNames() {
		App app = App.start();
		String ext = AndroidUtils.getExternalDir(app.activity);
		assertFalse(ext.startsWith("/sdcard"));
		assertEquals(ext, AndroidUtils.mapPath("/sdcard", ""));
		assertEquals(ext + "/a.txt", AndroidUtils.mapPath("/sdcard/a.txt", ""));
		assertEquals(ext + "/a.txt", AndroidUtils.mapPath("/Storage/a.txt", ""));
		assertEquals(ext + "/DroidScript/.edit/docs/d", AndroidUtils.mapPath("/Docs/d", ""));
		assertEquals(app.activity.getDir("Plugins", 0) + "/p", AndroidUtils.mapPath("/Plugins/p", ""));
		assertEquals("/android_asset/x.js", AndroidUtils.mapPath("/Sys/x.js", ""));
		assertEquals("file:///android_asset/x.js", AndroidUtils.mapPath("file:///Sys/x.js", ""));
		// In app mode the app's own assets are its "user" folder, and relative names start there.
		assertEquals("/android_asset/user/x.js", AndroidUtils.mapPath("/assets/x.js", ""));
		assertEquals("/android_asset/user", AndroidUtils.mapPath("/Assets", ""));
		assertEquals("/android_asset/user/a.txt", AndroidUtils.mapPath("a.txt", "/android_asset/user/"));
		assertEquals("http://h/a b", AndroidUtils.mapPath("http://h/a b", "/d/"));
		ChromeClient.resourceDir = "/res/";
		try {
			assertEquals("/res/Img/x.png", AndroidUtils.mapPath("Img/x.png", "/d/"));
		} finally {
			ChromeClient.resourceDir = null;
		}
	}

	/**
	 * Sorting ignores case, giving "a.js", "B.txt", "c.TXT", and so does a plain filter: "txt"
	 * picks both ".txt" and ".TXT". With "regex" the filter is a pattern. "noempty" drops the
	 * empty folder, and "project" lists only "Proj", which holds "Proj.js".
	 */
	@Test
	public void listOptionsFiltersAndMissingFiles() {
		App app = App.start();
		app.app("MakeFolder", DIR + "/Proj");
		app.app("MakeFolder", DIR + "/empty");
		app.app("WriteAsset", DIR + "/Proj/Proj.js", "");
		app.app("WriteAsset", DIR + "/B.txt", "b");
		app.app("WriteAsset", DIR + "/a.js", "a");
		app.app("WriteAsset", DIR + "/c.TXT", "c");
		assertEquals("[\"a.js\",\"B.txt\",\"c.TXT\",\"empty\",\"Proj\"]", app.app("ListFolder", DIR, "", "0", "AlphaSort"));
		assertEquals("[\"a.js\",\"B.txt\"]", app.app("ListFolder", DIR, "", "2", "alphasort"));
		assertEquals("[\"B.txt\",\"c.TXT\"]", app.app("ListFolder", DIR, "txt", "0", "alphasort"));
		assertEquals("[\"c.TXT\"]", app.app("ListFolder", DIR, ".*\\.TXT", "0", "regex"));
		assertEquals("[\"a.js\",\"B.txt\",\"c.TXT\"]", app.app("ListFolder", DIR, "", "0", "files,alphasort"));
		assertEquals("[\"empty\",\"Proj\"]", app.app("ListFolder", DIR, "", "0", "folders,alphasort"));
		assertEquals("[\"Proj\"]", app.app("ListFolder", DIR, "", "0", "folders,noempty"));
		assertEquals("[\"Proj\"]", app.app("ListFolder", DIR, "", "0", "project"));
		assertEquals("[\"" + AndroidUtils.mapPath(DIR, "") + "/a.js\"]", app.app("ListFolder", DIR, "a.js", "0", "fullpath"));
		// Assets list through the asset manager.
		assertEquals("[\"/android_asset/fonts/fontawesome-webfont.ttf\"]", app.app("ListFolder", "/Sys/fonts", "", "0", "fullpath"));
		assertEquals("[]", app.app("ListFolder", "/Sys/fonts", "woff", "0", ""));
		// Missing files and folders.
		assertEquals("[]", app.app("ListFolder", DIR + "/none", "", "0", ""));
		// For a missing file ReadAsset answers "" but ReadAssetText answers null.
		assertEquals("", app.app("ReadAsset", DIR + "/none.txt"));
		assertNull(app.app("ReadAssetText", DIR + "/none.txt", ""));
		assertEquals("false", app.app("AssetExists", DIR + "/none.txt"));
		// AssetExists is false for a folder, while IsAssetAvailable is true for it.
		assertEquals("false", app.app("AssetExists", DIR + "/Proj"));
		assertEquals("true", app.app("IsAssetAvailable", DIR + "/Proj"));
		assertEquals("true", app.app("AssetExists", "/Sys/fonts/fontawesome-webfont.ttf"));
		assertEquals("true", app.app("IsAssetAvailable", "/Sys/fonts"));
	}

	/**
	 * "Append" adds to the end of the existing file. Text written with the "UTF-16" encoding reads
	 * back as the same text when read with that encoding.
	 */
	@Test
	public void writeModesAndAssetExtraction() {
		App app = App.start();
		app.app("MakeFolder", DIR);
		app.app("WriteAsset", DIR + "/a.txt", "one");
		app.app("EncryptAndSave", DIR + "/a.txt", ",two", "Append", "");
		assertEquals("one,two", app.app("ReadAsset", DIR + "/a.txt"));
		app.app("EncryptAndSave", DIR + "/u.txt", "h\u00e9", "", "UTF-16");
		assertEquals("/v8AaADp", app.app("ReadAssetText", DIR + "/u.txt", "base64"));
		assertEquals("h\u00e9", app.app("ReadAssetText", DIR + "/u.txt", "UTF-16"));
		// ExtractAssets copies the app's "sdcard" assets to its folder, then starts the script.
		assertEquals("true", app.app("ExtractAssets", "true"));
		App.sent("_Run(\"OnStart()\")");
		assertEquals("true", app.app("IsAssetAvailable", "/sdcard/App1tma"));
		// CopyFiles extracts an asset folder; in the IDE's package "/Sys/" names the assets.
		ChromeClient.appCommandMode = false;
		try {
			app.app("MakeFolder", DIR + "/f");
			app.app("WriteAsset", DIR + "/f/fontawesome-webfont.ttf", "kept");
			// With overwrite "false" the existing file keeps "kept". A ".woff" filter copies
			// nothing, so folder g lists as "[]". With "true" the real font, over 1000 bytes,
			// replaces the file.
			app.app("CopyFiles", "/Sys/fonts", DIR + "/f", "false", "", ".ttf");
			assertEquals("kept", app.app("ReadAsset", DIR + "/f/fontawesome-webfont.ttf"));
			app.app("CopyFiles", "/Sys/fonts", DIR + "/g", "false", "", ".woff");
			assertEquals("[]", app.app("ListFolder", DIR + "/g", "", "0", ""));
			app.app("CopyFiles", "/Sys/fonts", DIR + "/f", "true", "", "");
			assertTrue(new File(AndroidUtils.mapPath(DIR + "/f/fontawesome-webfont.ttf", "")).length() > 1000);
		} finally {
			ChromeClient.appCommandMode = true;
		}
	}

	/**
	 * An unsigned apk holding a manifest and one resource is built with the zip tool. It is then
	 * signed once with a new keystore and once with a debug keystore (password "android"). A wrong
	 * password makes SignApk answer "false". Each signed file is opened with JarFile in verifying
	 * mode, where an entry's code signers are known only after its data is read in full, so every
	 * entry outside META-INF is read before its signers are checked.
	 */
	@Test
	public void keystoresAndApkSigning() throws Exception {
		App app = App.start();
		app.app("MakeFolder", DIR);
		app.app("WriteAsset", DIR + "/a.png", "png");
		String zip = app.app("CreateZipTool", "");
		app.call(zip, "Zip.CreateZip\f" + DIR + "/u.apk");
		app.call(zip, "Zip.AddStringEntry\fAndroidManifest.xml\f<manifest/>");
		app.call(zip, "Zip.AddEntry\fres/a.png\f" + DIR + "/a.png");
		app.call(zip, "Zip.Close");
		app.call(zip, "Zip.CreateKeystore\f" + DIR + "/my.p12\fpass\fMe\fOrg");
		app.call(zip, "Zip.CreateDebugKeystore\f" + DIR + "/debug.keystore");
		assertEquals("true", app.call(zip, "Zip.SignApk\f" + DIR + "/u.apk\f" + DIR + "/s.apk\f" + DIR + "/my.p12\fpass"));
		assertEquals("true", app.call(zip, "Zip.SignApk\f" + DIR + "/u.apk\f" + DIR + "/d.apk\f" + DIR + "/debug.keystore\fandroid"));
		assertEquals("false", app.call(zip, "Zip.SignApk\f" + DIR + "/u.apk\f" + DIR + "/w.apk\f" + DIR + "/my.p12\fwrong"));
		app.call(zip, "Zip.OpenZip\f" + DIR + "/s.apk");
		assertEquals("MANIFEST.MF,CERT.SF,CERT.RSA", app.call(zip, "Zip.ListEntries\fMETA-INF"));
		for (String apk : new String[]{"/s.apk", "/d.apk"}) {
			try (JarFile jar = new JarFile(AndroidUtils.mapPath(DIR + apk, ""), true)) {
				for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
					JarEntry je = e.nextElement();
					if (je.getName().startsWith("META-INF/")) continue;
					try (InputStream in = jar.getInputStream(je)) { in.readAllBytes(); }
					assertNotNull(je.getName(), je.getCodeSigners());
				}
			}
		}
	}

	@Test
	public void documentTreeOnRemovableCard() throws Exception {
		App app = App.start();
		// A removable card (a second storage volume) reached only through the document tree that Tree serves.
		final String card = new File(app.activity.getCacheDir(), "card").getCanonicalPath();
		Tree.root = new File(app.activity.getCacheDir(), "tree");
		Tree.root.mkdirs();
		Context ctx = new ContextWrapper(app.activity) {
			@Override
			public File[] getExternalFilesDirs(String type) {
				return new File[]{getExternalFilesDir(type), new File(card + "/Android/data/com.tma.app1tma/files/" + type)};
			}
		};
		Robolectric.setupContentProvider(Tree.class, "tree");
		AndroidUtils.setStringPref(ctx, "_ExtUri", "content://tree/tree/root", "spremote");
		AndroidUtils.makeFolder(ctx, card + "/dir/sub", "");
		AndroidUtils.writeFile(ctx, card + "/dir/sub/a.txt", "hi", "", "", "");
		assertEquals("hi", AndroidUtils.readFileText(null, Tree.root + "/dir/sub/a.txt", "", ""));
		AndroidUtils.deleteFile(ctx, card + "/dir/sub/a.txt", "");
		assertEquals("sub", String.join(",", new File(Tree.root, "dir").list()));
		assertEquals(0, new File(Tree.root, "dir/sub").list().length);
		assertFalse(new File(card).exists());
	}

	// A download into a public folder keeps the URL's file name.
	@Test
	public void downloadToPublicFolderKeepsTheFileName() {
		App app = App.start();
		AndroidUtils.downloadFile(app.activity, "http://127.0.0.1/files/song.mp3", "Downloads", null, null, "");
		// The shadow DownloadManager keeps enqueued requests, and request 0 is the first one.
		DownloadManager.Request req = shadowOf(app.activity.getSystemService(DownloadManager.class)).getRequest(0);
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "song.mp3").getPath(),
				shadowOf(req).getDestination().getPath());
	}

	/** A document tree over Tree.root, as the storage access framework serves a card; document ids are "root/path". */
	public static class Tree extends ContentProvider {
		/**
		 * The folder the tree is served from, set by the test before the provider is set up.
		 */
		static File root;

		/**
		 * Document ids look like "root/dir/a.txt". Dropping the first four characters, "root",
		 * leaves "/dir/a.txt" to resolve under root.
		 */
		static File file(Uri uri) { return new File(root, DocumentsContract.getDocumentId(uri).substring(4)); }

		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			String[] names = file(uri).list();
			if (!uri.getPath().endsWith("/children")) c.addRow(new Object[]{file(uri).getName()});
			else if (names != null) for (String n : names) c.addRow(new Object[]{DocumentsContract.getDocumentId(uri) + "/" + n});
			return c;
		}

		@Override
		public Bundle call(String method, String arg, Bundle in) {
			Uri uri = in.getParcelable(DocumentsContract.EXTRA_URI);
			File f = file(uri);
			Bundle out = new Bundle();
			if (method.equals("android:deleteDocument")) f.delete();
			if (!method.equals("android:createDocument")) return out;
			String name = in.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
			try {
				boolean made = DocumentsContract.Document.MIME_TYPE_DIR.equals(in.getString(DocumentsContract.Document.COLUMN_MIME_TYPE)) ? new File(f, name).mkdirs() : new File(f, name).createNewFile();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getDocumentId(uri) + "/" + name));
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		/**
		 * The rest of the provider contract does nothing and returns empty answers.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * CopyFiles with ".txt" copies only "b.txt" into the new "dst" folder. GetFileSize counts
	 * bytes, 6 for "world!". The modification time set through File comes back in milliseconds.
	 * DeletePath removes a folder with its content as well as a single file.
	 */
	@Test
	public void renameCopyAndDeleteFilesAndFolders() {
		App app = App.start();
		app.app("MakeFolder", DIR + "/src");
		app.app("WriteAsset", DIR + "/a.txt", "hello");
		app.app("WriteAsset", DIR + "/src/b.txt", "world!");
		app.app("WriteAsset", DIR + "/src/c.js", "x");
		app.app("RenameFile", DIR + "/a.txt", DIR + "/r.txt");
		app.app("CopyFile", DIR + "/r.txt", DIR + "/s.txt");
		app.app("CopyFiles", DIR + "/src", DIR + "/dst", "false", ".txt");
		assertEquals("[\"dst\",\"r.txt\",\"s.txt\",\"src\"]", app.app("ListFolder", DIR, "", "0", "alphasort"));
		assertEquals("[\"b.txt\"]", app.app("ListFolder", DIR + "/dst", "", "0", ""));
		assertEquals("hello", app.app("ReadAsset", DIR + "/s.txt"));
		assertEquals("6", app.app("GetFileSize", DIR + "/dst/b.txt"));
		new File(AndroidUtils.mapPath(DIR + "/s.txt", "")).setLastModified(1000000000000L);
		assertEquals("1000000000000", app.app("GetFileLastModified", DIR + "/s.txt"));
		app.app("DeletePath", DIR + "/src");
		app.app("DeletePath", DIR + "/r.txt");
		assertEquals("[\"dst\",\"s.txt\"]", app.app("ListFolder", DIR, "", "0", "alphasort"));
	}

	@Test
	public void littleEndianFileWritesSeeksAndReadsBack() {
		App app = App.start();
		app.app("MakeFolder", DIR);
		String id = app.app("CreateLittleEndianFile", DIR + "/r.bin", "rw");
		// -2 is stored lowest byte first, as FE FF FF FF.
		app.call(id, "Fil.WriteLittleEndianInt\f-2");
		app.call(id, "Fil.WriteBytes\fabc");
		app.call(id, "Fil.Seek\f0");
		assertEquals("-2", app.call(id, "Fil.ReadLittleEndianInt"));
		assertEquals("abc", app.call(id, "Fil.ReadLine"));
		// lowest byte first: FE FF FF FF read the other way round
		app.call(id, "Fil.Seek\f0");
		assertEquals(String.valueOf(0xFEFFFFFF), app.call(id, "Fil.ReadInt"));
		app.call(id, "Fil.Close");
		// Four bytes of int plus the three bytes "abc" make 7.
		assertEquals("7", app.app("GetFileSize", DIR + "/r.bin"));
	}

	/**
	 * Float values come back as float text, so the default "-1" reads "-1.0" once ClearPrefs has
	 * run. ClearPrefs leaves "_CurFile" in the "spremote" store untouched. That value must be
	 * non-empty for the final check to mean anything.
	 */
	@Test
	public void savedValuesAreKeptRemovedAndCleared() {
		App app = App.start();
		app.app("SetStringPref", "name", "Ada");
		app.app("SetFloatPref", "score", "42.5");
		app.app("SetBooleanPref", "done", "true");
		assertEquals("Ada", app.app("GetStringPref", "name", "none"));
		assertEquals("42.5", app.app("GetFloatPref", "score", "0"));
		assertEquals("true", app.app("GetBoolPref", "done", "false"));
		app.app("RemovePref", "name");
		assertEquals("none", app.app("GetStringPref", "name", "none"));
		assertEquals("42.5", app.app("GetFloatPref", "score", "0"));
		// the app's values clear; the program's own ("spremote") stay
		String curFile = AndroidUtils.getStringPref(app.activity, "_CurFile", "", "spremote");
		app.app("ClearPrefs");
		assertEquals("-1.0", app.app("GetFloatPref", "score", "-1"));
		assertEquals("false", app.app("GetBoolPref", "done", "false"));
		assertNotEquals("", curFile);
		assertEquals(curFile, AndroidUtils.getStringPref(app.activity, "_CurFile", "", "spremote"));
	}
}
