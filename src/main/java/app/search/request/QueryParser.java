package app.search.request;

/**
 * Names the object a token request creates ("card"); its fields are sent as form keys
 * "card[number]", "card[exp_month]" and so on.
 */
public class QueryParser {

    private final String object;

    private QueryParser(String object) {
        this.object = object;
    }

    public static Builder parse(String query) {
        return new Builder(query);
    }

    /**
     * The form key of one field, e.g. "card[cvc]" for "cvc".
     */
    public String formKey(String field) {
        return object + "[" + field + "]";
    }

    public static class Builder {

        private final String query;

        Builder(String query) {
            this.query = query;
        }

        public QueryParser build() {
            return new QueryParser(query.trim());
        }
    }
}
