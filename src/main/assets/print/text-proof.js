// /print/expected.txt holds the document's edited texts, one per line, in the ASCII form
// ConvertRunnable's TextMapper writes: the Base64 of the text's UTF-8 bytes. Each text must
// appear in the drawn pages; otherwise the page reports an error instead of printing a PDF
// without the edit.
export function decodeExpectedLine(line) {
  return new TextDecoder('utf-8', { fatal: true }).decode(Uint8Array.from(atob(line.trim()), c => c.charCodeAt(0)));
}

// Spaces are not drawn as glyphs and lines break anywhere, so whitespace is left out.
const squash = text => text.replace(/\s+/g, '');

export async function checkExpectedText(container) {
  const response = await fetch('/print/expected.txt');
  if (!response.ok) throw new Error(`expected.txt: HTTP ${response.status}`);
  const lines = (await response.text()).split(/\r?\n/).filter(line => line.trim());
  if (!lines.length) return;
  const drawn = squash(container.textContent);
  for (const line of lines) {
    const text = decodeExpectedLine(line);
    if (squash(text) && !drawn.includes(squash(text))) {
      throw new Error(`편집한 글이 변환한 쪽에 없습니다: ${text.trim().slice(0, 40)}`);
    }
  }
}
