/*
 * Subclasses BigDecimal with constructors that pass through to the matching BigDecimal
 * constructors for char arrays, strings, doubles, BigIntegers, ints and longs. Its static
 * create(double) returns the value rounded half-up to two decimal places.
 */
package co.velvovex.klassroom.sdk.klassroom.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * BigDecimal whose create() rounds to scale 2
 */
public class Big2Decimal extends BigDecimal {

    public Big2Decimal(char[] chars, int offset, int length) {
        super(chars, offset, length);
        setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public Big2Decimal(char[] chars, int offset, int length, MathContext mathContext) {
        super(chars, offset, length, mathContext);
        setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public Big2Decimal(char[] chars) {
        super(chars);
        setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public Big2Decimal(char[] chars, MathContext mathContext) {
        super(chars, mathContext);
        setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public Big2Decimal(String value) {
        super(value);
        setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public Big2Decimal(String value, MathContext mathContext) {
        super(value, mathContext);
        setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * new BigDecimal(double) keeps the exact binary expansion of the double rather than its
     * shortest decimal form.
     */
    public Big2Decimal(double value) {
        super(value);
        setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public Big2Decimal(double value, MathContext mathContext) {
        super(value, mathContext);
        setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public Big2Decimal(BigInteger value) {
        super(value);
        setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public Big2Decimal(BigInteger value, MathContext mathContext) {
        super(value, mathContext);
    }

    public Big2Decimal(BigInteger unscaledValue, int scale) {
        super(unscaledValue, scale);
        setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public Big2Decimal(BigInteger unscaledValue, int scale, MathContext mathContext) {
        super(unscaledValue, scale, mathContext);
        setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public Big2Decimal(int value) {
        super(value);
        setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public Big2Decimal(int value, MathContext mathContext) {
        super(value, mathContext);
        setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public Big2Decimal(long value) {
        super(value);
        setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public Big2Decimal(long value, MathContext mathContext) {
        super(value, mathContext);
        setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Rounds half-up from the double's exact binary value, not its printed form. So create(1.005)
     * gives 1.00, because the stored double lies slightly below 1.005, while create(2.5) gives
     * 2.50. The result comes from setScale and is a plain BigDecimal, not a Big2Decimal.
     */
    public static BigDecimal create(double value) {
        return new Big2Decimal(value).setScale(2, BigDecimal.ROUND_HALF_UP);
    }
}
