/*
 * Callback hooks for account flows; every method has an empty default body, so implementers
 * override only what they need.
 */
package jp.co.draralor.jid

interface AccountActionsProvider {
    fun shouldChangeJID() {}
    fun shouldMergeJID() {}
    fun shouldChangePassword() {}
    fun shouldShowPlusMode() {}
    fun shouldVerifyEmail() {}
    fun shouldChangeEmail() {}
    fun loginCompleted() {}
}
