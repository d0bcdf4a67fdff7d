/*
 * Button kinds for a rich text toolbar, covering formatting, lists, alignment, undo and redo.
 */
package co.velvovex.klassroom.model;

public enum KRRichToolbarButtonType {
    BOLD,
    ITALIC,
    STRIKE,
    LINK,
    COLOR,
    UNLIST,
    ORLIST,
    CODEBLOCK,
    ALIGN,
    UNDO,
    REDO,
    UNDERLINE;
}
