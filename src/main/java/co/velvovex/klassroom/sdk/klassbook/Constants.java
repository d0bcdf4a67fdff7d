/*
 * Holds one shared rounding precision constant, set to two.
 */
package co.velvovex.klassroom.sdk.klassbook;

public class Constants {
public static final int ROUND_PRECISION = 2;
}
