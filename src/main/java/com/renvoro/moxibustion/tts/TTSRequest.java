/*
 * Body of the speech request; Gson turns it into JSON with a type, a dialog holding the product
 * id, and a tts block with text, voice id and volume.
 */
package com.renvoro.moxibustion.tts;

public class TTSRequest{
    public String type;
    public Dialog dialog;
    public  TTS tts;
    public TTSRequest(String type,String text,long productId,String voiceId){
        this.type = type;
        tts = new TTS();
        tts.text = text;
        tts.voiceId = voiceId;
        tts.volume = 100;

        dialog= new Dialog();
        dialog.productId = productId;

    }

    public  class TTS {
        public String text;
        public String voiceId;
        public int volume = 100;
    }

    public class Dialog{
        public long productId;
    }


}
