// Stand-in for the app's backend server (HTTP API + XMPP): uploaded media. An uploaded file is kept in
// Store.files under /files/ and described as the app's KRAttachment reads it (type from its name or
// bytes, size, ratio of an image). Also a minimal PDF writer (pages of JPEG images or text lines),
// used for the klassbook PDF and the order invoice.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class Media {

    private Media() {
    }

    /** A stored upload: its attachment JSON (KRAttachment.build) and its bytes. */
    static final class Stored {
        final String id;
        final String type;
        final String path;
        final Map<String, Object> json;

        Stored(String id, String type, String path, Map<String, Object> json) {
            this.id = id;
            this.type = type;
            this.path = path;
            this.json = json;
        }
    }

    /** Stores the upload under /files/FOLDER/ID.EXT and describes it as an attachment. */
    static Stored store(Api.Call c, String folder, Api.Upload upload, int position) {
        String id = Store.newId();
        String extension = extension(upload.fileName, upload.data);
        String type = type(extension);
        String mimetype = mimetype(extension, upload.contentType);
        String path = "/files/" + folder + "/" + id + "." + extension;
        c.store.files.put(path, new Store.StoredFile(mimetype, upload.data));
        Map<String, Object> json = Json.obj("id", id, "name", upload.fileName, "position", position, "status", "uploaded",
                "type", type, "url", c.server.url(path), "thumb_url", c.server.url(path), "mimetype", mimetype,
                "extension", extension, "size", (long) upload.data.length);
        int[] size = type.equals("image") ? imageSize(upload.data) : null;
        if (size != null && size[1] > 0) json.put("ratio", (double) size[0] / size[1]);
        return new Stored(id, type, path, json);
    }

    static String extension(String fileName, byte[] data) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (dot >= 0 && dot < fileName.length() - 1) return fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (data.length > 3 && (data[0] & 0xFF) == 0x89 && data[1] == 'P') return "png";
        if (data.length > 3 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) return "jpg";
        if (data.length > 4 && data[0] == '%' && data[1] == 'P' && data[2] == 'D' && data[3] == 'F') return "pdf";
        return "bin";
    }

    static String type(String extension) {
        switch (extension) {
            case "jpg": case "jpeg": case "png": case "gif": case "webp": case "heic": case "bmp":
                return "image";
            case "mp4": case "mov": case "3gp": case "webm": case "mkv": case "m4v":
                return "video";
            case "m4a": case "mp3": case "aac": case "wav": case "ogg": case "amr": case "3ga": case "opus":
                return "audio";
            default:
                return "document";
        }
    }

    static String mimetype(String extension, String sent) {
        switch (extension) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "mp4": case "m4v": return "video/mp4";
            case "mov": return "video/quicktime";
            case "3gp": return "video/3gpp";
            case "m4a": return "audio/mp4";
            case "mp3": return "audio/mpeg";
            case "aac": return "audio/aac";
            case "wav": return "audio/wav";
            case "ogg": case "opus": return "audio/ogg";
            case "pdf": return "application/pdf";
            default: return sent == null ? "application/octet-stream" : sent;
        }
    }

    /** Width, height and colour components (3 for a PNG) of a PNG or JPEG image, or null. */
    static int[] imageSize(byte[] d) {
        if (d.length > 24 && (d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return new int[]{int32(d, 16), int32(d, 20), 3};
        }
        if (d.length > 4 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8) {
            int i = 2;
            while (i + 9 < d.length) {
                if ((d[i] & 0xFF) != 0xFF) return null;
                int marker = d[i + 1] & 0xFF;
                int length = (d[i + 2] & 0xFF) << 8 | (d[i + 3] & 0xFF);
                boolean startOfFrame = marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
                if (startOfFrame) {
                    int height = (d[i + 5] & 0xFF) << 8 | (d[i + 6] & 0xFF);
                    int width = (d[i + 7] & 0xFF) << 8 | (d[i + 8] & 0xFF);
                    return new int[]{width, height, d[i + 9] & 0xFF};
                }
                i += 2 + length;
            }
        }
        return null;
    }

    private static int int32(byte[] d, int at) {
        return (d[at] & 0xFF) << 24 | (d[at + 1] & 0xFF) << 16 | (d[at + 2] & 0xFF) << 8 | (d[at + 3] & 0xFF);
    }

    // ---- PDF ----

    /** One page of a PDF: images (any format ImageIO reads) and text lines under them. */
    static final class PdfPage {
        final List<byte[]> images;
        final List<String> lines;

        PdfPage(List<byte[]> images, List<String> lines) {
            this.images = images;
            this.lines = lines;
        }
    }

    /**
     * A PDF with one landscape A4 page per PdfPage: its images in a grid above its text lines
     * (Helvetica). Images are re-encoded as JPEG and embedded with DCTDecode.
     */
    static byte[] pdf(List<PdfPage> pages) {
        double pageWidth = 842, pageHeight = 595, margin = 36, lineHeight = 16;
        // 1: catalog, 2: pages, 3: font; then per page: page, contents, its images
        List<byte[]> objects = new ArrayList<>();
        List<Integer> pageIds = new ArrayList<>();
        int next = 4;
        for (PdfPage page : pages) {
            int pageId = next++;
            int contentId = next++;
            List<byte[]> jpegs = new ArrayList<>();
            for (byte[] image : page.images) {
                byte[] jpeg = jpeg(image);
                if (jpeg != null) jpegs.add(jpeg);
            }
            StringBuilder content = new StringBuilder();
            StringBuilder xobjects = new StringBuilder();
            double textHeight = page.lines.size() * lineHeight;
            int columns = (int) Math.ceil(Math.sqrt(jpegs.size()));
            int rows = columns == 0 ? 0 : (int) Math.ceil(jpegs.size() / (double) columns);
            double top = pageHeight - margin, bottom = margin + textHeight + (textHeight > 0 ? 8 : 0);
            for (int n = 0; n < jpegs.size(); n++) {
                int[] size = imageSize(jpegs.get(n));
                double cellWidth = (pageWidth - 2 * margin) / columns, cellHeight = (top - bottom) / rows;
                double scale = Math.min((cellWidth - 6) / size[0], (cellHeight - 6) / size[1]);
                double w = size[0] * scale, h = size[1] * scale;
                double x = margin + (n % columns) * cellWidth + (cellWidth - w) / 2;
                double y = top - (n / columns + 1) * cellHeight + (cellHeight - h) / 2;
                content.append(String.format(Locale.ROOT, "q %.2f 0 0 %.2f %.2f %.2f cm /Im%d Do Q\n", w, h, x, y, n + 1));
                xobjects.append(" /Im").append(n + 1).append(' ').append(next + n).append(" 0 R");
            }
            double y = margin + textHeight - lineHeight + 4;
            for (String line : page.lines) {
                content.append(String.format(Locale.ROOT, "BT /F1 12 Tf %.2f %.2f Td (%s) Tj ET\n", margin, y, pdfText(line)));
                y -= lineHeight;
            }
            byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);
            String resources = "/Font << /F1 3 0 R >>" + (xobjects.length() > 0 ? " /XObject <<" + xobjects + " >>" : "");
            objects.add(ascii(pageId + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + (int) pageWidth + " " + (int) pageHeight
                    + "] /Resources << " + resources + " >> /Contents " + contentId + " 0 R >>\nendobj\n"));
            objects.add(concat(ascii(contentId + " 0 obj\n<< /Length " + stream.length + " >>\nstream\n"), stream, ascii("\nendstream\nendobj\n")));
            for (byte[] jpeg : jpegs) {
                int[] size = imageSize(jpeg);
                String colours = size[2] == 1 ? "/DeviceGray" : size[2] == 4 ? "/DeviceCMYK" : "/DeviceRGB";
                objects.add(concat(ascii((next++) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + size[0] + " /Height " + size[1]
                        + " /ColorSpace " + colours + " /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length + " >>\nstream\n"),
                        jpeg, ascii("\nendstream\nendobj\n")));
            }
            pageIds.add(pageId);
        }
        StringBuilder kids = new StringBuilder();
        for (int id : pageIds) kids.append(id).append(" 0 R ");
        objects.add(0, ascii("3 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>\nendobj\n"));
        objects.add(0, ascii("2 0 obj\n<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pageIds.size() + " >>\nendobj\n"));
        objects.add(0, ascii("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ascii("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n"));
        List<Integer> offsets = new ArrayList<>();
        for (byte[] object : objects) {
            offsets.add(out.size());
            out.writeBytes(object);
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) table.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(ascii(table.toString()));
        return out.toByteArray();
    }

    /** The image as baseline RGB JPEG (a JPEG is kept as it is), or null if it can't be read. */
    private static byte[] jpeg(byte[] image) {
        if (image.length > 2 && (image[0] & 0xFF) == 0xFF && (image[1] & 0xFF) == 0xD8 && imageSize(image) != null) return image;
        try {
            BufferedImage read = ImageIO.read(new ByteArrayInputStream(image));
            if (read == null) return null;
            BufferedImage rgb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(read, 0, 0, java.awt.Color.WHITE, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(rgb, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static String pdfText(String text) {
        StringBuilder out = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (ch == '(' || ch == ')' || ch == '\\') out.append('\\').append(ch);
            else if (ch < 32 || ch > 255) out.append('?');
            else out.append(ch);
        }
        return out.toString();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
