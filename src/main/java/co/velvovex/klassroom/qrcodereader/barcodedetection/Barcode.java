package co.velvovex.klassroom.qrcodereader.barcodedetection;

/**
 * A code read from a camera frame.
 */
public class Barcode {
    private final String displayValue;

    public Barcode(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
