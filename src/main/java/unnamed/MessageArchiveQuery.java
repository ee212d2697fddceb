package unnamed;

import android.content.Context;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.util.XmppDateTime;

import java.util.Date;

/**
 * Message archive query (XEP-0313, namespace urn:xmpp:mam:tmp): asks the server to resend the
 * archived messages of the logged user since a time, e.g.
 * {@code <iq type='get'><query xmlns='urn:xmpp:mam:tmp'><start>2024-05-01T10:00:00.000Z</start></query></iq>}.
 * The server answers with messages holding {@code <result xmlns='urn:xmpp:mam:tmp'>} around a
 * forwarded message. Time 0 asks for the whole archive.
 */
public class MessageArchiveQuery extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "urn:xmpp:mam:tmp";

    private final long sinceMillis;

    public MessageArchiveQuery(long sinceMillis, Context context) {
        super(ELEMENT, NAMESPACE);
        this.sinceMillis = sinceMillis;
        setType(Type.get);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (sinceMillis > 0) {
            xml.element("start", XmppDateTime.formatXEP0082Date(new Date(sinceMillis)));
        }
        return xml;
    }
}
