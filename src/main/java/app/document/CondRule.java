package app.document;

import java.util.HashMap;
import java.util.List;

/**
 * One supported XLSX conditional formatting rule. type is "duplicateValues", "containsText",
 * "nonEmptySelf" or the cellIs operator ("between", "equal", "greaterThan", ...). A cellIs rule
 * compares with the numbers low and high, with the cell operands lowOperand and highOperand, or,
 * for equal and notEqual, with the text equalsText.
 */
public final class CondRule {
    public final List<CellRange> ranges;
    public final int priority;
    public final DiffStyle style;
    public final boolean stopIfTrue;
    public final String type;
    /** For duplicateValues: how many counted cells hold each value key. */
    public final HashMap<String, Integer> valueCounts = new HashMap<>();
    public CellOperand lowOperand;
    public CellOperand highOperand;
    public double low;
    public double high;
    /** Stored lower-cased, for a case-insensitive search. */
    public String containsText;
    public String equalsText;

    /** duplicateValues; the last argument only tells this rule from the non-empty one. */
    public CondRule(List<CellRange> ranges, int priority, DiffStyle style, boolean stopIfTrue, int duplicates) {
        this("duplicateValues", ranges, priority, style, stopIfTrue);
    }

    /** The cell is not empty. */
    public CondRule(List<CellRange> ranges, int priority, DiffStyle style, boolean stopIfTrue) {
        this("nonEmptySelf", ranges, priority, style, stopIfTrue);
    }

    public CondRule(List<CellRange> ranges, String containsText, int priority, DiffStyle style, boolean stopIfTrue) {
        this("containsText", ranges, priority, style, stopIfTrue);
        this.containsText = containsText.toLowerCase(java.util.Locale.ROOT);
    }

    public CondRule(List<CellRange> ranges, String operator, String equalsText, int priority, DiffStyle style, boolean stopIfTrue) {
        this(operator, ranges, priority, style, stopIfTrue);
        this.equalsText = equalsText;
    }

    public CondRule(List<CellRange> ranges, String operator, double low, double high, int priority, DiffStyle style, boolean stopIfTrue) {
        this(operator, ranges, priority, style, stopIfTrue);
        this.low = low;
        this.high = high;
    }

    public CondRule(List<CellRange> ranges, String operator, CellOperand lowOperand, CellOperand highOperand, int priority, DiffStyle style, boolean stopIfTrue) {
        this(operator, ranges, priority, style, stopIfTrue);
        this.lowOperand = lowOperand;
        this.highOperand = highOperand;
    }

    private CondRule(String type, List<CellRange> ranges, int priority, DiffStyle style, boolean stopIfTrue) {
        this.ranges = ranges;
        this.type = type;
        this.priority = priority;
        this.style = style;
        this.stopIfTrue = stopIfTrue;
    }

    /** Applies the cellIs operator; between takes the bounds in either order, as Excel does. */
    public boolean matches(double value, double low, double high) {
        switch (type) {
            case "between": return value >= Math.min(low, high) && value <= Math.max(low, high);
            case "notBetween": return value < Math.min(low, high) || value > Math.max(low, high);
            case "equal": return value == low;
            case "notEqual": return value != low;
            case "greaterThan": return value > low;
            case "greaterThanOrEqual": return value >= low;
            case "lessThan": return value < low;
            case "lessThanOrEqual": return value <= low;
            default: return false;
        }
    }
}
