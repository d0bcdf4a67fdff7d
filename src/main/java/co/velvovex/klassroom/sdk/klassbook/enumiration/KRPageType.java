/*
 * Roles a page can have in a book, from the covers, title and section pages to the student pages
 * and grid, plus NONE.
 */
package co.velvovex.klassroom.sdk.klassbook.enumiration;

public enum KRPageType {
  COVER_BACK,
  COVER_FRONT,
  BLANK,
  BLANK_FOREVER,
  TITLE,
  SECTION,
  DIVIDER,
  SPLASH,
  STUDENTS,
  STUDENTS_START,
  STUDENTS_MIDDLE,
  STUDENTS_END, GRID,
  NONE;
}
