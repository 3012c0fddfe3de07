// HWP/HWPX print page: draws every page of /document/current (with the edits' re-layout) as a
// .paper section of the page's own size, checks the edited texts, then reports the first page's
// size (CSS px) and readiness on <html> for PrintJob's poll.
import init, { HwpDocument } from '/rhwp/rhwp.js';
import { installTextMeasure, loadSourceFonts } from '/rhwp/source-fonts.js';
import { applyReflowEdits } from '/rhwp/reflow-edits.js';
import { uniqueSvgIds } from '/print/svg-ids.js';
import { applyTextStyles } from '/print/text-styles.js';
import { checkExpectedText } from '/print/text-proof.js';

const root = document.documentElement;

async function fetchOk(path) {
  const response = await fetch(path);
  if (!response.ok) throw new Error(`${path}: HTTP ${response.status}`);
  return response;
}

try {
  installTextMeasure();
  await loadSourceFonts();
  await init({ module_or_path: '/rhwp/rhwp_bg.wasm' });
  const doc = new HwpDocument(new Uint8Array(await (await fetchOk('/document/current')).arrayBuffer()));
  await applyReflowEdits(doc, await (await fetchOk('/document/reflow.json')).json());

  const container = document.getElementById('pages');
  const sizes = [];
  const count = doc.pageCount();
  if (!count) throw new Error('문서에 쪽이 없습니다.');
  for (let i = 0; i < count; i++) {
    const info = JSON.parse(doc.getPageInfo(i));
    const paper = document.createElement('section');
    paper.className = 'paper';
    paper.style.width = `${info.width}px`;
    paper.style.height = `${info.height}px`;
    paper.innerHTML = uniqueSvgIds(doc.renderPageSvg(i), `hwp-page-${i}-`);
    paper.querySelector('svg')?.setAttribute('style', 'display:block');
    applyTextStyles(paper);
    container.append(paper);
    sizes.push([info.width, info.height]);
  }
  await checkExpectedText(container);
  await document.fonts.ready;

  root.dataset.width = String(sizes[0][0]);
  root.dataset.height = String(sizes[0][1]);
  if (sizes.some(([w, h]) => Math.abs(w - sizes[0][0]) > 0.5 || Math.abs(h - sizes[0][1]) > 0.5)) {
    root.dataset.mixedSizes = 'true';
  }
  root.dataset.printReady = 'true';
} catch (error) {
  root.dataset.printError = String(error?.message || error);
  root.dataset.printReady = 'error';
}
