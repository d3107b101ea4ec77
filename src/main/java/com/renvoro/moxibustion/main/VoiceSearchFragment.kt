/*
 * Runs a voice search screen that starts speech recognition as soon as its views are set up and
 * shows partial recognized text while the user speaks. When a recognition-and-understanding result
 * arrives, it picks the first acupoint or symptom term and opens SearchFragment with that keyword,
 * then closes itself. If no such term is found, it speaks an apology through CloudTTS, and the TTS
 * play-end listener starts recognition again. Both listeners are set on shared singletons and are
 * cleared when the view is destroyed.
 */
package com.renvoro.moxibustion.main

import android.os.Bundle
import android.os.Handler
import com.angcyo.uiview.less.base.BaseTitleFragment
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.renvoro.baidu_voice.asr.BaiduAsrManager
import com.renvoro.baidu_voice.listener.BaiduAsrListener
import com.renvoro.baidu_voice.result.AsrResultParams
import com.renvoro.baidu_voice.result.ResultNlu
import com.renvoro.baidu_voice.result.UnitResult
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.FHelper
import com.renvoro.moxibustion.tts.CloudTTS
import com.renvoro.moxibustion.tts.TTSPlayListener

class VoiceSearchFragment : BaseTitleFragment() {

    /**
     * initView runs after the base setup, so baseViewHolder already holds the inflated layout
     * views.
     */
    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        initView()
    }

    override fun initBaseTitleLayout(arguments: Bundle?) {
        super.initBaseTitleLayout(arguments)
        hideTitleBar()
    }

    fun initView() {
        baseViewHolder.imageView(R.id.close_voice_search).setOnClickListener {
            backFragment()
            stopVoice()
        }
        baseViewHolder.imageView(R.id.btn_start_asr).setOnClickListener {
            startVoice()
        }

        setTitleBarLayoutColor(resources.getColor(R.color.white))

        val voiceTextView = baseViewHolder.tv(R.id.voice_text)
        // The ASR manager is a shared instance, so setting this listener replaces any listener set
        // earlier.
        BaiduAsrManager.instance().setBaiduAsrListener(object : BaiduAsrListener {
            override fun onAsrFinish(objectBean: ResultNlu.ResultsBean.ObjectBean?) {

            }

            override fun onUnitFinish(unitResponseBeans: MutableList<UnitResult.UnitResponseBean>?) {
                // Only the first response is checked, and a null schema means the result is
                // ignored.
                if (unitResponseBeans?.get(0)?.response?.schema != null) {
                    //返回了数据，跳转查询界面，并进行查询
                    var keyword = ""
                    val lexicalAnalysis = unitResponseBeans?.get(0)?.response?.qu_res?.lexical_analysis
                    if (!lexicalAnalysis.isNullOrEmpty()) {
                        // The loop stops at the first matching term. For example, terms typed
                        // (other, user_symptom, user_acupoint) give the symptom term as the
                        // keyword.
                        for (lexical in lexicalAnalysis) {
                            if (lexical.type == ACUPOINT || lexical.type == SYMPTOM) {
                                keyword = lexical.term
                                break
                            }
                        }
                    }

                    if (keyword.isEmpty()) {
                        // Once the apology finishes playing, onPlayEnd below calls startVoice, so
                        // a failed match goes back to listening.
                        Handler().post {
                            CloudTTS.getInstance().tts("抱歉，我无法找到您说的内容，请尝试其他说法", true)
                        }
                    } else {
                        searching(keyword)
                    }
                }
            }

            override fun onPartial(resultParams: AsrResultParams?) {
                baseViewHolder.gone(R.id.voice_search_tip)
                baseViewHolder.visible(R.id.voice_text)
                voiceTextView.text = resultParams?.best_result
            }

            override fun onError(err: String?) {

            }

            // When recognition ends, this swaps the wave view back to the start button so the user
            // can try again.
            override fun onExist() {
                baseViewHolder.visible(R.id.btn_start_asr)
                baseViewHolder.gone(R.id.wave_view)
            }
        })
        CloudTTS.getInstance().setTtsPlayListener(object : TTSPlayListener {
            override fun onPlayEnd() {
                startVoice()
            }
        })
        startVoice()
    }

    /**
     * The singletons outlive this view, so both listeners are cleared to stop callbacks from
     * reaching views that no longer exist.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        BaiduAsrManager.instance().setBaiduAsrListener(null)
        CloudTTS.getInstance().setTtsPlayListener(null)
    }

    /**
     * Any playback and running session are stopped before the new session starts.
     */
    private fun startVoice() {
        CloudTTS.getInstance().stopTTS()
        BaiduAsrManager.instance().stopAsr()
        baseViewHolder.gone(R.id.btn_start_asr)
        baseViewHolder.visible(R.id.wave_view)
        BaiduAsrManager.instance().startAsr()
    }

    private fun stopVoice() {
        CloudTTS.getInstance().stopTTS()
        BaiduAsrManager.instance().stopAsr()
        BaiduAsrManager.instance().cancelAsr()
    }

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_voice_search
    }

    /**
     * These are compared with each lexical term's type to choose the search keyword.
     */
    val ACUPOINT: String? = "user_acupoint"
    val SYMPTOM: String? = "user_symptom"

    fun searching(keyword: String) {
        baseViewHolder.visible(R.id.voice_search_tip)
        baseViewHolder.gone(R.id.voice_text)
        baseViewHolder.visible(R.id.btn_start_asr)
        baseViewHolder.gone(R.id.wave_view)

        // The keyword is passed under the "search_keyword" argument. Voice input then stops, and
        // this fragment is removed so that only the search screen is left.
        FHelper.build(parentFragmentManager()).showFragment(SearchFragment::class.java).setArgs("search_keyword", keyword).doIt()

        stopVoice()
        backFragment()
    }
}
