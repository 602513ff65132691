/*
 * Turns an XML countries listing into Country models. Each element under /objects/object becomes
 * one Country, in document order. Invalid XML throws ResponseException, and an empty listing gives
 * an empty list.
 */
package api.response;

import java.util.ArrayList;
import java.util.List;

import app.error.ResponseException;
import app.model.Country;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CountriesResponse extends BaseResponse {

    List<Country> countries = new ArrayList<>();

    public CountriesResponse(String response) throws ResponseException {
        if (!parse(ContentType.Xml, response)) {
            throw new ResponseException("Countries XML Invalid");
        }
        NodeList nList = getNodes("/objects/object");
        if (nList != null && nList.getLength() > 0) {
            for (int i = 0; i < nList.getLength(); i++) {
                if (nList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element e = (Element) nList.item(i);
                    countries.add(new Country(e));
                }
            }
        }
    }

    public List<Country> getCountries() {
        return countries;
    }

}
