// Stand-in for the speech engine's listener (com.renvoro.baidu_voice, the product's ASR module, not here).
package com.renvoro.baidu_voice.listener;

import com.renvoro.baidu_voice.result.AsrResultParams;
import com.renvoro.baidu_voice.result.ResultNlu;
import com.renvoro.baidu_voice.result.UnitResult;

import java.util.List;

/** All callbacks arrive on the main thread. */
public interface BaiduAsrListener {
    void onAsrFinish(ResultNlu.ResultsBean.ObjectBean objectBean);

    void onUnitFinish(List<UnitResult.UnitResponseBean> unitResponseBeans);

    void onPartial(AsrResultParams resultParams);

    void onError(String err);

    /** Recognition has ended. */
    void onExist();
}
