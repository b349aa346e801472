// Stand-in for the PDF library's page layout (com.radaee.view.PDFLayout): only named as a callback parameter type.
package com.radaee.view;

public class PDFLayout {
}
