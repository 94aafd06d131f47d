/*
 * Lets an Android MediaController drive cast playback. Play, pause, seek, position, duration and
 * playing state are forwarded to CastActivity's static methods, and positions are narrowed to int
 * with a plain cast. The other answers are fixed: buffer at 100 percent, pause and seeking in both
 * directions always allowed, and audio session 0.
 */
package com.bravazo.picfolio;

import android.widget.MediaController;

public class CastMediaPlayer implements MediaController.MediaPlayerControl {
    
    CastActivity mActivity;
    
    public CastMediaPlayer(CastActivity activity) {
        mActivity = activity;
    }
    
    @Override
    public void start() {
        CastActivity.castPlay();
    }

    @Override
    public void pause() {
        CastActivity.castPause();
    }

    @Override
    public int getDuration() {
        return (int)CastActivity.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return (int)CastActivity.getStreamPosition();
    }

    @Override
    public void seekTo(int pos) {
        CastActivity.seek(pos);
    }

    @Override
    public boolean isPlaying() {
        return CastActivity.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 100;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

}
