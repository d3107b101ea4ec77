/*
 * Gson target for the host's reply; CloudTTS reads only result.tts.url, after checking result for
 * null.
 */
package com.renvoro.moxibustion.tts;

public class TTSResponse {

    public int status;
    public Result result;


    public class Result {
        public Context context;
        public TTS tts;
        public String answer;

        class Context{
            public String recordId;
            public String session;
        }

        class TTS{
            public String tts;
            public String url;
        }

    }
}
