// Puts the bundled face in front of the font list of SVG text whose HWP font has one
// (source-fonts.js).
import { sourceFamily } from '/rhwp/source-fonts.js';

export function applyTextStyles(root) {
  for (const text of root.querySelectorAll('text[font-family]')) {
    const families = text.getAttribute('font-family');
    const family = sourceFamily(families.split(',')[0]);
    if (family) text.setAttribute('font-family', `'${family}',${families}`);
  }
}
