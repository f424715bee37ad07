/*
 * Models a whole PDF as the trailer dictionary, holding the catalog under strings[22] and the info
 * dictionary under strings[42]. A document is built empty, copied from another PDF through an
 * identity map of copies, or loaded from a PDFReader at a chosen revision, after which pages,
 * annotations and form fields are normalised. Pages are reached through getPages, which wraps the
 * catalog's page-tree array in a PDF$0 list, and render prepares IDs, metadata, encryption and
 * signatures before the XrefTable writes the objects. Static state shared by all documents holds
 * the decoded string table, the license state and the debug indent.
 */
package org.galteza.pdf2;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.galteza.util.CountingOutputStream;
import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;

/**
 * The PDF class represents a PDF document as a whole.
 */
public final class PDF extends PdfDictionary {
   /**
    * Number of leading chars of strings[50] that logDebug prints as indentation; it starts at 1
    * and moves with nested debug messages.
    */
   static int debugIndent;

   /**
    * The library version
    */
   public static final String VERSION;
   /**
    * True when the class probed in the static initialiser could be loaded.
    */
   static final boolean hasOptionalClass;
   private static int[] revokedLicenseIds;
   /**
    * 0 means no key set, 1 means the key passed the first class check, 2 means it failed that
    * check but passed the second; isLicensed is true for 0 and 2, hasLicense for 1 and 2.
    */
   private static int licenseState;
   /**
    * Set by checkLicenseKey and written into bytes 4 and 5 of each new document ID in render.
    */
   private static int licenseId;

   /**
    * Head of a chain of cross-reference tables; the reader constructor walks getParent to reach
    * older revisions.
    */
   private XrefTable revisions;
   private Locale locale;
   /**
    * Count of source revisions kept; stays 0 for documents not loaded from a reader.
    */
   private int revisionCount;
   private int sourceVersion;
   private EncryptionHandler encryptionHandler;
   /**
    * Package-visible so the page list can merge each inserted page's profile into it.
    */
   OutputProfile outputProfile;
   /**
    * Cached page list, rebuilt by getPages whenever the catalog's page array is replaced by
    * another object.
    */
   private PDFObjectList pageList;
   private BoundMap namedActionMap;

   public static final String PAGESIZE_A4;
   public static final String PAGESIZE_A4_LANDSCAPE;
   public static final String PAGESIZE_LETTER;
   public static final String PAGESIZE_LETTER_LANDSCAPE;
   public static final String PAGESIZE_A5;
   public static final String PAGESIZE_A5_LANDSCAPE;

   static Class licenseClassA;
   static Class licenseClassB;
   private static String[] strings;

   static {
      // Holds 188 entries, indexes 0 to 187, and must be filled before strings is assigned, since
      // the VERSION and property checks below already read strings[139] and strings[48].
      String[] decoded = new String[188];
      PAGESIZE_A5_LANDSCAPE = decodeKey(prepareKey(""));
      PAGESIZE_LETTER_LANDSCAPE = decodeKey(prepareKey(""));
      PAGESIZE_A4 = decodeKey(prepareKey(""));
      PAGESIZE_A5 = decodeKey(prepareKey(""));
      PAGESIZE_LETTER = decodeKey(prepareKey(""));
      PAGESIZE_A4_LANDSCAPE = decodeKey(prepareKey(""));
      decoded[0] = decodeKey(prepareKey(""));
      decoded[1] = decodeKey(prepareKey(""));
      decoded[2] = decodeKey(prepareKey(""));
      decoded[3] = decodeKey(prepareKey(""));
      decoded[4] = decodeKey(prepareKey(""));
      decoded[5] = decodeKey(prepareKey(""));
      decoded[6] = decodeKey(prepareKey(""));
      decoded[7] = decodeKey(prepareKey(""));
      decoded[8] = decodeKey(prepareKey(""));
      decoded[9] = decodeKey(prepareKey(""));
      decoded[10] = decodeKey(prepareKey(""));
      decoded[11] = decodeKey(prepareKey(""));
      decoded[12] = decodeKey(prepareKey(""));
      decoded[13] = decodeKey(prepareKey(""));
      decoded[14] = decodeKey(prepareKey(""));
      decoded[15] = decodeKey(prepareKey(""));
      decoded[16] = decodeKey(prepareKey(""));
      decoded[17] = decodeKey(prepareKey(""));
      decoded[18] = decodeKey(prepareKey(""));
      decoded[19] = decodeKey(prepareKey(""));
      decoded[20] = decodeKey(prepareKey(""));
      decoded[21] = decodeKey(prepareKey(""));
      decoded[22] = decodeKey(prepareKey(""));
      decoded[23] = decodeKey(prepareKey(""));
      decoded[24] = decodeKey(prepareKey(""));
      decoded[25] = decodeKey(prepareKey(""));
      decoded[26] = decodeKey(prepareKey(""));
      decoded[27] = decodeKey(prepareKey(""));
      decoded[28] = decodeKey(prepareKey(""));
      decoded[29] = decodeKey(prepareKey(""));
      decoded[30] = decodeKey(prepareKey(""));
      decoded[31] = decodeKey(prepareKey(""));
      decoded[32] = decodeKey(prepareKey(""));
      decoded[33] = decodeKey(prepareKey(""));
      decoded[34] = decodeKey(prepareKey(""));
      decoded[35] = decodeKey(prepareKey(""));
      decoded[36] = decodeKey(prepareKey(""));
      decoded[37] = decodeKey(prepareKey(""));
      decoded[38] = decodeKey(prepareKey(""));
      decoded[39] = decodeKey(prepareKey(""));
      decoded[40] = decodeKey(prepareKey(""));
      decoded[41] = decodeKey(prepareKey(""));
      decoded[42] = decodeKey(prepareKey(""));
      decoded[43] = decodeKey(prepareKey(""));
      decoded[44] = decodeKey(prepareKey(""));
      decoded[45] = decodeKey(prepareKey(""));
      decoded[46] = decodeKey(prepareKey(""));
      decoded[47] = decodeKey(prepareKey(""));
      decoded[48] = decodeKey(prepareKey(""));
      decoded[49] = decodeKey(prepareKey(""));
      decoded[50] = decodeKey(prepareKey(""));
      decoded[51] = decodeKey(prepareKey(""));
      decoded[52] = decodeKey(prepareKey(""));
      decoded[53] = decodeKey(prepareKey(""));
      decoded[54] = decodeKey(prepareKey(""));
      decoded[55] = decodeKey(prepareKey(""));
      decoded[56] = decodeKey(prepareKey(""));
      decoded[57] = decodeKey(prepareKey(""));
      decoded[58] = decodeKey(prepareKey(""));
      decoded[59] = decodeKey(prepareKey(""));
      decoded[60] = decodeKey(prepareKey(""));
      decoded[61] = decodeKey(prepareKey(""));
      decoded[62] = decodeKey(prepareKey(""));
      decoded[63] = decodeKey(prepareKey(""));
      decoded[64] = decodeKey(prepareKey(""));
      decoded[65] = decodeKey(prepareKey(""));
      decoded[66] = decodeKey(prepareKey(""));
      decoded[67] = decodeKey(prepareKey(""));
      decoded[68] = decodeKey(prepareKey(""));
      decoded[69] = decodeKey(prepareKey(""));
      decoded[70] = decodeKey(prepareKey(""));
      decoded[71] = decodeKey(prepareKey(""));
      decoded[72] = decodeKey(prepareKey(""));
      decoded[73] = decodeKey(prepareKey(""));
      decoded[74] = decodeKey(prepareKey(""));
      decoded[75] = decodeKey(prepareKey(""));
      decoded[76] = decodeKey(prepareKey(""));
      decoded[77] = decodeKey(prepareKey(""));
      decoded[78] = decodeKey(prepareKey(""));
      decoded[79] = decodeKey(prepareKey(""));
      decoded[80] = decodeKey(prepareKey(""));
      decoded[81] = decodeKey(prepareKey(""));
      decoded[82] = decodeKey(prepareKey(""));
      decoded[83] = decodeKey(prepareKey(""));
      decoded[84] = decodeKey(prepareKey(""));
      decoded[85] = decodeKey(prepareKey(""));
      decoded[86] = decodeKey(prepareKey(""));
      decoded[87] = decodeKey(prepareKey(""));
      decoded[88] = decodeKey(prepareKey(""));
      decoded[89] = decodeKey(prepareKey(""));
      decoded[90] = decodeKey(prepareKey(""));
      decoded[91] = decodeKey(prepareKey(""));
      decoded[92] = decodeKey(prepareKey(""));
      decoded[93] = decodeKey(prepareKey(""));
      decoded[94] = decodeKey(prepareKey(""));
      decoded[95] = decodeKey(prepareKey(""));
      decoded[96] = decodeKey(prepareKey(""));
      decoded[97] = decodeKey(prepareKey(""));
      decoded[98] = decodeKey(prepareKey(""));
      decoded[99] = decodeKey(prepareKey(""));
      decoded[100] = decodeKey(prepareKey(""));
      decoded[101] = decodeKey(prepareKey(""));
      decoded[102] = decodeKey(prepareKey(""));
      decoded[103] = decodeKey(prepareKey(""));
      decoded[104] = decodeKey(prepareKey(""));
      decoded[105] = decodeKey(prepareKey(""));
      decoded[106] = decodeKey(prepareKey(""));
      decoded[107] = decodeKey(prepareKey(""));
      decoded[108] = decodeKey(prepareKey(""));
      decoded[109] = decodeKey(prepareKey(""));
      decoded[110] = decodeKey(prepareKey(""));
      decoded[111] = decodeKey(prepareKey(""));
      decoded[112] = decodeKey(prepareKey(""));
      decoded[113] = decodeKey(prepareKey(""));
      decoded[114] = decodeKey(prepareKey(""));
      decoded[115] = decodeKey(prepareKey(""));
      decoded[116] = decodeKey(prepareKey(""));
      decoded[117] = decodeKey(prepareKey(""));
      decoded[118] = decodeKey(prepareKey(""));
      decoded[119] = decodeKey(prepareKey(""));
      decoded[120] = decodeKey(prepareKey(""));
      decoded[121] = decodeKey(prepareKey(""));
      decoded[122] = decodeKey(prepareKey(""));
      decoded[123] = decodeKey(prepareKey(""));
      decoded[124] = decodeKey(prepareKey(""));
      decoded[125] = decodeKey(prepareKey(""));
      decoded[126] = decodeKey(prepareKey(""));
      decoded[127] = decodeKey(prepareKey(""));
      decoded[128] = decodeKey(prepareKey(""));
      decoded[129] = decodeKey(prepareKey(""));
      decoded[130] = decodeKey(prepareKey(""));
      decoded[131] = decodeKey(prepareKey(""));
      decoded[132] = decodeKey(prepareKey(""));
      decoded[133] = decodeKey(prepareKey(""));
      decoded[134] = decodeKey(prepareKey(""));
      decoded[135] = decodeKey(prepareKey(""));
      decoded[136] = decodeKey(prepareKey(""));
      decoded[137] = decodeKey(prepareKey(""));
      decoded[138] = decodeKey(prepareKey(""));
      decoded[139] = decodeKey(prepareKey(""));
      decoded[140] = decodeKey(prepareKey(""));
      decoded[141] = decodeKey(prepareKey(""));
      decoded[142] = decodeKey(prepareKey(""));
      decoded[143] = decodeKey(prepareKey(""));
      decoded[144] = decodeKey(prepareKey(""));
      decoded[145] = decodeKey(prepareKey(""));
      decoded[146] = decodeKey(prepareKey(""));
      decoded[147] = decodeKey(prepareKey(""));
      decoded[148] = decodeKey(prepareKey(""));
      decoded[149] = decodeKey(prepareKey(""));
      decoded[150] = decodeKey(prepareKey(""));
      decoded[151] = decodeKey(prepareKey(""));
      decoded[152] = decodeKey(prepareKey(""));
      decoded[153] = decodeKey(prepareKey(""));
      decoded[154] = decodeKey(prepareKey(""));
      decoded[155] = decodeKey(prepareKey(""));
      decoded[156] = decodeKey(prepareKey(""));
      decoded[157] = decodeKey(prepareKey(""));
      decoded[158] = decodeKey(prepareKey(""));
      decoded[159] = decodeKey(prepareKey(""));
      decoded[160] = decodeKey(prepareKey(""));
      decoded[161] = decodeKey(prepareKey(""));
      decoded[162] = decodeKey(prepareKey(""));
      decoded[163] = decodeKey(prepareKey(""));
      decoded[164] = decodeKey(prepareKey(""));
      decoded[165] = decodeKey(prepareKey(""));
      decoded[166] = decodeKey(prepareKey(""));
      decoded[167] = decodeKey(prepareKey(""));
      decoded[168] = decodeKey(prepareKey(""));
      decoded[169] = decodeKey(prepareKey(""));
      decoded[170] = decodeKey(prepareKey(""));
      decoded[171] = decodeKey(prepareKey(""));
      decoded[172] = decodeKey(prepareKey(""));
      decoded[173] = decodeKey(prepareKey(""));
      decoded[174] = decodeKey(prepareKey(""));
      decoded[175] = decodeKey(prepareKey(""));
      decoded[176] = decodeKey(prepareKey(""));
      decoded[177] = decodeKey(prepareKey(""));
      decoded[178] = decodeKey(prepareKey(""));
      decoded[179] = decodeKey(prepareKey(""));
      decoded[180] = decodeKey(prepareKey(""));
      decoded[181] = decodeKey(prepareKey(""));
      decoded[182] = decodeKey(prepareKey(""));
      decoded[183] = decodeKey(prepareKey(""));
      decoded[184] = decodeKey(prepareKey(""));
      decoded[185] = decodeKey(prepareKey(""));
      decoded[186] = decodeKey(prepareKey(""));
      decoded[187] = decodeKey(prepareKey(""));
      strings = decoded;
      debugIndent = 1;
      Package pkg = Package.getPackage(decodeKey(prepareKey("")));
      // getImplementationVersion returns null when the manifest gives no version, and strings[139]
      // is used only when the package itself is not found.
      VERSION = pkg == null ? strings[139] : pkg.getImplementationVersion();
      // Any system property whose name starts with strings[48] prints a one-time banner to stderr;
      // the loop stops at the first match.
      for (Iterator k = System.getProperties().keySet().iterator();k.hasNext();) {
         String key = (String)k.next();
         if (key.startsWith(strings[48])) {
            debugIndent = 1;
            System.err.println(decodeKey(prepareKey("")) + VERSION + decodeKey(prepareKey("")) + System.getProperty(decodeKey(prepareKey(""))) + " " + System.getProperty(decodeKey(prepareKey(""))) + decodeKey(prepareKey("")) + System.getProperty(decodeKey(prepareKey(""))));
            break;
         }
      }
      boolean ok = false;
      // Any Throwable, linkage errors included, leaves the flag false instead of failing class
      // initialisation.
      try { Class.forName(decodeKey(prepareKey(""))); ok=true; } catch (Throwable e) {}
      hasOptionalClass = ok;
      // Starts with no revoked ids and with no license key, a state in which isLicensed reports
      // true.
      revokedLicenseIds = new int[0];
      licenseState = 0;
      licenseId = 0;
   }

   /**
    * Create a new empty PDF Document
    */
   public PDF() {
      // The trailer itself is made indirect and becomes its own document before the catalog and
      // info dictionaries, both indirect, are attached.
      computeIndirect();
      revisions = new XrefTable();
      outputProfile = (OutputProfile) OutputProfile.Default.clone();
      setDocument(this);

      PdfDictionary rootNode = new PdfDictionary(strings[56]);
      PdfDictionary info = new PdfDictionary();
      rootNode.computeIndirect();
      info.computeIndirect();
      put(strings[22],rootNode);
      put(strings[42], info);
      // setInfo stores this key only when the value contains strings[138]; see setInfo.
      setInfo(strings[59], strings[55]+VERSION);
      // Written straight into the info dictionary because setInfo ignores strings[58].
      info.put(strings[58], new PDFString(Calendar.getInstance()));
      setLocale(null);
      // Creates the page tree with an empty kids array of capacity 10; getPages wraps exactly this
      // array.
      rootNode.put(strings[57], new PdfDictionary(strings[57]));
      rootNode.getDictionary(strings[57]).put(strings[9], new PDFArray(10));
      rootNode.getDictionary(strings[57]).computeIndirect();
   }

   static boolean isLicensed() {
      return !hasLicense() || licenseState==2;
   }

   static boolean hasLicense() {
      return licenseState>0;
   }

   /**
    * Create a new PDF Document by copying an existing Document.
    */
   public PDF(PDF orig) { 
      // this() first builds a fresh catalog, which the loop below then replaces with copies of
      // every key of orig.
      this();
      outputProfile = (OutputProfile) orig.outputProfile.clone();
      this.locale = orig.locale;
      // Maps each original object to its copy; seeding orig to this makes references back to the
      // source document resolve to the new one.
      IdentityMap copies = new IdentityMap();
      copies.put(orig,this);
      for (String key : (Set<String>) orig.keys()) {
         put(key, orig.getObject(key).copy(copies));
      }                 
      // The xref table is copied with the same map so its entries point at the copied objects.
      this.revisions = new XrefTable(orig.revisions, copies);
      if (orig.encryptionHandler != null) {
         encryptionHandler = (EncryptionHandler) orig.encryptionHandler.clone();
         encryptionHandler.setOwner(this);
      }

      // Point the styles of the copied objects at the copied fonts and patterns
      Set styleSet = new HashSet();
      // getForm throws an Error when unlicensed, so the form style is only gathered when licensed.
      if (isLicensed()) {
         styleSet.add(getForm().getTextStyle2());   
      }
      // Walks the copies rather than the originals, so the styles collected are those of the new
      // document.
      for (Iterator i = copies.valueIterator(); i.hasNext(); ) {
         PDFObject object = (PDFObject)i.next();
         if (object instanceof PDFCanvas) {
            styleSet.add(((PDFCanvas)object).getCurrentStyle());
         } else if (object instanceof FormElement) {
            styleSet.add(((FormElement)object).getStyle());
         } else if (object instanceof WidgetAnnotation) {
            styleSet.add(((WidgetAnnotation)object).getTextStyle());
         }
      }
      // A style is retargeted only where its font, backup font or fill colour was itself copied;
      // anything without a mapping is left as is.
      for (Iterator i = styleSet.iterator(); i.hasNext(); ) {
         PDFStyle style = (PDFStyle)i.next();
         if (style != null) {
            PDFFont font = (PDFFont) copies.get(style.getFont());
            if (font != null) {
               style.setFont(font, style.getFontSize());
            }
            int n = 0;
            // Backup fonts are read by index until getBackupFont returns null, so a style with two
            // backups visits n = 0 and 1 and stops at 2.
            for (PDFFont backupFont = style.getBackupFont(n); backupFont != null; backupFont = style.getBackupFont(n)) {
               PDFFont font2 = (PDFFont) copies.get(backupFont);
               if (font2 != null)
                  style.setBackupFont(n, font2);
               n++;
            }
            PDFPattern pattern = (PDFPattern) copies.get(style.getFillColor());
            if (pattern != null) {
               style.setFillColor(pattern);
            }
      } }
   }

   /**
    * Create a new PDF Document from an existing PDF source, using its latest revision.
    */
   public PDF(PDFReader source) {
      // Revisions are zero-indexed, so a source with 3 revisions loads index 2.
      this(source, source.getNumberOfRevisions()-1);
   }

   /**
    * Create a new PDF Document from an existing PDF source, using the given revision.
    */
   public PDF(PDFReader reader, int revisionCount) {
      // Runs the empty-document constructor first; its trailer entries are then overwritten by the
      // chosen revision's trailer.
      this();

      this.sourceVersion = reader.getSourceVersion();
      outputProfile.setSourceVersion(sourceVersion);

      revisions = reader.getObjectStore();
      // Steps back from the newest table: with 3 revisions and revisionCount 0 the loop runs for 2
      // and 1, calling getParent twice, and this.revisionCount becomes 1.
      for (int revisions2 = reader.getNumberOfRevisions()-1; revisions2>revisionCount; revisions2--)
         revisions=revisions.getParent();
      this.revisionCount = revisionCount+1;

      // Move the trailer entries of the chosen revision into this document
      PdfDictionary dict = revisions.getTrailer();
      // Iterates over a copy of the keys because entries are removed from dict inside the loop;
      // only the strings[155] entry stays in the trailer.
      for (String key : new HashSet<String>(dict.keys())) {
         PDFObject value = dict.getObject(key);
         if (!key.equals(strings[155])) {
            put(key, value);
            dict.remove(key);
         }
      }

      // Repairs are applied before references are collected and pages flattened, so the steps
      // below see the repaired structure.
      DocumentFixer.fix(this, revisions);

      collectReferences(new IdentitySet());
      // Flatten the page tree into a single array of pages
      PDFArray kidsClone = new PDFArray(getDictionary(strings[22]).getDictionary(strings[57]).getNumber(strings[157]).intValue());
      collectPages(kidsClone, getDictionary(strings[22]).getDictionary(strings[57]));
      getDictionary(strings[22]).getDictionary(strings[57]).put(strings[9], kidsClone);

      Set toRemove = new HashSet();
      // The form dictionary is replaced by a Form holding the same entries; put returns the old
      // object and replaceObject swaps it for the Form in the xref table.
      if (getDictionary(strings[22]).containsKey(strings[61])) {
         Form form = new Form();
         form.putAll(getDictionary(strings[22]).getDictionary(strings[61]));
         getRevisions().replaceObject(getDictionary(strings[22]).put(strings[61],form), form);
         form.refresh();
         // Seeding the set with the pages and removing them afterwards leaves only the non-page
         // objects the form reaches, which markReachable then receives.
         toRemove.addAll(getPages());
         form.markReachable(toRemove,0);
         toRemove.removeAll(getPages());
      }

      // Make annotations refer to the page that contains them, and drop the ones that can't be placed
      fixAnnotations();

      markReachable(toRemove, 0);

      // Load the state of any signed signature fields
      boolean resealRequired = false;
      if (getDictionary(strings[22]).containsKey(strings[61])) {
         Form form = getForm();
         // Filled from newest to oldest: with two kept revisions, i = 0 stores the current table's
         // offset in offsets[1] and i = 1 stores its parent's in offsets[0].
         int[] offsets = new int[this.revisionCount];
         XrefTable rev = this.revisions;
         for (int i=0;i<offsets.length;i++) {
            offsets[offsets.length-i-1] = rev.getOffset();
            rev = rev.getParent();
         }
         for (Iterator i=form.getElements().values().iterator();i.hasNext();) {
            FormElement e = (FormElement) i.next();
            // Only signatures in state 0 are loaded from the source, and any failure is turned
            // into an Error.
            if (e instanceof FormSignature && (((FormSignature)e).getState()==0)) {
               resealRequired=true;
               try {
                  ((FormSignature)e).loadSignature(reader.getSource(), offsets, reader.getEncryptionHandler()!=null);
               } catch (Exception e2) {
                  throw new Error(strings[154]);
               }
            }
         }
      }

      // Clean up
      this.revisions.clear();

      this.encryptionHandler = reader.getEncryptionHandler();
      if (encryptionHandler != null) {
         encryptionHandler.setOwner(this);
      }
      // The source stays attached only when a signature was loaded; render detaches it again when
      // the form has no signatures.
      if (resealRequired) {
         this.revisions.setSource(reader.getSource(), reader.getSourceLength());
      }
      // Close the objects that still read from the source
      IdentitySet toDispose = new IdentitySet();
      // Images and sounds are closed and streams carrying any of three keys are discarded; an
      // IllegalStateException from one object is ignored so the rest are still processed.
      collectResources(toDispose);
      for (Iterator i=toDispose.iterator();i.hasNext();) {
         try {
            PDFObject object = (PDFObject) i.next();
            if (object instanceof PDFImage) {
               ((PDFImage)object).close();
            } else if (object instanceof PDFSound) {
               ((PDFSound)object).close();
            } else if (object instanceof PdfStream) {
               if (((PdfStream) object).getDictionary().containsKey(strings[156]) || ((PdfStream) object).getDictionary().containsKey(strings[158]) || ((PdfStream) object).getDictionary().containsKey(strings[153])) {
                  ((PdfStream)object).discard();
               }
            }
         } catch (IllegalStateException e2) { }
      }
      // Called last, after every read from the source above has finished.
      reader.finish();
   }

   /**
    * Depth-first, so page order is kept; any kid that is not a PDFPage is treated as an inner
    * node, and a null node or one without a kids array adds nothing.
    */
   private static void collectPages(PDFArray kids, PdfDictionary dict) {
      PDFArray orig = (dict==null) ? null : dict.getArray(strings[9]);
      for (int i=0;orig!=null && i<orig.size();i++) {
         PdfDictionary kid = orig.getDictionary(i);
         if (kid instanceof PDFPage) {
            kids.add(kid);
         } else {
            collectPages(kids, kid);
         }
      }
   }

   XrefTable getRevisions() {
      return revisions;
   }

   /**
    * Three passes over pages and form fields, each removing entries in place; decrementing the
    * index after a removal makes the next entry, now shifted down, be checked.
    */
   private void fixAnnotations() {
      // getForm throws an Error when the document is unlicensed, so this whole method requires a
      // license state that passes isLicensed.
      Map formElements = getForm().getElements();

      // Make each annotation refer to the page that holds it, and drop entries that aren't annotations
      for (int pageNumber=0;pageNumber<getPages().size();pageNumber++) {
         PDFPage page = getPage(pageNumber);
         if (page.containsKey(strings[38])) {
            List annotations = page.getAnnotations();
            for (int i=0;i<annotations.size();i++) {
               if (annotations.get(i) instanceof PDFAnnotation) {
                  PDFAnnotation annotation = (PDFAnnotation) annotations.get(i);
                  if (annotation.getDictionary("") != page) {
                     annotation.put("",page);
                  }
               } else {
                  logWarning(strings[39], 
                     strings[40]+i+""+annotations.size()+strings[34]+
                            pageNumber+""+getPages().size());
                  annotations.remove(i--);
               }
            }
         }
      }

      // Collect the widget annotations of all form fields, dropping those without a page
      Set allAnnotations = new HashSet();

      for (Iterator i=formElements.entrySet().iterator();i.hasNext();) {
         Map.Entry entry = (Map.Entry) i.next();
         List annotations = ((FormElement)entry.getValue()).getAnnotations();
         for (int j=0;j<annotations.size();j++) {
            PDFObject annotation = (PDFObject) annotations.get(j);
            // A widget is kept only if it knows its page; everything else is dropped from the
            // field with a warning whose position is shown one-based as j+1.
            if (annotation instanceof WidgetAnnotation && ((WidgetAnnotation)annotation).getPage() != null) {
               allAnnotations.add(annotation);
            } else {
               if (annotation instanceof WidgetAnnotation) {
                  logWarning(strings[32], 
                     strings[40]+(j+1)+""+annotations.size()+strings[30]+
                                entry.getKey()+strings[37]);
               } else {
                  logWarning(strings[32], 
                     strings[40]+(j+1)+""+annotations.size()+strings[30]+
                                entry.getKey()+strings[36]);
               }
               annotations.remove(j--);
            }
         }
      }

      // Drop widget annotations on pages that belong to no form field
      for (int pageNumber=0;pageNumber<getPages().size();pageNumber++) {
         PDFPage page = getPage(pageNumber);
         if (page.containsKey(strings[38])) {
            List annotations = page.getAnnotations();
            for (int j=0;j<annotations.size();j++) {
               // The cast holds because the first pass removed every non-annotation entry from the
               // page lists.
               PDFAnnotation annotation = (PDFAnnotation) annotations.get(j);
               if (annotation instanceof WidgetAnnotation) {
                  if (!allAnnotations.contains(annotation)) {
                     logWarning(strings[41], 
                        strings[31]+j+""+annotations.size()+strings[33]+
                               pageNumber+""+getPages().size()+strings[35]);
                     annotations.remove(j--);
                  }
               }
            }
         }
      }
   }

   /**
    * Never returns null: the names dictionary under strings[43] and the tree under key are created
    * on demand, and an existing plain dictionary is wrapped in a NameTree that replaces it in the
    * xref table.
    */
   private NameTree getNameTree(String key) {
      PdfDictionary dict = getDictionary(strings[22]).getDictionary(strings[43]);
      if (dict == null) {
         dict = new PdfDictionary();
         getDictionary(strings[22]).put(strings[43],dict);
      }
      PdfDictionary nameTree = dict.getDictionary(key);
      if (nameTree != null && !(nameTree instanceof NameTree)) {
         nameTree = new NameTree(nameTree);
         getRevisions().replaceObject(dict.put(key,nameTree),nameTree);
      } else if (nameTree == null) {
         nameTree = new NameTree();
         dict.put(key, nameTree);
      }
      return (NameTree) nameTree;
   }

   /**
    * Returns the PDF version of this document.
    */
   public int getPDFVersion() {
      return outputProfile.getPDFVersion();
   }

   /**
    * Set the OutputProfile for this document.
    */
   public void setOutputProfile(OutputProfile profile) {
      // The given profile is cloned, so the caller's object is not changed, and the current
      // profile is merged into the clone so features already recorded are kept.
      OutputProfile newProfile = (OutputProfile) profile.clone();
      newProfile.merge(outputProfile);
      outputProfile = newProfile;
   }

   /**
    * Get the OutputProfile associated with this document
    */
   OutputProfile getOutputProfile() {
      return outputProfile;
   }

   /**
    * Returns the number of revisions within the underlying PDF document.
    */
   public int getNumberOfRevisions() {
      return revisionCount;
   }

   /**
    * Add a new empty Page with the given size to the end of the document.
    */
   public PDFPage newPage(String size) {
      // Appending through getPages runs the page list's checks and updates the stored page count.
      PDFPage page = new PDFPage(size);
      getPages().add(page);
      return page;
   }

   public PDFPage newPage(int w,int h) {
      PDFPage page = new PDFPage(w,h);
      getPages().add(page);
      return page;
   }

   public PDFPage newPage(PDFPage src) {
      PDFPage page = new PDFPage(src);
      getPages().add(page);
      return page;
   }

   /**
    * Returns the List of pages associated with this Document.
    */
   public List getPages() {
      // Compared by identity, so the wrapper is rebuilt when the reader constructor or anything
      // else puts a new kids array in place.
      if (pageList==null || pageList.array!=getDictionary(strings[22]).getDictionary(strings[57]).getArray(strings[9])) {
         pageList = new PDF$0(this,this,getDictionary(strings[22]).getDictionary(strings[57]).getArray(strings[9]));
      }
      return pageList;
   }

   /**
    * Returns the number of pages in this Document.
    */
   public int getNumberOfPages() { 
      return getPages().size();
   }

   /**
    * Return the page with the given (zero-indexed) page number.
    */
   public PDFPage getPage(int pageNumber) {
      return (PDFPage) getPages().get(pageNumber);
   }

   public PDFPage getLastPage() {
      // Returns null for a document without pages instead of throwing.
      return getNumberOfPages()==0 ? null : getPage(getNumberOfPages()-1);
   }

   /**
    * Set the encryption handler associated with this Document.
    */ 
   public void setEncryptionHandler(EncryptionHandler encryptionHandler) {
      // Refused while the form has signatures; the check runs only when licensed because getForm
      // would otherwise throw.
      if (isLicensed() && getForm().hasSignatures(0)) {
         throw new IllegalStateException(strings[26]);
      }
      if (this.encryptionHandler != null) {
         // The previous handler is detached from this document before being replaced.
         this.encryptionHandler.setOwner(null);
      }
      this.encryptionHandler = encryptionHandler;
   }

   /**
    * Returns the EncryptionHandler associated with this Document.
    */
   public EncryptionHandler getEncryptionHandler() {
      return encryptionHandler;
   }

   /**
    * Set an info value for this PDF. Values may be Strings, Dates, Calendars,
    * Booleans or Numbers; a <i>null</i> value removes the entry.
    */
   public void setInfo(String key, Object value) {
      // Key strings[106] accepts only two name values: null, strings[140] or strings[139] remove
      // it, strings[141] and strings[134] are mapped to strings[137] and strings[136], and
      // anything else throws.
      if (key.equals(strings[106])) {
         if (value==null || value.equals(strings[140]) || value.equals(strings[139])) {
            getDictionary(strings[42]).remove(key);
         } else {
            if (value.equals(strings[141]))
               value = strings[137];
            else if (value.equals(strings[134]))
               value = strings[136];
            if (value.equals(strings[136]) || value.equals(strings[137])) {
               getDictionary(strings[42]).put(key,new PDFName((String)value));
            } else {
               throw new IllegalArgumentException(strings[142]);
            }
         }
      } else if (key.equals(strings[59]) || key.equals(strings[58]) || key.equals(strings[101])) {
         // Of these three keys only strings[59] is ever stored, and only when its text contains
         // strings[138]; other values are ignored without error, which is why the constructor and
         // render write strings[58] and strings[101] directly.
         if (key.equals(strings[59]) && value != null && value.toString().indexOf(strings[138])>=0) {
            getDictionary(strings[42]).put(key, new PDFString(value.toString(), TextEncoding.TEXT));
         }
      } else if (value==null) {
         getDictionary(strings[42]).remove(key);
      } else if (value instanceof String) {
         getDictionary(strings[42]).put(key, new PDFString((String)value, TextEncoding.TEXT));
      } else if (value instanceof Date) {
         getDictionary(strings[42]).put(key, new PDFString((Date)value));
      } else if (value instanceof Calendar) {
         getDictionary(strings[42]).put(key, new PDFString((Calendar)value));
      } else if (value instanceof Boolean) {
         getDictionary(strings[42]).put(key, ((Boolean)value).booleanValue() ? PdfBoolean.TRUE : PdfBoolean.FALSE);
      } else if (value instanceof Integer) {
         getDictionary(strings[42]).put(key, new PDFNumber(((Integer)value).intValue()));
      } else if (value instanceof Number) {
         getDictionary(strings[42]).put(key, new PDFNumber(((Number)value).floatValue()));
      } else {
         throw new IllegalArgumentException(strings[135]);
      }
   }

   /**
    * Return the info value for the given key as a String, or null if it's not set.
    */
   public String getInfo(String key) {
      PDFObject value = getDictionary(strings[42]).getObject(key);
      if (value==null) {
         return null;
      } else if (value instanceof PDFString) {
         return ((PDFString)value).getText(TextEncoding.TEXT);
      } else if (value instanceof PDFName) {
         return ((PDFName)value).getName();
      } else if (value instanceof PdfBoolean) {
         return Boolean.toString(((PdfBoolean)value).booleanValue());
      } else if (value instanceof PDFNumber) {
         float v = ((PDFNumber)value).floatValue();
         // Whole values print without a fraction: 3.0 gives "3", 2.5 gives "2.5".
         if (v == Math.floor(v)) {
            return Integer.toString((int)v);
         } else {
            return Float.toString(v);
         }
      } else {
         return value.toString();
      }
   }
   
   /**
    * Get an unmodifiable map of all info fields for this file. Date values are
    * returned as Date objects.
    */
   public Map getInfo() {
      HashMap ret = new HashMap();
      PdfDictionary info = getDictionary(strings[42]);
      if (info!=null) {
         for (Iterator i=info.getEntries().iterator();i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();

            String key = (String)entry.getKey();
            if (entry.getValue() instanceof PDFString) {
               String val = ((PDFString)entry.getValue()).getText(TextEncoding.TEXT); 
               // Treated as a date only when it starts with strings[66] and its third char is a
               // digit; a string that then fails to parse is logged and left out of the map.
               if (val.startsWith(strings[66]) && val.charAt(2) >= '0' && val.charAt(2) <= '9') { // cheap test for a date string
                  try {
                     ret.put(key, PDFString.parseDate(val).getTime());
                     ret.put(""+key, PDFString.parseDate(val));
                  } catch (IllegalArgumentException e) {
                     logWarning(strings[65], key+" "+e.getMessage());
                  }
               } else {
                  ret.put(key, val);
               }
            } else if (entry.getValue() instanceof PDFName) {
               ret.put(key, ((PDFName)entry.getValue()).getName());
            } else if (entry.getValue() instanceof PDFNumber) {
               ret.put(key, new Float(((PDFNumber)entry.getValue()).floatValue()));
            } else if (entry.getValue() instanceof PdfBoolean) {
               ret.put(key, new Boolean(((PdfBoolean)entry.getValue()).booleanValue()));
      } } }
      return Collections.unmodifiableMap(ret);
   }

   /**
    * Sets the default text language for this PDF, or <i>null</i> to use the system default.
    */
   public void setLocale(Locale locale) {
      this.locale = locale;
   }

   public Locale getLocale() { 
      return (locale!=null) ? locale : Locale.getDefault(); 
   }

   /**
    * Sets the action to perform on the given document Event, or removes it if
    * <i>action</i> is null.
    * @throws IllegalArgumentException if the Event is not a document event
    */
   public void setAction(Event event, PDFAction action) {
      if (!Event.isDocumentEvent(event))
         throw new IllegalArgumentException(strings[23]+event);
      // The OPEN action sits directly in the catalog, other document events in the catalog's
      // strings[10] dictionary, which is created only when an action is being set.
      PdfDictionary modelDict = (event==Event.OPEN) ? getDictionary(strings[22]) : getDictionary(strings[22]).getDictionary(strings[10]);
      if (modelDict==null) {
         if (action==null)
            return;
         modelDict = new PdfDictionary();
         getDictionary(strings[22]).put(strings[10], modelDict);
      }
      if (action==null) {
         modelDict.remove(Event.getDocumentScriptName(event));
      } else {
         modelDict.put(Event.getDocumentScriptName(event), action);
         // Setting an action records feature 19 in the output profile; removing one records
         // nothing.
         getOutputProfile().addFeature(19);
      }
   }

   /**
    * Gets the action for the given Event, or null if no action is assigned to
    * it or it is not a document event.
    */
   public PDFAction getAction(Event event) {
      if (!Event.isDocumentEvent(event))
         return null;
      // A missing catalog entry or strings[10] dictionary shows up as a NullPointerException and
      // is reported as null.
      try {
         return (event==Event.OPEN) ? (PDFAction)getDictionary(strings[22]).getDictionary(strings[24]) : (PDFAction)getDictionary(strings[22]).getDictionary(strings[10]).getDictionary(Event.getDocumentScriptName(event));
      } catch (NullPointerException e) {
         return null;
      }
   }

   /**
    * Set the document-level JavaScript. Text in the format returned by
    * getJavaScript() is split into separate named scripts.
    */
   public void setJavaScript(String script) {
      // A null script does nothing, so existing scripts are not removed by passing null.
      if (script!=null) {
         NameTree tree = getNameTree(strings[20]);
         // Text starting with strings[19] is split: each segment ends one char past the next
         // strings[21] found from index 5, its name runs from index 7 to the first newline, and
         // its body from after that newline to the segment end; the rest is parsed again until
         // empty.
         if (script.startsWith(strings[19])) {
            do {
               int next = script.indexOf(strings[21],5);
               if (next < 0) {
                  next = script.length();
               } else {
                  next++;
               }
               int crlf = script.indexOf("\n");

               tree.put(script.substring(7,crlf), PDFAction.formJavaScript(script.substring(crlf+1, next)));
               script = script.substring(next);
            } while (script.length()>0);
         } else {
            // Plain text becomes a single script stored under strings[18].
            tree.put(strings[18], PDFAction.formJavaScript(script));
         }
         getOutputProfile().addFeature(20);
      }
   }

   /**
    * Returns the document-level JavaScript, each script preceded by its name,
    * or <i>null</i> if there is none.
    */
   public String getJavaScript() {
      // Each script is emitted as strings[19], its name, a newline, its JavaScript and a newline,
      // the layout setJavaScript splits; with no scripts the result is null.
      NameTree tree = getNameTree(strings[20]);
      if (tree == null) {
         return null;
      } else {
         String s = "";
         for (Iterator i=tree.keys().iterator();i.hasNext();) {
            String script = (String) i.next();
            PDFAction action = tree.getAction(script);
            s += strings[19];
            s += script;
            s += "\n";
            s += action.getJavaScript();
            s += "\n";
         }
         return (s.length()==0) ? null : s;
      }
   }

   /**
    * Returns a map of the named actions defined in this document. Keys must be
    * Strings and values PDFActions.
    */
   public Map getNamedActions() {
      // getNameTree may create the tree, so this call can add entries to the catalog; the wrapper
      // is rebuilt when the tree object changes.
      if (namedActionMap == null || namedActionMap.store!=getNameTree(strings[60])) {
         namedActionMap = new PDF$1(this,this, getNameTree(strings[60]));
      }
      return namedActionMap;
   }

   public void setMetaData(String xml) {
      getDictionary(strings[22]).setXmpMetadata(xml);
   }

   public Reader getMetaData() throws IOException {
      return getDictionary(strings[22]).getXmpReader();
   }

   /**
    * Sets the page layout and page mode of this document. A <i>null</i> value
    * selects the default.
    */
   public void setLayout(String layout, String mode) {
      // Missing values fall back to strings[44] and strings[45], so both entries are always
      // written.
      if (layout==null) layout = strings[44];
      if (mode==null) mode = strings[45];
      getDictionary(strings[22]).put(strings[46], new PDFName(layout));
      getDictionary(strings[22]).put(strings[27], new PDFName(mode));
   }

   /**
    * Set a viewer preference for this document.
    */
   public void setViewerPreference(String option, boolean value) {
      // Listed options are stored as boolean entries in the catalog's strings[28] dictionary,
      // created on demand.
      if (    option.startsWith("")
           || option.equals(strings[112])
           || option.equals(strings[108])
           || option.equals(strings[113])
           || option.equals(strings[109])
           || option.equals(strings[111])
           || option.equals(strings[110])) {
         getDictionary(strings[22]).getOrCreateDictionary(strings[28]).put(option, value ? PdfBoolean.TRUE : PdfBoolean.FALSE);
      } else if (option.equals(strings[29])) {
         if (value) {
            PDFName oldLayout =  getDictionary(strings[22]).findName(strings[27]);
            getDictionary(strings[22]).put(strings[27], new PDFName(strings[29]));
            if (oldLayout!=null && !oldLayout.equals(strings[29])) {
               getDictionary(strings[22]).getOrCreateDictionary(strings[28]).put(strings[107], oldLayout);
            }
         } else {
            PDFName layout = getDictionary(strings[22]).findName(strings[27]);
            if (layout != null && layout.equals(strings[29])) {
               PDFName oldLayout = (PDFName) (getDictionary(strings[22]).containsKey(strings[28]) ? getDictionary(strings[22]).getDictionary(strings[28]).remove(strings[107]) : null);
               if (oldLayout!=null) {
                  getDictionary(strings[22]).put(strings[27], oldLayout);
               } else {
                  getDictionary(strings[22]).remove(strings[27]);
            } }
         } 
      }
   }

   public boolean getViewerPreference(String option) {
      if (option.equals(strings[29])) {
         PDFName layout =  getDictionary(strings[22]).findName(strings[27]);
         return (layout != null && layout.equals(strings[29]));
      } else {
         // A missing dictionary or entry raises an exception inside the chain and is reported as
         // false.
         try {
            return getDictionary(strings[22]).getDictionary(strings[28]).getBoolean(option).booleanValue();
         } catch (Exception e) {
            return false;
         }
      }
   }

   /**
    * Returns the list of top-level bookmarks, creating it if necessary.
    */
   public List getBookmarks() {
      // The cast means a non-bookmark object under strings[47] raises ClassCastException rather
      // than being replaced.
      PDFBookmark bookmarks = (PDFBookmark) getDictionary(strings[22]).getDictionary(strings[47]);
      if (bookmarks==null) {
         bookmarks = new PDFBookmark();
         getDictionary(strings[22]).put(strings[47], bookmarks);
      }
      return bookmarks.getBookmarks();
   }

   /**
    * Returns the first (if <i>permanent</i> is true) or second part of the
    * document ID as a lowercase hex string, or null if it can't be read.
    */
   public String getDocumentID(boolean permanent) {
      try {
         String ret = "";
         // Each byte becomes two lowercase hex digits, padded with '0' when below 0x10, so 0x0A
         // gives "0a" and 0xFF "ff"; any failure to read the ID yields null.
         byte[] b = getArray(strings[25]).getReference(permanent ? 0 : 1).getBytes();
         for (int i=0;i<b.length;i++) {
            if ((b[i] & 0xFF) < 0x10)
               ret += '0' +Integer.toHexString(b[i] & 0xFF);
            else 
               ret += Integer.toHexString(b[i] & 0xFF);
         }
         return ret;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Returns the form associated with this PDF, creating it if necessary.
    */
   public Form getForm() {
      // Throws an Error in license state 1; otherwise the form is created on first call and stored
      // in the catalog.
      if (!isLicensed()) {
         throw new Error(strings[62]);
      }
      Form form = (Form) getDictionary(strings[22]).getDictionary(strings[61]);
      if (form == null) {
         form = new Form();
         getDictionary(strings[22]).put(strings[61], form);
      }
      return form;
   }

   /**
    * Imports the field values and annotations of an FDF file into this document.
    */
   public void importFDF(FDF fdf) {
      PdfDictionary root = fdf.getRoot();
      PDFArray fields = root.getArray(strings[147]);
      if (fields != null) {
         importFormFields(fields, "", getForm(), fdf.isIgnoreErrors());
      }

      PDFArray annots = root.getArray(strings[38]);
      for (int j=0;annots != null && j<annots.size();j++) {
         PdfDictionary obj2 = annots.getDictionary(j);
         // Both sides of the == tests are interned, the subtype here and the table entries by
         // decodeKey, so identity comparison matches equal text.
         String subtype = obj2.findName(strings[146]).getName().intern();
         // Subtypes strings[144] and strings[148] are skipped; popups are handled along with their
         // parent annotation below.
         if (subtype!=strings[144] & subtype != strings[148]) {
            PDFAnnotation annotation;
            if (subtype == strings[143]) {
                  annotation = new AnnotationLink();
                  // A link whose source lacks strings[151] also loses the default entry its
                  // constructor may set.
                  if (!obj2.containsKey(strings[151])) {
                     annotation.remove(strings[151]);
                  } 
            } else if (subtype == strings[145]) {
               annotation = new AnnotationStamp();
            } else if (subtype == strings[149]) {
               annotation = new AnnotationNote();
            } else {
               annotation = new PDFAnnotation(subtype);
            }
            annotation.putAll(obj2);
            PdfDictionary popup = annotation.getDictionary(strings[148]);
            // The popup is rebuilt as an AnnotationCopy of its parent and linked both ways, parent
            // to popup under strings[148] and popup to parent under strings[150].
            if (popup != null) {
               PDFAnnotation popup2 = new AnnotationCopy(annotation);
               popup2.putAll(popup);
               annotation.put(strings[148], popup2);
               popup2.put(strings[150], annotation);
            }
            // The page number is read and then removed before the annotation is added, and getPage
            // throws when it is out of range.
            int pageNumber = obj2.getNumber(strings[152]).intValue();
            annotation.remove(strings[152]);
            getPage(pageNumber).getAnnotations().add(annotation);
         }
      }
   }

   /**
    * Walks the field tree recursively, building full names by concatenating each level's name onto
    * the prefix; only leaves are matched to existing form elements.
    */
   private void importFormFields(PDFArray fields, String name, Form form, boolean ignoreErrors) {
      for (int i=0;i<fields.size();i++) {
         PdfDictionary obj0 = fields.getDictionary(i);
         String fieldName = name + obj0.getString("").getText(TextEncoding.FIELD_NAME);
         PDFArray kids = obj0.getArray(strings[9]);
         if (kids != null) {
            importFormFields(kids, fieldName+"", form, ignoreErrors);
         } else {
            FormElement e = form.getElement(fieldName);
            if (e == null) {
               // A name with no matching element is logged and skipped rather than failing the
               // import.
               logWarning(strings[14], 
                  strings[4]+fieldName+strings[17]);
            } else {
               try {
                  if (obj0.containsKey("")) {
                     if (e instanceof FormToggleButton) {
                        String value;
                        try {
                           value = obj0.findName("").getName();
                        } catch (ClassCastException c) {
                           value = obj0.getString("").getText(TextEncoding.TEXT);
                        }
                        // strings[12] is read as no value, so setValue receives null.
                        if (value.equals(strings[12]) || value.equals("")) {
                           value = null;
                        }
                        ((FormToggleButton)e).setValue(value);
                     } else if (e instanceof FormText) {
                        ((FormText)e).setValue(obj0.getString("").getText(TextEncoding.TEXT));
                     } else if (e instanceof FormChoice) {
                        ((FormChoice)e).setValue(obj0.getString("").getText(TextEncoding.TEXT));
                     }
                  }
                  // Flags are applied in order replace, set, clear: strings[8] replaces,
                  // strings[7] ORs bits in, strings[6] clears them, so 0b1011 cleared by 0b0010
                  // becomes 0b1001; with no existing flags a clear leaves 0.
                  if (obj0.containsKey(strings[8])) {
                     e.put(strings[8],obj0.getNumber(strings[8]));
                  }
                  if (obj0.containsKey(strings[7])) {
                     PDFNumber b = obj0.getNumber(strings[7]);
                     e.put(strings[8], (e.containsKey(strings[8])) ? new PDFNumber(e.getNumber(strings[8]).intValue() | b.intValue()) : b);
                  } 
                  if (obj0.containsKey(strings[6])) {
                     PDFNumber b = obj0.getNumber(strings[6]);
                     e.put(strings[8], (e.containsKey(strings[8])) ? new PDFNumber(e.getNumber(strings[8]).intValue() & ~b.intValue()) : new PDFNumber(0));
                  } 
                  if (obj0.containsKey("")) {
                     e.put("",obj0.getNumber(""));
                  }
                  // Second flag entry, with the same set and clear rules using strings[16] and
                  // strings[15].
                  if (obj0.containsKey(strings[16])) {
                     PDFNumber b = obj0.getNumber(strings[16]);
                     e.put("", (e.containsKey("")) ? new PDFNumber(e.getNumber("").intValue() | b.intValue()) : b);
                  } 
                  if (obj0.containsKey(strings[15])) {
                     PDFNumber b = obj0.getNumber(strings[15]);
                     e.put("", (e.containsKey("")) ? new PDFNumber(e.getNumber("").intValue() & ~b.intValue()) : new PDFNumber(0));
                  } 
                  // A non-choice element here raises ClassCastException, which the
                  // RuntimeException handler below then deals with.
                  if (obj0.containsKey(strings[11])) {
                     ((FormChoice)e).loadOptions(obj0.getArray(strings[11]));
                  }
                  if (obj0.containsKey("")) {
                     e.getAnnotation(0).setAction(Event.CLICK, obj0.getAction(""));
                  }
                  if (obj0.containsKey(strings[10])) {
                     PdfDictionary eactions = e.getOrCreateDictionary(strings[10]);
                     for (Iterator eventi = obj0.getDictionary(strings[10]).getEntries().iterator();eventi.hasNext();) {
                        Map.Entry entry = (Map.Entry)eventi.next();
                        eactions.put(((String)entry.getKey()), (PDFAction)entry.getValue());
                     }
                  }
               } catch (RuntimeException e2) {
                  // With ignoreErrors set, a failing field is logged and the import goes on with
                  // the next one.
                  if (!ignoreErrors) {
                     throw e2;
                  } else {
                     logWarning(strings[14], 
                        strings[5]+fieldName+strings[13]+e2);
      }     }    }    }    }
   }

   // Build the XMP metadata from the info dictionary
   private String buildMetaData() {
      // Builds the XMP text from getInfo, routing known keys into three sections and the rest into
      // a fourth; strings[58], strings[101], strings[74] and strings[69] add nothing.
      String now = PDFString.formatDate(Calendar.getInstance());
      String creationDate = null;
      // A missing or unparsable creation date just leaves the creation attribute out.
      try {
         creationDate = PDFString.formatDate(PDFString.parseDate(getInfo(strings[58])));
      } catch (Exception e) {
      } 
      String firstAttributes = strings[80]+now+strings[72];
      // Uses the locale field itself, so no language attribute is written when only the system
      // default applies.
      if (locale != null) {
         firstAttributes += strings[67]+locale+"";
      }
      String secondAttributes = ((creationDate == null) ? "" : (strings[90]+creationDate+strings[102])) + strings[73]+now+strings[105]+now+"";
      String thirdContent = "";
      String otherContent = "";
      String thirdAttributes = "";
      String firstContent = "";
      String secondContent = "";

      for (Iterator i = getInfo().entrySet().iterator();i.hasNext();) {
         Map.Entry entry = (Map.Entry)i.next();
         String key = ((String)entry.getKey()).intern();
         String value = entry.getValue().toString();
         if (key == strings[98]) 
            firstContent += strings[88]+value+strings[89];
         else if (key == strings[78]) 
            secondContent += strings[87]+value+strings[94];
         else if (key == strings[77]) 
            thirdContent += strings[99]+value+strings[93];
         else if (key == strings[59]) 
            thirdAttributes += strings[100]+value+"";
         else if (key == strings[81]) 
            firstContent += strings[97]+value+strings[96];
         else if (key == strings[104]) 
            firstContent += strings[70]+value+strings[79];
         else if (key == strings[106]) 
            thirdAttributes += strings[91]+value+"";
         else if (key == strings[58]) {
            ;
         } else if (key == strings[101]) { 
            ;
         } else if (key == strings[74]) {
            ;
         } else if (key == strings[69]) {
            ;
         } else 
            otherContent += strings[68]+key+""+value+strings[76]+key+strings[92];
      }

      String rdf = strings[95];
      // The content variables start as the same literal and any += makes a new String, so the
      // identity test is true exactly when something was appended.
      if (firstContent != "")
         rdf += strings[86]+firstAttributes+strings[92]+firstContent+strings[84];
      else 
         rdf += strings[86]+firstAttributes+strings[75];
      if (secondContent != "")
         rdf += strings[71]+secondAttributes+strings[92]+secondContent+strings[84];
      else
         rdf += strings[71]+secondAttributes+strings[75];
      if (thirdContent != "")
         rdf += strings[82]+thirdAttributes+strings[92]+thirdContent+strings[84];
      else
         rdf += strings[83]+thirdAttributes+strings[75];
      if (otherContent != "")
         rdf += strings[103]+otherContent+strings[84];

      return rdf+strings[85]; 
   }

   /**
    * Write this PDF to the given OutputStream. The output may be encrypted
    * and/or digitally signed depending on the settings of this Document.
    * @throws IOException if writing to <code>out</code> fails
    */
   public synchronized void render(OutputStream out) throws IOException {
      // A document must have at least one page to be written.
      if (getPages().size() == 0)
         throw new IllegalStateException(strings[118]);

      if (getOutputProfile().hasFeature(31)) {
         buildLayers();
      }

      String info = getInfo(strings[59]);
      if (info == null) {
         info = "";
      }
      // The version text is appended to strings[59] unless strings[124] already appears there;
      // setInfo stores the result only if it contains strings[138].
      if (info.indexOf(strings[124])<0)
         setInfo(strings[59], info+strings[129]+VERSION+"");

      if (getInfo(strings[106]) == null) {
         getOutputProfile().addFeature(5);
      }
      if (getInfo(strings[104]) == null) {
         getOutputProfile().addFeature(23);
      }

      // With feature 53, pages lacking both strings[115] and strings[116] get strings[116] set to
      // 0,0,width,height, and pages with both record feature 22.
      if (getOutputProfile().hasFeature(53)) {
         for (int i=0;i<getPages().size();i++) {
            PDFPage page = (PDFPage)getPages().get(i);
            if (!page.containsKey(strings[115]) && !page.containsKey(strings[116])) {
               PDFArray media = new PDFArray(0,0,page.getWidth(),page.getHeight());
               page.put(strings[116], media);
            } else if (page.containsKey(strings[115]) && page.containsKey(strings[116])) {
               getOutputProfile().addFeature(22);
            }
         }
      }

      if (outputProfile.hasFeature(48)) {
         if (outputProfile.hasFeature(7) && !outputProfile.hasFeature(8) && !outputProfile.hasFeature(4) && !outputProfile.hasFeature(6)) {
            setInfo(strings[59], getInfo(strings[59]) + strings[125]);
         }
      }

      if (locale != null) {
         String lang = getLocale().getLanguage().intern();
         // Each language code is interned, so these == tests match equal text.
         if (lang == strings[119] || lang == strings[132] || lang == strings[126] || lang == strings[133] || lang == strings[130] || lang == strings[131]) {
            getDictionary(strings[22]).getOrCreateDictionary(strings[28]).put(strings[122], new PDFName(strings[114]));
         }
         getDictionary(strings[22]).put(strings[120], new PDFString(locale));
      }

      // The second argument gives a new array room for 2 entries.
      PDFArray id = getOrCreateArray(strings[25],2);
      
      // New document ID, with the license id in bytes 4 and 5
      byte[] ids = new byte[16];
      for (int i=0;i<ids.length;i++) {
         // Math.random()*256-128 lies in [-128,128), so each cast gives a byte value in range.
         ids[i] = (byte) (Math.random() * 256 - 128);
      }
      // With licenseId 0x1234, ids[4] is 0x12 and ids[5] is 0x34; the byte cast keeps only the low
      // 8 bits.
      ids[4] = (byte)(licenseId >> 8);
      ids[5] = (byte)(licenseId);
      PDFString pid = new PDFString(ids);
      pid.setHex(true);
      // A new document gets the same value in both slots; afterwards only the second is replaced,
      // so the first, read by getDocumentID(true), stays stable.
      if (id.size() == 0) {
         id.add(pid);
         id.add(pid);
      } else {
         id.set(1, pid);
      }

      String metaDataString = null;
      getDictionary(strings[42]).put(strings[101], new PDFString(Calendar.getInstance()));
      // Metadata is generated only when none exists, and is removed again after writing so the
      // document keeps no generated copy.
      if (outputProfile.hasFeature(52) && getMetaData() == null) {
         metaDataString = buildMetaData();
         setMetaData(metaDataString);
      }
      // Without any license key, every page is marked using a standard font.
      if (!hasLicense()) {
         StandardFont font = new StandardFont(4);
         for (int i=0;i<getPages().size();i++) {
            ((PDFPage)getPages().get(i)).markUnlicensed(font);
         }
      }

      FormSignature sig = null;
      if (isLicensed()) {
         // Without signatures the source is detached; with signatures a version name built from
         // getPDFVersion is written when it differs from the source's version.
         if (!getForm().hasSignatures(0)) {
            revisions.setSource(null,0);
         } else {
            if (sourceVersion != getPDFVersion()) {
               getDictionary(strings[22]).put(strings[123], new PDFName(strings[127]+getPDFVersion()));
            }
         }
         sig = getForm().getSignature();
      }

      if (out instanceof FileOutputStream) {
         out = new BufferedOutputStream(out, 4096);
      }        
      OutputStream realOut = null;
      Cache.Entry cacheEntry = null;
      // A signed document is first written to a cache entry with a 16384-byte start size; sign
      // later reads that entry and writes the signed result to the real stream.
      if (sig != null) {
         // Write to the cache first, the signature is applied afterwards
         outputProfile.addFeature(16);
         realOut = out;
         cacheEntry = PdfStream.defaultCache.newEntry(16384);
         out = cacheEntry.getOutputStream();
      }

      // Clears the field itself, so a handler that reports it is not required is dropped for later
      // calls too.
      if (encryptionHandler != null && !encryptionHandler.isRequired()) {
         encryptionHandler = null;
      }
      if (encryptionHandler != null) {
         outputProfile.addFeature(1);
         if (encryptionHandler instanceof StandardEncryptionHandler) {
            // Standard handler versions above 1 record feature 2; above 3 they also record 28, and
            // 33 when the strings[121] name equals strings[117].
            if (((StandardEncryptionHandler)encryptionHandler).getVersion() > 1) {
               outputProfile.addFeature(2);
            }
            if (((StandardEncryptionHandler)encryptionHandler).getVersion() > 3) {
               outputProfile.addFeature(28);
               if (strings[117].equals(encryptionHandler.getNameValue(strings[121]))) {
                  outputProfile.addFeature(33);
               }
            }
         } else {
            if (encryptionHandler instanceof PublicKeyEncryptionHandler) {
               outputProfile.addFeature(2);
            }
            outputProfile.addFeature(3);
         }
         // The first ID entry, the one kept stable across writes, is the file id given to the
         // handler.
         encryptionHandler.setFileId(getArray(strings[25]).getReference(0).getBytes());
         encryptionHandler.prepareToEncrypt();
         // The encryption dictionary is present only while writing and is removed at the end of
         // render.
         put(strings[128], encryptionHandler.getRoot());
      }

      getOutputProfile().apply(this);

      if (isLicensed()) {
         getForm().prepareForWrite();
      }

      // Reachability is computed twice, first with addReachable and then with markDirty, each
      // visiting the form before the trailer's children; the set is cleared between passes so it
      // ends up holding the markDirty results that are reset after writing.
      revisions.clearModified();
      IdentitySet resources = new IdentitySet();
      revisions.addReachable(getDictionary(strings[22]).getDictionary(strings[61]),resources, 0);

      for (Iterator i=childIterator();i.hasNext();) {
         revisions.addReachable((PDFObject)i.next(),resources,0);
      }
      resources.clear();
      revisions.markDirty(getDictionary(strings[22]).getDictionary(strings[61]),resources, 0);

      for (Iterator i=childIterator();i.hasNext();) {
         revisions.markDirty((PDFObject)i.next(),resources,0);
      }

      CountingOutputStream cout = new CountingOutputStream(out);
      revisions.writeObjectsAndXref(this, cout, encryptionHandler);
      for (Iterator i=resources.iterator();i.hasNext();) {
         ((PDFObject)i.next()).reset();
      }
      if (metaDataString != null)
         setMetaData(null);
      cout.flush();
      // The cache entry is closed before signing; with encryption the handler is first pointed at
      // the signature dictionary's object and generation numbers.
      if (sig != null) {
         cacheEntry.close();
         if (encryptionHandler != null) {
            XrefTable.XrefEntry se = revisions.findEntryByObject(sig.getDictionary(""));
            encryptionHandler.setObject(se.getObjectNumber(), se.getGeneration());
         }
         sig.sign(cacheEntry, realOut, encryptionHandler);
         realOut.flush();
      }
      if (encryptionHandler != null) {
         remove(strings[128]);
         // Called after the encryption dictionary has been removed again.
         encryptionHandler.finishedEncrypt();
      }
   }

   public static void setLicenseKey(String key) {
      licenseState = 0;
      // Each checked class is loaded once and cached in licenseClassA or licenseClassB.
      if (checkLicenseKey(key, (licenseClassA==null ? (licenseClassA=loadClass(strings[63])) : licenseClassA).getName()) == 0) {
         if (checkLicenseKey(key, (licenseClassB==null ? (licenseClassB=loadClass(strings[64])) : licenseClassB).getName()) != 0) {
            licenseState = 2;
         }
      } else {
         licenseState = 1;
      }
   }

   // Returns the expiry time of the key for the given class name, or 0 if it isn't valid
   private static long checkLicenseKey(String key, String className) {
      // Returns non-zero only when the parsed key matches the check bound to className, its id is
      // not revoked and the derived expiry lies in the future; any parse or encoding error yields
      // 0.
      long expiry = 0;
      try {
         long v = 0;
         v = Long.parseLong(key, 18);
         CRC32 crc = new CRC32();
         try { crc.update(className.getBytes(strings[187])); } catch (IOException e) { };
         v ^= crc.getValue();
         long v2 = v & 0xFFFFFFFFL;
         if (v2 == (v >> 32)) {
            // licenseId is set as soon as the check passes, even if the key later turns out
            // revoked or expired.
            licenseId = (int)(v2 & 0xFFFF);
            expiry = ((v2>>16)+10000L) * (24*3600*1000L);
            for (int i=0;i<revokedLicenseIds.length;i++) {
               if (revokedLicenseIds[i] == licenseId) {
                  expiry = 0;
               }
            }
         }
      } catch (Exception e) {
      }
      if (expiry < System.currentTimeMillis()) {
         expiry = 0;
      }
      return expiry;
   }

   static final void logDebug(String key, String log) {
      // Enabled for all keys by strings[52] or for one key by strings[48] plus the key.
      if (System.getProperty(strings[52])!=null || System.getProperty(strings[48]+key)!=null) {
         // Messages starting with strings[54] outdent before printing and those starting with
         // strings[49] indent after, so nested begin and end messages line up.
         if (log.startsWith(strings[54])) {
            debugIndent--;
         }
         System.err.println(strings[53]+key+strings[51]+strings[50].substring(0,debugIndent)+log);
         if (log.startsWith(strings[49]))
            debugIndent++;
      }
   }

   static final void logWarning(String key, String warning) {
      // Warnings share logError's suppression properties and output, without a stack trace.
      logError(key, warning, null);
   }

   static final void logError(String key, String error, Exception e) {
      // Property strings[2] silences all messages and strings[3] plus the key silences one key;
      // otherwise any stack trace is printed before the message.
      if (System.getProperty(strings[2])!=null || System.getProperty(strings[3]+key)!=null) {
         return;
      }
      if (e != null) {
         e.printStackTrace();
      }
      System.err.println(strings[0]+key+strings[1]+error);
   }

   /**
    * Set the cache used by the API.
    */
   public static void setCache(Cache cache) {
      // Static, so it affects every document, including the cache render uses for signatures.
      PdfStream.defaultCache = cache;
   }

   /**
    * Groups the content streams under each page's strings[171] and strings[176] dictionaries into
    * up to eight positions, then creates one layer per position in use and attaches it to its
    * streams and to the catalog's strings[168] configuration.
    */
   private void buildLayers() {
      IdentitySet allLayers = new IdentitySet();
      IdentitySet[] posLayers = new IdentitySet[8];
      PdfDictionary[] pdfLayers = new PdfDictionary[8]; 
      for (int i=0;i<posLayers.length;i++)
         posLayers[i] = new IdentitySet();

      // Group the streams of each page by their layer position
      List pages = getPages();
      for (int i=0;i<pages.size();i++) {
         PdfDictionary pageDict = ((PDFPage)pages.get(i)).getDictionary(strings[171]);
         pageDict = pageDict.getDictionary(strings[176]);
         if (pageDict != null) {
            for (Iterator j=pageDict.getEntries().iterator();j.hasNext();) {
               Map.Entry entry = (Map.Entry) j.next();
               PdfStream dict = (PdfStream) entry.getValue();
               if (dict.getDictionary().containsKey(strings[172])) {
                  // The slot is the number under strings[172], plus 4 when strings[180] is true,
                  // so 2 with the flag set goes to slot 6.
                  int n = dict.getDictionary().getNumber(strings[172]).intValue();
                  if (dict.getDictionary().getBoolean(strings[180]).booleanValue())
                     n+=4;
                  posLayers[n].add(dict);
                  allLayers.add(dict);
      } } } }
      // Without any positioned stream the catalog is left untouched.
      if (allLayers.size() == 0)
         return;

      PdfDictionary dict = getDictionary(strings[22]).getOrCreateDictionary(strings[168]);
      // The layer array is created before the default configuration, whose three order entries are
      // built once with state names strings[167], strings[170] and strings[164].
      dict.getOrCreateArray(strings[165], 2);
      if (!dict.containsKey("")) {
         dict.put("", new PdfDictionary());
         PDFArray order=new PDFArray(3);
         dict.getDictionary("").put(strings[184], order);
         String[] states = new String[] { strings[167], strings[170], strings[164] };
         for (int j=0;j<3;j++) {
            PdfDictionary odOrderDict = new PdfDictionary();
            order.add(odOrderDict);
            odOrderDict.put(strings[165], new PDFArray(2));
            for (int k=0;k<8;k++)
               if (pdfLayers[k] != null)
                   odOrderDict.getArray(strings[165]).add(pdfLayers[k]);
            odOrderDict.put(strings[179], new PDFName(states[j]));
            odOrderDict.put(strings[175], new PDFArray(1));
            odOrderDict.getArray(strings[175]).add(new PDFName(states[j]));
      } }

      // Create a layer for each position in use and attach it to its streams
      PDFArray visibleList = dict.getDictionary("").getOrCreateArray(strings[159],2);
      PDFArray invisibleList = dict.getDictionary("").getOrCreateArray(strings[160],2);
      for (int i=0;i<8;i++)
         if (posLayers[i].size() > 0) {
            // Bit 1 of the slot selects the visible or invisible list and state name, bit 0
            // selects the strings[170] state, and slots above 3 select the second label; slot 6
            // goes to the visible list, gets strings[160] for strings[169] and gets label
            // strings[163].
            pdfLayers[i] = new PdfDictionary(strings[166]);
            pdfLayers[i].computeIndirect();
            dict.getArray(strings[165]).add(pdfLayers[i]);
            pdfLayers[i].put(strings[183], new PDFString((i>3) ? strings[163] : strings[181], TextEncoding.TEXT));
            pdfLayers[i].put(strings[161], new PdfDictionary());
            pdfLayers[i].getDictionary(strings[161]).getOrCreateDictionary(strings[167]).put(strings[173], new PDFName(((i&2)==2) ? strings[159] : strings[160]));
            pdfLayers[i].getDictionary(strings[161]).getOrCreateDictionary(strings[164]).put(strings[178], new PDFName(((i&2)==2) ? strings[159] : strings[160]));
            pdfLayers[i].getDictionary(strings[161]).getOrCreateDictionary(strings[170]).put(strings[169], new PDFName(((i&1)==1) ? strings[159] : strings[160]));
            pdfLayers[i].getDictionary(strings[161]).getOrCreateDictionary(strings[174]).put(strings[146], new PDFName((i>3) ? strings[162] : strings[186]));

            for (Iterator j=posLayers[i].iterator();j.hasNext();) {
               PDFCanvas element = (PDFCanvas)j.next();
               PDFArray ocgList;
               // A stream that already names a single layer has it wrapped in a strings[177]
               // membership dictionary listing both layers; one that already has a list is
               // appended to.
               if (element.getDictionary().containsKey(strings[185])) {
                  if (element.getDictionary().getDictionary(strings[185]).findName(strings[182]).equals(strings[166])) {
                     ocgList = new PDFArray(2);
                     PdfDictionary layerMember = new PdfDictionary(strings[177]);
                     layerMember.put(strings[165], ocgList);
                     ocgList.add(element.getDictionary().getDictionary(strings[185]));
                     element.getDictionary().put(strings[185], layerMember);
                  } else {
                     ocgList = element.getDictionary().getDictionary(strings[185]).getArray(strings[165]);
                  }
                  ocgList.add(pdfLayers[i]);
               } else {
                  element.getDictionary().put(strings[185], pdfLayers[i]);
               }
               if ((i&2) == 0) {
                  invisibleList.add(pdfLayers[i]);
               } else {
                  visibleList.add(pdfLayers[i]);
         }  }  }
         // Each configuration entry then receives every layer created here in its strings[165]
         // array.
         PDFArray configLists = dict.getDictionary("").getOrCreateArray(strings[184],3);
         for (int i=0;i<configLists.size();i++) { 
            PDFArray intentArray = configLists.getDictionary(i).getOrCreateArray(strings[165], 2);
            for (int j=0;j<8;j++) {
               if (pdfLayers[j] != null)
                  intentArray.add(pdfLayers[j]);
         }  }
      // Empty visible or invisible lists are dropped rather than written as empty arrays.
      if (visibleList.size()==0) {
         dict.getDictionary("").remove(strings[159]);
      }
      if (invisibleList.size()==0) {
         dict.getDictionary("").remove(strings[160]);
   }  }

   /**
    * Turns the checked lookup failure into an unchecked error, so callers such as setLicenseKey
    * need no handler.
    */
   static Class loadClass(String c) {
      try {
         return Class.forName(c);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   private static char[] prepareKey(String s) {
      char[] c = s.toCharArray();
      // A single-char string gets one extra XOR here before decodeKey applies the rotating masks.
      if (c.length==1) c[0]^=47;
      return c;
   }

   /**
    * Each char is XORed with one of five mask values chosen by i % 5, and the interning is what
    * allows the == comparisons elsewhere in this class.
    */
   private static String decodeKey(char[] s) {
      int n = s.length;
      for (int i=0;n>i;i++) {
         char c = s[i];
         char m;
         switch(i%5) {
         case 0 : m=(char)85 ; break;
         case 1 : m=(char)16 ; break;
         case 2 : m=(char)53 ; break;
         case 3 : m=(char)15 ; break;
         default: m=(char)47 ; break;
         }
         c^=m;
         s[i]=c;
      } 
      return new String(s).intern();
   }
}
