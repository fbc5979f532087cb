/*
 * Always returns black as the background color, ignoring the context.
 */
package com.melderia.libs.util.system

import android.content.Context
import android.graphics.Color

object ThemeUtil {
	fun getBackgroundColor(context: Context): Int {
		return Color.BLACK
	}
}
