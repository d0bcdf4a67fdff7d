/*
 * Combines a base offset, a scale and a translation into one value with Lombok-generated
 * accessors, a toString and value equality.
 */
package co.velvovex.klassroom.model;

import java.math.BigDecimal;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class KRTransform {

    private KRTranslate baseT;
    private KRScale scale;
    private KRTranslate translate;

    public KRTransform(double baseX, double baseY, BigDecimal scaleX, BigDecimal scaleY, double translationX, double translationY) {
        this.baseT = new KRTranslate(baseX, baseY);
        // The scale factors arrive as BigDecimal but are stored as doubles, so any precision
        // beyond a double is lost, and a null argument throws here.
        this.scale = new KRScale(scaleX.doubleValue(), scaleY.doubleValue());
        this.translate = new KRTranslate(translationX, translationY);
    }
}
