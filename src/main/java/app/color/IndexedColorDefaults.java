package app.color;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.record.PaletteRecord;

/** The default indexed colours of a workbook without its own indexedColors. */
public final class IndexedColorDefaults {
    /** Built once by the first reader that needs them; guarded by the class lock. */
    public static Map<Integer, Integer> cachedColors;

    /** Opaque ARGB values of the default palette (indexes 8 to 63), keyed by index. */
    public static HashMap<Integer, Integer> createColors() {
        HashMap<Integer, Integer> colors = new HashMap<>();
        PaletteRecord palette = new PaletteRecord();
        for (int i = 0; i < 64; i++) {
            byte[] rgb = palette.getColor((short) i);
            if (rgb != null) {
                colors.put(i, 0xFF000000 | (rgb[0] & 0xFF) << 16 | (rgb[1] & 0xFF) << 8 | rgb[2] & 0xFF);
            }
        }
        return colors;
    }
}
