// Stand-in for the Quill Delta model (package delta, no artifact found): one insert operation of a delta. The
// insert is a text, or an embed (a map such as {"image": url}); the attributes format it (bold, color, link...;
// on a newline, the line: header, list, align, code-block...).
package delta;

import java.util.Map;

public class Op {
    private Object insert;
    private Map<String, Object> attributes;

    public Object getInsert() {
        return insert;
    }

    public void setInsert(Object insert) {
        this.insert = insert;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }
}
