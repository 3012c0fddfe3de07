// HWP font names that get a bundled face instead of the fallbacks rhwp writes, and the text
// measure rhwp asks for before init().
export const TITLE_FAMILY = 'Title Medium';

export const SOURCE_FONTS = {
  'HY헤드라인M': TITLE_FAMILY,
  'HYHeadLine M': TITLE_FAMILY,
  'HYHeadLine-Medium': TITLE_FAMILY,
  '헤드라인M': TITLE_FAMILY
};

// The CSS family for an HWP font name, or null when the name keeps rhwp's own list.
export function sourceFamily(name) {
  return SOURCE_FONTS[String(name).replace(/^['"]|['"]$/g, '').trim()] || null;
}

let context = null;
let lastFont = '';

export function installTextMeasure() {
  globalThis.measureTextWidth = (font, text) => {
    if (!context) context = document.createElement('canvas').getContext('2d');
    if (font !== lastFont) {
      context.font = font;
      lastFont = font;
    }
    return context.measureText(text).width;
  };
}

// Registers /rhwp/fonts/Title_Medium.woff; a font that fails to load leaves the fallbacks.
export async function loadSourceFonts() {
  const face = new FontFace(TITLE_FAMILY, 'url(/rhwp/fonts/Title_Medium.woff)');
  document.fonts.add(face);
  try {
    await face.load();
  } catch (error) {
    console.warn('Title_Medium.woff', error);
  }
}
