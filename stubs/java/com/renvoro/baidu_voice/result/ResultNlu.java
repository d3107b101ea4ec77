// Stand-in for the speech engine's final result (com.renvoro.baidu_voice, the product's ASR module, not here).
package com.renvoro.baidu_voice.result;

public class ResultNlu {
    public static class ResultsBean {
        public static class ObjectBean {
            /** The whole text heard. */
            public String raw_text;

            public ObjectBean(String rawText) {
                this.raw_text = rawText;
            }
        }
    }
}
