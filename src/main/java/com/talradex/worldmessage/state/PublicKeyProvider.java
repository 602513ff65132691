/*
 * Billing configuration for the Checkout library that supplies the app's Base64 licensing public
 * key, which the library uses to verify purchase signatures.
 */
package com.talradex.worldmessage.state;

import org.solovyev.android.checkout.Billing;

class PublicKeyProvider extends Billing.DefaultConfiguration {

    private final WorldMessage owner;

    PublicKeyProvider(WorldMessage world) { owner = world; }

    @Override
    public String getPublicKey() {
        // The same fixed literal is returned on every call, so replacing it means rebuilding the
        // app.
        String key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqm1++duFACxP7ZeUkjWfcwvtCbYbzyzubTJIF6FSDtysa/YneFVHcn8udD8NAoyccFZXnGh478i7T4rB8OiUcxlJJvsyp0PPaGBiE5Dc5cCxvWvlIuxspYiV+UcLyQ1I1ho2oYawdmTXHtcWJRAPZXx8McZz6PGKIi5bR2lVTWWln6eciSk6JRgekxzUXz0HjRfL4L8jixCrP0hJIZqQhMLFZ3x38WzCdHmmARBhausM9zYu1NCsO77sYbQaEm4UNeaq2qhbm1HG9lRcjZaB1elwOdjZXr5qoeC7/E6O/hwuwILnqJTUCk/dlh4bUc3pe8mEVoLfD4r1I2v2IlsAzwIDAQAB";
        return key;
    }
}
