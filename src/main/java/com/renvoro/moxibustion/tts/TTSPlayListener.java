/*
 * Callback that CloudTTS fires when a playback started by tts with notification ends or fails.
 */
package com.renvoro.moxibustion.tts;

public interface TTSPlayListener {
    void onPlayEnd();
}
