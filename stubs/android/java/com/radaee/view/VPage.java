// Stand-in for the PDF library's view page (com.radaee.view.VPage): only named as a callback parameter type.
package com.radaee.view;

public class VPage {
}
