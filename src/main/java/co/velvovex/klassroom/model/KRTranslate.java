/*
 * A mutable 2D offset whose coordinates default to zero.
 */
package co.velvovex.klassroom.model;

public class KRTranslate {

    private double x = 0d;
    private double y = 0d;

    public KRTranslate() {
    }

    public KRTranslate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return this.x;
    }

    /**
     * Both setters return this, so calls can be chained, as in new KRTranslate().setX(1).setY(2).
     */
    public KRTranslate setX(double x) {
        this.x = x;
        return this;
    }

    public double getY() {
        return this.y;
    }

    public KRTranslate setY(double y) {
        this.y = y;
        return this;
    }
}
