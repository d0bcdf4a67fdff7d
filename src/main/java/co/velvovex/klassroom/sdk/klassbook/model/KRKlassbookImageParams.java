/*
 * Holds an image's scale, translate and ratio values as BigDecimal. Lombok @Data skips the getters
 * written out here and generates the setters, equals, hashCode and toString.
 */
package co.velvovex.klassroom.sdk.klassbook.model;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class KRKlassbookImageParams {

  public BigDecimal getScaleX() { return scaleX; }

  public BigDecimal getScaleY() { return scaleY; }

  public BigDecimal getTranslateX() { return translateX; }

  public BigDecimal getTranslateY() { return translateY; }

  public BigDecimal getRatio() { return ratio; }

  private BigDecimal scaleX;
  private BigDecimal scaleY;
  private BigDecimal translateX;
  private BigDecimal translateY;
  private BigDecimal ratio;
}
