// Stand-in for the language-understanding (UNIT) result of the speech engine (com.renvoro.baidu_voice, not here).
package com.renvoro.baidu_voice.result;

import java.util.ArrayList;
import java.util.List;

public class UnitResult {
    public static class UnitResponseBean {
        public ResponseBean response;

        public static class ResponseBean {
            /** Non-null when the service understood the request. */
            public SchemaBean schema;
            public QuResBean qu_res;

            public static class SchemaBean {
                public String intent;
            }

            public static class QuResBean {
                public List<LexicalAnalysisBean> lexical_analysis = new ArrayList<>();

                public static class LexicalAnalysisBean {
                    public String term;
                    /** e.g. "user_symptom" or "user_acupoint". */
                    public String type;
                }
            }
        }
    }
}
