/*
 * Declares four integer constants grouped under a single object namespace.
 */
package jp.co.draralor.libs.norikae

object Commuter {
    const val REGULAR: Int = 49
    const val UNIVERSITY: Int = 50
    const val HIGH_SCHOOL: Int = 51
    const val MIDDLE_SCHOOL: Int = 52
}
