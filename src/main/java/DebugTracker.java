/**
 * Keeps a table of up to 200 allocation records, each a name, type and size triple with a
 * reference count, plus console helpers for plain, error and log lines. resetAll builds the four
 * parallel arrays and must run before allocVar or freeVar, which otherwise only print an error.
 * allocVar raises a triple's count and freeVar lowers it. clearAll first prints every record whose
 * count is still above zero, then drops the arrays, so a later allocVar again reports that they
 * are null. The debug flags are compile-time constants, all false.
 */
class DebugTracker implements Renderable {
  public final static boolean debugAlloc = false;
  public final static boolean debugTrace = false;
  public final static boolean debugLog = false;

  public final static boolean debugTiming = false;
  public final static boolean debugDraw = false;
  public final static boolean debugInput = false;
  public final static boolean debugNetwork = false;
  public final static boolean debugSound = false;
  public final static boolean debugMenu = false;
  public final static boolean debugScore = false;
  public final static boolean debugSave = false;
  public final static boolean debugLevel = false;
  public final static boolean debugCheat = false;
  public final static boolean debugCrash = false;
  public final static boolean debugStats = false;

  /**
   * resetAll sizes the table with a literal 200, so changing this value alone does not resize the
   * table.
   */
  public static final int maxVars = 200;

  public static int totalAllocs;

  public static int totalFrees;

  public static int leakCount;

  public static int errorCount;

  public static int warnCount;

  public static int sizeSum;

  public static int maxSize;

  public static int minSize;

  public static int lastSize;

  public static int gcCount;

  public static int hitCount;

  public static int[] slotMap;

  public static int missCount;

  public static int lookupCount;

  public static int[] varRefCounts;

  public static String[] varNames;

  public static int[] varSizes;

  public static String[] varTypes;

  /**
   * Number of filled slots: lookups scan only indices below it, and the next new record goes at
   * this index.
   */
  public static int varCount;
  
  DebugTracker() {}

  /**
   * Joins the parts with fixed separators; for example, reportError("A", "b", "c") prints "ERROR
   * in A, b(), c".
   */
  public static void reportError(String className, String methodName, String message) {
    printLine("ERROR in " + className + ", " + methodName + "(), " + message);
  }

  public static void printInt(int i) {
    System.out.println(i);
  }

  public static void logMessage(String className, String methodName, String message) {
    printLine(className + ", " + methodName + "(), " + message);
  }

  public static void printLine(String s) {
    System.out.println(s);
  }

  public static void freeVar(String name, String type, int size) {
    if(varNames == null)
      reportError("P_CDebug", "dvaFree", "sVarNames is null!");
    else {
      int index;
      // A match needs equal name, type and size, so freeing a known name with a different size
      // logs the not-allocated message.
      if((index = findVarIndex(name, type, size)) > -1)
        varRefCounts[index]--;
      else
        logMessage("P_CDebug", "dvaFree", name + " is freed but has not yet been allocated!");

    }
  }
  
  public static void clearAll() {
    // Runs while the arrays still exist, so leaks are printed before the records are erased.
    reportLeaks();
    if(varNames != null) {
      int i = 0;
      do {
        if(i >= varNames.length)
          break;
        varNames[i] = null;
        i++;
      } while(true);
      varNames = null;
      i = 0;
      do {
        if(i >= varTypes.length)
          break;
        varTypes[i] = null;
        i++;
      } while(true);
      varTypes = null;
      varSizes = null;
      varRefCounts = null;
      varCount = 0;
    }
  }

  public static String toHex(int i) {
    return Integer.toHexString(i);
  }

  /**
   * Scans the first varCount slots in order and returns the first slot that matches all three
   * fields, or -1; with no table it reports an error and returns -1.
   */
  private static int findVarIndex(String name, String type, int size) {
    if(varNames == null) {
      reportError("P_CDebug", "dvaGetVarIndex", "sVarNames is null!");
      return -1;
    }
    for(int index = 0; index < varCount; index++)
      if(varNames[index].equals(name) && varTypes[index].equals(type) && varSizes[index] == size)
        return index;

    return -1;
  }

  public static void resetAll() {
    totalAllocs = 0;
    sizeSum = 0;
    maxSize = 0;
    errorCount = 0;
    warnCount = 0;
    gcCount = 0;
    hitCount = 0;
    totalFrees = 0;
    leakCount = 0;
    missCount = 0;
    lookupCount = 0;
    minSize = 0;
    lastSize = 0;
    varCount = 0;
    // Replaces any earlier table and discards its records without a leak report.
    varNames = new String[200];
    varTypes = new String[200];
    varSizes = new int[200];
    varRefCounts = new int[200];
    int i = 0;
    // A new int array is already zero-filled, so this loop leaves the counts as they are.
    do {
      if(i >= varRefCounts.length)
        break;
      varRefCounts[i] = 0;
      i++;
    } while(true);
  }

  /**
   * A new triple takes the slot at varCount, whose count resetAll set to 0. With all 200 slots
   * used, a new triple is reported and ignored.
   */
  public static void allocVar(String name, String type, int size) {
    int index;
    if(varNames == null)
      reportError("P_CDebug", "dvaNew", "sVarNames is null!");
    else if(varCount >= varNames.length && findVarIndex(name, type, size) == -1)
      reportError("P_CDebug", "dvaNew", "sVarNames is exceeded, can't allocate new variable!");
    else if((index = findVarIndex(name, type, size)) == -1) {
      varNames[varCount] = name;
      varTypes[varCount] = type;
      varSizes[varCount] = size;
      varRefCounts[varCount]++;
      varCount++;
    } else
      varRefCounts[index]++;

  }
  
  public static void printText(String s) {
    System.out.print(s);
  }

  private static void reportLeaks() {
    if(varNames == null) {
      reportError("P_CDebug", "dvaResults", "sVarNames is null!");
      return;
    }
    // Visits all 200 slots, not just the first varCount, but only slots with a positive count are
    // printed.
    for(int i = 0; i < varNames.length; i++) {
      if(varRefCounts[i] <= 0)
        continue;
      String declaration = "";
      // A size of 1 or less is shown as a single object and a larger one as an array; for example,
      // name buf, type byte, size 64 and count 2 print "buf has not been freed(x2), look for
      // buf=new byte[64]".
      if(varSizes[i] <= 1)
        declaration = declaration + varNames[i] + "=new " + varTypes[i] + "()";
      else
        declaration = declaration + varNames[i] + "=new " + varTypes[i] + "[" + varSizes[i] + "]";
      reportError("P_CDebug", "", varNames[i] + " has not been freed(x" + varRefCounts[i] + "), look for " + declaration);
    }

  }

}
