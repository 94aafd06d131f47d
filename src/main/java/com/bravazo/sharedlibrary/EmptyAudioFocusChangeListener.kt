package com.bravazo.sharedlibrary

import android.media.AudioManager

/** Holds audio focus without reacting to focus changes. */
class EmptyAudioFocusChangeListener : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
    }
}
