/*
 * Pairs an Environment with a Service; being a data class gives it value equality and copy.
 */
package jp.co.draralor.jid

data class Configuration(
    val environment: Environment,
    val service: Service
)
