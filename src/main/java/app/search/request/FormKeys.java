/*
 * Immutable helper that wraps field names in bracket form keys for an object name given to its
 * builder.
 */
package app.search.request;

/**
 * Names the object a token request creates ("card"); its fields are sent as form keys
 * "card[number]", "card[exp_month]" and so on.
 */
public class FormKeys {

    private final String object;

    private FormKeys(String object) {
        this.object = object;
    }

    public static Builder forObject(String object) {
        return new Builder(object);
    }

    /**
     * The form key of one field, e.g. "card[cvc]" for "cvc".
     */
    public String formKey(String field) {
        return object + "[" + field + "]";
    }

    public static class Builder {

        private final String object;

        Builder(String object) {
            this.object = object;
        }

        public FormKeys build() {
            // The object name is trimmed, so forObject(" card ") still gives "card[number]".
            return new FormKeys(object.trim());
        }
    }
}
