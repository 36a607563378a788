/*
 * Lets any type expose a read-only Configuration to code that needs it.
 */
package jp.co.draralor.jid

interface ConfigurationOwner {
    val configuration: Configuration
}
