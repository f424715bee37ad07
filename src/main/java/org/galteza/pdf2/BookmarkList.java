/*
 * Guards a bookmark's child list so add and set accept only non-null PDFBookmark elements,
 * rejecting anything else with an exception before the superclass stores it.
 */
package org.galteza.pdf2;

class BookmarkList extends PDFObjectList {

    private static String[] strings = {
	unscrambleString(scrambleChars("")), 
	unscrambleString(scrambleChars("")) 
    };

    private final PDFBookmark owner;
    
    BookmarkList(PDFBookmark owner, PDFObject parentobject, PDFArray array) {
        super(parentobject, array);
	this.owner = owner;
    }

    public void add(int index, Object element) {
	// checkElement either throws or returns true, so the superclass insert runs only for a
	// PDFBookmark.
	if (checkElement(element)) {
	    super.add(index, element);
	}
    }

    public Object set(int index, Object element) {
	Object o = null;
	// Because a bad element throws, o always takes the replaced element returned by super.set.
	if (checkElement(element)) {
	    o = super.set(index, element);
	}
	return o;
    }

    /**
     * Null fails first with NullPointerException; any other non-PDFBookmark fails with
     * ClassCastException.
     */
    private boolean checkElement(Object element) {
	if (element == null) {
	    throw new NullPointerException(strings[0]);
	} else if (!(element instanceof PDFBookmark)) {
	    throw new ClassCastException(strings[1]);
	}
	return true;
    }

    private static char[] scrambleChars(String source) {
        char[] array = source.toCharArray();
        if (array.length == 1) {
            array[0] ^= 0x17;
        }
        return array;
    }

    private static String unscrambleString(char[] array) {
        for (int i=0,len=array.length;i<len;i++) {
            char c = array[i];
            // The XOR key cycles every five positions, e.g. index 7 uses the case 2 key.
            switch (i%5) {
            case 0: c ^= 'A'; break;
            case 1: c ^= '['; break;
            case 2: c ^= 0x1b; break;
            case 3: c ^= 'B'; break;
            default: c ^= 0x17; break;
            }
            array[i]=c;
        }
        return new String(array).intern();
    }
    

}
