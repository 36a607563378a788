/*
 * Deployment targets. Account parses these by their exact constant name, for example "DEV".
 */
package jp.co.draralor.jid

enum class Environment {
    PRODUCTION,
    STAGING,
    TEST,
    DEV
}
