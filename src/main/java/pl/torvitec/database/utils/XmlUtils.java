/*
 * getElementsByTagName returns matches at any depth, so the loop keeps only the nodes whose parent
 * is the element itself. For <a><b/><c><b/></c></a>, asking a for "b" returns only the first b.
 */
package pl.torvitec.database.utils;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlUtils {
    private XmlUtils() {
        throw new UnsupportedOperationException("Constructor not supported");
    }

    public static List<Node> getDirectChildrenByName(Element element, String name) {
        NodeList source = element.getElementsByTagName(name);
        List<Node> target = new LinkedList<Node>();

        for (int i = 0; i < source.getLength(); i++) {
            Node item = source.item(i);
            if (item.getParentNode().equals(element)) {
                target.add(item);
            }
        }
        return target;
    }
}
