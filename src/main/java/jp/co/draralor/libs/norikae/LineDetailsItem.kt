/*
 * Parses a newline-separated block into a LineDetailsItem. The block holds a count header, a
 * comma-separated info row, and a message that ends at an END line. It may also hold a reference
 * row with its own END-terminated message. A bad count or a short row gives null.
 */
package jp.co.draralor.libs.norikae

data class LineDetailsItem(
        val id: String,
        val line: String,
        val type: String,
        val title: String,
        private val detour: Boolean,
        val message: String,
        val referenceTitle: String = "",
        val referenceAnchor: String = "",
        val referenceUrl: String = "",
        val referenceMessage: String = ""
) {
    companion object {
        private const val END_TAG = "END"
        @JvmStatic
        fun createFrom(data: String, withReferenceFlag: Boolean = true): LineDetailsItem? {
            val raw = data.split("\n")
            // The first comma field of the first line must be a positive integer, so "0,x" or
            // "abc" gives null; the second line is skipped.
            val count = raw[0].split(",")[0].toIntOrNull() ?: return null
            if (count <= 0) return null
            // Info columns are read as id, line, type, detour, title, so the title is index 4 and
            // detour is true only for "1" at index 3.
            val info = raw[2].split(",")
            var i = 4
            if (info.size < 5) return null
            val messageBuf = StringBuilder(raw[3])
            // The message runs from the fourth line to the first line that equals END exactly; for
            // example, lines "a", "b", "END" give "a\nb".
            while (raw[i] != END_TAG) {
                messageBuf.append("\n").append(raw[i])
                ++i
            }
            val message = messageBuf.toString()
            ++i
            // An empty line after END, or withReferenceFlag false, leaves every reference field at
            // its empty default.
            if (raw[i].isNotEmpty() && withReferenceFlag) {
                val referenceInfo = raw[i].split(",")
                if (referenceInfo.size < 3) return null
                ++i
                val referenceMessageBuf = StringBuilder(raw[i])
                ++i
                while (raw[i] != END_TAG) {
                    referenceMessageBuf.append("\n").append(raw[i])
                    ++i
                }
                val referenceMessage = referenceMessageBuf.toString()
                return LineDetailsItem(
                        info[0], info[1], info[2], info[4], info[3] == "1", message,
                        referenceInfo[0], referenceInfo[1], referenceInfo[2], referenceMessage
                )
            } else {
                return LineDetailsItem(
                        info[0], info[1], info[2], info[4], info[3] == "1", message
                )
            }
        }
    }
}
