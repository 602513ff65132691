/*
 * Builds Product models from the elements under /hash/products/product in an XML body; invalid XML
 * throws ResponseException.
 */
package api.response;

import java.util.ArrayList;

import app.error.ResponseException;
import app.model.Product;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProductsResponse extends BaseResponse {

    ArrayList<Product> products = new ArrayList<>();

    public ProductsResponse(String response) throws ResponseException {
        if (!parse(ContentType.Xml, response)) {
            throw new ResponseException("Get Products XML Invalid");
        }
        // An exception from any Product constructor stops the loop and is only printed. The list
        // keeps the products built before it, and construction still succeeds.
        try {
            NodeList nList = getNodes( "/hash/products/product");
            if (nList != null && nList.getLength() > 0) {
                for (int i = 0; i < nList.getLength(); i++) {
                    if (nList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        Element e = (Element) nList.item(i);
                        products.add(new Product(e));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

}
