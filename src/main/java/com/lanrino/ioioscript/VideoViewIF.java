package com.lanrino.ioioscript;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import java.util.Locale;

import unnamed.AndroidUtils;

/**
 * Video player. A file of the app's folder or a stream URL is played; ready, completion and
 * error are sent to script callbacks by name.
 */
public class VideoViewIF extends VideoView implements IBase, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public IOIOScript script;
	public String elementId;
	public String options;
	public String readyAction,completeAction,errorAction;

	public VideoViewIF(Context context,IOIOScript script_,String options_)
	{
		super(context);
		script=script_;
		options=options_.toLowerCase(Locale.ROOT);
		setOnPreparedListener(this);
		setOnCompletionListener(this);
		setOnErrorListener(this);
	}

	@Override
	public void SetId(String id)
	{
		elementId=id;
	}

	/** Loads a file (mapped to the app's folder) or an http/https/rtsp URL. */
	public void setFile(String file)
	{
		String lower=file.toLowerCase(Locale.ROOT);
		if (lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("rtsp:"))
			setVideoURI(Uri.parse(file));
		else
			setVideoPath(AndroidUtils.mapPath(file,IOIOScript.mainDir));
	}

	public void play()
	{
		start();
	}

	public void stop()
	{
		stopPlayback();
	}

	/** Playing position in seconds. */
	public float getPosition()
	{
		return getCurrentPosition()/1000.0f;
	}

	/** Length of the loaded video in seconds (0 until it is ready). */
	public float getLength()
	{
		return Math.max(0,getDuration())/1000.0f;
	}

	public void setOnReady(String function)
	{
		readyAction=function;
	}

	public void setOnComplete(String function)
	{
		completeAction=function;
	}

	public void setOnError(String function)
	{
		errorAction=function;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (readyAction!=null)
			script.callObject(elementId,readyAction,"",0);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (completeAction!=null)
			script.callObject(elementId,completeAction,"",0);
	}

	/** Reports the error to the script; returns true so VideoView shows no dialog of its own. */
	@Override
	public boolean onError(MediaPlayer mp,int what,int extra)
	{
		if (errorAction==null)
			return false;
		script.callObject(elementId,errorAction,"\\\"error "+what+","+extra+"\\\"",0);
		return true;
	}
}
