/*
 * Reads audio albums, artists and tracks from the Android MediaStore provider and returns each
 * result as bracketed text of object literals; it also loads album art bitmaps into an image view.
 * Each query method runs synchronously and opens and closes its own cursor. Each async variant
 * runs the query on a new thread and, if the matching callback name has been set, sends the text
 * callbackName(escapedResult) to the event sink. Internal or external storage is chosen by
 * searching a lowercased argument for "extern". The three callback names are the only state that
 * changes after construction, through their setters.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio;
import android.util.Log;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.ImageViewIF;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

public class MediaStoreBridge implements IBase {

    /**
     * Each name is used when an async query of that kind finishes; while it is null, that kind's
     * result is dropped.
     */
    public String artistCallback;
    public String albumCallback;
    public String mediaCallback;

    public Context context;
    public IEvent eventSink;
    public ContentResolver resolver;

    public MediaStoreBridge(Context context, IEvent eventSink) {
        new Random();
        if (DebugFlags.enabled)
            Log.d("Nxt", "Creating MediaStore object");
        this.context = context;
        this.eventSink = eventSink;
        resolver = context.getContentResolver();
    }

    //
    //  Album Art
    //

    public boolean loadAlbumArt(ImageViewIF image, int mediaId, int albumId, String storageName) throws FileNotFoundException {
        if (albumId < 0 && mediaId < 0) {
            return false;
        }
        // A storage name containing "extern" in any case selects external storage and any other
        // name selects internal; storageName must be non-null.
        String storagePath = (storageName.toLowerCase().indexOf("extern") > -1) ? "external" : "internal";

        if (albumId < 0) {
            Uri uri = Uri.parse("content://media/" + storagePath + "/audio/media/" + mediaId + "/albumart");
            // openFileDescriptor throws FileNotFoundException when the provider has no such art,
            // and that exception reaches the caller.
            ParcelFileDescriptor pfd = context.getContentResolver()
                    .openFileDescriptor(uri, "r");

            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                // The bitmap is fully decoded before the descriptor is closed on the next line.
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd);
                closeQuietly(pfd);
                // With no image view, the decoded bitmap is discarded and the method falls through
                // to false.
                if (image != null) {
                    image.setBitmap(bitmap);
                    return true;
                }
            }
        }
        else {
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/" + storagePath + "/audio/albumart"), albumId);

            ParcelFileDescriptor pfd = context.getContentResolver()
                    .openFileDescriptor(uri, "r");

            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd);
                closeQuietly(pfd);
                if (image != null) {
                    image.setBitmap(bitmap);
                    return true;
                }
            }
        }

        return false;
    }

    private static void closeQuietly(ParcelFileDescriptor pfd) {
        try {
            pfd.close();
        } catch (IOException ignored) {
        }
    }

    //
    //  Media Album
    //

    public void queryAlbumsAsync(final String      selection,
                                 final String      orderBy,
                                 final String      where) {
        // The query runs off the calling thread. An exception is only logged, and in that case no
        // callback is sent.
        new Thread(new Runnable() {
            public void run() {
                try {
                    String result = queryAlbums(selection, orderBy, where);
                    // The callback name is read only after the query returns, and the whole result
                    // text is escaped once more to become the call's argument.
                    if (albumCallback != null) {
                        eventSink.OnEvent(albumCallback + "(" +  ByteCodec.escape(result) + ")");
                    }
                }
                catch (Exception ex) {
                    Log.e("Nxt","Error querying Albums: " + ex);
                }
            }
        }).start();
    }

    public String queryAlbums(String     selection,
                               String     orderBy,
                               String     where) {
        Uri contentUri = Audio.Albums.INTERNAL_CONTENT_URI;
        // where only chooses the table, not which rows are returned, and must be non-null;
        // "External", for example, picks the external albums table. Rows are filtered by
        // selection.
        String where_ = where.toLowerCase();

        if (where_.indexOf("extern") > -1)
            contentUri = Audio.Albums.EXTERNAL_CONTENT_URI;

        if (DebugFlags.enabled)
            Log.i("Nxt", StringUtils.newBuilder("Querying albums: ").append(contentUri.toString()).toString());

        // A null projection returns every column, and selection is passed raw with no bound
        // arguments.
        Cursor cursor = resolver.query(
                contentUri, // Uri
                null,       // Projection
                selection,  // Selection
                null,       // Selection args
                orderBy     // Sort order
        );
        // A null cursor gives "[]", the same text as an empty result.
        if (cursor == null)
        {
            if (DebugFlags.enabled)
                Log.d("Nxt", "Failed to retrieve albums: cursor is null :-(");
            return "[]";
        }
        try {
        // An empty result also gives "[]". This branch logs an error even when debug logging is
        // off, and the finally block still closes the cursor.
        if (!cursor.moveToFirst())
        {
            Log.e("Nxt", "Failed to move cursor to first row (no query results).");
            return "[]";
        }

        // Column indexes are looked up once and reused for every row.
        int albumId = cursor.getColumnIndex(Audio.Albums._ID);
        int albumName = cursor.getColumnIndex(Audio.Albums.ALBUM);
        int artist = cursor.getColumnIndex(Audio.Albums.ARTIST);
        int numSongs = cursor.getColumnIndex(Audio.Albums.NUMBER_OF_SONGS);
        int firstYear = cursor.getColumnIndex(Audio.Albums.FIRST_YEAR);
        int lastYear = cursor.getColumnIndex(Audio.Albums.LAST_YEAR);
        int albumArt = cursor.getColumnIndex(Audio.Albums.ALBUM_ART);



        String outputJson = "";
        if (DebugFlags.enabled)
            Log.i("Nxt", "Listing albums...");
        do
        {
            // A comma goes before every entry except the first, giving [{...},{...}].
            if (outputJson.length() > 0)
            {
                outputJson = StringUtils.concat(outputJson, ",");
            }
            // Each row becomes an object literal with unquoted keys. id is written raw, and
            // numSongs is escaped but left unquoted; the other values are escaped and placed in
            // quotes, as in {id:4,album:"…",artist:"…",numSongs:10,firstYear:"…",...}.
            outputJson = StringUtils.concatBuilder(outputJson, "{id:")
                    .append(cursor.getString(albumId))
                    .append(",album:\"")
                    .append(ByteCodec.escape(cursor.getString(albumName)))
                    .append("\",artist:\"")
                    .append(ByteCodec.escape(cursor.getString(artist)))
                    .append("\",numSongs:")
                    .append(ByteCodec.escape(cursor.getString(numSongs)))
                    .append(",firstYear:\"")
                    .append(ByteCodec.escape(cursor.getString(firstYear)))
                    .append("\",lastYear:\"")
                    .append(ByteCodec.escape(cursor.getString(lastYear)))
                    .append("\",albumArt:\"")
                    .append(ByteCodec.escape(cursor.getString(albumArt)))
                    .append("\"}").toString();
        } while (cursor.moveToNext());
        if (DebugFlags.enabled)
            Log.i("Nxt", "Done querying albums.");

        return StringUtils.concatThree("[",outputJson,"]");
        } finally {
            cursor.close();
        }
    }

    //
    //  Media Artist
    //
    public void queryArtistsAsync(final String      selection,
                                  final String      orderBy,
                                  final String      where) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String result = queryArtists(selection, orderBy, where);
                    if (artistCallback != null) {
                        eventSink.OnEvent(artistCallback + "(" +  ByteCodec.escape(result) + ")");
                    }
                }
                catch (Exception ex) {
                    Log.e("Nxt","Error querying Artists: " + ex);
                }
            }
        }).start();
    }

    public String queryArtists(String     selection,
                              String     orderBy,
                              String     where) {
        // Table choice, null-cursor handling and empty-result handling match queryAlbums.
        Uri contentUri = Audio.Artists.INTERNAL_CONTENT_URI;
        String where_ = where.toLowerCase();

        if (where_.indexOf("extern") > -1)
            contentUri = Audio.Artists.EXTERNAL_CONTENT_URI;

        if (DebugFlags.enabled)
            Log.i("Nxt", StringUtils.newBuilder("Querying artists: ").append(contentUri.toString()).toString());

        Cursor cursor = resolver.query(
                contentUri, // Uri
                null,       // Projection
                selection,  // Selection
                null,       // Selection args
                orderBy     // Sort order
        );
        if (cursor == null)
        {
            if (DebugFlags.enabled)
                Log.d("Nxt", "Failed to retrieve artists: cursor is null :-(");
            return "[]";
        }
        try {
        if (!cursor.moveToFirst())
        {
            Log.e("Nxt", "Failed to move cursor to first row (no query results).");
            return "[]";
        }

        int artistId = cursor.getColumnIndex(Audio.Artists._ID);
        int artistName = cursor.getColumnIndex(Audio.Artists.ARTIST);
        int albums = cursor.getColumnIndex(Audio.Artists.NUMBER_OF_ALBUMS);
        int tracks = cursor.getColumnIndex(Audio.Artists.NUMBER_OF_TRACKS);



        String outputJson = "";
        if (DebugFlags.enabled)
            Log.i("Nxt", "Listing artists...");
        do
        {
            if (outputJson.length() > 0)
            {
                outputJson = StringUtils.concat(outputJson, ",");
            }
            // Artist entries leave id, numAlbums and numTracks unquoted, as in
            // {id:3,artist:"…",numAlbums:2,numTracks:15}.
            outputJson = StringUtils.concatBuilder(outputJson, "{id:")
                    .append(cursor.getString(artistId))
                    .append(",artist:\"")
                    .append(ByteCodec.escape(cursor.getString(artistName)))
                    .append("\",numAlbums:")
                    .append(ByteCodec.escape(cursor.getString(albums)))
                    .append(",numTracks:")
                    .append(ByteCodec.escape(cursor.getString(tracks)))
                    .append("}").toString();
        } while (cursor.moveToNext());
        if (DebugFlags.enabled)
            Log.i("Nxt", "Done querying artists.");

        return StringUtils.concatThree("[",outputJson,"]");
        } finally {
            cursor.close();
        }
    }

    //
    //  Media
    //
    public void queryMediaAsync(final String      selection,
                                final String      orderBy,
                                final String      where) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String result = queryMedia(selection, orderBy, where);
                    if (mediaCallback != null) {
                        eventSink.OnEvent(mediaCallback + "(" +  ByteCodec.escape(result) + ")");
                    }
                }
                catch (Exception ex) {
                    Log.e("Nxt","Error querying Media: " + ex);
                }
            }
        }).start();
    }

    public String queryMedia(String     selection,
                             String     orderBy,
                             String     where) {
        // As with the other queries, where only picks the internal or external tracks table.
        Uri contentUri = Audio.Media.INTERNAL_CONTENT_URI;
        String where_ = where.toLowerCase();

        if (where_.indexOf("extern") > -1)
            contentUri = Audio.Media.EXTERNAL_CONTENT_URI;

        if (DebugFlags.enabled)
            Log.i("Nxt", "Querying media...");
        if (DebugFlags.enabled)
            Log.i("Nxt", StringUtils.newBuilder("URI: ").append(contentUri.toString()).toString());

        Cursor cursor = resolver.query(
                contentUri, // Uri
                null,       // Projection
                selection,  // Selection
                null,       // Selection args
                orderBy     // Sort order
        );
        if (DebugFlags.enabled)
            Log.i("Nxt", StringUtils.newBuilder("Query finished. ").append((cursor==null) ? "Returned NULL." : "Returned a cursor.").toString());

        if (cursor == null)
        {
            if (DebugFlags.enabled)
                Log.d("Nxt", "Failed to retrieve music: cursor is null :-(");
            return "[]";
        }
        try {
        if (!cursor.moveToFirst())
        {
            Log.e("Nxt", "Failed to move cursor to first row (no query results).");
            return "[]";
        }

        if (DebugFlags.enabled)
            Log.i("Nxt", "Listing...");

        int id = cursor.getColumnIndex(Audio.Media._ID);
        int title= cursor.getColumnIndex(Audio.Media.TITLE);
        int albumId = cursor.getColumnIndex(Audio.Media.ALBUM_ID);
        int album = cursor.getColumnIndex(Audio.Media.ALBUM);
        int artistId = cursor.getColumnIndex(Audio.Media.ARTIST_ID);
        int artist = cursor.getColumnIndex(Audio.Media.ARTIST);
        int duration = cursor.getColumnIndex(Audio.Media.DURATION);
        int size = cursor.getColumnIndex(Audio.Media.SIZE);

        String outputJson = "";
        do
        {
            if (outputJson.length() > 0)
            {
                outputJson = StringUtils.concat(outputJson, ",");
            }
            outputJson = StringUtils.concatBuilder(outputJson,"{id:")
                .   append(cursor.getString(id))
                .append(",title:\"")
                .append(ByteCodec.escape(cursor.getString(title)))
                .append("\",albumId:\"")
                .append(ByteCodec.escape(cursor.getString(albumId)))
                .append("\",album:\"")
                .append(ByteCodec.escape(cursor.getString(album)))
                .append("\",artistId:\"")
                .append(ByteCodec.escape(cursor.getString(artistId)))
                .append("\",artist:\"")
                .append(ByteCodec.escape(cursor.getString(artist)))
                .append("\",duration:\"")
                .append(ByteCodec.escape(cursor.getString(duration)))
                .append("\",size:\"")
                .append(ByteCodec.escape(cursor.getString(size)))
                .append("\",uri:\"")
                .append(Uri.withAppendedPath(contentUri, cursor.getString(id)))
                .append("\"}").toString();
        } while (cursor.moveToNext());

        if (DebugFlags.enabled)
            Log.i("Nxt", "Done querying media.");
        return StringUtils.concatThree("[",outputJson,"]");
        } finally {
            cursor.close();
        }
    }

    @Override
    public void SetId(String id) {
        return;    }

    public void setArtistCallback(String artistCallback) {
        this.artistCallback = artistCallback;
    }

    public void setAlbumCallback(String albumCallback) {
        this.albumCallback = albumCallback;
    }

    public void setMediaCallback(String mediaCallback) {
        this.mediaCallback = mediaCallback;
    }
}
