/*
 * Media player driven by scripts. setSource resolves a path or URI, loads it and starts
 * asynchronous preparation. The player listens to its own prepared, completion and seek callbacks
 * and forwards each one to eventHandler under the event name set for it, tagged with playerId; no
 * event is sent when no name is set. The prepared flag goes false on every setSource and true in
 * onPrepared, and the seconds-based helpers convert to and from MediaPlayer's milliseconds.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.IOIOScript;

public final class ScriptMediaPlayer extends MediaPlayer implements IBase, MediaPlayer.OnCompletionListener,
MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnPreparedListener {

    public String playerId;
    public IEvent eventHandler;
    public String completionEvent, preparedEvent, seekEvent;
    public boolean prepared = false;
    public Context context;


    /**
     * True only from onPrepared until the next setSource call.
     */
    public boolean isPrepared() {
        return prepared;
    }

    public void setStereoVolume(float leftVolume, float rightVolume) {
        this.setVolume(leftVolume, rightVolume);
    }


    public boolean isActive() {
        return this.isPlaying();
    }


    public float getDurationSeconds() {
        // Converts milliseconds to seconds, e.g. 2500 becomes 2.5.
        return this.getDuration() / 1000f;
    }

    public float getPositionSeconds() {
        return this.getCurrentPosition() / 1000f;
    }

    public ScriptMediaPlayer(Context context, IEvent eventHandler) {
        super();
        this.context = context;
        this.eventHandler = eventHandler;
        // Registering itself routes all three callbacks through the overrides below.
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnSeekCompleteListener(this);
    }

    @Override
    public void SetId(String id) {
        this.playerId = id;
    }

    public void setTag(String tag) {

    }

    public void setSource(String file, String fileName) throws Exception {
        // Cleared before reset, so isPrepared reads false until the new source finishes preparing.
        prepared = false;
        this.reset();
    // Only reports the problem through OnError; loading still goes on.
    if (file.toLowerCase().contains(".wav") && !file.startsWith("/") && !file.contains(":")) 
        this.eventHandler.OnError(".wav files cannot be played from APK assets, use .mp3 or .ogg");
    // Local paths are mapped against IOIOScript.mainDir before the prefix checks below.
    if (!file.startsWith("content:") && !file.startsWith("http") && !file.startsWith("rtsp"))
        file = AndroidUtils.mapPath(file, IOIOScript.mainDir);
    // The text after "/res/" names a raw resource, e.g. "/res/beep" looks up "beep".
    if (file.toLowerCase().startsWith("/res/")) {
        int resId = AndroidUtils.getResourceId(this.context, file.substring(5));
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
        this.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
    } else if (file.toLowerCase().startsWith("/sys/")) {
      // Opens the remainder after "/sys/" from the APK assets.
      AssetFileDescriptor afd = context.getAssets().openFd(file.substring(5));
      this.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      afd.close();
    } else if (file.toLowerCase().startsWith("/assets/")) {
      // Spaces anywhere in the path become underscores before the 8-character "/assets/" prefix is
      // cut, e.g. "/assets/my song.mp3" opens "my_song.mp3".
      file = file.replace(" ", "_");
      AssetFileDescriptor afd = context.getAssets().openFd(file.substring(8));
      this.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      afd.close();
    } else if (file.toLowerCase().startsWith("/android_asset/")) {
      file = file.replace(" ", "_");
      // 15 is the length of "/android_asset/".
      AssetFileDescriptor afd = context.getAssets().openFd(file.substring(15));
      this.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());    
      afd.close();
    } else if (file.toLowerCase().startsWith("content:") 
              || file.toLowerCase().startsWith("http") 
              || file.toLowerCase().startsWith("rtsp")) {
      // Content, HTTP and RTSP addresses go to the player as a Uri.
      this.setDataSource(context, Uri.parse(file));
    } else {
      // Plain files must match the case of fileName; a mismatch throws before any data source is
      // set.
      if (!AndroidUtils.checkFileNameCase(context, file, fileName)) {
        if (DebugFlags.enabled)
          Log.d("Nxt", "File name mismatch " + file);
        throw new Exception("File name mismatch! File names are case sensitive - " + file);
      }
      this.setDataSource(file);
    }

        // Returns at once; onPrepared later sets prepared and fires the prepared event.
        this.prepareAsync();
    }

    public void setLoopEnabled(boolean looping) {
        this.setLooping(looping);
    }

    public boolean isLoopEnabled() {
        return this.isLooping();
    }

    public void setCompletionEvent(String completionEventHandler) {
        completionEvent = completionEventHandler;
    }

    public void setPreparedEvent(String preparedEventHandler) {
        preparedEvent = preparedEventHandler;
    }

    public void setSeekEvent(String seekEventHandler) {
        seekEvent = seekEventHandler;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (completionEvent != null) {
            eventHandler.OnEvent(playerId, completionEvent, "");
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (this.preparedEvent != null) {
            eventHandler.OnEvent(playerId, this.preparedEvent, "");
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (this.seekEvent != null) {
            eventHandler.OnEvent(playerId, this.seekEvent, "");
        }
    }

    public void seekToSeconds(float seconds) {
        // Converts seconds to milliseconds, truncated: 1.2345 becomes 1234.
        this.seekTo((int) (seconds * 1000));
    }
    
    public void playFrom(float seconds) {
        try {
            // A value of -1 or lower skips the seek and plays from the current position.
            if (seconds > -1)
              this.seekTo((int) (seconds * 1000));
            this.start();
          } catch (Exception e) {
            // Failures of seek or start are reported through OnError instead of being thrown.
            eventHandler.OnError("Play failed: " + e.toString());
          }     
    }      

  public void pausePlayback() {
    this.pause();   

  }

  public void pauseAndRewind() {
    // Acts only while playing; a paused player keeps its position.
    if (this.isPlaying()) {
        this.pause();
        this.seekTo(0);    }
  }

  public void releasePlayer() {
    this.release();
  }
}
