package unnamed;

/** The markup parser that HttpResponse uses: kXML2's pull parser (net.sf.kxml:kxml2). */
public class MarkupParser extends org.kxml2.io.KXmlParser
{
}
