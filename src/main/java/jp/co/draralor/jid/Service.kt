/*
 * Lists the supported services, each with an id, a UUID suffix and a return scheme. Both
 * NORIKAE_ANNAI entries share one suffix.
 */
package jp.co.draralor.jid

enum class Service(val id: String, val uuidSuffix: String, val returnScheme: String) {
    NORIKAE_ANNAI(id = "android", uuidSuffix = "_NrKjUUID", returnScheme = "nrkj"),
    NORIKAE_ANNAI_PLUS(id = "plus-android", uuidSuffix = "_NrKjUUID", returnScheme = "nrkjpaid"),
    JAPAN_TRANSIT_PLANNER(id = "jtpand", uuidSuffix = "_JtpUUID", returnScheme = ""),
    WALKNAVI(id = "navi-android", uuidSuffix = "_NaViUUID", returnScheme = "walknavi")
}
