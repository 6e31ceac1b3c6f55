package app.util;

import java.io.PrintWriter;
import java.io.Writer;

public class CsvWriter {

    private PrintWriter writer;
    private char separator;
    private char quoteChar;
    private char escapeChar;
    private String lineEnd;

    public CsvWriter(Writer writer) {
        this(writer, ',', QUOTE_CHAR, ESCAPE_CHAR, DEFAULT_LINE_END);
    }

    public CsvWriter(Writer writer, char separator, char quoteChar, char escapeChar, String lineEnd) {
        this.writer = new PrintWriter(writer);
        this.separator = separator;
        this.quoteChar = quoteChar;
        this.escapeChar = escapeChar;
        this.lineEnd = lineEnd;
    }
    static final char QUOTE_CHAR = ' ';
    static final char ESCAPE_CHAR = ' ';
    static final String DEFAULT_LINE_END = "\n";

    public void close() {
        writer.flush();
        writer.close();
    }

    public void writeNext(String[] nextLine) {

        if (nextLine == null)
            return;

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < nextLine.length; i++) {

            if (i != 0) {
                sb.append(separator);
            }

            String nextElement = nextLine[i];
            if (nextElement == null)
                continue;

            // element characters are only written when a quote character is set
            if (quoteChar != '\u0000') {
                for (int j = 0; j < nextElement.length(); j++) {
                    char nextChar = nextElement.charAt(j);
                    if (escapeChar !=  '\u0000' && nextChar == quoteChar) {
                        sb.append(escapeChar).append(nextChar);
                    } else if (escapeChar != '\u0000' && nextChar == escapeChar) {
                        sb.append(escapeChar).append(nextChar);
                    } else {
                            sb.append(nextChar);
                    }
                }
            }

            if (quoteChar != '\u0000')
                sb.append(quoteChar);
        }

        sb.append(lineEnd);
        writer.write(sb.toString());

    }

}
