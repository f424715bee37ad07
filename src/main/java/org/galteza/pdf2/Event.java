package org.galteza.pdf2;

/**
 * Enumeration of scripting event types
 * 
 */
public final class Event {

	private static String[] strings = {
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
	};

    /**
     * Scripting event that runs when the document is opened
     */
    public static final Event OPEN = new Event(decode(toXorChars("")));
    /**
     * Scripting event that runs when the document is closed
     */
    public static final Event CLOSE = new Event(decode(toXorChars("")));
    /**
     * Scripting event that runs when a field is clicked on 
     */
    public static final Event CLICK = new Event(strings[2]);
    /**
     * Scripting event that runs when the mouse enters a field 
     */
    public static final Event MOUSEOVER = new Event(decode(toXorChars("")));
    /**
     * Scripting event that runs when the mouse leaves a field 
     */
    public static final Event MOUSEOUT = new Event(decode(toXorChars("")));
    /**
     * Scripting event that runs when the mouse is pressed over a field 
     */
    public static final Event MOUSEDOWN = new Event(decode(toXorChars("")));
    /**
     * Scripting event that runs when the mouse button is released over a field 
     */
    public static final Event MOUSEUP = new Event(decode(toXorChars("")));
    /**
     * Scripting event that runs when the focus enters a field
     */
    public static final Event FOCUS = new Event(decode(toXorChars("")));
    /**
     * Scripting event that runs when the focus leaves a field
     */
    public static final Event BLUR = new Event(decode(toXorChars("")));
    /**
     * Scripting event that runs when a key is pressed while the focus is in a field
     */
    public static final Event KEYPRESS = new Event(decode(toXorChars("")));
    /**
     * Scripting event that runs when a field's content is formatted for display
     */
    public static final Event FORMAT = new Event(decode(toXorChars("")));
    /**
     * Scripting event that runs when a field's value changes due to a keystroke
     */
    public static final Event CHANGE = new Event(decode(toXorChars("")));
    /**
     * Scripting event that runs when a field's value changes due to anything other than a keystroke
     */
    public static final Event OTHERCHANGE = new Event(decode(toXorChars("")));
    /**
     * Scripting event that runs before the document is saved to file
     */
    public static final Event PRE_SAVE = new Event(decode(toXorChars("")));
    /**
     * Scripting event that runs after the document is saved to file
     */
    public static final Event POST_SAVE = new Event(decode(toXorChars("")));
    /**
     * Scripting event that runs before the document is printed
     */
    public static final Event PRE_PRINT = new Event(decode(toXorChars("")));
    /**
     * Scripting event that runs after the document is printed
     */
    public static final Event POST_PRINT = new Event(decode(toXorChars("")));

    /**
     * Return an array of all items in the Event enum
     */
    public static final Event[] ALL = new Event[] { OPEN, CLOSE, CLICK, MOUSEOVER, MOUSEOUT, MOUSEDOWN, MOUSEUP, FOCUS, BLUR, KEYPRESS, FORMAT, CHANGE, OTHERCHANGE, PRE_SAVE, POST_SAVE, PRE_PRINT, POST_PRINT };

    private String label;

    private Event(String label) {
        this.label = label;
    }

    public String toString() {
        return label;
    }

    static String getDocumentScriptName(Event e) {
        if (e == OPEN) return strings[8];
        else if (e == CLOSE) return strings[3];
        else if (e == PRE_SAVE) return strings[5];
        else if (e == POST_SAVE) return strings[7];
        else if (e == PRE_PRINT) return strings[6];
        else if (e == POST_PRINT) return strings[4];
        return null;
    }
    
    static String getWindowScriptName(Event e) {
        if (e == OPEN) return "";
        else if (e == CLOSE) return "";
        return null;
    }
    
    static String getFieldScriptName(Event e) {
        if (e == CLICK) return strings[2];
        else if (e == MOUSEOVER) return "";
        else if (e == MOUSEOUT) return "";
        else if (e == MOUSEDOWN) return "";
        else if (e == MOUSEUP) return "";
        else if (e == FOCUS) return strings[0];
        else if (e == BLUR) return strings[1];
        return null;
    }

    static String getFormatScriptName(Event e) {
        if (e == KEYPRESS) return "";
        else if (e == FORMAT) return "";
        else if (e == CHANGE) return "";
        else if (e == OTHERCHANGE) return "";
        return null;
    }

    static boolean isDocumentEvent(Event e) {
        return e == OPEN || e == CLOSE || e == PRE_SAVE || e == POST_SAVE || e == PRE_PRINT || e == POST_PRINT;
    }

    static boolean isWindowEvent(Event e) {
        return e == OPEN || e == CLOSE;
    }

    static boolean isFieldEvent(Event e) {
        return e == CLICK || e == MOUSEOVER || e == MOUSEOUT || e == MOUSEDOWN || e == MOUSEUP || e == FOCUS || e == BLUR;
    }

    static boolean isFormatEvent(Event e) {
        return e == KEYPRESS || e == FORMAT || e == CHANGE || e == OTHERCHANGE;
    }

    private static char[] toXorChars(String str) {
        char[] s = str.toCharArray();
        /* Strings shorter than two characters get an extra XOR on their first character */
        if (s.length==1) s[0]^=0x5e;
        return s;
    }

    private static String decode(char[] s) {
        for (char i=0,t=(char)(s.length);i<t;i++) {
            switch(i%5) {
                case 0 : s[i]^=0x18; break;
                case 1 : s[i]^=0x51; break;
                case 2 : s[i]^=0x1f; break;
                case 3 : s[i]^=0x3b; break;
                default : s[i]^=0x5e; break;
                }
        }
        return new String(s).intern();
    }

}
