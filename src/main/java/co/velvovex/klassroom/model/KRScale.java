/*
 * Scale factors for two axes that default to 1, with setters that return this so calls chain, for
 * example new KRScale().setX(2).setY(0.5).
 */
package co.velvovex.klassroom.model;

public class KRScale {
    private double x = 1;
    private double y = 1;

    public KRScale() {
    }

    public KRScale(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public KRScale setX(double x) {
        this.x = x;
        return this;
    }

    public double getY() {
        return y;
    }

    public KRScale setY(double y) {
        this.y = y;
        return this;
    }
}
