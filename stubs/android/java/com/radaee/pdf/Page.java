// Stand-in for the PDF library's page (com.radaee.pdf.Page): only its annotation type is named by the app.
package com.radaee.pdf;

public class Page {
    public class Annotation {
    }
}
