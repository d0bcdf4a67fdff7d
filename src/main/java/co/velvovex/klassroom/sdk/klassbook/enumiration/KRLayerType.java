/*
 * Layout modes a layer can use: custom, free or grid.
 */
package co.velvovex.klassroom.sdk.klassbook.enumiration;

public enum KRLayerType {
  CUSTOM,
  FREE,
  GRID;
}
