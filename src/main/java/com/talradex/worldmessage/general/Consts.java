/*
 * Holds app-wide enums and constants, and loads native-lib when the class initialises so that
 * getApiKey can read the key through the native apiKeyId method.
 */
package com.talradex.worldmessage.general;

import java.util.Arrays;
import java.util.List;

public class Consts {
    public static final Boolean ENABLED = false;
    public enum PaymentMethod {CreditCard,Alipay}
    public enum LogLevel {info,error}
    public enum AccountType {Personal,Business}
    public enum Environment{Live,Test,Staging}
    public enum IdentityType {Primary, VirtualId,WorldId,Business}
    public enum Mode {Select, Manage}
    public static final List<String> ALLOWED_COUNTRY_CODES = Arrays.asList("BN","CU","IR","MM","SD","CN");

    static {
        System.loadLibrary("native-lib");
    }

    public static final String getApiKey(){
        // apiKeyId is an instance method, so a throwaway instance is created on every call.
        Consts keyLoader = new Consts();
        return keyLoader.apiKeyId();
    }
    private native String apiKeyId();
}
