/*
 * Two logging routes: debug appends each line to the file at MyPlugin.finalPath, while print
 * writes to standard output only when the extension's logInstrumentation equals true.
 */
package com.ca.dxapm.sdk.gradle.plugin.logs

import com.ca.dxapm.sdk.gradle.plugin.CaMaaTransformer
import com.ca.dxapm.sdk.gradle.plugin.MyPlugin
import java.io.File

open class Logger {
    companion object{
        fun debug(text: String){
            val completePath= MyPlugin.finalPath
            val file= File(completePath)
            file.appendText("$text\n")
        }

        fun print(text: String) {
            if (CaMaaTransformer.extension.logInstrumentation == true) {
                println(text)
            }
        }
    }
}
