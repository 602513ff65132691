/*
 * Builds the Did list from an XML body whose entries sit under /hash/objects/object, one Did per
 * element in document order. Invalid XML throws ResponseException, and a body without such
 * elements gives an empty list.
 */
package api.response;

import java.util.ArrayList;
import java.util.List;

import app.error.ResponseException;
import app.model.Did;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DidsResponse extends BaseResponse {

    List<Did> dids = new ArrayList<>();

    public DidsResponse(String response) throws ResponseException {
        if (!parse(ContentType.Xml, response)) {
            throw new ResponseException("DIDs XML Invalid");
        }
        NodeList nList = getNodes("/hash/objects/object");
        if (nList != null && nList.getLength() > 0) {
            for (int i = 0; i < nList.getLength(); i++) {
                if (nList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element e = (Element) nList.item(i);
                    dids.add(new Did(e));
                }
            }
        }
    }

    public List<Did> getDids() {
        return dids;
    }

}
