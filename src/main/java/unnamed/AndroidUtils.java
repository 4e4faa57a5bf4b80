package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.DSJobService;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.IOIOScript;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidUtils {

    /**
     * Fonts already loaded by loadTypeface, keyed by the mapped path. In this class entries are
     * only ever added, so a path that loaded once is served from here from then on; a load that
     * throws is not cached and is tried again on the next call.
     */
    public static Hashtable<String, Typeface> typefaceCache = new Hashtable<>();
    /**
     * Pixel count that pixelBuffer was last allocated for. getImageData compares width * height
     * against it and allocates a new array only when the count changes: a 100 x 50 region gives
     * 5000, and a later 50 x 100 region reuses the same array.
     */
    public static int cachedPixelCount = 0;
    /**
     * Scratch array shared by all getImageData calls. Each call overwrites it with the region's
     * ARGB pixels, and the raw and PNG/JPEG paths may swap red and blue in it in place before
     * encoding.
     */
    public static int[] pixelBuffer;

    //// ------------------ Public Functions ------------------ ////

    //Saves bytes to the given file.
    public static void writeBytesToFile(String fileName, byte[] data) throws IOException {
        // Relative names resolve against IOIOScript.mainDir rather than a caller's folder. An
        // already absolute real path comes through unchanged unless it starts with one of
        // mapPath's virtual roots.
        String file = mapPath(fileName,IOIOScript.mainDir);
        if (DebugFlags.enabled) StringUtils.logValue("Writing buffer to file: ", file, "Nxt");

        // FileOutputStream without an append flag truncates, so an existing file is replaced, not
        // extended.
        OutputStream fos = new FileOutputStream(file);
        fos.write(data, 0, data.length);
        fos.flush();
        fos.close();
    }

    //Returns true if the given path is a directory.
    public static boolean isDirectory2(String path, String curDir) {
        path = mapPath(path, curDir);
        // Assets have no directory metadata here, so a mapped asset path counts as a folder
        // exactly when it has no dot, whether or not anything exists there: "/android_asset/img"
        // is true and "/android_asset/a.png" is false.
        if(path.startsWith("/android_asset")) {
            return (path.indexOf(".") == -1);
        }
        else {
            File f = new File(path);
            return f.exists() && f.isDirectory();
        }

    }

    //Stores a boolean preference.
    public static void setBooleanPref(Context ctx, String key, boolean value, String appName) {
        // Every preference helper opens the named file with MODE_MULTI_PROCESS, so the same
        // appName always addresses the same key set. The setters use commit(), which writes
        // synchronously before returning instead of queuing the write the way apply() does.
        SharedPreferences sharedPref = ctx.getSharedPreferences(appName, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    //Stores a float preference.
    public static void setFloatPref(Context ctx, String key, float value, String appName) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(appName, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    //Stores a string preference.
    public static void setStringPref(Context ctx, String key, String value, String appName) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(appName, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    //Removes a preference.
    public static void removePref(Context ctx, String key, String appName) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(appName, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        editor.commit();
    }

    //Returns a a boolean preference or the default value if not exist.
    public static boolean getBoolPref(Context ctx, String key, boolean def, String appName) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(appName, Context.MODE_MULTI_PROCESS);
        // def comes back only when the key is absent; a key stored with another type makes
        // SharedPreferences throw ClassCastException instead.
        return sharedPref.getBoolean(key, def);
    }

    //Returns a a float preference or the default value if not exist.
    public static float getFloatPref(Context ctx, String key, float def, String appName) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(appName, Context.MODE_MULTI_PROCESS);
        return sharedPref.getFloat(key, def);
    }

    //Returns a a string preference or the default value if not exist.
    public static String getStringPref(Context ctx, String key, String def, String appName) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(appName, Context.MODE_MULTI_PROCESS);
        return sharedPref.getString(key, def);
    }

    //Clear all saved preferences.
    public static void clearPrefs(Context ctx, String appName) {
        // Removes every key in the appName file; with "spremote" that includes the "_ExtUri" tree
        // grant read by getDocumentFile and the job settings stored by scheduleJob.
        SharedPreferences sharedPref = ctx.getSharedPreferences(appName, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.commit();
    }

    //Reads a file or asset and returns its bytes in the given encoding.
    public static String readFileAs(Context ctx, String fileName, String encoding, String curDir) throws IOException {
        //Map path if necessary.
        String path = mapPath(fileName, curDir);

        //Get file data.
        byte[] buffer;
        // The result is never raw text. encodeBytes turns the bytes into a quoted Base64 or hex
        // string, an escaped ASCII string or a "[n,n,...]" list, so encoding must be a non-null
        // option string such as "base64", "hex" or "" for the list. Asset reads strip the
        // 15-character "/android_asset/" prefix to get an AssetManager-relative name.
        if (path.startsWith("/android_asset")) {
            //Read from asset
            InputStream input = ctx.getAssets().open(path.substring(15));
            // The buffer is sized from available() and filled by one read call.
            buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            return encodeBytes(buffer, encoding);
        } else {

            path = mapPath(path, curDir);

            if (path.startsWith("/android_asset")) {
                //Read from asset
                InputStream input = ctx.getAssets().open(path.substring(15));
                buffer = new byte[input.available()];
                input.read(buffer);
                input.close();
            } else {
                //read from file
                buffer = readFileBytes(path);
            }

            //Return encoded file.
            return encodeBytes(buffer, encoding);
        }
    }

    //Reads a text file relative to the given base path.
    public static String readTextFile(String file, String curDir) {
        // Returns null instead of throwing when the file cannot be read, after logging the
        // message. No encoding is passed, so the text is decoded with the platform charset.
        String txt = null;
        try {
            txt = readFileWithEncoding(file, null, curDir);
        } catch (Exception e) {
            Log.e("Nxt", StringUtils.builderOf("Could not read file ").append(e.getMessage()).toString());
        }
        return txt;
    }

    //Returns true if the given path exists.
    public static boolean fileExists(String path, String curDir) {
        //Check if path mapping is needed.
        path = mapPath(path, curDir);

        // Only the filesystem is consulted. Asset paths are not looked up in the APK; assetExists
        // does that.
        File f = new File(path);
        if (f.exists()) {
            return true;
        } else {
            return false;
        }
    }

    //Returns true if the given asset or file exists.
    public static boolean assetExists(AssetManager manager, String assetFile, String curDir) {
        //Check if path mapping is needed.
        assetFile = mapPath(assetFile, curDir);

        // Mapped paths starting with "/android_asset" are checked in the APK; anything else falls
        // through to a plain File.exists test.
        boolean isAsset = assetFile.startsWith("/android_asset");
        if (isAsset) {
            //Check if asset file exists.

            if (ChromeClient.appCommandMode) assetFile = assetFile.replace(" ", "_");

            try {
                boolean exists = true;
                // A name containing a dot is treated as a file and must open. A dotless name is
                // treated as a folder and counts only if listing it yields at least one entry, so
                // an empty asset folder reports false. AssetManager.open throws for a missing
                // file, which lands in the catch below and gives false.
                if (assetFile.indexOf(".") > -1) {
                    InputStream stream = manager.open(assetFile.substring(15));
                    if (stream == null) exists = false;
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                } else {
                    String[] files = manager.list(assetFile.substring(15));
                    if (files.length > 0) exists = true;
                    else exists = false;
                }

                return exists;
            } catch (Exception e) {
            }
            return false;
        } else {
            //Check if regular file exists.
            File f = new File(assetFile);
            if (f.exists()) return true;
            else return false;
        }
    }

    //Reads a text asset.
    public static String readAssetText(AssetManager manager, String assetFile) {
        // assetFile is relative to the asset root, with no "/android_asset/" prefix and no path
        // mapping. Any failure, a missing asset included, yields null; the warning is logged only
        // when DebugFlags.enabled is set.
        try {
            return readAsset(manager, assetFile, null);
        } catch (Exception e) {
            if (DebugFlags.enabled) StringUtils.logValue("WARNING: Could not read asset file ", assetFile, "Nxt");
        }
        return null;
    }

    //Reads a text file or asset with optional encoding.
    public static String readFileText(AssetManager manager, String fileName, String encoding, String curDir) throws IOException {
        //Check if path mapping is needed.
        fileName = mapPath(fileName, curDir);

        // Assets go to readAsset, which honours only the Base64 options of encoding. Files go to
        // readFileWithEncoding, which also accepts a charset name.
        if (fileName.startsWith("/android_asset")) {
            //Read from asset
            return readAsset(manager, fileName.substring(15), encoding);
        } else {
            //Read from file
            return readFileWithEncoding(fileName, encoding, curDir);
        }
    }

    //Reads the contents of a file in the assets directory.
    public static String readAsset(AssetManager assets, String fileName, String encoding) throws IOException {
        //Open file and read data.
        InputStream is = assets.open(fileName);
        // available() sizes the buffer and a single read fills it.
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        is.close();

        //Return text contents.
        if (encoding != null && encoding.toLowerCase().contains("base64")) {
            if (encoding.toLowerCase().contains("wrap")) return Base64.encodeToString(buffer, Base64.DEFAULT);
            else return Base64.encodeToString(buffer, Base64.NO_WRAP);
        } else {
            return new String(buffer);
        }
    }

    //Returns true if the file exists with exactly the given name case.
    public static boolean checkFileNameCase(Context ctx, String targetFile, String curDir) {
        // Under scoped storage, paths that do not contain this app's package name are reported as
        // matching without any check.
        if (ChromeClient.scopedStorage && !targetFile.contains(ctx.getPackageName())) return true;

        targetFile = mapPath(targetFile, curDir);
        try {
            // The parent is listed and names are compared with equals, so the test is
            // case-sensitive even on a case-insensitive filesystem: with "Pic.PNG" on disk, a
            // request for "pic.png" finds no entry and returns false. A path with no parent, or a
            // parent that cannot be listed, throws inside the try and also gives false.
            final File targetFileObj = new File(targetFile);
            File parent = targetFileObj.getParentFile();
            if (parent.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File target, String filename) {
                    return filename.equals(targetFileObj.getName());
                }
            }).length > 0) return true;
        } catch (Exception e) {
        }
        return false;
    }

    //Reads a text file with the given encoding relative to the given base path.
    public static String readFileWithEncoding(String fileName, String encoding, String curDir) throws IOException {
        // Null becomes an empty option string, so null and "" both select the platform charset
        // below.
        if (encoding == null) encoding = "";
        encoding = encoding.toLowerCase(Locale.ROOT);

        fileName = mapPath(fileName, curDir);

        // Base64 mode skips text decoding and encodes the raw bytes from readFileBytes.
        if (encoding.contains("base64")) {
            return Base64.encodeToString(readFileBytes(fileName), 
                encoding.toLowerCase().contains("wrap") ? Base64.DEFAULT : Base64.NO_WRAP);
        } else {
            FileInputStream is;
            ParcelFileDescriptor parcelFD = null;
            // "content:" URIs are read through a descriptor from ChromeClient.appContext's content
            // resolver. The descriptor is closed after the stream.
            if(fileName.startsWith("content:")) {
                parcelFD = ChromeClient.appContext.getContentResolver().openFileDescriptor(Uri.parse(fileName), "r");
                is = new FileInputStream(parcelFD.getFileDescriptor());
            }
            else {
                is = new FileInputStream(new File(fileName));
            }

            BufferedReader reader = null;
            // An option string of one character or less means the platform charset. Anything
            // longer is used as a charset name, and an unknown name throws
            // UnsupportedEncodingException.
            if (encoding.length() > 1)
                reader = new BufferedReader(new InputStreamReader(is, encoding));
            else
                reader = new BufferedReader(new InputStreamReader(is));

            String line = new String();
            StringBuilder text = new StringBuilder("");

            // readLine accepts \n, \r and \r\n, and every line is re-joined with \n, so line
            // endings are normalised. With the trim below, "a\r\nb\n" and "a\nb" both come back as
            // "a\nb": one trailing newline is always dropped.
            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append("\n");
            }
            //Remove last chr. if '\n' added.
            if (text.length() > 0)
                text.setLength(text.length() - 1);

            is.close();

            if(parcelFD != null) {
                parcelFD.close();
            }

            return text.toString();
        }
    }

    //Reads a file into a byte array.
    public static byte[] readFileBytes(String file) throws IOException {
        if (DebugFlags.enabled) StringUtils.logValue("Reading file to buffer: ", file, "Nxt");
        // Relative names resolve against IOIOScript.mainDir, not a caller's curDir. Content
        // URIs are opened through ChromeClient.appContext.
        file = mapPath(file, IOIOScript.mainDir);

        FileInputStream fis;
        ParcelFileDescriptor parcelFD = null;
        if(file.startsWith("content:")) {
            parcelFD = ChromeClient.appContext.getContentResolver().openFileDescriptor(Uri.parse(file), "r");
            fis = new FileInputStream(parcelFD.getFileDescriptor());
        }
        else {
            fis = new FileInputStream(new File(file));
        }
        // The buffer is sized from available() and filled with one read; an empty file gives an
        // empty array.
        byte[] data = new byte[fis.available()];
        fis.read(data);
        fis.close();
        if(parcelFD != null) {
            parcelFD.close();
        }
        return data;
    }

    /**
     * Formats bytes for script code. Options are substrings of encoding, which must not be null.
     * "base64" gives a quoted Base64 string, wrapped with "wrap". Otherwise "hex" gives quoted
     * two-digit upper-case values, "ascii" gives a quoted string of escaped characters, and
     * neither gives a bracketed list of unsigned decimals. For bytes {0x41, 0xFF}, "hex" yields
     * "41,FF" in quotes and "" yields [65,255].
     */
    public static String encodeBytes(byte[] data, String encoding) {
        if (encoding.toLowerCase(Locale.ROOT).contains("base64"))
            return StringUtils.concat("\"", encoding.toLowerCase(Locale.ROOT).contains("wrap") ? Base64.encodeToString(data, Base64.DEFAULT) : Base64.encodeToString(data, Base64.NO_WRAP), "\"");

        else {
            boolean asHex = (encoding.toLowerCase(Locale.ROOT).contains("hex"));
            boolean asAscii = (encoding.toLowerCase(Locale.ROOT).contains("ascii"));
            boolean wrap = (encoding.toLowerCase(Locale.ROOT).contains("wrap"));
            StringBuilder builder = new StringBuilder("");

            for (int i = 0, len = data.length; i < len; i++) {
                // Masking with 0xFF turns the signed byte into 0..255, so -1 becomes 255.
                int val = ((int) data[i]) & 0xFF;
                // "wrap" inserts a newline before every eighth byte, starting with the first, so
                // wrapped output always begins with a newline.
                if (wrap && i % 8 == 0)
                    builder.append("\n");
                // Commas separate values in the hex and decimal forms; the ASCII form is one
                // continuous string.
                if (!asAscii && i > 0) builder.append(",");
                String item;
                if (asHex) item = String.format("%02X", val & 0xFF);
                else if (asAscii) item = ByteCodec.escape(Character.toString((char) val));
                else {
                    builder.append(val & 0xFF);
                    continue;
                }
                builder.append(item);
            }
            StringBuilder builder2;
            if (asHex || asAscii) {
                builder2 = StringUtils.builderOf("\"");
                builder2.append(builder.toString());
                builder2.append("\"");
            } else {
                builder2 = StringUtils.builderOf("[");
                builder2.append(builder.toString());
                builder2.append("]");
            }

            //Convert to string.
            return builder2.toString();
        }
    }

    /**
     * Writes content to a file, or to a document on removable storage. mode and encoding may be
     * null. mode is searched for "append", "ascii" and "base64", and encoding is a charset name.
     * Errors of any kind are logged and swallowed, so the caller cannot tell whether anything was
     * written.
     */
    public static void writeFile(Context ctx, String file, String content, String mode, String encoding, String curDir) {
        String path = mapPath(file, curDir);

        String mode2 = (mode == null ? "" : mode);
        try {
            encoding = (encoding == null ? "" : encoding);
            mode2 = mode2.toLowerCase(Locale.ROOT);
            encoding = encoding.toLowerCase(Locale.ROOT);

            boolean append = (mode2.indexOf("append") > -1);

            boolean written = false;
            // The document route needs a context and is skipped when the name as passed begins
            // with "/sdcard/". It applies only when the mapped path lies under a removable-volume
            // root.
            if(ctx != null && !file.startsWith("/sdcard/")) {
                File targetFileObj = new File(path);
                if(isSafFile(ctx, targetFileObj)) {
                    if (DebugFlags.enabled)
                        Log.d("Nxt", "Writing SAF document");
                    // With isDirectory false, getDocumentFile creates the document when it is
                    // missing.
                    DocumentDirFile docFile = (DocumentDirFile) getDocumentFile(ctx, targetFileObj, false, false);
                    // The stream opens in the resolver's default write mode, so the document is
                    // replaced and "append" has no effect on this route. encoding is not applied
                    // either: text is written with the platform charset.
                    OutputStream out = ctx.getContentResolver().openOutputStream(docFile.treeUri);
                    if(mode2.contains("base64")) {
                        // A data URL such as "data:image/png;base64,AAAA" is cut after its first
                        // comma so that only the Base64 payload is decoded.
                        if(content.startsWith("data:"))
                            content = content.substring(content.indexOf(",") + 1);
                        byte[] byteArray = Base64.decode(content, Base64.DEFAULT);
                        out.write(byteArray);
                    }
                    else {
                        out.write(content.getBytes());
                    }
                    out.flush();
                    out.close();
                    written = true;
                }
            }

            if(!written) {
                if (mode2.contains("ascii")) {
                    // Mode "ascii" decodes the UTF-8 bytes again as US-ASCII and writes them
                    // through a windows-1252 writer. Only 7-bit characters are written as they
                    // are; a multi-byte character turns into substitute characters.
                    byte[] utf8 = content.getBytes("UTF-8");
                    String converted = new String(utf8, "US-ASCII");
                    OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(path, append), "windows-1252");
                    writer.write(converted);
                    writer.flush();
                    writer.close();
                } else if (mode2.contains("base64")) {
                    if(content.startsWith("data:"))
                        content = content.substring(content.indexOf(",") + 1);
                    byte[] byteArray = Base64.decode(content, Base64.DEFAULT);

                    // Base64 content always replaces the file, because writeBytesToFile does not
                    // append.
                    writeBytesToFile(path, byteArray);
                } else {
                    // Without a charset name, FileWriter uses the platform charset; otherwise
                    // OutputStreamWriter uses the named one. Both honour append.
                    if (encoding.length() <= 1) {
                        File textFile = new File(path);
                        FileWriter filewriter = new FileWriter(textFile, append);
                        BufferedWriter out = new BufferedWriter(filewriter);
                        out.write(content);
                        out.flush();
                        out.close();
                    } else {
                        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(path, append), encoding);
                        writer.write(content);
                        writer.flush();
                        writer.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Nxt", "Could not write file: ", e);
        }
    }

    //Writes text to a file.
    public static void saveFile(String fileName, String text, String mode, String curDir) {
        // With a null context the storage-access route is never tried. mode selects append, ascii
        // or base64 handling.
        writeFile(null, fileName, text, mode, null, curDir);
    }

    //Writes text to a file, replacing it (through the document tree on external SD cards).
    public static void writeText(Context ctx, String fileName, String text, String curDir) {
        // Null mode and encoding mean the file is overwritten as text in the platform charset.
        writeFile(ctx, fileName, text, null, null, curDir);
    }

    /**
     * Renames a file, through the storage access framework when it lies on a removable volume.
     * Both names are mapped with the same curDir.
     */
    public static void renameFile(Context ctx, String fromFile, String toFile, String curDir) {
        String fromPath = mapPath(fromFile, curDir);
        File fromFileObj = new File(fromPath);

        String toPath = mapPath(toFile, curDir);

        if (ctx != null && !fromFile.startsWith("/sdcard/") && isSafFile(ctx, fromFileObj)) {
            Resolver document = getDocumentFile(ctx, fromFileObj, false, false);
            // Documents are renamed in place. Only the last segment of the target path becomes the
            // new display name, so the target's folder plays no part on this route.
            String docName = toPath.substring(toPath.lastIndexOf("/") + 1);
            DocumentDirFile docFile = (DocumentDirFile) document;
            Uri renamedUri;
            try {
                renamedUri = DocumentsContract.renameDocument(docFile.context.getContentResolver(), docFile.treeUri, docName);
            } catch (Exception e) {
                // A failed rename is logged, not thrown. renameDocument may return a new URI for
                // the document, which is stored back on the local wrapper.
                Log.w("DocumentFile", "Failed renameTo: " + e);
                renamedUri = null;
            }
            if (renamedUri != null) {
                docFile.treeUri = renamedUri;
            }
            return;
        }
        File toFileObj = new File(toPath);
        // On the plain-file route the rename is tried only if nothing exists at the target.
        // File.renameTo's boolean result is not reported, so an existing target is never
        // overwritten and a failure goes unseen.
        if (!toFileObj.exists())
            fromFileObj.renameTo(toFileObj);
    }

    //Copy a file to a given location.
    public static void copyFile(Context ctx, String sourceFile, String destFile, String curDir) throws IOException {
        // An asset source is extracted with overwrite set, so the destination is always replaced;
        // ctx must be non-null for this branch.
        sourceFile = mapPath(sourceFile, curDir);

        if(sourceFile.startsWith("/android_asset")) {
            extractAssetFile(ctx.getAssets(), sourceFile.substring(15), destFile, true, curDir);
        }
        else {
            String sourcePath = mapPath(sourceFile, curDir);
            String destPath = mapPath(destFile, curDir);
            File toFileObj = new File(destPath);

            FileInputStream inStream;
            ParcelFileDescriptor parcelFD = null;
            // A "content:" source is read through a descriptor from ChromeClient.appContext, which
            // is closed once the copy ends.
            if(sourcePath.startsWith("content:")) {
                parcelFD = ChromeClient.appContext.getContentResolver().openFileDescriptor(Uri.parse(sourcePath), "r");
                inStream = new FileInputStream(parcelFD.getFileDescriptor());
            }
            else {
                inStream = new FileInputStream(new File(sourcePath));
            }

            // When the destination lies on a removable volume, bytes are streamed in 4 KB blocks
            // into a document that getDocumentFile creates if it is missing.
            if (ctx != null && !sourceFile.startsWith("/sdcard/") && isSafFile(ctx, toFileObj)) {
                DocumentDirFile docFile = (DocumentDirFile) getDocumentFile(ctx, toFileObj, false, false);
                OutputStream out = ctx.getContentResolver().openOutputStream(docFile.treeUri);

                byte[] buf = new byte[1024 * 4];
                int len;
                while ((len = inStream.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                inStream.close();
                if(parcelFD != null) {
                    parcelFD.close();
                }
                out.flush();
                out.close();
                return;
            }
            // On the plain route the destination is truncated and filled by one
            // FileChannel.transferTo call spanning the source's size.
            FileOutputStream outStream = new FileOutputStream(toFileObj);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inStream.close();
            if(parcelFD != null) {
                parcelFD.close();
            }
            outStream.close();
        }
    }

    //Copy files to a given location.
    public static void copyFiles(String srcDir, String dstDir, boolean overwrite, String filter, String curDir) throws IOException {
        // Both folders resolve against curDir; copyRecursive then copies the tree and creates
        // folders as needed.
        String src = mapPath(srcDir, curDir);
        String dst = mapPath(dstDir, curDir);
        File srcFolder = new File(src);
        File dstFolder = new File(dst);
        copyRecursive(srcFolder, dstFolder, overwrite, filter);
    }

    /**
     * Copies a file or a whole folder tree from src to dst. filter is a case-sensitive substring
     * that file names must contain, such as ".png". It is not applied to folder names, so folders
     * are created even when no file inside them matches. Existing files are kept unless overwrite
     * is set.
     */
    public static void copyRecursive(File src, File dst, boolean overwrite, String filter) throws IOException {
        if (src.isDirectory()) {
            if (!dst.exists() && !dst.mkdirs()) {
                throw new IOException(StringUtils.builderOf("Cannot create dir ").append(dst.getAbsolutePath()).toString());
            }

            String[] children = src.list();
            for (int i = 0; i < children.length; i++) {
                copyRecursive(new File(src, children[i]), new File(dst, children[i]), overwrite, filter);
            }
        } else {
            // A file's parent folders are created before the filter and overwrite checks, so a
            // skipped file can still leave its parent folder behind.
            File pDir = dst.getParentFile();
            if(pDir != null) {
                if (!pDir.exists() && !pDir.mkdirs()) {
                    throw new IOException(StringUtils.builderOf("Cannot create dir ").append(pDir.getAbsolutePath()).toString());
                }
            }

            String fileName = src.getName();
            if (filter != null && filter.length() > 0 && fileName.indexOf(filter) == -1) return;

            // With overwrite false, an existing destination is left as it is, whatever its size or
            // content.
            if (dst.exists() && !overwrite) return;
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
        }
    }

    //Delete a file or folder from the given location.
    public static void deletePath(String pathToDelete, String curDir) {

        // Deletes through plain File calls only, so documents on removable volumes are not handled
        // here. deleteRecursive's result is discarded.
        pathToDelete = mapPath(pathToDelete, curDir);
        File fdel = new File(pathToDelete);
        deleteRecursive(fdel);
    }

    /**
     * Deletes one entry, through the document provider when it lies on a removable volume. On the
     * plain route a folder is removed only if it is empty, since File.delete does not recurse;
     * deletePath handles trees.
     */
    public static void deleteFile(Context ctx, String fileToDelete, String curDir) {
        String path = mapPath(fileToDelete, curDir);

        if (ctx != null && !fileToDelete.startsWith("/sdcard/")) {
            File targetFileObj = new File(path);
            if (isSafFile(ctx, targetFileObj)) {
                if (DebugFlags.enabled)
                    Log.d("Nxt", "Deleting SAF document");
                // With isDirectory false, a missing last name is created as a document, which
                // deleteDocument then removes.
                DocumentDirFile doc = (DocumentDirFile) getDocumentFile(ctx, targetFileObj, false, false);
                try {
                    DocumentsContract.deleteDocument(doc.context.getContentResolver(), doc.treeUri);
                } catch (Exception e) {
                    Log.w("DocumentFile", "Failed delete: " + e);
                }
                return;
            }
        }
        File fdel = new File(path);
        if (fdel.exists()) {
            fdel.delete();
        }
    }

    /**
     * Context-free variant: without a context the storage-access route is never tried.
     */
    public static void deleteFileNoContext(String fileToDelete, String curDir) {
        deleteFile(null, fileToDelete, curDir);
    }

    /**
     * Deletes children depth first and stops at the first failure, returning false; whatever was
     * deleted before that stays deleted. A file or an empty folder returns File.delete's result.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
                if (!success) return false;
            }
        }
        return fileOrDirectory.delete();
    }

    //Creates a folder, through the storage access framework on external SD cards.
    public static void makeFolder(Context ctx, String folder, String curDir) {
        String path = mapPath(folder, curDir);
        if (ctx != null && !folder.startsWith("/sdcard/")) {
            File folderObj = new File(path);
            if (isSafFile(ctx, folderObj)) {
                // With both flags true, getDocumentFile creates every missing folder along the
                // path, the last one included.
                getDocumentFile(ctx, folderObj, true, true);
                return;
            }
        }
        File folderObj = new File(path);
        // mkdirs also creates missing parents. An existing path, even a file, is left untouched.
        if (!folderObj.exists()) {
            folderObj.mkdirs();
        }
    }

    //Returns the external SD card root that contains the given file, or null.
    public static String getExtSdCardFolder(Context ctx, File file) {
        // The roots come from getExternalStorageDirs, which leaves out the primary volume, so
        // files on the main shared storage return null. The test is a string prefix of the
        // canonical path; a canonicalisation IOException also gives null.
        String[] extDirs = getExternalStorageDirs(ctx);
        try {
            for (String extDir : extDirs) {
                if (file.getCanonicalPath().startsWith(extDir)) {
                    if (DebugFlags.enabled)
                        Log.d("Nxt", "getExtSdCardFolder->" + extDir);
                    return extDir;
                }
            }
        } catch (IOException e) {
        }
        return null;
    }

    //Returns true if the file lies on an external SD card.
    public static boolean isSafFile(Context ctx, File file) {
        return getExtSdCardFolder(ctx, file) != null;
    }

    //Walks the document tree granted for the external SD card down to the given file.
    //Missing parent folders are created if createParents is set; a missing last part is created
    //as a folder if isDirectory is set, else as a file.
    public static Resolver getDocumentFile(Context ctx, File file, boolean isDirectory, boolean createParents) {
        // The canonical path is needed so that it can be cut against the canonical root from
        // getExtSdCardFolder. If it cannot be computed, the walk returns null.
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
        // The tree URI granted for the card is read from the "spremote" preferences under
        // "_ExtUri"; the walk starts from the document at that tree's root.
        Uri treeUri = Uri.parse(ctx.getSharedPreferences("spremote", Context.MODE_MULTI_PROCESS).getString("_ExtUri", ""));
        String baseFolder = getExtSdCardFolder(ctx, file);
        if (baseFolder == null) {
            return null;
        }
        // Removes the root and its slash. With root "/storage/CARD" and file
        // "/storage/CARD/Music/a.mp3", the relative path is "Music/a.mp3", split into "Music" and
        // "a.mp3", one walk step each.
        String relativePath = canonicalPath.substring(baseFolder.length() + 1);
        Resolver document = new DocumentDirFile(null, ctx,
                DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
        String[] parts = relativePath.split("\\/");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            Objects.requireNonNull(document);
            DocumentDirFile parent = (DocumentDirFile) document;
            ContentResolver resolver = parent.context.getContentResolver();
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parent.treeUri,
                    DocumentsContract.getDocumentId(parent.treeUri));

            //List the children of the current folder.
            ArrayList<Uri> childUris = new ArrayList<>();
            Cursor cursor = null;
            try {
                // Only document IDs are queried. A failing query is logged and treated as an empty
                // folder, so the part is then handled as missing.
                cursor = resolver.query(childrenUri, new String[]{"document_id"}, null, null, null);
                while (cursor.moveToNext()) {
                    childUris.add(DocumentsContract.buildDocumentUriUsingTree(parent.treeUri, cursor.getString(0)));
                }
            } catch (Exception e) {
                Log.w("DocumentFile", "Failed query: " + e);
            } finally {
                DocUtils.closeQuietly(cursor);
            }
            Uri[] uris = childUris.toArray(new Uri[childUris.size()]);
            int count = uris.length;
            Resolver[] children = new Resolver[count];
            for (int j = 0; j < uris.length; j++) {
                children[j] = new DocumentDirFile(parent, parent.context, uris[j]);
            }

            //Find the child with the wanted display name.
            Resolver match = null;
            // Children are matched by display name with one provider query each, as an exact,
            // case-sensitive comparison; the first match wins.
            for (int j = 0; j < count; j++) {
                DocumentDirFile child = (DocumentDirFile) children[j];
                ContentResolver childResolver = child.context.getContentResolver();
                String displayName = null;
                Cursor nameCursor = null;
                try {
                    nameCursor = childResolver.query(child.treeUri, new String[]{"_display_name"}, null, null, null);
                    if (nameCursor.moveToFirst() && !nameCursor.isNull(0)) {
                        displayName = nameCursor.getString(0);
                    }
                } catch (Exception e) {
                    Log.w("DocumentFile", "Failed query: " + e);
                } finally {
                    DocUtils.closeQuietly(nameCursor);
                }
                if (part.equals(displayName)) {
                    match = child;
                    break;
                }
            }

            if (match == null) {
                // A missing intermediate folder ends the walk with null unless createParents is
                // set.
                if (i < parts.length - 1) {
                    if (!createParents) {
                        return null;
                    }
                } else if (!isDirectory) {
                    // A missing last part with isDirectory false is always created as a document,
                    // even when createParents is false. If creation fails, the result is null.
                    Uri created = DocUtils.createDocument(parent.context, parent.treeUri, "image", parts[i]);
                    document = created != null ? new DocumentDirFile(parent, parent.context, created) : null;
                    continue;
                }
                // Otherwise the name goes to the current document's resolve, whose result becomes
                // the next level of the walk.
                document = document.resolve(parts[i]);
            } else {
                document = match;
            }
        }
        return document;
    }

    //Image operations.

    //Gets thumbnail.
    public static Bitmap getThumbnail(Context ctx, String filePath, int width, int height, String curDir) throws IOException {

        filePath = mapPath(filePath, curDir);

        Bitmap thumbNail = null;
        String lowerPath = filePath.toLowerCase(Locale.ROOT);
        // Videos are chosen by ".mp4" or ".3gp" anywhere in the lower-cased path and get a
        // MICRO_KIND thumbnail, which ignores width and height. Assets, "/res/" names and files
        // are decoded and then cut to exactly width x height by extractThumbnail.
        if (lowerPath.contains(".mp4") || lowerPath.contains(".3gp")) {
            thumbNail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MICRO_KIND);
        } else {
            if (lowerPath.startsWith("/android_asset/")) {
                //case sensitivity fix for loading assets in unpacked APKs.
                if (ChromeClient.appCommandMode) filePath = filePath.replace(" ", "_");

                // Assets are decoded at full size before the thumbnail is cut.
                InputStream inputStream = ctx.getAssets().open(filePath.substring(15));
                BitmapDrawable drawable = new BitmapDrawable(inputStream);
                Bitmap bitmap = drawable.getBitmap();
                inputStream.close();
                thumbNail = ThumbnailUtils.extractThumbnail(bitmap, width, height);
            } 
            else if (lowerPath.startsWith("/res/")) {
                // The text after "/res/" must be a type and a name such as "drawable/icon", as
                // getResourceId expects.
                Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), getResourceId(ctx, filePath.substring(5)));
                BitmapDrawable scaledDrawable = new BitmapDrawable(bitmap);
                thumbNail = ThumbnailUtils.extractThumbnail(scaledDrawable.getBitmap(), width, height);
            } 
            else {
                String fileToRead = mapPath(filePath,IOIOScript.mainDir);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass decodes bounds only. The second decodes with inSampleSize set to
                // the smaller of the width and height ratios: a 4000 x 3000 file and a 200 x 200
                // thumbnail give ratios 20 and 15, so 15 is requested, which the decoder rounds
                // down to 8. A source smaller than the thumbnail gives 0, which decodes at full
                // size. width and height must be positive, or the division throws.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileToRead, options);

                int scale = Math.min(options.outWidth / width, options.outHeight / height);
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                options.inPurgeable = true;

                Bitmap scaledBitmap = BitmapFactory.decodeFile(fileToRead, options);
                thumbNail = ThumbnailUtils.extractThumbnail(scaledBitmap, width, height);
            }
        } 
        return thumbNail;
    }

    //Loads an image as a BitmapDrawable.
    public static BitmapDrawable loadBitmapDrawable(Context ctx, String file, String curDir) throws Exception {

        // Loads an image from a resource, an asset, a "content:" URI or a file, choosing the
        // source by the mapped path's prefix in lower case. A plain file must exist with exactly
        // the given name case, or an Exception is thrown; failures from opening or decoding
        // propagate as well.
        file = mapPath(file, curDir);

        BitmapDrawable bd = null;
        String lowerFile = file.toLowerCase(Locale.ROOT);
        if (lowerFile.startsWith("/res/")) {
            Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), getResourceId(ctx, file.substring(5)));
            bd = new BitmapDrawable(bitmap);
        } else if (lowerFile.startsWith("/assets/")) {
            if (ChromeClient.appCommandMode) file = file.replace(" ", "_");
            InputStream inputStream = ctx.getAssets().open(file.substring(8));
            bd = new BitmapDrawable(inputStream);
            inputStream.close();
        } else {
            if (lowerFile.startsWith("/android_asset/")) {
                //case sensitivity fix for loading assets in unpacked APKs.
                if (ChromeClient.appCommandMode) file = file.replace(" ", "_");

                InputStream inputStream = ctx.getAssets().open(file.substring(15));
                bd = new BitmapDrawable(inputStream);
                inputStream.close();
            } else if (lowerFile.startsWith("/sys/")) {
                // For "/sys/img" paths, a "Back.png" name becomes "Back.jpg" before opening.
                // "/sys/" paths are opened relative to the asset root after those 5 characters are
                // dropped.
                if (lowerFile.startsWith("/sys/img")) file = file.replace("Back.png", "Back.jpg"); //fix jpg used for background.
                InputStream inputStream = ctx.getAssets().open(file.substring(5));
                bd = new BitmapDrawable(inputStream);
                inputStream.close();
            } else if(file.startsWith("content:")) {
                ParcelFileDescriptor parcelFD = ctx.getContentResolver().openFileDescriptor(Uri.parse(file), "r");
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(parcelFD.getFileDescriptor());
                bd = new BitmapDrawable(bitmap);
                parcelFD.close();
            }
            else {
                // The path is already mapped, so an empty base is passed. The case check rejects a
                // name that differs only in case from the file on disk.
                if(!checkFileNameCase(ctx, file,"")) {
                    if (DebugFlags.enabled)
                        StringUtils.logValue("File name mismatch ", file, "Nxt");
                    throw new Exception(StringUtils.concat("File name mismatch! File names are case sensitive - ", file));
                }

                bd = new BitmapDrawable(file);
            }
        }
        // An unknown screen density (0) falls back to 160 for the drawable's target density, the
        // baseline at which one pixel is one density-independent pixel. The bitmap itself is
        // tagged with the raw IOIOScript.screenDensity.
        int density = IOIOScript.screenDensity == 0 ? 160 : IOIOScript.screenDensity;
        bd.setTargetDensity(density);
        bd.getBitmap().setDensity(IOIOScript.screenDensity);

        return bd;
    }

    //Saves a bitmap to the given file.
    public static void saveBitmap(Bitmap bm, String fileName, int quality) throws IOException {
        // Relative names resolve against IOIOScript.mainDir.
        fileName = mapPath(fileName, IOIOScript.mainDir);

        // Quality 0 or below means 95. PNG is chosen when ".png" appears anywhere in the
        // lower-cased name, JPEG otherwise; PNG compression ignores the quality value.
        if (quality < 1) quality = 95;
        FileOutputStream fos = new FileOutputStream(fileName);
        if (fileName.toLowerCase().contains(".png"))
            bm.compress(Bitmap.CompressFormat.PNG, quality, fos);
        else
            bm.compress(Bitmap.CompressFormat.JPEG, quality, fos);

        fos.close();
    }

    public static void saveScreenCapture(Activity activity, String fileName, int quality) throws IOException {

        fileName = mapPath(fileName, IOIOScript.mainDir);

        //Create a bitmap out of the whole screen.
        View view = activity.getWindow().getDecorView().getRootView();

        // The drawing cache is copied with createBitmap before the cache is switched off, because
        // switching it off releases the cached bitmap.
        view.setDrawingCacheEnabled(true);
        Bitmap bm = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        //Save it to file (JPG or PNG).
        if (quality < 1) quality = 95;
        FileOutputStream fos = new FileOutputStream(fileName);
        if (fileName.toLowerCase().contains(".png"))
            bm.compress(Bitmap.CompressFormat.PNG, quality, fos);
        else
            bm.compress(Bitmap.CompressFormat.JPEG, quality, fos);

        fos.close();
    }

    //Gets metadata for media files.
    //Return value is a comma separated list of the requested metadata.
    public static String getMediaMetadata(String file, String fieldList) {
        file = mapPath(file, IOIOScript.mainDir);

        //Create retriever.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(file);

        //Add requested metadata to buffer.
        String output = "";
        // Each field is found by substring in the lower-cased list. Values are appended in the
        // fixed order album, artist, genre, title, composer, author, duration, bitrate, width,
        // height, whatever order they were asked in, so "title,artist" returns the artist first. A
        // field the file lacks appears as the word null, because appending a null String writes
        // that word.
        fieldList = fieldList.toLowerCase(Locale.ROOT);
        if (fieldList.indexOf("album") > -1) output = StringUtils.builderOf(output).append(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).toString();
        if (fieldList.indexOf("artist") > -1) output = StringUtils.builderOf(output).append(output.length() > 0 ? "," : "").append(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)).toString();
        if (fieldList.indexOf("genre") > -1) output = StringUtils.builderOf(output).append(output.length() > 0 ? "," : "").append(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).toString();
        if (fieldList.indexOf("title") > -1) output = StringUtils.builderOf(output).append(output.length() > 0 ? "," : "").append(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).toString();
        if (fieldList.indexOf("composer") > -1) output = StringUtils.builderOf(output).append(output.length() > 0 ? "," : "").append(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER)).toString();
        if (fieldList.indexOf("author") > -1) output = StringUtils.builderOf(output).append(output.length() > 0 ? "," : "").append(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR)).toString();
        if (fieldList.indexOf("duration") > -1) output = StringUtils.builderOf(output).append(output.length() > 0 ? "," : "").append(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).toString();
        if (fieldList.indexOf("bitrate") > -1) output = StringUtils.builderOf(output).append(output.length() > 0 ? "," : "").append(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)).toString();
        if (fieldList.indexOf("width") > -1) output = StringUtils.builderOf(output).append(output.length() > 0 ? "," : "").append(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)).toString();
        if (fieldList.indexOf("height") > -1) output = StringUtils.builderOf(output).append(output.length() > 0 ? "," : "").append(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)).toString();

        return output;
    }

    //Get an Android resource ID.
    static public int getResourceId(Context ctx, String strId) {
        // An empty package name selects this app's own resources.
        return getResourceIdInPackage(ctx, strId, "");
    }

    static public int getResourceIdInPackage(Context ctx, String strId, String packageName) {
        packageName = packageName.toLowerCase(Locale.ROOT);
        String thisPackageName = ctx.getPackageName();
        // Any name containing "android" selects system resources. Otherwise the app's own package
        // is used.
        if (packageName.contains("android")) {
            packageName = "android";
        } else {
            packageName = thisPackageName;
            if(thisPackageName.indexOf("com.lanrino.androidscriptfree") == -1)
                packageName = ctx.getPackageName();
        }

        // With null type and package, getIdentifier expects a full "package:type/name" string, so
        // strId must include the type: "drawable/icon" becomes "<package>:drawable/icon". A result
        // of 0 means not found.
        int id = ctx.getResources().getIdentifier(StringUtils.concat(packageName, ":", strId), null, null);
        if (DebugFlags.enabled)
            Log.d("Nxt", "GetResId(" + strId + ") -> " + id);
        return id;
    }

    //This method returns device IP address.
    public static String getIpAddress(boolean v4) throws SocketException {
        String ip = "0.0.0.0";
        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
            NetworkInterface intf = en.nextElement();
            // Loopback, virtual, down and point-to-point interfaces are skipped.
            if (intf.isLoopback() || intf.isVirtual() || !intf.isUp() || intf.isPointToPoint()) continue;
            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                String adr = inetAddress.getHostAddress();
                if (v4 && (!adr.contains("168.1") && !adr.contains("168.0"))) continue;
                if (inetAddress.getAddress().length == 4) {
                    ip = inetAddress.getHostAddress();
                    return ip;
                }
            }
        }

        return ip;
    }

    //Returns the full path name of the external SD card, or null if there is none.
    public static String getExternalStoragePath(Context ctx) {
        String path = null;
        String[] storageDirs = getExternalStorageDirs(ctx);
        // The first removable root, in the order getExternalFilesDirs lists volumes; null when no
        // such volume is mounted.
        if (storageDirs.length > 0) path = storageDirs[0];
        return path;
    }

    //Returns the path held in the EXTERNAL_STORAGE environment variable.
    public static String getExternalStorageEnv() {
        // Null when the variable is not set.
        return System.getenv("EXTERNAL_STORAGE");
    }


    //Returns the last modification time of a file.
    public static long getFileLastModified(String fileName, String curDir) {
        fileName = mapPath(fileName, curDir);
        File file = new File(fileName);
        // File.lastModified returns 0 for a missing file; asset paths are not handled here.
        return file.lastModified();
    }

    public static long getFileSize(Context ctx, String fileName, String curDir) throws IOException {
        fileName = mapPath(fileName, curDir);
        if(fileName.startsWith("/android_asset")) {
            // openFd works only for assets stored uncompressed in the APK and throws IOException
            // for compressed ones. A missing plain file reports length 0.
            AssetFileDescriptor fileDescriptor = ctx.getAssets().openFd(fileName.substring(15));
            return fileDescriptor.getLength();
        }
        else {
            File file = new File(fileName);
            return file.length();
        }
    }

    //Return the Android ID of this device.
    public static String getAndroidId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    //Check if Bluetooth device is paired.
    public static boolean isBluetoothDeviceBonded(String deviceId) {
        if (DebugFlags.enabled) Log.d("Nxt", "Checking BT device pairing.");
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Matching is by device name ignoring case, not by address. The default adapter is null on
        // hardware without Bluetooth.
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (device.getName().compareToIgnoreCase(deviceId) == 0)
                return true;
        }
        return false;
    }

    //Returns a list of paired BT Devices
    public static String getPairedBluetoothDevices() {
        StringBuilder builder = new StringBuilder("");
        builder.append("[");
        if (DebugFlags.enabled) Log.d("Nxt", "Finding paired BT devices...");
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            // After "[" the builder has length 1, so a comma goes before every entry except the
            // first. Keys are unquoted, giving a script object literal rather than strict JSON,
            // and names and addresses are placed between quotes as they are.
            if(builder.length() > 1) builder.append(",");
            builder.append("{");
            builder.append("name:\"" + device.getName() + "\",");
            builder.append("address:\"" + device.getAddress() + "\"");
            builder.append("}");
        }
        return builder.append("]").toString();
    }

    //Returns the connection state of the given Bluetooth profile.
    public static String getBluetoothProfileState(String profileName) {
        // Profile names are compared whole after lower-casing; any other name returns "Unknown"
        // without touching the adapter.
        String name = profileName.toLowerCase(Locale.ROOT);
        int profile;
        if (name.equals("a2dp")) {
            profile = BluetoothProfile.A2DP;
        } else if (name.equals("headset")) {
            profile = BluetoothProfile.HEADSET;
        } else if (name.equals("gattserver")) {
            profile = BluetoothProfile.GATT_SERVER;
        } else if (name.equals("gatt")) {
            profile = BluetoothProfile.GATT;
        } else if (name.equals("health")) {
            profile = BluetoothProfile.HEALTH;
        } else {
            return "Unknown";
        }
        int state = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(profile);
        if (DebugFlags.enabled) Log.d("Nxt", "BT state:" + state);
        // Any state other than the four listed maps to "Unknown".
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "Disconnected";
            case BluetoothProfile.STATE_CONNECTING:
                return "Connecting";
            case BluetoothProfile.STATE_CONNECTED:
                return "Connected";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "Disconnecting";
            default:
                return "Unknown";
        }
    }

    //Returns the name of the app without the package name.
    public static String getAppName(Context ctx) {
        // getAppName and getAppLabel both return the application label from the package manager,
        // or "Unknown" when the lookup fails.
        final PackageManager pm = ctx.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(ctx.getApplicationInfo().packageName, 0);
        } catch (Exception e) {
        }
        return (String)(ai != null ? pm.getApplicationLabel(ai) : "Unknown");
    }

    //Returns the name of the app as it shows up to users.
    public static String getAppLabel(Context ctx) {
        final PackageManager pm = ctx.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(ctx.getApplicationInfo().packageName, 0);
        } catch (Exception e) {
        }
        return (String)(ai != null ? pm.getApplicationLabel(ai) : "Unknown");
    }

    public static boolean isPackageInstalled(Context ctx, String packagename) {
        PackageManager pm = ctx.getPackageManager();
        try {
            // NameNotFoundException means the package is absent; other exceptions are not caught
            // here.
            pm.getApplicationInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Swaps the lowest and third-lowest bytes of each int in place, turning ARGB into ABGR and
     * back: 0xFF112233 becomes 0xFF332211, and a second call restores it. Alpha and green stay
     * where they are.
     */
    static public void swapRedBlue(int[] toSwap) {
        int len = toSwap.length;
        for (int i = 0; i < len; i++) {
            int alpha = (toSwap[i] >> 24) & 0xFF;
            int red = (toSwap[i] >> 16) & 0xFF;
            int green = (toSwap[i] >> 8) & 0xFF;
            int blue = (toSwap[i] >> 0) & 0xFF;
            toSwap[i] = (alpha << 24) | (blue << 16) | (green << 8) | red;
        }
    }

    //Darkens bright colors by 10% and blends dark colors towards white by the given amount.
    public static int shadeColor(int color, float amount) {
        int red = Color.red(color);
        int redGreen = Color.green(color) + red;
        int result;
        // Brightness is the integer average of red, green and blue. Above 128, each channel is
        // scaled by 0.9 and alpha is kept, so (200,200,200) becomes (180,180,180).
        if ((Color.blue(color) + redGreen) / 3 > 128) {
            int alpha = Color.alpha(color);
            int red1 = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            result = Color.argb(alpha, Math.max((int) (red1 * 0.9F), 0), Math.max((int) (green * 0.9F), 0),
                    Math.max((int) (blue * 0.9F), 0));
        } else {
            // Dark colours move toward white by amount: each channel c becomes c*(1-amount) +
            // 255*amount, truncated. With amount 0.5, (40,60,80) becomes (147,157,167). Amount 0
            // keeps the colour and 1 gives white, so amount is meant to lie between 0 and 1.
            float red1 = Color.red(color);
            float remaining = 1.0F - amount;
            int green = (int) ((Color.green(color) * remaining / 255.0F + amount) * 255.0F);
            int blue = (int) ((Color.blue(color) * remaining / 255.0F + amount) * 255.0F);
            result = Color.argb(Color.alpha(color), (int) ((red1 * remaining / 255.0F + amount) * 255.0F), green, blue);
        }
        return result;
    }

    /**
     * Maps a preset name found anywhere in the string to a size. The text is upper-cased and
     * tested by substring, so order matters: "QQVGA" is tested before "QVGA" and "VGA", which it
     * contains, "SVGA" before "VGA", and "UXGA" before "XGA". No match gives 0 x 0. getImageData
     * passes its whole encoding, so "rawbase64,qvga" selects 320 x 240.
     */
    public static Resolution getSizeForPreset(String preset) {
        //CIF 352x288, QQVGA 160x120, QVGA 320x240, SVGA 800x600, VGA 640x480, UXGA 1600x1200, XGA 1024x768
        preset = preset.toUpperCase();
        int width = 0;
        int height = 0;
        if (preset.contains("CIF")) {
            width = 352;
            height = 288;
        } else if (preset.contains("QQVGA")) {
            width = 160;
            height = 120;
        } else if (preset.contains("QVGA")) {
            width = 320;
            height = 240;
        } else if (preset.contains("SVGA")) {
            width = 800;
            height = 600;
        } else if (preset.contains("VGA")) {
            width = 640;
            height = 480;
        } else if (preset.contains("UXGA")) {
            width = 1600;
            height = 1200;
        } else if (preset.contains("XGA")) {
            width = 1024;
            height = 768;
        }

        return new Resolution(width, height);
    }

    /**
     * Plain width and height pair; 0 in either field means no preset matched.
     */
    public static class Resolution {

        public int width;
        public int height;

        public Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    //Returns the pixels of a bitmap region in the requested encoding.
    public static String getImageData(Bitmap bitmap, Object MODE, String encoding, int left, int top, int width, int height, boolean RGB
    ) {
        // Reads a region of the bitmap and encodes it. A width or height of 0 means the bitmap's
        // full width or height, and left and top give the corner. A preset name in encoding first
        // scales the whole bitmap to that size, and the region is then read from the scaled copy.
        // MODE serves only as a lock. A null bitmap, or an encoding without "rawbase64",
        // "pngbase64", "jpgbase64" or "json", returns null.
        if (bitmap == null) return null;
        encoding = encoding.toLowerCase(Locale.ROOT);

        if (width == 0) width = bitmap.getWidth();
        if (height == 0) height = bitmap.getHeight();
        int pixelCount = width * height;
        // The shared buffer is reallocated only when the pixel count changes.
        if (cachedPixelCount != pixelCount) {
            cachedPixelCount = pixelCount;
            pixelBuffer = new int[pixelCount];
        }

        Bitmap bitmap2 = bitmap;
        // Scaling and getPixels run under the lock on MODE. The scaled copy is recycled after
        // reading; the caller's bitmap is not recycled here.
        synchronized (MODE) {
            //scale
            Resolution imgSize = getSizeForPreset(encoding);
            if (imgSize.width > 0 && imgSize.height > 0) bitmap2 = Bitmap.createScaledBitmap(bitmap, imgSize.width, imgSize.height, true);

            //get pixel buffer from original or scaled image
            bitmap2.getPixels(pixelBuffer, 0, width, left, top, width, height);
            if (bitmap2 != bitmap) bitmap2.recycle();
        }

        if (encoding.indexOf("rawbase64") > -1) {
        	
            // "grayscale" gives one byte per pixel, the integer average of the three colour bytes:
            // pixel 0xFF102030 gives (0x30 + 0x20 + 0x10) / 3 = 32. Alpha is dropped, and channel
            // order does not matter to an average.
            if (encoding.contains("grayscale")) {
            	
            	int len=pixelBuffer.length;
            	byte[] grayscale=new byte[len];
            	
            	for (int i=0;i<len;i++) {
                	int rgb=pixelBuffer[i];
                	int r=(rgb)&0xFF;
                	int g=(rgb>>>8)&0xFF;
                	int b=(rgb>>>16)&0xFF;
                	int avg=(r+g+b)/3;
                	grayscale[i]=(byte)(avg&0xFF);
                }
                
                return Base64.encodeToString(grayscale, Base64.NO_WRAP);
            } else {
                // Raw output is four bytes per pixel. getPixels yields ARGB ints and pixelsToBytes
                // writes each int low byte first, so without a swap the bytes are B, G, R, A; with
                // RGB false the swap makes them R, G, B, A. For 0xFF102030 that is 10 20 30 FF
                // (hex) after the swap and 30 20 10 FF without it.
                if (!RGB) swapRedBlue(pixelBuffer);
                byte[] buffer = pixelsToBytes(pixelBuffer);
                return Base64.encodeToString(buffer, Base64.NO_WRAP);
            }
            
        } else if ((encoding.indexOf("pngbase64") > -1) || (encoding.indexOf("jpgbase64") > -1)) {
            // For PNG or JPEG, RGB true swaps red and blue before the pixels go into a new
            // ARGB_8888 bitmap of the region's size. That bitmap is compressed at quality 100 and
            // then recycled.
            if (RGB) swapRedBlue(pixelBuffer);
            Bitmap bitmap3 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap3.setPixels(pixelBuffer, 0, width, 0, 0, width, height);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap3.compress(encoding.indexOf("pngbase64") > -1 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, stream);
            bitmap3.recycle();
            byte[] buffer2 = stream.toByteArray();
            return Base64.encodeToString(buffer2, Base64.NO_WRAP);
            
        } else if (encoding.indexOf("json") > -1) {
            // The JSON form lists the bytes from pixelsToBytes as unsigned numbers with no swap,
            // so each pixel gives blue, green, red, alpha: 0xFF102030 gives 48,32,16,255.
            byte[] buffer = pixelsToBytes(pixelBuffer);
            int len = buffer.length;
            StringBuilder builder = new StringBuilder(len * 2);
            builder.append("[");
            for (int i = 0; i < len; i++) {
                if (i > 0) builder.append(",");
                builder.append(0xFF & buffer[i]);
            }
            builder.append("]");
            return builder.toString();
        }
        return null; //Return null if bad encoding parameter given
    }

    /**
     * Packs each int into four bytes, least significant first, in an array four times as long (len
     * << 2): 0xAARRGGBB becomes BB, GG, RR, AA.
     */
    static public byte[] pixelsToBytes(int[] pixels) {
        int index = 0;
        int len = pixels.length;
        byte[] buffer = new byte[len << 2];
        for (int i = 0; i < len; i++) {
        	int rgb=pixels[i];
            buffer[index++] = (byte) ((rgb >>> 0) & 0xFF);
            buffer[index++] = (byte) ((rgb >>> 8) & 0xFF);
            buffer[index++] = (byte) ((rgb >>> 16) & 0xFF);
            buffer[index++] = (byte) ((rgb >>> 24) & 0xFF);
        }
        return buffer;
    }

    //Creates a new file for taking photo or video.
    public static String createMediaFile(String fileName, String ext) {
        File mediaStorageDir;
        // With shared storage mounted, the folder goes under the public Pictures directory;
        // otherwise it goes under a DCIM path in the app's external root from getExternalDir.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        } else {
            mediaStorageDir = new File(getExternalDir(ChromeClient.appContext) + "/DCIM/" + fileName);
        }
        // fileName names a subfolder, created together with its parents. If it can neither be
        // found nor made, "" is returned.
        mediaStorageDir = new File(mediaStorageDir, fileName);
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            if (DebugFlags.enabled) Log.d("Nxt", "failed to create media directory");
            return "";
        }

        // The file name is the local time to the millisecond, in yyyyMMdd_HHmmssSSS form, with ext
        // appended as given, so ext must include its dot, as in ".jpg". Only the path is returned;
        // no file is created.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        File mediaFile = new File(StringUtils.appendAll(new StringBuilder().append(mediaStorageDir.getPath()), File.separator, timeStamp, ext));
        return mediaFile.getPath();
    }

    //Returns a comma separated list of the account names on the device.
    public static String getAccountNames(Context ctx) {
        AccountManager manager = AccountManager.get(ctx);
        // A null type asks for accounts of every type the caller may see. Names are joined with
        // commas as they are.
        Account[] accounts = manager.getAccountsByType(null);
        String out = "";
        for (Account account : accounts) {
            if(out.length() > 0) out = StringUtils.concat(out, ",");
            out = StringUtils.builderOf(out).append(account.name).toString();
        }
        return out;
    }

    //Get google accounts signed in on device
    public static String getGoogleAccount(Context ctx) {
        Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
        LinkedList<String> names = new LinkedList<String>();
        for (Account account : accounts) {
            names.add(account.name);
        }

        // Returns the first account of that type, or null when there is none.
        if (names.isEmpty() || names.get(0) == null) {
            return null;
        } else {
            return names.get(0);
        }
    }

    //Returns a json formatted string with memory info.
    public static String getMemoryInfo2(Context ctx) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        if (DebugFlags.enabled) Log.i("Nxt", StringUtils.builderOf(" memoryInfo.availMem ").append(memoryInfo.availMem).append("\n").toString());
        if (DebugFlags.enabled) Log.i("Nxt", StringUtils.builderOf(" memoryInfo.lowMemory ").append(memoryInfo.lowMemory).append("\n").toString());
        if (DebugFlags.enabled) Log.i("Nxt", StringUtils.builderOf(" memoryInfo.threshold ").append(memoryInfo.threshold).append("\n").toString());
        if (DebugFlags.enabled) Log.i("Nxt", StringUtils.builderOf(" memoryInfo.totalMem ").append(memoryInfo.totalMem).append("\n").toString());

        String avail = StringUtils.builderOf("avail:").append(memoryInfo.availMem).append(",").toString();
        String low = "low:" + memoryInfo.lowMemory + ",";
        String threshold = "threshold:" + memoryInfo.threshold + ",";
        String total = "total:" + memoryInfo.totalMem;

        // The result is a script assignment, not strict JSON: it starts with "_tmp=" and its keys
        // are unquoted, for example "_tmp={avail:123,low:false,threshold:456,total:789}".
        String out = "_tmp={";
        out = out + avail + low + threshold + total;
        out = out + "}";
        return out;
    }

    //Returns a json formatted list of the running services.
    public static String getRunningServices2(Context ctx) {
        StringBuilder builder = new StringBuilder("");
        builder.append("[");
        ActivityManager amgr = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for up to 10000 services. On recent Android releases the platform returns only the
        // calling app's own services.
        List<ActivityManager.RunningServiceInfo> tasks = amgr.getRunningServices(10000);
        if (tasks != null) {
            for (int i = 0; i < tasks.size(); i++) {
                if (i > 0)
                    builder.append(",");
                builder.append("{");
                builder.append("user:" + tasks.get(i).uid + ",");
                builder.append("pid:" + tasks.get(i).pid + ",");
                builder.append("name:\"" + tasks.get(i).process + "\"");
                builder.append("}");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    //Return a json formatted list of the running processes.
    public static String getRunningProcesses(Context ctx) {
        StringBuilder builder = new StringBuilder("");
        builder.append("[");
        ActivityManager amgr = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> tasks = amgr.getRunningAppProcesses();
        if (tasks != null) {
            for (int i = 0; i < tasks.size(); i++) {
                if (i > 0) builder.append(",");
                builder.append("{");
                builder.append("user:" + tasks.get(i).uid + ",");
                builder.append("pid:" + tasks.get(i).pid + ",");
                builder.append("name:\"" + tasks.get(i).processName + "\",");
                // foreground is true only when importance equals IMPORTANCE_FOREGROUND; visible or
                // service processes report false.
                builder.append("foreground:" + ((tasks.get(i).importance == ActivityManager
                        .RunningAppProcessInfo.IMPORTANCE_FOREGROUND)));
                builder.append("}");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    //Returns a json formatted list of installed packages with their info.
    public static String getInstalledPackages(Context ctx) {
        StringBuilder builder2 = new StringBuilder("");
        builder2.append("[");
        List<ApplicationInfo> list = ctx.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        
        // This loop only logs, and only when DebugFlags.enabled is set; the next loop builds the
        // list. A missing string field such as a null className appears as null inside quotes.
        for (ApplicationInfo app: list) {
            if (DebugFlags.enabled) StringUtils.logBuilderValue(StringUtils.builderOf("Installed package :"), app.packageName, "Nxt"); // package name
            if (DebugFlags.enabled) StringUtils.logBuilderValue(StringUtils.builderOf("Apk file path:"), app.sourceDir, "Nxt"); // apk path
        }

        for(int i = 0; i < list.size(); i++) {
            if(i > 0) builder2.append(",");
            builder2.append("{");
            builder2.append("packageName:\"" + list.get(i).packageName + "\",");
            builder2.append("className:\"" + list.get(i).className + "\",");
            builder2.append("uid:" + list.get(i).uid + ",");
            builder2.append("targetSdkVersion:" + list.get(i).targetSdkVersion + ",");
            builder2.append("dataDir:\"" + list.get(i).dataDir + "\",");
            builder2.append("sourceDir:\"" + list.get(i).sourceDir + "\",");
            builder2.append("publicSourceDir:\"" + list.get(i).publicSourceDir + "\",");
            builder2.append("nativeLibraryDir:\"" + list.get(i).nativeLibraryDir + "\"");
            builder2.append("}");
        }
        builder2.append("]");
        return builder2.toString();
    }

    public static String getLaunchableApps(Context ctx) {
        StringBuilder builder2 = new StringBuilder("");
        builder2.append("[");
        final PackageManager pm = ctx.getPackageManager();
        // get a list of launchable apps.

        Intent intent2 = new Intent(Intent.ACTION_MAIN, null);
        intent2.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> packages = pm.queryIntentActivities(intent2, 0);
        // Entries are sorted by their user-visible label before output. Each label, package and
        // activity class name goes through ByteCodec.escape.
        Collections.sort(packages, new ResolveInfo.DisplayNameComparator(pm));
        if(packages != null) {
            for(int i = 0; i < packages.size(); i++) {
                ActivityInfo activityInfo = packages.get(i).activityInfo;
                if(i > 0)
                    builder2.append(",");
                builder2.append("{");
                builder2.append("label:\"" + ByteCodec.escape(activityInfo.loadLabel(pm).toString()) + "\",");
                builder2.append("packageName:\"" + ByteCodec.escape(activityInfo.packageName) + "\",");
                builder2.append("className:\"" + ByteCodec.escape(activityInfo.name) + "\",");
                builder2.append("}");
            }
        }
        builder2.append("]");
        return builder2.toString();
    }

    //Returns the amount of free space in external or internal storage (GB) based on the requested type.
    public static float getAvailableStorageGb(Context ctx, String storageType) {
        StatFs stat = null;
        // Any type containing "extern", in any case, means the removable volume; everything else
        // means the internal data partition.
        if (storageType.toLowerCase().indexOf("extern") > -1) {
            // A device without a removable card has no external volume, and so no free space on one.
            if (getExternalStoragePath(ctx) == null) return 0;
            stat = new StatFs(getExternalStoragePath(ctx));
        } else {
            stat = new StatFs(Environment.getDataDirectory().getPath());
        }
        // Free bytes are available blocks times block size, divided by 2^30: 1,000,000 blocks of
        // 4096 bytes give 4,096,000,000 bytes, about 3.81.
        double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
        double gbAvailSize = sdAvailSize / 1073741824;
        return (float) gbAvailSize;
    }

    //Returns an accessibility json object.
    static public String getAccessibilityInfo(Context ctx) throws JSONException {
        AccessibilityManager mgr = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
        JSONObject obj = new JSONObject();
        boolean enabled = mgr.isEnabled();
        obj.put("enabled", enabled);
        boolean explored = mgr.isTouchExplorationEnabled();
        obj.put("exploreByTouch", explored);
        // screenReader is reported when accessibility is enabled at all or when touch exploration
        // is on.
        if (enabled || explored) obj.put("screenReader", true);
        else obj.put("screenReader", false);
        return obj.toString();
    }

    //Returns the public directory for the given directory type.
    //Parameter should be one of the following:
    //pictures, downloads, movies, alarms, dcim, music, notifications, podcasts, ringtones
    public static String getPublicDirectory(String path) {
        // The type must match one of the names exactly after lower-casing; anything else gives "".
        String type = path.toLowerCase(Locale.ROOT);
        String _type;
        if(type.equals("pictures")) {
            _type = Environment.DIRECTORY_PICTURES;
        }
        else if(type.equals("downloads")) {
            _type = Environment.DIRECTORY_DOWNLOADS;
        }
        else if(type.equals("movies")) {
            _type = Environment.DIRECTORY_MOVIES;
        }
        else if(type.equals("alarms")) {
            _type = Environment.DIRECTORY_ALARMS;
        }
        else if(type.equals("dcim")) {
            _type = Environment.DIRECTORY_DCIM;
        }
        else if(type.equals("music")) {
            _type = Environment.DIRECTORY_MUSIC;
        }
        else if(type.equals("notifications")) {
            _type = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if(type.equals("podcasts")) {
            _type = Environment.DIRECTORY_PODCASTS;
        }
        else if(type.equals("ringtones")) {
            _type = Environment.DIRECTORY_RINGTONES;
        }
        else {
            return "";
        }
        return Environment.getExternalStoragePublicDirectory(_type).toString();
    }

    //Returns audio stream type.
    public static int getAudioStreamType(String str, int def) {
        // Unrecognised names return def unchanged; matching is exact after lower-casing.
        String type = str.toLowerCase(Locale.ROOT);
        int _type = def;

        if(type.equals("alarm")) {
            _type = AudioManager.STREAM_ALARM;
        }
        else if(type.equals("dtmf")) {
            _type = AudioManager.STREAM_DTMF;
        }
        else if(type.equals("music")) {
            _type = AudioManager.STREAM_MUSIC;
        }
        else if(type.equals("notification")) {
            _type = AudioManager.STREAM_NOTIFICATION;
        }
        else if(type.equals("ring")) {
            _type = AudioManager.STREAM_RING;
        }
        else if(type.equals("system")) {
            _type = AudioManager.STREAM_SYSTEM;
        }
        else if(type.equals("voicecall")) {
            _type = AudioManager.STREAM_VOICE_CALL;
        }
        return _type;
    }

    //Enqueues a download with the system download manager.
    public static void downloadFile(Context ctx, String urlStr, String destPath, String title, String description, String options) {

        // options must not be null; it is searched for "scan" and "nonotify".
        options = options.toLowerCase(Locale.ROOT);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlStr));

        if(destPath != null) {
            StringBuilder builder;
            String target;
            // A destination containing "/" is a path and goes through mapPath with an empty base.
            // One without a slash names a public directory type, and the URL's last segment,
            // leading slash included, is appended: "downloads" with ".../a.zip" gives the public
            // Downloads path plus "/a.zip".
            if(destPath.contains("/")) {
                builder = StringUtils.builderOf("file://");
                target = mapPath(destPath, "");
            } else {
                builder = StringUtils.builderOf("file://");
                target = getPublicDirectory(destPath) + urlStr.substring(urlStr.lastIndexOf("/"));
            }
            request.setDestinationUri(Uri.parse(builder.append(target).toString()));
        } else {
            // With no destination, the file goes to the public Downloads folder under the URL's
            // last segment.
            String filename = urlStr.substring(urlStr.lastIndexOf("/") + 1);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        }

        if(title != null)
            request.setTitle(title);
        if(description != null)
            request.setDescription(description);

        if(options.contains("scan"))
            request.allowScanningByMediaScanner();

        // A completion notification is shown unless "nonotify" is given.
        if(!options.contains("nonotify"))
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadManager manager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once; the download runs in the system service.
        manager.enqueue(request);
    }

    /**
     * Copies a stream to a file in 1 KB blocks, replacing any existing file; relative names
     * resolve against IOIOScript.mainDir. The input stream is read to its end but not closed here,
     * so the caller still owns it.
     */
    public static void writeStreamToFile(InputStream is, String targetPath) throws IOException{

        targetPath = mapPath(targetPath, IOIOScript.mainDir);
        if (DebugFlags.enabled) StringUtils.logValue("Creating new file", targetPath, "Nxt");
        OutputStream output = new FileOutputStream(targetPath);

        if (DebugFlags.enabled) Log.d("Nxt", "Writing file...");

        byte[] buffer = new byte[1024];
        int read;
        while ((read = is.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        output.flush();
        output.close();
    }

    //Convert object to JSON string.
    public static String intentToJson(Intent intent) {
        if (DebugFlags.enabled) Log.d("Nxt", "--- Extracting Intent ---");
        // A null intent gives the literal text null, which a script reads as null.
        if(intent == null)
            return "null";

        if (DebugFlags.enabled) Log.d("Nxt", StringUtils.builderOf("Action: ").append(intent.getAction()).toString());
        // Action, type and data go through escapeString, so a missing value becomes an empty
        // string rather than null; flags is written as a number.
        String json = StringUtils.builderOf("{", "\"action\":\"").append(AndroidUtils.escapeString(intent.getAction())).append("\"").toString();

        if (DebugFlags.enabled) Log.d("Nxt", StringUtils.builderOf("Type: ").append(intent.getType()).toString());
        json = StringUtils.builderOf(json, ",\"type\":\"").append(AndroidUtils.escapeString(intent.getType())).append("\"").toString();

        if (DebugFlags.enabled) Log.d("Nxt", StringUtils.builderOf("Data: ").append(intent.getDataString()).toString());

        json = StringUtils.builderOf(json, ",\"data\":\"").append(AndroidUtils.escapeString(intent.getDataString())).append("\"").toString();

        if (DebugFlags.enabled) Log.d("Nxt", StringUtils.builderOf("Flags: ").append(intent.getFlags()).toString());
        json = StringUtils.builderOf(json, ",\"flags\":").append(intent.getFlags()).toString();

        Bundle bundle = intent.getExtras();
        // Extras are written as string values under their keys, such as "extras":{"count":"3"}.
        // Null values are skipped, and keyIndex counts only the entries written, so commas fall
        // between them. Keys are inserted as they are.
        if (bundle != null) {
            json = StringUtils.concat(json, ",\"extras\":{");
            Set<String> keys = bundle.keySet();
            int keyIndex = 0;
            for (String key : keys) {
                Object value = bundle.get(key);
                if (value != null) {
                    // Quotes in the value are backslashed before escapeString runs over the
                    // result.
                    String val = value.toString().replace("\"", "\\\"");
                    int lastKey = keyIndex++;
                    if (lastKey > 0)
                        json = StringUtils.concat(json, ",");
                    if (DebugFlags.enabled) Log.d("Nxt", StringUtils.concat("[", key, " = ", val, "]"));
                    json = json + "\"" + key + "\"" + ":\"" + AndroidUtils.escapeString(val) + "\"";
                }
            }
            json = StringUtils.concat(json, "}");
        }

        json = StringUtils.concat(json, "}");
        if (DebugFlags.enabled) Log.d("Nxt", json);
        if (DebugFlags.enabled) Log.d("Nxt", "-------------------------");
        return json;
    }

    //Escapes a string, treating null as empty.
    public static String escapeString(String text) {
        // Null becomes "" so that callers can put the result straight between quotes.
        if (text == null) {
            return "";
        }
        return ByteCodec.escape(text);
    }

    //Query content provider.
    public static String queryContentProvider(Context context, String uri, String projection, String where, String args,
                                              String sort) {
        // Comma-separated lists may use ", " as separators; these are turned into "," before
        // splitting, and limit -1 keeps trailing empty items.
        if(projection != null) projection = projection.replace(", ", ",");
        if(args != null) args = args.replace(", ", ",");
        Uri contentUri = Uri.parse(uri);
        // projection must be given whenever the query returns rows, because each row is read
        // column by column from it.
        String[] cols = projection != null ? projection.split(",", -1) : null;
        String[] vals = args != null ? args.split(",", -1) : null;
        Cursor cursor = context.getContentResolver().query(contentUri, cols, where, vals, sort);
        // A null cursor, as from an unknown provider, gives an empty list.
        if(cursor == null) return "[]";
        StringBuilder builder = new StringBuilder("");
        //The opening bracket comes first, then each row's closing brace before the next row.
        String closer = "[";
        // Tracing two rows with column a: the first pass writes "[", the next writes "}", a comma
        // and the second row, and the last writes "}" and stops, giving [{a:"1"},{a:"2"}]. With no
        // rows the result is []. Values go through ByteCodec.escape and keys stay unquoted.
        while(true) {
            builder.append(closer);
            if(!cursor.moveToNext()) break;
            if(builder.length() > 1) builder.append(",");
            builder.append("{");
            for(int i = 0; i < cols.length; i++) {
                String res = cursor.getString(cursor.getColumnIndex(cols[i]));
                if(i > 0) builder.append(",");
                builder.append(cols[i] + ":\"" + ByteCodec.escape(res) + "\"");
            }
            closer = "}";
        }
        cursor.close();
        builder.append("]");
        return builder.toString();

        }

    /**
     * Measures text on a copy of the paint, so the caller's paint is unchanged; textSizeIfNotSet
     * overrides the size only when above 0. With the flag true, the size is the tight pixel bounds
     * of the glyphs on one line, which can be smaller than the line height. With it false, the
     * text is laid out centred and wrapped at widthConstraint, and the width returned is
     * widthConstraint itself, not the widest line.
     */
    public static Rect measureText(CharSequence text, TextPaint paint, int widthConstraint, float textSizeIfNotSet, boolean textSingleLineOrMultiLine) {
        TextPaint textPaint = new TextPaint(paint);
        if( textSizeIfNotSet > 0 ) textPaint.setTextSize( textSizeIfNotSet );
        if (textSingleLineOrMultiLine) {
            Rect bounds = new Rect();
            textPaint.getTextBounds(text.toString(), 0, text.length(), bounds);
            return new Rect(0, 0, bounds.width(), bounds.height());
        } else {
            StaticLayout layout = new StaticLayout(text, textPaint, widthConstraint, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, true);
            return new Rect(0, 0, layout.getWidth(), layout.getHeight());
        }
    }

    //Get battery level.
    public static float getBatteryLevel(Context ctx) {
        // Registering a null receiver for the sticky battery broadcast returns its last value
        // without keeping any registration.
        Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The result is level divided by scale, so 45 of 100 gives 0.45. If either extra is
        // missing, 0.5 is returned.
        if(!(level == -1 || scale == -1)) {
            return (float) level / scale;
        }
        return 0.5f;
    }

    //Checks if phone is charging.
    public static boolean isCharging(Context ctx) {
        Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Only the charging status counts; a full battery still on power reports false.
        if(status == BatteryManager.BATTERY_STATUS_CHARGING) {
            return true;
        }
        return false;
    }

    //Returns the name of the power source: AC, USB or None.
    public static String getPowerSource(Context ctx) {
        Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        String type = null;

        // Any other plug type, wireless included, reports "None".
        if(plugged == BatteryManager.BATTERY_PLUGGED_USB) {
            type = "USB";
        } else if(plugged == BatteryManager.BATTERY_PLUGGED_AC) {
            type = "AC";
        } else {
            type = "None";
        }
        return type;
    }

    //Schedules the app's job service with the given delay and options.
    public static void scheduleJob(Context ctx, int delayMs, String options, int jobId) {
        // The lower-cased options and the delay are stored in the "spremote" preferences under
        // "_JobSvc_options" and "_JobSvc_delay" before scheduling, so they can be read back later;
        // clearPrefs on that file removes them.
        String opts = options.toLowerCase(Locale.ROOT);
        setFloatPref(ctx, "_JobSvc_delay", delayMs, "spremote");
        setStringPref(ctx, "_JobSvc_options", opts, "spremote");
        ComponentName service = new ComponentName(ctx, DSJobService.class);
        // JobScheduler keeps one job per id, so scheduling with an existing jobId replaces that
        // job.
        JobInfo.Builder builder = new JobInfo.Builder(jobId, service);
        if (DebugFlags.enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Log.d("Nxt", StringUtils.builderOf("  MinJobPeriod: ").append(JobInfo.getMinPeriodMillis()).toString());
        long delay = delayMs;
        // "periodic" repeats every delayMs, and the platform raises periods below
        // JobInfo.getMinPeriodMillis() to that minimum. Otherwise the job runs once, no sooner
        // than delayMs and no later than delayMs + 1000 ms.
        if (opts.contains("periodic")) {
            builder.setPeriodic(delay);
        } else {
            builder.setMinimumLatency(delay);
            builder.setOverrideDeadline(delayMs + 1000);
        }
        if (opts.contains("persist"))
            builder.setPersisted(true);
        // Only one network requirement applies: the first found in the order unmetered, cell,
        // notroaming, network. So "network,unmetered" selects unmetered.
        if (opts.contains("unmetered"))
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        else if (opts.contains("cell"))
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_CELLULAR);
        else if (opts.contains("notroaming"))
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING);
        else if (opts.contains("network"))
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        if (opts.contains("idle"))
            builder.setRequiresDeviceIdle(true);
        if (opts.contains("charging"))
            builder.setRequiresCharging(true);
        ctx.getSystemService(JobScheduler.class).schedule(builder.build());
    }

    //Cancels all scheduled jobs.
    public static void cancelAllJobs(Context ctx) {
        // Cancels every job this app has scheduled, whatever its id.
        ctx.getSystemService(JobScheduler.class).cancelAll();
    }

    //Connect to an access point.
    public static void connectWifi(Context ctx, String ssid, String password) {
        if (DebugFlags.enabled) StringUtils.logValue("WifiConnect -> ", ssid, "Nxt");
        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration takes a text SSID and passphrase wrapped in double quotes, hence the
        // format.
        conf.SSID = String.format("\"%s\"", ssid);
        // A null password sets up an open network; any other value is used as a WPA pre-shared
        // key.
        if (password == null)
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        else {
            conf.preSharedKey = String.format("\"%s\"", password);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }

        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // The network is added, the current connection is dropped, and the new id is enabled with
        // the others disabled before reconnecting.
        int netId = wifiManager.addNetwork(conf);
        wifiManager.disconnect();
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
    }

    //Scans for access points and passes the results to the given callback.
    public static void scanWifi(final Context ctx, final IEvent event, final String callbackFunc, final String options) {
        // options must not be null; "detail" selects the object form of the results.
        final boolean showDetails = (options.toLowerCase(Locale.ROOT).contains("detail"));
        final WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // The receiver removes itself after handling the first results broadcast, so each call
        // gives the callback at most one report.
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    StringBuilder builder = new StringBuilder("");
                    for (ScanResult result : scanResults) {
                        if (DebugFlags.enabled) StringUtils.logBuilderValue(StringUtils.builderOf("  ssid:").append(result.SSID).append(" level:").append(result.level).append(" bssid"), result.BSSID, "Nxt");
                        if(showDetails) {
                            // Detail entries become "{...}" objects with quotes written as
                            // backslash-quote. Without details, SSIDs are joined with "|". Names that
                            // access points send are escaped twice, for the event's string and the callback's.
                            builder.append(builder.length() > 1 ? ",{" : "{");
                            builder.append("SSID:\\\"" + ByteCodec.escape(ByteCodec.escape(result.SSID)) + "\\\"");
                            builder.append(",BSSID:\\\"" + result.BSSID + "\\\"");
                            builder.append(",capabilities:\\\"" + result.capabilities + "\\\"");
                            builder.append(",level:" + result.level);
                            builder.append(",frequency:" + result.frequency);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                builder.append(StringUtils.builderOf(",centerFreq0:").append(result.centerFreq0).toString());
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                builder.append(StringUtils.builderOf(",centerFreq1:").append(result.centerFreq1).toString());
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                builder.append(StringUtils.builderOf(",channelWidth:").append(result.channelWidth).toString());
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                builder.append(StringUtils.builderOf(",operatorFriendlyName:\\\"").append(ByteCodec.escape(ByteCodec.escape(String.valueOf(result.operatorFriendlyName)))).append("\\\"").toString());
                            builder.append(StringUtils.builderOf(",timestamp:").append(result.timestamp).toString());
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                builder.append(StringUtils.builderOf(",venueName:\\\"").append(ByteCodec.escape(ByteCodec.escape(String.valueOf(result.venueName)))).append("\\\"}").toString());
                            else
                                builder.append("}");
                        }
                        else {
                            if(builder.length() > 1) builder.append("|");
                            builder.append(ByteCodec.escape(ByteCodec.escape(result.SSID)));
                        }
                    }
                    ctx.unregisterReceiver(this);
                    // The callback text is a call expression passed to event.OnEvent:
                    // callbackFunc([{...},...]) with details, otherwise
                    // callbackFunc(\"ssid1|ssid2\") with backslashed quotes around the joined
                    // names.
                    if(callbackFunc != null) {
                        event.OnEvent(callbackFunc + "(" + (showDetails ? ("[" + builder + "]") : ("\\\"" + builder + "\\\"")) + ")");
                    }
                }
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The receiver is registered before startScan, so a quick result still reaches it.
        wifiManager.startScan();
    }

    //Converts dip to pixels.
    public static int dpToPx(float dp, Context ctx) {

        Resources r = ctx.getResources();
        // Pixels are density dpi divided by 160, times dp, truncated: on a 480 dpi screen, 10 dp
        // gives 30 px.
        float px = ( (float)r.getDisplayMetrics().densityDpi / 160.0f ) * dp;
        return (int) px;
    }

    //Converts a value in the given units (px, sp, dip, dp, mm, pt) to pixels; sp is the default.
    public static float toPixels(Context ctx, float value, String units) {
        String unit = units.toLowerCase(Locale.ROOT);
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        int unitType;
        // Units are found by substring in this order, so anything containing "px" counts as pixels
        // first, and unknown units fall back to sp. For "pt", one point is 1/72 inch, so 72 pt
        // equals the screen's horizontal dpi in pixels.
        if (unit.contains("px")) {
            unitType = TypedValue.COMPLEX_UNIT_PX;
        } else if (unit.contains("sp")) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, metrics);
        } else if (unit.contains("dip")) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
        } else if (unit.contains("dp")) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
        } else if (unit.contains("mm")) {
            unitType = TypedValue.COMPLEX_UNIT_MM;
        } else if (unit.contains("pt")) {
            unitType = TypedValue.COMPLEX_UNIT_PT;
        } else {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, metrics);
        }
        return TypedValue.applyDimension(unitType, value, metrics);
    }

    //Returns true when the soft keyboard is shown.
    public static boolean isKeyboardShown(View rootView) {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics metrics = rootView.getResources().getDisplayMetrics();
        // The keyboard is taken as shown when the visible frame ends more than 128 dp above the
        // root view's bottom; at density 3 that is 384 px.
        return rootView.getBottom() - r.bottom > metrics.density * 128.0F;
    }

    //Calculates soft keyboard height.
    public static int getKeyboardHeight(View rootView) {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        // The hidden strip below the visible frame, plus the frame's top offset: with root bottom
        // 2400, frame top 80 and frame bottom 1500, the result is 980.
        return rootView.getBottom() - r.bottom + r.top;
    }

    //Set cursor color in edit box.
    public static void setCursorColor(EditText editBox, int color) {
        // Reaches private TextView and editor fields by reflection to tint the cursor drawable
        // with SRC_IN; the editor field name differs from API level P on. Any failure, such as a
        // missing field or one of another type, is swallowed, and the cursor stays as it was.
        try {
            // Get the cursor resource id
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            int drawableResId = field.getInt(editBox);

            // Get drawable
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(editBox);

            Field field2 = editor.getClass().getDeclaredField(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? "mDrawableForCursor" : "mCursorDrawable");
            field2.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            Resources res = editBox.getContext().getResources();
            drawables[0] = res.getDrawable(drawableResId);
            drawables[1] = res.getDrawable(drawableResId);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            field2.set(editor, drawables);
        } catch (Throwable ignored) {
        }
    }

    public static boolean isLocationProviderEnabled(Context context, String locationProvider) {
        locationProvider = locationProvider.toLowerCase(Locale.ROOT);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // locationProvider must not be null, since it is lower-cased before the check. A string
        // naming only one of gps and network tests that provider, one naming both, such as
        // "gps,network", needs both enabled, and one naming neither returns false.
        if(locationProvider != null && (!locationProvider.contains("gps") || !locationProvider.contains("network"))) {
            if(locationProvider.contains("gps"))
                return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(locationProvider.contains("network"))
                return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    //Processes pending messages of the current thread's queue for the given time.
    public static void doEvents(int durationMs) {
        if (DebugFlags.enabled) Log.d("Nxt", "DoEvents In");
        // Looper.myQueue needs a Looper on the calling thread. Messages are taken through the
        // queue's hidden next method and dispatched by reflection to each message's target
        // handler.
        MessageQueue queue = Looper.myQueue();
        Class<?> queueClass = queue.getClass();
        Method nextMethod;
        try {
            nextMethod = queueClass.getDeclaredMethod("next");
        } catch (Exception e) {
            e.printStackTrace();
            nextMethod = null;
        }
        nextMethod.setAccessible(true);
        long startTime = SystemClock.uptimeMillis();
        // The time check comes after dispatch, so at least one message is processed even for 0 ms,
        // and one long handler can run past the duration.
        do {
            Message message;
            try {
                message = (Message) nextMethod.invoke(queue);
            } catch (Exception e) {
                e.printStackTrace();
                message = null;
            }
            if (message != null) {
                Class<?> messageClass = message.getClass();
                Field targetField;
                try {
                    targetField = messageClass.getDeclaredField("target");
                } catch (Exception e) {
                    e.printStackTrace();
                    targetField = null;
                }
                targetField.setAccessible(true);
                Handler handler;
                try {
                    handler = (Handler) targetField.get(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler = null;
                }
                handler.dispatchMessage(message);
            }
        } while (SystemClock.uptimeMillis() - startTime < durationMs);
        if (DebugFlags.enabled) Log.d("Nxt", "DoEvents Out");
    }

    //Get list of files as a delimited string.
    public static String listFiles2(String fileName, String filter, String sep, Boolean quote, int limit, String curDir, boolean alphaSort,
                                    boolean fullPath, boolean regex, boolean OnlyFiles, boolean OnlyDirectories, boolean noEmpty, boolean appsOnly) {
        // Lists one folder's entries as a string joined by sep. A path that is not a listable
        // folder gives "", and limit 0 means up to 1,000,000 matches. Each name goes through
        // ByteCodec.escape and is wrapped in double quotes when quote is set; fullPath prefixes
        // the mapped folder and a slash.
        fileName = mapPath(fileName, curDir);
        File curFile = new File(fileName);

        File[] files = curFile.listFiles();
        if (files == null) return "";
        if (alphaSort) {
            // Sorting ignores case, so "b.txt" comes after "A.txt".
            Arrays.sort( files, new Comparator <Object> () {
                @Override
                public int compare ( Object aObj1, Object aObj2) {
                    File File1 = (File)aObj1;
                    File File2 = (File)aObj2;
                    return File1.getName().toLowerCase().compareTo( File2.getName().toLowerCase() );
                }
            } );
        }
        int maxMatches = (limit == 0 ? 1000000 : limit);

        int matchedFiles = 0; //Num of matched Files
        String output = "";

        for (int i=0; i<curFile.listFiles().length; i++) {
            if (matchedFiles >= maxMatches ) break; //No need for more
            String curFileName = files[i].getName();
            String curFileNamelc = curFileName.toLowerCase(Locale.ROOT);
            // The plain filter is a substring test on the lower-cased name and filter. With regex
            // set, the filter is a regex that must match the whole name in its original case.
            if (filter == null || filter.length() == 0 || (!regex && curFileNamelc.contains( filter.toLowerCase(Locale.ROOT) )) || (regex && curFileName.matches( filter ))) {
                // OnlyFiles drops folders, while OnlyDirectories or appsOnly keep folders only.
                if (!OnlyFiles || !files[i].isDirectory()) {
                    if ((!OnlyDirectories && !appsOnly) || files[i].isDirectory()) {
                        // With noEmpty or appsOnly set, empty folders
                        // are skipped.
                        if ((noEmpty || appsOnly) && files[i].isDirectory()) {
                            String[] dirContents = files[i].list();
                            if (dirContents.length == 0) continue;
                            // appsOnly keeps a non-empty folder only when it holds a file named
                            // after it with ".js" or ".html", such as folder "Hello" containing
                            // "Hello.js".
                            if (appsOnly) {
                                //Skip all non Web Applications.
                                List<String> contents = Arrays.asList( dirContents );
                                if (!contents.contains( curFileName+".js" ) && !contents.contains( curFileName+".html" )) continue;
                            }
                        }
                        if (fullPath) curFileName = StringUtils.concat(fileName, "/", curFileName);

                        output = StringUtils.builderOf(output).append(output != "" ? sep : "").append(quote ? "\"" : "").append(ByteCodec.escape(curFileName)).append(quote ? "\"" : "").toString();
                        matchedFiles++;
                    }
                }
            }
        }

        return output;
    }

    //Loads a Typeface object from the given file path.
    public static Typeface loadTypeface(Context ctx, String filePath, String curDir) {
        // The special name checked here, in any case, is redirected to a font file in the assets.
        if( filePath.toLowerCase().equals( "fontawesome" ) ) filePath = "/android_asset/fonts/fontawesome-webfont.ttf";
        filePath = AndroidUtils.mapPath(filePath, curDir);
        // The cache is checked with the mapped path. The key stored below can differ from it when
        // command mode turns spaces in an asset path into underscores.
        Typeface fnt = typefaceCache.get(filePath);
        if( fnt == null ){
            try{
                if( filePath.toLowerCase().startsWith("/android_asset") ) {
                    if( ChromeClient.appCommandMode ) filePath = filePath.replace(" ", "_");
                    fnt = Typeface.createFromAsset(ctx.getAssets(), filePath.substring(15));
                } else {
                    fnt = Typeface.createFromFile(filePath);
                }
            }
            catch (Exception e) {
                // Load failures return null and are not cached.
                return null;
            }

            typefaceCache.put( filePath, fnt );
        }
        return fnt;
    }

    //Simulate touch events on a given UI component.
    public static void simulateTouch(final View view, float x, float y, String s)  throws InterruptedException {
        if(view == null)
            return;

        if (DebugFlags.enabled) Log.d("Nxt", "SimulateTouch: View=" + view + " dir=" + s + " x=" + x + " y=" + y);

        // x and y are fractions of the view's size, and negative values mean the centre. With
        // width 400, x 0.25 becomes 100 px.
        if (y < 0) y = 0.5f;    if (x < 0) x = 0.5f;
        y *= view.getHeight();
        x *= view.getWidth();
        long downTime = 0; long eventTime = 0; int action;

        // "Up", "Move" and "Down" send one event each. Any other value sends a tap: a down, a 200
        // ms sleep on the calling thread, then an up. Events go straight to the view's
        // dispatchTouchEvent.
        if(s.equals("Up")) {
            action = MotionEvent.ACTION_UP;
            downTime = SystemClock.uptimeMillis();
            eventTime = SystemClock.uptimeMillis();
        } else if(s.equals("Move")) {
            action = MotionEvent.ACTION_MOVE;
            downTime = SystemClock.uptimeMillis();
            eventTime = SystemClock.uptimeMillis();
        } else if(s.equals("Down")) {
            action = MotionEvent.ACTION_DOWN;
            downTime = SystemClock.uptimeMillis();
            eventTime = SystemClock.uptimeMillis();
        } else {
            action = MotionEvent.ACTION_DOWN;
            downTime = SystemClock.uptimeMillis();
            eventTime = SystemClock.uptimeMillis();
            view.dispatchTouchEvent( MotionEvent.obtain(downTime, eventTime, action, x, y, 0) );
            Thread.sleep(200);
            action = MotionEvent.ACTION_UP;
            downTime = SystemClock.uptimeMillis();
            eventTime = SystemClock.uptimeMillis();
        }
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        view.dispatchTouchEvent(event);
    }

    //Generate drag motion events on a given UI component.
    public static void simulateDrag(final View view, float fromX, float fromY, float toX, float toY, int durationMS, int intervalMS)  throws InterruptedException {
        if(view == null)
            return;

        if (DebugFlags.enabled) Log.d("Nxt", "SimulateDrag fromY: toY:" +toY);

        // Coordinates are fractions of the view's size. durationMS is the number of move steps,
        // not a time: each step adds 1/durationMS of the distance and sleeps intervalMS, so 10
        // steps at 20 ms take about 220 ms, counting the first pause.
        float x1 = view.getWidth()*fromX;
        float x2 = view.getWidth()*toX;
        float y1 = view.getHeight()*fromY;
        float y2 = view.getHeight()*toY;
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();
        // With durationMS 0 the float division gives no exception, but no move is sent and the up
        // lands at the start point.
        float xStep = (x2-x1)/durationMS;
        float yStep = (y2-y1)/durationMS;

        //Send first press down motion event.
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x1, y1, 0);
        view.dispatchTouchEvent(event);

        Thread.sleep(intervalMS);

        //Send drag motion event.
        for (int i = 0; i < durationMS; i++) {
            eventTime = SystemClock.uptimeMillis();
            x1+=xStep;
            y1+=yStep;
            event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, x1, y1, 0);
            view.dispatchTouchEvent(event);
            Thread.sleep(intervalMS);
        }

        //Send last release motion event.
        eventTime = SystemClock.uptimeMillis();
        event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x1, y1, 0);
        view.dispatchTouchEvent(event);
    }

    //Generate scroll motion events on a given UI component.
    public static void simulateScroll(final View view, float xRatio, float yRatio, float hScrollAmount, float vScrollAmount,
                                      int duration, boolean isAccel) {
        if (view == null) {
            return;
        }
        if (DebugFlags.enabled) Log.d("Nxt", "SimulateScroll: x=" + xRatio + " y=" + yRatio);
        
        // Scroll events are posted to the view's queue rather than sent now, so the method returns
        // at once. periodMS is duration / 5, or 1 for durations of 5 or less, and it is also the
        // first delay.
        int periodMS = duration > 5 ? duration / 5 : 1, rampAmount = periodMS;

        if (xRatio < 0) xRatio = 0.5f;
        if (yRatio < 0) yRatio = 0.5f;
        float x = view.getWidth()*xRatio;
        float y = view.getHeight()*yRatio;
        
        MotionEvent.PointerCoords pointerCoord = new MotionEvent.PointerCoords();
        pointerCoord.x = x;
        pointerCoord.y = y;
        if(hScrollAmount != 0) pointerCoord.setAxisValue(MotionEvent.AXIS_HSCROLL, hScrollAmount);
        if(vScrollAmount != 0) pointerCoord.setAxisValue(MotionEvent.AXIS_VSCROLL, vScrollAmount);
        final MotionEvent.PointerCoords[] pointerCoords = {pointerCoord};
        
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();

        properties.id = 0;
        final MotionEvent.PointerProperties[] pointerProperties = {properties};
        
        // Posts one event per unit of duration, each delay counted from now. Without isAccel every
        // delay equals periodMS, so all events fire together. With it, each delay grows by wait /
        // periodMS: duration 20 gives period 4 and delays 5, 6, 7, 8, 10 and onward until they
        // pass 500.
        for (int i = 0, wait = rampAmount; i < duration; i++) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        int metaState = 0;
                        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 
                            MotionEvent.ACTION_SCROLL, 1, pointerProperties, pointerCoords, metaState, 0, 
                            1.0f, 1.0f, 0, 0, InputDevice.SOURCE_CLASS_POINTER, 0);
                        // The event goes to onGenericMotionEvent directly, with the same position
                        // and scroll amounts each time; exceptions are swallowed.
                        view.onGenericMotionEvent(event);
                    } catch (Exception e) {
                    }
                }    
            }; 
            //Delays of 500ms or more are capped at 500ms.
            int delay = 500;
            if( wait < 500 ) {
                wait += ( (( isAccel ? 1 : 0 ) * wait) / periodMS );
                delay = wait;
            }
            view.postDelayed(r, delay);
        }
    }
    
    //Generate key input events on a given UI component.
    //Only the last matching meta state in the list below is used.
    public static void simulateKey(final View view, String keyName, String metaStates, int pressHoldMS)  throws InterruptedException {
        if(view == null)
            return;

        if (DebugFlags.enabled) StringUtils.logValue("SimulateKey: keyName=", keyName, "Nxt");

        // Meta names are matched by substring in upper case.
        String metaStateString = metaStates.toUpperCase(Locale.ROOT);
        int metaS = 0;
        if(metaStateString.contains("SHIFT_ON")) metaS = KeyEvent.META_SHIFT_ON;
        if(metaStateString.contains("SHIFT_LEFT_ON")) metaS = KeyEvent.META_SHIFT_LEFT_ON;
        if(metaStateString.contains("SHIFT_RIGHT_ON")) metaS = KeyEvent.META_SHIFT_RIGHT_ON;
        if(metaStateString.contains("CTRL_ON")) metaS = KeyEvent.META_CTRL_ON;
        if(metaStateString.contains("CTRL_LEFT_ON")) metaS = KeyEvent.META_CTRL_LEFT_ON;
        if(metaStateString.contains("CTRL_RIGHT_ON")) metaS = KeyEvent.META_CTRL_RIGHT_ON;
        if(metaStateString.contains("ALT_ON")) metaS = KeyEvent.META_ALT_ON;
        if(metaStateString.contains("ALT_LEFT_ON")) metaS = KeyEvent.META_ALT_LEFT_ON;
        if(metaStateString.contains("ALT_RIGHT_ON")) metaS = KeyEvent.META_ALT_RIGHT_ON;
        if(metaStateString.contains("FUNCTION_ON")) metaS = KeyEvent.META_FUNCTION_ON;
        if(metaStateString.contains("CAPS_LOCK_ON")) metaS = KeyEvent.META_CAPS_LOCK_ON;
        if(metaStateString.contains("NUM_LOCK_ON")) metaS = KeyEvent.META_NUM_LOCK_ON;
        if(metaStateString.contains("SCROLL_LOCK_ON")) metaS = KeyEvent.META_SCROLL_LOCK_ON;
        if(metaStateString.contains("SYM_ON")) metaS = KeyEvent.META_SYM_ON;

        // The key name is upper-cased after "KEYCODE_", so "enter" gives KEYCODE_ENTER; an unknown
        // name yields KEYCODE_UNKNOWN (0).
        String keyCodeString = StringUtils.builderOf("KEYCODE_").append(keyName.toUpperCase(Locale.ROOT)).toString();
        // A negative hold time means 100 ms. The calling thread sleeps between the down and up
        // events, which go to the view's dispatchKeyEvent with zero times.
        if(pressHoldMS < 0) pressHoldMS = 100;
        int keyCode = KeyEvent.keyCodeFromString(keyCodeString);
        KeyEvent downEvent =  new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaS);
        view.dispatchKeyEvent(downEvent);
        Thread.sleep(pressHoldMS);
        KeyEvent upEvent =  new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, metaS);
        view.dispatchKeyEvent(upEvent);
    }

    public static void setMockLocation(Context ctx, double latitude, double longitude, float accuracy, float speed) {
        LocationManager locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        // Installs a test provider under the GPS name, which needs the app to be allowed to mock
        // locations. Speed support is declared only when speed is above -1, and the same test
        // decides whether speed is set.
        locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, false,
        false, false, false,
        speed > -1, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if(speed > -1)
            location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setAltitude(0);
        // setTestProviderLocation refuses a location without wall-clock and elapsed-realtime
        // times, so both are set to now.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setTestProviderStatus(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
        locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
    }

    //Returns an array of external storage directories.
    public static String[] getExternalStorageDirs(Context ctx) {
        List<String> results = new ArrayList<String>();
        // getExternalFilesDirs returns one app folder per volume. Null entries (unavailable
        // volumes) and the primary volume's folder are skipped, so only secondary volumes remain.
        File[] externalDirs = ctx.getExternalFilesDirs("external");
        for (File file : externalDirs) {
            if(file == null)
                continue;
            if(file.equals(ctx.getExternalFilesDir("external")))
                continue;
            String path = null;
            // The volume root is the path before "/Android/data":
            // "/storage/CARD/Android/data/<package>/files/external" gives "/storage/CARD",
            // canonicalised when possible.
            int index = file.getAbsolutePath().lastIndexOf("/Android/data");
            if (index > -1) {
                path = file.getAbsolutePath().substring(0, index);
                try {
                    path = new File(path).getCanonicalPath();
                } catch (IOException e) {
                    // Keep non-canonical path.
                }
                if (DebugFlags.enabled) StringUtils.logValue("extpath: ", path, "Nxt");
                results.add(path);
            }
        }
        return results.toArray(new String[results.size()]);
    }

    //Returns the root of the app's external storage area.
    public static String getExternalDir(Context ctx) {
        String externalDir = null;
        // Under scoped storage, the app's own external files folder is the root. Otherwise it is
        // the public Downloads path with "/Download" removed, so "/storage/emulated/0/Download"
        // gives "/storage/emulated/0".
        if( ChromeClient.scopedStorage ) externalDir = ctx.getExternalFilesDir(null).getPath();
        else {
            externalDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ).getPath();
            externalDir = externalDir.replace( StringUtils.builderOf("/").append(Environment.DIRECTORY_DOWNLOADS).toString(), "" );
        }

        return externalDir;
    }

    //Replaces [fa-...] tags with the matching string resources.
    public static String getStringResourceIdentifier2(Context ctx, String myStr) {
        // Each "[fa-name]" tag is matched lazily, so adjacent tags stay apart, and is replaced by
        // the string resource whose name has "-" turned into "_": "[fa-home]" looks up "fa_home".
        // A tag with no resource becomes its inner text without brackets.
        Pattern pattern = Pattern.compile("\\[(fa-.*?)\\]");
        Matcher matcher = pattern.matcher( myStr );

        StringBuffer sb = new StringBuffer();
        while( matcher.find() ) {
            String resourceName = matcher.group( 1 ).replace( "-", "_" );
            String resourcePackage = ctx.getPackageName();
            String resourceText = null;
            try {
                String packageName = ctx.getPackageName();
                if( packageName.indexOf("com.lanrino.androidscriptfree") != -1 )
                    resourcePackage = packageName;
                resourceText = ctx.getString( ctx.getResources().getIdentifier(resourceName, "string", resourcePackage) );
            } catch (Exception e) {
            }

            if( resourceText != null )
                matcher.appendReplacement( sb, resourceText  );
            else matcher.appendReplacement( sb, matcher.group(1)  );
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    //Returns the content URI of an image or video file in the media store.
    public static Uri getMediaContentUri(Context ctx, String file, String curDir) {
        String filePath = mapPath(file, curDir);
        String lowerPath = filePath.toLowerCase(Locale.ROOT);
        String absolutePath = new File(filePath).getAbsolutePath();
        String baseUri;
        Cursor cursor;
        // Only ".jpg" or ".png" (images) and ".mp4" or ".mpg" (videos) anywhere in the lower-cased
        // path are looked up, by matching the absolute path against the media store's _data
        // column. Anything else, or no matching row, gives null; a match yields the base URI plus
        // "/" and the row id.
        if (lowerPath.contains(".jpg") || lowerPath.contains(".png")) {
            cursor = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                    "_data=? ", new String[]{absolutePath}, null);
            baseUri = "content://media/external/images/media";
        } else if (lowerPath.contains(".mp4") || lowerPath.contains(".mpg")) {
            cursor = ctx.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                    "_data=? ", new String[]{absolutePath}, null);
            baseUri = "content://media/external/video/media";
        } else {
            baseUri = "";
            cursor = null;
        }
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            return Uri.withAppendedPath(Uri.parse(baseUri), "" + id);
        }
        return null;
    }

    //Parses a boolean, returning false on failure.
    public static boolean toBoolean(String text) {
        try {
            // parseBoolean never throws: it gives true only for "true" in any case, and false for
            // anything else, null included.
            return Boolean.parseBoolean(text);
        } catch (Exception e) {
            return false;
        }
    }

    //Parses a float, returning -1 on failure.
    public static float toFloat(String text) {
        try {
            // Returns -1 on failure, which cannot be told apart from a parsed "-1".
            return Float.parseFloat(text);
        } catch (Exception e) {
            return -1.0F;
        }
    }

    //Parses a float, returning the default on failure.
    public static float toFloat(String text, float def) {
        try {
            return Float.parseFloat(text);
        } catch (Exception e) {
            return def;
        }
    }

    //Parses a number and rounds it to an int, returning 0 on failure.
    public static int toRoundedInt(String text) {
        try {
            // Math.round rounds halves up: "2.5" gives 3 and "-2.5" gives -2. Unparsable text
            // gives 0.
            return Math.round(Float.parseFloat(text));
        } catch (Exception e) {
            return 0;
        }
    }

    //Formats a color as a quoted '#AARRGGBB' string, or "null" for negative values.
    public static String formatColor(long color) {
        // Negative values give the text null. The colour must be passed as an unsigned value: the
        // int 0xFF336699 widened to long is negative and gives null, while 0xFF336699L gives
        // '#FF336699'. Values above 0xFFFFFFFF print more than eight digits.
        if (color < 0L) {
            return "null";
        }
        return StringUtils.builderOf("'#").append(String.format("%08X", Long.valueOf(color))).append("'").toString();
    }

    //Returns null for the strings "undefined" and "null".
    public static String nullIfUndefined(String text) {
        // text must not be null. The comparison ignores case, so "NULL" and "Undefined" also give
        // null.
        if (text.compareToIgnoreCase("undefined") != 0 && text.compareToIgnoreCase("null") != 0) {
            return text;
        }
        return null;
    }

    //Extracts an asset folder to the given target folder.
    public static void extractAssets(AssetManager manager, String assetDir, String targetDir, boolean overwrite,
                                     boolean topLevelOnly, String curDir, String options, String filter) {
        // targetDir is resolved against curDir. assetDir, however, is a plain asset-root path, ""
        // for the root, with no "/android_asset/" prefix.
        String target = mapPath(targetDir, curDir);
        String opts = options.toLowerCase(Locale.ROOT);
        try {
            String[] assets;
            try {
                assets = manager.list(assetDir);
            } catch (IOException e) {
                Log.e("Nxt", "ERROR: Could not list assets. " + e.getMessage());
                assets = null;
            }
            // The target folder is created with plain mkdirs, since a null context skips the
            // storage-access route.
            makeFolder(null, target, "");
            for (int i = 0; i < assets.length; i++) {
                // Child paths are joined with "/" except at the root, so top-level names have no
                // leading slash.
                String assetPath = new StringBuilder().append(assetDir).append(assetDir.isEmpty() ? "" : "/").append(assets[i]).toString();
                String targetPath = target + "/" + assets[i];
                // A "~browse" part in the target becomes ".browse".
                if (targetPath.indexOf("~browse") > -1) {
                    targetPath = targetPath.replace("~browse", ".browse");
                }
                // A name with no dot is taken as a folder and recursed into unless topLevelOnly is
                // set. With "doevents" in options, pending messages are processed once per folder.
                // filter is a case-sensitive substring of the asset path and applies only to
                // files.
                if (assetPath.indexOf(".") < 0) {
                    //Names without a dot are treated as folders.
                    if (opts.contains("doevents")) {
                        doEvents(0);
                    }
                    if (!topLevelOnly) {
                        // The recursion passes "" as base, since targetPath is already mapped, and
                        // passes on the lower-cased options and the filter.
                        extractAssets(manager, assetPath, targetPath, overwrite, false, "", opts, filter);
                    }
                } else if (filter == null || filter.length() == 0 || assetPath.indexOf(filter) > -1) {
                    extractAssetFile(manager, assetPath, targetPath, overwrite, "");
                }
            }
        } catch (Exception e) {
            // Any exception ends this folder's loop and is only logged. A parent folder carries on
            // after a child folder fails, because the child catches its own errors.
            Log.e("Nxt", StringUtils.builderOf("ERROR: Could not extract assets. ").append(e.getMessage()).toString());
        }
    }

    //Extracts a single asset file; returns 0 on success and -1 on failure.
    public static int extractAssetFile(AssetManager manager, String assetPath, String targetPath, boolean overwrite, String curDir) {
        // Copies one asset to a real path. It returns 0 on success or skip, and -1 when opening,
        // creating or writing fails; assetPath is relative to the asset root.
        String target = mapPath(targetPath, curDir);
        if (ChromeClient.appCommandMode) {
            assetPath = assetPath.replace(" ", "_");
        }
        // A dotless asset name is treated as a folder: the target folder is created and 0 returned
        // without reading anything.
        if (assetPath.indexOf(".") < 0) {
            makeFolder(null, target, "");
            return 0;
        }
        // Names stored with a leading "~" come out as ".nomedia" or ".redirect.html"; only the
        // first of the two replacements that matches is applied.
        if (target.indexOf("~.nomedia") > -1) {
            target = target.replace("~.nomedia", ".nomedia");
        } else if (target.indexOf("~.redirect.html") > -1) {
            target = target.replace("~.redirect.html", ".redirect.html");
        }

        InputStream stream;
        int size;
        try {
            stream = manager.open(assetPath);
            if (stream == null) {
                Log.e("Nxt", "ERROR: Could not open asset file " + assetPath);
                return -1;
            }
            size = stream.available();
        } catch (IOException e) {
            Log.e("Nxt", new StringBuilder().append("ERROR: Could not open asset file ").append(assetPath).toString());
            return -1;
        }
        // Without overwrite, an existing non-empty target is kept and counts as success; a missing
        // or empty one is written.
        if (!overwrite) {
            //Keep an existing non-empty file.
            try {
                InputStream existing = new FileInputStream(new File(target));
                int existingSize = existing.available();
                existing.close();
                if (existingSize > 0) {
                    return 0;
                }
            } catch (IOException e) {
            }
        }

        // The asset is read into one buffer, sized from available(), before the target is touched.
        byte[] data = new byte[size];
        try {
            stream.read(data);
            stream.close();
        } catch (IOException e) {
            Log.e("Nxt", "ERROR: Could not read file " + assetPath);
        }

        File file = new File(target);
        try {
            // createNewFile does nothing for an existing file, and the FileOutputStream below
            // truncates it, so the target is replaced.
            file.createNewFile();
        } catch (IOException e) {
            Log.e("Nxt", "ERROR: Can't create file " + target, e);
            return -1;
        }
        OutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            Log.e("Nxt", new StringBuilder().append("ERROR: Could not read file ").append(assetPath).toString());
            return -1;
        }
        try {
            out.write(data);
            out.flush();
            out.close();
            if (DebugFlags.enabled) {
                Log.i("Nxt", "Extracted file " + target + " size " + size);
            }
            return 0;
        } catch (IOException e) {
            Log.e("Nxt", "ERROR: Could not write file " + target);
            return -1;
        }
    }

    //Maps virtual paths (/Sys, /assets, /Storage, /sdcard, /External, /extsdcard, /Docs, /Plugins)
    //and relative paths to real paths.
    public static String mapPath(String path, String curDir) {
        // Relative names under Img/, Html/, Snd/ or Misc/ resolve against ChromeClient.resourceDir
        // instead of curDir when it is set.
        if (ChromeClient.resourceDir != null
                && (path.startsWith("Img/") || path.startsWith("Html/") || path.startsWith("Snd/") || path.startsWith("Misc/"))) {
            curDir = ChromeClient.resourceDir;
        }
        // In command mode, spaces become underscores in asset paths, or in every path when
        // underscoreSpaces is set.
        if (ChromeClient.appCommandMode && (path.startsWith("/android_asset") || ChromeClient.underscoreSpaces)) {
            path = path.replace(" ", "_");
        }
        // A name with neither a leading slash nor a scheme is joined to curDir by plain
        // concatenation, so curDir must end with "/". The join happens before the table below, so
        // a virtual base maps too: curDir "/Sys/" and "a.js" give "/android_asset/a.js".
        if (!path.startsWith("/") && !path.contains("://")) {
            path = StringUtils.concat(curDir, path);
        } else if (ChromeClient.appCommandMode && path.startsWith("/Assets")) {
            path = path.replace("/Assets", "/android_asset/user");
        } else if (ChromeClient.appCommandMode && path.startsWith("/assets")) {
            path = path.replace("/assets", "/android_asset/user");
        }

        String mapped;
        if (path.startsWith("/Sys/") || path.startsWith("file:///Sys/")) {
            mapped = path.replace("/Sys/", "/android_asset/");
        } else if (path.equals("/assets")) {
            mapped = "/android_asset";
        } else if (path.startsWith("/assets/") || path.startsWith("file:///assets/")) {
            mapped = path.replace("/assets/", "/android_asset/");
        } else if (path.equals("/Assets")) {
            mapped = "/android_asset";
        } else if (path.startsWith("/Assets/") || path.startsWith("file:///Assets/")) {
            mapped = path.replace("/Assets/", "/android_asset/");
        } else if (path.equals("/Storage")) {
            mapped = getExternalDir(ChromeClient.appContext);
        } else if (path.startsWith("/Storage/") || path.startsWith("file:///Storage/")) {
            mapped = path.replace("/Storage", getExternalDir(ChromeClient.appContext));
        } else if (path.equals("/sdcard")) {
            mapped = getExternalDir(ChromeClient.appContext);
        } else if (path.startsWith("/sdcard/") || path.startsWith("file:///sdcard/")) {
            mapped = path.replace("/sdcard", getExternalDir(ChromeClient.appContext));
        } else if (path.equals("/External")) {
            // "/External" and "/extsdcard" map to the first removable-volume root from
            // getExternalStoragePath.
            mapped = getExternalStoragePath(ChromeClient.appContext);
        } else if (path.startsWith("/External/") || path.startsWith("file:///External/")) {
            mapped = path.replace("/External", getExternalStoragePath(ChromeClient.appContext));
        } else if (path.equals("/extsdcard")) {
            mapped = getExternalStoragePath(ChromeClient.appContext);
        } else if (path.startsWith("/extsdcard/") || path.startsWith("file:///extsdcard/")) {
            mapped = path.replace("/extsdcard", getExternalStoragePath(ChromeClient.appContext));
        } else if (path.equals("/Docs")) {
            // "/Docs" lies under the external root, while "/Plugins" is the app-private "Plugins"
            // folder, which getDir creates if it is missing.
            mapped = getExternalDir(ChromeClient.appContext) + "/DroidScript/.edit/docs";
        } else if (path.startsWith("/Docs/") || path.startsWith("file:///Docs")) {
            mapped = path.replace("/Docs", new StringBuilder().append(getExternalDir(ChromeClient.appContext))
                    .append("/DroidScript/.edit/docs").toString());
        } else if (path.equals("/Plugins")) {
            mapped = ChromeClient.appContext.getDir("Plugins", 0).getAbsolutePath();
        } else if (path.startsWith("/Plugins/") || path.startsWith("file:///Plugins")) {
            mapped = path.replace("/Plugins", ChromeClient.appContext.getDir("Plugins", 0).getAbsolutePath());
        } else {
            // Paths that match no root, already real paths and URLs among them, are returned
            // unchanged.
            mapped = path;
        }
        if (DebugFlags.enabled) StringUtils.logValue("MapPaths -> ", mapped, "Nxt");
        return mapped;
    }
}
