/*
 * Paper sizes a book can be printed on, each with a unit label and a width and height in
 * millimetres, where width is the shorter side. DIGITAL has zero size. KRBookPurchase reads the
 * constant from JSON with valueOf and lower-cases its name into a product ID, so renaming a
 * constant changes both.
 */
package co.velvovex.klassroom.sdk.klassbook.enumiration;

public enum KRBookPaperType {
  LETTER("LETTER", "mm", 216, 279),                  // 8.5" x 11"    - 279mm x 216mm
  TABLOID("TABLOID", "mm", 279, 432),                 // 11”x 17”      - 279mm x 432mm
  LEGAL("LEGAL", "mm", 216, 356),                    // 8.5" x 14"    - 356mm x 216mm
  STATEMENT("STATEMENT", "mm", 140, 216),             // 5.5" x 8.5"   - 140mm x 216mm
  EXECUTIVE("EXECUTIVE", "mm", 184, 267),             // 7.2" x 10.5"  - 267mm x 184mm
  FOLIO("FOLIO", "mm", 216, 330),                    // 8.5" x 13"    - 330mm x 216mm
  A3("A3", "mm", 297, 420),
  A4("A4", "mm", 210, 297),
  A5("A5", "mm", 148, 210),
  B4("B4", "mm", 250, 353),
  B5("B5", "mm", 176, 250),
  /**
   * DIGITAL has no physical size, so getUnitSize returns 0 for it.
   */
  DIGITAL("DIGITAL", "mm", 0, 0);


  private String name;
  private String unitMeasurement;
  private int width;
  private int height;

  KRBookPaperType(String name, String unitMeasurement, int width, int height) {
    this.name = name;
    this.unitMeasurement = unitMeasurement;
    this.width = width;
    this.height = height;
  }

  /**
   * Divides the longer side by 100 after the float cast, so the fraction is kept: A4 gives 297 /
   * 100 = 2.97 and LEGAL gives 356 / 100 = 3.56.
   */
  public float getUnitSize() {
    return (float) Math.max(width, height) / 100;
  }

  public String getName() {
    return name;
  }

  /**
   * Each constant is one shared instance, so these setters change the value for every user of that
   * constant in the process.
   */
  public void setName(String name) {
    this.name = name;
  }

  public String getUnitMeasurement() {
    return unitMeasurement;
  }

  public void setUnitMeasurement(String unitMeasurement) {
    this.unitMeasurement = unitMeasurement;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }
}
