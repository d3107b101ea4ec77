/*
 * Speaks text by asking a cloud text-to-speech host for an MP3 URL and playing it with one shared
 * MediaPlayer. tts and bleTTS build a signed JSON request and send it asynchronously with OkHttp.
 * They parse the reply with Gson and hand the URL to playTTS, which schedules playback on the
 * Handler made in init. bleTTS also records which alerts each device has already announced and
 * caches each downloaded MP3 on external storage. init must run once before any other call, since
 * it creates the client, parser, handler, player and map.
 */
package com.renvoro.moxibustion.tts;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.angcyo.okdownload.FDown;
import com.angcyo.uiview.less.utils.Root;
import com.angcyo.uiview.less.utils.utilcode.utils.FileUtils;
import com.angcyo.uiview.less.utils.utilcode.utils.MD5;
import com.renvoro.moxibustion.main.ble.BleNotification;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CloudTTS implements MediaPlayer.OnCompletionListener {
    private TTSPlayListener ttsPlayListener;
    public  final static String TTS_LOW_ELECTRICITY = "TTS_LOW_ELECTRICITY";
    public  final static String TTS_DEVICE_CLOSE = "TTS_DEVICE_CLOSE";
    public  final static String TTS_BLE_DISCONNECT = "TTS_BLE_DISCONNECT";
    public  final static String TTS_NOTICE_SEARCH_FAIL = "TTS_NOTICE_SEARCH_FAIL";
    public  final static String TTS_TYPE_HIGH_TEMPERATURE= "TTS_TYPE_HIGH_TEMPERATURE";
    private  final static String DEFAULT_TTS_DIR = "tts";
    public  final static String TTS_REQUEST_URL = "https://api.tgenie.cn/api/v1/ba/tts";
    /**
     * Set by tts, and cleared when onCompletion reports to the listener (also reached on playback
     * errors) or by stopTTS; bleTTS leaves it unchanged.
     */
    private boolean needNotifyComplet = false;


    public  static final long PRODUCT_ID = 0L; // placeholder
    public   static final String PUBLIC_KEY = "YOUR_PUBLIC_KEY";
    public   static final String SIGNSTR = "YOUR_SIGN_STRING";
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";

    private OkHttpClient okHttpClient;
    private Gson gson;


    private Call call;
    private RequestBody requestBody;
    private Handler handler;
    private MediaPlayer mediaPlayer;
    /**
     * Keys are the alert type joined directly to the device name; values are Boolean flags saying
     * whether that alert was announced.
     */
    private Map<String,Object>ttsMap;

    private CloudTTS(){
    }

    public void setTtsPlayListener(TTSPlayListener playListener){
        this.ttsPlayListener = playListener;
    }

    public static CloudTTS getInstance(){
        return CloudTTS.Holder.instance;
    }

    public void init(){
        okHttpClient = new OkHttpClient();
        gson = new Gson();
        // Binds the handler to the calling thread's looper, so init must run on a thread that has
        // one; every playback then runs on that thread.
        handler = new Handler(Looper.myLooper());
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        ttsMap = new LinkedHashMap<String,Object>();
    }

    /**
     * Only this call's playback reports its end, and a later tts call overwrites the flag. A
     * failed request, or a reply without a result, plays nothing and never reaches the listener.
     */
    public void tts(String text,boolean notifyComplet){
        call = okHttpClient.newCall(getTTSRequest(text));
        needNotifyComplet = notifyComplet;
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result  = response.body().string();
                TTSResponse ttsResponse = getTTSResponse(response,result);
                Log.d("lxh","-----result:" + result + "---tts:");
                if(ttsResponse!=null && ttsResponse.result!=null){
                    playTTS(ttsResponse.result.tts.url);
                }
            }
        });
    }

    private Request getTTSRequest(String text){
        // Every request asks for type "url" with a fixed voice id and the product id.
        TTSRequest ttsRequest = new TTSRequest("url",text,PRODUCT_ID,"gqlanf");;
        String json = gson.toJson(ttsRequest);
        requestBody = RequestBody.create(MediaType.parse("application/json"), json);
        return  new Request.Builder().url(TTS_REQUEST_URL).post(requestBody)
                .addHeader("Content-Type","application/json")
                .addHeader("Authorization",PUBLIC_KEY)
                .addHeader("sign",signParam()).build();
    }

    /**
     * The host's answer, or null when it answered an error status or a body that is not JSON.
     */
    private TTSResponse getTTSResponse(Response response,String result){
        try {
            return response.isSuccessful() ? gson.fromJson(result,new TypeToken<TTSResponse>(){}.getType()) : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * 蓝牙连接时通知
     * @param text
     * @param ttsType TTS_LOW_ELECTRICITY TTS_DEVICE_CLOSE TTS_BLE_DISCONNECT
     * @param deviceName
     */
    public void bleTTS(String text,String ttsType,String deviceName){
        // Alert types are matched by identity against the constants above, so callers must pass
        // those constants rather than equal strings.
        boolean isNotified = isNotified(ttsType,deviceName);
        // Low-power and device-closed alerts are spoken once per device until the map is cleared;
        // other types repeat each time.
        if((ttsType == TTS_LOW_ELECTRICITY || ttsType == TTS_DEVICE_CLOSE) && isNotified){
            return;
        }
        if(ttsType == TTS_LOW_ELECTRICITY){
            BleNotification.getInstance().notify("设备电量不足",text);
        }
        // A disconnect clears every device's flags, so after a reconnect all alerts can sound
        // again.
        if(ttsType == TTS_BLE_DISCONNECT){
            setNotified(TTS_LOW_ELECTRICITY,deviceName,false);
            clearNotify();
        }
        setNotified(ttsType,deviceName,true);

        // A file cached by an earlier download is played directly, skipping the network.
        if(isExistsTTS(ttsType,deviceName)){
            playTTS(getTTSPath(ttsType,deviceName));
            return;
        }
        call = okHttpClient.newCall(getTTSRequest(text));
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result  = response.body().string();
                Log.w("lxh","---tts result:" + result );
                TTSResponse ttsResponse = getTTSResponse(response,result);
                if(ttsResponse!=null && ttsResponse.result!=null){
                    playTTS(ttsResponse.result.tts.url);
                    //保存mp3
                    downloadTTS(ttsType,deviceName,ttsResponse.result.tts.url);
                }
            }
        });
    }

    private String signParam(){
        // Only the keys are used: TreeMap sorts them, so they join to "dialogttstype", and the
        // empty values play no part.
        TreeMap<String, String> treeMap = new TreeMap<String, String>() {{
            put("type", "");
            put("tts", "");
            put("dialog", "");
        }};

        String signParams = "";
        // Streams need API 24; older devices send the fixed SIGNSTR instead of the MD5 of
        // SECRET_KEY plus the joined keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            signParams = treeMap.keySet().stream().collect(Collectors.joining());
            return MD5.getMD5(SECRET_KEY.concat(signParams).getBytes());
        } else {
            return SIGNSTR;
        }
    }

    private void playTTS(String url){
        // If a clip is still playing, the new one waits 4000 ms, otherwise about 1 ms; the reset
        // then cuts off anything still playing at that point.
        int delay = mediaPlayer.isPlaying()? 4000 : 1;
        handler.postDelayed(new  Runnable(){
            @Override
            public void run() {
                try {
                    mediaPlayer.reset();
                    // Takes either a remote URL from the host or the path of a cached local file.
                    mediaPlayer.setDataSource(url);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any error the player is reset and the listener is notified as if playback
                    // had ended.
                    onCompletion(mediaPlayer);
                }
            }
        }, delay);

    }

    public void clearNotify(){
        ttsMap.clear();
    }

    private void setNotified(String ttsType,String deviceName,boolean isNotified){
        ttsMap.put(ttsType+deviceName,isNotified);
    }

    public boolean isNotified(String ttsType,String deviceName){
        if(ttsMap.get(ttsType+deviceName)==null){
            return false;
        }
        // A missing key counts as not announced; the cast unboxes the stored Boolean.
        return (boolean) ttsMap.get(ttsType+deviceName);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mediaPlayer.reset();
        if(ttsPlayListener!= null && needNotifyComplet){
            ttsPlayListener.onPlayEnd();
            needNotifyComplet = false;
        }
    }

    private boolean isExistsTTS(String ttsType,String deviceName){
        String APP_TTS_PATH = Root.getAppExternalFolder(DEFAULT_TTS_DIR);
        // For example, type TTS_DEVICE_CLOSE and device "A1" give tts/TTS_DEVICE_CLOSEA1.mp3 under
        // the app's external folder.
        String path = APP_TTS_PATH + File.separator + ttsType + deviceName +".mp3";
        return FileUtils.isFileExists(path);

    }

    private String getTTSPath(String ttsType,String deviceName){
        String path = Root.getAppExternalFolder(DEFAULT_TTS_DIR);
        return path + File.separator + ttsType + deviceName +".mp3";
    }

    private void downloadTTS(String ttsType,String deviceName,String url){
        String PATH = Root.getAppExternalFolder(DEFAULT_TTS_DIR);
        String filePath = PATH + File.separator +ttsType + deviceName + ".mp3";
        FDown.down(url,filePath,new FDown.FDownListener());

    }

    public void stopTTS(){
        // Does nothing while idle, so a clip already posted to the handler with a delay still
        // plays.
        if(mediaPlayer!= null && mediaPlayer.isPlaying()){
            mediaPlayer.stop();
            mediaPlayer.reset();
            needNotifyComplet = false;
        }
    }

    private static class Holder{
        /**
         * Built once, when Holder is first loaded on the first getInstance call.
         */
        static CloudTTS instance = new CloudTTS();
    }


}
