// Stand-in for the Baidu speech engine (com.renvoro.baidu_voice; no recogniser here): the words it "hears" come from a setting.
package com.renvoro.baidu_voice.asr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renvoro.baidu_voice.listener.BaiduAsrListener;
import com.renvoro.baidu_voice.result.AsrResultParams;
import com.renvoro.baidu_voice.result.ResultNlu;
import com.renvoro.baidu_voice.result.UnitResult;
import com.renvoro.baidu_voice.result.UnitResult.UnitResponseBean.ResponseBean;

import java.util.ArrayList;
import java.util.List;

/**
 * One round per {@link #startAsr()}: the words of System property {@code baidu_voice.heard} arrive as a partial
 * result (after 300 ms), then the final result and the understanding result (600 ms), then onExist (650 ms), all on
 * the main thread. The understanding holds the words as one lexical item of type {@code baidu_voice.type}
 * (default {@code user_symptom}); an empty setting hears nothing: no partial, an empty final text and an
 * understanding with no lexical items.
 */
public final class BaiduAsrManager {
    private static final String TAG = "BaiduAsr";
    private static final BaiduAsrManager INSTANCE = new BaiduAsrManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object round = new Object();
    private BaiduAsrListener listener;
    private boolean listening;

    private BaiduAsrManager() {
    }

    public static BaiduAsrManager instance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Log.i(TAG, "speech stand-in ready");
    }

    /** The offline engine is held from load to unload (nothing to load here; the state is kept). */
    private boolean offlineEngineLoaded;

    public void loadOfflineEngine() {
        offlineEngineLoaded = true;
    }

    public void unloadOfflineEngine() {
        offlineEngineLoaded = false;
    }

    public boolean isOfflineEngineLoaded() {
        return offlineEngineLoaded;
    }

    public void setBaiduAsrListener(BaiduAsrListener listener) {
        this.listener = listener;
    }

    public void startAsr() {
        handler.removeCallbacksAndMessages(round);
        listening = true;
        final String heard = System.getProperty("baidu_voice.heard", "").trim();
        final String type = System.getProperty("baidu_voice.type", "user_symptom");
        Log.i(TAG, "listening; hears \"" + heard + "\"");
        long now = SystemClock.uptimeMillis();
        if (!heard.isEmpty()) {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPartial(new AsrResultParams(heard));
                    }
                }
            }, round, now + 300);
        }
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAsrFinish(new ResultNlu.ResultsBean.ObjectBean(heard));
                    listener.onUnitFinish(understand(heard, type));
                }
            }
        }, round, now + 600);
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                listening = false;
                if (listener != null) {
                    listener.onExist();
                }
            }
        }, round, now + 650);
    }

    private static List<UnitResult.UnitResponseBean> understand(String heard, String type) {
        ResponseBean response = new ResponseBean();
        response.schema = new ResponseBean.SchemaBean();
        response.schema.intent = heard.isEmpty() ? "" : "search";
        response.qu_res = new ResponseBean.QuResBean();
        if (!heard.isEmpty()) {
            ResponseBean.QuResBean.LexicalAnalysisBean item = new ResponseBean.QuResBean.LexicalAnalysisBean();
            item.term = heard;
            item.type = type;
            response.qu_res.lexical_analysis.add(item);
        }
        UnitResult.UnitResponseBean bean = new UnitResult.UnitResponseBean();
        bean.response = response;
        List<UnitResult.UnitResponseBean> list = new ArrayList<>();
        list.add(bean);
        return list;
    }

    /** Stops listening: the round ends without results (onExist). */
    public void stopAsr() {
        handler.removeCallbacksAndMessages(round);
        if (listening) {
            listening = false;
            if (listener != null) {
                listener.onExist();
            }
        }
    }

    /** Cancels the round without any callback. */
    public void cancelAsr() {
        handler.removeCallbacksAndMessages(round);
        listening = false;
    }
}
