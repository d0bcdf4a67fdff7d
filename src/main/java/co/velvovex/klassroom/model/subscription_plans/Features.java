/*
 * Groups a list of Feature objects under one label and an int colour. The list passed in is kept
 * by reference and returned by getFeatures, so edits made through either side show in both.
 */
package co.velvovex.klassroom.model.subscription_plans;

import java.util.ArrayList;

public class Features {

    private String forWho;

    private int forWhoColor;

    private ArrayList<Feature> features;

    public Features(String forWho, int forWhoColor, ArrayList<Feature> features) {
        this.forWho = forWho;
        this.forWhoColor = forWhoColor;
        this.features = features;
    }


    public String getForWho() {
        return forWho;
    }

    public void setForWho(String forWho) {
        this.forWho = forWho;
    }

    public ArrayList<Feature> getFeatures() {
        return features;
    }

    public void setFeatures(ArrayList<Feature> features) {
        this.features = features;
    }

    public int getForWhoColor() {
        return forWhoColor;
    }

    public void setForWhoColor(int forWhoColor) {
        this.forWhoColor = forWhoColor;
    }
}
