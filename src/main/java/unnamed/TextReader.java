/*
 * Loads a classpath resource in full on the first call to readCount or readLine, decodes it as
 * UTF-8 and splits it into lines. The lines stay cached in a Vector, and readLine hands them out
 * in order through the next cursor.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a UTF-8 text resource line by line: readCount gives the number of lines, readLine each
 * line in turn.
 */
public final class TextReader {
   private final String path;
   private Vector lines;
   private int next;

   public TextReader(String path) {
      this.path = path;
   }

   public final int readCount() throws IOException {
      if (this.lines == null) {
         InputStream in = this.getClass().getResourceAsStream(this.path);
         if (in == null) {
            throw new IOException("missing " + this.path);
         }

         byte[] block = new byte[1024];
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         // Copies the stream in 1024-byte blocks until read returns zero or less.
         for (int n; (n = in.read(block)) > 0;) {
            bytes.write(block, 0, n);
         }
         in.close();
         String text = new String(bytes.toByteArray(), "UTF-8");

         this.lines = new Vector();
         StringBuffer buf = new StringBuffer();
         // Splits on '\n' and drops every '\r', so "a\r\nb" gives "a" and "b"; an empty line
         // between two newlines is kept, but text ending in "\n" adds no empty last line.
         for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '\n') {
               this.lines.addElement(buf.toString());
               buf.setLength(0);
            } else if (c != '\r') {
               buf.append(c);
            }
         }
         if (buf.length() > 0) {
            this.lines.addElement(buf.toString());
         }
      }

      return this.lines.size();
   }

   public final String readLine() throws IOException {
      this.readCount();
      // Past the last line, elementAt throws ArrayIndexOutOfBoundsException.
      return (String) this.lines.elementAt(this.next++);
   }
}
