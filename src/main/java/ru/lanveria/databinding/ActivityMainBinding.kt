/*
 * Inflates activity_main with no parent and returns its root together with the WebView and
 * ProgressBar looked up by ID, so a layout lacking either view fails at once on !!.
 */
package ru.lanveria.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import ru.lanveria.R

/**
 * What view binding makes of activity_main: the root view and the views MainActivity uses.
 */
class ActivityMainBinding private constructor(val root: View, val webview: WebView, val progress: ProgressBar) {

    companion object {

        fun inflate(inflater: LayoutInflater): ActivityMainBinding {

            val root = inflater.inflate(R.layout.activity_main, null, false)

            return ActivityMainBinding(root, root.findViewById<WebView>(R.id.webview)!!, root.findViewById<ProgressBar>(R.id.progress)!!)
        }
    }
}
