/*
 * Wraps a Feature as one row of a typed list whose kind is HEADER, FEATURE or FOOTER. The
 * three-argument constructor gives a row with a title and colour but no feature. The two-argument
 * constructor gives a row with a feature, leaving the title null and the colour 0.
 */
package co.velvovex.klassroom.model.subscription_plans;

public class FeatureWithType {


    public enum RowType {HEADER, FEATURE, FOOTER}

    private RowType type;

    private Feature feature;

    private String forWhoTitle;

    private int color;

    /**
     * The feature stays null here, so readers must check the row type before calling getFeature.
     */
    public FeatureWithType(RowType type, String forWhoTitle, int color) {
        this.type = type;
        this.forWhoTitle = forWhoTitle;
        this.color = color;
    }

    public Feature getFeature() {
        return feature;
    }

    public void setFeature(Feature feature) {
        this.feature = feature;
    }

    public String getForWhoTitle() {
        return forWhoTitle;
    }

    public void setForWhoTitle(String forWhoTitle) {
        this.forWhoTitle = forWhoTitle;
    }

    public RowType getType() {
        return type;
    }

    public void setType(RowType type) {
        this.type = type;
    }

    /**
     * forWhoTitle stays null and color stays 0 for rows made this way.
     */
    public FeatureWithType(RowType type, Feature feature) {
        this.type = type;
        this.feature = feature;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
