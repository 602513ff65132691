/*
 * Immutable value built by TokenRequest from the JSON reply; AddStripeAccountDialog stores its id,
 * its last four digits and its expiry.
 */
package app.search.model;

/**
 * A card token from the payment server: the token id and the card's last four digits, brand and
 * expiry.
 */
public class CardToken {

    private final String id;
    private final String last4;
    private final String brand;
    /**
     * Read with optInt, so a missing field gives 0; AddStripeAccountDialog subtracts 1 from it for
     * Calendar.
     */
    private final int expMonth;
    private final int expYear;

    public CardToken(String id, String last4, String brand, int expMonth, int expYear) {
        this.id = id;
        this.last4 = last4;
        this.brand = brand;
        this.expMonth = expMonth;
        this.expYear = expYear;
    }

    public String getId() {
        return id;
    }

    public String getLast4() {
        return last4;
    }

    public String getBrand() {
        return brand;
    }

    public int getExpMonth() {
        return expMonth;
    }

    public int getExpYear() {
        return expYear;
    }
}
