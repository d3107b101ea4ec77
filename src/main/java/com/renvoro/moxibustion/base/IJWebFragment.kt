/*
 * Hosts an X5 web page in a fragment and links the page to the app through JsBridge handlers.
 * Through these the page can ask for a login, close itself, report its login and collection state,
 * and open another article. Each handler logs the raw data, answers the page with an
 * acknowledgement, then acts. JSON payloads are parsed as maps, and parse failures are only
 * printed. collectionValue is shared between page callbacks and the title-bar icon, and
 * resetCollectionSrc keeps the two in step. start packs the URL and display flags as fragment
 * arguments.
 */
package com.renvoro.moxibustion.base

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.view.View
import com.angcyo.http.Json
import com.angcyo.rtbs.fragment.X5WebFragment
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.helper.LoginHelper
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJLogFile
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.CallBackFunction

open class IJWebFragment :X5WebFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onTitleBackClick(view: View?) {
        super.onTitleBackClick(view)
        // The behavior call runs only for URLs containing helper.html, and only after the base
        // back handling.
        if (mTargetUrl.contains("helper.html")) {
            IJHttp.behavior23()
        }
        hideSoftInput()
    }


    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)

        leftControl().selector(R.id.base_title_back_view)
                .setImageResource(R.drawable.icon_white_back)
        if (paddingTop) {
            contentView.setBackgroundColor(Color.WHITE)
        }

        // Handlers are keyed by the name the page calls. For toLogin, checkLogin's callback
        // reloads the target URL through onLoadUrl.
        mWebView.registerHandler("toLogin", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) {
                IJLogFile.js("toLogin:$data")
                function.onCallBack("收到:$data")
                LoginHelper.checkLogin(requireActivity(), parentFragmentManager()) {
                    onLoadUrl()
                }
            }
        })

        mWebView.registerHandler("outLogin", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) {
                IJLogFile.js("outLogin:$data")
                function.onCallBack("收到:$data")
                backFragment(false)
            }
        })

        mWebView.registerHandler("loginValue", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) {
                IJLogFile.js("loginValue:$data")
                function.onCallBack("收到:$data")
                try {
                    // Expects a JSON object such as {"loginValue":"1004"}. A missing key yields
                    // the string "null". Only "1004" starts the same login-and-reload flow as
                    // toLogin.
                    loginValue = Json.from(data, Map::class.java)["loginValue"].toString()
                    if ("1004" == loginValue) {
                        LoginHelper.checkLogin(requireActivity(), parentFragmentManager()) {
                            onLoadUrl()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })

        mWebView.registerHandler("collectionValue", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) {
                IJLogFile.js("collectionValue:$data")

                function.onCallBack("收到:$data")

                try {
                    // The page's reported state overwrites collectionValue and redraws the icon.
                    // For example, {"collectionValue":"1"} shows the filled icon, and any other
                    // value shows the outline one.
                    collectionValue = Json.from(data, Map::class.java)["collectionValue"].toString()
                    resetCollectionSrc(collectionValue)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })

        mWebView.registerHandler("msgToReply", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) {
                IJLogFile.js("msgToReply:$data")
                function.onCallBack("收到:$data")

                try {

                    // The url field is turned into an article detail address and opened as a new
                    // IJWebFragment on the parent fragment manager.
                    val url = Json.from(data, Map::class.java)["url"].toString()

                    IJWebFragment.start(parentFragmentManager(), IJHttp.articleDetailUrl(url))

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        })

    }

    /**
     * "1" means collected and any other value means not collected; starts at "0".
     */
    var collectionValue = "0"

    /**
     * Last login value reported by the page, stored as the raw string taken from the payload.
     */
    var loginValue = ""

    /**
     * Flips the flag locally, so "1" becomes "0" and any other value becomes "1", then redraws the
     * icon. Nothing is sent back to the page.
     */
    fun resetCollectionSrc() {
        if (collectionValue == "1") {
            collectionValue = "0"
        } else {
            collectionValue = "1"
        }
        resetCollectionSrc(collectionValue)
    }

    /**
     * Stores value and swaps the image of the right title control at index 0, which must exist for
     * the icon to change.
     */
    fun resetCollectionSrc(value: String) {
        collectionValue = value
        rightControl().selectorByIndex(0).setImageResource(
                if (value == "1") {
                    R.drawable.icon_full_collection
                } else R.drawable.icon_white_collection
                )
    }

    companion object {
        /**
         * Builds a transaction through FHelper and passes the URL and flags under the key_*
         * argument names. The default menu is always turned off, and nothing is shown until doIt
         * runs.
         */
        fun start(
                fragmentManager: FragmentManager,
                url: String,
                hideTitleBar: Boolean = false,
                paddingTop: Boolean = false
        ) {
            val builder = FHelper.build(fragmentManager)

            builder.showFragment(IJWebFragment())
            builder.setArgs("key_target_url", url)
            builder.setArgs("key_hide_title_bar", hideTitleBar)
            builder.setArgs("key_padding_top", paddingTop)
            builder.setArgs("key_show_default_menu", false)
            builder.doIt()
        }
    }
}
