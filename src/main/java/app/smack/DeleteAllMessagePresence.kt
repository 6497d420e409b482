/*
 * Presence extension that serializes as an empty element named x in a fixed namespace, with a
 * nested Provider that reads it back. The element has no attributes or content, so a parsed
 * instance carries no data. The Provider only advances the parser to the closing tag and returns a
 * new instance.
 */
package app.smack

import app.chat.utils.AppLogger
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.xmlpull.v1.XmlPullParser

class DeleteAllMessagePresence : ExtensionElement {

    /**
     * This produces an opening and a closing x tag with the namespace attribute and nothing
     * between them. Nothing is escaped.
     */
    override fun toXML(): String {
        val xml = StringBuffer()
        xml.append("<")
        xml.append(getElementName())
        xml.append(" xmlns=\"")
        xml.append(getNamespace())
        xml.append("\">")
        xml.append("</" + getElementName() + ">")
        return xml.toString()
    }

    override fun getElementName(): String = "x"

    override fun getNamespace(): String =
            "http://akey.im/protocol/xmpp/presence/cleanmessage#cleanallmessageincludemiyun"

    class Provider : ExtensionElementProvider<DeleteAllMessagePresence>() {

        @Throws(Exception::class)
        override fun parse(parser: XmlPullParser, ininPath: Int): DeleteAllMessagePresence {
            val pri = DeleteAllMessagePresence()
            var done = false
            // The first END_TAG named x, at any depth, ends the loop. ininPath is not consulted.
            while (!done) {
                try {
                    val eventType = parser.next()
                    val elementName = parser.name
                    if (eventType == XmlPullParser.END_TAG) {
                        if (elementName == "x") {
                            done = true
                        }
                    }
                } catch (e: Exception) {
                    AppLogger.w(TAG, "parse excp")
                    e.printStackTrace()
                    break
                }

            }
            return pri
        }
    }

    companion object {
        private val TAG = "DeleteAllMessagePresence"
    }
}
