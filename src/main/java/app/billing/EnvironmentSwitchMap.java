/*
 * Gives each Consts.Environment ordinal a case number: Live 1, Test 2, Staging 3, and 0 for any
 * other constant.
 */
package app.billing;

import com.talradex.worldmessage.general.Consts;

// Ordinal lookup table for switches over Consts.Environment.
class EnvironmentSwitchMap {
    static final int[] $SwitchMap$com$talradex$worldmessage$general$Consts$Environment = new int[Consts.Environment.values().length];

    static {
        // Separate try blocks let a constant that is missing at run time leave its slot at 0
        // without stopping the other stores.
        try {
            $SwitchMap$com$talradex$worldmessage$general$Consts$Environment[Consts.Environment.Live.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talradex$worldmessage$general$Consts$Environment[Consts.Environment.Test.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$talradex$worldmessage$general$Consts$Environment[Consts.Environment.Staging.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
