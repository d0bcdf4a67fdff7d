/*
 * Holds a list of KRBook snapshots and a separate position index that the caller manages. addBook
 * inserts a book without moving the index, and clearHistory empties the list and sets the index
 * back to 0.
 */
package co.velvovex.klassroom.sdk.klassbook.model;

import java.util.ArrayList;
import java.util.List;

public class KRBookHistory {

  private List<KRBook> books = new ArrayList<>();
  private int historyIndex;

  public KRBookHistory() {
  }

  public KRBookHistory(List<KRBook> books, int historyIndex) {
    // Keeps the caller's list itself, so later changes made through either reference are shared.
    this.books = books;
    this.historyIndex = historyIndex;
  }

  public KRBook getBook(int index) {
    return books.get(index);
  }

  /**
   * Inserts at the given position and shifts later books right. It throws
   * IndexOutOfBoundsException if the position is below 0 or above the list size, and the stored
   * historyIndex is left unchanged.
   */
  public void addBook(KRBook book, int historyIndex) {
    books.add(historyIndex, book);
  }

  public void clearHistory() {
    books.clear();
    historyIndex = 0;
  }

  public void setBooks(List<KRBook> books) {
    this.books = books;
  }

  public List<KRBook> getBooks() {
    return books;
  }

  public int getHistoryIndex() {
    return historyIndex;
  }

  public void setHistoryIndex(int historyIndex) {
    this.historyIndex = historyIndex;
  }

}
