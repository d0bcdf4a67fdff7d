/*
 * Lombok generates accessors, equals and toString for four indices starting at 0.
 */
package co.velvovex.klassroom.model;

import lombok.Data;

@Data
public class KRIndexMap {
    private int bookIndex = 0;
    private int pageIndex = 0;
    private int layerIndex = 0;
    private int elementIndex = 0;
}
