package app.model;

import org.w3c.dom.Element;

import app.error.ResponseException;

/**
 * Product parsed from a product XML element.
 */
public class Product extends XmlEntity {
    /**
     * These -1 and "" defaults never survive a successful construction. Every field is reassigned,
     * and missing tags give 0 or "" instead.
     */
    private int productId = -1;
    private String productName = "";
    private String description = "";
    private String androidId = "";
    private String creditType = "";
    private String displayGroup = "";
    private float credit = -1;
    private float basePrice = -1;

    /**
     * Constructor.
     * @param element Response element to model as product.
     * @throws ResponseException Error thrown on bad element.
     */
    public Product( Element element) throws ResponseException {
        super(element);
        // Only elements whose node name contains "product" are accepted.
        if (!(getElement().getNodeName().contains("product"))) {
            throw new ResponseException("Not a valid Product");
        }
        // A non-integer id, such as "12.0", becomes 0.
        productId = getInt("id");
        productName = getText("name");
        description = getText("description");
        androidId = getText("androidId");
        creditType = getText("creditType");
        displayGroup = getText("displayGroup");
        credit = getFloat("credit");
        basePrice = getFloat("basePrice");
    }

    /**
     * Get Android id.
     * @return Android id.
     */
    public String getAndroidId() {
        return androidId;
    }

    /**
     * Get the Play SKU.
     * @return Android id, or null when the product has none.
     */
    public String getSku() {
        return androidId.isEmpty() ? null : androidId;
    }

    /**
     * Get base price.
     * @return Base price.
     */
    public float getBasePrice() {
        return basePrice;
    }

    public float getPrice() {
        return getBasePrice();
    }

    /**
     * Get the price charged through Stripe, which is the amount ChargeStripeRequest sends.
     * @return Credit for product.
     */
    public float getStripePrice() {
        return credit;
    }
    /**
     * Get credit for product.
     * @return Credit for product.
     */
    public float getCredit() {
        return credit;
    }
    /**
     * Get type of credit for product.
     * @return Credit type string representation.
     */
    public String getType() {
        return creditType;
    }
    /**
     * Get product id.
     * @return Product id.
     */
    public int getProductId() {
        return productId;
    }

    public int getId() {
        return getProductId();
    }
    /**
     * Get product name.
     * @return Product name.
     */
    public String getProductName() {
        return productName;
    }

    public String getName() {
        return getProductName();
    }
}
