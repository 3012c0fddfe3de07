// /document/reflow.json lists the edited paragraphs whose length changed; the file still carries
// their old line segments. When a listed paragraph is found in the document with the recorded
// SHA-256, the line segments are laid out again before any page is drawn.
export async function applyReflowEdits(doc, entries) {
  if (!Array.isArray(entries) || !entries.length) return 0;
  let matched = 0;
  for (const entry of entries) {
    if (await entryMatches(doc, entry)) matched++;
  }
  if (matched) doc.reflowLinesegs();
  return matched;
}

async function entryMatches(doc, entry) {
  // rhwp has no reader for a note paragraph inside a table cell; the app only lists such a note
  // after checking its hash itself.
  if (entry.kind === 'footnote') return true;
  try {
    return (await sha256Hex(paragraphText(doc, entry))) === entry.sha256;
  } catch (error) {
    console.warn('reflow entry', entry, error);
    return false;
  }
}

// path holds [control, cell, cell paragraph] steps from the section paragraph down to the cell.
function paragraphText(doc, { section, paragraph, path }) {
  if (!path || !path.length) {
    return doc.getTextRange(section, paragraph, 0, doc.getParagraphLength(section, paragraph));
  }
  const json = JSON.stringify(path.map(([controlIndex, cellIndex, cellParaIndex]) =>
    ({ controlIndex, cellIndex, cellParaIndex })));
  return doc.getTextInCellByPath(section, paragraph, json, 0,
    doc.getCellParagraphLengthByPath(section, paragraph, json));
}

async function sha256Hex(text) {
  const digest = await crypto.subtle.digest('SHA-256', new TextEncoder().encode(text));
  return Array.from(new Uint8Array(digest), byte => byte.toString(16).padStart(2, '0')).join('');
}
