/*
 * IQ for querying external applications, used both as an outgoing request and as the parsed reply.
 * The JidPair constructor builds a get IQ whose child holds a req element containing a
 * Base64-encoded protobuf request for the Android platform. The Provider builds an instance with
 * the no-arg constructor, and each text node inside the IQ is decoded into mResponse. isSend picks
 * which child content getIQChildElementBuilder writes.
 */
package app.smack

import com.asim.protobuf.Akeychat
import app.util.Base64Codec
import app.chat.utils.AppLogger
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class QueryExternalAppIQ : IQ {
    private var isSend = false
    private var result: String? = null
    @Suppress("MemberVisibilityCanBePrivate")
    var mResponse: Akeychat.ExternalApplicationsResponse? = null


    /**
     * This constructor is used by the Provider for received IQs, so serializing such an instance
     * writes only a result element.
     */
    constructor() : super(ELEMENT, NAMESPACE) {
        isSend = false
    }

    constructor(fromTo: JidPair) : super(ELEMENT, NAMESPACE) {
        this.type = IQ.Type.get
        this.to = fromTo.to
        this.from = fromTo.from
        isSend = true
    }

    override fun getIQChildElementBuilder(xml: IQ.IQChildElementXmlStringBuilder): IQ.IQChildElementXmlStringBuilder {
        // This closes the child element's opening tag so inner elements can follow.
        xml.append(">")
        if (isSend) {
            val reqBuilder = Akeychat.ExternalApplicationsRequest.newBuilder()
            reqBuilder.appPlt = Akeychat.AppPlt.Android
            xml.optElement("req", Base64Codec.encodeBytes(reqBuilder.build().toByteArray()))
        } else {
            // If no text was parsed, result is null and the child element is written empty.
            if (result != null)
                xml.optElement("result", result)
        }
        return xml
    }

    class Provider : IQProvider<IQ>() {

        @Throws(Exception::class)
        override fun parse(parser: XmlPullParser, initDepth: Int): IQ {
            var done = false
            val queryIQ = QueryExternalAppIQ()
            while (!done) {
                // Each TEXT event replaces result and retries the decode. A failed decode is
                // logged and leaves mResponse as it was.
                var eventType = parser.next()
                if (eventType == XmlPullParser.TEXT) {
                    queryIQ.parseResults(parser)
                } else if (eventType == XmlPullParser.END_TAG) {
                    // The loop ends at the first END_TAG named externalapplications. initDepth is
                    // not consulted.
                    if (parser.name == ELEMENT) {
                        done = true
                    }
                }
            }
            return queryIQ
        }
    }

    private fun parseResults(parser: XmlPullParser) {
        try {
            result = parser.text
            mResponse = Akeychat.ExternalApplicationsResponse.parseFrom(Base64Codec.decode(result))
        } catch (e: Exception) {
            e.printStackTrace()
            AppLogger.w("QueryExternalAppIQ", "encounter excp in parse results" + e.message)
        }
    }

    companion object {
        @Suppress("MemberVisibilityCanBePrivate")
        const val ELEMENT = "externalapplications"

        @Suppress("MemberVisibilityCanBePrivate")
        const val NAMESPACE = "http://chat.example/protocol/xmpp/iq/externalapplications"
    }
}
