/*
 * Builds a JSON listing of a directory tree. listFilesWithOptions turns keywords in the options
 * string into flags, sets the two static counters, maps the root path and puts an empty array
 * under it. collectFiles then walks the tree, appending an object per accepted entry to the array
 * keyed by that entry's parent path. Those counters are shared by every recursion level and every
 * call, so the starting values must be set before collectFiles runs.
 */
package unnamed;

import android.util.Log;

import com.lanrino.ioioscript.IOIOScript;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//File listing with options like depth, limit count and alpha sorting.

public class FileLister {
    /**
     * remainingDepth is how many directory levels may still be entered; remainingFiles is how many
     * entries the whole listing may still add.
     */
    public static int remainingDepth, remainingFiles;
    static public void collectFiles(String dirRoot, String filter, boolean onlyFiles, boolean onlyDirs, boolean sortAlpha,
                                    boolean regex, boolean noEmpty, JSONObject formedResult) {
        // Each level takes one from the depth on entry and gives it back before it returns
        // normally. With depth 2, the root call drops it to 1 and a child call to 0, so that child
        // lists its own entries but enters no deeper folder.
        if(remainingDepth-- <= 0) return;
        File root = new File(dirRoot);
        File[] files = root.listFiles();
        // listFiles gives null for a non-directory or unreadable path; the depth just taken is
        // restored.
        if(files == null) { remainingDepth++; return; }

        //sorts only the entries of the current dir
        if(sortAlpha) Arrays.sort(files, new Comparator() {
                @Override
                public int compare(Object file1, Object file2) {
                    String name1 = ((File)file1).getName().toLowerCase();
                    String name2 = ((File)file2).getName().toLowerCase();
                    return name1.compareTo(name2);
                }
            });

        for (File singleFile : files) {
            if (remainingFiles <= 0) break;
            String fullName = singleFile.getAbsolutePath();
            String parentDir = singleFile.getParent();
            try {
                String name = singleFile.getName();
                // An empty or null filter accepts every name. Otherwise it is a case-insensitive
                // substring test, or with regex the pattern must match the whole name.
                if(filter == null || filter.length() == 0 || (!regex && name.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))) || (regex && name.matches(filter))) {
                    // With noEmpty, a directory is listed only if it has at least one child.
                    if((singleFile.isFile() || !noEmpty || (noEmpty && singleFile.listFiles() != null && singleFile.listFiles().length > 0))) {
                        // Setting both files and folders accepts both kinds, the same as setting
                        // neither.
                        if((onlyDirs && singleFile.isDirectory()) || (onlyFiles && singleFile.isFile()) || (!onlyDirs && !onlyFiles)) {
                            long date = singleFile.lastModified();
                            long size = singleFile.length();
                            boolean isHidden = singleFile.isHidden();
                            JSONObject fileInfo = new JSONObject().put("name", singleFile.getName()).put("isFile", singleFile.isFile()).put("modified", date).put("length", size).put("hidden", isHidden);
                            formedResult.getJSONArray(parentDir).put(fileInfo);

                            // Once the entry budget reaches zero, the walk stops at once.
                            if (--remainingFiles <= 0) return;
                        }
                    }
                }

                // Recursion does not depend on the directory passing the filter, so matching
                // entries inside non-matching folders are still found.
                if(remainingDepth > 0) {
                    if(singleFile.isDirectory()) {
                        formedResult.put(fullName, new JSONArray());
                        collectFiles(singleFile.getAbsolutePath(), filter, onlyFiles, onlyDirs, sortAlpha, regex, noEmpty, formedResult);
                        // With noEmpty, a subfolder that yielded no entries loses its key.
                        if(noEmpty && formedResult.getJSONArray(fullName).length() == 0) formedResult.remove(fullName);
                    }
                }
            } catch(JSONException e) {
                Log.e("Nxt", "Failed list files", e);
            }
        }
        remainingDepth ++;
    }

    public static String listFilesWithOptions(String root, String filter, int depth, int fileCount, String options) throws JSONException {
        options = options.toLowerCase(Locale.ROOT);
        boolean sortAlpha = options.indexOf("alphasort") > -1;
        boolean onlyFiles = options.indexOf("files") > -1;
        boolean onlyDirs = options.indexOf("folders") > -1;
        boolean regex = options.indexOf("regex") > -1;
        // noEmpty is also switched on by files-only mode or by a non-empty filter.
        boolean noEmpty = options.indexOf("noempty") > -1 || (onlyFiles || (filter != null && filter.length() > 0 ));

        // Zero or a negative value means no explicit limit, so the defaults are 100 levels and
        // 1000000 entries.
        remainingDepth = depth > 0 ? depth : 100;
        remainingFiles = fileCount > 0 ? fileCount : 1000000;
        root = AndroidUtils.mapPath(root, IOIOScript.mainDir);
        JSONObject listing = new JSONObject();
        listing.put(root, new JSONArray());
        collectFiles(root, filter, onlyFiles, onlyDirs, sortAlpha, regex, noEmpty, listing);
        if(noEmpty && listing.getJSONArray(root).length() == 0) listing.remove(root);

        return listing.toString();
    }
}
