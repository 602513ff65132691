/*
 * Turns an XML areas listing into Area models. BaseResponse parses the body first, then each
 * element under /objects/object is handed to an Area together with the caller's country code.
 */
package api.response;

import java.util.ArrayList;
import java.util.List;

import app.error.ResponseException;
import app.model.Area;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AreasResponse extends BaseResponse {

    List<Area> areas = new ArrayList<>();

    public AreasResponse(String response, String countryCode) throws ResponseException {
        if (!parse(ContentType.Xml, response)) {
            throw new ResponseException("Areas XML Invalid");
        }
        // An invalid body has already thrown by this point. A document with no matching elements
        // leaves the list empty rather than failing.
        NodeList nList = getNodes("/objects/object");
        if (nList != null && nList.getLength() > 0) {
            for (int i = 0; i < nList.getLength(); i++) {
                if (nList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element e = (Element) nList.item(i);
                    areas.add(new Area(e, countryCode));
                }
            }
        }
    }

    public List<Area> getAreas() {
        return areas;
    }

}
