package com.quarera.ezpayment.login;

// plain name/value holder for request parameters and headers
final class NameValuePair {
    String name;
    String value;

    /**
     * A package-private holder whose mutable fields are read directly by HttpRequester.
     */
    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
