import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// XPath reads of the documents that the tests get back
class Xml
    {
    static String x(Node node, String path) throws Exception
        {
        // A path with no match gives an empty string, and count() gives its number as text.
        return XPathFactory.newInstance().newXPath().evaluate(path, node).trim();
        }

    // the texts of all nodes on the path, space-separated
    static String all(Node node, String path) throws Exception
        {
        NodeList nodes = (NodeList)XPathFactory.newInstance().newXPath().evaluate(path, node, XPathConstants.NODESET);
        String text = "";
        // Each text is trimmed because the indented file surrounds text with whitespace.
        for (int i=0; i<nodes.getLength(); i++)
            text += " " + nodes.item(i).getTextContent().trim();
        return text.trim();
        }
    }
