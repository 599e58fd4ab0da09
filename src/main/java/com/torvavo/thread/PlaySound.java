/*
 * Plays one sound on its own thread using the MediaPlayer held in Tcpservice.mPlayer: under
 * Tcpservice.soundObj it stops and releases any current player, creates a new one from the file or
 * the resource id, and starts it with the chosen looping mode.
 */
package com.torvavo.thread;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.torvavo.apk.Tcpservice;

import java.io.File;

/**
 * 播放聲音
 *
 */
public class PlaySound extends Thread {
	int intID = -1;
	Context context = null;
	boolean blnLooping = false;
	File file = null;
	public PlaySound(Context context,int id,File music){
		intID = id;
		this.context = context;
		file = music;
		if(file != null){
			Tcpservice.LogE("Sound File", String.valueOf(file.exists()));
		}
	}
	public void SetLooping(boolean blnSet){
		this.blnLooping = blnSet;
	}
	public void run(){
		synchronized (Tcpservice.soundObj) {
			try{
				// Holding soundObj across release and creation keeps two PlaySound threads from
				// replacing the shared player at the same time.
				Thread.sleep(200);
				if(Tcpservice.mPlayer != null){
					if(Tcpservice.mPlayer.isPlaying()){
						Tcpservice.mPlayer.stop();
					}
					Tcpservice.mPlayer.release();
					Tcpservice.mPlayer = null;
				}
			}catch(Exception e){}
			try {
				// An existing file wins over the resource id, and -1 means no resource. If
				// creation throws or fails, the resource is tried instead.
				if(file != null && file.exists()){
					Uri uri = Uri.parse(file.getAbsolutePath());
					Tcpservice.mPlayer = MediaPlayer.create(context, uri);
					if(Tcpservice.mPlayer == null && intID != -1){
						Tcpservice.mPlayer = MediaPlayer.create(context, intID);
					}
				}
				else if(intID != -1){
					Tcpservice.mPlayer = MediaPlayer.create(context, intID);
				}
			} catch (Exception e) {
				if(intID != -1){
					Tcpservice.mPlayer = MediaPlayer.create(context, intID);
				}
				Tcpservice.LogE("Sound exception", e.getMessage());
			}
			// If no player could be created, the null player throws here and the exception is
			// swallowed, so nothing plays.
			try {
				Tcpservice.mPlayer.setLooping(this.blnLooping);
				Tcpservice.mPlayer.start();
			} catch (Exception e) {}
		}
	}
}
