// Stand-in for the rich text editor library (package richeditor, no artifact found): the alignments of a line.
package richeditor;

public enum AlignType {
    ALIGN_LEFT,
    ALIGN_CENTER,
    ALIGN_RIGHT,
    ALIGN_JUSTIFY
}
