import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.briremex.libmisc.EncodedNode;
import com.briremex.libmisc.XMLUtil;

/**
 * A caller of libmisc: stores each argument as text in a DOM element with
 * EncodedNode, prints the element as XML, and reads the text back from it.
 */
public class EncodedNodeExample {
    public static void main(String[] args) throws Exception {
        Document document = XMLUtil.getNewXMLDocument();
        Element contents = document.createElement("contents");
        document.appendChild(contents);
        for (String text : args) {
            Element content = document.createElement("content");
            contents.appendChild(content);
            try (EncodedNode node = new EncodedNode()) {
                node.write(text.getBytes(StandardCharsets.UTF_8));
                node.setNode(content);
            }
        }
        System.out.println(XMLUtil.nodeToString(contents));
        for (Element content = XMLUtil.getFirstChildByName(contents, "content"); content != null;
                content = (Element) content.getNextSibling()) {
            byte[] data = EncodedNode.getDataFromNode(content).readAllBytes();
            System.out.println("read back: " + new String(data, StandardCharsets.UTF_8));
        }
    }
}
