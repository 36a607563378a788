/*
 * Enumerates three account operations: changing a JID, merging a JID, or changing the password.
 */
package jp.co.draralor.jid

enum class AccountAction {
    CHANGE_JID,
    MERGE_JID,
    CHANGE_PASSWORD
}
