// Stand-in for the speech engine's partial result (com.renvoro.baidu_voice, the product's ASR module, not here).
package com.renvoro.baidu_voice.result;

public class AsrResultParams {
    /** The text heard so far. */
    public String best_result;

    public AsrResultParams(String bestResult) {
        this.best_result = bestResult;
    }
}
