package com.sollezo.nativenetworking.messaging;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the app's message extensions (message_info, sender_attendee, recipient_attendee, meeting in
 * http://meg-xmpp-extensions) as DefaultExtensionElement, one value per child element, as Smack 4.1 read
 * unknown extensions; Smack 4.3 reads them as StandardExtensionElement, which the messaging manager does not cast.
 */
public class MegExtensionProvider extends ExtensionElementProvider<DefaultExtensionElement> {

    @Override
    public DefaultExtensionElement parse(XmlPullParser parser, int initialDepth) throws Exception {
        DefaultExtensionElement element = new DefaultExtensionElement(parser.getName(), parser.getNamespace());
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != initialDepth) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                element.setValue(name, parser.nextText());
            }
        }
        return element;
    }
}
