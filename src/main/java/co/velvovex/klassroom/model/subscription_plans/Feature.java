/*
 * Holds one titled plan feature whose value is a string, an int or a boolean. Each single-value
 * constructor fills the slots it does not use with null, -1 or false, so callers tell the kinds
 * apart by those defaults. The five-argument constructor sets every slot directly, including the
 * last-feature flag.
 */
package co.velvovex.klassroom.model.subscription_plans;

public class Feature {

    private String title;

    private String stringValue;

    /**
     * Stays -1 when the feature is built from a string or a boolean, so -1 reads as "no number"
     * unless the full constructor or the setter stores it on purpose.
     */
    private int intValue;

    private boolean boolValue;

    /**
     * Only the five-argument constructor or setLastFeature can make this true; all three
     * single-value constructors leave it false.
     */
    private boolean isLastFeature;

    public Feature(String title, String stringValue) {
        this.title = title;
        this.stringValue = stringValue;
        this.intValue = -1;
        this.boolValue = false;
        this.isLastFeature = false;
    }

    public Feature(String title, int intValue) {
        this.title = title;
        this.stringValue = null;
        this.intValue = intValue;
        this.boolValue = false;
        this.isLastFeature = false;
    }

    public Feature(String title, boolean boolValue) {
        this.title = title;
        this.stringValue = null;
        this.intValue = -1;
        this.boolValue = boolValue;
        this.isLastFeature = false;
    }

    /**
     * All values are stored as given, with no -1 or null defaults applied, so one feature may
     * carry a string, a number and a flag together.
     */
    public Feature(String title, String stringValue, int intValue, boolean boolValue, boolean isLastFeature) {
        this.title = title;
        this.stringValue = stringValue;
        this.boolValue = boolValue;
        this.intValue = intValue;
        this.isLastFeature = isLastFeature;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public boolean isBoolValue() {
        return boolValue;
    }

    public void setBoolValue(boolean boolValue) {
        this.boolValue = boolValue;
    }

    public boolean isLastFeature() {
        return isLastFeature;
    }

    public void setLastFeature(boolean lastFeature) {
        isLastFeature = lastFeature;
    }

    public int getIntValue() {
        return intValue;
    }

    public void setIntValue(int intValue) {
        this.intValue = intValue;
    }
}
