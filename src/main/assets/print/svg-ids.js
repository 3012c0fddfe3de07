// Page SVGs share one DOM, so every id a page defines gets a page prefix, together with the
// url(#id) and href="#id" references to it (the twin of LayoutHtmlWriter's SvgPatterns rewrite).
const ID = /\sid=(["'])([^"']+)\1/g;
const URL_REF = /url\((["']?)#([^"')]+)\1\)/g;
const HREF = /(\s(?:xlink:)?href=)(["'])#([^"']+)\2/g;

export function uniqueSvgIds(svg, prefix) {
  const ids = new Set(Array.from(svg.matchAll(ID), match => match[2]));
  if (!ids.size) return svg;
  const rename = id => (ids.has(id) ? prefix + id : id);
  return svg
    .replace(ID, (match, quote, id) => ` id=${quote}${rename(id)}${quote}`)
    .replace(URL_REF, (match, quote, id) => `url(${quote}#${rename(id)}${quote})`)
    .replace(HREF, (match, name, quote, id) => `${name}${quote}#${rename(id)}${quote}`);
}
