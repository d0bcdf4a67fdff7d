package co.velvovex.klassroom.sdk.klassroom.util;

import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRuleParameter;
import co.velvovex.klassroom.sdk.klassroom.model.KRObject;

import java.util.HashMap;

import org.json.JSONObject;

public class KRRule extends KRObject {

    private HashMap<KRRuleParameter, Object> content;

    public KRRule(JSONObject data) {
        super();
        content = new HashMap<KRRuleParameter, Object>();
        build(data);
    }

    public KRRule() {
        super();
        content = new HashMap<KRRuleParameter, Object>();
    }

    /**
     * Clears first, so a rebuild replaces all rules. Each key must exactly match a KRRuleParameter
     * constant name, including case. Unknown keys are skipped and the remaining keys are still
     * read. An empty object has null names() and leaves the rules empty.
     */
    public void build(JSONObject data) {
        try {
            content.clear();
            for (int i = 0; i < data.names().length(); i++) {
                try {
                    content.put(KRRuleParameter.valueOf(data.names().getString(i)), data.get(data.names().getString(i)));
                } catch (IllegalArgumentException unknownKey) {
                    // Not a KRRuleParameter name; skip it.
                }
            }
        } catch (Exception err) {
            err.getMessage();
        }
    }

    public int getInt(KRRuleParameter parameter) {
        return getInt(parameter, 0);
    }

    /**
     * The default applies only when the key is absent. The cast uses the raw JSON value, so a
     * value that is not an Integer, such as a Long or JSONObject.NULL, throws ClassCastException.
     */
    public int getInt(KRRuleParameter parameter, int defaultValue) {
        if (content.containsKey(parameter)) {
            return (Integer) content.get(parameter);
        } else return defaultValue;
    }

    public double getDouble(KRRuleParameter parameter) {
        return getDouble(parameter, 0.0);
    }

    /**
     * A JSON whole number such as 2 is stored as an Integer, so the value is read as a Number.
     * Only values with a fraction are Doubles.
     */
    public double getDouble(KRRuleParameter parameter, double defaultValue) {
        if (content.containsKey(parameter)) {
            return ((Number) content.get(parameter)).doubleValue();
        } else return defaultValue;
    }

    public boolean getBool(KRRuleParameter parameter) {
        return getBool(parameter, false);
    }

    public boolean getBool(KRRuleParameter parameter, boolean defaultValue) {
        if (content.containsKey(parameter)) {
            return (Boolean) content.get(parameter);
        } else return defaultValue;
    }

    public String getString(KRRuleParameter parameter) {
        return getString(parameter, null);
    }

    public String getString(KRRuleParameter parameter, String defaultValue) {
        if (content.containsKey(parameter)) {
            return (String) content.get(parameter);
        } else return defaultValue;
    }
}
