/*
 * Groups an index map, wrapper and inner sizes as BigDecimal and an image runtime, with accessors,
 * equals, hashCode and toString generated by Lombok @Data.
 */
package co.velvovex.klassroom.sdk.klassbook.model;

import co.velvovex.klassroom.model.KRIndexMap;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRImageComponent;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class KRSwapElement {

  private KRIndexMap indexMap;
  private BigDecimal wrapperWidth;
  private BigDecimal wrapperHeight;
  private KRImageComponent.ImageRuntime imageRuntime;
  private BigDecimal innerWidth;
  private BigDecimal innerHeight;
}
