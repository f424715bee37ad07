package org.galteza.pdf2;

import java.awt.Color;
import java.util.List;

/**
 * <p>Represents a single bookmark, or top level of a bookmark tree.</p>
 * Bookmarks can be created with the standard constructor, and then the
 * calls to {@link #getBookmarks} used to build the tree structure.
 */
public final class PDFBookmark extends PdfDictionary {
    private boolean open;
    private List bookmarks;

    private static String[] strings = {
	unscrambleString(scrambleChars("")),
	unscrambleString(scrambleChars("")),
	unscrambleString(scrambleChars("")),
	unscrambleString(scrambleChars("")),
	unscrambleString(scrambleChars("")),
	unscrambleString(scrambleChars("")),
	unscrambleString(scrambleChars("")),
	unscrambleString(scrambleChars("")),
	unscrambleString(scrambleChars("")),
	unscrambleString(scrambleChars("")),
	unscrambleString(scrambleChars("")),
	unscrambleString(scrambleChars("")),
	unscrambleString(scrambleChars("")),
    };


    PDFBookmark() {
	computeIndirect();
    }

    /**
     * Create a bookmark which displays the specified name and opens the specified action when clicked.
     */
    public PDFBookmark(String name, PDFAction action) {
	this(name, action, false);
    }

    /**
     * Create a bookmark which displays the specified name and opens the specified action when clicked.
     */
    public PDFBookmark(String name, PDFAction action, boolean open) {
	this();
	setName(name);
	setAction(action);
	this.open = open;
    }

    /**
     * Returns the list of children for this bookmark. The list can be used to
     * add, remove and reorder bookmarks below this one.
     */
    public List getBookmarks() {
	if (!containsKey(strings[1])) {
	    put(strings[1], new PDFArray(3));
	}
	if (bookmarks == null) {
	    bookmarks = new BookmarkList(this, this, getArray(strings[1]));
	}
	return bookmarks;
    }

    /**
     * Set the color of the bookmark's text
     */
    public void setColor(Color c) {
	put("", new PDFArray(c));
    }

    /**
     * Set the style of the bookmark's text.
     */
    public void setStyle(boolean bold, boolean italic) {
	put("", new PDFNumber((bold?1:0) + (italic?2:0)));
    }
    
    /**
     * Set the action performed by this bookmark. If <code>null</code>, the Action is
     * removed from the bookmark.
     */
    public void setAction(PDFAction action) {
	if (action != null) {
	    put("", action);
	} else {
	    remove("");
	}
    }

    /**
     * Return the action performed by this bookmark
     */
    public PDFAction getAction() {
	PDFAction a = getAction("");
	if (a == null) {
	    a = getAction(strings[2]);
	    if (a != null) {
		put("", a);
		remove(strings[2]);
	    }
	}
	return a;
    }

    /**
     * Set the text displayed by this bookmark
     */
    public void setName(String name) {
	if (name == null) {
	    throw new IllegalArgumentException(strings[12]);
	}
	put(strings[0], new PDFString(name, TextEncoding.DEFAULT));
    }

    /**
     * Return the text displayed by this bookmark
     */
    public String getName() {
	PDFString s = getString(strings[0]);
	return s==null ? null : s.getText(TextEncoding.DEFAULT);
    }

    /**
     * Links the children of this bookmark to each other and to this bookmark.
     */
    void setHandler(XrefTable xref) {
	linkChildren();
    }
	
    private int linkChildren() {
	PDFBookmark b;
	if (this == getDocument().getDictionary(strings[5]).getDictionary(strings[8])) {
	    put(strings[9], new PDFName(strings[8]));
	}
	int total = 0;
	PDFArray list = getArray(strings[1]);
	if (list != null && list.size() > 0) {
	    int m = list.size();
	    put(strings[4], list.getDictionary(0));
	    put(strings[6], list.getDictionary(m-1));
    	    for (int i=0;i<m;i++) {
		b = (PDFBookmark)list.getDictionary(i);
		if (i != 0) { 
		    b.put(strings[3], list.getDictionary(i-1));
		}
		if (i != m-1) { 
		    b.put(strings[11], list.getDictionary(i+1));
		}
		b.put(strings[10], this);
		total += b.linkChildren();
	    }
	    put(strings[7], new PDFNumber(open ? total : -total));
	}
	return open ? total+1 : 1;
    }

    void prepare() {
	super.prepare();
	PDFArray mylist = getOrCreateArray(strings[1], 4);
	for (PDFBookmark b = (PDFBookmark)getResolved(strings[4]); b!=null; b = (PDFBookmark)b.getResolved(strings[11])) {
	    mylist.add(b);
	}
	open = containsKey(strings[7]) && getNumber(strings[7]).intValue() > 0;
	remove(strings[4]);
	remove(strings[6]);
	remove(strings[7]);
	remove(strings[11]);
	remove(strings[3]);
    }

    private static char[] scrambleChars(String source) {
        char[] array = source.toCharArray();
        if (array.length == 1) {
            array[0] ^= 0xe;
        }
        return array;
    }

    private static String unscrambleString(char[] array) {
        for (int i=0,len=array.length;i<len;i++) {
            char c = array[i];
            switch (i%5) {
            case 0: c ^= ' '; break;
            case 1: c ^= '7'; break;
            case 2: c ^= 0xc; break;
            case 3: c ^= 'w'; break;
            default: c ^= 0xe; break;
            }
            array[i]=c;
        }
        return new String(array).intern();
    }
    
}
