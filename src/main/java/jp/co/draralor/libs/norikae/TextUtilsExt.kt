package jp.co.draralor.libs.norikae

/**
 * Kotlin form of TextUtils.removeExtras for the node parsers in PointUtils.kt.
 */
fun String.removeExtras(): String = TextUtils.removeExtras(this)
