// Stand-in for the PDF library's document (com.radaee.pdf.Document): checks the %PDF- header and
// counts the page objects by plain text parsing; renders nothing.
package com.radaee.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private volatile int pageCount = -1;

    /** 0 ok, -3 not a PDF, -10 missing or unreadable file. */
    public int Open(String path, String password) {
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) return -10;
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int n = 0, r;
            while (n < bytes.length && (r = in.read(bytes, n, bytes.length - n)) > 0) n += r;
        } catch (IOException e) {
            return -10;
        }
        String text = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) return -3;
        int count = 0;
        for (Matcher m = PAGE.matcher(text); m.find(); ) count++;
        pageCount = count;
        return 0;
    }

    public void GetPagesMaxSize() {
    }

    public int GetPageCount() {
        return Math.max(pageCount, 0);
    }

    public void Close() {
        pageCount = -1;
    }
}
